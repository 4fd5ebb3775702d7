/*
 * Base screen for the messenger's activities: it binds to QTMMessageService, registers itself as
 * whichever service listener interfaces the subclass implements, and reloads the stored login
 * profile and account into shared fields that subclasses read. onStart binds the service or, when
 * already bound, registers and calls onServiceReady. The ServiceConnection callback does the same
 * registration and sends any pending conference invite, and onStop releases the registrations and
 * unbinds. Alongside this it starts the SIP call service and core and attaches a Linphone core
 * listener that sends call states to the call screens and the call log. It also holds shared
 * dialogs for adding and renaming contacts, choosing a presence, captions and errors, plus
 * background tasks that post encrypted JSON to the server for logout, messages and friend checks.
 */
package com.albeto.messenger.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.albeto.AppController;
import com.albeto.CallUtils;
import com.albeto.Constants;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.builders.PresenceBuilder;
import com.albeto.messenger.crypto.CryptoUtil;
import com.albeto.messenger.crypto.trust.OmemoKeyService;
import com.albeto.messenger.crypto.trust.IdentityTrust.TrustLevel;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.CallLogEntry;
import com.albeto.messenger.entities.ConferenceOptions;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.entities.PresenceInfo;
import com.albeto.messenger.http.HttpRequest;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.persistence.MessageFileResolver;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.services.UpdateService;
import com.albeto.messenger.init.MessengerInitializer;
import com.albeto.messenger.xmpp.ConnectionListener;
import com.albeto.messenger.xmpp.MessageStatusListener;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.settings.AppSettingsActivity;
import com.albeto.voip.AddressUtils;
import com.albeto.voip.CallActivity;
import com.albeto.voip.CallConfig;
import com.albeto.voip.CallHistoryDatabase;
import com.albeto.voip.CallIncomingActivity;
import com.albeto.voip.CallManager;
import com.albeto.voip.CallOutgoingActivity;
import com.albeto.voip.QTMCallService;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.IDN;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Reason;

