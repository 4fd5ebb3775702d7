/*
 * Handles incoming broadcasts by bringing up the app's background work. It loads the SQLCipher
 * native libraries and the server config, then starts the message and call services if they are
 * not running. On boot it copies a login-on-start preference into the login flag, and when
 * QtmHelper.execCommand("su") returns true it shows a notice and deletes the app's private data
 * folders. It also sends the message service another start whenever a stored key and encryption
 * key lead to an account, and a CHECK_FOR_UPDATE action runs an update check through a shared
 * UpdateService.
 */
package com.albeto.messenger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.albeto.QtmHelper;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.voip.QTMCallService;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The SQLCipher native libraries have to be loaded before any encrypted database access,
        // such as the getMultiUser lookup further down.
        SQLiteDatabase.loadLibs(context);
        QtmHelper.getInstance(context).loadServerConfig();

        // Services are started only when not already running; the message service receives the broadcast's
        // own action.
        if (!QTMMessageService.isRunning()) {
            final Intent i = new Intent(context, QTMMessageService.class);
            i.setAction(intent.getAction());
            context.startService(i);
        }

        if (!QTMCallService.isRunning()) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClass(context, QTMCallService.class);
            context.startService(i);

        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            SharedPreferences sharedPreferences = context.getSharedPreferences("QTM", Context.MODE_PRIVATE);
            // Flags are stored as strings and a missing value reads as "false", so only the exact
            // value "true" sets ask_login.
            if (sharedPreferences.getString("ask_login_on_device_started", "false").equals("true")) {
                sharedPreferences.edit().putString("ask_login", "true").apply();
            }

            // On a rooted device, wipe the app's private data directories.
            if (QtmHelper.execCommand("su")) {
                QtmHelper.getInstance(context).showToast("Sorry!!! Your device is rooted. This application is not allowed to run on rooted devices for security. Please contact admin for support.");

                QtmHelper.getInstance(context);
                String packageName = context.getPackageName();
                // These paths are built by hand from the package name under /data/data, one File
                // per private folder.
                File androidKeyStoreDir = new File("/data/data/" + packageName + "/app_KeyStore");
                File androidCacheDir = new File("/data/data/" + packageName + "/cache");
                File androidCodeCache = new File("/data/data/" + packageName + "/code_cache");
                File androidDBDir = new File("/data/data/" + packageName + "/databases");
                File androidFilesDir = new File("/data/data/" + packageName + "/files");
                File androidLibDir = new File("/data/data/" + packageName + "/lib");
                File androidSharePrefDir = new File("/data/data/" + packageName + "/shared_prefs");
                QtmHelper.deleteRecursive(androidKeyStoreDir);
                QtmHelper.deleteRecursive(androidCacheDir);
                QtmHelper.deleteRecursive(androidCodeCache);
                QtmHelper.deleteRecursive(androidDBDir);
                QtmHelper.deleteRecursive(androidFilesDir);
                QtmHelper.deleteRecursive(androidLibDir);
                QtmHelper.deleteRecursive(androidSharePrefDir);
            }

        }

        LoginProfile AccountID;
        // A second start intent for the message service. A null action becomes "other", so the
        // service always receives an action.
        Intent i = new Intent(context, QTMMessageService.class);
        if (intent.getAction() != null) {
            i.setAction(intent.getAction());
        } else {
            i.setAction("other");
        }

        // An account is looked up only when both the stored qtm_key and the loaded encryption key
        // are non-empty. Otherwise AccountID stays null, and both the start below and the update
        // check are skipped.
        if (context.getSharedPreferences("QTM", Context.MODE_PRIVATE).getString("qtm_key", "").isEmpty() || QtmHelper.getInstance(context).loadEncryptionKey().isEmpty()) {
            AccountID = null;
        } else {
            AccountID = DatabaseBackend.getInstance(context).getMultiUser();
        }

        if (AccountID != null) {
            // This start does not check isRunning, so a service that is already running gets the
            // action again through onStartCommand.
            context.startService(i);
        }

        if ("SERVICE_RESTART".equals(intent.getAction())) {
            new StringBuilder().append("EventReceiver Action: ").append(intent.getAction());
            QtmHelper.getTimestampString();
        } else if ("CHECK_FOR_UPDATE".equals(intent.getAction())) {
            Log.d("EventReceiver", "onReceive: " + intent.getAction());
            // The check needs both an account and a live message service instance. The first check
            // creates the UpdateService singleton with them, and later checks reuse it with the
            // same arguments.
            if (AccountID != null && QTMMessageService.getInstance() != null) {
                if (!com.albeto.messenger.services.UpdateService.isCreated()) {
                    UpdateService updateService = com.albeto.messenger.services.UpdateService.create(context, AccountID, QTMMessageService.getInstance());
                    updateService.checkForUpdates(context, AccountID, true);
                } else {
                    com.albeto.messenger.services.UpdateService.getInstance().checkForUpdates(context, AccountID, true);
                }
            }
        }
    }

}
