/*
 * Acts as a splash screen that waits for the message service and then leaves, exactly once, for
 * either the login screen or the conversation list. Both service callbacks call advanceStartup,
 * which makes the choice from the stored account configuration and the loaded currentAccount. The
 * navigated flag stops any later callback from starting a second screen, and each exit path
 * dismisses the progress dialog, starts its target and finishes this activity.
 */
package com.albeto.messenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.albeto.messenger.R;
import com.albeto.messenger.services.QTMMessageService;

import net.sqlcipher.database.SQLiteDatabase;

public class AutoLoginAccountActivity extends BaseActivity implements QTMMessageService.ServiceListener {
	
	/**
	 * Both counters go up on every call to their open method, even after navigation has already
	 * happened.
	 */
	int loginScreenCount = 0;
	int conversationScreenCount = 0;
	/**
	 * Set by the first open call and never cleared, so the activity starts at most one next
	 * screen.
	 */
	boolean navigated = false;
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SQLCipher must load its native libraries before any encrypted database is opened.
		SQLiteDatabase.loadLibs(this);
		setContentView(R.layout.activity_splash);
    }
	
	@Override
	public void onServiceReady() {
		advanceStartup();
		invalidateOptionsMenu();
	}

	@Override
	public void onAccountUpdate() {
		refreshUi();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if( getSupportActionBar() != null) {
			getSupportActionBar().setTitle( getString(R.string.login) );
			getSupportActionBar().setDisplayHomeAsUpEnabled( false );
			getSupportActionBar().show();
			getSupportActionBar().hide();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh dialog is built on each resume, and the open methods dismiss it before leaving.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait while loading");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

	}


	@Override
	public void onRefreshState() {
		advanceStartup();
		invalidateOptionsMenu();
	}
	
	private int startupStep = 0;
	
	private void advanceStartup() {
		if (!navigated) {
			// Case 0 sets startupStep to 1, so any later callback matches no case and does
			// nothing.
			switch(startupStep) {
				case 0:
					startupStep = 1;
					// go straight to the conversations only when the stored user can log in automatically
					if( accountConfig.blockedFlag.equals("1") || accountConfig.username.equals("") || !accountConfig.status.equals("1") ) {
						openLoginScreen();
					} else {
						// Passing the config checks is not enough: if no account is loaded, the
						// login screen opens instead.
						if( currentAccount != null ) {
							openConversationScreen();
						} else {
							openLoginScreen();
						}
					}
					break;
				case 2:
					if( currentAccount != null ) {
						openConversationScreen();
					} else {
						openLoginScreen();
					}
			}
		}
	}

	private void openLoginScreen() {
		loginScreenCount++;
		if (!navigated) {
			navigated = true;
			if( progressDialog != null )
				progressDialog.dismiss();

			SQLiteDatabase.loadLibs(this.getApplicationContext());

			final Intent intent = new Intent(this, LoginAccountActivity.class);
			// NO_HISTORY keeps the login screen off the back stack once the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			finish();
		}
	}
	
	private void openConversationScreen() {
		conversationScreenCount++;
		if (!navigated) {
			navigated = true;
			if( progressDialog != null )
				progressDialog.dismiss();
			// The message service is started with ACTION_START before the conversation screen
			// opens. The account is passed as its bare JID string, and this path runs only when
			// currentAccount is non-null.
			Intent intent = new Intent(this, QTMMessageService.class);
			intent.setAction(QTMMessageService.ACTION_START);
			startService(intent);
			Intent ConversationIntent = new Intent(getApplicationContext(), StartConversationActivity.class);
			ConversationIntent.putExtra("account", currentAccount.getJid().toBareJid().toString());
			ConversationIntent.putExtra("init",true);
			startActivity(ConversationIntent);
			finish();
		}
	}

}
