package com.albeto.messenger.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albeto.CallUtils;
import com.albeto.Constants;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.init.MessengerInitializer;
import com.albeto.messenger.crypto.trust.IdentityTrust;
import com.albeto.messenger.crypto.trust.OmemoKeyService;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Conference;
import com.albeto.messenger.entities.ConferenceOptions.Participant;
import com.albeto.messenger.entities.Contact;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.entities.MessageAttachment;
import com.albeto.messenger.entities.MessageStatus;
import com.albeto.messenger.generator.MessageBuilder;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.persistence.MessageFileResolver;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.messages.MessageAdapter;
import com.albeto.messenger.utils.BackgroundTask;
import com.albeto.messenger.utils.FileDisplayUtils;
import com.albeto.messenger.utils.FileTypes;
import com.albeto.messenger.utils.LinkUtils;
import com.albeto.messenger.xmpp.ConnectionListener;
import com.albeto.messenger.xmpp.chatstate.ChatState;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.messenger.xmpp.stanzas.OutgoingMessage;
import com.albeto.messenger.xmpp.transfer.RetryQueue;
import com.albeto.messenger.xmpp.transfer.RetryTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MessageConversationActivity extends BaseActivity implements View.OnCreateContextMenuListener, ConnectionListener, QTMMessageService.ServiceListener, QTMMessageService.ConnectionStateListener, QTMMessageService.SessionListener, QTMMessageService.AttachmentListener, EditMessage.KeyboardListener, MessageAdapter.MessageViewHolder.ContextMenuBuilder {

    /**
     * These values are used three ways: as request codes for startActivityForResult and
     * requestPermissions, as the type handled by handleQuickAction and launchAction, and as the
     * choice extra passed through TrustKeysActivity. ATTACHMENT_CHOICE_INVALID matches no case in
     * launchAction, so requestTrustKeys uses it when no attachment action should follow the trust
     * screen.
     */
    public static final int ATTACHMENT_CHOICE_INVALID = 774;
    public static final int ATTACHMENT_CHOICE_CHOOSE_IMAGE = 769;
    public static final int ATTACHMENT_CHOICE_TAKE_PHOTO = 770;
    public static final int ATTACHMENT_CHOICE_CHOOSE_FILE = 771;
    public static final int ATTACHMENT_CHOICE_RECORD_VOICE = 772;
    public static final int ATTACHMENT_CHOICE_LOCATION = 773;

    /**
     * Action of the broadcast that sendReceiver listens for; onCreate registers the receiver with
     * it, and sendTextMessage registers it again for one-to-one chats.
     */
    public static String sessionAction = "com.kiwigira.session";
    public static boolean resumed = false;
    /**
     * Static, so it is shared by every instance of this screen; onTextLengthChanged sets it once
     * the input reaches 5000 characters and clears it below that.
     */
    private static boolean maxLengthReached;
    /**
     * Set by MessageAdapter when it opens an attachment.
     */
    public static boolean fileOpened = false;

    /**
     * Image URIs waiting to be sent. onActivityResult fills it from the picker, launchAction puts
     * the camera's output URI here, and onServiceReady sends whatever is left when the result
     * arrived while the service was unbound. Any non-OK result and reloadConversation empty it, so
     * queued images never go to a different conversation.
     */
    private final List<Uri> pendingImageUris = new ArrayList<>();
    /**
     * File and voice-recording URIs waiting to be sent, handled like pendingImageUris: filled by
     * onActivityResult, drained at once when bound or later by onServiceReady.
     */
    private final List<Uri> pendingFileUris = new ArrayList<>();
    /**
     * markRead hands its direct database update to this so the write does not run inside the
     * caller.
     */
    private final BackgroundTask executor = new BackgroundTask();
    public int firstVisiblePosition;
    /**
     * Conversation this activity is working with.
     */
    public Conversation conversation;
    /**
     * Custom editor that reports typing, Enter, Tab and length changes back through the
     * EditMessage.KeyboardListener methods of this class.
     */
    public EditMessage inputField;
    /**
     * Address from the launch intent's contactJid extra; ensureConversation parses it when
     * activeConversation is null, and onNewIntent replaces it when another contact is opened.
     */
    String contactJid;
    /**
     * Clipboard whose primary clip onPause and onStop replace with empty text.
     */
    ClipboardManager clipboard;
    /**
     * Non-null only while a voice recording runs; stopRecording always releases it and sets it
     * back to null.
     */
    MediaRecorder recorder;
    String audioDirectory;
    /**
     * Full path of the current recording: the audio directory plus the current time in
     * milliseconds and ".amr".
     */
    String audioFile;
    /**
     * Set by ForwardRequest.forwardTo to the conversation a message is being forwarded to.
     */
    Conversation targetConversation;

    protected RecyclerView messagesView;
    protected MessageAdapter messageAdapter;
    /**
     * The same list object is handed to MessageAdapter in onCreate and refilled in place by
     * refreshMessages under a lock on itself, so the adapter and context menu positions always
     * index into it.
     */
    public List<Message> messages = new ArrayList<>();

    /**
     * Filled from messages with statuses 2, 7 or 8 when the retract-all menu item is chosen.
     */
    protected List<Message> editableMessages = new ArrayList<>();
    protected ForwardRequest pendingForward = null;
    ImageButton sendButton;
    ProgressDialog progressDialog = null;
    /**
     * Created with this activity as context at construction; onCreate makes it stack from the end
     * and attaches it to messagesView.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    private boolean initialized = true;
    /**
     * A single attachment URI that onServiceReady sends with QTMMessageService.sendAttachment and
     * then clears.
     */
    private Uri pendingUri = null;
    /**
     * When true, the next onServiceReady leaves the queued URIs alone; it resets the flag to false
     * either way.
     */
    private boolean skipPendingUris = false;
    /**
     * Message whose retryTransfer had to wait for storage permission; onRequestPermissionsResult
     * retries it when request 528 is granted.
     */
    private Message pendingMessage = null;
    /**
     * Message last long-pressed, set by buildContextMenu; every context menu action,
     * sendCorrection, forwarding and the 529 result read it.
     */
    private Message selectedMessage;
    /**
     * When set, onServiceReady replays it through onActivityResult as RESULT_OK;
     * reloadConversation clears it.
     */
    private Pair<Integer, Intent> pendingResult;
    /**
     * Conversation the screen has switched to; null until ensureConversation resolves it, and
     * reset to null by archiving or by a new intent for another contact.
     */
    Conversation activeConversation = null;
    /**
     * True between onPause and onResume; markRead does nothing while it is set.
     */
    private boolean paused = false;
    /**
     * Snapshot of the previous conversation's messages taken by reloadConversation before it
     * switches.
     */
    private ArrayList<Message> cachedMessages = null;
    /*
     * Sends the typed text when the session broadcast arrives.
     */
    public BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Uses the live, untrimmed input and sends nothing when it is empty or no conversation
            // is displayed; it goes straight to enqueueMessage without the trust-key check that
            // sendTextMessage makes.
            String textMessage = inputField.getText().toString();
            if (textMessage.length() != 0 && conversation != null) {
                Message msg = new Message(conversation, textMessage);
                enqueueMessage(msg);
            }

        }
    };

    /**
     * For TEXT, status -1 or 0 gives the online icon and every other status the offline icon. Any
     * other action always returns the offline icon, but a status of 0 there also sets the
     * contact's IN_ROSTER flag. updateSendButton always passes TEXT, with either the computed
     * status or 4 to force the offline icon.
     */
    private int getSendIcon(ComposeAction action, int status) {
        int iconRid = R.drawable.ic_send_text_offline;
        switch (action) {
            case TEXT:
                switch (status) {
                    case -1:
                    case 0:
                        iconRid = R.drawable.ic_send_text_online;
                        break;
                    default:
                        break;
                }
                break;
            default:
                if (status == 0 && !conversation.getContact().hasFlag(Contact.IN_ROSTER)) {
                    conversation.getContact().setFlag(Contact.IN_ROSTER);
                }
                break;
        }
        return iconRid;
    }

    /**
     * Kept up to date by scrollListener: true while the list rests at its bottom.
     */
    boolean autoScrollEnabled = true;
    /**
     * Most recent toast from toastHandler or a send helper; cancelToast hides it and sets it back
     * to null.
     */
    Toast toast;
    Toast pendingToast;
    /**
     * Decides whether the view sits at its bottom from the scroll metrics. Example: range 2000,
     * extent 800 and offset 1200 give 1200 + 800 >= 2000, so bottom and auto-scroll on; offset
     * 1100 turns it off. When the content fits (range <= extent) the list counts as at the bottom
     * and never as at the top.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        boolean scrolledToTop = true;
        boolean scrolledToBottom = false;

        @Override
        public final void onScrolled(RecyclerView view, int dx, int dy) {
            int rangeY = view.computeVerticalScrollRange();
            int scrollY = view.computeVerticalScrollOffset();
            int extentY = view.computeVerticalScrollExtent();
            boolean fullScrollPossible = rangeY > extentY;
            scrolledToTop = fullScrollPossible && scrollY <= 0;
            scrolledToBottom = !fullScrollPossible || scrollY + extentY >= rangeY;
            if (scrolledToBottom) {
                autoScrollEnabled = true;
            } else {
                autoScrollEnabled = false;
            }
        }
    };
    /**
     * Bound in onCreate; showSnackbar fills and shows them, and updateSnackbar hides the bar when
     * no prompt applies.
     */
    private RelativeLayout snackbar;
    private TextView snackbarMessage;
    private TextView snackbarAction;
    /**
     * Opens ConferenceDetailsActivity with the "view_muc" action for this conversation's uuid;
     * updateSnackbar attaches it to the nick-in-use prompt.
     */
    private View.OnClickListener openDetailsListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            Intent intent = new Intent(MessageConversationActivity.this, ConferenceDetailsActivity.class);
            intent.setAction("view_muc");
            intent.putExtra("uuid", conversation.uuid);
            startActivity(intent);
        }
    };
    /**
     * Setting roomState to 0 stops updateSnackbar from offering the join prompt again. The
     * listener then deletes this conversation's stored messages of type 3 that have read 0, saves
     * the conversation and adds an auto-join bookmark through createEntry.
     */
    private View.OnClickListener joinListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            conversation.roomState = 0;
            messageService.database.updateConversation(conversation);
            DatabaseBackend db = messageService.database;
            final List<Message> processed = new ArrayList<>();
            String[] selectionArgs = {"3", "0"};
            // The query matches such messages in every conversation; the loop below deletes only
            // those whose conversation uuid equals this one, compared without case.
            Cursor cursor = db.getReadableDatabase(DatabaseBackend.getDatabaseKey()).query("messages", null, "type = ? AND read = ? ", selectionArgs, null, null, null);
            // Walks the rows from last to first; with no rows the count check skips moveToLast, so
            // the cursor is only closed.
            if (cursor.getCount() > 0) {
                cursor.moveToLast();
                do {
                    final Message m = Message.fromCursor(cursor);
                    processed.add(m);
                } while (cursor.moveToPrevious());
            }
            cursor.close();
            for (Message p : processed) {
                if (p.getConversationUuid().equalsIgnoreCase(conversation.uuid)) {
                    messageService.database.getWritableDatabase(DatabaseBackend.getDatabaseKey()).delete("messages", "uuid=?", new String[]{p.uuid});
                }
            }
            messageService.saveConversation(conversation, false, null);
            createEntry();

        }
    };
    /**
     * Unblocking needs this account connected and the contact's presence code 0; otherwise only a
     * toast is shown.
     */
    private View.OnClickListener unblockListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (!conversation.getAccount().isConnected() || !(conversation.getContact().getPresenceCode() == 0)) {
                showToast("Can't Unblock." + "Either one is not Online.");
                return;
            }
            messageService.unblock(conversation);
        }
    };
    /**
     * Accepts the contact's pending request through acceptContactRequest; does nothing when there
     * is no conversation or contact.
     */
    private View.OnClickListener addBackListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            Contact contact = conversation == null ? null : conversation.getContact();
            if (contact != null) {
                acceptContactRequest(contact);
            }
        }
    };
    /**
     * Passes the contact's account address and profile name to showAddContactDialog; does nothing
     * when there is no conversation or contact.
     */
    private View.OnClickListener addContactListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            Contact contact = conversation == null ? null : conversation.getContact();
            if (contact != null) {
                showAddContactDialog(contact.getAccount().getAddress(), contact.getProfileName());
            }
        }
    };

    /**
     * Tab-completion state for onTabPressed: the word before the cursor, where that word ends,
     * which sorted suggestion is shown, how many characters of it were inserted, and whether the
     * word starts the text.
     */
    private String mentionPrefix;
    private int selectionEnd;
    private int completionIndex = 0;
    private int completionLength = 0;
    private boolean completionAtStart = false;
    boolean recording = false;
    /**
     * Keeps archiveConversation and onServiceReady from starting a second activity and finishing
     * twice; onStart resets it.
     */
    private AtomicBoolean finishing = new AtomicBoolean(false);
    /**
     * Attached by updateSnackbar to conference error prompts; archives the conversation, which
     * also leaves this screen.
     */
    private View.OnClickListener leaveListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            archiveConversation(conversation);
        }
    };
    /**
     * Attached by updateSnackbar to the notifications-disabled prompt; resetConversation sets the
     * mute time to 0.
     */
    private View.OnClickListener enableNotificationsListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            resetConversation(conversation);
        }
    };
    /**
     * Handles only the keyboard's Send action, and only when neither side blocks the other: the
     * contact is not blocked and getBlockedMe is not "1". Returning true for any accepted Send
     * action, even one that only shows a toast, tells the editor the action was consumed.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEND && !(conversation.getContact().isBlocked() || conversation.getContact().getBlockedMe().equals("1"))) {
                InputMethodManager ink = (InputMethodManager) textView.getContext().getSystemService(INPUT_METHOD_SERVICE);
                // A fullscreen keyboard would hide the conversation, so it is closed before
                // sending.
                if (ink.isFullscreenMode()) {
                    ink.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                if (conversation.getContact().getPresenceCode() == 0) {
                    // Sends only while the contact's presence code is 0 and the text is at most
                    // 5000 characters; 5001 characters shows the limit toast instead.
                    if (textView.getText().length() <= 5000) {
                        sendTextMessage();
                    } else {
                        showToast("Limit");
                    }
                } else {
                    showToast("User is not online");
                }
                handled = true;
            }
            return handled;
        }
    };
    /**
     * The button's tag holds the ComposeAction set by updateSendButton; choice 1 makes
     * runChosenAction dispatch on it.
     */
    private View.OnClickListener sendActionListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            handleAttachmentChoice(1, conversation, v.getTag());
        }
    };
    private boolean pendingDialog = false;

    /**
     * Created by the field initialiser on the main thread, so messages are handled there. arg1 is
     * compared with four Constants values, each choosing a video size, compressed video size,
     * unsupported format or general size message; any other value is passed to getText as a string
     * resource id. The shown toast is stored in the toast field so cancelToast can hide it.
     */
    private final Handler toastHandler = new Handler() {
        @Override
        public final void handleMessage(android.os.Message msg) {
            if (msg.arg1 == Constants.iconSize) {
                toast = Toast.makeText(MessageConversationActivity.this.getApplicationContext(), (MessageConversationActivity.this.getText(R.string.maximum_supported_file_size_video)),
                        Toast.LENGTH_LONG);
            } else if (msg.arg1 == Constants.thumbWidthSmall) {
                toast = Toast.makeText(MessageConversationActivity.this.getApplicationContext(), (MessageConversationActivity.this.getText(R.string.maximum_supported_file_size_video_after_compression)),
                        Toast.LENGTH_LONG);
            } else if (msg.arg1 == Constants.thumbWidthLarge) {
                toast = Toast.makeText(MessageConversationActivity.this.getApplicationContext(), (MessageConversationActivity.this.getText(R.string.unspported_file_format)),
                        Toast.LENGTH_LONG);
            } else if (msg.arg1 == Constants.thumbWidthMedium) {
                toast = Toast.makeText(MessageConversationActivity.this.getApplicationContext(), (MessageConversationActivity.this.getText(R.string.maximum_supported_file_size)),
                        Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(MessageConversationActivity.this.getApplicationContext(), (MessageConversationActivity.this.getText(msg.arg1)),
                        Toast.LENGTH_LONG);
            }
            toast.show();
        }

    };

    /**
     * Keeps messages with status 2, 7 or 8 in their original order; an empty list gives an empty
     * result.
     */
    private static List<Message> filterEditableMessages(List<Message> processed) {
        List<Message> result = new ArrayList<>();
        for (Message aProcessed : processed) {
            if (aProcessed.getStatus() == 2 || aProcessed.getStatus() == 7 || aProcessed.getStatus() == 8)
                result.add(aProcessed);
        }
        return result;
    }

    /**
     * Returns the single data URI when one is present. On API 18 and later with no data URI, it
     * returns every item URI of the ClipData that a multi-select picker fills. Below API 18, or
     * when a data URI exists, the list holds exactly that one entry, which may be null.
     */
    @SuppressLint("NewApi")
    private static List<Uri> extractUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        Uri uri = data.getData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && uri == null) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); ++i) {
                uri = clipData.getItemAt(i).getUri();
                uris.add(uri);
            }
        } else {
            uris.add(uri);
        }
        return uris;
    }

    /**
     * Clears the click handlers of the bar and its message so only the action text reacts, then
     * shows both the message and the action.
     */
    private void showSnackbar(int message, int action, View.OnClickListener clickListener) {
        snackbar.setVisibility(View.VISIBLE);
        snackbar.setOnClickListener(null);
        snackbarMessage.setText(message);
        snackbarMessage.setOnClickListener(null);
        snackbarAction.setVisibility(View.VISIBLE);
        snackbarAction.setText(action);
        snackbarAction.setOnClickListener(clickListener);
    }

    /**
     * One-to-one conversations (type 0) are titled with the display name, others with the full
     * address. With no active conversation the up arrow and home button are disabled.
     */
    final void updateActionBar() {
        final ActionBar ab = getSupportActionBar();
        final Conversation current = activeConversation;
        if (ab != null) {
            if (current != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                if (current.type == 0) {
                    ab.setTitle(current.getDisplayName());
                } else {
                    ab.setTitle(current.getJid().toString());
                }
            } else {
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setHomeButtonEnabled(false);
            }
        }
    }

    /**
     * The check is repeated inside the runnable because the field may be cleared or replaced
     * between posting and running.
     */
    private void cancelToast() {
        if (toast != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                }
            });
        }
    }

    /**
     * Shows the toast for a file preparation error code, as toastHandler does.
     */
    private void showFileError(int code) {
        android.os.Message message = toastHandler.obtainMessage();
        message.arg1 = code;
        toastHandler.sendMessage(message);
    }

    /**
     * Shows a preparing toast, then lets the service prepare the file. Error codes arrive through
     * onPositionChanged and go to toastHandler; the prepared message arrives through
     * onItemSelected.
     */
    private void sendFileAttachment(Conversation conversation, Uri uri) {
        if (conversation != null) {
            toast = Toast.makeText(getApplicationContext(), (getText(R.string.preparing_file)),
                    Toast.LENGTH_LONG);
            toast.show();
            messageService.sendFile(conversation, uri, new SelectionListener() {
                @Override
                public final void onPositionChanged(int result) {
                    android.os.Message message = toastHandler.obtainMessage();
                    message.arg1 = result;
                    toastHandler.sendMessage(message);
                }

                @Override
                public final void onItemSelected(Object item) {
                    final Message message = (Message) item;
                    cancelToast();
                    // The MIME type of the prepared file picks the route: anything but image or
                    // video is sent at once; images and videos of at most 15 MB go to
                    // promptForCaption with no preset caption. Example: a 20 MB video gives
                    // fileLength 20.0 and only a toast, while exactly 15 728 640 bytes gives 15.0
                    // and is accepted.
                    String path = message.getFilePath();
                    double fileLength = new File(path).length() / 1024.0 / 1024.0;
                    QTMMessageService service = MessageConversationActivity.this.messageService;
                    String mime = QTMMessageService.mimeTypeOf(path);
                    if (!mime.startsWith("image") && !mime.startsWith("video")) {
                        service.sendMessage(message, false, false);
                    } else if (mime.startsWith("video")) {
                        if (fileLength <= 15) {
                            MessageConversationActivity.this.promptForCaption(message, null);
                        } else {
                            MessageConversationActivity.this.showToast("File Size must be less than or equals to 15MB");
                        }
                    } else {
                        MessageConversationActivity.this.promptForCaption(message, null);
                    }
                }
            });
        }
    }

    /**
     * Nothing happens while paused or with no conversation. An active conversation with unread
     * messages is updated straight in the database on the executor; every other case goes through
     * the service's markRead.
     */
    private void markRead(final Conversation conversation) {
        if (paused) {
            return;
        }
        if (conversation == null) {
            return;
        }
        if (conversation.hasUnreadMessages() && conversation.isActive()) {
            // mark every message of the conversation as read directly in the database
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    DatabaseBackend dbB = messageService.database;
                    String uuid = conversation.uuid;
                    SQLiteDatabase db = dbB.getWritableDatabase(DatabaseBackend.getDatabaseKey());
                    ContentValues values = new ContentValues();
                    values.put("read", Integer.valueOf(2));
                    db.update("messages", values, "conversationUuid=?", new String[]{uuid});
                }
            };
            executor.execute(r);
        } else {
            messageService.markRead(conversation);
        }
    }

    /**
     * An empty body maps to Constants.defaultPlaybackState and any text to PAUSED. Because of the
     * short-circuit, updateChatState only runs while the account is online, and the state is
     * published only when it reports a change.
     */
    private void sendChatState(Conversation conversation, String body) {
        ChatState state = body.length() == 0 ? Constants.defaultPlaybackState : ChatState.PAUSED;
        boolean isPublic = conversation.getAccount().getStatus() == Account.AccountStatus.ONLINE
                && conversation.updateChatState(state);
        if (isPublic) {
            messageService.publishChatState(conversation);
        }
    }

    /**
     * Opens TrustKeysActivity for a result when any device address of the active conversation has
     * an undecided key, keys are pending, or an address has no trusted key; missing keys are
     * fetched first. A true return means the caller must not send now and continues in
     * onActivityResult with requestCode. choice travels as an extra so the 521 result can launch
     * the chosen attachment action.
     */
    private boolean startTrustKeysIfNeeded(int requestCode, int choice) {
        OmemoKeyService keyService = activeConversation.getAccount().keyService;

        List<Jid> addresses = keyService.getDeviceJids(activeConversation);

        // Either condition, or hasNoTrusted below, is enough to show the trust screen.
        boolean success = !keyService.filterByTrust(IdentityTrust.TrustLevel.UNDECIDED, addresses).isEmpty()
                || !keyService.getPendingKeys(activeConversation).isEmpty();
        final boolean hasNoTrusted = keyService.hasAddressWithoutTrustedKey(addresses);
        if (success || hasNoTrusted) {
            keyService.fetchMissingKeys(activeConversation);
            Intent intent = new Intent(getApplicationContext(), TrustKeysActivity.class);
            intent.putExtra("contact", activeConversation.getContact().getJid().toBareJid().toString());
            intent.putExtra("account", activeConversation.getAccount().getJid().toBareJid().toString());
            intent.putExtra("choice", choice);
            intent.putExtra("has_no_trusted", hasNoTrusted);
            startActivityForResult(intent, requestCode);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like sendFileAttachment, but an error code cancels the preparing toast before showing the
     * error, and a prepared image is sent right away without a caption prompt.
     */
    private void sendImage(Conversation conversation, Uri uri) {
        if (conversation != null) {
            toast = Toast.makeText(getApplicationContext(), (getText(R.string.preparing_image)),
                    Toast.LENGTH_LONG);
            toast.show();
            messageService.sendImage(conversation, uri, new SelectionListener() {
                @Override
                public final void onPositionChanged(int result) {
                    cancelToast();
                    showFileError(result);
                }

                @Override
                public final void onItemSelected(Object item) {
                    final Message message = (Message) item;
                    cancelToast();
                    messageService.sendMessage(message, false, false);
                }
            });
        }
    }

    /**
     * Switches the display to activeConversation, resolving it from contactJid when null. Queued
     * URIs and the pending result are dropped first so they never go to the new conversation. The
     * previous conversation gets its messages snapshotted, the input saved as its draft, a chat
     * state sent if it is being left, and is persisted. With scroll true and the service bound,
     * switchToConversation is also called.
     */
    final void reloadConversation(boolean scroll) {
        pendingImageUris.clear();
        pendingFileUris.clear();
        pendingUri = null;
        pendingResult = null;
        ensureConversation();
        Conversation current = activeConversation;
        if (current != null) {
            updateInputMode();
            if (this.conversation != null) {
                Conversation previous = this.conversation;
                final ArrayList<Message> previousMessages = new ArrayList<>();
                previous.forEachMessage(new Conversation.MessageCallback() {
                    @Override
                    public void onMessage(Message message) {
                        previousMessages.add(message);
                    }
                });
                cachedMessages = previousMessages;
                String msg = inputField.getText().toString();
                previous.draft = msg;
                // The chat state is only sent when actually leaving a conversation; reloading the
                // same one keeps its state.
                if (previous != current) {
                    sendChatState(previous, msg);
                }
                previous.persist();
            }
            conversation = current;
            // Clears the private-message target of a conference so the reloaded input starts
            // addressed to the whole room.
            if (conversation.type == 1) {
                conversation.privateMessageTarget = null;
            }
            boolean isActive;
            // Input and the send button are enabled for one-to-one chats and for conferences that
            // are joined; updateSendButton enables them again once a conference joins.
            if (conversation.type != 0 && !conversation.getConference().isJoined()) {
                isActive = false;
            } else {
                isActive = true;
            }
            inputField.setEnabled(isActive);
            sendButton.setEnabled(isActive);
            // The listener is detached while the draft replaces the text, so loading a draft is
            // not reported back as typing.
            inputField.setKeyboardListener(null);
            inputField.setText("");
            inputField.append(conversation.draft == null ? "" : conversation.draft);
            inputField.setKeyboardListener(this);
            messageAdapter.loadPreferences();
            messagesView.setAdapter(messageAdapter);
            refreshMessages();
            autoScrollEnabled = true;
            if (messages.size() > 0) {
                messagesView.scrollToPosition(messages.size() - 1);
            }

        }
        updateActionBar();
        invalidateOptionsMenu();
        // Tells the service which conversation is on screen; refreshMessages and markRead depend
        // on the service's view of it.
        if (serviceBound) {
            Conversation selected = activeConversation;
            this.messageService.viewState.conversation = selected;
            if (scroll) {
                switchToConversation(selected, null, false, true);
            }
        }
    }

    /**
     * Three modes: with enter-to-send allowed and switched on, the field is single-line without
     * the short-message variation, so Enter can send. Allowed but off keeps it multi-line. Not
     * allowed makes it multi-line with the short-message variation.
     */
    private void updateInputMode() {
        if (this == null) {
            return;
        }
        if (isEnterToSendAllowed() && isEnterToSend()) {
            inputField.setInputType(inputField.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            inputField.setInputType(inputField.getInputType() & ~InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        } else if (isEnterToSendAllowed()) {
            inputField.setInputType(inputField.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            inputField.setInputType(inputField.getInputType() & ~InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        } else {
            inputField.setInputType(inputField.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            inputField.setInputType(inputField.getInputType() | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        }
    }

    /**
     * Read from the "QTM" preferences; defaults to true when never set.
     */
    private boolean isEnterToSend() {
        return getSharedPreferences("QTM", MODE_PRIVATE).getBoolean("enter_to_send", true);
    }

    /**
     * Sends on Enter only when the preference is on, neither side blocks the other and presence
     * code is 0. The return value reports whether Enter was used for sending.
     */
    private boolean onEnterToSend() {
        if (isEnterToSend() && !conversation.getContact().isBlocked()
                && !conversation.getContact().getBlockedMe().equals("1")
                && conversation.getContact().getPresenceCode() == 0) {
            sendTextMessage();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gate for every send-button and attach action. In order it checks: network, a connected
     * account, the contact not still asking, not marked DIRTY_DELETE, no pending request from them
     * (which shows the add-back prompt), subscribed or a multi-user chat, not blocked, not
     * blocking us, and online by the subtitle. Only then does choice 1 dispatch on the
     * ComposeAction and choice 2 open the file picker; a failed check shows a toast or snackbar,
     * or nothing for DIRTY_DELETE.
     */
    private void runChosenAction(int choice, Conversation conversation, Object data) {
        if (qtmHelper.isNetworkConnected()) {
            boolean hasActiveConnection = false;
            // The loop breaks at the first connected account, so hasActiveConnection ends true
            // exactly when some account is connected.
            for (Account acc : messageService.accounts) {
                if (acc.isConnected()) {
                    hasActiveConnection = true;
                    break;
                }
                if (!acc.isOptionSet(1)) {
                    hasActiveConnection = false;
                }
            }
            if (!hasActiveConnection) {
                showToastResource(R.string.server_unavailable);
            } else {
                if (conversation.getContact().hasFlag(Contact.ASKING)) {
                    showToast("User yet to accept your friend request.");
                } else {
                    if (conversation.getContact().hasFlag(Contact.DIRTY_DELETE)) {
                        return;
                    } else if (conversation.getContact().hasFlag(Contact.PENDING_SUBSCRIPTION_REQUEST)) {
                        showSnackbar(R.string.contact_added_you, R.string.add_back, addBackListener);
                    } else {
                        if (conversation.getContact().isSubscribed() || conversation.type == Conversation.MODE_MULTI) {
                            if (conversation.isBlocked()) {
                                showSnackbar(R.string.contact_blocked, R.string.unblock, unblockListener);
                            } else {
                                // Presence here is read from the subtitle text that
                                // updateStatusSubtitle and refresh write: "online" passes, and a
                                // subtitle containing "typing" passes when the presence code is 0;
                                // "offline" shows a toast.
                                if (conversation.getContact().getBlockedMe().equals("1")) {
                                    showToast("Unable to connect.");
                                } else if (!(getSupportActionBar().getSubtitle().toString().equals("online")) && !(getSupportActionBar().getSubtitle().toString().contains("typing") && conversation.getContact().getPresenceCode() == 0))
                                    showToast("User is not online");
                                else {
                                    // Choice 1 comes from the send button with its ComposeAction
                                    // tag; TEXT and any action not listed send the typed text, and
                                    // a non-ComposeAction tag does the same. Choice 2 comes from
                                    // the attach menu item.
                                    switch (choice) {
                                        case 1:
                                            if (data instanceof ComposeAction) {
                                                ComposeAction action = (ComposeAction) data;
                                                switch (action) {
                                                    case CANCEL:
                                                        if (conversation != null && conversation.type == 1) {
                                                            conversation.privateMessageTarget = null;
                                                            updateSendButton();
                                                        }
                                                        break;
                                                    case TAKE_PHOTO:
                                                        handleQuickAction(ATTACHMENT_CHOICE_TAKE_PHOTO);
                                                        break;
                                                    case SEND_LOCATION:
                                                        handleQuickAction(ATTACHMENT_CHOICE_LOCATION);
                                                        break;
                                                    case RECORD_VOICE:
                                                        handleQuickAction(ATTACHMENT_CHOICE_RECORD_VOICE);
                                                        break;
                                                    case CHOOSE_PICTURE:
                                                        handleQuickAction(ATTACHMENT_CHOICE_CHOOSE_IMAGE);
                                                        break;
                                                    default:
                                                        sendTextMessage();
                                                        break;
                                                }
                                            } else {
                                                sendTextMessage();
                                            }
                                            break;
                                        case 2:
                                            handleQuickAction(ATTACHMENT_CHOICE_CHOOSE_FILE);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } else {
            showToastResource(R.string.network_unavailable);
        }
    }

    /**
     * The status is the contact's presence code in a one-to-one chat, 4 for an unjoined
     * conference, 4 when the account is not online or the send_button_status preference is off,
     * and 0 otherwise. Example: a joined conference on an online account keeps 0, giving the
     * online icon and an online subtitle.
     */
    @SuppressWarnings("all")
    private void updateSendButton() {
        int status = 0;
        final Conversation current = conversation;
        ComposeAction action = ComposeAction.TEXT;
        boolean sendButtonStatus = getSharedPreferences("QTM", MODE_PRIVATE).getBoolean("send_button_status", true);
        if (sendButtonStatus && current != null && current.getAccount().getStatus() == Account.AccountStatus.ONLINE) {
            if (current.type == 0) {
                status = current.getContact().getPresenceCode();
            } else if (!current.getConference().joined) {
                status = 4;
            }
        } else {
            status = 4;
        }
        // Re-enables input that reloadConversation disabled once the conference reports it has
        // joined.
        if (!inputField.isEnabled() && current.getConference().isJoined()) {
            inputField.setEnabled(true);
            sendButton.setEnabled(true);
        }
        Contact contact = conversation.getContact();
        // The computed status sets the icon only when the conversation is not blocked and the
        // contact is either blocked or has not blocked us; any other case forces status 4 and the
        // offline icon.
        if (!conversation.isBlocked() && (contact.isBlocked() || !contact.getBlockedMe().equals("1"))) {
            sendButton.setTag(action);
            sendButton.setImageResource(getSendIcon(action, status));
        } else {
            sendButton.setTag(action);
            sendButton.setImageResource(getSendIcon(action, 4));
        }
        // With the online icon, no block and a network connection, the subtitle follows the status
        // and refresh runs; otherwise the chat state is set to PAUSED and the subtitle shows
        // offline.
        if (getSendIcon(action, status) != R.drawable.ic_send_text_offline && !conversation.isBlocked() && qtmHelper.isNetworkConnected()) {
            updateStatusSubtitle(status);
            refresh();
        } else {
            conversation.setChatState(ChatState.PAUSED);
            conversation.updateChatState(ChatState.PAUSED);
            updateStatusSubtitle(4);
        }

    }

    /**
     * Without microphone permission a request goes out with code 544 and
     * onRequestPermissionsResult calls this again when granted. checkCallAllowed returns "trust"
     * to ask for the trust screen, whose result 12 places the call, a non-empty message to show,
     * or an empty string to call the contact's address with its domain stripped. The progress
     * dialog covers only this synchronous part.
     */
    private void startCall() {
        if (!ensureRecordAudioPermission()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Initializing...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        String sessionStatus = QTMMessageService.checkCallAllowed(this, currentAccount, activeConversation, activeConversation.getContact(), accountConfig, qtmHelper);
        if (sessionStatus.equals("trust")) {
            // The toast reports whether the trust screen was opened, not whether the call went
            // through.
            boolean bool = requestTrustKeys(12);
            if (bool) {
                showToast("Session created successfully.");
            } else {
                showToast("Failed to create session.");
            }
        } else {
            if (sessionStatus.length() != 0) {
                showToast(sessionStatus);
            } else {
                CallUtils.placeCall(QtmHelper.stripDomain(this.activeConversation.getJid().toBareJid().toString()));
            }
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    /**
     * Copies the active conversation's messages into a new list through forEachMessage.
     */
    private ArrayList<Message> collectMessages() {
        final ArrayList<Message> collected = new ArrayList<>();
        activeConversation.forEachMessage(new Conversation.MessageCallback() {
            @Override
            public void onMessage(Message message) {
                collected.add(message);
            }
        });
        return collected;
    }

    /**
     * Every type except location needs storage permission; when it is missing, the request goes
     * out with the type as its code and onRequestPermissionsResult calls this again when granted.
     * The type is stored under recently_used_quick_action, and then the trust screen is shown with
     * code 521 or the action is launched at once.
     */
    private void handleQuickAction(int type) {
        if ((type != ATTACHMENT_CHOICE_LOCATION && !checkStoragePermission(type))) {
            return;
        }
        switch (type) {
            case ATTACHMENT_CHOICE_RECORD_VOICE:
                getSharedPreferences("QTM", MODE_PRIVATE).edit().putString("recently_used_quick_action", "voice").apply();
                break;
            case ATTACHMENT_CHOICE_LOCATION:
                getSharedPreferences("QTM", MODE_PRIVATE).edit().putString("recently_used_quick_action", "location").apply();
                break;
            case ATTACHMENT_CHOICE_TAKE_PHOTO:
                getSharedPreferences("QTM", MODE_PRIVATE).edit().putString("recently_used_quick_action", "photo").apply();
                break;
            case ATTACHMENT_CHOICE_CHOOSE_IMAGE:
                getSharedPreferences("QTM", MODE_PRIVATE).edit().putString("recently_used_quick_action", "picture").apply();
                break;
            default:
                break;
        }
        // With the trust screen open, the 521 result carries the choice back and onActivityResult
        // calls launchAction.
        if (!this.startTrustKeysIfNeeded(521, type)) {
            launchAction(type);
        }
    }

    /**
     * Returns true below API 23 or when already granted. Otherwise it requests
     * WRITE_EXTERNAL_STORAGE using type as the request code and returns false, so the caller stops
     * and resumes from onRequestPermissionsResult.
     */
    private boolean checkStoragePermission(int type) {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            } else {
                granted = true;
            }
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Only status 0 reads "online", and it also marks the conversation read; every other code
     * reads "offline". runChosenAction reads these texts back to decide whether the contact is
     * online.
     */
    private void updateStatusSubtitle(int status) {
        ActionBar a = getSupportActionBar();
        if (status == 0) {
            a.setSubtitle(Html.fromHtml("<small>online</small>"));
            markRead(conversation);
        } else {
            a.setSubtitle(Html.fromHtml("<small>offline</small>"));
        }
    }

    /**
     * Builds one outgoing message for the active conversation with a retract-all payload tagged
     * with this account's own device id, and sends it through the conversation's account.
     */
    final void retractConversation() {
        new MessageBuilder(messageService);
        OutgoingMessage out = MessageBuilder.buildForConversation(activeConversation);
        out.retractAll(activeConversation.getAccount().keyService.identity.deviceId);
        QTMMessageService.sendOutgoing(activeConversation.getAccount(), out);
    }

    /**
     * Stores the long-pressed message for onContextItemSelected; negative positions and type 3
     * messages get no menu. Item visibility: forward for type 0 with status other than -1; send
     * again and delete for status 3; delete in one-to-one chats for statuses 2, 0, 9, -1, 7 and 8;
     * retract for 2, 7 and 8; re-edit for type 0 with status other than 9, -1 and 0. Always
     * returns 0.
     */
    @Override
    public final int buildContextMenu(ContextMenu menu, int position) {
        if (position >= 0) {
            this.selectedMessage = this.messages.get(position);
            Message selectedmessage = this.selectedMessage;
            if (selectedmessage.getType() != 3) {
                getMenuInflater().inflate(R.menu.message_context, menu);
                menu.setHeaderTitle(R.string.message_options);
                MenuItem sendAgain = menu.findItem(R.id.send_again);
                MenuItem downloadFile = menu.findItem(R.id.download_file);
                MenuItem cancelTransmission = menu.findItem(R.id.cancel_transmission);
                MenuItem deleteMessage = menu.findItem(R.id.delete_message);
                MenuItem retractMessage = menu.findItem(R.id.retract_message);
                MenuItem receditMessage = menu.findItem(R.id.redit_message);
                MenuItem forward = menu.findItem(R.id.forward_message);
                // Hidden and disabled, so the forward item cannot be chosen for status -1 or
                // non-text types.
                if (selectedmessage.getStatus() != -1 && selectedmessage.getType() == 0) {
                    forward.setVisible(true);
                } else {
                    forward.setEnabled(false);
                    forward.setVisible(false);
                }
                if (selectedmessage.getStatus() == 3) {
                    deleteMessage.setVisible(true);
                    sendAgain.setVisible(true);
                }

                // Download is offered for a type 0 message without an attachment whose file is not
                // deleted, or for a location file carrying a MessageStatus attachment; its title
                // names the media kind.
                if ((selectedmessage.getType() == 0 && selectedmessage.getAttachment() == null && selectedmessage.getFileState() != Message.MessageState.DELETED) || (selectedmessage.isFile() && selectedmessage.getAttachment() instanceof MessageStatus && selectedmessage.isLocation())) {
                    downloadFile.setVisible(true);
                    downloadFile.setTitle(getString(R.string.download_x_file, FileDisplayUtils.getMediaLabel(this, selectedmessage)));
                }
                // Cancel is offered while a transfer attachment other than a MessageStatus exists,
                // or for a file whose status is 5 or 6.
                if ((selectedmessage.getAttachment() != null && !(selectedmessage.getAttachment() instanceof MessageStatus)) || (selectedmessage.isFile() && (selectedmessage.getStatus() == 5 || selectedmessage.getStatus() == 6))) {
                    cancelTransmission.setVisible(true);
                }

                // The delete, retract and re-edit items below apply only to one-to-one
                // conversations (type 0).
                if (selectedmessage.getConversation().type == 0
                        && (selectedmessage.getStatus() == 2
                        || selectedmessage.getStatus() == 0
                        || selectedmessage.getStatus() == 9
                        || selectedmessage.getStatus() == -1
                        || selectedmessage.getStatus() == 7
                        || selectedmessage.getStatus() == 8)
                        ) {
                    deleteMessage.setVisible(true);
                    deleteMessage.setEnabled(true);
                }
                if (selectedmessage.getConversation().type == 0
                        && (selectedmessage.getStatus() == 2
                        || selectedmessage.getStatus() == 7
                        || selectedmessage.getStatus() == 8)
                        ) {
                    retractMessage.setVisible(true);
                    retractMessage.setEnabled(true);
                }
                // Re-edit opens reeditMessage, whose dialog sends a correction through
                // sendCorrection.
                if (selectedmessage.getConversation().type == 0
                        && (selectedmessage.getStatus() != 9
                        && selectedmessage.getStatus() != -1
                        && selectedmessage.getStatus() != 0
                )
                        && selectedmessage.getType() == 0
                        ) {
                    receditMessage.setVisible(true);
                    receditMessage.setEnabled(true);
                }
            }
        }
        return 0;
    }

    /**
     * The int is a string resource id; the toast is posted to the UI thread, where toasts are
     * made.
     */
    @Override
    public final void OnRequestFailed(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Toast.makeText(MessageConversationActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Public entry point for choice 1 (send button) and choice 2 (attach menu); all checks happen
     * in runChosenAction.
     */
    public final void handleAttachmentChoice(int choice, Conversation conversation, Object action) {
        runChosenAction(choice, conversation, action);
    }

    /**
     * Without storage permission the message is parked and request 528 goes out;
     * onRequestPermissionsResult calls this again when granted. A message that still has an
     * attachment only gets a toast when the attachment is not ready; one without an attachment is
     * downloaded again unless its file was deleted.
     */
    public final void retryTransfer(Message message) {
        if (!checkStoragePermission(528)) {
            this.pendingMessage = message;
            return;
        }
        MessageAttachment attachment = message.getAttachment();
        if (attachment != null) {
            if (!attachment.isReady()) {
                Toast.makeText(this, R.string.not_connected_try_again, Toast.LENGTH_SHORT).show();
            }
        } else if (message.getFileState() != Message.MessageState.DELETED) {
            messageService.downloader.download(message, true);
        }
    }

    /**
     * After archiving, activeConversation is cleared so nothing else acts on it.
     */
    public final void archiveConversation(Conversation conversation) {
        messageService.archive(conversation);
        activeConversation = null;
        // Only the first caller opens StartConversationActivity with the init extra and finishes;
        // the flag is reset in onStart.
        if (finishing.compareAndSet(false, true)) {
            Intent intent = new Intent(MessageConversationActivity.this, StartConversationActivity.class);
            intent.putExtra("init", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Nick completion for conferences; one-to-one chats return false so Tab is not consumed. A
     * first press captures the word before the cursor; repeated presses step through the sorted
     * matches, replacing the tail inserted last time. Example: text "hi al", cursor 5, prefix
     * "al", participants alice and alan: the sorted list is "alan ", "alice ", the first press
     * inserts "an ", the second removes those 3 characters and inserts "ice ".
     */
    @Override
    public final boolean onTabPressed(boolean repeated) {
        if (conversation == null || conversation.type == 0) {
            return false;
        }
        if (repeated) {
            completionIndex++;
        } else {
            completionLength = 0;
            completionIndex = 0;
            final String content = inputField.getText().toString();
            selectionEnd = inputField.getSelectionEnd();
            // The word starts after the last space before the cursor; with no space, lastIndexOf
            // gives -1 and start becomes 0, so matches get ": " instead of a trailing space.
            final int start = selectionEnd > 0 ? content.lastIndexOf(" ", selectionEnd - 1) + 1 : 0;
            completionAtStart = start == 0;
            mentionPrefix = content.substring(start, selectionEnd);
        }
        List<String> suggestions = new ArrayList<>();
        for (Participant p : conversation.getConference().getParticipants()) {
            if (p.jid.resource.startsWith(mentionPrefix)) {
                suggestions.add(p.jid.resource + (completionAtStart ? ": " : " "));
            }
        }
        Collections.sort(suggestions);
        // completionLength is how many inserted characters the next press must delete before
        // inserting its own.
        if (suggestions.size() > completionIndex) {
            String completion = suggestions.get(completionIndex).substring(mentionPrefix.length());
            inputField.getEditableText().delete(selectionEnd, selectionEnd + completionLength);
            inputField.getEditableText().insert(selectionEnd, completion);
            completionLength = completion.length();
        } else {
            // Past the last match the inserted tail is removed and the index is set to -1, so the
            // next repeated press wraps to 0.
            completionIndex = -1;
            inputField.getEditableText().delete(selectionEnd, selectionEnd + completionLength);
            completionLength = 0;
        }
        return true;
    }

    @Override
    public final void refreshView() {
        refreshUi();
    }

    /**
     * A length of 5000 or more disables send and shows the limit toast on the UI thread; a shorter
     * length enables send again.
     */
    @Override
    public final void onTextLengthChanged(int length) {
        if (length > 4999) {
            maxLengthReached = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(messageService, "You've reached max character limit 5000", Toast.LENGTH_SHORT).show();
                    sendButton.setEnabled(false);
                }
            });

        } else {
            sendButton.setEnabled(true);
            maxLengthReached = false;
        }

    }

    /**
     * The service sends the message, the input is cleared, and the list scrolls to the end after
     * 100 ms.
     */
    protected final void enqueueMessage(Message message) {
        messageService.sendMessage(message, false, false);
        inputField.setText("");
        // The delay gives the adapter time to receive the new item before the scroll position is
        // computed.
        messagesView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int scrollTo = messagesView.getAdapter().getItemCount();
                messagesView.scrollToPosition(scrollTo);
            }
        }, 100L);
    }

    /**
     * A mute time of 0 unmutes; the conversation is saved, then messages and menu are refreshed so
     * the mute items swap.
     */
    public final void resetConversation(Conversation resettable) {
        resettable.setMutedTill(0L);
        messageService.database.updateConversation(resettable);
        ensureConversation();
        refreshMessages();
        invalidateOptionsMenu();
    }

    @Override
    public final void refreshOnChange() {
        refreshUi();
    }

    /**
     * Callers pass their own request code (520 text, 529 forward, 12 call) and continue in
     * onActivityResult; the invalid choice means no attachment action is launched afterwards.
     */
    protected final boolean requestTrustKeys(int request) {
        return startTrustKeysIfNeeded(request, MessageConversationActivity.ATTACHMENT_CHOICE_INVALID);
    }

    @Override
    public final void onServiceReady() {
        // The first call loads the conversation; later calls only refresh the messages of the one
        // already open.
        if (activeConversation == null) {
            reloadConversation(false);
        } else {
            refreshMessages();   // what changed while the screen had no listener (e.g. behind the trust screen)
        }

        // A conference invite prepared elsewhere is sent once and cleared.
        if (pendingConferenceInvite != null) {
            pendingConferenceInvite.sendInvitations(this);
            pendingConferenceInvite = null;
        }
        // With no accounts the login screen opens; when no conversation could be resolved from
        // contactJid the screen closes.
        if (messageService.accounts.size() == 0) {
            if (finishing.compareAndSet(false, true)) {
                startActivity(new Intent(this, LoginAccountActivity.class));
                finish();
            }
        } else if (activeConversation == null) {
            finish();
        } else {
            messageAdapter.loadPreferences();
            updateInputMode();
        }
        // Replays a stored result as RESULT_OK, for a result that arrived before the service was
        // ready.
        if (pendingResult != null) {
            onActivityResult(pendingResult.first.intValue(), Activity.RESULT_OK, pendingResult.second);
        }
        // Queued images, files and the single pending URI are sent now that the service is bound,
        // each removed as it is sent.
        if (!skipPendingUris) {
            Iterator<Uri> images = pendingImageUris.iterator();
            while (images.hasNext()) {
                Uri pendingImageUri = images.next();
                sendImage(activeConversation, pendingImageUri);
                images.remove();
            }
            Iterator<Uri> i = pendingFileUris.iterator();
            while (i.hasNext()) {
                sendFileAttachment(activeConversation, i.next());
                i.remove();
            }
            // Sent through sendAttachment; success sends the built message, failure shows the
            // returned error, and both update the send button.
            if (pendingUri != null) {
                Conversation target = activeConversation;
                Uri uri = pendingUri;
                if (target != null) {
                    QTMMessageService.sendAttachment(target, uri, new QTMMessageService.AttachmentCallback() {
                        @Override
                        public void onAttachCompleted(final boolean successful, final Message message, final String errorMessage) {
                            // The callback's work is posted to the UI thread because it shows
                            // toasts and updates the send button.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (successful) {
                                        messageService.sendMessage(message, false, false);
                                    } else {
                                        showToast(errorMessage);
                                    }
                                    updateSendButton();
                                }
                            });
                        }
                    });
                }
                pendingUri = null;
            }
        }
        // The flag covers only one onServiceReady call. The intent is replaced with an empty one
        // so later calls, such as from onStart, no longer see the launch extras.
        skipPendingUris = false;
        MessengerInitializer.initialize(this, messageService);
        setIntent(new Intent());
    }

    @Override
    public final void onAccountUpdate() {
        refreshUi();
    }

    /**
     * Clearing the text publishes Constants.defaultPlaybackState when online and changed, then
     * updates the send button.
     */
    @Override
    public final void onTextCleared() {
        if (conversation.getAccount().getStatus() == Account.AccountStatus.ONLINE && conversation.updateChatState(Constants.defaultPlaybackState)) {
            messageService.publishChatState(conversation);
        }
        updateSendButton();
    }

    @Override
    public final void onRefreshState() {
        refreshMessages();
        updateActionBar();
        invalidateOptionsMenu();
    }

    /**
     * Builds a conference bookmark for the bare room address, takes the nick from the conversation
     * address's resource when there is one, enables auto-join, saves it with the account and
     * attaches it to the conversation.
     */
    protected final void createEntry() {
        Account account = conversation.getAccount();
        final Conference groupChat = new Conference(account, conversation.getJid().toBareJid());
        if (!conversation.getJid().resource.isEmpty()) {
            groupChat.setNick(conversation.getJid().resource);
        }
        groupChat.isNameChanged(conversation.getConference().nickname);
        groupChat.setAutoJoin(true);
        account.conferences.add(groupChat);
        messageService.saveAccount(account);
        conversation.setBookmark(groupChat);
    }

    @Override
    public final void refreshOnTick() {
        refreshUi();
    }

    /**
     * Returns the recorded file, or null when stop fails, in which case the output file is
     * deleted. The finally block always releases and clears the recorder, so later calls, such as
     * the dismiss listener after a dialog button, skip to returning a File for audioFile.
     */
    public final File stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                // stop() throws when nothing was recorded: the output holds no audio to send
                e.printStackTrace();
                new File(audioFile).delete();
                return null;
            } finally {
                recorder.release();
                recorder = null;
                recording = false;
            }
        }
        // Reached on the first successful stop and on every later call while no recorder is
        // running.
        return new File(audioFile);
    }

    /**
     * Returns the app's private "Audio" directory with a trailing separator, creating it if
     * needed; on any exception the relative path "Audio/" is returned.
     */
    public final String getAudioDirectory() {
        String result;
        try {
            File dir = getDir("Audio", MODE_PRIVATE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            result = dir.getAbsolutePath() + File.separator;
        } catch (Exception e) {
            result = "Audio" + File.separator;
        }
        return result;
    }

    /**
     * Tells the service no conversation is on screen.
     */
    protected final void clearCurrentConversation() {
        this.messageService.viewState.conversation = null;
    }

    /**
     * Dispatches on requestCode only for RESULT_OK; any other result clears both queued URI lists,
     * including the camera's target.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The trust screen was accepted for a text send: the input still holds the text
            // because sendTextMessage did not clear it, so it is sent now.
            if (requestCode == 520) {
                String textMessage = inputField.getText().toString();
                Message msg = new Message(conversation, textMessage);
                enqueueMessage(msg);
            } else if (requestCode == 529) {
                // The trust screen was accepted for a forward: the selected message's body goes to
                // activeConversation, which forwardTo switched to the target, and the screen
                // reloads.
                Conversation fconversation = activeConversation;

                String textMessage = selectedMessage.getBody();
                Message msg = new Message(fconversation, textMessage);
                enqueueMessage(msg);
                reloadConversation(true);
            } else if (requestCode == 521) {
                // Reads the choice extra from the result, defaulting to ATTACHMENT_CHOICE_INVALID,
                // and launches that attachment action.
                launchAction(data.getIntExtra("choice", MessageConversationActivity.ATTACHMENT_CHOICE_INVALID));
            } else if (requestCode == 200) {
                // Contact picker result from forwardMessage: forwards the selected message to
                // every chosen contact.
                pendingForward = ForwardRequest.parseForward(data);
                pendingForward.forwardTo(this);
                pendingForward = null;
            } else if (requestCode == ATTACHMENT_CHOICE_CHOOSE_IMAGE) {
                // Each picked image needs an extension listed in Constants.imageExtensions. A file
                // whose extension maps to an image MIME type is accepted at any size; otherwise it
                // must be at most 5 MB. Accepted URIs are sent at once when bound, else they wait
                // for onServiceReady.
                pendingImageUris.clear();
                List<Uri> uris = new ArrayList<>();
                uris.clear();
                uris.addAll(extractUris(data));
                for (int i = 0; i < uris.size(); i++) {
                    QtmHelper.getInstance(this);
                    String path = QtmHelper.getPathFromUri(this, uris.get(i));
                    File f = new File(path);
                    QtmHelper.getInstance(this);
                    String ext = QtmHelper.lastSegment(f.getName());
                    // Bytes to megabytes: 3 145 728 bytes gives 3.0.
                    double fileLength = (double) f.length() / 1024 / 1024;
                    if (Arrays.asList(Constants.imageExtensions).contains(ext)) {
                        String mime = "";
                        String absolutePath = f.getPath();
                        // The extension is the text after the last dot; "photo.jpg" gives "jpg"
                        // and its MIME type.
                        int pos = absolutePath.lastIndexOf('.') + 1;
                        if (pos < absolutePath.length()) {
                            mime = FileTypes.getMimeType(absolutePath.substring(pos));
                        }
                        if (mime == null) {
                            mime = "";
                        }
                        if (mime.startsWith("image")) {
                            pendingImageUris.add(uris.get(i));
                        } else if (fileLength <= 5) {
                            pendingImageUris.add(uris.get(i));
                        } else {
                            showToast("File Size must be less than or equals to 5MB");
                        }
                    } else {
                        showToast("Unsupported Image File(." + ext + ")");
                    }

                }
                if (serviceBound) {
                    Iterator<Uri> i = pendingImageUris.iterator();
                    while (i.hasNext()) {
                        sendImage(activeConversation, i.next());
                        i.remove();
                    }
                }
            } else if (requestCode == ATTACHMENT_CHOICE_CHOOSE_FILE || requestCode == ATTACHMENT_CHOICE_RECORD_VOICE) {
                // A voice recording arrives as the one data URI set by launchAction's keep button;
                // the file picker may return several through extractUris. All are queued, then
                // sent at once when bound.
                pendingFileUris.clear();
                List<Uri> uris = new ArrayList<>();
                uris.clear();
                if (data != null) {
                    if (requestCode == ATTACHMENT_CHOICE_RECORD_VOICE) {
                        List<Uri> tempUris = new ArrayList<>();
                        tempUris.add(data.getData());
                        uris.addAll(tempUris);
                    } else {
                        uris.addAll(extractUris(data));
                    }
                }
                for (int i = 0; i < uris.size(); i++) {
                    pendingFileUris.add(uris.get(i));
                }

                if (serviceBound) {
                    Iterator<Uri> i = pendingFileUris.iterator();
                    while (i.hasNext()) {
                        sendFileAttachment(activeConversation, i.next());
                        i.remove();
                    }
                }
            } else if (requestCode == ATTACHMENT_CHOICE_TAKE_PHOTO) {
                // pendingImageUris holds the one output URI that launchAction queued for the
                // camera; any other count means the capture cannot be matched and the list is
                // cleared.
                if (pendingImageUris.size() == 1) {
                    Uri uri = pendingImageUris.get(0);
                    new ArrayList<>().clear();
                    List<Uri> uris = pendingImageUris;
                    for (int i = 0; i < uris.size(); i++) {
                        QtmHelper.getInstance(this);
                        String path = QtmHelper.getPathFromUri(this, uris.get(i));
                        File f = new File(path);
                        QtmHelper.getInstance(this);
                        String ext = QtmHelper.lastSegment(f.getName());
                        f.length();
                        // Only an image extension is sent. When unbound, the URI stays queued for
                        // onServiceReady.
                        if (Arrays.asList(Constants.imageExtensions).contains(ext)) {
                            if (serviceBound) {
                                sendImage(activeConversation, uri);
                                pendingImageUris.clear();
                            }
                            // The media scanner broadcast makes the new photo visible to other
                            // apps.
                            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                            intent.setData(uri);
                            sendBroadcast(intent);
                        } else {
                            showToast("Unsupported Image File(." + ext + ")");
                        }
                    }
                } else {
                    pendingImageUris.clear();
                }
            } else if (requestCode == 520 || requestCode == 521) {
                skipPendingUris = !serviceBound;
                onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 12) {
                // The trust screen's result for a call: the session extra, defaulting to true,
                // must be set and the SIP registration status must be 2 before the call is placed.
                boolean success = data.getBooleanExtra("session", true);
                if (success) {
                    if (QTMMessageService.getSipRegistrationStatus(accountConfig) == 2) {
                        CallUtils.placeCall(QtmHelper.stripDomain(activeConversation.getJid().toBareJid().toString()));
                    } else {
                        showToastResource(R.string.server_unavailable);
                    }

                } else {
                    showToastResource(R.string.session_error);
                }
            }
        } else {
            // Cancelled or failed results leave nothing queued to send later.
            pendingImageUris.clear();
            pendingFileUris.clear();
        }
    }

    /**
     * Back always returns to StartConversationActivity and closes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, StartConversationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        startActivity(intent);
        finish();
    }

    /**
     * Every item acts on selectedMessage, set when the menu was built.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_message:
                removeMessage();
                return true;
            case R.id.redit_message:
                reeditMessage();
                return true;
            case R.id.forward_message:
                forwardMessage();
                return true;
            case R.id.retract_message:
                retract();
                return true;
            case R.id.send_again:
                resendMessage(this.selectedMessage);
                return true;
            case R.id.copy_text:
                copyText();
                return true;
            case R.id.download_file:
                downloadFile(this.selectedMessage);
                return true;
            case R.id.cancel_transmission:
                cancelTransmission(this.selectedMessage);
                return true;
            case R.id.copy_url:
                copyUrl();
                return true;
            case R.id.share_with:
                shareWith();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Forces a download of the message's file through the service's downloader.
     */
    private void downloadFile(Message selectedMessage) {
        Message msg = selectedMessage;
        this.messageService.downloader.download(msg, true);
    }

    /**
     * A running attachment is cancelled; a message without one is set to state 3 through the
     * service. refreshMessages uses this for transfers stalled while offline.
     */
    private void cancelTransmission(Message selectedMessage) {
        Message msg = selectedMessage;
        MessageAttachment attachment = msg.getAttachment();
        if (attachment != null) {
            attachment.cancel();
        } else {
            messageService.updateState(msg, 3);
        }
    }

    private void shareWith() {
        Message msg = this.selectedMessage;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (LinkUtils.isUrl(msg.getBody())) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg.getBody());
            shareIntent.setType("text/plain");
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + MessageFileResolver.getFile(msg).getAbsolutePath()));
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String mime = msg.getMimeType();
            if (mime == null) {
                mime = "*/*";
            }
            shareIntent.setType(mime);
        }
        try {
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share_with)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_application_found_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A URL body is copied as-is with the location label. Otherwise the file URL label is used,
     * taking a location message's URI or the trimmed body.
     */
    private void copyUrl() {
        Message msg = this.selectedMessage;
        String url;
        int type;
        if (LinkUtils.isUrl(msg.getBody())) {
            type = R.string.location;
            url = msg.getBody();
        } else {
            type = R.string.file_url;
            if (msg.isLocation()) {
                url = msg.getLocation().uri.toString();
            } else {
                url = msg.getBody().trim();
            }
        }
        if (copyToClipboard(url, type)) {
            Toast.makeText(this, R.string.url_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    private void copyText() {
        if (copyToClipboard(this.selectedMessage.getBody(), R.string.message_text)) {
            Toast.makeText(this, R.string.message_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a bottom, full-width, undimmed dialog prefilled with the selected message body. Text
     * selection and long-press are disabled in its field, and Send goes to
     * SendEditedMessageListener.
     */
    private void reeditMessage() {
        final Message message = this.selectedMessage;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_reedit, null);
        final EditText input = (EditText) dialogView.findViewById(R.id.clipboardText);
        input.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
        input.setLongClickable(false);
        input.setTextIsSelectable(false);
        String orignalMessage = message.getBody();
        SpannableStringBuilder builder = new SpannableStringBuilder(orignalMessage);
        input.setText(input.getText().append(builder));
        copyToClipboard(null, R.string.empty);
        Toast.makeText(this, R.string.message_copied_to_box, Toast.LENGTH_SHORT).show();
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.redit_message)
                .setView(dialogView)
                .setPositiveButton("Send", new SendEditedMessageListener(this, input))
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false)
                .create();
        Window dialogWindow = alertDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.windowAnimations = R.style.DialogAnimation;
        dialogWindow.setAttributes(lp);
        alertDialog.show();
        // The watcher is added after the field was filled and the dialog shown, so the prefill is
        // not reported as an edit.
        input.addTextChangedListener(new EditedMessageWatcher(this, alertDialog));
    }

    /**
     * Sent from the re-edit dialog's Send button: the correction for the selected message and
     * every related one, then the local delete of the original.
     */
    final void sendCorrection() {
        final Message message = this.selectedMessage;
        message.getConversation().getContact().getPresenceCode();
        // Only type 0 messages are corrected; other types do nothing.
        switch (message.getType()) {
            case 0: {
                // send the correction stanza for this message and every related one
                List<String> uuidSet = message.getRelatedUuids();
                uuidSet.add(message.uuid);
                OutgoingMessage out = new MessageBuilder(messageService).build(message);
                for (String uuid : uuidSet) {
                    out.retractRelated(uuid);
                }
                QTMMessageService.sendOutgoing(message.getConversation().getAccount(), out);
                messageService.deleteMessage(this.conversation, message);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds one outgoing message for the selected message with a retract payload for its uuid and
     * sends it through the conversation's account.
     */
    private void retract() {
        final Message message = this.selectedMessage;
        message.getConversation().getContact().getPresenceCode();
        String this_to_delete_id = message.uuid;
        OutgoingMessage out = new MessageBuilder(messageService).build(message);
        out.retractMessage(this_to_delete_id);
        // The built message must have a part at index 1, which is removed before sending.
        out.getParts().remove(1);
        QTMMessageService.sendOutgoing(message.getConversation().getAccount(), out);
    }

    /**
     * Opens the contact picker for several contacts with the current contact filtered out; the
     * result comes back as request 200 and becomes a ForwardRequest.
     */
    private void forwardMessage() {
        Conversation invitedConversation = conversation;
        Intent intent = new Intent(this, ContactPickerActivity.class);
        List<String> contacts = new ArrayList<>();
        contacts.add(invitedConversation.getContact().getJid().toString());
        intent.putExtra("filter_contacts", contacts
                .toArray(new String[contacts.size()]));
        intent.putExtra("conversation", invitedConversation.uuid);
        intent.putExtra("multiple", true);
        startActivityForResult(intent, 200);
    }

    /**
     * Deleting asks for confirmation first. The dialog reuses the clear-history layout with its
     * checkbox hidden and unchecked; confirming deletes through the service and refreshes the
     * list.
     */
    private void removeMessage() {
        final Conversation runConversation = conversation;

        final Message message = selectedMessage;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm));
        View customview = getLayoutInflater().inflate(R.layout.dialog_clear_history, null);
        CheckBox endConversation = (CheckBox) customview.findViewById(R.id.end_conversation_checkbox);
        endConversation.setChecked(false);
        endConversation.setVisibility(View.GONE);
        builder.setView(customview);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.delete_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageService.deleteMessage(runConversation, message);
                refreshMessages();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Resends only while the contact's presence code is 0. A type 1 or 2 message whose file is
     * gone gets a MessageStatus(517) attachment and a toast instead.
     */
    private void resendMessage(Message selectedMessage) {
        int status1 = conversation.getContact().getPresenceCode();
        if (status1 == 0) {
            Message msg = selectedMessage;
            if ((msg.getType() == 2 || msg.getType() == 1) && !MessageFileResolver.getFile(msg).exists()) {
                Toast.makeText(this, R.string.file_deleted, Toast.LENGTH_SHORT).show();
                msg.setAttachment(new MessageStatus(517));
                return;
            }
            QTMMessageService service = this.messageService;
            Collection<Message> combined = new ArrayList<>();
            // collect the failed message together with the failed messages chained to it
            for (; msg.getStatus() == 3; msg = msg.getParent()) {
                combined.add(msg);
                if (!msg.isChainedTo(msg.getParent())) {
                    break;
                }
            }
            // Each collected message gets the current time as its timestamp and state 5 before
            // being sent again.
            for (Message omsg : combined) {
                omsg.setTimestamp(System.currentTimeMillis());
                service.updateState(omsg, 5);
                service.sendMessage(omsg, true, false);
            }
        } else {
            showToast("User not Online");
        }
    }

    /**
     * Wires up views and listeners only; the conversation itself is resolved later, in
     * onServiceReady, from the contactJid extra read here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        setContentView(R.layout.fragment_message_conversations_overview);

        getIntent().getBooleanExtra("muc", false);
        contactJid = getIntent().getStringExtra("contactJid");

        inputField = (EditMessage) findViewById(R.id.textinput);

        inputField.setOnEditorActionListener(editorActionListener);

        sendButton = (ImageButton) findViewById(R.id.textSendButton);
        sendButton.setOnClickListener(sendActionListener);

        snackbar = (RelativeLayout) findViewById(R.id.snackbar);
        snackbarMessage = (TextView) findViewById(R.id.snackbar_message);
        snackbarAction = (TextView) findViewById(R.id.snackbar_action);

        messagesView = (RecyclerView) findViewById(R.id.messages_view);

        messageAdapter = new MessageAdapter(this, this.messages);

        registerForContextMenu(this.messagesView);

        // Registered here and unregistered in onDestroy; sendTextMessage may register it again.
        registerReceiver(sendReceiver, new IntentFilter(sessionAction));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar();
        }

        // Stacking from the end keeps a short conversation at the bottom of the screen, next to
        // the input.
        layoutManager.setStackFromEnd(true);
        messagesView.setLayoutManager(layoutManager);
        messagesView.setItemAnimator(new DefaultItemAnimator());
        messagesView.addOnScrollListener(new LoadOlderMessagesListener(this));

        messagesView.setAdapter(messageAdapter);

        // The sticky date headers are cached by the decoration, so they are invalidated whenever
        // the adapter data changes.
        final StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(messageAdapter);
        messagesView.addItemDecoration(headersDecoration);
        messageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public final void onChanged() {
                headersDecoration.invalidateHeaders();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A conversation intent for another contact switches the screen to that conversation.
        String newJid = intent == null ? null : intent.getStringExtra("contactJid");
        if (newJid != null && !newJid.equals(contactJid)) {
            contactJid = newJid;
            activeConversation = null;
            if (serviceBound) {
                reloadConversation(false);
            }
        }
        // When bound, a viewConversation intent is consumed by replacing it with an empty one;
        // scrollToItem intents are kept as the current intent either way.
        if (serviceBound) {
            if (intent != null && "viewConversation".equals(intent.getType())) {
                setIntent(new Intent());
            } else if (intent != null && "scrollToItem".equals(intent.getType())) {
                setIntent(intent);
            }
        } else {
            if (intent != null && "scrollToItem".equals(intent.getType())) {
                setIntent(intent);
            }
        }
    }

    /**
     * The add and archive items are always hidden. A conference shows its details item, hides
     * call, shows attach only when the account is enabled and the room joined, and shows invite
     * when allowed. Mute and unmute swap on the muted state, clear history is enabled only with
     * messages, and a blocked conversation hides retract-all, mute and unmute.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversations, menu);
        MenuItem archive = menu.findItem(R.id.action_archive);
        MenuItem details_muc = menu.findItem(R.id.action_muc_details);
        MenuItem details_contact = menu.findItem(R.id.action_contact_details);
        MenuItem attach = menu.findItem(R.id.action_attach_file);
        MenuItem clear_history = menu.findItem(R.id.action_clear_history);
        MenuItem retract_all = menu.findItem(R.id.action_retract_all);
        MenuItem add = menu.findItem(R.id.action_add);
        MenuItem invite = menu.findItem(R.id.action_invite);
        MenuItem mute = menu.findItem(R.id.action_mute);
        MenuItem unmute = menu.findItem(R.id.action_unmute);
        MenuItem call = menu.findItem(R.id.action_call);
        add.setVisible(false);
        if (activeConversation != null) {
            if (activeConversation.type == 1) {
                details_muc.setVisible(true);
                details_contact.setVisible(false);
                call.setVisible(false);
                attach.setVisible(activeConversation.getAccount().isEnabled() && activeConversation.getConference().isJoined());
                invite.setVisible(activeConversation.getConference().canInvite());
            } else {
                details_muc.setVisible(false);
            }
            if (activeConversation.isMuted()) {
                mute.setVisible(false);
            } else {
                unmute.setVisible(false);
            }
            if (messages.size() > 0) {
                clear_history.setEnabled(true);
            } else {
                clear_history.setEnabled(false);
            }
            archive.setVisible(false);

            if (activeConversation.isBlocked()) {
                retract_all.setVisible(false);
                mute.setVisible(false);
                unmute.setVisible(false);
            }
        }
        return true;
    }

    /**
     * The receiver field is set to null after unregistering so it is not unregistered twice;
     * exceptions here are logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (inputField != null) {
                inputField.setKeyboardListener(null);
            }
            if (sendReceiver != null) {
                unregisterReceiver(sendReceiver);
                sendReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Home and the add item return to StartConversationActivity. With an active conversation each
     * item is handled and then super still runs, and its result is returned; without one only
     * super runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, StartConversationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
            finish();
        } else {
            if (item.getItemId() == R.id.action_add) {
                startActivity(new Intent(this, StartConversationActivity.class));
            } else {
                if (activeConversation != null) {
                    switch (item.getItemId()) {
                        case R.id.action_contact_details:
                            this.collectMessages();
                            showContactDetails(activeConversation.getContact(), this.collectMessages(), this.activeConversation.uuid);
                            break;
                        case R.id.action_muc_details: {
                            Intent intent = new Intent(this, ConferenceDetailsActivity.class);
                            intent.setAction("view_muc");
                            intent.putExtra("uuid", activeConversation.uuid);
                            startActivity(intent);
                            break;
                        }
                        case R.id.action_invite:
                            inviteToConversation(activeConversation);
                            break;
                        case R.id.action_clear_history: {
                            final Conversation clearConversation = activeConversation;
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("Do you really want to clear history?");
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i_) {
                                    messageService.clearConversationHistory(clearConversation);
                                    reloadConversation(true);
                                }
                            });
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i_) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                            invalidateOptionsMenu();
                            break;
                        }
                        case R.id.action_archive:
                            archiveConversation(activeConversation);
                            finish();
                            break;
                        case R.id.action_block:
                            BlockContactDialog.showBlockDialog(this, messageService, activeConversation);
                            break;
                        case R.id.action_unblock:
                            BlockContactDialog.showBlockDialog(this, messageService, activeConversation);
                            break;
                        case R.id.action_call:
                            startCall();
                            break;
                        case R.id.action_attach_file:
                            handleAttachmentChoice(2, this.activeConversation, null);
                            break;
                        case R.id.action_retract_all: {
                            // The confirmation dialog leads to retractConversation, which retracts
                            // the whole conversation in one message.
                            editableMessages = filterEditableMessages(messages);
                            AlertDialog.Builder deleteMsgDialog = new AlertDialog.Builder(this);
                            deleteMsgDialog.setTitle(getString(R.string.retract_conversation));
                            deleteMsgDialog.setIcon(R.drawable.ic_warning);
                            deleteMsgDialog.setView(getLayoutInflater().inflate(R.layout.dialog_warning, null));
                            deleteMsgDialog.setNegativeButton(getString(R.string.cancel), null);
                            deleteMsgDialog.setPositiveButton(getString(R.string.retract_message), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    retractConversation();
                                }
                            });
                            deleteMsgDialog.create().show();
                            invalidateOptionsMenu();
                            break;
                        }
                        case R.id.action_mute: {
                            final Conversation conversationToMute = activeConversation;
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.disable_notifications);
                            // The durations array goes to MuteDurationListener alongside the
                            // description list shown as dialog items.
                            final int[] durations = getResources()
                                    .getIntArray(R.array.mute_options_durations);
                            DialogInterface.OnClickListener listener = new MuteDurationListener(this, durations, conversationToMute);
                            builder.setItems(getResources().getTextArray(R.array.mute_options_descriptions), listener);
                            builder.create().show();
                            break;
                        }
                        case R.id.action_unmute:
                            resetConversation(activeConversation);
                            break;
                        default:
                            break;
                    }
                    handled = super.onOptionsItemSelected(item);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
            }
        }
        return handled;
    }

    /**
     * The clipboard is replaced with empty text when it has a clip, the progress dialog closes,
     * markRead stops, and the service learns the screen is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = ClipData.newPlainText("text", "");
            clipboard.setPrimaryClip(clip);
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        paused = true;
        if (serviceBound) {
            this.messageService.viewState.visible = false;
        }
    }

    /**
     * For the storage codes, a grant reruns the same action: 528 retries the parked message, the
     * others call handleQuickAction with the same type. 544 is the microphone request and starts
     * the call when granted. An empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ATTACHMENT_CHOICE_CHOOSE_IMAGE || requestCode == ATTACHMENT_CHOICE_TAKE_PHOTO
                || requestCode == ATTACHMENT_CHOICE_CHOOSE_FILE || requestCode == ATTACHMENT_CHOICE_RECORD_VOICE || requestCode == 528) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 528) {
                        if (pendingMessage != null) {
                            retryTransfer(pendingMessage);
                        }
                    } else {
                        handleQuickAction(requestCode);
                    }
                } else {
                    Toast.makeText(this, R.string.no_storage_permission, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 544) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCall();
            } else {
                Toast.makeText(this, R.string.no_microphone_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the temp file, lets markRead run again, and when the service is available marks the
     * screen visible, names the displayed conversation and refreshes messages.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = false;
        QtmHelper.clearTempFile();
        paused = false;
        if (serviceBound || messageService != null) {
            this.messageService.viewState.visible = true;
            this.messageService.viewState.conversation = this.conversation;
            refreshMessages();
        }
    }

    /**
     * Resets finishing so this instance can navigate away again, and reruns onServiceReady when
     * the service is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        finishing.set(false);
        if (this.serviceBound) {
            this.onServiceReady();
        }
    }

    /**
     * Clears the temp file and the clipboard like onPause, then saves the input as the draft and
     * sends the matching chat state.
     */
    @Override
    public void onStop() {
        super.onStop();
        QtmHelper.clearTempFile();
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = ClipData.newPlainText("text", "");
            clipboard.setPrimaryClip(clip);
        }
        if (conversation != null) {
            String message = inputField.getText().toString();
            conversation.draft = message;
            sendChatState(this.conversation, message);
        }
    }

    /**
     * Opens the conversation for contactJid on currentAccount through the service. An unparseable
     * address is logged and leaves activeConversation null, which makes onServiceReady finish the
     * screen.
     */
    public final void ensureConversation() {
        try {
            if (activeConversation == null) {
                Jid parsedJid = Jid.parse(this.contactJid);
                activeConversation = this.messageService.openConversation(currentAccount, parsedJid, false);
            }
        } catch (AccountAddressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Under the lock, the conversation's messages are copied into the shared list. While the
     * contact's presence code is 4 or the account has no internet, messages with status 1, 5 or 6
     * become status 3 and are cancelled, and attachments with code 516 have their retry tasks
     * restarted. Then it marks read, saves, updates the snackbar, subtitle and send button, and
     * redraws. Example: 10 messages before and 12 after scrolls to the end.
     */
    public final void refreshMessages() {
        synchronized (messages) {
            if (conversation != null) {
                int before = messages.size();
                conversation.copyMessagesTo(messages);
                try {
                    // Locking the same list again is allowed because Java monitors are reentrant.
                    synchronized (messages) {
                        for (Message message : messages) {
                            if ((message.getStatus() == 1
                                    || message.getStatus() == 5
                                    || message.getStatus() == 6)
                                    && (conversation.getContact().getPresenceCode() == 4
                                    || conversation.getAccount().getStatus() == Account.AccountStatus.NO_INTERNET)) {
                                message.setStatus(3);
                                cancelTransmission(message);
                            } else if (message.getAttachment() != null && message.getAttachment().getCode() == 516
                                    && (conversation.getContact().getPresenceCode() == 4
                                    || conversation.getAccount().getStatus() == Account.AccountStatus.NO_INTERNET)) {
                                // Retry tasks are matched by the message counterpart; tasks with 4
                                // or 99 attempts are skipped.
                                final RetryQueue retryQueue = this.messageService.retryQueue;
                                List<RetryTask> tasks = new ArrayList<>();
                                for (RetryTask task : retryQueue.tasks) {
                                    if (task.message.getCounterpart().equals(message.getCounterpart())) {
                                        tasks.add(task);
                                    }
                                }
                                for (RetryTask task : tasks) {
                                    if (task.attempts == 4 || task.attempts == 99) {
                                        continue;
                                    }
                                    task.retry();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // markRead here is skipped while paused.
                markRead(conversation);
                List<Message> current = messages;
                messageService.saveMessages(current);
                updateSnackbar(conversation);
                refresh();
                updateSendButton();
                messageAdapter.notifyDataSetChanged();
                if (messages.size() > before) {
                    messagesView.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            int scrollTo = messagesView.getAdapter().getItemCount();
                            messagesView.scrollToPosition(scrollTo);
                        }
                    }, 100L);
                }
            }
        }
    }

    /**
     * Returns true below API 23 or when granted; otherwise requests RECORD_AUDIO with code 544 and
     * returns false, and startCall resumes from onRequestPermissionsResult.
     */
    @Override
    public final boolean ensureRecordAudioPermission() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 544);
            } else {
                granted = true;
            }
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Only one-to-one chats change the subtitle here. The typing text needs getBlockedMe "0" and a
     * COMPOSING state; when we have not blocked them but they blocked us ("1"), the subtitle reads
     * offline and the chat state becomes PAUSED; every other case follows the presence code.
     */
    protected final void refresh() {
        updateActionBar();
        invalidateOptionsMenu();
        if (conversation.type == 0) {
            ChatState chat_state = conversation.chatState;
            Contact contact = conversation.getContact();
            if (contact.getBlockedMe().equals("0")
                    && (chat_state == ChatState.COMPOSING)) {
                ActionBar a = getSupportActionBar();
                a.setSubtitle(Html.fromHtml("<small>typing...</small>"));
            } else if (!contact.isBlocked()
                    && contact.getBlockedMe().equals("1")) {
                updateStatusSubtitle(4);
                conversation.setChatState(ChatState.PAUSED);
            } else {
                updateStatusSubtitle(contact.getPresenceCode());
            }
        }
    }

    @Override
    public final boolean onEnterPressed() {
        return this.onEnterToSend();
    }

    /**
     * COMPOSING is published only when the account is online and the state actually changed; the
     * send button is updated either way.
     */
    @Override
    public final void onTypingStarted() {
        Account account = conversation.getAccount();
        if (account.getStatus() == Account.AccountStatus.ONLINE && conversation.updateChatState(ChatState.COMPOSING)) {
            messageService.publishChatState(conversation);
        }
        updateSendButton();
    }

    /**
     * PAUSED is published under the same online and changed conditions.
     */
    @Override
    public final void onTypingStopped() {
        Account account = conversation.getAccount();
        if (account.getStatus() == Account.AccountStatus.ONLINE && conversation.updateChatState(ChatState.PAUSED)) {
            messageService.publishChatState(conversation);
        }
    }

    /**
     * Priority of prompts: a blocked conversation offers unblock. For contacts that are subscribed
     * or not marked DIRTY_DELETE: a pending request without subscription offers add back; an
     * unjoined conference on an online account shows the join prompt for roomState 1, or a prompt
     * for error codes 1, 2, 4, 5 or 9; a muted conversation offers to enable notifications.
     * Otherwise the bar is hidden.
     */
    private void updateSnackbar(Conversation conversation) {
        final Account account = conversation.getAccount();
        final Contact contact = conversation.getContact();
        final int mode = conversation.type;
        if (conversation.isBlocked()) {
            showSnackbar(R.string.contact_blocked, R.string.unblock, this.unblockListener);
        } else {
            if (contact.isSubscribed() || !contact.hasFlag(Contact.DIRTY_DELETE)) {
                if (!contact.isSubscribed() && contact.hasFlag(Contact.PENDING_SUBSCRIPTION_REQUEST)) {
                    showSnackbar(R.string.contact_added_you, R.string.add_back, addBackListener);
                    return;
                }
                if (mode == 1 && !conversation.getConference().joined && account.getStatus() == Account.AccountStatus.ONLINE) {
                    if (conversation.roomState == 1) {
                        showSnackbar(R.string.join_conference, R.string.join, this.joinListener);
                        return;
                    }
                    switch (conversation.getConference().errorCode) {
                        case 1:
                            showSnackbar(R.string.nick_in_use, R.string.edit, this.openDetailsListener);
                            return;
                        case 2:
                            showSnackbar(R.string.conference_not_found, R.string.leave, this.leaveListener);
                            return;
                        case 4:
                            showSnackbar(R.string.conference_banned, R.string.leave, this.leaveListener);
                            return;
                        case 5:
                            showSnackbar(R.string.conference_members_only, R.string.leave, this.leaveListener);
                            return;
                        case 9:
                            showSnackbar(R.string.conference_kicked, R.string.join, this.joinListener);
                            return;
                        // Any other conference error code returns without hiding, leaving the bar
                        // as it was.
                        default:
                            return;
                    }
                }
                if (conversation.isMuted()) {
                    showSnackbar(R.string.notifications_disabled, R.string.enable, enableNotificationsListener);
                    return;
                }
            }
            snackbar.setVisibility(View.GONE);
        }
    }

    /**
     * The callback builds the intent for the action: a chooser for files and images, the location
     * request action, the voice dialog, or the camera with a fixed output file. With a disabled
     * account every action but location first runs through selectPresenceThenRun; otherwise the
     * private target is cleared and the callback runs at once.
     */
    private void launchAction(final int action) {
        final Conversation conversation = activeConversation;
        Account account = conversation.getAccount();
        final CompletionCallback callback = new CompletionCallback() {
            @Override
            public void onDone() {
                int choice = 0;
                final Intent intent = new Intent();
                switch (action) {
                    case ATTACHMENT_CHOICE_CHOOSE_FILE:
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        choice = 1;
                        break;
                    case ATTACHMENT_CHOICE_CHOOSE_IMAGE:
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Multiple selection exists from API 18, matching the ClipData handling in
                        // extractUris.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        intent.setType("image/*");
                        choice = 1;
                        break;
                    case ATTACHMENT_CHOICE_LOCATION:
                        intent.setAction("com.albeto.messenger.location.request");
                        break;
                    case ATTACHMENT_CHOICE_RECORD_VOICE: {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MessageConversationActivity.this);
                        View customView = getLayoutInflater().inflate(R.layout.dialog_record_voice, null);
                        Chronometer chronometer = (Chronometer) customView.findViewById(R.id.chronometer);
                        chronometer.start();
                        builder.setView(customView);
                        // Records AMR narrow-band audio to the audio directory under the current
                        // time in milliseconds. Keep passes the file to onActivityResult as a
                        // RECORD_VOICE result, and discard deletes it.
                        audioDirectory = getAudioDirectory();
                        audioFile = audioDirectory + System.currentTimeMillis() + ".amr";
                        recorder = new MediaRecorder();
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                        } else {
                            QtmHelper.getInstance(MessageConversationActivity.this).showToast("JellyBean scenes.Sorry");
                        }
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        recorder.setOutputFile(audioFile);
                        recording = true;
                        try {
                            // When prepare or start fails, stopRecording releases the recorder;
                            // its stop call fails, so the file is deleted, and the dialog is never
                            // shown.
                            recorder.prepare();
                            recorder.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopRecording();
                            showToast("Recording failed");
                            return;
                        }
                        builder.setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                File file = stopRecording();
                                if (file != null) {
                                    file.delete();
                                }
                            }
                        });
                        final AlertDialog alertDialog = builder.setTitle(getString(R.string.action_record_audio))
                                .setPositiveButton(getString(R.string.keep_audio), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        File file = stopRecording();
                                        if (file == null) {
                                            showToast("Recording failed");
                                            return;
                                        }
                                        intent.setData(Uri.fromFile(file));
                                        onActivityResult(ATTACHMENT_CHOICE_RECORD_VOICE, Activity.RESULT_OK, intent);
                                    }
                                }).create();
                        // Stops the recorder however the dialog closes; after a button
                        // stopRecording has already run, so this call finds no recorder.
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                stopRecording();
                            }
                        });
                        alertDialog.show();
                        break;
                    }
                    // The photo goes to DCIM/Camera as IMG_ plus the service's date format and
                    // ".jpg"; its folder is created first, and its URI is queued as the only
                    // pending image for the camera result.
                    case ATTACHMENT_CHOICE_TAKE_PHOTO: {
                        MessageFileResolver fileBackend = messageService.fileResolver;
                        String path = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
                        String filename = "IMG_" + fileBackend.dateFormat.format(new Date()) + ".jpg";
                        Uri uri = Uri.parse("file://" + path + "/Camera/" + filename);
                        File file = new File(uri.getPath());
                        file.getParentFile().mkdirs();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        pendingImageUris.clear();
                        pendingImageUris.add(uri);
                        break;
                    }
                    default:
                        break;
                }
                // The intent starts only when some activity can handle it, using the action as the
                // request code so onActivityResult can dispatch on it.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    if (choice != 0) {
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.perform_action_with)), action);
                    } else {
                        startActivityForResult(intent, action);
                    }
                }
            }
        };

        if (!account.isEnabled() && action != ATTACHMENT_CHOICE_LOCATION) {
            selectPresenceThenRun(conversation, callback);
        } else {
            conversation.privateMessageTarget = null;
            callback.onDone();
        }
    }

    /**
     * The trimmed body decides emptiness, so whitespace-only input just clears the field.
     * Conferences need error code 0, or the snackbar is refreshed instead; a room with unknown
     * participants opens ConferenceDetailsActivity with add_contact set instead of sending. A
     * private target turns the message into type 4 for that member. Both paths send now unless the
     * trust screen opens, whose 520 result sends the text later.
     */
    private void sendTextMessage() {
        String body = inputField.getText().toString().trim();
        if (body.length() == 0 || this.conversation == null) {
            inputField.setText("");
        } else if (inputField.getText().length() >= 5000) {
            // The limit check uses the untrimmed length, so 5000 characters including leading
            // spaces is refused.
            showToast("Reached message length limit of 5000 characters");
        } else {
            Message msg = new Message(conversation, body);
            if (this.conversation.type == 1) {
                if (conversation.getConference().errorCode == 0) {
                    if (hasUntrustedDevices(conversation)) {
                        Intent intent = new Intent(this, ConferenceDetailsActivity.class);
                        intent.setAction("view_muc");
                        intent.putExtra("uuid", conversation.uuid);
                        intent.putExtra("add_contact", true);
                        startActivity(intent);
                    } else {
                        // The counterpart is copied to trueCounterpart after any private target is
                        // applied.
                        if (conversation.privateMessageTarget != null) {
                            msg.setCounterpart(conversation.privateMessageTarget);
                            msg.setType(4);
                        }
                        msg.trueCounterpart = msg.getCounterpart();
                        if (!requestTrustKeys(520)) {
                            enqueueMessage(msg);
                        }
                    }
                } else {
                    updateSnackbar(conversation);
                }
            } else {
                // One-to-one sends register the session receiver again, so a broadcast with
                // sessionAction also sends the current input.
                if (null != sendReceiver) {
                    registerReceiver(sendReceiver, new IntentFilter(sessionAction));
                }
                if (!requestTrustKeys(520)) {
                    enqueueMessage(msg);
                }
            }
        }
    }

    /**
     * Tag of the send button; updateSendButton always sets TEXT, and runChosenAction dispatches on
     * it.
     */
    enum ComposeAction {
        TEXT, TAKE_PHOTO, SEND_LOCATION, RECORD_VOICE, CANCEL, CHOOSE_PICTURE
    }

    /**
     * Returns true at the first participant with no resolved value whose resource at
     * Constants.chatDomain is not an in-roster contact. Addresses that fail to parse are logged
     * and skipped, so a room with no participants returns false.
     */
    private static boolean hasUntrustedDevices(Conversation conversation) {
        for (Participant p : conversation.getConference().getParticipants()) {
            try {
                if (p.resolved != null) {
                    continue;
                }
                // Builds the address from the participant's resource and the chat domain and looks
                // it up in the account roster without creating a contact.
                Contact contact = conversation.getAccount().roster.getContact(Jid.parse(p.jid.resource + "@" + Constants.chatDomain), false);
                if (contact != null && contact.hasFlag(Contact.IN_ROSTER)) {
                    continue;
                }
                return true;
            } catch (AccountAddressException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Forward target list parsed from the contact picker result; forwardTo sends the activity's
     * selectedMessage to each entry.
     */
    public static final class ForwardRequest {
        private String conversationId;
        private String forwardText;
        private List<Jid> contacts = new ArrayList<>();

        /**
         * Returns null when the conversation extra is missing or any address fails to parse. With
         * multiple set, all entries of the contacts array are parsed; otherwise the single contact
         * extra is.
         */
        public static ForwardRequest parseForward(Intent i) {
            ForwardRequest request = new ForwardRequest();
            request.conversationId = i.getStringExtra("conversation");
            request.forwardText = i.getStringExtra("message");
            try {
                if (request.conversationId != null) {
                    if (i.getBooleanExtra("multiple", false)) {
                        for (String address : i.getStringArrayExtra("contacts")) {
                            request.contacts.add(Jid.parse(address));
                        }
                    } else {
                        request.contacts.add(Jid.parse(i.getStringExtra("contact")));
                    }
                    return request;
                } else {
                    return null;
                }
            } catch (AccountAddressException e) {
                return null;
            }
        }

        /**
         * Nothing happens when the original conversation is unknown. For each address a
         * conversation is opened on the original account; the original contact itself is skipped
         * with a toast.
         */
        public final void forwardTo(MessageConversationActivity activity) {
            final QTMMessageService srv = activity.messageService;
            Conversation orig = srv.findConversation(conversationId);
            if (orig != null) {
                for (Jid address : contacts) {
                    // targetConversation is reset to the screen's conversation before each address
                    // and set to the new one only when a message is built.
                    activity.targetConversation = activity.activeConversation;
                    Conversation conv = srv.openConversation(orig.getAccount(), address, false);
                    if (conv.getContact() == orig.getContact()) {
                        Toast.makeText(activity, "Cant forward message to the same Contact.", Toast.LENGTH_SHORT).show();
                        continue;
                    } else {
                        activity.activeConversation = conv;
                        activity.targetConversation = conv;
                        final Message selectedMessage = activity.selectedMessage;
                        // Only the body is copied; the sender is set to the original
                        // conversation's contact address.
                        Message msg = new Message(conv, selectedMessage.getBody());

                        msg.setSender(orig.getContact().getJid());
                        // With the trust screen open, nothing is sent here; the 529 result sends
                        // the selected body to activeConversation, which was switched to this
                        // target just above.
                        boolean success = activity.requestTrustKeys(529);
                        if (!success) {
                            activity.enqueueMessage(msg);
                            // with the trust screen open, its result (529) sends and reloads
                            activity.reloadConversation(true);
                        }
                    }
                }
            }
        }
    }
}
