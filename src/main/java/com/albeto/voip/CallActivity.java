/*
 * Shows the current SIP call while the screen is in the foreground. onResume captures the core's
 * current call and registers a listener, and onPause removes it, so call events are handled only
 * while the screen is visible. When the captured call ends, its call-log row is updated and the
 * screen closes. The audio fragment is added once and reports back through onAudioFragmentStarted,
 * which binds the microphone, speaker and hang-up buttons to the core.
 */
package com.albeto.voip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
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
 * The screen of a connected call: the other party's name (extra "username") and the audio controls
 * of CallAudioFragment (microphone, speaker, hang up). When the call ends its call-log row gets the
 * end time and the duration, and the screen closes.
 */
public class CallActivity extends Activity {
    /**
     * onAudioFragmentStarted reads this field, so it must be set before that method runs; nothing
     * in this class assigns it.
     */
    public CallAudioFragment audioFragment;
    private ImageView micButton;
    private ImageView speakerButton;
    private LinphoneCall shownCall;
    private final LinphoneCoreListenerBase callListener = new LinphoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) {
            // As on the other call screens, a further incoming call is turned down as busy.
            if (state == LinphoneCall.State.IncomingReceived && core.getCallsNb() > 1) {
                core.declineCall(call, Reason.Busy);
            } else if (call == shownCall && (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error)) {
                logCallEnd(call);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the call screen out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.call);
        ((TextView) findViewById(R.id.contact_name)).setText(getIntent().getStringExtra("username"));
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fragmentContainer, new CallAudioFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinphoneCore core = CallManager.getCore();
        // With no core or no current call there is nothing to show, so the screen closes at once.
        if (core == null || core.getCurrentCall() == null) {
            finish();
            return;
        }
        // Captured again on each resume, so after a pause the screen follows whatever call is
        // current then.
        shownCall = core.getCurrentCall();
        core.addListener(callListener);
    }

    @Override
    protected void onPause() {
        LinphoneCore core = CallManager.getCore();
        if (core != null) {
            // Removing the listener here keeps a paused or finished screen from reacting to call
            // events.
            core.removeListener(callListener);
        }
        super.onPause();
    }

    /** Wires the fragment's controls once its view exists. */
    public void onAudioFragmentStarted() {
        View view = audioFragment.getView();
        micButton = (ImageView) view.findViewById(R.id.micro);
        speakerButton = (ImageView) view.findViewById(R.id.speaker);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneCore core = CallManager.getCore();
                if (core != null) {
                    // The toggle reads the core's own state rather than the button's, so the two
                    // cannot drift apart.
                    core.muteMic(!core.isMicMuted());
                    refreshControls();
                }
            }
        });
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneCore core = CallManager.getCore();
                if (core != null) {
                    core.enableSpeaker(!core.isSpeakerEnabled());
                    refreshControls();
                }
            }
        });
        view.findViewById(R.id.hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneCore core = CallManager.getCore();
                if (core != null) {
                    // Ends every call on the core, not only the shown one, and the screen closes
                    // right away instead of waiting for the end event.
                    core.terminateAllCalls();
                }
                finish();
            }
        });
        refreshControls();
    }

    private void refreshControls() {
        LinphoneCore core = CallManager.getCore();
        if (core != null) {
            // Selected means muted for the microphone and on for the speaker.
            micButton.setSelected(core.isMicMuted());
            speakerButton.setSelected(core.isSpeakerEnabled());
        }
    }

    private void logCallEnd(LinphoneCall call) {
        DatabaseBackend db = DatabaseBackend.getInstance(this);
        // The row is looked up by the SIP call id; if none exists, nothing is written.
        CallLogEntry entry = db.getCallLogEntry(call.getCallLog().getCallId());
        if (entry != null) {
            // The end time comes from the app clock, and the duration from the core's call log.
            entry.endTime = QtmHelper.nowMillis();
            entry.duration = call.getCallLog().getCallDuration();
            db.updateCallLogEntry(entry);
        }
    }
}
