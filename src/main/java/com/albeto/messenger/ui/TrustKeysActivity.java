package com.albeto.messenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.albeto.messenger.crypto.omemo.IdentityTrust;
import com.albeto.messenger.crypto.omemo.LogPrefix;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.protocol.ContactLookup;
import com.albeto.messenger.protocol.KeyFetchListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.whispersystems.a.c_2;

public class TrustKeysActivity extends BaseActivity implements KeyFetchListener {
    static boolean isVisible = false;
    ProgressDialog progressDialog;
    private ContactLookup.Jid accountAddress;
    private ContactLookup.Jid contactAddress;
    private Message message;
    private Contact contact;
    private Account conversation;
    private final Map<String, Boolean> pendingKeys = new HashMap<>();
    private final Map<String, Boolean> otherKeys = new HashMap<>();
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(0);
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
        if (hasPendingSession()) {
            showProgress();
        } else {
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
        pendingKeys.clear();
        otherKeys.clear();
        LogPrefix store = conversation.store;
        IdentityTrust.TrustLevel trustLevel = IdentityTrust.TrustLevel.UNDECIDED;
        Set<c_2> axolotlFingerprintInfo = store.identities.getKeys(store.account.getJid().getBareAddress().toString(), trustLevel);
        Set<c_2> differentUndecidedFingerprints = store.getKeysByTrust(IdentityTrust.TrustLevel.UNDECIDED, contact);
        if (hasNoSession() && axolotlFingerprintInfo.size() == 0) {
            differentUndecidedFingerprints.addAll(store.getKeysByTrust(IdentityTrust.TrustLevel.UNTRUSTED, contact));
        }
        for (c_2 fingerprint : axolotlFingerprintInfo) {
            if (!pendingKeys.containsKey(fingerprint)) {
                pendingKeys.put(fingerprint.b().replaceAll("\\s", ""), true);
            }
        }
        for (c_2 fingerprint : differentUndecidedFingerprints) {
            if (!otherKeys.containsKey(fingerprint)) {
                otherKeys.put(fingerprint.b().replaceAll("\\s", ""), true);
            }
        }
        return (axolotlFingerprintInfo.size() + differentUndecidedFingerprints.size()) > 0;
    }

    private boolean hasNoSession() {
        if (conversation != null && conversation.store.identities.countKeys(contact.getAccountJid().getBareAddress().toString()) != 0) {
            return false;
        }
        return true;
    }

    private boolean hasPendingSession() {
        if (!(conversation == null || contact == null)) {
            LogPrefix store = conversation.store;
            org.whispersystems.a.a_2 ownAddress = new org.whispersystems.a.a_2(conversation.getJid().getBareAddress().toString(), 0);
            org.whispersystems.a.a_2 contactSessionAddress = new org.whispersystems.a.a_2(contact.getAccountJid().getBareAddress().toString(), 0);
            if (store.sessions.getSessions(ownAddress).containsValue(LogPrefix.SessionState.PENDING)
                    || store.sessions.getSessions(contactSessionAddress).containsValue(LogPrefix.SessionState.PENDING)) {
                return true;
            }
        }
        return false;
    }

    private void finishWithResult() {
        isVisible = false;
        boolean pendingSessionExists = otherKeys.size() != 0;
        Intent data = new Intent();
        data.putExtra("choice", getIntent().getIntExtra("choice", 774));
        data.putExtra("session", pendingSessionExists);
        setResult(-1, data);
        finish();
    }

    private void saveDecisions() {
        for (String fingerprint : pendingKeys.keySet()) {
            contact.getConference().store.setTrust(fingerprint, IdentityTrust.TrustLevel.fromBoolean(pendingKeys.get(fingerprint)));
        }
        for (String fingerprint : otherKeys.keySet()) {
            contact.getConference().store.setTrust(fingerprint, IdentityTrust.TrustLevel.fromBoolean(otherKeys.get(fingerprint)));
        }
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing() && isVisible) {
            progressDialog.show();
        }
    }

    @Override
    public final void onKeyFetchResult(final LogPrefix.SessionState status) {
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
        if (!(accountAddress == null || contactAddress == null)) {
            conversation = service.findAccount(accountAddress);
            if (conversation != null) {
                contact = conversation.contactRoster.getContact(contactAddress, false);
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Creating Session");
                loadKeys();
                updateDialogState();
            }
        }
    }

    @Override
    protected final void onServiceAvailable() {
        invalidateOptionsMenu();
        updateDialogState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        setContentView(com.albeto.messenger.R.layout.activity_trust_keys);
        setFinishOnTouchOutside(false);
        try {
            accountAddress = ContactLookup.Jid.parse(getIntent().getExtras().getString("account"));
            contactAddress = ContactLookup.Jid.parse(getIntent().getExtras().getString("contact"));
        } catch (ContactLookup.AccountAddressException e) {
        }
        message = (Message) getIntent().getSerializableExtra("message");
        isVisible = true;
    }
}
