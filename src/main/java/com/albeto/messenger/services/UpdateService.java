/*
 * Runs one update check at a time in the background: checkForUpdates starts an UpdateTask unless
 * one is still pending, doInBackground posts an encrypted, signed request, and when the decrypted
 * reply names a higher version_code it streams the APK to a file. onPostExecute then clears the
 * task slot and either starts installation or shows a toast. The task field is the shared state
 * that blocks overlapping checks, and stopDownloadReceiver cancels and clears it. The static
 * instance is set by create and read through getInstance and isCreated, all synchronized on the
 * class.
 */
package com.albeto.messenger.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.albeto.Constants;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.crypto.CryptoUtil;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.messenger.http.HttpRequest;
import com.albeto.messenger.ui.BaseActivity;
import com.albeto.messenger.utils.VersionUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the account API whether a newer build of the app exists, downloads its APK and hands it to
 * the installer. One instance per process; QTMMessageService keeps it as updateService.
 */
public class UpdateService {

    /**
     * Set only by create, and it may hold a service's existing updateService rather than a new
     * object.
     */
    private static UpdateService instance;

    private final Context context;
    /**
     * Read in onPostExecute when the task's context is not a BaseActivity: the installer intent is
     * started only while this is true, otherwise the downloaded file is just left in place.
     */
    public boolean inForeground = false;
    /**
     * Non-null while a check is pending; cleared in onPostExecute and in stopDownloadReceiver.
     */
    private UpdateTask task;

    public UpdateService(Context context) {
        // Keeps the application context when there is one, so this long-lived object does not hold
        // an activity; download writes into this context's directories.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized boolean isCreated() {
        return instance != null;
    }

    public static synchronized UpdateService create(Context context, LoginProfile account, QTMMessageService service) {
        // Reuses the service's updateService when it has one, so repeated calls with the same
        // service return the same object; the account argument is not used here.
        instance = service != null && service.updateService != null ? service.updateService : new UpdateService(context);
        return instance;
    }

    public static synchronized UpdateService getInstance() {
        return instance;
    }

    /**
     * silent is true for the background check (EventReceiver): then only a newer version is acted
     * on, and nothing is said otherwise.
     */
    public void checkForUpdates(Context context, LoginProfile account, boolean silent) {
        // A second call while a check is pending is ignored, together with its context and silent
        // flag.
        if (task != null) {
            return;
        }
        task = new UpdateTask(context, account, silent);
        task.execute();
    }

    public void prepareUpdate() {
        stopDownloadReceiver();
    }

    public void stopDownloadReceiver() {
        if (task != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the field must
            // be cleared here or checkForUpdates would stay blocked; download also polls
            // isCancelled between buffers.
            task.cancel(true);
            task = null;
        }
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A version code of 0 makes any server version_code above 0 count as newer.
            return 0;
        }
    }

    private final class UpdateTask extends AsyncTask<Void, Void, String> {

        final Context context;
        final LoginProfile account;
        final boolean silent;
        String message;
        /**
         * Stays server_unavailable until a 200 reply arrives, then becomes admin_support; it is
         * shown only when message is null and the check is not silent.
         */
        int messageRes = R.string.server_unavailable;

        UpdateTask(Context context, LoginProfile account, boolean silent) {
            this.context = context;
            this.account = account;
            this.silent = silent;
        }

        /**
         * Signed like the other account calls: "o" carries {"ip_address", "version_code",
         * "version_name"} encrypted with the account key. The answer's "data" decrypts to
         * {"error", "message", "version_code", "version_name", "url"}. Returns the downloaded APK
         * path when the server has a newer version_code, else null.
         */
        @Override
        protected String doInBackground(Void... voids) {
            try {
                QtmHelper helper = QtmHelper.getInstance(context);
                int versionCode = getVersionCode(context);
                HttpRequest httpRequest = new HttpRequest(Constants.rootPath + "check_update");
                httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
                // The HMAC of the account password is the session token that addSignedParams uses
                // to sign the encrypted payload.
                String sessionToken = helper.signHmac(account.password);
                JSONObject msgJson = new JSONObject();
                msgJson.put("ip_address", QtmHelper.getLocalIp());
                msgJson.put("version_code", versionCode);
                msgJson.put("version_name", VersionUtils.getVersionName(context));
                String data = CryptoUtil.encryptString(msgJson.toString(), account.encryptionKey);
                httpRequest.addParam("data", helper.addSignedParams(new JSONObject(), sessionToken, data).toString());
                httpRequest.execute(HttpRequest.Method.POST, context);
                // A "timeout" body is handled like a non-200 code: null is returned and messageRes
                // is still server_unavailable.
                if (httpRequest.responseCode != 200 || "timeout".equals(httpRequest.responseBody)) {
                    return null;
                }
                messageRes = R.string.admin_support;
                JSONObject dataObj = new JSONObject(httpRequest.responseBody);
                JSONObject r = new JSONObject(CryptoUtil.decryptString(dataObj.getString("data"), account.encryptionKey));
                if (r.getBoolean("error")) {
                    return null;
                }
                // Set before the version test, so a non-silent check that finds no newer build
                // toasts the server's message.
                message = r.getString("message");
                // For example, an installed 41 against a server 41 or 40 gives null, and a server
                // 42 goes on to download.
                if (r.getInt("version_code") <= versionCode) {
                    return null;
                }
                return download(r.getString("url"));
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing message makes onPostExecute fall back to messageRes, which is
                // server_unavailable or admin_support depending on how far the request got.
                message = null;
                return null;
            }
        }

        private String download(String url) throws Exception {
            // Falls back to internal storage when external storage is unavailable; the fixed file
            // name means each download overwrites the previous update.apk.
            File dir = UpdateService.this.context.getExternalFilesDir(null);
            if (dir == null) {
                dir = UpdateService.this.context.getFilesDir();
            }
            File apk = new File(dir, "update.apk");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                // A non-200 download clears message, so a non-silent check toasts admin_support.
                if (connection.getResponseCode() != 200) {
                    message = null;
                    return null;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(apk);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each read of up to 8192 bytes; returning here still runs
                        // both finally blocks, which close the streams and disconnect.
                        if (isCancelled()) {
                            return null;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            return apk.getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String apk) {
            // Cleared first, so a new check can start from this point whether or not an APK was
            // fetched.
            task = null;
            if (apk != null) {
                // An activity context installs through BaseActivity.installApk, while any other
                // context needs FLAG_ACTIVITY_NEW_TASK to start the installer.
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).installApk(apk);
                } else if (inForeground) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(apk)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else if (!silent) {
                // A server message takes priority over the fallback string resource.
                if (message != null) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
