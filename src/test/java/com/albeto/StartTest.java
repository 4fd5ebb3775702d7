package com.albeto;

import com.albeto.messenger.ui.AutoLoginAccountActivity;
import com.albeto.messenger.ui.LoginAccountActivity;
import com.albeto.messenger.ui.StartConversationActivity;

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

    /** A login stored through the login screen: the next start goes through the auto-login to the home screen. */
    @Test
    public void storedLoginOpensAutoLogin() throws Exception {
        AppHost host = LoginFixture.login("+250788000001", "alice123");
        host.launch();
        host.waitFor(AutoLoginAccountActivity.class, 20000);
        host.waitFor(StartConversationActivity.class, 20000);
    }
}
