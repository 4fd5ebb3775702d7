/*
 * Shows an about screen with the app's version name, opened from the settings list. onCreate
 * inflates the layout, marks the window secure and binds three text views, but fills in only the
 * version view. Of the message-service callbacks, only an account update does anything: it redraws
 * through the base activity's refreshUi.
 */
package com.albeto.settings;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.albeto.messenger.R;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.BaseActivity;
import com.albeto.messenger.utils.VersionUtils;

public class AboutActivity extends BaseActivity implements QTMMessageService.ServiceListener{

    /**
     * Bound in onCreate, after setContentView has inflated the views they point to.
     */
    TextView versionView;
    TextView gitHashView;
    TextView gitBranchView;

    @Override
    public final void onServiceReady() {
    }

    @Override
    public final void onRefreshState() {
    }

    @Override
    public final void onAccountUpdate() {
        refreshUi();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        versionView = (TextView) findViewById(R.id.txtVersion);
        gitHashView = (TextView) findViewById(R.id.txtGitHash);
        gitBranchView = (TextView) findViewById(R.id.txtGitBranch);

        versionView.setText("Version: "+VersionUtils.getVersionName(this));
    }

}
