/*
 * Settles trust for the identity keys of the own account and of a contact without showing a key
 * list, then returns a result to the caller. onCreate reads both addresses and marks the screen
 * visible. onServiceReady resolves the account and contact, registers for key-fetch results, loads
 * the keys and calls updateDialogState. That method waits behind a progress dialog while a session
 * is pending; otherwise it saves every loaded key with TrustLevel.fromBoolean(true) and finishes
 * with RESULT_OK. Each key-fetch result reloads the keys and decides again on the UI thread, or
 * finishes at once when nothing is left.
 */
package com.albeto.messenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.albeto.messenger.crypto.trust.IdentityTrust;
import com.albeto.messenger.crypto.trust.OmemoKeyService;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.protocol.KeyFetchListener;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.SignalProtocolAddress;

public class TrustKeysActivity extends BaseActivity implements KeyFetchListener {
    /**
     * Static, so shared by all instances: true from onCreate until finishWithResult, and
     * showProgress does nothing while it is false.
     */
    static boolean isVisible = false;
    ProgressDialog progressDialog;
    private Jid accountAddress;
    private Jid contactAddress;
    private Message message;
    private Contact contact;
    private Account account;
    /**
     * Fingerprints with whitespace removed, mapped to a trust choice; loadKeys only ever stores
     * true. This map holds the own account's undecided keys, and otherKeys holds the contact's.
     */
    private final Map<String, Boolean> pendingKeys = new HashMap<>();
    private final Map<String, Boolean> otherKeys = new HashMap<>();
    /**
     * Cancel returns RESULT_CANCELED with no data and saves no trust decisions.
     */
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    private final View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveDecisions();
            finishWithResult();
        }
    };

    private void updateDialogState() {
        // A pending session on either side keeps the screen open behind the progress dialog until
        // the next key-fetch result or state refresh decides again.
        if (hasPendingSession()) {
            showProgress();
        } else {
            // With no contact session and no true entry in otherKeys, the progress dialog is
            // shown, otherwise an open one is dismissed; either way, decisions are then saved and
            // the screen finishes.
            if (hasNoSession() && !otherKeys.values().contains(true)) {
                showProgress();
            } else if (progressDialog != null) {
                progressDialog.dismiss();
            }
            saveDecisions();
            finishWithResult();
        }
    }

    private boolean loadKeys() {
        // Both maps are rebuilt from scratch on each call, so keys decided elsewhere in the
        // meantime drop out.
        pendingKeys.clear();
        otherKeys.clear();
        OmemoKeyService store = account.keyService;
        IdentityTrust.TrustLevel trustLevel = IdentityTrust.TrustLevel.UNDECIDED;
        Set<IdentityKey> axolotlFingerprintInfo = store.identities.getKeys(store.account.getJid().toBareJid().toString(), trustLevel);
        Set<IdentityKey> differentUndecidedFingerprints = store.getKeysByTrust(IdentityTrust.TrustLevel.UNDECIDED, contact);
        // The contact's untrusted keys are added only when the contact has no stored identity and
        // the own account has no undecided key.
        if (hasNoSession() && axolotlFingerprintInfo.size() == 0) {
            differentUndecidedFingerprints.addAll(store.getKeysByTrust(IdentityTrust.TrustLevel.UNTRUSTED, contact));
        }
        for (IdentityKey fingerprint : axolotlFingerprintInfo) {
            if (!pendingKeys.containsKey(fingerprint)) {
                pendingKeys.put(fingerprint.getFingerprint().replaceAll("\\s", ""), true);
            }
        }
        for (IdentityKey fingerprint : differentUndecidedFingerprints) {
            if (!otherKeys.containsKey(fingerprint)) {
                otherKeys.put(fingerprint.getFingerprint().replaceAll("\\s", ""), true);
            }
        }
        // Example: one own key and two contact keys give 3, so the result is true.
        return (axolotlFingerprintInfo.size() + differentUndecidedFingerprints.size()) > 0;
    }

    private boolean hasNoSession() {
        // A missing account, or zero stored keys for the contact's bare address, counts as having
        // no session.
        if (account != null && account.keyService.identities.countKeys(contact.getAccountJid().toBareJid().toString()) != 0) {
            return false;
        }
        return true;
    }

    private boolean hasPendingSession() {
        if (!(account == null || contact == null)) {
            OmemoKeyService store = account.keyService;
            // Device id 0 is used for both addresses; a PENDING value in either session map makes
            // the answer true.
            SignalProtocolAddress ownAddress = new SignalProtocolAddress(account.getJid().toBareJid().toString(), 0);
            SignalProtocolAddress contactSessionAddress = new SignalProtocolAddress(contact.getAccountJid().toBareJid().toString(), 0);
            if (store.sessions.getSessions(ownAddress).containsValue(OmemoKeyService.SessionState.PENDING)
                    || store.sessions.getSessions(contactSessionAddress).containsValue(OmemoKeyService.SessionState.PENDING)) {
                return true;
            }
        }
        return false;
    }

    private void finishWithResult() {
        isVisible = false;
        if (account != null) {
            account.keyService.removeKeyFetchListener(this);
        }
        // "session" is true when any contact key was loaded; "choice" echoes the caller's extra,
        // defaulting to ATTACHMENT_CHOICE_INVALID.
        boolean pendingSessionExists = otherKeys.size() != 0;
        Intent data = new Intent();
        data.putExtra("choice", getIntent().getIntExtra("choice", MessageConversationActivity.ATTACHMENT_CHOICE_INVALID));
        data.putExtra("session", pendingSessionExists);
        setResult(RESULT_OK, data);
        finish();
    }

    private void saveDecisions() {
        for (String fingerprint : pendingKeys.keySet()) {
            contact.getAccount().keyService.setTrust(fingerprint, IdentityTrust.TrustLevel.fromBoolean(pendingKeys.get(fingerprint)));
        }
        for (String fingerprint : otherKeys.keySet()) {
            contact.getAccount().keyService.setTrust(fingerprint, IdentityTrust.TrustLevel.fromBoolean(otherKeys.get(fingerprint)));
        }
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing() && isVisible) {
            progressDialog.show();
        }
    }

    @Override
    public final void onKeyFetchResult(final OmemoKeyService.SessionState status) {
        // Status toasts are posted to the UI thread; only ERROR and SUCCESS_VERIFIED have
        // messages.
        if (status != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        case ERROR:
                            Toast.makeText(TrustKeysActivity.this, com.albeto.messenger.R.string.error_fetching_omemo_key, Toast.LENGTH_SHORT).show();
                            return;
                        case SUCCESS_VERIFIED:
                            Toast.makeText(TrustKeysActivity.this, com.albeto.messenger.R.string.verified_omemo_key_with_certificate, Toast.LENGTH_LONG).show();
                            return;
                        default:
                            return;
                    }
                }
            });
        }
        // loadKeys always runs first, on the calling thread, so the maps are refreshed before the
        // other checks can short-circuit.
        if (loadKeys() || hasPendingSession() || hasNoSession()) {
            redrawKeys();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWithResult();
                }
            });
        }
    }

    @Override
    public final void onServiceReady() {
        // If either address failed to parse in onCreate, nothing is set up and the screen stays
        // open.
        if (!(accountAddress == null || contactAddress == null)) {
            account = messageService.findAccount(accountAddress);
            if (account != null) {
                account.keyService.addKeyFetchListener(this);
                contact = account.roster.getContact(contactAddress, false);
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Creating Session");
                loadKeys();
                updateDialogState();
            }
        }
    }

    /** The key lists changed: decide again (the screen shows no list of its own). */
    private void redrawKeys() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDialogState();
            }
        });
    }

    /** A screen that is no longer shown decides nothing: it stops listening until onServiceReady runs again. */
    @Override
    public void onStop() {
        if (account != null) {
            account.keyService.removeKeyFetchListener(this);
        }
        super.onStop();
    }

    @Override
    protected final void onRefreshState() {
        invalidateOptionsMenu();
        // nothing to decide before onServiceReady found the account
        if (account == null) {
            return;
        }
        updateDialogState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(com.albeto.messenger.R.layout.activity_trust_keys);
        setFinishOnTouchOutside(false);
        try {
            // A parse failure is swallowed and leaves that address null, which onServiceReady
            // treats as nothing to load.
            accountAddress = Jid.parse(getIntent().getExtras().getString("account"));
            contactAddress = Jid.parse(getIntent().getExtras().getString("contact"));
        } catch (AccountAddressException e) {
        }
        message = (Message) getIntent().getSerializableExtra("message");
        isVisible = true;
    }
}
