/*
 * Tests the login flow and the account actions around it under Robolectric. It covers server
 * address checks, wrong and empty passwords, and a full login with the preferences, database rows,
 * SIP registration and XMPP account it leaves behind. It also covers a forced password change,
 * device lockout, a password change from settings, and logout from the menu and from settings.
 * Each test reaches the login screen through LoginFixture, types, clicks, and polls with until.
 * Tests that change a user's server state call restoreUser both before and in finally, and tests
 * that point Constants.rootPath at a failing path set it back before retrying.
 */
package com.albeto;

import static com.albeto.LoginFixture.submit;
import static com.albeto.LoginFixture.type;
import static com.albeto.LoginFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.albeto.messenger.R;
import com.albeto.messenger.crypto.CryptoUtil;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.ui.BaseActivity;
import com.albeto.messenger.ui.ChangePasswordActivity;
import com.albeto.messenger.ui.DomainActivity;
import com.albeto.messenger.ui.LoginAccountActivity;
import com.albeto.messenger.ui.StartConversationActivity;
import com.albeto.settings.AppSettingsActivity;
import com.albeto.voip.CallManager;

import net.sqlcipher.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static final String ALICE = "+250788000001";
    static final String LOCKED = "+250788000031";   // its chat server does not answer
    /**
     * CHANGES and FORCED have their password changed on the server, so their tests restore their
     * users-file lines.
     */
    static final String CHANGES = "+250788000032";
    static final String FORCED = "+250788000033";   // change_password 1

    /**
     * Returns the field's error, null when there is none. Callers wrap it in String.valueOf so a
     * null compares as "null" instead of throwing.
     */
    static CharSequence error(android.app.Activity screen, int field) {
        return ((EditText) screen.findViewById(field)).getError();
    }

    /**
     * Only the latest toast is compared. An expected toast counts only while no later one has
     * replaced it.
     */
    static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the positive button of whichever dialog was shown last.
     */
    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** From the home screen's menu to the settings screen, and a click on one of its entries. */
    static AppSettingsActivity clickSetting(AppHost host, String key) throws Exception {
        // host.current must be the home screen, whose menu holds action_app_settings.
        shadowOf(host.current).clickMenuItem(R.id.action_app_settings);
        AppSettingsActivity settings = host.waitFor(AppSettingsActivity.class, 5000);
        // The entry is clicked only after the settings screen reports serviceBound, waiting up to
        // 10 s.
        until(host, 10000, () -> settings.serviceBound);
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The preference is found by key in the fragment placed in android.R.id.content.
        // performClick on the preference screen acts like a user's tap.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        return settings;
    }

    /** Job 1: the login screen's fields and DomainActivity set the API root, which the login then uses. */
    @Test
    public void serverAddressSetsTheApiRoot() throws Exception {
        AppHost host = new AppHost();
        LoginAccountActivity login = LoginFixture.loginScreen(host);
        type(login, R.id.account_password, "alice123");
        login.findViewById(R.id.save_button).performClick();
        // With no address, the domain field is flagged "Invalid" before the port is checked.
        assertEquals("Invalid", String.valueOf(error(login, R.id.domain_name1)));
        type(login, R.id.domain_name1, "127.0.0.1");
        type(login, R.id.port1, "99999999999");   // past int range: the field is flagged
        login.findViewById(R.id.save_button).performClick();
        assertEquals("Invalid", String.valueOf(error(login, R.id.port1)));

        // nothing listens on port 1: the login goes to that address and finds no server
        type(login, R.id.domain_name1, "127.0.0.1");
        type(login, R.id.port1, "1");
        login.findViewById(R.id.save_button).performClick();
        assertEquals("https://127.0.0.1:1/qtm/v3/mobile/index_new.php/", Constants.rootPath);
        final String unavailable = login.getString(R.string.server_unavailable);
        // No server answers at that address, so the server_unavailable toast is expected within 20
        // s.
        until(host, 20000, () -> toast(unavailable));

        // DomainActivity applies the same checks. A valid save returns to the login screen and
        // sets the root to localhost:8443, the address LoginFixture.submit types.
        login.findViewById(R.id.settings_button).performClick();
        DomainActivity domain = host.waitFor(DomainActivity.class, 5000);
        type(domain, R.id.port1, "8443");
        domain.findViewById(R.id.save_button).performClick();
        assertEquals("Invalid", String.valueOf(error(domain, R.id.domain_name1)));
        type(domain, R.id.domain_name1, "localhost");
        type(domain, R.id.port1, "99999999999");
        domain.findViewById(R.id.save_button).performClick();
        assertEquals("Invalid", String.valueOf(error(domain, R.id.port1)));
        type(domain, R.id.port1, "8443");
        domain.findViewById(R.id.save_button).performClick();
        host.waitFor(LoginAccountActivity.class, 5000);
        assertEquals("https://localhost:8443/qtm/v3/mobile/index_new.php/", Constants.rootPath);
    }

    /** Job 3: an empty password gets the field error and no request; a wrong one the server's refusal. */
    @Test
    public void wrongAndEmptyPassword() throws Exception {
        AppHost host = new AppHost();
        LoginAccountActivity login = LoginFixture.loginScreen(host);
        // submit still fills in host and port, so only the empty password is wrong. host.run(1000)
        // followed by a null latest toast shows that no answer came back.
        submit(login, "");
        assertEquals(login.getString(R.string.invalid_password), String.valueOf(error(login, R.id.account_password)));
        host.run(1000);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        submit(login, "alice124");
        // A wrong password gets the server's refusal toast. The user stays on the login screen and
        // is_login_successful stays false.
        until(host, 20000, () -> toast("Incorrect password."));
        assertTrue(host.current == login);
        assertFalse(host.app.getSharedPreferences("QTM", 0).getBoolean("is_login_successful", false));
    }

    /** Job 2: password login to the home screen, with the preferences and rows the login writes. */
    @Test
    public void passwordLoginStoresTheLogin() throws Exception {
        AppHost host = LoginFixture.login(ALICE, "alice123");
        // Column 2 of the users row is the key. The chat password is the login password encrypted
        // with it, and the profile, app_data and XMPP account must all hold that value.
        String aesKey = LoginFixture.userRow(ALICE)[2];
        String chatPassword = CryptoUtil.encrypt("alice123", aesKey);

        SharedPreferences prefs = host.app.getSharedPreferences("QTM", 0);
        assertTrue(prefs.getBoolean("is_login_successful", false));
        assertEquals("https://localhost:8443/qtm/v3/mobile/index_new.php/", prefs.getString("common_api", ""));
        assertEquals("localhost", prefs.getString("x1_hostname", ""));
        assertEquals(8443, prefs.getInt("x1_port", 0));
        assertEquals(5061, prefs.getInt("x2_port", 0));
        assertEquals(5222, prefs.getInt("x3_port", 0));
        assertEquals(ALICE, prefs.getString("username", ""));
        assertFalse(prefs.getString("qtm_key", "").isEmpty());

        LoginProfile user = DatabaseBackend.getInstance(host.app).getMultiUser();
        assertEquals(ALICE, user.username);
        assertEquals(chatPassword, user.encryptedPassword);
        // blockedFlag "0" is the value lockoutAfterFiveFailures sees turn into "1".
        assertEquals("1", user.status);
        assertEquals("0", user.blockedFlag);
        // app_data is read through the encrypted database, opened with getDatabaseKey. Row id 1
        // holds the encrypted chat password and the plain HTTP password.
        Cursor row = DatabaseBackend.getInstance(host.app).getWritableDatabase(DatabaseBackend.getDatabaseKey())
                .query("app_data", null, "id=?", new String[]{"1"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(chatPassword, row.getString(row.getColumnIndex("chat_password")));
        assertEquals("alice123", row.getString(row.getColumnIndex("http_password")));
        row.close();

        // SIP registration is done when the linphone core's default proxy config reaches
        // RegistrationOk, within 5 s.
        until(host, 5000, () -> CallManager.getCore().getDefaultProxyConfig() != null
                && CallManager.getCore().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk);
        Account account = ((StartConversationActivity) host.current).messageService.findAccountByJid(
                com.albeto.messenger.xmpp.jid.Jid.parse(ALICE + "@localhost"));
        // The XMPP account for ALICE@localhost must go ONLINE, and it uses the encrypted chat
        // password.
        until(host, 10000, () -> account.getStatus() == Account.AccountStatus.ONLINE);
        assertEquals(chatPassword, account.getPassword());
    }

    /** Job 4: the server asks for a new password at the first login; its checks, then the login goes on. */
    @Test
    public void forcedPasswordChangeThenLogin() throws Exception {
        LoginFixture.restoreUser(FORCED);
        try {
            AppHost host = new AppHost(LoginFixture.deviceOf(FORCED));
            LoginAccountActivity login = LoginFixture.loginScreen(host);
            // Logging in with the current password makes the server ask for a new one, and
            // lyt_change_password appears.
            submit(login, "forc3303");
            View form = login.findViewById(R.id.lyt_change_password);
            until(host, 20000, () -> form.getVisibility() == View.VISIBLE);
            View save = login.findViewById(R.id.save_button);
            // The checks run in order: a new password equal to the current one, then one that is
            // too short ("ab12"), then a confirmation that does not match.
            type(login, R.id.account_new_password, "forc3303");
            save.performClick();
            assertEquals(login.getString(R.string.password_same_as_current), String.valueOf(error(login, R.id.account_new_password)));
            type(login, R.id.account_new_password, "ab12");
            save.performClick();
            assertEquals(login.getString(R.string.password_length_min), String.valueOf(error(login, R.id.account_new_password)));
            type(login, R.id.account_new_password, "forc3304");
            type(login, R.id.account_confirm_password, "forc3305");
            save.performClick();
            assertEquals(login.getString(R.string.passwords_do_not_match), String.valueOf(error(login, R.id.account_confirm_password)));
            type(login, R.id.account_confirm_password, "forc3304");
            String root = Constants.rootPath;
            Constants.rootPath = root + "gone/";   // a server that answers 404: the user may try again
            save.performClick();
            // Save is disabled while the request is in flight. Once it is enabled again, the
            // failure shows on the new-password field and the root is set back for the retry.
            until(host, 20000, save::isEnabled);
            assertEquals(login.getString(R.string.could_not_change_password), String.valueOf(error(login, R.id.account_new_password)));
            Constants.rootPath = root;
            save.performClick();
            host.waitFor(StartConversationActivity.class, 60000);

            String[] row = LoginFixture.userRow(FORCED);
            // After the change, column 1 holds the new password and column 8 reads "0". The stored
            // encrypted password uses the key in column 2.
            assertEquals("forc3304", row[1]);
            assertEquals("0", row[8]);
            assertEquals(CryptoUtil.encrypt("forc3304", row[2]), DatabaseBackend.getInstance(host.app).getMultiUser().encryptedPassword);
        } finally {
            LoginFixture.restoreUser(FORCED);
        }
    }

    /** Job 5: past five wrong passwords checked on the device, POST block; the next login is refused by the server. */
    @Test
    public void lockoutAfterFiveFailures() throws Exception {
        LoginFixture.restoreUser(LOCKED);
        try {
            AppHost host = new AppHost(LoginFixture.deviceOf(LOCKED));
            LoginAccountActivity login = LoginFixture.loginScreen(host);
            submit(login, "lock3101");
            // authenticated and registered for calls; the chat login fails, so the user stays here
            until(host, 30000, () -> ((BaseActivity) login).currentAccount != null
                    && ((BaseActivity) login).currentAccount.getStatus() != Account.AccountStatus.CONNECTING);
            // Six wrong passwords, lock3102 to lock3107, each flag the password field. After the
            // fifth, and a second of running, column 9 is still "0".
            for (int i = 1; i <= 6; i++) {
                submit(login, "lock310" + (i + 1));
                assertEquals(login.getString(R.string.incorrect_username_or_password), String.valueOf(error(login, R.id.account_password)));
                if (i == 5) {
                    host.run(1000);
                    assertEquals("0", LoginFixture.userRow(LOCKED)[9]);
                }
            }
            // Column 9 becomes "1" within 20 s, and the local profile's blockedFlag is "1" as
            // well.
            until(host, 20000, () -> "1".equals(LoginFixture.userRow(LOCKED)[9]));
            assertEquals("1", DatabaseBackend.getInstance(host.app).getMultiUser().blockedFlag);

            // After the block, even the correct password is refused with the blocked toast.
            submit(login, "lock3101");
            until(host, 20000, () -> toast("This device has been blocked. Please contact admin for support."));
        } finally {
            LoginFixture.restoreUser(LOCKED);
        }
    }

    /** Job 7: change password from the settings screen, with its checks. */
    @Test
    public void changePasswordFromSettings() throws Exception {
        LoginFixture.restoreUser(CHANGES);
        try {
            AppHost host = LoginFixture.login(CHANGES, "pass3202");
            clickSetting(host, "change_password");
            ChangePasswordActivity screen = host.waitFor(ChangePasswordActivity.class, 5000);
            until(host, 10000, () -> screen.serviceBound);
            View submit = screen.findViewById(R.id.right_button);
            type(screen, R.id.new_password, "pass3203");
            type(screen, R.id.new_password_confirm, "pass3203");
            // The checks run in order: empty current password, then wrong current password, then
            // mismatched confirmation, then a 404. The next attempt succeeds, finishes the screen
            // and shows the success toast.
            submit.performClick();
            assertEquals(screen.getString(R.string.invalid_password), String.valueOf(error(screen, R.id.current_password)));
            type(screen, R.id.current_password, "pass9999");
            submit.performClick();
            assertEquals(screen.getString(R.string.account_status_unauthorized), String.valueOf(error(screen, R.id.current_password)));
            type(screen, R.id.current_password, "pass3202");
            type(screen, R.id.new_password_confirm, "pass3204");
            submit.performClick();
            assertEquals(screen.getString(R.string.passwords_do_not_match), String.valueOf(error(screen, R.id.new_password_confirm)));
            type(screen, R.id.new_password_confirm, "pass3203");
            String root = Constants.rootPath;
            Constants.rootPath = root + "gone/";   // a server that answers 404: the user may try again
            submit.performClick();
            until(host, 20000, submit::isEnabled);
            assertEquals(screen.getString(R.string.could_not_change_password), String.valueOf(error(screen, R.id.new_password)));
            Constants.rootPath = root;
            submit.performClick();
            until(host, 20000, screen::isFinishing);
            assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());

            // The users row's column 1 and the locally stored encrypted password both reflect the
            // new password.
            String[] row = LoginFixture.userRow(CHANGES);
            assertEquals("pass3203", row[1]);
            assertEquals(CryptoUtil.encrypt("pass3203", row[2]), DatabaseBackend.getInstance(host.app).getMultiUser().encryptedPassword);
        } finally {
            LoginFixture.restoreUser(CHANGES);
        }
    }

    /** Job 8: logout from the menu: POST logout, the account signed out, the app closed, the stored login cleared. */
    @Test
    public void logoutFromTheMenu() throws Exception {
        AppHost host = LoginFixture.login(ALICE, "alice123");
        StartConversationActivity home = (StartConversationActivity) host.current;
        Account account = home.currentAccount;
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A different device id makes the server refuse the logout. The account stays enabled and
        // the home screen stays open until the real id is set back.
        shadowOf(phone).setDeviceId("356938035643899");   // not the account's device: the server refuses
        shadowOf(home).clickMenuItem(R.id.action_logout);
        confirmDialog();
        until(host, 20000, () -> toast("Logout refused: wrong device or password."));
        assertFalse(account.isOptionSet(Account.OPTION_DISABLED));
        assertFalse(home.isFinishing());
        shadowOf(phone).setDeviceId(LoginFixture.deviceOf(ALICE));
        shadowOf(home).clickMenuItem(R.id.action_logout);
        confirmDialog();
        until(host, 20000, () -> toast("You have been logged out."));
        // A successful logout disables the account, sets its status to DISABLED and finishes the
        // home screen.
        assertTrue(account.isOptionSet(Account.OPTION_DISABLED));
        assertEquals(Account.AccountStatus.DISABLED, account.getStatus());
        assertTrue(home.isFinishing());
        LoginFixture.loginScreen(host);   // the next start asks for the password
    }

    /** Job 8: logout from settings: the stored login is cleared, so the next start asks for the password. */
    @Test
    public void logoutFromSettings() throws Exception {
        AppHost host = LoginFixture.login(ALICE, "alice123");
        // The settings key passed here is the text of the action_logout string resource.
        AppSettingsActivity settings = clickSetting(host, host.app.getString(R.string.action_logout));
        confirmDialog();
        until(host, 5000, () -> toast("Logout Successfully"));
        assertTrue(settings.isFinishing());
        // The first stored account is disabled, and is_login_successful is cleared.
        assertTrue(DatabaseBackend.getInstance(host.app).getAccounts().get(0).isOptionSet(Account.OPTION_DISABLED));
        assertFalse(host.app.getSharedPreferences("QTM", 0).getBoolean("is_login_successful", true));
        submit(LoginFixture.loginScreen(host), "alice123");   // the same account, enabled again
        host.waitFor(StartConversationActivity.class, 60000);
        // Logging in again clears OPTION_DISABLED on that same stored account.
        assertFalse(DatabaseBackend.getInstance(host.app).getAccounts().get(0).isOptionSet(Account.OPTION_DISABLED));
    }
}
