/*
 * App-wide utilities built around a per-process helper tied to the application context. The helper
 * reads server settings and an encrypted key from the "QTM" shared preferences, derives
 * device-bound values (the device id, its SHA-256 hex hash and an HMAC signature) and checks
 * connectivity. Static helpers resolve content URIs to file paths, copy, open and delete files,
 * find a messaging account and trim strings. Several methods share mutable static fields in
 * Constants: openFile records the file that clearTempFile later deletes, and loadServerConfig
 * fills hosts, ports and the API root only once a successful-login flag is stored.
 */
package com.albeto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.albeto.messenger.R;
import com.albeto.messenger.crypto.CryptoUtil;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Attachment;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.persistence.MessageFileResolver;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.utils.BackgroundTask;
import com.albeto.messenger.utils.FileCopyCallback;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class QtmHelper {
    /**
     * Always holds the application context, so the helper never keeps an Activity alive.
     */
    private Context context;
    /**
     * Weakly held so the helper can be collected. getInstance recreates it on demand with whatever
     * context is passed at that time.
     */
    private static WeakReference<QtmHelper> instance;

    /**
     * Static synchronized and the inner class lock use the same monitor, so concurrent first calls
     * create only one helper.
     */
    public static synchronized QtmHelper getInstance(Context con) {
        QtmHelper qtmHelper;
        synchronized (QtmHelper.class) {
            // qtmHelper holds the helper from the one read or the creation, so it cannot be collected.
            if (instance == null) {
                instance = new WeakReference<>(qtmHelper = new QtmHelper(con));
            } else if ((qtmHelper = instance.get()) == null) {
                instance = new WeakReference<>(qtmHelper = new QtmHelper(con));
            }
        }
        return qtmHelper;
    }

    public final void showToast(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
    }

    public final void showServerUnavailable() {
        Toast.makeText(this.context, R.string.server_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * API 23 and above go through ContextCompat; older versions use the Resources lookup.
     */
    public static int getColor(Context context2, int id) {
        if (Build.VERSION.SDK_INT >= 23) {
            return ContextCompat.getColor(context2, id);
        }
        return context2.getResources().getColor(id);
    }

    private QtmHelper(Context context2) {
        this.context = context2.getApplicationContext();
    }

    /**
     * Deletes, on a background task, whatever Constants.downloadDir holds when the task runs. A
     * failed delete schedules another attempt by calling clearTempFile again, and this repeats
     * while the file exists and cannot be removed. A successful delete clears the field, so later
     * calls do nothing.
     */
    public static void clearTempFile() {
        if (Constants.downloadDir != null) {
            new BackgroundTask().execute(new Runnable() {
                public final void run() {
                    File file = Constants.downloadDir;
                    try {
                        if (file.exists()) {
                            if (!file.delete()) {
                                QtmHelper.clearTempFile();
                            } else {
                                Constants.downloadDir = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Resolves the account for name@chatDomain. In-memory accounts are checked first, then stored
     * accounts by bare JID. Returns null for an empty name or on any exception.
     */
    public static Account findContact(QTMMessageService mXmppConnectionService, LoginProfile profile) {
        DatabaseBackend databaseBackend = mXmppConnectionService != null ? mXmppConnectionService.databaseBackend : null;
        if (mXmppConnectionService != null && profile.username != null && !profile.username.isEmpty()) {
            // The profile username is given the current chat domain, for example "bob" becomes
            // "bob@" followed by Constants.chatDomain.
            String connectedAccountJid = withDomain(profile.username);
            Account account = null;
            try {
                Jid jid = Jid.parse(connectedAccountJid);
                if (jid != null) {
                    account = mXmppConnectionService.findAccountByJid(jid);
                }
                if (account != null) {
                    return account;
                }
                // The fallback scan compares bare JIDs, so resource parts are ignored on both
                // sides. A null jid makes this comparison throw, and the generic catch then turns
                // that into a null result.
                Iterator<Account> it = databaseBackend.getAccounts().iterator();
                while (it.hasNext()) {
                    Account candidate = it.next();
                    if (candidate.getJid().toBareJid().equals(jid.toBareJid())) {
                        return candidate;
                    }
                }
            } catch (AccountAddressException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Walks the interfaces in enumeration order and returns the first non-loopback address without
     * a colon, i.e. the first IPv4 address. No match or any exception gives an empty string.
     */
    public static String getLocalIp() {
        try {
            Iterator localIterator = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (localIterator.hasNext()) {
                Iterator localIterator2 = Collections.list(((NetworkInterface) localIterator.next()).getInetAddresses()).iterator();
                while (localIterator2.hasNext()) {
                    InetAddress localInetAddress = (InetAddress) localIterator2.next();
                    if (!localInetAddress.isLoopbackAddress()) {
                        String ip = localInetAddress.getHostAddress();
                        // Skip IPv6 addresses
                        if (ip.indexOf(':') < 0) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Document URIs (API 19+) carry ids of the form "type:rest", for example "primary:DCIM/a.jpg",
     * which maps to external storage + "/DCIM/a.jpg". Other URIs are resolved by scheme; unknown
     * schemes, and media documents that are not image, video or audio, give null.
     */
    public static String getPathFromUri(Context context2, Uri uri) {
        String s;
        Uri uri2;
        if (Build.VERSION.SDK_INT < 19 || !DocumentsContract.isDocumentUri(context2, uri)) {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                s = getDataColumn(context2, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                s = uri.getPath();
            } else {
                s = null;
            }
            return s;
        } else if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // A volume id other than "primary" gives null.
            String[] qj = DocumentsContract.getDocumentId(uri).split(":");
            if ("primary".equalsIgnoreCase(qj[0])) {
                return Environment.getExternalStorageDirectory() + "/" + qj[1];
            }
            return null;
        } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
            // Download documents carry a numeric id, which is appended to the public downloads
            // URI. A non-numeric id throws NumberFormatException out of this method.
            return getDataColumn(context2, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri)).longValue()), null, null);
        } else {
            if (!"com.android.providers.media.documents".equals(uri.getAuthority())) {
                return null;
            }
            String[] tempj = DocumentsContract.getDocumentId(uri).split(":");
            String type = tempj[0];
            if ("image".equals(type)) {
                uri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                uri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                uri2 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return null;
            }
            // The text after the colon is the media row id, which is matched against _id in the
            // chosen media table.
            return getDataColumn(context2, uri2, "_id=?", new String[]{tempj[1]});
        }
    }

    /**
     * Reads the _data column of the first matching row. No cursor or no rows gives null, and the
     * cursor is closed on every path.
     */
    private static String getDataColumn(Context context2, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = new String[]{"_data"};
        try {
            cursor = context2.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * An absent key returns the built-in default; only a stored value of 0 throws.
     */
    private int getPrefInt(String key) {
        int value = this.context.getSharedPreferences("QTM", 0).getInt(key, 6004);
        if (value != 0) {
            return value;
        }
        throw new RuntimeException("Host name can not be null or blank");
    }

    /**
     * An absent key throws rather than returning null, so callers never receive null.
     */
    private String getPrefString(String key) {
        String value = this.context.getSharedPreferences("QTM", 0).getString(key, null);
        if (value != null) {
            return value;
        }
        throw new RuntimeException("Value can not be null");
    }

    public static boolean isLoginSuccessful() {
        return AppController.getInstance().getSharedPreferences("QTM", 0).getBoolean("is_login_successful", false);
    }

    /**
     * Gives the same value as System.currentTimeMillis(); the Timestamp wrapper does not change
     * it.
     */
    public static long nowMillis() {
        return new Timestamp(System.currentTimeMillis()).getTime();
    }

    /**
     * Produces upper-case hex padded to twice the byte count, so leading zero bytes survive.
     * Example: {0x00, 0x1F} becomes 31, formatted with "%04X" as "001F".
     */
    private static String bytesToHex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + 'X', new Object[]{new BigInteger(1, bytes)});
    }

    /**
     * SHA-256 of the device id's default-charset bytes, returned as 64 upper-case hex characters.
     */
    private String getDeviceHash() throws Exception {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.reset();
        String what = bytesToHex(digest.digest(getDeviceId().getBytes()));
        if (what != null && !what.isEmpty()) {
            return what;
        }
        throw new Exception("value is null");
    }

    /**
     * API 16 and above finish every activity in the task affinity; older versions finish only this
     * activity.
     */
    public static void finishActivity(Activity context2) {
        if (Build.VERSION.SDK_INT >= 16) {
            context2.finishAffinity();
        } else {
            context2.finish();
        }
    }

    /**
     * Returns the app-private "files" directory, created if it is absent, with a trailing
     * separator. The external-storage path is used only if that lookup throws.
     */
    public final String getImagesDir() {
        String str;
        try {
            File imageDir = this.context.getDir("files", 0);
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            str = new StringBuilder(String.valueOf(imageDir.getAbsolutePath())).append(File.separator).toString();
        } catch (Exception e) {
            str = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory())).append(File.separator).append("QTConnect/Images").append(File.separator).toString();
        }
        return str;
    }

    /**
     * Uses the same private directory as getImagesDir; only the fallback subfolder differs.
     */
    public final String getFilesDir() {
        String str;
        try {
            File filesDir = this.context.getDir("files", 0);
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
            str = new StringBuilder(String.valueOf(filesDir.getAbsolutePath())).append(File.separator).toString();
        } catch (Exception e) {
            str = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory())).append(File.separator).append("QTConnect/Files").append(File.separator).toString();
        }
        return str;
    }

    /**
     * Adds three fields to the given object and returns that same object: "e" is the device id
     * encrypted by CryptoUtil with str, "d" is the device hash and "o" is str2. It throws if the
     * hash cannot be produced.
     */
    public final JSONObject addSignedParams(JSONObject jsonObject, String str, String str2) throws Exception {
        String deviceId = getDeviceId();
        String deviceHash = getDeviceHash();
        jsonObject.put("e", CryptoUtil.encrypt(deviceId, str));
        jsonObject.put("d", deviceHash);
        jsonObject.put("o", str2);
        return jsonObject;
    }

    /**
     * HMAC-SHA256 keyed with the device id bytes. The 64-character hex result is cut to its first
     * 32 characters, which are the first 16 bytes of the MAC.
     */
    public final String signHmac(String str) throws Exception {
        Mac instance = Mac.getInstance("HmacSHA256");
        instance.init(new SecretKeySpec(getDeviceId().getBytes(), "HmacSHA256"));
        String signature = bytesToHex(instance.doFinal(str.getBytes()));
        if (signature == null || signature.isEmpty()) {
            throw new Exception("value is null");
        }
        return signature.substring(0, 32);
    }

    /**
     * Runs only after the successful-login flag is stored. Each Constants field is loaded from
     * preferences only when it is empty or zero, so values already set in memory take precedence.
     * A missing string key, or a stored port of 0, throws.
     */
    public final void loadServerConfig() {
        boolean isEmpty;
        boolean z = false;
        if (this.context.getSharedPreferences("QTM", 0).getBoolean("is_login_successful", false)) {
            if (!isNotEmpty(Constants.chatDomain)) {
                Constants.chatDomain = getPrefString("x3_hostname");
            }
            // z, and isEmpty below, are true when the port is already non-zero, which skips the
            // preference read.
            if (Constants.chatPort != 0) {
                z = true;
            }
            if (!z) {
                Constants.chatPort = getPrefInt("x3_port");
            }
            if (!isNotEmpty(Constants.voipDomain)) {
                Constants.voipDomain = getPrefString("x2_hostname");
            }
            if (Constants.voipPort == 0) {
                isEmpty = false;
            } else {
                isEmpty = true;
            }
            if (!isEmpty) {
                Constants.voipPort = getPrefInt("x2_port");
            }
            if (!isNotEmpty(Constants.rootPath)) {
                Constants.rootPath = getPrefString("common_api");
            }
        }
    }

    /**
     * Decrypts the stored key with the device id left-padded with zeros to at least 16 characters;
     * for example, "12345" becomes "0000000000012345". The result is stored as
     * DatabaseBackend.databaseKey and returned. An empty stored key, an empty decryption result or
     * any exception kills the process and then throws.
     */
    public final String loadEncryptionKey() {
        String str = this.context.getSharedPreferences("QTM", 0).getString("qtm_key", "");
        if (str.isEmpty()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            throw new RuntimeException("Value can not be null");
        }
        try {
            String deviceId = getDeviceId();
            // Left-pad the device id to at least 16 characters
            while (true) {
                if (deviceId.length() >= 16) {
                    break;
                }
                deviceId = "0" + deviceId;
            }
            String decrypt = CryptoUtil.decrypt(str, deviceId);
            if (decrypt.isEmpty()) {
                android.os.Process.killProcess(android.os.Process.myPid());
                throw new RuntimeException("Value can not be null");
            }
            DatabaseBackend.databaseKey = decrypt;
            return decrypt;
        } catch (Exception e) {
            android.os.Process.killProcess(android.os.Process.myPid());
            throw new RuntimeException("Value can not be null");
        }
    }

    /**
     * Prefers the telephony device id and falls back to the secure Android id when that is null.
     * The result keys the hash, the HMAC and the key decryption above, so changing it changes all
     * three.
     */
    public final String getDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
        String deviceId = telephonyManager.getDeviceId() != null ? telephonyManager.getDeviceId() : Settings.Secure.getString(this.context.getContentResolver(), "android_id");
        // An all-zero IMEI is replaced by a fixed id
        return deviceId.equals("000000000000000") ? "8888888802" : deviceId;
    }

    public static void openFile(Context context2, Attachment file, File myFile) {
        Constants.downloadDir = myFile;
        Intent myIntent = new Intent("android.intent.action.VIEW");
        File file2 = myFile.getParentFile();
        if (!file2.canExecute() || !file2.setExecutable(true, false)) {
            myFile.setReadable(true, false);
        } else {
            myFile.setReadable(true, false);
        }
        String mime = file.getMimeType();
        if (mime == null) {
            mime = "*/*";
        }
        myIntent.setDataAndType(Uri.fromFile(myFile), mime);
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (context2.getPackageManager().queryIntentActivities(myIntent, 0).size() == 0) {
            myIntent.setDataAndType(Uri.fromFile(myFile), "*/*");
        }
        try {
            context2.startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context2, R.string.no_application_found_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1, then reports success through
     * callback.onCopied. Any exception reports onError instead. The finally block closes both
     * streams again, which covers the failure paths.
     */
    public static void copyFile(Attachment fromFile, File toFile, FileCopyCallback callback) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(fromFile);
            fos = new FileOutputStream(toFile);
            byte[] buffer = new byte[1024];
            while (true) {
                int length = fis.read(buffer);
                if (length > 0) {
                    fos.write(buffer, 0, length);
                } else {
                    break;
                }
            }
            fis.close();
            fos.close();
            callback.onCopied(fromFile, toFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onError();
        } catch (IOException e2) {
            e2.printStackTrace();
            callback.onError();
        } catch (Exception e3) {
            e3.printStackTrace();
            callback.onError();
        } finally {
            MessageFileResolver.closeQuietly(fis);
            MessageFileResolver.closeQuietly(fos);
        }
    }

    /**
     * Depth-first: children are removed before their directory, because delete fails on a
     * non-empty directory. The results of each delete are ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Returns true if the process could be started. It is destroyed right away in finally, so the
     * result says nothing about the command's output or exit code.
     */
    public static boolean execCommand(String command) {
        Process process = null;
        boolean success;
        try {
            process = Runtime.getRuntime().exec(command);
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return success;
    }

    /**
     * Formats local time with hyphens in the time fields as well, so the string contains no
     * colons.
     */
    public static String getTimestampString() {
        return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
    }

    /**
     * Appends the current Constants.chatDomain; a null domain produces "name@null".
     */
    public static String withDomain(String myString) {
        return myString + '@' + Constants.chatDomain;
    }

    /**
     * Sets the window to keep the keyboard hidden, then hides it for the focused view if one
     * exists.
     */
    public static void hideKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    /**
     * Cuts at the last '@', so "a@b@c" gives "a@b". With no '@', lastIndexOf returns -1, substring
     * throws and the input is returned unchanged.
     */
    public static String stripDomain(String str) {
        try {
            return str.substring(0, str.lastIndexOf("@"));
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * Returns the text after the last '.', so "a.tar.gz" gives "gz". With no dot the index becomes
     * 0 and the whole string is returned.
     */
    public static String lastSegment(String file) {
        return file.substring(file.lastIndexOf(".") + 1, file.length());
    }

    /**
     * Checks network types 0 and then 1 (ConnectivityManager's mobile and Wi-Fi types) and returns
     * true if either is connected.
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService("connectivity");
        if (cm.getNetworkInfo(0) == null || cm.getNetworkInfo(0).getState() != NetworkInfo.State.CONNECTED) {
            return cm.getNetworkInfo(1) != null && cm.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED;
        }
        return true;
    }
}
