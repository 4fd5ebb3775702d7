/*
 * Shows the outgoing call that the SIP core is placing and reports how it ended. On each resume it
 * looks for the first call in an outgoing state, shows the callee's stored name or, failing that,
 * their SIP username, and attaches a core listener that is detached again on pause. That listener
 * is where the outcome comes from: streaming media counts as answered and opens the in-call
 * screen, while an end or an error counts as missed. Either way logCall records the outcome and
 * closes the screen. The static instance ties all this to the newest screen only.
 */
package com.albeto.voip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.entities.CallLogEntry;
import com.albeto.messenger.persistence.DatabaseBackend;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.Reason;

/**
 * The screen of a call being placed: the callee's name and a hang-up button. When the callee
 * answers it gives way to CallActivity; when the call ends first it closes. Either way the call's
 * log row gets the outcome (logCall).
 */
public class CallOutgoingActivity extends Activity {
    /**
     * The newest screen. onCreate finishes any earlier one, and onDestroy clears this only when it
     * still points to the destroyed screen, so a late teardown of an old screen cannot wipe the
     * new one's reference.
     */
    private static CallOutgoingActivity instance;
    /**
     * Found anew on every resume and set to null once logged, so a later end or error event writes
     * nothing further.
     */
    private LinphoneCall outgoingCall;
    private String calleeName;
    private TextView contactName;
    private final LinphoneCoreListenerBase callListener = new LinphoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) {
            // As on the other call screens, a further incoming call is turned down as busy.
            if (state == LinphoneCall.State.IncomingReceived && core.getCallsNb() > 1) {
                core.declineCall(call, Reason.Busy);
            }
            // Only the newest outgoing screen reacts (the call listener opens it more than once).
            if (call != outgoingCall || instance != CallOutgoingActivity.this) {
                return;
            }
            // StreamsRunning means media flows, which is taken as the callee having answered.
            if (state == LinphoneCall.State.StreamsRunning) {
                Intent intent = new Intent(CallOutgoingActivity.this, CallActivity.class);
                intent.putExtra("VideoEnabled", false);
                intent.putExtra("username", calleeName);
                startActivity(intent);
                logCall(CallLogEntry.STATUS_ANSWERED);
            } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
                logCall(CallLogEntry.STATUS_MISSED);
            }
        }
    };

    public static boolean isRunning() {
        return instance != null;
    }

    public static CallOutgoingActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.call_outgoing);
        contactName = (TextView) findViewById(R.id.contact_name);
        findViewById(R.id.hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneCore core = CallManager.getCore();
                if (core != null && outgoingCall != null) {
                    core.terminateCall(outgoingCall);
                }
                finish();
            }
        });
        if (instance != null) {
            instance.finish();
        }
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again here because the listener's check compares against instance, so only the
        // screen in front can act on events.
        instance = this;
        LinphoneCore core = CallManager.getCore();
        // Cleared before the search so a call from an earlier resume is not kept. If no call is
        // still outgoing (for example it was answered or ended while paused), the screen just
        // closes.
        outgoingCall = null;
        if (core != null) {
            for (LinphoneCall call : core.getCalls()) {
                LinphoneCall.State state = call.getState();
                if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress
                        || state == LinphoneCall.State.OutgoingRinging || state == LinphoneCall.State.OutgoingEarlyMedia) {
                    outgoingCall = call;
                    break;
                }
            }
        }
        if (outgoingCall == null) {
            finish();
            return;
        }
        // Added only once a call is found. onPause removes it, so state changes that arrive while
        // paused are not seen here.
        core.addListener(callListener);
        String username = AddressUtils.getUsername(outgoingCall.getRemoteAddress().asString());
        calleeName = DatabaseBackend.getInstance(this).getServerName(username);
        calleeName = TextUtils.isEmpty(calleeName) ? username : calleeName;
        contactName.setText(calleeName);
    }

    @Override
    protected void onPause() {
        LinphoneCore core = CallManager.getCore();
        if (core != null) {
            core.removeListener(callListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only the current screen clears the reference. An older screen finished by onCreate must
        // not null out its successor.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Writes the status into the call's log row (adding the row if there is none) and closes. */
    public void logCall(int status) {
        if (outgoingCall != null) {
            DatabaseBackend db = DatabaseBackend.getInstance(this);
            // The core's call id keys the log row: an existing row keeps its data and only gets
            // the new status.
            String callId = outgoingCall.getCallLog().getCallId();
            CallLogEntry entry = db.getCallLogEntry(callId);
            if (entry == null) {
                String username = AddressUtils.getUsername(outgoingCall.getRemoteAddress().asString());
                db.saveCallLogEntry(new CallLogEntry(callId, username, calleeName, CallLogEntry.DIRECTION_OUTGOING, QtmHelper.nowMillis(), status));
            } else {
                entry.status = status;
                db.updateCallLogEntry(entry);
            }
            // Dropped so a second end event for the same call only finishes the screen.
            outgoingCall = null;
        }
        finish();
    }
}