/**
 * Subclasses supply onServiceReady, run once the service is bound and account state is loaded, and
 * onRefreshState, run at the end of each throttled refresh. Most helpers here are final and cannot
 * be overridden, so the lifecycle wiring in onCreate, onStart, onResume, onPause, onStop and
 * onDestroy applies to every subclass.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Account resolved from the stored profile by loadAccountState; it is null when no profile is
     * stored or when the lookup throws, so handlers such as the logout menu and the add-contact
     * dialog check it before use.
     */
    public Account currentAccount = null;
    /**
     * Invite parsed from the contact picker result; it waits here when the service is not bound
     * yet and is sent and cleared once onServiceConnected runs.
     */
    protected AdhocConferenceInvite pendingConferenceInvite = null;
    /**
     * Stored login profile read from the database; loadAccountState reloads it each time, and
     * checkForUpdate reads it lazily when it is still null.
     */
    protected LoginProfile accountConfig = null;
    /**
     * Profile username, or empty when no profile is stored; loadAccountState only decrypts the
     * password when this is non-empty.
     */
    protected String accountJid = "";
    /**
     * Decrypted with the profile's encryption key; if decryption throws, the previous value stays,
     * which is empty on the first load.
     */
    protected String password = "";
    protected String encryptedPassword = "";
    /**
     * Set only when both the encrypted and the decrypted password are non-empty; for username
     * "user1" it becomes "user1@" plus Constants.chatDomain. Otherwise it keeps its earlier value.
     */
    protected String fullJid = "";
    public QTMMessageService messageService;
    protected SharedPreferences prefs;
    protected QtmHelper qtmHelper;
    /**
     * HMAC that each request task recomputes from the profile password on its worker thread just
     * before building its signed parameters.
     */
    protected String sessionToken;
    /**
     * Colors are resolved once in onCreate from resources; the getters near the end of the class
     * hand some of them to subclasses and adapters.
     */
    protected int primaryTextColor;
    protected int secondaryTextColor;
    protected int titleTextColor;
    protected int backgroundGreyColor;
    protected int dividerGreyColor;
    protected int errorColor;
    protected int warningColor;
    protected int successColor;
    protected int accentColor;
    protected int themeResId;
    /**
     * Last dialog built by showAddContactDialog; AddFriendTask dismisses it after a successful
     * server check, so the task must only start from that dialog's button.
     */
    private AlertDialog addContactDialog = null;
    /**
     * Built during field initialisation on the thread that creates the activity, so posts from
     * refreshUi run on the main thread.
     */
    private android.os.Handler mainHandler = new android.os.Handler();
    /**
     * Filled by the add-contact button before AddFriendTask starts; the task reads them on its
     * worker thread and again in onPostExecute.
     */
    private String pendingFriendUsername = "", pendingFriendJid = "", pendingAlias = "";
    /**
     * Zero means no refresh has run yet. SystemClock.elapsedRealtime() is counted from boot, so
     * the first refreshUi call normally runs at once.
     */
    private long lastRefreshTime = 0;
    /**
     * Parsed address of the friend being added; AddFriendTask uses it to fetch or create the
     * roster contact after the server accepts the request.
     */
    private Jid sipAddress;
    /**
     * Display name last resolved for a call; onResume passes it to the call screen when it reopens
     * an established audio call.
     */
    private String callerName;
    /**
     * Starts at -1, which matches none of the four rotation values, so the first reading from
     * RotationListener always counts as a change unless registerCallListener has already stored
     * the display rotation.
     */
    private int orientationDegrees = -1;
    public boolean serviceBound = false;
    /**
     * True while the registrations made by registerServiceComponent are in place; it keeps onStart
     * and onServiceConnected from registering twice and tells onStop whether to release.
     */
    protected boolean conversationsLoaded = false;
    protected boolean useSubject = true;
    protected boolean displayEnterKey = false;
    /**
     * Gates the registration failure toasts in registrationState; they appear only while this is
     * true, and the first failure resets it.
     */
    private boolean registrationPending;
    /**
     * Created by registerCallListener; onResume adds it to the core, onPause removes it only when
     * no call is up, and onDestroy always removes it.
     */
    private LinphoneCoreListenerBase linphoneListener;
    private CallServiceWaitThread callServiceThread;
    /**
     * Created only in onCreate, and only when the call core has not started;
     * refreshCallStateDelayed and CallServiceWaitThread post through it, so they must not run
     * before that branch.
     */
    private Handler uiHandler;
    private OrientationEventListener orientationListener;
    /**
     * Cached in onCreate; loadImage and ImageLoadTask multiply their target sizes by its density.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Result callback for createAdhocConference in sendInvitations. On success it opens the new
     * conversation, which also finishes this activity, and then shows a toast on the UI thread
     * because the callback may arrive on another thread.
     */
    private ResultCallback<Conversation> conversationListener = new ResultCallback<Conversation>() {
        @Override
        public void onSuccess(Conversation conversation) {
            openConversationSimple(conversation);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseActivity.this, R.string.conference_created, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onFailure(final int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // errorCode goes to the Toast.makeText overload that takes an int, so it is
                    // read as a string resource id.
                    Toast.makeText(BaseActivity.this, errorCode, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Refreshes the contact data shown by the given activity. The three instanceof checks are
     * independent, and any other activity type is left unchanged. The conversation branch assumes
     * activeConversation and the support action bar are both set.
     */
    public static void notifyActivityUpdate(final Activity activity) {
        if (activity instanceof StartConversationActivity) {
            ((StartConversationActivity) activity).applySearchFilter((String) null);
        }

        if (activity instanceof ContactDetailsActivity) {
            ((ContactDetailsActivity) activity).updateContactInfo();
        }

        if (activity instanceof MessageConversationActivity) {
            MessageConversationActivity conversationActivity = (MessageConversationActivity) activity;
            final Contact contact = conversationActivity.activeConversation.getContact();
            ActionBar actionBar = conversationActivity.getSupportActionBar();
            actionBar.setTitle(contact.getDisplayName());
        }
    }

    /**
     * Static so the call listener can close call screens whatever activity it belongs to; each
     * screen is touched only when it reports itself running, and the outgoing screen is given 0
     * through logCall.
     */
    public static void dismissCallScreens() {
        if (CallIncomingActivity.isRunning())
            CallIncomingActivity.getInstance().finishDelayed();

        if (CallOutgoingActivity.isRunning())
            CallOutgoingActivity.getInstance().logCall(0);
    }

    /**
     * Call-listener setup is delayed by 500 ms after the call service is seen running. It needs
     * uiHandler, which onCreate sets only when the core was not started. onResume has run by then
     * with no listener to add, so the new one is added here while the screen is in front.
     */
    public final void refreshCallStateDelayed() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                registerCallListener();
                LinphoneCore core = CallManager.getCore();
                if (core != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    core.addListener(linphoneListener);
                }
            }
        }, 500);
    }

    /**
     * Reloads the profile, account and credentials into the shared fields. It is run by
     * refreshRunnable, onStart when already bound, onServiceConnected and a successful logout. A
     * failed account lookup leaves currentAccount null rather than stopping, and with no stored
     * profile all account fields go back to empty or null.
     */
    protected final void loadAccountState() {
        accountConfig = DatabaseBackend.getInstance(AppController.getInstance()).getMultiUser();
        if (accountConfig != null) {
            accountJid = accountConfig.username;
            try {
                // findContact gets messageService, which is still null if this runs before the
                // service connects; any exception here only clears currentAccount.
                currentAccount = QtmHelper.getInstance(BaseActivity.this).findContact(messageService, accountConfig);
            } catch (Exception e) {
                currentAccount = null;
                e.printStackTrace();
            }
        } else {
            accountJid = "";
            currentAccount = null;
        }

        if (accountJid.length() != 0) {
            // Populate account
            encryptedPassword = accountConfig.encryptedPassword;
            try {
                password = CryptoUtil.decryptString(encryptedPassword, accountConfig.encryptionKey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both must be non-empty, so a profile with no password or one that failed to decrypt
            // leaves fullJid unset.
            if (!encryptedPassword.isEmpty() && !password.isEmpty())
                fullJid = accountJid + "@" + Constants.chatDomain;
        }
    }

    protected final boolean isEnterToSendAllowed() {
        // Read from the "QTM" preferences in private mode; when the key is missing the Enter key
        // is shown.
        return getSharedPreferences("QTM", 0).getBoolean("display_enter_key", true);
    }

    protected final int getThemeResource() {
        // onCreate applies the returned style with setTheme; the larger-text style is used only
        // when "use_larger_font" is true.
        return getSharedPreferences("QTM", 0).getBoolean("use_larger_font", false) ? R.style.QtmTheme_LargerText : R.style.QtmTheme;
    }

    public final int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    /**
     * Returns a thumbnail at once when one loads synchronously, else null while a background load
     * fills the view. The thumbnail size is 100 dp in pixels, e.g. 200 px at density 2.0. When it
     * is missing, the view's drawable tells whether a task is already loading into it: a task for
     * the same Message object is kept, any other is cancelled and replaced by an ImageLoadTask
     * that loads the larger 288 dp bitmap.
     */
    public final Bitmap loadImage(Message message, ImageView imageView) {
        Bitmap bm = null;
        try {
            // A missing file gives a null bitmap and falls through to the background load; the
            // third argument is true here and false in ImageLoadTask.
            bm = MessageFileResolver.loadBitmap(message, (int) (100 * displayMetrics.density), true);
        } catch (FileNotFoundException e) {
            // empty on purpose
        }
        if (bm != null) {
            imageView.setImageBitmap(bm);
            imageView.setBackgroundColor(0);
        } else {
            // Find a task that is already loading into this view
            ImageLoadTask runningTask = null;
            if (imageView != null) {
                final Drawable drawable = imageView.getDrawable();
                if (drawable instanceof AsyncDrawable) {
                    // The reference is weak, so it may already be cleared and yield null, which is
                    // treated as no running task.
                    runningTask = ((AsyncDrawable) drawable).drawableTaskRef.get();
                }
            }
            boolean startTask = true;
            if (runningTask != null) {
                final Message oldMessage = runningTask.message;
                // Identity comparison: a different Message object for the same content still
                // cancels the old task and starts a new one.
                if (oldMessage != null && message == oldMessage) {
                    startTask = false;
                } else {
                    // A cancelled AsyncTask never calls onPostExecute, so the old task cannot
                    // overwrite the view with a stale bitmap.
                    runningTask.cancel(true);
                }
            }
            if (startTask) {
                // Opaque dark grey placeholder until the task delivers; onPostExecute sets the
                // background back to 0, which is transparent.
                imageView.setBackgroundColor(0xff333333);
                final ImageLoadTask task = new ImageLoadTask(imageView);
                // The AsyncDrawable put into the view records which task owns it, so a later
                // loadImage call on the same view can find and cancel that task.
                final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), task);
                imageView.setImageDrawable(asyncDrawable);
                try {
                    // The executor can refuse a task when its queue is full; the refusal is
                    // swallowed and the view keeps its placeholder.
                    task.execute(message);
                } catch (final RejectedExecutionException ignored) {
                }
            }
        }
        return bm;
    }

    /**
     * Needs messageService and its updateService to be set. prepareUpdate runs first; an existing
     * UpdateService singleton is reused, else one is created with the profile and service, and
     * either way a check runs with false as its last argument.
     */
    public final void checkForUpdate(Context context) {
        if (accountConfig == null) {
            accountConfig = DatabaseBackend.getInstance(AppController.getInstance()).getMultiUser();
        }
        messageService.updateService.prepareUpdate();
        if (!(UpdateService.isCreated())) {
            UpdateService updateService = UpdateService.create(context, accountConfig, messageService);
            updateService.checkForUpdates(context, accountConfig, false);
        } else {
            UpdateService updateService = UpdateService.getInstance();
            updateService.checkForUpdates(context, accountConfig, false);
        }
    }

    /**
     * Shows a non-cancellable caption dialog on the UI thread, so it can be called from any
     * thread. OK stores the trimmed caption, or an empty one when blank, then sends the message
     * itself when there is no listener or hands it to the listener with false. Cancel calls the
     * listener with true; with no listener Cancel does nothing and the message is not sent.
     */
    public final void promptForCaption(final Message message, final ToggleListener<Message> toggleListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View view = getLayoutInflater().inflate(R.layout.dialog_file_caption, null);
                final EditText txt = (EditText) view.findViewById(R.id.txt_caption);
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle("Caption")
                        .setCancelable(false)
                        .setView(view)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String caption = txt.getText().toString().trim();
                                if (!caption.isEmpty())
                                    message.setCaption(caption);
                                else
                                    message.setCaption("");// set empty caption

                                if (toggleListener == null)
                                    messageService.sendMessage(message, false, false);
                                else
                                    toggleListener.onToggled(message, false);
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (toggleListener != null)
                                    toggleListener.onToggled(message, true);
                            }
                        })
                        .create().show();
            }
        });
    }

    /**
     * Returns true when the microphone may be used now: always below API 23, else only when
     * already granted. Otherwise it asks for the permission and returns false, so the caller must
     * act again after the answer; 0x220 equals 544, the code onRequestPermissionsResult answers by
     * opening the incoming call screen.
     */
    public boolean ensureRecordAudioPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final int permissionCheck = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0x220);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * A null contact is ignored. Otherwise the edit dialog opens in accept mode and the update
     * download receiver is stopped when the service and its update service exist.
     */
    public final void acceptContactRequest(Contact contact) {
        if (contact != null) {
            showContactEditDialog(contact, true);
            if (messageService != null && messageService.updateService != null)
               messageService.updateService.stopDownloadReceiver();
        }
    }

    /**
     * Opens the contact details screen with the given messages, the account's bare address, the
     * contact's full address and the conversation uuid; the fingerprint extra is put as null. The
     * contact's account must be set.
     */
    public final void showContactDetails(Contact contact, ArrayList<Message> messages, String uuid) {
        Intent intent = new Intent(this, ContactDetailsActivity.class);
        intent.setAction("view_contact");
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("messages", messages);
        bundle.putString("account", contact.getAccount().getJid().toBareJid().toString());
        bundle.putString("contact", contact.getJid().toString());
        bundle.putString("fingerprint", null);
        bundle.putString("conversationUuid", uuid);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @SuppressLint("InflateParams")
    protected final void showContactEditDialog(Contact contact, final boolean contactBool) {
        final Contact finalContact = contact;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Update Contact");
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_create_contact, null);
        final EditText editTextUsername = (EditText) dialogView.findViewById(R.id.jid);
        editTextUsername.setHint("");
        editTextUsername.setEnabled(false);
        final EditText editTextAlias = (EditText) dialogView.findViewById(R.id.jid_alias);
        editTextAlias.setHint("");
        if (contact != null) {
            String jidtext = QtmHelper.getInstance(this).stripDomain(contact.getJid().toBareJid().toString());
            // Drops the first four characters, as showAddContactDialog does with its jid argument;
            // a local part shorter than four characters throws StringIndexOutOfBoundsException.
            jidtext = jidtext.substring(4);
            editTextUsername.append(jidtext);
            String contactName = QtmHelper.stripDomain(contact.getJid().toBareJid().toString());
            if (!contactName.equals(contact.getDisplayName())) {
                editTextAlias.setText(contact.getDisplayName());
            }

        }

        // Returning false from onCreateActionMode stops the selection action mode, so together
        // with the long-click and selection settings below no copy or paste menu appears on this
        // field.
        editTextUsername.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

        });

        editTextUsername.setLongClickable(false);
        editTextUsername.setTextIsSelectable(false);
        editTextAlias.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

        });

        editTextAlias.setLongClickable(false);
        editTextAlias.setTextIsSelectable(false);
        // The inflated form is set as the custom title rather than as the dialog view, so it sits
        // in the title area above the buttons.
        builder.setCustomTitle(dialogView);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.update, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button addButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The alias must be 1 to 19 characters by raw length: 20 is rejected. A blank
                // alias of spaces passes here and is stored trimmed.
                if (editTextAlias.getText().length() == 0) {
                    editTextAlias.setError("Required");
                } else if (editTextAlias.getText().length() >= 20) {
                    editTextAlias.setError("Maximum 20 characters allowed");
                } else {
                    // Opens the encrypted database with its key and looks for any contacts row
                    // whose servername equals the trimmed alias; one match is enough to reject the
                    // name.
                    SQLiteDatabase db = messageService.databaseBackend.getWritableDatabase(DatabaseBackend.getDatabaseKey());
                    String userName = editTextAlias.getText().toString().trim();
                    boolean taken = false;
                    Cursor cursor = db.query("contacts", new String[]{"servername"},
                            "servername=?", new String[]{userName},
                            null, null, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            taken = true;
                        }
                        cursor.close();
                    }

                    if (taken) {
                        editTextAlias.setError("Name already exist");
                    } else {
                        // Accept mode: before the alias is applied the contact gets flag 4, a
                        // "subscribed" presence goes to the service, and the contact is saved with
                        // true and the roster refreshed.
                        if (contactBool) {
                            PresenceBuilder builder = new PresenceBuilder(messageService);
                            finalContact.setFlag(4);
                            messageService.sendPresence(finalContact.getAccount(), PresenceBuilder.build("subscribed", finalContact));
                            messageService.updateContact(finalContact, true);
                            messageService.refreshContact(finalContact.getAccount());
                        }
                        // The alias is set on the contact, the roster refreshed, and the current
                        // screen's contact display refreshed before the dialog closes.
                        finalContact.setAlias(editTextAlias.getText().toString().trim());
                        messageService.refreshContact(finalContact.getAccount());
                        notifyActivityUpdate(BaseActivity.this);
                        dialog.dismiss();
                    }
                }
            }
        });
        Button dismissButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        dismissButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Truncates toward zero: 10 dp at density 1.5 gives 15 px, and 3 dp at 1.5 gives 4.5, stored
     * as 4.
     */
    public final int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * Status 1 selects primary_dark3, 2 selects primary_dark and any other value primary_dark2;
     * below Lollipop the window has no status bar color call, so nothing changes.
     */
    private void applyStatusBarColor(int status) {
        switch (status) {
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark3));
                }
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark));
                }
                break;
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark2));
                }
                break;
        }
    }

    /**
     * Throttles refreshes to at most one every 500 ms. If the last run was more than 500 ms ago it
     * runs now, on the UI thread; otherwise it posts the run for the rest of the window, e.g. 200
     * ms after a run it waits 300 ms. Each call removes any pending post first, so a burst of
     * calls ends in one run.
     */
    public final void refreshUi() {
        final long ellapsedTime = SystemClock.elapsedRealtime() - lastRefreshTime;
        if (ellapsedTime > 500) {
            mainHandler.removeCallbacks(refreshRunnable);
            runOnUiThread(refreshRunnable);
        } else {
            mainHandler.removeCallbacks(refreshRunnable);
            mainHandler.postDelayed(refreshRunnable, 500 - ellapsedTime);
        }
    }

    /**
     * The time is stamped before the work, so refreshUi calls made from onRefreshState fall inside
     * the new window and are delayed rather than run at once. The account is reloaded before the
     * status indicator reads it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            lastRefreshTime = SystemClock.elapsedRealtime();
            loadAccountState();
            updateStatusIndicator();
            onRefreshState();
        }
    };

    /**
     * Conference invite built from the contact picker result. fromIntent returns null when the
     * "conversation" extra is missing or any address fails to parse; the "multiple" extra chooses
     * between the "contacts" array and the single "contact" extra.
     */
    public static final class AdhocConferenceInvite {
        private String conversationId;
        private List<Jid> contacts = new ArrayList<Jid>();

        public static AdhocConferenceInvite fromIntent(Intent intent) {
            final AdhocConferenceInvite invite = new AdhocConferenceInvite();
            invite.conversationId = intent.getStringExtra("conversation");
            if (invite.conversationId == null) {
                return null;
            }
            try {
                if (intent != null && intent.getBooleanExtra("multiple", false)) {
                    for (final String item : intent.getStringArrayExtra("contacts")) {
                        invite.contacts.add(Jid.parse(item));
                    }
                } else {
                    invite.contacts.add(Jid.parse(intent.getStringExtra("contact")));
                }
            } catch (final AccountAddressException e) {
                return null;
            }
            return invite;
        }

        /**
         * Does nothing when the conversation uuid no longer resolves. For a conversation of type 1
         * each picked address is invited into it; for any other type the partner's bare address is
         * added to the list and a new conference is created from all of them, reported through
         * conversationListener.
         */
        public final void sendInvitations(final BaseActivity activity) {
            final QTMMessageService service = activity.messageService;
            final Conversation conversation = service.getConversation(this.conversationId);
            if (conversation == null) {
                return;
            }
            if (conversation.type == 1) {
                for (Jid contact : this.contacts) {
                    QTMMessageService.inviteParticipant(conversation, contact);
                }
            } else {
                this.contacts.add(conversation.getJid().toBareJid());
                final Account account = conversation.getAccount();
                service.createAdhocConference(account, this.contacts, activity.conversationListener);
            }
        }
    }

    /**
     * Runs completionCallback only after conversation.targetJid is settled. A contact outside the
     * roster gets the add-contact dialog instead and the callback never runs. No known resource
     * leaves the target null, one resource is used directly, and several open a chooser with the
     * last-seen resource preselected; Cancel there never runs the callback.
     */
    public final void selectPresenceThenRun(final Conversation conversation, final CompletionCallback completionCallback) {
        final Contact contact = conversation.getContact();
        if (!contact.isInRoster()) {
            showNotInRosterDialog(conversation.getContact());
        } else {
            final PresenceInfo presenceInfo = contact.getPresence();
            if (presenceInfo.getResourceCount() == 0) {
                conversation.targetJid = null;
                completionCallback.onDone();
            } else if (presenceInfo.getResourceCount() != 1) {
                // Holds the selected resource; the choice listener replaces its contents, and the
                // OK listener reads it when building the address.
                final StringBuilder label = new StringBuilder();
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.choose_presence));
                final String[] options = presenceInfo.getResources();
                int preselectedItem = 0;
                int size = options.length;
                int index = 0;
                // Linear search for the last-seen presence name; the first match wins and the
                // first option stays selected when none matches. For options ["phone", "tablet"]
                // with last seen "tablet" the preselected index is 1.
                while (true) {
                    if (index >= size) {
                        break;
                    }
                    if (options[index].equals(contact.lastSeen.presenceName)) {
                        preselectedItem = index;
                        break;
                    }
                    index++;
                }
                label.append(options[preselectedItem]);
                DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        label.delete(0, label.length());
                        label.append(options[which]);
                    }
                };
                // Single choice list with the current resource preselected
                builder.setSingleChoiceItems(options, preselectedItem, choiceListener);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The domain is turned from its ASCII form back to Unicode before the
                            // address is rebuilt with the chosen resource; if that fails the
                            // target is null but the callback still runs.
                            conversation.targetJid = Jid.create(contact.getJid().localPart, IDN.toUnicode(contact.getJid().domain), label.toString());
                        } catch (AccountAddressException ignored) {
                            conversation.targetJid = null;
                        }
                        completionCallback.onDone();
                    }
                });
                builder.create().show();
            } else {
                final String presence = presenceInfo.getResources()[0];
                try {
                    conversation.targetJid = Jid.create(contact.getJid().localPart, IDN.toUnicode(contact.getJid().domain), presence);
                } catch (AccountAddressException ignored) {
                    conversation.targetJid = null;
                }
                completionCallback.onDone();
            }
        }
    }

    /**
     * Always finishes this activity after starting the conversation screen.
     */
    public final void openConversation(Conversation conversation, final String text, final boolean clearTask) {
        switchToConversation(conversation, text, clearTask, true);
    }

    /**
     * Opens the conversation screen by uuid and contact address, with optional draft text.
     * clearTask adds FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_SINGLE_TOP; otherwise
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing conversation screen forward and closes the
     * activities above it. With finish true this activity ends as well.
     */
    public final void switchToConversation(Conversation conversation, final String text, final boolean clearTask, final boolean finish) {
        Intent intent = new Intent(this, MessageConversationActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("conversationUuid", conversation.uuid);
        intent.putExtra("contactJid", conversation.getContact().getJid().toString());
        if (text != null) {
            intent.putExtra("text", text);
        }
        intent.setType("viewConversation");
        if (clearTask) {
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);

        if (finish) {
            finish();
        }
    }

    @SuppressLint("InflateParams")
    protected final void showAddContactDialog(final String jid, final String alias) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Add Contact");
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_create_contact, null);
        final EditText editTextUsername = (EditText) dialogView.findViewById(R.id.jid);
        final EditText editTextAlias = (EditText) dialogView.findViewById(R.id.jid_alias);

        if (jid != null)
            editTextUsername.setText(jid.substring(4));
        if (alias != null)
            editTextAlias.setText(alias);

        editTextUsername.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

        });

        editTextUsername.setLongClickable(false);
        editTextUsername.setTextIsSelectable(false);
        editTextAlias.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

        });

        editTextAlias.setLongClickable(false);
        editTextAlias.setTextIsSelectable(false);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.add, null);
        addContactDialog = builder.create();
        addContactDialog.show();
        Button addButton = addContactDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order: service bound, number given, alias given, alias under 20
                // characters; only the first failing one is reported.
                if (!serviceBound) {
                    showToast("Unable to connect.");
                } else if (editTextUsername.getText().length() == 0) {
                    editTextUsername.setError("Required");
                } else if (editTextAlias.getText().length() == 0) {
                    editTextAlias.setError("Required");
                } else if (editTextAlias.getText().length() >= 20) {
                    editTextAlias.setError("Maximum 20 characters allowed");
                } else {
                    pendingAlias = editTextAlias.getText().toString();
                    // The entered number is prefixed with "+250", and the address is built with
                    // Constants.chatDomain as its domain.
                    pendingFriendUsername = "+250" + editTextUsername.getText().toString();
                    pendingFriendJid = pendingFriendUsername + "@" + Constants.chatDomain;
                    // A user cannot add their own number: the built username is compared with the
                    // profile username.
                    if (pendingFriendUsername.equals(accountJid)) {
                        showToast("Unable to connect.");
                    } else {
                        try {
                            // Stored in the field, not a local, because AddFriendTask reads it
                            // later to fetch the roster contact.
                            sipAddress = Jid.parse(pendingFriendJid);
                        } catch (AccountAddressException die) {
                            editTextUsername.setError(getString(R.string.invalid_username));
                            return;
                        }
                        if (currentAccount != null) {
                            // Looked up with false here; AddFriendTask looks the same address up
                            // with true once the server accepts.
                            final Contact contact = currentAccount.roster.getContact(sipAddress, false);
                            if (contact == null) {
                                if (qtmHelper.isNetworkConnected()) {
                                    new AddFriendTask().execute(Constants.rootPath + "is_valid_friend");
                                } else {
                                    showToastResource(R.string.network_unavailable);
                                }
                            } else {
                                if (contact.isPrivate()) {
                                    if (qtmHelper.isNetworkConnected()) {
                                        new AddFriendTask().execute(Constants.rootPath + "is_valid_friend");
                                    } else {
                                        showToastResource(R.string.network_unavailable);
                                    }
                                } else {
                                    if (contact.isInRoster()) {
                                        editTextUsername.setError(getString(R.string.contact_already_exists));
                                    } else {
                                        // A contact already known that is neither private, in the
                                        // roster nor pending leaves the dialog open and shows
                                        // nothing.
                                        if (contact.isPendingRequest()) {
                                            if (qtmHelper.isNetworkConnected()) {
                                                contact.setAlias(pendingAlias.toString().trim());
                                                contact.setGroupName("0");
                                                messageService.updateContact(contact, false);
                                                addContactDialog.dismiss();
                                                showToast("Friend request has been sent.");
                                                notifyActivityUpdate(BaseActivity.this);
                                            } else {
                                                showToastResource(R.string.network_unavailable);
                                            }
                                            // Dismisses in both branches above, so the dialog also
                                            // closes when there is no network.
                                            addContactDialog.dismiss();
                                        }
                                    }
                                }
                            }
                        } else {
                            showToast("Unable to connect.");
                        }
                    }
                }
            }
        });

        Button dismissButton = addContactDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        dismissButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addContactDialog.dismiss();
            }
        });
    }

    /**
     * Used by statusReceiver with a status taken from a broadcast. It does nothing without a
     * profile; the status bar is tinted only when the profile's tintStatusBar is "1". Only
     * StartConversationActivity forwards the status, in two broadcasts with the actions
     * update_action and update_profile.
     */
    public final void broadcastStatusUpdate(int status) {
        if (accountConfig != null) {
            if (accountConfig.tintStatusBar.equals("1"))
                applyStatusBarColor(status);

            if (currentAccount != null) {
                if (this instanceof StartConversationActivity) {
                    Intent intent = new Intent();
                    intent.setAction("com.albeto.messenger.ui.activity_start.update_action");
                    intent.putExtra("status", status);
                    sendBroadcast(intent);
                    Intent rIntent = new Intent();
                    rIntent.setAction("com.albeto.messenger.ui.activity_start.update_profile");
                    rIntent.putExtra("status", status);
                    sendBroadcast(rIntent);
                }
            }
        }
    }

    /**
     * Returns false only when the clipboard service is missing; the label shown with the clip
     * comes from the given string resource.
     */
    public final boolean copyToClipboard(String text, int resId) {
        boolean success = false;
        ClipboardManager manager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        String lbl = this.getResources().getString(resId);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText(lbl, text));
            success = true;
        }
        return success;
    }

    /**
     * Also finishes this activity, because openConversation always does.
     */
    public void openConversationSimple(final Conversation conversation) {
        openConversation(conversation, null, false);
    }

    /**
     * Offers to add a contact that is not in the roster. With flag 5 set, Add gives the contact
     * flag 4, sends a "subscribed" presence and saves it with true before refreshing the roster;
     * otherwise it only saves the contact with false.
     */
    protected final void showNotInRosterDialog(final Contact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(contact.getJid().toString());
        builder.setMessage(getString(R.string.not_in_roster));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.add_contact), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (contact.hasFlag(5)) {
                    PresenceBuilder builder = new PresenceBuilder(messageService);
                    contact.setFlag(4);
                    messageService.sendPresence(contact.getAccount(), PresenceBuilder.build("subscribed", contact));
                    messageService.updateContact(contact, true);
                    messageService.refreshContact(contact.getAccount());
                } else {
                    messageService.updateContact(contact, false);
                }

            }
        });
        builder.create().show();
    }

    /**
     * Returns true when it opened the trust screen, and then the caller must not go on:
     * onActivityResult picks up code 37 and opens the incoming call screen. Missing keys are
     * fetched first, and the screen learns whether any address has no trusted key. Returns false
     * when every key is decided and each address has a trusted one.
     */
    protected final boolean promptTrustKeysIfNeeded(Conversation conversation) {
        final OmemoKeyService keyService = conversation.getAccount().keyService;

        final List<Jid> contacts = keyService.getDeviceJids(conversation);
        // pendingText is true when any device key is still undecided or untrusted. The screen also
        // opens whenever an address has no trusted key.
        boolean pendingFlag = keyService.filterByTrust(TrustLevel.UNDECIDED, contacts).isEmpty() && keyService.getPendingKeys(conversation).isEmpty();
        boolean pendingText = pendingFlag ? false : true;

        boolean hasNoTrusted = keyService.hasAddressWithoutTrustedKey(contacts);
        if (pendingText || hasNoTrusted) {
            keyService.fetchMissingKeys(conversation);
            Intent intent = new Intent(getApplicationContext(), TrustKeysActivity.class);
            intent.putExtra("contact", conversation.getContact().getJid().toBareJid().toString());
            intent.putExtra("account", conversation.getAccount().getJid().toBareJid().toString());
            intent.putExtra("choice", 774);
            intent.putExtra("has_no_trusted", hasNoTrusted);
            startActivityForResult(intent, 37);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the contact picker in multi-select mode with the present members filtered out: every
     * participant with a known address for a type 1 conversation, else the single partner. The
     * result returns under code 258 with the conversation uuid.
     */
    protected final void inviteToConversation(final Conversation conversation) {
        Intent intent = new Intent(getApplicationContext(), ContactPickerActivity.class);
        List<String> contacts = new ArrayList<String>();

        if (conversation.type == 1) {
            for (ConferenceOptions.Participant tempParticipant : conversation.getConference().getParticipants()) {
                if (tempParticipant.jid != null)
                    contacts.add(tempParticipant.jid.toBareJid().toString());
            }
        } else {
            contacts.add(conversation.getJid().toBareJid().toString());
        }
        intent.putExtra("filter_contacts", contacts.toArray(new String[contacts.size()]));
        intent.putExtra("conversation", conversation.uuid);
        intent.putExtra("multiple", true);

        startActivityForResult(intent, 258);
    }

    /**
     * Each toast helper posts through runOnUiThread, so worker threads and core callbacks can call
     * it directly.
     */
    public final void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void showLongToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public final void showToastResource(final int textRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, textRes, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Install an app from the external storage given an apk path
     *
     * @param apk the apk path
     * @return whether the file existed and the installer was started
     */
    public final boolean installApk(String apk) {
        // prepareUpdate runs even when the file turns out to be missing.
        messageService.updateService.prepareUpdate();
        File file = new File(apk);
        boolean success = false;

        if (file.exists()) {
            Uri path = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 215);
            success = true;
        } else {
            showToast("File not exist.");
        }
        return success;
    }

    /**
     * Called from onStart when the service is already bound and from onServiceConnected, in both
     * cases after loadAccountState, so messageService is set.
     */
    protected abstract void onServiceReady();

    /**
     * Last step of each throttled refresh, always on the UI thread.
     */
    protected abstract void onRefreshState();

    /**
     * Shows a modal error with the theme's alert icon, built on the UI thread. Any exception while
     * building or showing the dialog is caught and printed, so a failure here never reaches the
     * caller.
     */
    protected final void showErrorDialog(final int messageResId) {
        BaseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    TypedValue alertIconValue = new TypedValue();
                    builder.getContext().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, alertIconValue, true);
                    builder.setIcon(alertIconValue.resourceId);
                    builder.setTitle(BaseActivity.this.getString(R.string.error));
                    builder.setMessage(messageResId);
                    builder.setNeutralButton(R.string.accept, null);
                    builder.create().show();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        });
    }

    // Registers this activity as listener on the service; each count is capped at 2.
    protected final void registerServiceComponent() {

        if (this instanceof QTMMessageService.ConnectionStateListener) {
            QTMMessageService service = messageService;
            QTMMessageService.ConnectionStateListener connectionStateListener = (QTMMessageService.ConnectionStateListener) this;
            // Each block locks on the service, so the empty check, the listener field and the
            // count change together and cannot interleave with the matching block in
            // releaseServiceComponent.
            synchronized (service) {
                // hasNoListeners is checked before the field is set, so enterForeground runs only
                // when this is the first listener of any kind.
                if (service.hasNoListeners()) {
                    service.enterForeground();
                }
                // The field holds one listener, so the activity that registers last replaces any
                // earlier one.
                service.connectionStateListener = connectionStateListener;
                service.updateService.inForeground = true;
                // Two registrations give 2; a third leaves it at 2, so two releases then bring it
                // to 0 and clear the field.
                if (service.connectionStateListenerCount < 2) {
                    service.connectionStateListenerCount++;
                }
            }
        }
        if (this instanceof QTMMessageService.ServiceListener) {
            QTMMessageService service = messageService;
            QTMMessageService.ServiceListener serviceListener = (QTMMessageService.ServiceListener) this;
            synchronized (service) {
                if (service.hasNoListeners()) {
                    service.enterForeground();
                }
                service.serviceListener = serviceListener;
                if (service.serviceListenerCount < 2) {
                    service.serviceListenerCount++;
                }
            }
        }
        if (this instanceof QTMMessageService.MessageListener) {
            QTMMessageService service = messageService;
            QTMMessageService.MessageListener messageListener = (QTMMessageService.MessageListener) this;
            synchronized (service) {
                if (service.hasNoListeners()) {
                    service.enterForeground();
                }
                service.messageListener = messageListener;
                if (service.messageListenerCount < 2) {
                    service.messageListenerCount++;
                }
            }
        }
        if (this instanceof QTMMessageService.SessionListener) {
            QTMMessageService service = messageService;
            QTMMessageService.SessionListener sessionListener = (QTMMessageService.SessionListener) this;
            synchronized (service) {
                if (service.hasNoListeners()) {
                    service.enterForeground();
                }
                service.sessionListener = sessionListener;
                if (service.sessionListenerCount < 2) {
                    service.sessionListenerCount++;
                }
            }
        }
        if (this instanceof QTMMessageService.RosterListener) {
            QTMMessageService service = messageService;
            QTMMessageService.RosterListener rosterListener = (QTMMessageService.RosterListener) this;
            synchronized (service) {
                if (service.hasNoListeners()) {
                    service.enterForeground();
                }
                service.rosterListener = rosterListener;
                if (service.rosterListenerCount < 2) {
                    service.rosterListenerCount++;
                }
            }
        }
        if (this instanceof ConnectionListener) {
            QTMMessageService service = messageService;
            ConnectionListener connectionListener = (ConnectionListener) this;
            synchronized (service) {
                if (service.hasNoListeners()) {
                    service.enterForeground();
                }
                service.connectionListener = connectionListener;
                if (service.connectionListenerCount < 2) {
                    service.connectionListenerCount++;
                }
            }
        }

        if (this instanceof QTMMessageService.AttachmentListener) {
            QTMMessageService service = messageService;
            QTMMessageService.AttachmentListener attachmentListener = (QTMMessageService.AttachmentListener) this;
            synchronized (service) {
                if (service.hasNoListeners()) {
                    service.enterForeground();
                }
                service.attachmentListener = attachmentListener;
                if (service.attachmentListenerCount < 2) {
                    service.attachmentListenerCount++;
                }
            }
            messageService.attachmentListener = attachmentListener;
        }

        if (this instanceof MessageStatusListener) {
            QTMMessageService service = messageService;
            MessageStatusListener messageStatusListener = (MessageStatusListener) this;
            synchronized (service) {
                if (service.hasNoListeners()) {
                    service.enterForeground();
                }
                service.messageStatusListener = messageStatusListener;
                if (service.messageStatusListenerCount < 2) {
                    service.messageStatusListenerCount++;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Contacts chosen in inviteToConversation come back under code 258. If the service
        // is not bound yet, the invite waits in pendingConferenceInvite until the service connects.
        if (requestCode == 258 && resultCode == RESULT_OK) {
            pendingConferenceInvite = AdhocConferenceInvite.fromIntent(intent);

            if (serviceBound && pendingConferenceInvite != null) {
                pendingConferenceInvite.sendInvitations(this);
                pendingConferenceInvite = null;

            }
        } else if (requestCode == 37) {
            boolean sessionEstablished = (intent != null && intent.getBooleanExtra("session", true));
            if (sessionEstablished) {
                startIncomingCallActivity();
            } else {
                showToastResource(R.string.session_error);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent apps
        // list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        SQLiteDatabase.loadLibs(this);
        qtmHelper = QtmHelper.getInstance(AppController.getInstance());
        qtmHelper.loadServerConfig();
        prefs = AppController.getInstance().getSharedPreferences("QTM", 0);
        displayMetrics = getResources().getDisplayMetrics();
        primaryTextColor = QtmHelper.getColor(getApplicationContext(), R.color.black87);
        secondaryTextColor = QtmHelper.getColor(getApplicationContext(), R.color.black54);
        titleTextColor = QtmHelper.getColor(getApplicationContext(), R.color.black87);
        errorColor = QtmHelper.getColor(getApplicationContext(), R.color.red800);
        warningColor = QtmHelper.getColor(getApplicationContext(), R.color.orange500);
        successColor = QtmHelper.getColor(getApplicationContext(), R.color.green500);
        accentColor = QtmHelper.getColor(getApplicationContext(), R.color.primary);
        backgroundGreyColor = QtmHelper.getColor(getApplicationContext(), R.color.grey50);
        dividerGreyColor = QtmHelper.getColor(getApplicationContext(), R.color.grey200);
        themeResId = getThemeResource();
        // Set after super.onCreate but before a subclass calls setContentView, so its layout is
        // inflated with this style.
        setTheme(themeResId);
        displayEnterKey = isEnterToSendAllowed();
        useSubject = getSharedPreferences("QTM", 0).getBoolean("use_subject", true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        registerReceiver(finishReceiver, new IntentFilter("com.albeto.messenger.ui.activity_xmpp.finish"));
        registerReceiver(statusReceiver, new IntentFilter("com.albeto.messenger.ui.activity_xmpp.update_status"));
        if (AppController.getInstance().isLoggedIn()) {
            // Enable call operation only when user login
            if (!CallManager.isCoreStarted()) {
                uiHandler = new Handler();
                if (QTMCallService.isRunning()) {
                    refreshCallStateDelayed();
                } else {
                    startService(new Intent(Intent.ACTION_MAIN).setClass(this, QTMCallService.class));
                    callServiceThread = new CallServiceWaitThread();
                    callServiceThread.start();
                }
            } else {
                registerCallListener();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disable orientation listener
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        // remove Linphone listeners
        LinphoneCore core = CallManager.getCore();
        if (core != null) {
            core.removeListener(linphoneListener);
        }

        unregisterReceiver(finishReceiver);
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("GoToChat", false)) {
            QTMCallService callService = QTMCallService.getInstance();
            callService.notificationManager.cancel(3);
            callService.contentIntent = PendingIntent.getActivity(callService, 0, new Intent(callService, callService.launchActivityClass), PendingIntent.FLAG_UPDATE_CURRENT);
            if (callService.notification != null) {
                callService.notification.contentIntent = callService.contentIntent;
            }
            String remote = extras.getString("ChatContactSipUri");
        } else if (extras != null && extras.getBoolean("Notification", false)) {
            if (CallManager.getCore().getCallsNb() > 0) {
                String username = AddressUtils.getUsername(CallManager.getCore().getCalls()[0].getRemoteAddress().asString());
                DatabaseBackend dataBackend = DatabaseBackend.getInstance(BaseActivity.this);
                String contactAlias = dataBackend.getServerName(username);
                contactAlias = TextUtils.isEmpty(contactAlias) ? username : contactAlias;
                callerName = contactAlias;
                startCallActivity(contactAlias);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_app_settings:
                startActivity(new Intent(this, AppSettingsActivity.class));
                break;
            case R.id.action_logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Do you really want to logout?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (currentAccount != null) {
                            if (qtmHelper.isNetworkConnected()) {
                                // The URL is the server root path plus "logout", passed to the
                                // task as its first argument.
                                new LogoutTask().execute(Constants.rootPath + "logout");
                            } else {
                                showToastResource(R.string.network_unavailable);
                            }
                        }
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The core listener is removed while the activity is in the background and added back in
     * onResume. While a call is up it stays, so a call screen on top still gets the call's
     * failure message from here.
     */
    @Override
    public void onPause() {
        super.onPause();
        LinphoneCore core = CallManager.getCore();
        if (core != null && core.getCallsNb() == 0) {
            core.removeListener(linphoneListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 544) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startIncomingCallActivity();
            } else {
                Toast.makeText(this, R.string.no_microphone_permission, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 205) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                MessengerInitializer.initialize(this, messageService);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!QTMCallService.isRunning()) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, QTMCallService.class));
        }
        LinphoneCore core = CallManager.getCore();
        if (core != null) {
            core.addListener(linphoneListener);
        }

        if (CallManager.isCoreStarted()) {
            CallManager.resumeCore();
            CallUtils.refreshRegistration();
        } else {
            CallManager.startCore(this);
            CallUtils.refreshRegistration();
        }

        QtmHelper.hideKeyboard(this);
        if (accountConfig != null) {
            if (accountConfig.blockedFlag.equals("1")) {
                // Compared by simple class name, so any activity class with one of these names
                // counts as exempt.
                if (!(getClass().getSimpleName().equals("SplashActivity")) && !(getClass().getSimpleName().equals("LoginAccountActivity")) && !(getClass().getSimpleName().equals("AutoLoginAccountActivity"))) {
                    finish();
                    // Killing its own process right after finish ends the whole app, services
                    // included.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }

        // A missing extra reads as 0, so the call check runs by default.
        final int previousActivity = getIntent().getIntExtra("PreviousActivity", 0);
        if (previousActivity != 19) {
            // The core is used without a null check here, so it must exist once the block above
            // has run.
            if (CallManager.getCore().getCalls().length > 0) {
                final LinphoneCall call = CallManager.getCore().getCalls()[0];
                final LinphoneCall.State callState = call.getState();
                if (callState == LinphoneCall.State.IncomingReceived) {
                    // Either the microphone is granted or the call configuration allows starting a
                    // call; without both the call screen is not reopened.
                    if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) == PackageManager.PERMISSION_GRANTED
                            || CallConfig.getInstance().canStartCall()) {
                        startIncomingCallActivity();
                    }
                } else if (callState == LinphoneCall.State.OutgoingInit || callState == LinphoneCall.State.OutgoingProgress || callState == LinphoneCall.State.OutgoingRinging) {
                    if (callState == LinphoneCall.State.OutgoingProgress) {
                        String username = AddressUtils.getUsername(call.getRemoteAddress().asString());
                        DatabaseBackend dataBackend = DatabaseBackend.getInstance(BaseActivity.this);
                        String contactAlias = dataBackend.getServerName(username);
                        contactAlias = TextUtils.isEmpty(contactAlias) ? username : contactAlias;
                        callerName = contactAlias;
                        // At OutgoingProgress an outgoing entry is saved with STATUS_MISSED, the
                        // same record the core listener writes in that state.
                        CallLogEntry callLogEntry = new CallLogEntry(call.getCallLog().getCallId(), username, contactAlias, CallLogEntry.DIRECTION_OUTGOING, QtmHelper.nowMillis(), CallLogEntry.STATUS_MISSED);
                        DatabaseBackend.getInstance(BaseActivity.this).saveCallLogEntry(callLogEntry);
                    }
                    if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) == PackageManager.PERMISSION_GRANTED
                            || CallConfig.getInstance().canStartCall()) {
                        startActivity(new Intent(this, CallOutgoingActivity.class));
                    }
                } else {
                    // The video flag is read from a copy of the call's current parameters; video
                    // calls get the call screen without a username extra.
                    if (call.getCurrentParamsCopy().getVideoEnabled()) {
                        Intent intent = new Intent(this, CallActivity.class);
                        intent.putExtra("VideoEnabled", true);
                        enableOrientationListener();
                        startActivity(intent);
                    } else {
                        startCallActivity(callerName);
                    }
                }
            }
        }
    }

    /**
     * Opens the audio call screen with the resolved name and turns on rotation tracking so
     * orientation changes reach the core during the call.
     */
    private void startCallActivity(String contactAlias) {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("VideoEnabled", false);
        intent.putExtra("username", contactAlias);
        enableOrientationListener();
        startActivity(intent);
    }

    private void startIncomingCallActivity() {
        startActivity(new Intent(this, CallIncomingActivity.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, Constants.requiredPermissions, 210);
            }
        }
        if (this instanceof LoginAccountActivity && !(AppController.getInstance().isLoggedIn())) {
            QtmHelper.getTimestampString();
        } else if (!serviceBound) {
            bindMessageService();
        } else {
            if (!conversationsLoaded) {
                registerServiceComponent();
                conversationsLoaded = true;
            }
            loadAccountState();
            onServiceReady();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            if (conversationsLoaded) {
                releaseServiceComponent();
                conversationsLoaded = false;
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }

    }

    /**
     * Undoes registerServiceComponent for each listener interface this activity implements. Each
     * count is lowered, and at zero or below it is reset to 0 and the field cleared; once no
     * listener of any kind remains the service enters the background. Only the connection-state
     * block also clears updateService.inForeground.
     */
    protected void releaseServiceComponent() {

        if (this instanceof QTMMessageService.ConnectionStateListener) {
            QTMMessageService service = messageService;
            synchronized (service) {
                service.connectionStateListenerCount--;
                if (service.connectionStateListenerCount <= 0) {
                    service.connectionStateListenerCount = 0;
                    service.connectionStateListener = null;
                    service.updateService.inForeground = false;
                    if (service.hasNoListeners()) {
                        service.enterBackground();
                    }
                }
            }
        }
        if (this instanceof QTMMessageService.ServiceListener) {
            QTMMessageService service = messageService;
            synchronized (service) {
                service.serviceListenerCount--;
                if (service.serviceListenerCount <= 0) {
                    service.serviceListener = null;
                    service.serviceListenerCount = 0;
                    if (service.hasNoListeners()) {
                        service.enterBackground();
                    }
                }
            }
        }
        if (this instanceof QTMMessageService.MessageListener) {
            QTMMessageService service = messageService;
            synchronized (service) {
                service.messageListenerCount--;
                if (service.messageListenerCount <= 0) {
                    service.messageListener = null;
                    service.messageListenerCount = 0;
                    if (service.hasNoListeners()) {
                        service.enterBackground();
                    }
                }
            }
        }
        if (this instanceof QTMMessageService.SessionListener) {
            QTMMessageService service = messageService;
            synchronized (service) {
                service.sessionListenerCount--;
                if (service.sessionListenerCount <= 0) {
                    service.sessionListenerCount = 0;
                    service.sessionListener = null;
                    if (service.hasNoListeners()) {
                        service.enterBackground();
                    }
                }
            }
        }
        if (this instanceof QTMMessageService.RosterListener) {
            QTMMessageService service = messageService;
            synchronized (service) {
                service.rosterListenerCount--;
                if (service.rosterListenerCount <= 0) {
                    service.rosterListenerCount = 0;
                    service.rosterListener = null;
                    if (service.hasNoListeners()) {
                        service.enterBackground();
                    }
                }
            }
        }
        if (this instanceof ConnectionListener) {
            QTMMessageService service = messageService;
            synchronized (service) {
                service.connectionListenerCount--;
                if (service.connectionListenerCount <= 0) {
                    service.connectionListenerCount = 0;
                    service.connectionListener = null;
                    if (service.hasNoListeners()) {
                        service.enterBackground();
                    }
                }
            }
        }
        if (this instanceof QTMMessageService.AttachmentListener) {
            QTMMessageService service = messageService;
            synchronized (service) {
                service.attachmentListenerCount--;
                if (service.attachmentListenerCount <= 0) {
                    service.attachmentListenerCount = 0;
                    service.attachmentListener = null;
                    if (service.hasNoListeners()) {
                        service.enterBackground();
                    }
                }
            }
        }

        if (this instanceof MessageStatusListener) {
            QTMMessageService service = messageService;
            synchronized (service) {
                service.messageStatusListenerCount--;
                if (service.messageStatusListenerCount <= 0) {
                    service.messageStatusListenerCount = 0;
                    service.messageStatusListener = null;
                    if (service.hasNoListeners()) {
                        service.enterBackground();
                    }
                }
            }
        }
    }

    /**
     * Any broadcast with the activity_xmpp.finish action finishes this activity through the
     * helper.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            qtmHelper.finishActivity(BaseActivity.this);
        }
    };

    /**
     * A missing status extra reads as 0, which tints the status bar with the default color.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            broadcastStatusUpdate(status);
        }
    };

    /**
     * Needs the account, profile and service, else nothing happens. Status is 2 only when the XMPP
     * and SIP states are both 2, 1 when either is 1, else 0: XMPP 2 with SIP 1 gives 1, and XMPP 2
     * with SIP 0 gives 0. The result tints the bar and is forwarded just as broadcastStatusUpdate
     * does.
     */
    public final void updateStatusIndicator() {
        if (currentAccount != null && accountConfig != null && messageService != null) {
            int xmppState = QTMMessageService.getConnectionState(currentAccount, accountConfig);
            int sipState = QTMMessageService.getSipRegistrationState(accountConfig);
            int status = 0;
            if (xmppState == 2 && sipState == 2) {
                status = 2;
            } else if (xmppState == 1 || sipState == 1) {
                status = 1;
            }

            if (accountConfig.tintStatusBar.equals("1"))
                applyStatusBarColor(status);

            if (currentAccount != null) {
                if (this instanceof StartConversationActivity) {
                    Intent intent = new Intent();
                    intent.setAction("com.albeto.messenger.ui.activity_start.update_action");
                    intent.putExtra("status", status);
                    sendBroadcast(intent);
                    Intent rIntent = new Intent();
                    rIntent.setAction("com.albeto.messenger.ui.activity_start.update_profile");
                    rIntent.putExtra("status", status);
                    sendBroadcast(rIntent);
                }
            }
        }
    }

    /**
     * startService before bindService keeps the service running after onStop unbinds it, until it
     * is stopped; BIND_AUTO_CREATE creates it if needed. The "ui" action marks the start request.
     */
    public final void bindMessageService() {
        Intent intent = new Intent(getApplicationContext(), QTMMessageService.class);
        intent.setAction("ui");
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs on the main thread once binding completes. Registration is skipped when the activity is
     * already finishing or, from API 17, destroyed, so no listener is left behind that no onStop
     * would release. Account state and the status indicator are then refreshed before the subclass
     * hook.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            QTMMessageService.LocalBinder binder = (QTMMessageService.LocalBinder) service;
            messageService = binder.getService();
            serviceBound = true;
            if (!conversationsLoaded) {
                boolean isFinishing = false;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isDestroyed() || isFinishing()) {
                        isFinishing = true;
                    } else {
                        isFinishing = false;
                    }
                } else {
                    if (isFinishing()) {
                        isFinishing = true;
                    } else {
                        isFinishing = false;
                    }
                }

                if (!isFinishing) {
                    registerServiceComponent();
                    conversationsLoaded = true;
                }
            }
            loadAccountState();
            updateStatusIndicator();
            onServiceReady();
            // An invite chosen while the service was unbound is sent now.
            if (pendingConferenceInvite != null) {
                pendingConferenceInvite.sendInvitations(BaseActivity.this);
                pendingConferenceInvite = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Runs only when the service stops unexpectedly, not on unbindService; just the flag
            // changes, and messageService and conversationsLoaded keep their values.
            serviceBound = false;
        }
    };

    /**
     * Builds a new core listener into the field; any earlier listener already added to the core is
     * not removed here. It then gives the core the current display rotation in degrees and stores
     * it in orientationDegrees. The core must exist when this runs.
     */
    public final void registerCallListener() {
        linphoneListener = new LinphoneCoreListenerBase() {

            @Override
            public void callState(LinphoneCore lc, final LinphoneCall call, final LinphoneCall.State state, final String message) {
                String username = AddressUtils.getUsername(call.getRemoteAddress().asString());
                Contact contactExist = null;
                try {
                    contactExist = currentAccount.roster.getContact(Jid.parse(QtmHelper.withDomain(username)), true);
                } catch (AccountAddressException e) {
                    e.printStackTrace();
                }
                if (contactExist != null && contactExist.isInRoster()) {
                    if (!contactExist.isHidden()) {
                        callerName = messageService.databaseBackend.getServerName(username);
                        callerName = TextUtils.isEmpty(callerName) ? username : callerName;
                        if (state == LinphoneCall.State.IncomingReceived) {
                            // More than one call means another call is already up, so the new one
                            // is turned away and reported as missed in a notification.
                            if (lc.getCallsNb() > 1) {
                                lc.declineCall(call, Reason.fromInt(0x6));
                                int missed = messageService.databaseBackend.countMissedCalls();
                                if (missed > 1) {
                                    // With 3 missed calls the "%i" in the resource text becomes
                                    // "3"; a single missed call shows just the caller's name.
                                    String body = getString(R.string.missed_calls_notif_body).replace("%i", String.valueOf(missed));
                                    QTMCallService.getInstance().showNotification(body);
                                } else {
                                    QTMCallService.getInstance().showNotification(callerName);
                                }
                                CallLogEntry callLogEntry = new CallLogEntry(call.getCallLog().getCallId(), username, callerName, CallLogEntry.DIRECTION_INCOMING, QtmHelper.nowMillis(), CallLogEntry.STATUS_REJECTED);
                                messageService.databaseBackend.saveCallLogEntry(callLogEntry);
                                // The call is removed from the core's own log, leaving the saved
                                // entry as the only record.
                                lc.removeCallLog(call.getCallLog());
                                dismissCallScreens();
                            } else {
                                Conversation conversation = messageService.getOrCreateConversation(currentAccount, contactExist.getJid(), false);
                                // The entry is saved with STATUS_REJECTED when the call arrives,
                                // before the user answers.
                                CallLogEntry callLogEntry = new CallLogEntry(call.getCallLog().getCallId(), username, callerName, CallLogEntry.DIRECTION_INCOMING, QtmHelper.nowMillis(), CallLogEntry.STATUS_REJECTED);
                                messageService.databaseBackend.saveCallLogEntry(callLogEntry);
                                if (!promptTrustKeysIfNeeded(conversation)) {
                                    startIncomingCallActivity();
                                }
                            }
                        } else if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress) {
                            if (state == LinphoneCall.State.OutgoingProgress) {
                                CallLogEntry callLogEntry = new CallLogEntry(call.getCallLog().getCallId(), username, callerName, CallLogEntry.DIRECTION_OUTGOING, QtmHelper.nowMillis(), CallLogEntry.STATUS_MISSED);
                                messageService.databaseBackend.saveCallLogEntry(callLogEntry);
                            }
                            startActivity(new Intent(BaseActivity.this, CallOutgoingActivity.class));
                        } else if (state == LinphoneCall.State.Error || state == LinphoneCall.State.CallReleased) {
                            new StringBuilder("callState: Reason  - ").append(call.getErrorInfo().getReason());
                            QtmHelper.getTimestampString();
                            // Each reason case below needs a non-null message. A declined call
                            // shows the missed-call text when another call is current, else the
                            // declined text.
                            if (message != null && call.getErrorInfo().getReason() == Reason.Declined) {
                                if (lc.getCurrentCall() != null) {
                                    showLongToast(getString(R.string.error_missed_call));
                                } else {
                                    showLongToast(getString(R.string.error_call_declined));
                                }
                                dismissCallScreens();
                            } else if (message != null && call.getErrorInfo().getReason() == Reason.NotFound) {
                                showToast("User is not available");
                                dismissCallScreens();
                            } else if (message != null && call.getErrorInfo().getReason() == Reason.Media) {
                                showToast(getString(R.string.error_incompatible_media));
                                dismissCallScreens();
                            } else if (message != null && call.getErrorInfo().getReason() == Reason.NotAnswered) {
                                // An unanswered incoming call closes the screens silently; an
                                // unanswered outgoing call shows a toast but leaves the screens
                                // open.
                                if (call.getDirection().equals(CallDirection.Incoming)) {
                                    dismissCallScreens();
                                } else {
                                    showToast("Unable to reach the user");
                                }
                            } else if (message != null && state == LinphoneCall.State.Error) {
                                if (message.equalsIgnoreCase("Busy here")) {
                                    showToast("User is on another Call");
                                } else if (message.contains("io")) {
                                    showToast("Unable to reach the user");
                                } else if (message.contains("477")) {
                                    showToast("Unable to reach the user");
                                } else {
                                    showToast(message);
                                }
                                dismissCallScreens();
                            }
                        }
                    } else {
                        lc.declineCall(call, Reason.Declined);
                        dismissCallScreens();
                        CallHistoryDatabase history = CallHistoryDatabase.getInstance(BaseActivity.this);
                        LinphoneCallLog log = call.getCallLog();
                        android.database.sqlite.SQLiteDatabase db = history.getWritableDatabase();
                        db.delete(CallHistoryDatabase.tableName, CallHistoryDatabase.columnId + "=?", new String[]{log.getCallId()});
                    }
                } else {
                    lc.declineCall(call, Reason.fromInt(20));
                    dismissCallScreens();
                }
            }

            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {
                if (state.equals(LinphoneCore.RegistrationState.RegistrationCleared)) {
                    if (lc != null) {
                        lc.clearProxyConfigs();
                        lc.clearAuthInfos();
                    }
                }
                try {
                    LinphoneProxyConfig[] prxCfgs = CallManager.getCore().getProxyConfigList();
                    final LinphoneProxyConfig proxyCfg = CallManager.getCore().getDefaultProxyConfig();
                    if (state.equals(LinphoneCore.RegistrationState.RegistrationFailed) && registrationPending) {
                        registrationPending = false;
                        if (cfg.getError() == Reason.BadCredentials) {
                            showToast(getString(R.string.error_bad_credentials));
                        }
                        if (cfg.getError() == Reason.Unauthorized) {
                            showToast(getString(R.string.error_unauthorized));
                        }
                        if (cfg.getError() == Reason.IOError) {
                            showToast(getString(R.string.error_io_error));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void authInfoRequested(LinphoneCore lc, String realm, String username, String Domain) {
                QtmHelper.getTimestampString();
            }

        };
        // Maps the display's Surface rotation constant to degrees; a value outside the four
        // constants is passed through unchanged.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        CallManager.getCore().setDeviceRotation(degrees);
        orientationDegrees = degrees;
    }

    /**
     * One listener is created and then reused; each call enables it again.
     */
    private synchronized void enableOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new RotationListener(this);
        }
        orientationListener.enable();
    }

    public final int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public final int getErrorColor() {
        return errorColor;
    }

    public final int getSuccessColor() {
        return successColor;
    }

    public final int getWarningTextColor() {
        return warningColor;
    }

    public final int getAccentColor() {
        return accentColor;
    }

    /**
     * Polls every 30 ms until the call service reports running, then posts refreshCallStateDelayed
     * to the main thread through uiHandler, which onCreate sets before starting this thread. An
     * interrupt ends the thread with a RuntimeException and no listener is set up.
     */
    private final class CallServiceWaitThread extends Thread {
        @Override
        public void run() {
            while (!QTMCallService.isRunning()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshCallStateDelayed();
                }
            });
            callServiceThread = null;
        }
    }

    /*
     * Listen for device orientation changes and send updates to SDK.
     */
    private final class RotationListener extends OrientationEventListener {
        public RotationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int degrees) {
            if (degrees == ORIENTATION_UNKNOWN) {
                return;
            }
            int newOrientation = 270;

            if (degrees < 45 || degrees > 315) {
                newOrientation = 0;
            } else if (degrees < 135) {
                newOrientation = 90;
            } else if (degrees < 225) {
                newOrientation = 180;
            }

            if (orientationDegrees != newOrientation) {
                orientationDegrees = newOrientation;
                QtmHelper.getTimestampString();

                // We also need the device re-orientation degrees that are opposite
                newOrientation = (360 - newOrientation) % 360;
                LinphoneCore lc = CallManager.getCore();
                if (lc != null) {
                    lc.setDeviceRotation(newOrientation);
                    LinphoneCall call = lc.getCurrentCall();
                    if (call != null && call.cameraEnabled()) {
                        if (call.getCurrentParamsCopy().getVideoEnabled()) {
                            lc.updateCall(call, null);
                        }
                    }
                }
            }
        }
    }

    public final boolean isUseSubject() {
        return useSubject;
    }

    /**
     * Run by selectPresenceThenRun after conversation.targetJid is set; never run when the user
     * cancels the chooser.
     */
    public interface CompletionCallback {
        void onDone();
    }

    protected interface ResultListener {}

    /**
     * Empty drawable put into an ImageView while it loads; its weak reference lets loadImage find
     * the task filling the view without keeping that task alive.
     */
    private static final class AsyncDrawable extends BitmapDrawable {
        final WeakReference<ImageLoadTask> drawableTaskRef;

        public AsyncDrawable(Resources res, ImageLoadTask task) {
            super(res, (Bitmap) null);
            drawableTaskRef = new WeakReference<>(task);
        }
    }

    /**
     * Loads the larger 288 dp bitmap off the main thread, e.g. 864 px at density 3.0, and sets it
     * on the view if the view still exists. A null bitmap leaves the placeholder in place.
     */
    private final class ImageLoadTask extends AsyncTask<Message, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewRef;
        private Message message = null;

        public ImageLoadTask(ImageView imageView) {
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Message... params) {
            // The message is recorded here, on the worker thread. Until the task starts,
            // loadImage sees null and cancels rather than reuses it.
            message = params[0];
            Bitmap bm = null;
            try {
                bm = MessageFileResolver.loadBitmap(message, (int) (288 * displayMetrics.density), false);
            } catch (FileNotFoundException e) {
                // empty on purpose
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setBackgroundColor(0);
                }
            }
        }
    }

    /**
     * Logs the user out on the server. onPreExecute shows a blocking progress dialog, the worker
     * posts the encrypted credentials, and onPostExecute reads the reply on the main thread.
     * Fields used to build the request must be set, and build errors are swallowed so the request
     * may go out without its data.
     */
    public final class LogoutTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;

        private String buildLogoutRequest(String... urls) {
            HttpRequest httpRequest = new HttpRequest(urls[0]);
            httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
            JSONObject postParams = new JSONObject();
            try {
                // Username, device id and password are put in one JSON object that is encrypted
                // with the profile key and sent as the "data" form parameter.
                postParams.put("username", currentAccount.getUsername());
                postParams.put("device_id", qtmHelper.getDeviceId());
                postParams.put("password", currentAccount.getPassword());
            } catch (JSONException ignored) {
            }

            try {
                String dataJson = postParams.toString();
                String encryptData = CryptoUtil.encryptString(dataJson, accountConfig.encryptionKey);
                httpRequest.addParam("data", encryptData);
            } catch (Exception ignored) {
            }
            try {
                httpRequest.execute(HttpRequest.Method.POST, BaseActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The body may be null when execute threw; onPostExecute treats null as an empty body,
            // which then fails to parse and shows admin_support.
            return httpRequest.responseBody;
        }

        @Override
        protected String doInBackground(String... strings) {
            return buildLogoutRequest(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            result = result == null ? "" : result;
            // A body of exactly "timeout" means the server was not reached.
            if (result.equals("timeout")) {
                showToastResource(R.string.server_unavailable);
            } else {
                try {
                    JSONObject dataObj = new JSONObject(result);
                    String response = dataObj.getString("data");
                    boolean api_error = false;
                    try {
                        // getBoolean throws when "api_error" is missing, and the catch then sets
                        // it false. When it is present the data is decrypted with a different key
                        // from the account's and its message shown; a failure there also resets
                        // the flag and falls through to the account-key path.
                        api_error = dataObj.getBoolean("api_error");
                        JSONObject r = new JSONObject(CryptoUtil.decryptString(response, "API_ENCRYPTION_KEY_PLACEHOLDER"));
                        String apiMsg = r.getString("message");
                        showToast(apiMsg);
                    } catch (Exception ignored) {
                        api_error = false;
                    }
                    // On success the account is reconnected, its state reloaded and this activity
                    // finished through the session helper. A server error only shows its message.
                    if (!api_error) {
                        JSONObject r = new JSONObject(CryptoUtil.decryptString(response, accountConfig.encryptionKey));
                        boolean error = r.getBoolean("error");
                        String apiMsg = r.getString("message");
                        showToast(apiMsg);
                        // A reply whose error flag is true only shows its message; the account is
                        // not reconnected and the screen stays open.
                        if (error) {
                            return;
                        }
                        messageService.reconnectAccount(BaseActivity.this, currentAccount, accountConfig);
                        loadAccountState();
                        qtmHelper.finishActivity(BaseActivity.this);
                    }
                } catch (Exception e) {
                    showToastResource(R.string.admin_support);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BaseActivity.this);
            progressDialog.setMessage("Logging out...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Posts the given text with the device's local IP, encrypted with the profile key and wrapped
     * with HMAC-signed parameters. The worker returns null on any failure, which shows
     * server_unavailable. A 200 reply is decrypted and shows its message unless its error flag is
     * set.
     */
    public final class SendMessageTask extends AsyncTask<String, Void, HttpRequest> {

        private ProgressDialog progressDialog;
        String text;

        public SendMessageTask(String t) {
            text = t;
        }

        private HttpRequest buildMessageRequest(String... urls) {
            HttpRequest httpRequest = new HttpRequest(urls[0]);
            httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
            JSONObject postParams = new JSONObject();
            try {
                // Written on the worker thread into the activity's shared sessionToken field
                // before the signed parameters are added.
                sessionToken = qtmHelper.signHmac(accountConfig.password);
                JSONObject msgJson = new JSONObject();
                msgJson.put("ip_address", QtmHelper.getLocalIp());
                msgJson.put("message", text);

                String msgData = msgJson.toString();
                msgData = CryptoUtil.encryptString(msgData, accountConfig.encryptionKey);

                JSONObject dataObj = qtmHelper.addSignedParams(postParams, sessionToken, msgData);
                String dataJSOnStr = dataObj.toString();
                httpRequest.addParam("data", dataJSOnStr);
                httpRequest.execute(HttpRequest.Method.POST, BaseActivity.this);
            } catch (Exception ex) {
                httpRequest = null;
                ex.printStackTrace();
            }
            return httpRequest;
        }

        @Override
        protected HttpRequest doInBackground(String... strings) {
            return buildMessageRequest(strings);
        }

        @Override
        protected void onPostExecute(HttpRequest httpRequest) {
            progressDialog.dismiss();
            if (httpRequest == null) {
                showToastResource(R.string.server_unavailable);
                return;
            }
            if ("timeout".equals(httpRequest.responseBody)) {
                showToastResource(R.string.server_unavailable);
                return;
            }
            if (httpRequest.responseCode == 200) {
                try {
                    JSONObject dataObj = new JSONObject(httpRequest.responseBody);
                    String response = dataObj.getString("data");
                    JSONObject r = new JSONObject(CryptoUtil.decryptString(response, accountConfig.encryptionKey));
                    boolean error = r.getBoolean("error");
                    if (!error) {
                        String apiMsg = r.getString("message");
                        showToast(apiMsg);
                    } else {
                        showToastResource(R.string.admin_support);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastResource(R.string.admin_support);
                }
            } else {
                showToastResource(R.string.admin_support);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BaseActivity.this);
            progressDialog.setMessage("Sending...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Asks the server whether pendingFriendUsername can be added, signed and encrypted the same
     * way as SendMessageTask. On a 200 reply without error it fetches or creates the roster
     * contact for sipAddress, gives it the pending alias and group "0", saves it, closes the add
     * dialog and refreshes the screen. Other response codes only dismiss the progress dialog.
     */
    private final class AddFriendTask extends AsyncTask<String, Void, HttpRequest> {

        private ProgressDialog progressDialog;

        private HttpRequest buildFriendRequest(String... urls) {
            HttpRequest httpRequest = new HttpRequest(urls[0]);
            httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
            JSONObject postParams = new JSONObject();

            try {
                sessionToken = qtmHelper.signHmac(accountConfig.password);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ip_address", QtmHelper.getLocalIp());
                jsonObject.put("user_name", accountConfig.username);
                // The username is the one built in showAddContactDialog, "+250" prefix included.
                jsonObject.put("friend_username", pendingFriendUsername);

                String data = jsonObject.toString();
                data = CryptoUtil.encryptString(data, accountConfig.encryptionKey);

                JSONObject dataObj = qtmHelper.addSignedParams(postParams, sessionToken, data);
                String dataJSOnStr = dataObj.toString();
                httpRequest.addParam("data", dataJSOnStr);
                httpRequest.execute(HttpRequest.Method.POST, BaseActivity.this);
            } catch (Exception e) {
                httpRequest = null;
                e.printStackTrace();
            }
            return httpRequest;
        }

        @Override
        protected HttpRequest doInBackground(String... strings) {
            return buildFriendRequest(strings);
        }

        @Override
        protected void onPostExecute(HttpRequest httpRequest) {
            progressDialog.dismiss();

            if (httpRequest == null) {
                showToastResource(R.string.server_unavailable);
                return;
            }

            if ("timeout".equals(httpRequest.responseBody)) {
                showToastResource(R.string.server_unavailable);
                return;
            }

            if (httpRequest.responseCode == 200) {
                try {
                    JSONObject responseObj = new JSONObject(httpRequest.responseBody);
                    String response = responseObj.getString("data");
                    JSONObject r = new JSONObject(CryptoUtil.decryptString(response, accountConfig.encryptionKey));
                    boolean error = r.getBoolean("error");
                    if (!error) {
                        // The network is checked again after the reply; without it the contact is
                        // not saved and the add dialog stays open.
                        if (qtmHelper.isNetworkConnected()) {
                            Contact contact = currentAccount.roster.getContact(sipAddress, true);
                            contact.setAlias(pendingAlias.toString().trim());
                            contact.setGroupName("0");
                            messageService.updateContact(contact, false);
                            addContactDialog.dismiss();
                            showToast("Friend request has been sent.");
                            notifyActivityUpdate(BaseActivity.this);
                        } else {
                            showToastResource(R.string.network_unavailable);
                        }
                    } else {
                        String apiMsg = r.getString("message");
                        showToast(apiMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception text is appended to the toast shown to the user.
                    showToast("Unable to authenticate! Please contact admin for support." + e.toString());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BaseActivity.this);
            progressDialog.setMessage("Please wait while loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
