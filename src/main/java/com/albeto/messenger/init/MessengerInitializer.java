package com.albeto.messenger.init;

import android.content.Context;
import android.content.Intent;

import com.albeto.QtmHelper;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.voip.QTMCallService;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Process-wide set-up: at the application's start, and again once the message service is bound.
 */
public final class MessengerInitializer {
    private MessengerInitializer() {
    }

    /**
     * Loads the encrypted database's libraries and, after a login, the stored server endpoints,
     * then starts the call service (which starts the SIP core).
     */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        SQLiteDatabase.loadLibs(app);
        QtmHelper.getInstance(app).loadServerConfig();
        if (!QTMCallService.isRunning()) {
            app.startService(new Intent(Intent.ACTION_MAIN).setClass(app, QTMCallService.class));
        }
    }

    /** The same, from a screen whose message service is bound: the call side follows the chat side. */
    public static void initialize(Context context, QTMMessageService service) {
        initialize(context);
    }
}
