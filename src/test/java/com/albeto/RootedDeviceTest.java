/*
 * Checks how the app reacts to a rooted device. A preferences file is planted under the app's data
 * directory before launch. After three seconds of running, the test expects the splash screen
 * still in front, no activity started, that directory gone and the refusal toast shown.
 */
package com.albeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.albeto.messenger.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** Run with su on the PATH (a rooted device): the app wipes its data and opens no next screen. */
@RunWith(RobolectricTestRunner.class)
public class RootedDeviceTest {
    @Test
    public void rootedDeviceIsWipedAndStops() throws Exception {
        AppHost host = new AppHost();
        File prefs = new File("/data/data/" + host.app.getPackageName() + "/shared_prefs/QTM.xml");
        // createNewFile fails without an existing parent directory. The later check then proves
        // the directory itself was removed, not just emptied.
        prefs.getParentFile().mkdirs();
        new File(prefs.getPath()).createNewFile();
        host.launch();
        host.run(3000);
        assertEquals(SplashActivity.class, host.current.getClass());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertFalse(prefs.getParentFile().exists());
        assertEquals("This application is not allowed to run on rooted devices for security. Please contact admin for support.", ShadowToast.getTextOfLatestToast());
    }
}
