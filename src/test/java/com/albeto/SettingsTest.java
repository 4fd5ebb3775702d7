package com.albeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.albeto.messenger.R;
import com.albeto.messenger.services.EventReceiver;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.AutoLoginAccountActivity;
import com.albeto.messenger.ui.ChangePasswordActivity;
import com.albeto.messenger.ui.StartConversationActivity;
import com.albeto.messenger.utils.VersionUtils;
import com.albeto.settings.AboutActivity;
import com.albeto.settings.AppSettingsActivity;
import com.albeto.settings.BackupRestoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/** Issue 9: the settings screen and what hangs off it, from the app's start (user +250788000091 only these tests use). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String USER = "+250788000091", PASSWORD = "sett0901";

    /** Logs in through the app's screens, then opens settings from the home screen's menu. */
    static AppSettingsActivity.SettingsFragment settings(AppHost host) throws Exception {
        StartConversationActivity home = (StartConversationActivity) host.current;
        shadowOf(home).clickMenuItem(R.id.action_app_settings);
        AppSettingsActivity s = host.waitFor(AppSettingsActivity.class, 5000);
        host.run(300);
        return (AppSettingsActivity.SettingsFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void click(AppSettingsActivity.SettingsFragment f, String key) {
        // as a tap on the row does: onClick, the click listener, the fragment's tree click, the row's intent
        ReflectionHelpers.callInstanceMethod(f.findPreference(key), "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, f.getPreferenceScreen()));
    }

    static String toastAfter(AppHost host, long ms, Runnable action) throws Exception {
        ShadowToast.reset();
        action.run();
        LoginFixture.until(host, ms, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsRowsTakeEffectAndHelpAboutPasswordUpdateWork() throws Exception {
        AppHost host = LoginFixture.login(USER, PASSWORD);
        AppSettingsActivity.SettingsFragment f = settings(host);
        AppSettingsActivity s = (AppSettingsActivity) host.current;
        assertTrue(String.valueOf(f.findPreference(s.getString(R.string.action_user_id)).getSummary()).contains("250788000091"));

        // a chat preference lands where the code reads it: the next screen is in the larger-font theme
        ((CheckBoxPreference) f.findPreference("use_larger_font")).setChecked(true);
        assertTrue(s.getSharedPreferences("QTM", 0).getBoolean("use_larger_font", false));
        Activity again = host.open(new Intent(host.app, AppSettingsActivity.class));
        assertEquals(R.style.QtmTheme_LargerText, (int) ReflectionHelpers.<Integer>getField(again, "themeResId"));
        again.finish();
        host.run(300);

        // about: the version row and its screen
        assertEquals(VersionUtils.getVersionName(s), f.findPreference("about").getSummary());
        click(f, "about");
        host.waitFor(AboutActivity.class, 3000).finish();
        host.run(300);

        // change password: opens its screen with a connection, says so without one
        click(f, "change_password");
        host.waitFor(ChangePasswordActivity.class, 3000).finish();
        host.run(300);
        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("No Internet connection!", toastAfter(host, 3000, () -> click(f, "change_password")));
        shadowOf(cm).setActiveNetworkInfo(network);

        // help and feedback: blank text refused, a message goes to the API and its answer shows
        click(f, s.getString(R.string.help));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invalid Input", toastAfter(host, 3000, () -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        ((EditText) d.findViewById(R.id.clipboardText)).setText("great app");
        assertEquals("Thank you for your feedback.", toastAfter(host, 15000, () -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));

        // check for update with nothing newer on the server
        assertEquals("You are using the latest version", toastAfter(host, 15000, () -> click(f, s.getString(R.string.update))));

        // the nested chat screen: each row is stored under the name and file the code reads, and back closes it.
        // Its up wiring looks for the home view of a framework action bar in the screen's dialog; the dialog
        // takes the activity's theme, and the app's AppCompat themes (set by BaseActivity) give it none.
        PreferenceScreen chat = (PreferenceScreen) f.findPreference("chat_settings");
        click(f, "chat_settings");
        for (String key : new String[] {"display_enter_key", "enter_to_send", "send_button_status", "use_white_background", "indicate_received", "use_subject"}) {
            CheckBoxPreference row = (CheckBoxPreference) f.findPreference(key);
            boolean was = row.isChecked();
            ReflectionHelpers.callInstanceMethod(row, "performClick", ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, chat));
            assertEquals(key, !was, s.getSharedPreferences("QTM", 0).getBoolean(key, was));
        }
        Dialog nested = chat.getDialog();
        nested.onBackPressed();
        assertFalse(nested.isShowing());
    }

    static void installed(AppHost host) throws Exception {
        Intent install = null;
        for (int i = 0; i < 750 && install == null; i++) {   // not host.run: the installer is no activity of the app
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(host.app).getNextStartedActivity();
        }
        assertNotNull("no install intent", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("APKDATA", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
    }

    @Test
    public void newerUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        AppHost host = LoginFixture.login(USER, PASSWORD);
        File apk = LoginFixture.serverFile("settings-test.apk"), update = LoginFixture.serverFile("update.txt");
        Files.write(apk.toPath(), "APKDATA".getBytes());
        Files.write(update.toPath(), "999 9.9 settings-test.apk\n".getBytes());
        try {
            new EventReceiver().onReceive(host.app, new Intent("CHECK_FOR_UPDATE"));   // the background check, home in front
            installed(host);
            AppSettingsActivity.SettingsFragment f = settings(host);
            click(f, f.getString(R.string.update));
            installed(host);
        } finally {
            Files.deleteIfExists(update.toPath());
            Files.deleteIfExists(apk.toPath());
        }
    }

    static String md5(File f) throws Exception {
        return Arrays.toString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
    }

    /** Chooses a file or folder for the screen's last picker request. */
    static AlertDialog pick(AppHost host, BackupRestoreActivity b, Uri chosen) throws Exception {
        Intent picker = shadowOf(b).getNextStartedActivity();
        assertNotNull(picker);
        shadowOf(b).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String submit(AppHost host, AlertDialog d, String password) throws Exception {
        ShadowToast.reset();
        ((EditText) d.findViewById(R.id.etPassword)).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowDialog.getLatestDialog().onBackPressed();   // back while it works: the result still comes
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void backupWritesTheFileAndRestoreNeedsItsPassword() throws Exception {
        AppHost host = LoginFixture.login(USER, PASSWORD);
        AppSettingsActivity.SettingsFragment f = settings(host);
        click(f, "backup_restore");
        BackupRestoreActivity b = host.waitFor(BackupRestoreActivity.class, 3000);
        File chat = b.getDatabasePath("qtm_history"), voip = new File(b.getFilesDir(), "qtm-log-history.db");
        android.database.sqlite.SQLiteDatabase calls = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(voip, null);
        calls.execSQL("CREATE TABLE IF NOT EXISTS t (x)");   // a call history to back up
        calls.close();
        String voipSum = md5(voip);

        File dir = new File(b.getCacheDir(), "bk");
        dir.mkdirs();
        b.findViewById(R.id.backup_button).performClick();
        AlertDialog d = pick(host, b, Uri.fromFile(dir));
        EditText pw = (EditText) d.findViewById(R.id.etPassword);
        pw.setText("abc");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull("short password accepted", pw.getError());
        assertEquals(0, dir.list().length);
        String backupToast = submit(host, d, "secret1");
        File[] written = dir.listFiles();
        assertEquals(backupToast + " " + Arrays.toString(written), 1, written.length);

        // the call history changes after the backup
        calls = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(voip, null);
        calls.execSQL("CREATE TABLE later (y)");
        calls.close();
        b.findViewById(R.id.restore_button).performClick();
        d = pick(host, b, Uri.fromFile(written[0]));
        assertEquals("Incorrect Password or Invalid Backup File.", submit(host, d, "wrong12"));
        assertFalse(voipSum.equals(md5(voip)));
        assertEquals("Successfully restored the database", submit(host, d, "secret1"));
        assertEquals(voipSum, md5(voip));   // (the chat database itself keeps changing while the app runs)
        assertTrue(chat.length() > 0);
    }

    @Test
    public void eventReceiverStartsTheServicesAndLogoutEndsTheSession() throws Exception {
        AppHost host = LoginFixture.login(USER, PASSWORD);
        host.app.getSharedPreferences("QTM", 0).edit().putString("ask_login_on_device_started", "true").commit();
        shadowOf(host.app).clearStartedServices();
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "SERVICE_RESTART", "CHECK_FOR_UPDATE"}) {
            new EventReceiver().onReceive(host.app, new Intent(action));
            Intent started = shadowOf(host.app).getNextStartedService();
            assertNotNull(action, started);
            assertEquals(QTMMessageService.class.getName(), started.getComponent().getClassName());
            assertEquals(action, started.getAction());
            shadowOf(host.app).clearStartedServices();
        }
        new EventReceiver().onReceive(host.app, new Intent());   // a broadcast with no action
        assertEquals("other", shadowOf(host.app).getNextStartedService().getAction());
        assertEquals("true", host.app.getSharedPreferences("QTM", 0).getString("ask_login", null));
        // the start after that boot asks for the password, the one after it logs in by itself
        LoginFixture.submit(LoginFixture.loginScreen(host), PASSWORD);
        host.waitFor(StartConversationActivity.class, 60000);
        host.launch();
        host.waitFor(AutoLoginAccountActivity.class, 20000);
        host.waitFor(StartConversationActivity.class, 20000);

        AppSettingsActivity.SettingsFragment f = settings(host);
        AppSettingsActivity s = (AppSettingsActivity) host.current;
        click(f, s.getString(R.string.action_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginFixture.until(host, 5000, s::isFinishing);
        assertEquals("Logout Successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(host.app.getSharedPreferences("QTM", 0).getBoolean("is_login_successful", true));
    }
}
