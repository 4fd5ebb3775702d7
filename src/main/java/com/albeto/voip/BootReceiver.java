/*
 * Handles system broadcasts for the call service. On shutdown it destroys the Linphone core if one
 * exists. On any other action it creates the Linphone config under the app's files directory and
 * starts QTMCallService.
 */
package com.albeto.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.albeto.QtmHelper;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;

public class BootReceiver extends BroadcastReceiver {
	public BootReceiver() {
	}

	@Override
	public void onReceive(final Context ctx, Intent intent) {
		// Every action except shutdown takes the startup branch, so each registered action starts
		// the service.
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
			LinphoneCore core = CallManager.getCore();
			if (core != null) {
				QtmHelper.getTimestampString();
				core.destroy();
			}
		} else {
			String mBasePath = ctx.getFilesDir().getAbsolutePath();
			String linphoneConfigFile = mBasePath + "/.linphonerc";
			LinphoneCoreFactory.instance().createLpConfig(linphoneConfigFile);

			final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.setClass(ctx, QTMCallService.class);
			ctx.startService(mainIntent);
		}
	}
}
