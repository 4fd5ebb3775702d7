/*
 * Lets the user change the account password. The submit listener checks the three fields and
 * encrypts the new password with the account key. It then posts a signed, encrypted request on a
 * background task. On a successful reply, the task stores the new password in the account config,
 * the account record and the service credentials, then shows the server's message and closes the
 * screen. A refusal or failure flags the new-password field and turns the button back on.
 */
package com.albeto.messenger.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.albeto.Constants;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.crypto.CryptoUtil;
import com.albeto.messenger.http.HttpRequest;
import com.albeto.messenger.services.QTMMessageService;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements QTMMessageService.PasswordChangeCallback {
	private Button submitButton;
	private EditText currentPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;

	/**
	 * Written by the submit listener and read by the task once the server answers, so a success
	 * stores exactly the value that was sent.
	 */
	private String newPassword = "";
	private String encryptedPassword = "";

	/**
	 * Filled from the server reply just before onPasswordChangeSucceeded shows it.
	 */
	private String successMessage = "";

	/**
	 * The checks run in a fixed order, and only the first failing field gets an error and focus.
	 * The new password must be non-empty, differ from the current one and be 5 to 10 characters
	 * long, both limits inclusive. The confirmation must match it, and the current password must
	 * equal the stored password (password).
	 */
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// With no account loaded, clicks are ignored and no error is shown.
			if (currentAccount == null)
				return;

			final String currentPassword = currentPasswordField.getText().toString();
			final String newPassword = newPasswordField.getText().toString();
			final String confirmPassword = confirmPasswordField.getText().toString();

			if (currentPassword.length() == 0) {
				currentPasswordField.setError(getString(R.string.invalid_password));
				currentPasswordField.requestFocus();
			} else if (newPassword.length() == 0) {
				newPasswordField.setError(getString(R.string.password_should_not_be_empty));
				newPasswordField.requestFocus();
			} else if(newPassword.equals(currentPassword)){
				newPasswordField.setError(getString(R.string.password_same_as_current));
				newPasswordField.requestFocus();
			}
			else if(newPassword.length() < 5){
				newPasswordField.setError(getString(R.string.password_length_min));
				newPasswordField.requestFocus();
			}
			else if(newPassword.length() >10){
				newPasswordField.setError(getString(R.string.password_length_max));
				newPasswordField.requestFocus();
			}
			else if (confirmPassword.length() == 0) {
				// An empty confirmation gets the same mismatch message as a wrong one.
				confirmPasswordField.setError(getString(R.string.passwords_do_not_match));
				confirmPasswordField.requestFocus();
			} else if (!newPassword.equals(confirmPassword)) {
				confirmPasswordField.requestFocus();
				confirmPasswordField.setError(getString(R.string.passwords_do_not_match));
			} else if (!currentPassword.equals(password)) {
				currentPasswordField.requestFocus();
				currentPasswordField.setError(getString(R.string.account_status_unauthorized));
			} else {
				// The local variable shadows the field, so the field has to be named through the
				// outer instance.
				ChangePasswordActivity.this.newPassword = newPassword;

				try {
					ChangePasswordActivity.this.encryptedPassword = CryptoUtil.encrypt(newPassword, accountConfig.encryptionKey);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// If encrypt throws, encryptedPassword keeps its earlier value. On a first attempt
				// that value is "", so the user sees the unauthorized error.
				if (ChangePasswordActivity.this.encryptedPassword.isEmpty()) {
					currentPasswordField.requestFocus();
					currentPasswordField.setError(getString(R.string.account_status_unauthorized));
				} else {
					currentPasswordField.setError(null);
					newPasswordField.setError(null);
					confirmPasswordField.setError(null);

					if (qtmHelper.isNetworkConnected()) {
						// The URL is passed as the task's only argument. The thread-pool executor
						// lets the task run alongside other AsyncTasks.
						new ChangePasswordTask(ChangePasswordActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
								Constants.rootPath + "change_password" });
					} else {
						showToastResource(R.string.network_unavailable);
					}
				}
			}
		}
	};

	/**
	 * Raw AsyncTask: doInBackground returns the finished HttpRequest, or null if building or
	 * sending it threw.
	 */
	final class ChangePasswordTask extends AsyncTask {
		Context context;
		ProgressDialog progressDialog;

		ChangePasswordTask(Context c) {
			this.context = c;
		}

		/**
		 * Builds a form-encoded POST with one "data" parameter. It holds the IP plus the old and
		 * new passwords, each encrypted. That JSON is encrypted again with the same key, then
		 * wrapped with signed parameters keyed by an HMAC of the stored password. Any exception
		 * returns null.
		 */
		private HttpRequest sendPasswordChange(String... url) {
			HttpRequest request = new HttpRequest(url[0]);
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");

			String sendData;
			JSONObject sendDataObj = new JSONObject();
			JSONObject data;

			try {
				ChangePasswordActivity.this.sessionToken = ChangePasswordActivity.this.qtmHelper.signHmac(accountConfig.password);

				data = new JSONObject();
				data.put("ip_address", QtmHelper.getLocalIp());
				data.put("epassword1", CryptoUtil.encrypt(accountConfig.password, accountConfig.encryptionKey));
				data.put("epassword2", encryptedPassword);

				sendData = CryptoUtil.encrypt(data.toString(), accountConfig.encryptionKey);
				sendDataObj = ChangePasswordActivity.this.qtmHelper.addSignedParams(sendDataObj, ChangePasswordActivity.this.sessionToken, sendData);

				request.addParam("data", sendDataObj.toString());
				QtmHelper.getTimestampString();

				request.execute(HttpRequest.Method.POST, ChangePasswordActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return request;
		}

		protected Object doInBackground(Object... url) {
			// The cast works because executeOnExecutor was given a String[], which arrives as the
			// varargs array itself.
			return sendPasswordChange((String[]) url);
		}

		/**
		 * Runs on the UI thread. Only a 200 response is parsed. Other codes and parse failures flag
		 * the new password and give the button back, so the user can try again.
		 */
		protected void onPostExecute(Object req) {
			HttpRequest request = (HttpRequest) req;

			progressDialog.dismiss();

			// Null means sendPasswordChange caught an exception. A "timeout" body is handled the
			// same way.
			if (request == null) {
				ChangePasswordActivity.this.showToastResource(R.string.server_unavailable);
			} else if (request.responseBody.equals("timeout")) {
				ChangePasswordActivity.this.showToastResource(R.string.server_unavailable);
			} else {
				if (request.responseCode == 200) {
					try {
						JSONObject resObj = new JSONObject(request.responseBody);
						JSONObject msgObj;
						// The reply carries an encrypted "data" string. Once decrypted, it is JSON
						// with an "error" boolean and a "message".
						String data = resObj.getString("data");
						String decryptedData = CryptoUtil.decrypt(data, accountConfig.encryptionKey);

						msgObj = new JSONObject(decryptedData);

						final boolean isError = msgObj.getBoolean("error");

						if (!isError) {// change password
							ChangePasswordActivity.this.successMessage = msgObj.getString("message");

							// accountConfig keeps both the plain and the encrypted new password. The
							// account gets only the encrypted form.
							accountConfig.password = newPassword;
							accountConfig.encryptedPassword = encryptedPassword;
							accountConfig.updateValues();
							messageService.databaseBackend.saveMultiUser(accountConfig);

							loadAccountState();
							currentAccount.setPassword(encryptedPassword);
							messageService.databaseBackend.updateAccount(currentAccount);
							// show success message
							onPasswordChangeSucceeded();
							messageService.updateAccountCredentials(context, currentAccount, accountConfig);
							loadAccountState();
							QtmHelper.getInstance(ChangePasswordActivity.this);
						} else { // show error message
							final String errorMessage = msgObj.getString("message");
							// Called from onPostExecute, so this runnable also runs immediately on
							// the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ChangePasswordActivity.this.showToast(errorMessage);
									String message = getString(R.string.could_not_change_password);
									ChangePasswordActivity.this.newPasswordField.setError(message);
									submitButton.setEnabled(true);
									submitButton.setTextColor(getPrimaryTextColor());
									submitButton.setText(R.string.change_password);
								}
							});
						}
					} catch (Exception e) {
						// This catches malformed JSON, missing keys and decryption failures, which
						// all count as a refusal.
						e.printStackTrace();
						showRefused();
						return;
					}
				} else {
					showRefused();
				}
			}
		}

		// Flags the new password and gives the button back, so the user can try again.
		private void showRefused() {
			ChangePasswordActivity.this.newPasswordField.setError(getString(R.string.could_not_change_password));
			submitButton.setEnabled(true);
			submitButton.setTextColor(getPrimaryTextColor());
			submitButton.setText(R.string.change_password);
		}

		/**
		 * The button is disabled to block a second submit while the request runs. The dialog
		 * cannot be cancelled and is dismissed first thing in onPostExecute.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			submitButton.setEnabled(false);
			submitButton.setTextColor(getSecondaryTextColor());
			submitButton.setText(R.string.updating);

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Updating...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		if(getSupportActionBar()!=null)
			getSupportActionBar().setTitle("Change Password");
		Button button = (Button) findViewById(R.id.left_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		submitButton = (Button) findViewById(R.id.right_button);
		submitButton.setOnClickListener(submitClickListener);

		currentPasswordField = (EditText) findViewById(R.id.current_password);
		newPasswordField = (EditText) findViewById(R.id.new_password);
		confirmPasswordField = (EditText) findViewById(R.id.new_password_confirm);
	}

	@Override
	public void onServiceReady() {
	}

	@Override
	public void onRefreshState() {
	}

	@Override
	public void onPasswordChangeSucceeded() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(successMessage);
				finish();
			}
		});
	}
}
