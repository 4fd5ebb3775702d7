package com.albeto.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.albeto.QtmHelper;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.services.QTMMessageService;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Owns the SIP core: creates it on the account file <filesDir>/.linphonerc, runs its main loop
 * every 20 ms on the main thread, keeps its network state in step with the device's and rings on
 * an incoming call.
 */
public final class CallManager extends LinphoneCoreListenerBase {
    private static final long ITERATE_INTERVAL_MS = 20;
    private static CallManager instance;
    /** The registrar holds the account: set by its answer, kept while a refresh (every screen's onResume) is on its way. */
    public static boolean registered;

    public LinphoneCore core;
    public Resources resources;
    public CallConfig config;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone ringtone;

    private final Runnable iterateTask = new Runnable() {
        @Override
        public void run() {
            if (core != null) {
                core.iterate();
                handler.postDelayed(this, ITERATE_INTERVAL_MS);
            }
        }
    };

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkReachability();
        }
    };

    private CallManager(Context context) {
        this.context = context.getApplicationContext();
        this.resources = this.context.getResources();
    }

    public static synchronized CallManager getInstance() {
        return instance;
    }

    /** The running core, or null when it is not started. */
    public static LinphoneCore getCore() {
        CallManager manager = instance;
        return manager != null ? manager.core : null;
    }

    public static boolean isCoreStarted() {
        return getCore() != null;
    }

    /** Creates the core if it is not running and starts its main loop. */
    public static synchronized void startCore(Context context) {
        if (instance == null) {
            instance = new CallManager(context);
        }
        if (instance.core == null) {
            instance.start();
        }
    }

    /** Brings a stopped core back, or brings a running one up to date with the network. */
    public static synchronized void resumeCore() {
        if (instance != null) {
            if (instance.core == null) {
                instance.start();
            } else {
                instance.updateNetworkReachability();
            }
        }
    }

    /** Sends the registrations of the accounts the core still has again. */
    public static void refreshCore() {
        LinphoneCore core = getCore();
        if (core != null) {
            core.refreshRegisters();
        }
    }

    public static synchronized void stopCore() {
        if (instance != null && instance.core != null) {
            instance.stop();
        }
    }

    /** False while a cellular call is going on. */
    public static boolean isReady() {
        CallManager manager = instance;
        if (manager == null) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /** True while a call rings or is being placed, not yet connected. */
    public static boolean isCallPending() {
        LinphoneCore core = getCore();
        if (core != null) {
            for (LinphoneCall call : core.getCalls()) {
                LinphoneCall.State state = call.getState();
                if (state == LinphoneCall.State.IncomingReceived || state == LinphoneCall.State.OutgoingInit
                        || state == LinphoneCall.State.OutgoingProgress || state == LinphoneCall.State.OutgoingRinging
                        || state == LinphoneCall.State.OutgoingEarlyMedia) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The logged-in user's chat account, or null when there is none (yet). */
    public static Account getCurrentAccount() {
        CallManager manager = instance;
        QTMMessageService service = QTMMessageService.getInstance();
        LoginProfile user = manager != null && service != null ? DatabaseBackend.getInstance(manager.context).getMultiUser() : null;
        return user != null ? QtmHelper.findContact(service, user) : null;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    /** Accepts the incoming call with these parameters; false when the core refuses. */
    public boolean startCall(LinphoneCall call, LinphoneCallParams params) {
        try {
            core.acceptCallWithParams(call, params);
            return true;
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** A volume key while ringing silences the ringtone. */
    public void handleVolumeKey() {
        stopRinging();
    }

    private void start() {
        try {
            core = LinphoneCoreFactory.instance().createLinphoneCore(this,
                    context.getFilesDir().getAbsolutePath() + "/.linphonerc", null, null, context);
        } catch (LinphoneCoreException e) {
            throw new RuntimeException(e);
        }
        config = CallConfig.getInstance();
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateNetworkReachability();
        handler.postDelayed(iterateTask, ITERATE_INTERVAL_MS);
    }

    private void stop() {
        handler.removeCallbacks(iterateTask);
        context.unregisterReceiver(networkReceiver);
        stopRinging();
        LinphoneCore stopped = core;
        core = null;
        registered = false;
        stopped.destroy();
    }

    private void updateNetworkReachability() {
        if (core != null) {
            core.setNetworkReachable(QtmHelper.getInstance(context).isNetworkConnected());
        }
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        if (state == LinphoneCall.State.IncomingReceived && lc.getCallsNb() == 1) {
            if (ringtone == null) {
                ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }
            if (ringtone != null) {
                ringtone.play();
            }
        } else if (state != LinphoneCall.State.IncomingReceived) {
            stopRinging();
        }
    }

    /**
     * Tells the screens the status they show (BaseActivity's statusReceiver): 2 when both the SIP
     * registration and the chat connection are up, 1 while either connects, else 0.
     */
    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
        if (state != LinphoneCore.RegistrationState.RegistrationProgress) {
            registered = state == LinphoneCore.RegistrationState.RegistrationOk;
        }
        QTMMessageService service = QTMMessageService.getInstance();
        int chat = QTMMessageService.getConnectionState(service == null || service.accounts.isEmpty() ? null : service.accounts.get(0), null);
        int sip = QTMMessageService.getSipRegistrationState(null);
        Intent intent = new Intent("com.albeto.messenger.ui.activity_xmpp.update_status");
        intent.putExtra("status", chat == 2 && sip == 2 ? 2 : chat == 1 || sip == 1 ? 1 : 0);
        context.sendBroadcast(intent);
    }

    private void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }
}
