package com.albeto;

import static org.junit.Assert.assertEquals;

import com.albeto.messenger.ui.StartConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void passwordLoginReachesHome() throws Exception {
        AppHost host = LoginFixture.login("+250788000001", "alice123");
        assertEquals(StartConversationActivity.class, host.current.getClass());
    }
}
