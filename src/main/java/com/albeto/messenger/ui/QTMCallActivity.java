/*
 * Shows the splash layout while the call core runs, and finishes itself when there is no one to
 * call or when hangupReceiver gets a broadcast. Each resume starts the CallManager core, or
 * resumes it if it is already started, before checking the current account's callees.
 */
package com.albeto.messenger.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.albeto.messenger.R;
import com.albeto.voip.AddressUtils;
import com.albeto.voip.CallManager;

public class QTMCallActivity extends BaseActivity
{
    private BroadcastReceiver hangupReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Any intent delivered to this receiver closes the activity; its action is not
            // inspected.
            finish();
        }
    };

    @Override
    protected final void onRefreshState() {

    }

    @Override
    protected final void onServiceReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The bar ends up hidden with home-as-up off.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.isShowing();
        actionBar.hide();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // CallManager is started on every resume. If it was already started it is resumed;
        // otherwise it is first started with this activity.
        if (CallManager.isCoreStarted()) {
            CallManager.resumeCore();
        } else {
            CallManager.startCore(QTMCallActivity.this);
        }

        // An empty callee list closes the activity. An exception from the lookup is only printed,
        // and the activity stays open.
        try {
            if (AddressUtils.getCallees(CallManager.getCurrentAccount()).size() == 0) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }
}
