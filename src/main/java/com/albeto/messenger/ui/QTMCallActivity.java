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
    /**
     * Any broadcast received closes the activity; the intent's contents are ignored.
     */
    private BroadcastReceiver hangupReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected final void loadData() {

    }

    @Override
    protected final void onServiceReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        android.support.v7.app.a_2 actionBar = f().a();
        actionBar.b();
        actionBar.a(false);
        actionBar.a();
        actionBar.e();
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

        // CallManager is started on every resume. If it was already initialized it is
        // reinitialized; otherwise it is first initialized with this activity.
        if (CallManager.isInitialized()) {
            CallManager.reinitialize();
            CallManager.start();
        } else {
            CallManager.initialize(QTMCallActivity.this);
            CallManager.start();
        }

        // The activity closes when the current account has no callees. Lookup exceptions are only
        // logged, leaving it open.
        try {
            if (AddressUtils.getCallees(CallManager.getCurrentAccount()).size() == 0) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Because super is not called, no view state is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }
}
