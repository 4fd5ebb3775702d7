/*
 * Ties the SIP core's life to the service's. onCreate prepares the notification channel and a tap
 * intent for launchActivityClass, starts the core, registers for screen on and off broadcasts, and
 * only then publishes the instance. onDestroy undoes these steps in reverse. The service is
 * sticky, and missed calls share one notification slot.
 */
package com.albeto.voip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.albeto.messenger.R;
import com.albeto.messenger.ui.SplashActivity;

/**
 * The call service: while it lives, the SIP core runs. It starts the core, follows the screen for
 * the SIP keep-alive (ScreenStateReceiver) and shows the missed-call notification.
 */
public final class QTMCallService extends Service {
    /**
     * A fixed id, so each missed-call notification replaces the last one and onDestroy can cancel
     * it.
     */
    private static final int MISSED_CALL_NOTIFICATION_ID = 3;
    private static final String CHANNEL_ID = "calls";
    private static QTMCallService instance;

    public NotificationManager notificationManager;
    public PendingIntent contentIntent;
    /**
     * Read only when contentIntent is built in onCreate, so changing it afterwards does not change
     * where a tap leads.
     */
    public Class<?> launchActivityClass = SplashActivity.class;
    public Notification notification;
    private ScreenStateReceiver screenStateReceiver;

    /** True once the service is created and its SIP core runs. */
    public static boolean isRunning() {
        return instance != null && CallManager.isCoreStarted();
    }

    public static QTMCallService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from API 26 on. The builder in showNotification uses the same id on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.missed_call), NotificationManager.IMPORTANCE_DEFAULT));
        }
        contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, launchActivityClass), PendingIntent.FLAG_UPDATE_CURRENT);
        CallManager.startCore(this);
        screenStateReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, filter);
        // Published last, so isRunning stays false until the core is started and the receiver
        // registered.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: after the system kills the service it recreates it, and onCreate starts the core
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so isRunning reports false while teardown is under way.
        instance = null;
        unregisterReceiver(screenStateReceiver);
        notificationManager.cancel(MISSED_CALL_NOTIFICATION_ID);
        CallManager.stopCore();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Shows (or replaces) the missed-call notification with this text; a tap opens the app. */
    @SuppressWarnings("deprecation")
    public void showNotification(String body) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        notification = builder.setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle(getString(R.string.missed_call))
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(MISSED_CALL_NOTIFICATION_ID, notification);
    }
}
