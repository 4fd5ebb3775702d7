/*
 * Shows the incoming-call screen and lets the user accept or decline the ringing Linphone call.
 * onResume registers a core listener and takes the first call in IncomingReceived state as
 * currentCall, finishing at once if there is none. Accepting asks for RECORD_AUDIO where needed,
 * records the call as answered, starts it through CallManager and hands over to CallActivity.
 * Declining records a missed call and terminates all calls. The static instance exposes the live
 * screen to other code until onDestroy clears it, and the listener stays registered only between
 * onResume and onPause.
 */
package com.albeto.voip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.entities.CallLogEntry;

import net.sqlcipher.database.SQLiteDatabase;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.Reason;

public class CallIncomingActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Request code passed to requestPermissions; the result arrives in onRequestPermissionsResult.
	 */
	private static final int RECORD_AUDIO_PERMISSION = 204;
	public DatabaseBackend callLogStore;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	private TextView contactName, contactNumber;
	private ImageView contactPicture;
	private ImageView acceptButton;
	private ImageView declineButton;
	private LinphoneCall currentCall;
	private String callerName;
	private LinphoneCoreListenerBase callListener;
	private boolean screenOn;
	private LinearLayout acceptUnlockLayout, declineUnlockLayout;
	/**
	 * Set in onCreate and onResume and cleared in onDestroy, so isRunning reports whether a screen
	 * exists.
	 */
	private static CallIncomingActivity instance;

	public static CallIncomingActivity getInstance() {
		return instance;
	}

	public static boolean isRunning() {
		return instance != null;
	}

	private void acceptCall() {
		boolean permissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				String[] permissions = {Manifest.permission.RECORD_AUDIO};
				this.requestPermissions(permissions, RECORD_AUDIO_PERMISSION);
				permissionGranted = false;
			}
		}
		// While the permission request is pending nothing is done; onRequestPermissionsResult
		// calls acceptCall again once the permission is granted.
		if (permissionGranted) {
			DatabaseBackend db = DatabaseBackend.getInstance(this);
			new StringBuilder().append("callState: ").append(currentCall.getCallLog().getCallId());
			QtmHelper.getTimestampString();
			// An entry already stored under this call id is updated in place rather than logged a
			// second time.
			CallLogEntry tmp2 = db.getCallLogEntry(currentCall.getCallLog().getCallId());
			if (tmp2 == null) {
				logCall(CallLogEntry.STATUS_ANSWERED);
			} else {
				tmp2.status = CallLogEntry.STATUS_ANSWERED;
				db.updateCallLogEntry(tmp2);
			}

			LinphoneCallParams params = CallManager.getCore().createCallParams(currentCall);
			// Off Wi-Fi, isOnWifi is false, so low-bandwidth mode is enabled for the accepted
			// call.
			boolean lowBandwidth = !AddressUtils.isOnWifi(QTMCallService.getInstance().getApplicationContext());
			if (params != null) {
				params.enableLowBandwidth(lowBandwidth);
			} else {
				QtmHelper.getTimestampString();
			}
			// Short-circuit evaluation means startCall is never reached with null params, and that
			// case shows the same toast as a failed start.
			if (params == null || !CallManager.getInstance().startCall(currentCall, params)) {
				Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, CallActivity.class);
				intent.putExtra("VideoEnabled", false);
				intent.putExtra("username", callerName);
				CallIncomingActivity.this.startActivity(intent);
				CallIncomingActivity.this.finish();
			}
		}
	}

	public final void declineCall() {
		new StringBuilder().append("CallId ").append(currentCall.getCallLog().getCallId());
		QtmHelper.getTimestampString();
		// Uses callLogStore, which onResume assigns, so this relies on onResume having run first.
		CallLogEntry tmp2 = callLogStore.getCallLogEntry(currentCall.getCallLog().getCallId());
		if (tmp2 == null) {
			logCall(CallLogEntry.STATUS_MISSED);
		} else {
			tmp2.status = CallLogEntry.STATUS_MISSED;
			callLogStore.updateCallLogEntry(tmp2);
		}

		CallManager.getCore().terminateAllCalls();
		CallIncomingActivity.this.finish();
	}

	/**
	 * Waits 500 ms on the main thread before closing the screen.
	 */
	public final void finishDelayed() {
		new Handler().postDelayed(new Runnable() {
			public final void run() {
				CallIncomingActivity.this.finish();
			}
		}, 500);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the caller's details out of screenshots and the recent-apps preview.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.call_incoming);

		contactName = (TextView) findViewById(R.id.contact_name);

		contactNumber = (TextView) findViewById(R.id.contact_number);

		contactPicture = (ImageView) findViewById(R.id.contact_picture);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// isInteractive needs API 20; older devices fall back to isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			screenOn = powerManager.isInteractive();
		} else {
			screenOn = powerManager.isScreenOn();
		}
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		acceptUnlockLayout = (LinearLayout) findViewById(R.id.acceptUnlock);
		declineUnlockLayout = (LinearLayout) findViewById(R.id.declineUnlock);

		acceptButton = (ImageView) findViewById(R.id.accept);
		declineButton = (ImageView) findViewById(R.id.decline);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				if (CallManager.isReady()) acceptCall();
				else
					Toast.makeText(CallIncomingActivity.this, R.string.gms_call_running, Toast.LENGTH_SHORT).show();
			}
		});

		declineButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				CallIncomingActivity.this.declineCall();
			}
		});

		callListener = new LinphoneCoreListenerBase() {

			@Override
			public void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) {
				// Compared by reference, so only the end of the call this screen shows closes it.
				if (call == currentCall && LinphoneCall.State.CallEnd == state) {
					core.clearCallLogs();
					finishDelayed();
				}
				int count;
				// Fires once no calls remain and an unanswered call is released. With 3 missed
				// calls, "%i" in the notification body becomes "3"; with one, the caller's name is
				// shown instead.
				if (CallManager.getCore().getCallsNb() == 0 && state == LinphoneCall.State.CallReleased && message != null) {
					if (call.getErrorInfo().getReason() == Reason.NotAnswered) {
						count = callLogStore.countMissedCalls();
						if (count > 1) {
							final String message2 =
									getString(R.string.missed_calls_notif_body).replace("%i", String.valueOf(count));
							QTMCallService.getInstance().showNotification(message2);
						} else {
							QTMCallService.getInstance().showNotification(callerName);
						}
						finishDelayed();
					}
				}

				// While another call is active, a further incoming call is declined.
				if (state == LinphoneCall.State.IncomingReceived && CallManager.getCore().getCallsNb() > 1) {
					core.declineCall(call, Reason.Busy);
				} else {
					if (state == LinphoneCall.State.StreamsRunning) {
						// Re-applies the core's current speaker setting once media streams are
						// running.
						CallManager.getCore().enableSpeaker(CallManager.getCore().isSpeakerEnabled());
					}
				}
			}

		};

		instance = this;
		// ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is only taken when the screen was
		// off at creation, and onDestroy releases it if held.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "QtmWakeLock");
		if (!screenOn) {
			wakeLock.acquire();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		// Tells other components that the call logs changed, so they can refresh.
		sendBroadcast(new Intent().setAction("com.albeto.UPDATE_LOGS"));
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result;

		// Back or Home while a call is pending hangs up every call and closes the screen. Volume
		// keys are consumed and routed to CallManager, and all other keys get default handling.
		if (CallManager.isCallPending() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
			CallManager.getCore().terminateAllCalls();
			finish();
			result = super.onKeyDown(keyCode, event);
		} else if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
			result = super.onKeyDown(keyCode, event);
		} else {
			CallManager.getInstance().handleVolumeKey();
			result = true;
		}
		return result;
	}

	@Override
	public void onPause() {
		LinphoneCore core = CallManager.getCore();
		if (core != null) {
			// Removed here and re-added in onResume, so call events only reach this screen while
			// it is in the foreground.
			core.removeListener(callListener);
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// An empty result array, as when the request is cancelled, counts as a denial and declines
		// the call.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			acceptCall();
		} else {
			declineCall();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		LinphoneCore core = CallManager.getCore();
		if (core != null) {
			core.addListener(callListener);
		}
		// The SQLCipher native libraries are loaded before the database backend is fetched.
		SQLiteDatabase.loadLibs(getApplicationContext());
		callLogStore = DatabaseBackend.getInstance(this);
		if (CallManager.getCore() != null) {
			// The first IncomingReceived call wins. If none is found, currentCall keeps any value
			// set by an earlier resume and is null only on the first one.
			for (LinphoneCall call : AddressUtils.getCalls(CallManager.getCore())) {
				if (LinphoneCall.State.IncomingReceived == call.getState()) {
					currentCall = call;
					break;
				}
			}
		}
		if (currentCall == null) {
			QtmHelper.getTimestampString();
			finish();
		} else {
			String remoteAddress = currentCall.getRemoteAddress().asString();
			String _username = AddressUtils.getDisplayName(
					AddressUtils.getUsername(remoteAddress));

			callerName = callLogStore.getServerName(_username);
			// When the server name lookup is empty, the raw username from the remote address is
			// shown instead of the display-name form used for the lookup.
			callerName = TextUtils.isEmpty(callerName) ? AddressUtils.getUsername(remoteAddress) : callerName;
			contactName.setText(callerName);
			contactNumber.setText("");
			contactNumber.setVisibility(View.GONE);

		}
	}

	private void logCall(int status) {
		String _username = AddressUtils.getUsername(currentCall.getRemoteAddress().asString());
		String contactId = callLogStore.getServerName(_username);
		// Stores the server name as the contact id when one is known; otherwise the username is
		// stored in both fields.
		contactId = TextUtils.isEmpty(contactId) ? _username : contactId;
		CallLogEntry tmp = new CallLogEntry(
				currentCall.getCallLog().getCallId(),
				_username,
				contactId,
				CallLogEntry.DIRECTION_INCOMING,
				QtmHelper.nowMillis(),
				status);
		callLogStore.saveCallLogEntry(tmp);
	}
}
