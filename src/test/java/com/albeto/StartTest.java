package com.albeto;

import android.content.Context;

import com.albeto.messenger.crypto.CryptoUtil;
import com.albeto.messenger.ui.AutoLoginAccountActivity;
import com.albeto.messenger.ui.LoginAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstInstallOpensTheLoginScreen() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.waitFor(LoginAccountActivity.class, 20000);
    }

    @Test
    public void storedLoginOpensAutoLogin() throws Exception {
        AppHost host = new AppHost();
        // what a login stores: the flag, the servers and the database key sealed with the device id
        host.app.getSharedPreferences("QTM", Context.MODE_PRIVATE).edit().putBoolean("is_login_successful", true)
                .putString("x2_hostname", "localhost").putInt("x2_port", 5222)
                .putString("x3_hostname", "localhost").putInt("x3_port", 5060)
                .putString("common_api", "https://localhost:8443/qtm/v3/mobile/index_new.php/")
                .putString("qtm_key", CryptoUtil.encrypt("6f1c2a8e-0b7d-4f3a-9c55-2e8d7a1b4c90", "0" + AppHost.DEVICE_ID)).commit();
        host.launch();
        host.waitFor(AutoLoginAccountActivity.class, 20000);
    }
}
