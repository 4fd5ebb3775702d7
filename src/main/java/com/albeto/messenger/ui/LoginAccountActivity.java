package com.albeto.messenger.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albeto.AppController;
import com.albeto.CallUtils;
import com.albeto.Constants;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.crypto.CryptoUtil;
import com.albeto.messenger.http.HttpRequest;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.ContentRecord;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.voip.CallConfig;
import com.albeto.voip.CallManager;

import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Declares its own currentAccount field with the same name as the inherited one; the code reads
 * the inherited value through LoginAccountActivity.super.currentAccount and copies it into this
 * field at several points, so the two can differ until such a copy runs.
 */
public class LoginAccountActivity extends BaseActivity implements QTMMessageService.ServiceListener {
    /**
     * Guards the hand-off to the conversation screen: updateLoginUi schedules it only while this
     * is false, and scheduleRetry sets it to true at once.
     */
    private boolean loggedIn;
    private ProgressDialog registerDialog;
    private TextView statusText;
    private EditText passwordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button cancelButton;
    private Button settingsButton;
    private Button saveButton;
    private EditText domainInput;
    private EditText portInput;
    /**
     * Counts local password mismatches for this activity instance; recordFailedLogin compares it
     * with maxFailedAttempts using a strict greater-than.
     */
    private int failedAttempts = 0;
    /**
     * Incremented each time the delayed hand-off of action type 2 runs.
     */
    private int pendingRetries = 0;
    /**
     * SIP address returned by CallUtils.createAddress; the registration listener compares its
     * string form with the proxy's address, so it ignores events for any other proxy.
     */
    private LinphoneAddress sipAddress;
    /**
     * Cleared just before createAddress is called and set once an address exists; registration
     * events are handled only while this is true.
     */
    private boolean registering = false;
    /**
     * When true, it suppresses the registration progress dialog and makes the registration
     * listener ignore all events.
     */
    private boolean registrationCancelled = false;
    /**
     * Created in onStart, attached to the SIP core in onResume and detached in onPause, onStop and
     * onDestroy.
     */
    private LinphoneCoreListenerBase coreListener;
    private ProgressDialog authDialog;
    /**
     * Plain new password held between validation and the server's confirmation; only
     * ChangePasswordTask's success path copies it into password and accountConfig.password.
     */
    private String pendingPassword = "";
    /**
     * Kept so that onDestroy can cancel the running authentication request.
     */
    private AuthenticateTask authTask;
    /**
     * Kept so that onDestroy can cancel the running password-change request.
     */
    private ChangePasswordTask passwordTask;
    private LinearLayout changePasswordLayout;
    private LinearLayout domainLayout;
    private LinearLayout passwordLayout;
    /**
     * A new Handler is created on every scheduleRetry call; onDestroy clears the callbacks queued
     * on the most recent one.
     */
    private Handler retryHandler;
    /**
     * Incremented each time the delayed hand-off of action type 1 runs.
     */
    private int connectingRetries = 0;
    private Handler mainHandler = new Handler();
    private DatabaseBackend dbHelper;
    private boolean loadingPersistence = false;
    /**
     * New password encrypted with accountConfig.encryptionKey; it is sent as epassword2 and
     * becomes encryptedPassword after the server accepts the change. If encryption throws, the
     * field keeps its earlier value, which stays empty until a first success.
     */
    private String newEncryptedPassword = "";
    /**
     * Closes the screen without saving anything.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            LoginAccountActivity.this.finish();
        }
    };
    /**
     * With the default of 5, attempts one to five only count; the sixth failure and each one after
     * it send a block request.
     */
    private int maxFailedAttempts = 5;
    private boolean reconnecting = false;
    private Account currentAccount = null;
    /**
     * Opens DomainActivity on top of this screen; this screen stays on the back stack.
     */
    private final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            LoginAccountActivity.this.startActivity(new Intent(LoginAccountActivity.this, DomainActivity.class));
        }
    };
    /**
     * The save button's tag, not its label, selects the action: the login string runs the login
     * checks, the change-password string runs the new-password checks, and any other tag does
     * nothing.
     */
    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            Object tag = v.getTag();
            if (tag.equals(LoginAccountActivity.this.getResources().getString(R.string.login))) {
                // After an earlier successful login the domain inputs are hidden, so the endpoints
                // already held in Constants are used unchanged.
                if (QtmHelper.isLoginSuccessful()) {
                    LoginAccountActivity.this.attemptLogin();
                } else {
                    String domainValue = LoginAccountActivity.this.domainInput.getText().toString().trim();
                    String portValue = LoginAccountActivity.this.portInput.getText().toString().trim();
                    if (domainValue.isEmpty()) {
                        LoginAccountActivity.this.domainInput.setError("Invalid");
                    } else if (portValue.isEmpty()) {
                        LoginAccountActivity.this.portInput.setError("Invalid");
                    } else {
                        // The domain is stored in Constants before the port is parsed, so a bad
                        // port still leaves the new domain in place, while rootPath keeps its old
                        // value.
                        Constants.apiDomain = domainValue;
                        try {
                            // parseInt accepts any int, including values such as -1 or 70000 that
                            // are not valid ports; text such as "99999999999" overflows int and
                            // ends up in the "Invalid" error below.
                            Constants.apiPort = Integer.parseInt(portValue);
                        } catch (NumberFormatException e) {
                            LoginAccountActivity.this.portInput.setError("Invalid");
                            return;
                        }
                        // Endpoint names such as authenticate_device, change_password and block
                        // are appended directly to this base, which therefore has to end in a
                        // slash.
                        Constants.rootPath = "https://" + Constants.apiDomain + ":" + Constants.apiPort + "/qtm/v3/mobile/index_new.php/";
                        LoginAccountActivity.this.attemptLogin();
                    }
                }
            } else if (tag.equals(LoginAccountActivity.this.getResources().getString(R.string.change_password))) {
                // The checks below run in order and stop at the first failure, which is shown on
                // the field concerned and given focus.
                String newPassword = LoginAccountActivity.this.newPasswordInput.getText().toString();
                String confirmPassword = LoginAccountActivity.this.confirmPasswordInput.getText().toString();
                if (newPassword.isEmpty()) {
                    LoginAccountActivity.this.newPasswordInput.setError(LoginAccountActivity.this.getString(R.string.password_should_not_be_empty));
                    LoginAccountActivity.this.newPasswordInput.requestFocus();
                } else if (newPassword.equals(LoginAccountActivity.this.password)) {
                    LoginAccountActivity.this.newPasswordInput.setError(LoginAccountActivity.this.getString(R.string.password_same_as_current));
                    LoginAccountActivity.this.newPasswordInput.requestFocus();
                } else if (newPassword.length() < 5) {
                    LoginAccountActivity.this.newPasswordInput.setError(LoginAccountActivity.this.getString(R.string.password_length_min));
                    LoginAccountActivity.this.newPasswordInput.requestFocus();
                } else if (newPassword.length() > 10) {
                    LoginAccountActivity.this.newPasswordInput.setError(LoginAccountActivity.this.getString(R.string.password_length_max));
                    LoginAccountActivity.this.newPasswordInput.requestFocus();
                } else if (confirmPassword.length() == 0) {
                    LoginAccountActivity.this.confirmPasswordInput.setError(LoginAccountActivity.this.getString(R.string.passwords_do_not_match));
                    LoginAccountActivity.this.confirmPasswordInput.requestFocus();
                } else if (!newPassword.equals(confirmPassword)) {
                    LoginAccountActivity.this.confirmPasswordInput.requestFocus();
                    LoginAccountActivity.this.confirmPasswordInput.setError(LoginAccountActivity.this.getString(R.string.passwords_do_not_match));
                } else {
                    // Stored before encryption so that ChangePasswordTask can apply the plain
                    // value once the server succeeds.
                    LoginAccountActivity.this.pendingPassword = newPassword;
                    try {
                        LoginAccountActivity.this.newEncryptedPassword = CryptoUtil.encrypt(newPassword, LoginAccountActivity.this.accountConfig.encryptionKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty result means no encrypted value exists, so no request is sent and
                    // the unauthorized status text is shown.
                    if (LoginAccountActivity.this.newEncryptedPassword.isEmpty()) {
                        LoginAccountActivity.this.newPasswordInput.requestFocus();
                        LoginAccountActivity.this.newPasswordInput.setError(LoginAccountActivity.this.getString(R.string.account_status_unauthorized));
                    } else {
                        LoginAccountActivity.this.newPasswordInput.setError(null);
                        LoginAccountActivity.this.confirmPasswordInput.setError(null);
                        // With no network only a toast appears, and the pending values stay set
                        // for the next attempt.
                        if (LoginAccountActivity.this.qtmHelper.isNetworkConnected()) {
                            LoginAccountActivity.this.passwordTask = new ChangePasswordTask(LoginAccountActivity.this);
                            LoginAccountActivity.this.passwordTask.execute(new String[]{Constants.rootPath + "change_password"});
                        } else {
                            LoginAccountActivity.this.showToastResource(R.string.network_unavailable);
                        }
                    }
                }
            }
        }
    };

    /**
     * Raw AsyncTask: the request is built and sent on a worker thread, and onPreExecute and
     * onPostExecute run on the UI thread, where they change the activity's fields and views.
     */
    final class AuthenticateTask extends AsyncTask {
        Context context;

        AuthenticateTask(Context context2) {
            this.context = context2;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The cast succeeds because startAuthentication passes a String[] to execute, and that
            // array itself becomes the varargs parameter.
            return buildAuthRequest((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            HttpRequest response = (HttpRequest) obj;
            // The dialog is dismissed first, so that every outcome below, including the early
            // returns, leaves it closed.
            LoginAccountActivity.this.authDialog.dismiss();
            if (response == null) {
                LoginAccountActivity.this.showToastResource(R.string.server_unavailable);
            } else if (response.responseBody.equals("timeout")) {
                LoginAccountActivity.this.showToastResource(R.string.server_unavailable);
            } else if (response.responseCode != 200) {
                LoginAccountActivity.this.showToast("error: " + response.responseCode + " " + LoginAccountActivity.this.getResources().getString(R.string.unable_to_authenticate));
            } else {
                String decrypted_data;
                try {
                    JSONObject jSONObject = new JSONObject(response.responseBody);
                    // The outer JSON carries either a non-null "error" with a plain message, or
                    // "data" encrypted with the sessionToken that buildAuthRequest computed for
                    // this same request.
                    if (!jSONObject.isNull("error")) {
                        LoginAccountActivity.this.showToast(jSONObject.getString("message"));
                        return;
                    }
                    String encryptedData = jSONObject.getString("data");
                    decrypted_data = CryptoUtil.decrypt(encryptedData, LoginAccountActivity.this.sessionToken);
                    JSONObject jSONObject2 = new JSONObject(decrypted_data);
                    // The decrypted payload has its own boolean error flag and message, checked
                    // before any of its values are used.
                    if (jSONObject2.getBoolean("error")) {
                        LoginAccountActivity.this.showToast(jSONObject2.getString("message"));
                        return;
                    }
                    String username = jSONObject2.getString("username");
                    String aes_key = jSONObject2.getString("aes_key");
                    // The server's VoIP and chat endpoints go into Constants before the
                    // change-password check, so they are set even when the flow moves on to the
                    // password form.
                    Constants.voipDomain = jSONObject2.getString("voip_domain");
                    Constants.chatDomain = jSONObject2.getString("chat_domain");
                    Constants.voipPort = jSONObject2.getInt("voip_port");
                    Constants.chatPort = jSONObject2.getInt("chat_port");
                    boolean changePassword = jSONObject2.getBoolean("change_password");
                    LoginAccountActivity.this.accountJid = username;
                    // fullJid is username@chatDomain; attemptLogin compares stored accounts
                    // against it and saveAccount parses it into the chat Jid.
                    LoginAccountActivity.this.fullJid = LoginAccountActivity.this.accountJid + "@" + Constants.chatDomain;
                    // A random qtm_key is generated and stored only when none exists yet, so later
                    // logins keep the first one.
                    if (LoginAccountActivity.this.prefs.getString("qtm_key", "").isEmpty()) {
                        String qtm_key = UUID.randomUUID().toString();
                        String deviceId = QtmHelper.getInstance(this.context).getDeviceId();
                        // the device id, left-padded to 16 characters, is the key for qtm_key
                        while (deviceId.length() < 16) {
                            deviceId = "0" + deviceId;
                            Log.d("LoginAccountActivity", "onPostExecute: padding device id");
                        }
                        LoginAccountActivity.this.prefs.edit().putString("qtm_key", CryptoUtil.encrypt(qtm_key, deviceId)).apply();
                    }
                    // SQLCipher's native libraries must be loaded before DatabaseBackend opens the
                    // encrypted database below.
                    SQLiteDatabase.loadLibs(this.context.getApplicationContext());
                    LoginAccountActivity.this.dbHelper = DatabaseBackend.getInstance(AppController.getInstance());
                    Constants.loginUsername = username;
                    LoginAccountActivity.this.prefs.edit().putString("username", username).apply();
                    // A fresh profile is built from the server's username and aes_key, and the
                    // plain password typed by the user is attached to it right after.
                    LoginAccountActivity.this.accountConfig = new LoginProfile(this.context, 1, username, "", "", aes_key, "0", "1", "0");
                    LoginAccountActivity.this.accountConfig.password = LoginAccountActivity.this.password;
                    // A forced password change retags the save button and swaps in the
                    // change-password form, then returns before the service is bound, anything is
                    // stored or SIP is set up; ChangePasswordTask performs those steps later.
                    if (changePassword) {
                        LoginAccountActivity.this.saveButton.setText(R.string.change_password);
                        LoginAccountActivity.this.saveButton.setTag(LoginAccountActivity.this.getResources().getString(R.string.change_password));
                        // 8 is View.GONE and 0 is View.VISIBLE.
                        LoginAccountActivity.this.passwordLayout.setVisibility(8);
                        LoginAccountActivity.this.domainLayout.setVisibility(8);
                        LoginAccountActivity.this.changePasswordLayout.setVisibility(0);
                        return;
                    }
                    if (!LoginAccountActivity.this.serviceBound) {
                        LoginAccountActivity.this.bindMessageService();
                    }
                    // The same aes_key-encrypted password is used for the chat account, the SIP
                    // credentials and the stored app_data row.
                    LoginAccountActivity.this.encryptedPassword = CryptoUtil.encrypt(LoginAccountActivity.this.password, aes_key);
                    LoginAccountActivity.this.accountConfig.encryptedPassword = LoginAccountActivity.this.encryptedPassword;
                    LoginAccountActivity.this.accountConfig.updateValues();
                    LoginAccountActivity.this.dbHelper.saveMultiUser(LoginAccountActivity.this.accountConfig);
                    // The record's version, name, uri and key become the id and the chat, VoIP and
                    // HTTP password columns of the app_data row.
                    ContentRecord contentRecord = new ContentRecord(LoginAccountActivity.this, LoginAccountActivity.this.encryptedPassword, LoginAccountActivity.this.encryptedPassword, LoginAccountActivity.this.password);
                    contentRecord.values.put("id", Integer.valueOf(contentRecord.version));
                    contentRecord.values.put("chat_password", contentRecord.name);
                    contentRecord.values.put("voip_password", contentRecord.uri);
                    contentRecord.values.put("http_password", contentRecord.key);
                    SQLiteDatabase writableDatabase = LoginAccountActivity.this.dbHelper.getWritableDatabase(DatabaseBackend.getDatabaseKey());
                    // Looks up the row with id 1 and then inserts or updates it, so that at most
                    // one row with that id is written, whatever state the table was in before.
                    Cursor query = writableDatabase.query("app_data", null, "id=?", new String[]{"1"}, null, null, null);
                    if (query.getCount() == 0) {
                        writableDatabase.insert("app_data", null, contentRecord.values);
                    } else {
                        writableDatabase.update("app_data", contentRecord.values, "id=?", new String[]{"1"});
                    }
                    query.close();
                    // Marks the application as logged in before the service is started below.
                    AppController.getInstance().loggedIn = true;
                    if (QTMMessageService.shouldStart()) {
                        Intent serviceIntent = new Intent(LoginAccountActivity.this, QTMMessageService.class);
                        serviceIntent.setAction(QTMMessageService.ACTION_START);
                        LoginAccountActivity.this.startService(serviceIntent);
                    }
                    if (LoginAccountActivity.super.currentAccount != null) {
                        LoginAccountActivity.this.currentAccount = LoginAccountActivity.super.currentAccount;
                    }

                    // Builds the registrar as "host:port"; for example, voip host d and port 5061
                    // give "d:5061".
                    StringBuilder sb5 = new StringBuilder();
                    sb5.append(Constants.voipDomain);
                    sb5.append(":");
                    sb5.append(Constants.voipPort);
                    // Cleared while the address is created, so that the listener ignores
                    // registration events fired during setup; the value is also passed to
                    // createAddress.
                    LoginAccountActivity.this.registering = false;
                    LoginAccountActivity.this.sipAddress = CallUtils.createAddress(LoginAccountActivity.this.accountJid, LoginAccountActivity.this.encryptedPassword, LoginAccountActivity.this.accountJid, sb5.toString(), LinphoneAddress.TransportType.LinphoneTransportTls, LoginAccountActivity.this.registering, LoginAccountActivity.this.sipAddress);
                    // The blocking dialog appears only when the SIP core reports the network as
                    // reachable; registering is set either way, and the registration listener
                    // closes the dialog.
                    if (!LoginAccountActivity.this.registrationCancelled && LoginAccountActivity.this.sipAddress != null) {
                        if (CallManager.getCore().isNetworkReachable()) {
                            LoginAccountActivity.this.registerDialog = new ProgressDialog(LoginAccountActivity.this);
                            LoginAccountActivity.this.registerDialog.setMessage("Processing...");
                            LoginAccountActivity.this.registerDialog.setIndeterminate(true);
                            LoginAccountActivity.this.registerDialog.setCancelable(false);
                            LoginAccountActivity.this.registerDialog.show();
                        }
                        LoginAccountActivity.this.registering = true;
                    }
                    if (LoginAccountActivity.this.sipAddress != null) {
                        LoginAccountActivity.this.registering = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoginAccountActivity.this.showToastResource(R.string.unable_to_authenticate);
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            LoginAccountActivity.this.authDialog = new ProgressDialog(LoginAccountActivity.this);
            LoginAccountActivity.this.authDialog.setMessage("Authenticating...");
            LoginAccountActivity.this.authDialog.setIndeterminate(true);
            LoginAccountActivity.this.authDialog.setCancelable(false);
            LoginAccountActivity.this.authDialog.show();
            QtmHelper.hideKeyboard(LoginAccountActivity.this);
        }

        /**
         * Signs the plain password into sessionToken, encrypts the device details (IP, platform,
         * version, device) with that token and wraps the result through addSignedParams as the
         * form field "data"; onPostExecute later decrypts the reply with the same token.
         */
        private HttpRequest buildAuthRequest(String... urls) {
            HttpRequest httpRequest;
            JSONObject jsonObj = new JSONObject();
            try {
                LoginAccountActivity.this.sessionToken = QtmHelper.getInstance(AppController.getInstance()).signHmac(LoginAccountActivity.this.password);
                JSONObject js = new JSONObject();
                js.put("ip_address", QtmHelper.getLocalIp());
                js.put("platform", "android");
                js.put("version", Constants.androidSdkVersion);
                js.put("device", Build.MANUFACTURER + " - " + Build.MODEL);
                String encdata = CryptoUtil.encrypt(js.toString(), LoginAccountActivity.this.sessionToken);
                JSONObject newjson = LoginAccountActivity.this.qtmHelper.addSignedParams(jsonObj, LoginAccountActivity.this.sessionToken, encdata);
                httpRequest = new HttpRequest(urls[0]);
                httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httpRequest.addParam("data", newjson.toString());
                // The object is returned after execute, and onPostExecute reads its responseCode
                // and responseBody.
                httpRequest.execute(HttpRequest.Method.POST, LoginAccountActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building or sending returns null, which onPostExecute reports
                // as server unavailable.
                httpRequest = null;
            }
            return httpRequest;
        }
    }

    /**
     * Marks the profile as blocked locally, then posts the device id to the block endpoint;
     * onPostExecute only closes the dialog and does not read the response.
     */
    final class BlockAccountTask extends AsyncTask {
        ProgressDialog progressDialog;

        BlockAccountTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return buildBlockRequest((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            this.progressDialog.dismiss();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(LoginAccountActivity.this);
            this.progressDialog.setMessage("Blocking...");
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            // Set before the request is sent, so the local block stays even if the request fails;
            // attemptLogin then sends every later login to the server.
            LoginAccountActivity.this.accountConfig.blockedFlag = "1";
            LoginAccountActivity.this.accountConfig.updateValues();
            // Requires messageService to be bound already, since it is dereferenced here on the UI
            // thread.
            LoginAccountActivity.this.messageService.updateUser(LoginAccountActivity.this.accountConfig);
            LoginAccountActivity.this.loadAccountState();
            if (LoginAccountActivity.super.currentAccount != null) {
                LoginAccountActivity.this.currentAccount = LoginAccountActivity.super.currentAccount;
            }
        }

        private HttpRequest buildBlockRequest(String... urls) {
            HttpRequest mRequestObject = new HttpRequest(urls[0]);
            mRequestObject.addHeader("Content-Type", "application/x-www-form-urlencoded");
            JSONObject mJsonObject = new JSONObject();
            // Exceptions here are swallowed: if encryption fails, the request is still posted
            // without a "data" parameter.
            try {
                mJsonObject.put("device_id", LoginAccountActivity.this.qtmHelper.getDeviceId());
            } catch (JSONException e) {
            }
            try {
                mRequestObject.addParam("data", CryptoUtil.encrypt(mJsonObject.toString(), LoginAccountActivity.this.accountConfig.encryptionKey));
            } catch (final Exception e2) {
            }
            try {
                mRequestObject.execute(HttpRequest.Method.POST, LoginAccountActivity.this);
            } catch (final Exception e3) {
                e3.printStackTrace();
            }
            return mRequestObject;
        }
    }

    /**
     * Sends the old and new encrypted passwords; it changes local credentials only after the
     * server reports success, then runs the same storage, service and SIP steps as a normal login.
     */
    final class ChangePasswordTask extends AsyncTask {
        ProgressDialog progressDialog;
        Context context;

        ChangePasswordTask(Context context2) {
            this.context = context2;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return buildPasswordChangeRequest((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            HttpRequest response = (HttpRequest) obj;
            // Dismissed first, so that each return path below leaves it closed.
            this.progressDialog.dismiss();
            if (response == null) {
                LoginAccountActivity.this.showToastResource(R.string.server_unavailable);
                return;
            } else if (response.responseBody.equals("timeout")) {
                LoginAccountActivity.this.showToastResource(R.string.server_unavailable);
                return;
            } else if (response.responseCode != 200) {
                LoginAccountActivity.this.newPasswordInput.setError(LoginAccountActivity.this.getString(R.string.could_not_change_password));
                LoginAccountActivity.this.saveButton.setEnabled(true);
                LoginAccountActivity.this.saveButton.setTextColor(LoginAccountActivity.this.getPrimaryTextColor());
                LoginAccountActivity.this.saveButton.setText(R.string.change_password);
                return;
            } else {
                String decrypted_data;
                try {
                    JSONObject jSONObject = new JSONObject(response.responseBody);
                    // Same response envelope as authentication, but the data is decrypted with
                    // accountConfig.encryptionKey instead of sessionToken.
                    if (!jSONObject.isNull("error")) {
                        LoginAccountActivity.this.newPasswordInput.setError(jSONObject.getString("message"));
                        LoginAccountActivity.this.saveButton.setEnabled(true);
                        LoginAccountActivity.this.saveButton.setTextColor(LoginAccountActivity.this.getPrimaryTextColor());
                        LoginAccountActivity.this.saveButton.setText(R.string.change_password);
                        return;
                    }
                    decrypted_data = jSONObject.getString("data");
                    JSONObject decrypted_data_object = new JSONObject(CryptoUtil.decrypt(decrypted_data, LoginAccountActivity.this.accountConfig.encryptionKey));
                    if (decrypted_data_object.getBoolean("error")) {
                        String string = decrypted_data_object.getString("message");
                        LoginAccountActivity.this.showToast(string);
                        LoginAccountActivity.this.newPasswordInput.setError(LoginAccountActivity.this.getString(R.string.could_not_change_password));
                        LoginAccountActivity.this.saveButton.setEnabled(true);
                        LoginAccountActivity.this.saveButton.setTextColor(LoginAccountActivity.this.getPrimaryTextColor());
                        LoginAccountActivity.this.saveButton.setText(R.string.change_password);
                        return;
                    }
                    // The pending password and its encrypted form become current only now, so a
                    // failed change leaves the old credentials untouched.
                    LoginAccountActivity.this.password = LoginAccountActivity.this.pendingPassword;
                    LoginAccountActivity.this.encryptedPassword = LoginAccountActivity.this.newEncryptedPassword;
                    LoginAccountActivity.this.accountConfig.password = LoginAccountActivity.this.pendingPassword;
                    LoginAccountActivity.this.accountConfig.encryptedPassword = LoginAccountActivity.this.newEncryptedPassword;
                    LoginAccountActivity.this.accountConfig.updateValues();
                    LoginAccountActivity.this.dbHelper.saveMultiUser(LoginAccountActivity.this.accountConfig);
                    // Binds the message service without checking serviceBound first, unlike the
                    // authentication path.
                    LoginAccountActivity.this.bindMessageService();
                    ContentRecord contentRecord = new ContentRecord(LoginAccountActivity.this, LoginAccountActivity.this.encryptedPassword, LoginAccountActivity.this.encryptedPassword, LoginAccountActivity.this.password);
                    contentRecord.values.put("id", Integer.valueOf(contentRecord.version));
                    contentRecord.values.put("chat_password", contentRecord.name);
                    contentRecord.values.put("voip_password", contentRecord.uri);
                    contentRecord.values.put("http_password", contentRecord.key);
                    // Upserts the app_data row with id 1 holding the new encrypted password, in
                    // the same way as after authentication.
                    SQLiteDatabase writableDatabase = LoginAccountActivity.this.dbHelper.getWritableDatabase(DatabaseBackend.getDatabaseKey());
                    Cursor query = writableDatabase.query("app_data", null, "id=?", new String[]{"1"}, null, null, null);
                    if (query.getCount() == 0) {
                        writableDatabase.insert("app_data", null, contentRecord.values);
                    } else {
                        writableDatabase.update("app_data", contentRecord.values, "id=?", new String[]{"1"});
                    }
                    query.close();
                    AppController.getInstance().loggedIn = true;
                    if (QTMMessageService.shouldStart()) {
                        Intent serviceIntent = new Intent(LoginAccountActivity.this, QTMMessageService.class);
                        serviceIntent.setAction(QTMMessageService.ACTION_START);
                        LoginAccountActivity.this.startService(serviceIntent);
                    }
                    if (LoginAccountActivity.super.currentAccount != null) {
                        LoginAccountActivity.this.currentAccount = LoginAccountActivity.super.currentAccount;
                    }

                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(Constants.voipDomain);
                    sb3.append(":");
                    sb3.append(Constants.voipPort);
                    LoginAccountActivity.this.registering = false;
                    // The SIP account is rebuilt with the new encrypted password, and the listener
                    // completes the login when registration succeeds.
                    LoginAccountActivity.this.sipAddress = CallUtils.createAddress(LoginAccountActivity.this.accountJid, LoginAccountActivity.this.encryptedPassword, LoginAccountActivity.this.accountJid, sb3.toString(), LinphoneAddress.TransportType.LinphoneTransportTls, LoginAccountActivity.this.registering, LoginAccountActivity.this.sipAddress);
                    if (!LoginAccountActivity.this.registrationCancelled && LoginAccountActivity.this.sipAddress != null) {
                        if (CallManager.getCore().isNetworkReachable()) {
                            LoginAccountActivity.this.registerDialog = new ProgressDialog(LoginAccountActivity.this);
                            LoginAccountActivity.this.registerDialog.setMessage("Processing...");
                            LoginAccountActivity.this.registerDialog.setIndeterminate(true);
                            LoginAccountActivity.this.registerDialog.setCancelable(false);
                            LoginAccountActivity.this.registerDialog.show();
                        }
                        LoginAccountActivity.this.registering = true;
                    }
                    if (LoginAccountActivity.this.sipAddress != null) {
                        LoginAccountActivity.this.registering = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoginAccountActivity.this.newPasswordInput.setError(LoginAccountActivity.this.getString(R.string.could_not_change_password));
                    LoginAccountActivity.this.saveButton.setEnabled(true);
                    LoginAccountActivity.this.saveButton.setTextColor(LoginAccountActivity.this.getPrimaryTextColor());
                    LoginAccountActivity.this.saveButton.setText(R.string.change_password);
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The save button stays disabled on success; only the failure paths in onPostExecute
            // turn it back on.
            LoginAccountActivity.this.saveButton.setEnabled(false);
            LoginAccountActivity.this.saveButton.setTextColor(LoginAccountActivity.this.getSecondaryTextColor());
            LoginAccountActivity.this.saveButton.setText(R.string.updating);
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Updating...");
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        private HttpRequest buildPasswordChangeRequest(String... urls) {
            HttpRequest mRequestObject = new HttpRequest(urls[0]);
            mRequestObject.addHeader("Content-Type", "application/x-www-form-urlencoded");
            JSONObject mJsonObject = new JSONObject();
            try {
                // Signed with accountConfig.password, which still holds the old password at this
                // point because pendingPassword is applied only on success.
                LoginAccountActivity.this.sessionToken = LoginAccountActivity.this.qtmHelper.signHmac(LoginAccountActivity.this.accountConfig.password);
                JSONObject mTempJsonObject = new JSONObject();
                mTempJsonObject.put("ip_address", QtmHelper.getLocalIp());
                // epassword1 is the old password encrypted with the profile key, and epassword2 is
                // the new one encrypted earlier in the click handler.
                mTempJsonObject.put("epassword1", CryptoUtil.encrypt(LoginAccountActivity.this.accountConfig.password, LoginAccountActivity.this.accountConfig.encryptionKey));
                mTempJsonObject.put("epassword2", LoginAccountActivity.this.newEncryptedPassword);
                String mData = CryptoUtil.encrypt(mTempJsonObject.toString(), LoginAccountActivity.this.accountConfig.encryptionKey);
                mJsonObject = LoginAccountActivity.this.qtmHelper.addSignedParams(mJsonObject, LoginAccountActivity.this.sessionToken, mData);
                mRequestObject.addParam("data", mJsonObject.toString());
                mRequestObject.execute(HttpRequest.Method.POST, LoginAccountActivity.this);
            } catch (final Exception e) {
                e.printStackTrace();
                mRequestObject = null;
            }
            return mRequestObject;
        }
    }

    @Override
    public final void onRefreshState() {
        if (this.currentAccount != null) {
            refreshPasswordField(true);
        }
        updateLoginUi();
        invalidateOptionsMenu();
    }

    // Blocks the device once the number of failed logins passes the limit
    private void recordFailedLogin() {
        // Nothing in this class resets the counter, so once it exceeds the limit every further
        // mismatch sends another block request.
        this.failedAttempts++;
        if (this.failedAttempts > this.maxFailedAttempts) {
            if (this.qtmHelper.isNetworkConnected()) {
                BlockAccountTask internalRequest = new BlockAccountTask();
                String[] strArr = new String[1];
                StringBuilder sb = new StringBuilder();
                sb.append(Constants.rootPath);
                sb.append("block");
                strArr[0] = sb.toString();
                internalRequest.execute(strArr);
                return;
            }
            // Without a network the attempt still counts, so the next mismatch tries the block
            // request again.
            showToastResource(R.string.network_unavailable);
        }
    }

    /**
     * When z is true the field is filled with the account's stored password; the error is then
     * left alone if the account is connected, set from the status text if the account is in an
     * error state, and cleared otherwise.
     */
    private void refreshPasswordField(boolean z) {
        if (z) {
            this.passwordInput.setText(this.currentAccount.getPassword());
        }
        if (this.currentAccount.isConnected()) {
            return;
        }
        if (this.currentAccount.hasErrorStatus()) {
            this.passwordInput.setError(getString(this.currentAccount.getStatus().getStringResource()));
            this.passwordInput.requestFocus();
            return;
        }
        this.passwordInput.setError(null);
    }

    /**
     * Disables the button with a connecting label and starts the delayed hand-off of action type
     * 1.
     */
    private void setConnectingState() {
        this.saveButton.setEnabled(false);
        this.saveButton.setTextColor(getSecondaryTextColor());
        this.saveButton.setText(R.string.account_status_connecting);
        scheduleRetry(1);
    }

    // Finishes the login after a delay and opens the conversation screen
    private void scheduleRetry(final int actionType) {
        // set now, so that further account updates in the next 5 s schedule no second hand-off
        this.loggedIn = true;
        this.retryHandler = new Handler();
        this.retryHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Types 1 and 2 run the same steps and differ only in which counter they
                // increment; any other value does nothing.
                switch (actionType) {
                    case 1: {
                        LoginAccountActivity.this.connectingRetries++;
                        LoginAccountActivity.this.loggedIn = true;
                        // Writes status "1" and pushes the profile to the service only when it
                        // differs, so repeat hand-offs cause no extra update.
                        if (!LoginAccountActivity.this.accountConfig.status.equals("1")) {
                            LoginAccountActivity.this.accountConfig.status = "1";
                            LoginAccountActivity.this.accountConfig.updateValues();
                            LoginAccountActivity.this.messageService.updateUser(LoginAccountActivity.this.accountConfig);
                        }
                        // Requires a bound messageService; the session starts with the profile and
                        // the inherited account.
                        LoginAccountActivity.this.messageService.startSession(LoginAccountActivity.this.accountConfig, LoginAccountActivity.super.currentAccount);
                        AppController.getInstance().getSharedPreferences("QTM", 0).edit().putBoolean("is_login_successful", true).apply();
                        // prefs was set in onStart to the same "QTM" preferences file that the
                        // line above writes, so the endpoints are stored beside the success flag;
                        // each commit writes synchronously on the UI thread.
                        LoginAccountActivity.this.prefs.edit().putString("x1_hostname", Constants.apiDomain).commit();
                        LoginAccountActivity.this.prefs.edit().putString("x2_hostname", Constants.voipDomain).commit();
                        LoginAccountActivity.this.prefs.edit().putString("x3_hostname", Constants.chatDomain).commit();
                        LoginAccountActivity.this.prefs.edit().putInt("x1_port", Constants.apiPort).commit();
                        LoginAccountActivity.this.prefs.edit().putInt("x2_port", Constants.voipPort).commit();
                        LoginAccountActivity.this.prefs.edit().putInt("x3_port", Constants.chatPort).commit();
                        LoginAccountActivity.this.prefs.edit().putInt("j_port", 7777).commit();
                        LoginAccountActivity.this.prefs.edit().putString("common_api", Constants.rootPath).commit();
                        Intent mIntent = new Intent(LoginAccountActivity.this.getApplicationContext(), StartConversationActivity.class);
                        // Requires this.currentAccount to be set, which attemptLogin or
                        // saveAccount does before the hand-off is scheduled.
                        mIntent.putExtra("account", LoginAccountActivity.this.currentAccount.getJid().toBareJid().toString());
                        mIntent.putExtra("init", true);
                        LoginAccountActivity.this.startActivity(mIntent);
                        return;
                    }
                    case 2: {
                        LoginAccountActivity.this.pendingRetries++;
                        LoginAccountActivity.this.loggedIn = true;
                        if (!LoginAccountActivity.this.accountConfig.status.equals("1")) {
                            LoginAccountActivity.this.accountConfig.status = "1";
                            LoginAccountActivity.this.accountConfig.updateValues();
                            LoginAccountActivity.this.messageService.updateUser(LoginAccountActivity.this.accountConfig);
                        }
                        LoginAccountActivity.this.messageService.startSession(LoginAccountActivity.this.accountConfig, LoginAccountActivity.super.currentAccount);
                        AppController.getInstance().getSharedPreferences("QTM", 0).edit().putBoolean("is_login_successful", true).apply();
                        LoginAccountActivity.this.prefs.edit().putString("x1_hostname", Constants.apiDomain).commit();
                        LoginAccountActivity.this.prefs.edit().putString("x2_hostname", Constants.voipDomain).commit();
                        LoginAccountActivity.this.prefs.edit().putString("x3_hostname", Constants.chatDomain).commit();
                        LoginAccountActivity.this.prefs.edit().putInt("x1_port", Constants.apiPort).commit();
                        LoginAccountActivity.this.prefs.edit().putInt("x2_port", Constants.voipPort).commit();
                        LoginAccountActivity.this.prefs.edit().putInt("x3_port", Constants.chatPort).commit();
                        LoginAccountActivity.this.prefs.edit().putInt("j_port", 7777).commit();
                        LoginAccountActivity.this.prefs.edit().putString("common_api", Constants.rootPath).commit();
                        Intent mIntent = new Intent(LoginAccountActivity.this.getApplicationContext(), StartConversationActivity.class);
                        mIntent.putExtra("account", LoginAccountActivity.this.currentAccount.getJid().toBareJid().toString());
                        mIntent.putExtra("init", true);
                        LoginAccountActivity.this.startActivity(mIntent);
                        return;
                    }
                    default:
                        break;
                }
            }
        }, 5000);
    }

    @Override
    public void onServiceReady() {
    }

    @Override
    public final void onAccountUpdate() {
        if (this.currentAccount != null) {
            refreshPasswordField(false);
        }
        invalidateOptionsMenu();
        updateLoginUi();
    }

    public final void onServiceStopped() {
        refreshUi();
    }

    /**
     * Shows the status and colours it, then sets the button: disabled while connecting, "connect"
     * when there is no account or it is not online, and "next" when it is online. The first time
     * it finds the account online it starts the delayed hand-off, with type 2 when there is no
     * connection object and type 1 through setConnectingState otherwise.
     */
    private void updateLoginUi() {
        Account mAccount = this.currentAccount;
        if (mAccount != null) {
            this.statusText.setText(getString(mAccount.getStatus().getStringResource()));
            switch (this.currentAccount.getStatus()) {
                case CONNECTING:
                case DISABLED:
                    this.statusText.setTextColor(getSecondaryTextColor());
                    break;
                case ONLINE:
                    this.statusText.setTextColor(getSuccessColor());
                    break;
                default:
                    this.statusText.setTextColor(getWarningTextColor());
                    break;
            }
        }
        Account mAccount2 = this.currentAccount;
        if (mAccount2 != null && mAccount2.getStatus() == Account.AccountStatus.CONNECTING) {
            this.saveButton.setEnabled(false);
            this.saveButton.setTextColor(getSecondaryTextColor());
            this.saveButton.setText(R.string.account_status_connecting);
            return;
        }
        Account mAccount3 = this.currentAccount;
        if (mAccount3 == null || mAccount3.getStatus() != Account.AccountStatus.ONLINE) {
            this.saveButton.setEnabled(true);
            this.saveButton.setTextColor(getPrimaryTextColor());
            this.saveButton.setText(R.string.connect);
            return;
        }
        this.saveButton.setEnabled(true);
        this.saveButton.setTextColor(getPrimaryTextColor());
        this.saveButton.setText(R.string.next);
        if (!this.loggedIn) {
            if (this.currentAccount.getConnection() == null) {
                this.saveButton.setEnabled(false);
                this.saveButton.setTextColor(getSecondaryTextColor());
                this.saveButton.setText(R.string.account_status_connecting);
                scheduleRetry(2);
                return;
            }
            setConnectingState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_account);
        this.passwordInput = (EditText) findViewById(R.id.account_password);
        this.newPasswordInput = (EditText) findViewById(R.id.account_new_password);
        this.confirmPasswordInput = (EditText) findViewById(R.id.account_confirm_password);
        this.domainInput = (EditText) findViewById(R.id.domain_name1);
        this.portInput = (EditText) findViewById(R.id.port1);
        this.statusText = (TextView) findViewById(R.id.account_status);
        this.saveButton = (Button) findViewById(R.id.save_button);
        this.settingsButton = (Button) findViewById(R.id.settings_button);
        this.cancelButton = (Button) findViewById(R.id.cancel_button);
        this.saveButton.setOnClickListener(this.saveClickListener);
        this.settingsButton.setOnClickListener(this.settingsClickListener);
        this.cancelButton.setOnClickListener(this.cancelClickListener);
        this.domainLayout = (LinearLayout) findViewById(R.id.lyt_domain);
        this.passwordLayout = (LinearLayout) findViewById(R.id.lyt_password);
        this.changePasswordLayout = (LinearLayout) findViewById(R.id.lyt_change_password);
        this.changePasswordLayout.setVisibility(8);
        this.domainLayout.setVisibility(8);
        // Copies the stored axolotl_reg_id, or an empty string when none is stored, into Constants
        // at creation.
        Constants.axolotlRegistrationId = this.prefs.getString("axolotl_reg_id", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.registerDialog != null) {
            this.registerDialog.dismiss();
        }
        if (this.authDialog != null) {
            this.authDialog.dismiss();
        }
        AuthenticateTask authenticateTask = this.authTask;
        if (authenticateTask != null) {
            authenticateTask.cancel(true);
        }
        ChangePasswordTask changePasswordTask = this.passwordTask;
        if (changePasswordTask != null) {
            changePasswordTask.cancel(true);
        }
        if (this.retryHandler != null) {
            // A null token removes every callback and message on that handler, including the
            // pending hand-off.
            this.retryHandler.removeCallbacksAndMessages(null);
        }
        LinphoneCore mCore = CallManager.getCore();
        if (mCore != null) {
            mCore.removeListener(this.coreListener);
        }
        if (this.serviceBound) {
            // Unbinds only when the base class reports a bound service.
            unbindService(this.serviceConnection);
        }
    }

    @Override
    public void onPause() {
        // Paired with onResume, so registration events reach this screen only while it is in the
        // foreground.
        LinphoneCore mCore = CallManager.getCore();
        if (mCore != null) {
            mCore.removeListener(this.coreListener);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 201 leads to saveAccount whether RECORD_AUDIO was granted (0) or not, as
        // does every other request code.
        if (requestCode == 201 && getPackageManager().checkPermission("android.permission.RECORD_AUDIO", getPackageName()) != 0) {
            saveAccount();
        } else {
            saveAccount();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LinphoneCore mCore = CallManager.getCore();
        if (mCore != null) {
            mCore.addListener(this.coreListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.login));
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().show();
        }
        this.qtmHelper = QtmHelper.getInstance(AppController.getInstance());
        if (!QtmHelper.isLoginSuccessful()) {
            this.domainLayout.setVisibility(0);
        }
        this.prefs = AppController.getInstance().getSharedPreferences("QTM", 0);
        if (!QtmHelper.isLoginSuccessful()) {
            try {
                // Clears stored SIP credentials and, when more than one proxy config exists, all
                // of them before refreshing the core; any exception, such as a missing core, is
                // printed and ignored.
                CallManager.getCore().clearAuthInfos();
                if (CallManager.getCore().getProxyConfigList().length > 1) {
                    CallManager.getCore().clearProxyConfigs();
                }
                CallManager.refreshCore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.coreListener = new LinphoneCoreListenerBase() {
            @Override
            public final void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {
                // Reacts only to the registration this screen started, matched by comparing the
                // proxy's address string with sipAddress.
                if (LoginAccountActivity.this.registering && !LoginAccountActivity.this.registrationCancelled && LoginAccountActivity.this.sipAddress != null && LoginAccountActivity.this.sipAddress.asString().equals(proxy.getAddress().asString())) {
                    if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                        if (LoginAccountActivity.this.registerDialog != null) {
                            LoginAccountActivity.this.registerDialog.dismiss();
                        }
                        // The chat account is saved only when a default proxy config exists after
                        // the successful registration.
                        if (CallManager.getCore().getDefaultProxyConfig() != null) {
                            LoginAccountActivity.this.saveAccount();
                        }
                    } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                        if (LoginAccountActivity.this.registerDialog != null) {
                            LoginAccountActivity.this.registerDialog.dismiss();
                        }
                        // Drop the failed proxy config and fall back to an enabled one
                        CallManager.getCore().removeProxyConfig(CallManager.getCore().getDefaultProxyConfig());
                        CallConfig.getInstance();
                        // Picks the first enabled proxy config as the new default; for example,
                        // with three configs where index 0 is disabled and index 1 enabled, index
                        // 1 becomes the default, and if none is enabled index 0 is used.
                        int configCount = CallConfig.getCore().getProxyConfigList().length;
                        for (int configIndex = 0; configIndex < configCount; configIndex++) {
                            if (CallConfig.isAccountEnabled(configIndex)) {
                                CallConfig.getCore().setDefaultProxyConfig(CallConfig.getProxyConfig(configIndex));
                                break;
                            }
                        }
                        if (CallConfig.getCore().getDefaultProxyConfig() == null) {
                            CallConfig.getCore().setDefaultProxyConfig(CallConfig.getProxyConfig(0));
                        }
                        CallManager.getCore().refreshRegisters();
                        String errorMessage;
                        // A "Forbidden" reason means bad credentials; every other reason, "io
                        // error" included, gets the same unreachable-server text.
                        if (message.equals("Forbidden")) {
                            errorMessage = LoginAccountActivity.this.getString(R.string.assistant_error_bad_credentials);
                        } else if (message.equals("io error")) {
                            errorMessage = "Server not reachable. Please contact admin for support.";
                        } else {
                            errorMessage = "Server not reachable. Please contact admin for support.";
                        }
                        LoginAccountActivity.this.showToast(errorMessage);
                    } else if (state != LinphoneCore.RegistrationState.RegistrationProgress && LoginAccountActivity.this.registerDialog != null) {
                        LoginAccountActivity.this.registerDialog.dismiss();
                    }
                }
            }
        };
    }

    @Override
    public void onStop() {
        LinphoneCore mCore = CallManager.getCore();
        if (mCore != null) {
            mCore.removeListener(this.coreListener);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // finish() runs after the default back handling.
        super.onBackPressed();
        finish();
    }

    /**
     * Keeps the task in authTask so that onDestroy can cancel it; without a network only a toast
     * is shown.
     */
    private void startAuthentication() {
        if (this.qtmHelper.isNetworkConnected()) {
            this.authTask = new AuthenticateTask(this);
            AuthenticateTask authenticateTask = this.authTask;
            String[] strArr = new String[1];
            StringBuilder sb = new StringBuilder();
            sb.append(Constants.rootPath);
            sb.append("authenticate_device");
            strArr[0] = sb.toString();
            authenticateTask.execute(strArr);
            return;
        }
        showToastResource(R.string.network_unavailable);
    }

    /**
     * Decides between contacting the server, handing off locally and counting a failure. Requires
     * accountJid and encryptedPassword to be non-null, and accountConfig too once both are
     * non-empty. An empty password or a blocked profile never reaches the local match; a missing
     * stored account, a differing Jid or differing passwords count as a failure unless every
     * stored account is disabled.
     */
    public final void attemptLogin() {

        password = passwordInput.getText().toString();
        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.invalid_password));
            passwordInput.requestFocus();
        } else if (accountJid.equals("") || encryptedPassword.equals("")) {
            startAuthentication();
        } else if (accountConfig.blockedFlag.equals("1")) {
            startAuthentication();
        } else {
            // Holds a string resource id, not a status value, and the ONLINE test below compares
            // resource ids; it defaults to OFFLINE's id when there is no account.
            int accountState = Account.AccountStatus.OFFLINE.getStringResource();
            String password1 = "";
            String str = "";
            boolean needsReconnect = false;
            currentAccount = super.currentAccount;
            if (currentAccount != null) {
                str = currentAccount.getJid().toBareJid().toString();
                password1 = currentAccount.getPassword();
                accountState = currentAccount.getStatus().getStringResource();
                needsReconnect = currentAccount.isOptionSet(1);
            }
            // With no current account and no stored accounts, the login goes to the server.
            if (str.length() == 0 && messageService.databaseBackend.getAccounts().size() == 0) {
                startAuthentication();
            } else if (str.length() == 0 && messageService.databaseBackend.getAccounts().size() > 0) {
                // The first stored account without OPTION_DISABLED counts as a failed login; only
                // when all stored accounts are disabled does the login go to the server.
                for (int i = 0; i < messageService.databaseBackend.getAccounts().size(); i++) {
                    if (!messageService.databaseBackend.getAccounts().get(i).isOptionSet(Account.OPTION_DISABLED)) {
                        passwordInput.setError(getString(R.string.incorrect_username_or_password));
                        passwordInput.requestFocus();
                        recordFailedLogin();
                        return;
                    }
                }
                startAuthentication();
            } else if (!str.equals(fullJid)) {
                passwordInput.setError(getString(R.string.incorrect_username_or_password));
                passwordInput.requestFocus();
                recordFailedLogin();
            } else if (password1.equals(encryptedPassword) && password.equals(accountConfig.password)) {
                // Accounts with option 1 set are skipped. The first remaining account decides: if
                // it is the current account, its option 1, status or connection chooses between
                // server and hand-off; if it is another account, the login counts as a failure.
                for (int i2 = 0; i2 < messageService.databaseBackend.getAccounts().size(); i2++) {
                    Account tmpAccount = messageService.databaseBackend.getAccounts().get(i2);
                    if (tmpAccount.isOptionSet(1)) {
                        continue;
                    } else if (tmpAccount.getUuid().equals(currentAccount.getUuid())) {
                        if (needsReconnect) {
                            startAuthentication();
                            return;
                        }
                        if (accountState == Account.AccountStatus.ONLINE.getStringResource() || tmpAccount.isConnected()) {
                            setConnectingState();
                            return;
                        } else {
                            startAuthentication();
                            return;
                        }
                    } else {
                        passwordInput.setError(getString(R.string.incorrect_username_or_password));
                        passwordInput.requestFocus();
                        recordFailedLogin();
                        return;
                    }
                }
                // Reached only when every stored account has option 1 set, and decides from the
                // current account alone.
                if (needsReconnect) {
                    startAuthentication();
                } else if (accountState == Account.AccountStatus.ONLINE.getStringResource() || currentAccount.isConnected()) {
                    setConnectingState();
                } else {
                    startAuthentication();
                }
            } else {
                passwordInput.setError(getString(R.string.incorrect_username_or_password));
                passwordInput.requestFocus();
                recordFailedLogin();
            }
        }
    }

    /**
     * Resets the call settings, clears option 1 on the account, then parses fullJid. An existing
     * account is updated with the new Jid, chat port and encrypted password; otherwise a new
     * account is created, stored and connected, unless the Jid already belongs to another account.
     */
    private void saveAccount() {
        CallConfig.getInstance().resetSettings();
        if (this.currentAccount == null) {
            this.currentAccount = super.currentAccount;   // the stored account, disabled by a logout
        }
        if (this.currentAccount != null) {
            this.currentAccount.setOption(1, false);
        }
        if (fullJid != null) {
            Jid mJid;
            try {
                mJid = Jid.parse(fullJid);
            } catch (AccountAddressException e) {
                passwordInput.requestFocus();
                return;
            }
            if (mJid.isInvalid()) {
                passwordInput.setError(getString(R.string.invalid_jid));
                passwordInput.requestFocus();
            } else {
                if (this.currentAccount != null) {
                    currentAccount.setJid(mJid);
                    currentAccount.setPort(Constants.chatPort);
                    currentAccount.updateConnectionSettings();
                    passwordInput.setError(null);
                    currentAccount.setPassword(encryptedPassword);
                    currentAccount.setOption(2, false);
                    messageService.updateAccount(currentAccount);
                } else if (messageService.findAccountByJid(mJid) != null) {
                    passwordInput.setError(getString(R.string.account_already_exists));
                    passwordInput.requestFocus();
                    return;
                } else {
                    currentAccount = new Account(mJid.toBareJid(), encryptedPassword);
                    currentAccount.setPort(Constants.chatPort);
                    currentAccount.updateConnectionSettings();
                    // A new account starts with options 0 and 3 set and option 2 cleared.
                    currentAccount.setOption(0, true);
                    currentAccount.setOption(3, true);
                    currentAccount.setOption(2, false);
                    QTMMessageService service = messageService;
                    currentAccount.attachService(service);
                    // Inserted directly into the encrypted accounts table and then added to the
                    // service's in-memory list, so that both agree before connectAccount runs.
                    service.databaseBackend.getWritableDatabase(DatabaseBackend.getDatabaseKey()).insert("accounts", null, currentAccount.getContentValues());
                    service.accounts.add(currentAccount);
                    service.connectAccount(currentAccount);
                    service.notifyAccountListChanged();
                }
                // Reloads the account state and refreshes the button and password field, which can
                // start the hand-off in updateLoginUi once the account is online.
                loadAccountState();
                updateLoginUi();
                refreshPasswordField(true);
            }
        }
    }
}
