package com.albeto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on the Robolectric host: the launcher's activity, then each activity the app
 * opens, printed as it is reached. Run it with: mvn test-compile surefire:test -Dtest=AppStart [-Dalbeto.run.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.run(1000L * Long.getLong("albeto.run.seconds", 10L));
        System.out.println("last activity: " + host.current.getClass().getSimpleName());
    }
}
