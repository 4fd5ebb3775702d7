/*
 * Settings screen that only marks its window FLAG_SECURE, keeping it out of screenshots, and sets
 * no content of its own; as a service listener it calls refreshUi on account updates and ignores
 * the other callbacks.
 */
package com.albeto.settings;

import android.os.Bundle;
import android.view.WindowManager;

import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.BaseActivity;

public class NetworkActivity
        extends BaseActivity
        implements QTMMessageService.ServiceListener
{
    public final void onServiceReady()
    {
    }

    public final void onRefreshState()
    {
    }

    public final void onAccountUpdate()
    {
        refreshUi();
    }

    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
}
