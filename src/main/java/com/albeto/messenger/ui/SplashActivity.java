/*
 * Startup screen that makes sure the call service is running, then screens the device and
 * permissions and routes to login or into the app. onCreate starts QTMCallService if it is not
 * running and a polling thread waits for it; once it runs, checkDeviceAndPermissions is invoked on
 * the UI thread, and onStart invokes it directly when the service is already up. A device where
 * "su" succeeds gets its private data directories deleted; otherwise the three permissions are
 * checked or requested before proceedToNextScreen picks a target from the stored login state.
 */
package com.albeto.messenger.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.Toast;

import com.albeto.AppController;
import com.albeto.Constants;
import com.albeto.LoginRedirector;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.voip.QTMCallService;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class SplashActivity extends Activity {
	/**
	 * Assigned in checkDeviceAndPermissions, so proceedToNextScreen must not run before that
	 * method has.
	 */
	private SharedPreferences preferences;

	private Dialog progressDialog;

	private Handler handler;
	private WaitForCallServiceThread waitThread;
	private static int launchCount = 0;

	/**
	 * Chooses the next screen from the stored login flag: delayed login, logged-in startup through
	 * LoginRedirector, or seeding default server settings and then login.
	 */
	private void proceedToNextScreen() {
		if (preferences.getString("ask_login", "false").equals("true")) {
			// set at boot by "Ask for login after device restart": this start asks for the password
			preferences.edit().putBoolean("is_login_successful", false).remove("ask_login").apply();
		}
		boolean isLoggedIn = preferences.getBoolean(
				"is_login_successful", false);
		LoginRedirector loginRedirector = new LoginRedirector(SplashActivity.this, SplashActivity.this);

		// Taken only when not logged in and Constants.showNotifications is set; the login screen
		// then opens after a 400 ms delay.
		if (!isLoggedIn && Constants.showNotifications) {
			// Open login activity
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent mainIntent = new Intent(SplashActivity.this,
							LoginAccountActivity.class);
					// With no history, the login activity leaves no back stack entry once the user
					// navigates away from it.
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(mainIntent);
				}
			}, 400L);
		} else if (isLoggedIn) {
			// Loads server config and encryption key, starts the message service and loads
			// SQLCipher native libraries before LoginRedirector takes over.
			QtmHelper.getInstance(getApplicationContext()).loadServerConfig();

			AppController.getInstance().loggedIn = true;
			QtmHelper.getInstance(getApplicationContext()).loadEncryptionKey();

			Intent i = new Intent(loginRedirector.context, QTMMessageService.class);
			i.setAction(QTMMessageService.SERVICE_ACTION);
			loginRedirector.activity.startService(i);

			SQLiteDatabase.loadLibs(loginRedirector.context.getApplicationContext());
			LoginRedirector.loginTarget = 2;
			loginRedirector.handler = new Handler();
			// If the call service is already up, redirect now; otherwise start it and let
			// LoginRedirector's own waiting thread do the redirect.
			if (QTMCallService.isRunning()) {
				loginRedirector.redirectToLogin();
			} else {
				Intent serviceIntent = new Intent(Intent.ACTION_MAIN)
						.setClass(loginRedirector.context, QTMCallService.class);
				loginRedirector.activity.startService(serviceIntent);
				loginRedirector.waitThread = loginRedirector.new WaitForCallThread((byte) 0);
				loginRedirector.waitThread.start();
			}
		} else {
			// Default server hosts, ports and api url
			preferences.edit().putString("x1_hostname", Constants.userName).apply();
			preferences.edit().putString("x2_hostname", Constants.serverUrl).apply();
			preferences.edit().putString("x3_hostname", Constants.avatarUrl).apply();

			preferences.edit().putString("x1_port", Constants.phoneNumber).apply();
			preferences.edit().putString("x2_port", Constants.email).apply();
			preferences.edit().putString("x3_port", Constants.nickname).apply();

			preferences.edit().putInt("j_port", 7777).apply();
			preferences.edit().putString("common_api", "https://" + Constants.userName + ":" + Constants.phoneNumber + "/qtm/v3/mobile/index_new.php/").apply();

			Intent mainIntent = new Intent(SplashActivity.this, LoginAccountActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(mainIntent);
		}
	}


	/**
	 * Runs on the UI thread, either from onStart or posted by the waiting thread, and sets
	 * preferences before anything reads them.
	 */
	public final void checkDeviceAndPermissions() {
		if(this.progressDialog != null) {
			this.progressDialog.dismiss();
		}

		preferences = AppController.getInstance().getSharedPreferences("QTM", MODE_PRIVATE);

		// A true result from running "su" is treated as a rooted device.
		boolean rooted = QtmHelper.execCommand("su");
		if (rooted) {
			Toast.makeText(AppController.getInstance(), "This application is not allowed to run on rooted devices for security. Please contact admin for support.", Toast.LENGTH_LONG).show();
			String app_path = getPackageName();
			// Each directory under the app's private data path is removed recursively; no next
			// screen is opened afterwards.
			File storage2 = new File("/data/data/"+app_path+"/app_KeyStore");
			File storage1 = new File("/data/data/"+app_path+"/cache");
			File storage3 = new File("/data/data/"+app_path+"/code_cache");
			File storage4 = new File("/data/data/"+app_path+"/databases");
			File storage5 = new File("/data/data/"+app_path+"/files");
			File storage6 = new File("/data/data/"+app_path+"/lib");
			File storage7 = new File("/data/data/"+app_path+"/shared_prefs");
			QtmHelper.deleteRecursive(storage2);
			QtmHelper.deleteRecursive(storage1);
			QtmHelper.deleteRecursive(storage3);
			QtmHelper.deleteRecursive(storage4);
			QtmHelper.deleteRecursive(storage5);
			QtmHelper.deleteRecursive(storage6);
			QtmHelper.deleteRecursive(storage7);
		} else {
			// A result of 0 is PackageManager.PERMISSION_GRANTED; all three must hold to skip the
			// request.
			boolean permissionGranted = (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE) == 0
					&& ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0
					&& ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.RECORD_AUDIO) == 0);

			if (permissionGranted) {
				proceedToNextScreen();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ActivityCompat.requestPermissions(SplashActivity.this,
						Constants.requiredPermissions,
						0);
			} else {
				proceedToNextScreen();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		handler = new Handler();

		// When the service is already running, onStart performs the check instead of the thread.
		if(!QTMCallService.isRunning()) {
			Intent serviceIntent = new Intent(Intent.ACTION_MAIN).setClass(SplashActivity.this, QTMCallService.class);
			this.startService(serviceIntent);
			waitThread = new WaitForCallServiceThread();
			waitThread.start();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 0: {
				// If request is cancelled, the result arrays are empty. All requested permissions
				// must be granted.
				boolean allGranted = grantResults.length > 0;
				for (int grantResult : grantResults) {
					allGranted = allGranted && grantResult == PackageManager.PERMISSION_GRANTED;
				}
				if (allGranted) {
					proceedToNextScreen();
				}
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(QTMCallService.isRunning()) {
			checkDeviceAndPermissions();
		}
	}

	// Polls until the call service is ready, then continues on the UI thread
	private final class WaitForCallServiceThread extends Thread{
		@Override
		public final void run() {
			// Polls every 30 ms with no timeout, so it loops until the service reports running.
			while(!QTMCallService.isRunning()) {
				try {
					this.sleep(30);
				} catch (InterruptedException ex) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			// Posting through handler, created on the main thread in onCreate, keeps toasts and
			// activity starts on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					checkDeviceAndPermissions();
				}
			});
			// Drops the activity's reference once the check has been queued.
			SplashActivity.this.waitThread = null;
		}
	}
}
