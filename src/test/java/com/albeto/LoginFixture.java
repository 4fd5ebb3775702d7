package com.albeto;

import android.widget.EditText;

import com.albeto.messenger.R;
import com.albeto.messenger.ui.LoginAccountActivity;
import com.albeto.messenger.ui.StartConversationActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Logs a stand-in user in through the app's own screens: launch, login screen, the server address
 * (the account API stand-in), the password, the login button, then authenticate_device, SIP
 * registration and the XMPP login up to the home screen.
 */
public final class LoginFixture {
    public static final String API_HOST = "localhost";
    public static final String API_PORT = "8443";

    private LoginFixture() {
    }

    /** A fresh app on the user's own device, logged in; the host's current activity is the home screen. */
    public static AppHost login(String user, String password) throws Exception {
        AppHost host = new AppHost(deviceOf(user));
        submit(loginScreen(host), password);
        host.waitFor(StartConversationActivity.class, 60000);
        return host;
    }

    /** Launches the app and runs it to the login screen, where the user takes a moment before typing. */
    public static LoginAccountActivity loginScreen(AppHost host) throws Exception {
        host.launch();
        LoginAccountActivity login = host.waitFor(LoginAccountActivity.class, 20000);
        host.run(500);   // a SIP registration refresh still under way is answered meanwhile
        return login;
    }

    /** Types the stand-in's address (while the screen shows the address fields) and the password, presses login. */
    public static void submit(LoginAccountActivity login, String password) {
        type(login, R.id.domain_name1, API_HOST);
        type(login, R.id.port1, API_PORT);
        type(login, R.id.account_password, password);
        login.findViewById(R.id.save_button).performClick();
    }

    public static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The device id the account API binds the user to (the working users file). */
    public static String deviceOf(String user) throws Exception {
        String[] row = userRow(user);
        return row[3];
    }

    /** The user's row in the stand-in's working users file (fields as its header names them). */
    public static String[] userRow(String user) throws Exception {
        String[] row = findRow(user);
        if (row == null) {
            restoreUser(user);   // a line added to stubs/accountapi/users.txt after the servers started
            row = findRow(user);
        }
        return row;
    }

    private static String[] findRow(String user) throws Exception {
        for (String line : Files.readAllLines(serverFile("users.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (!line.startsWith("#") && f[0].equals(user)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Puts the user's line of stubs/accountapi/users.txt into the stand-in's working users file (the
     * password, flags and device as first written): for tests that change a user's server state.
     */
    public static void restoreUser(String user) throws Exception {
        File root = new File("src/main").getCanonicalFile().getParentFile().getParentFile();   // the checkout (runtest links src/main)
        String original = null;
        for (String line : Files.readAllLines(new File(root, "stubs/accountapi/users.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(user + " ")) {
                original = line;
            }
        }
        if (original == null) {
            throw new AssertionError("no stand-in user " + user);
        }
        List<String> lines = new ArrayList<>();
        boolean found = false;
        for (String line : Files.readAllLines(serverFile("users.txt").toPath(), StandardCharsets.UTF_8)) {
            found |= line.startsWith(user + " ");
            lines.add(line.startsWith(user + " ") ? original : line);
        }
        if (!found) {
            lines.add(original);
        }
        File tmp = serverFile("users.txt.test");
        Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), serverFile("users.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Runs the app until the condition holds (checked every 100 ms), or fails after the given time. */
    public static void until(AppHost host, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached; current " + host.current);
            }
            host.run(100);
        }
    }

    /** A file of the running stand-in servers (target/stub-servers, beside the trust store the JVM uses). */
    public static File serverFile(String name) {
        return new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), name);
    }
}
