/*
 * Hosts the app's settings list and carries out logout. onCreate places a SettingsFragment in the
 * content area, reusing one the fragment manager restored. The fragment fills in the user id and
 * avatar target, and hooks the logout, update and help entries to dialogs whose buttons are
 * handled by separate listener classes. Confirming logout clears the stored login, hands the
 * account to the message service, unbinds from it, stops the service and closes the screen. Nested
 * preference screens have their home area rewired to dismiss their dialog.
 */
package com.albeto.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.albeto.AppController;
import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.BaseActivity;

public class AppSettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, QTMMessageService.ServiceListener {

    /**
     * The fragment currently in android.R.id.content, whether reused or newly created in onCreate.
     */
    private SettingsFragment settingsFragment;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String name) {

    }

    @Override
    public final void onServiceReady() {

    }

    @Override
    public final void onAccountUpdate() {
        refreshUi();
    }

    /**
     * Called only by LogoutConfirmListener after it has checked that messageService is non-null,
     * because signOut calls into the service. The login flag is cleared first, so even if a later
     * step fails the next start goes to login.
     */
    public final void logout() {
        showToast("Logout Successfully");
        accountManager.sessionStore.clear();
        accountManager.signOut(this, messageService, serviceConnection);
        // Stopping after the unbind matters: a started service that still has a bound client is
        // not destroyed.
        onSignedOut();
        QtmHelper.finishActivity(this);
    }


    /**
     * Signs the logged-in user out: sessionStore holds the stored login, signOut ends the account's
     * connection and the binding to the message service.
     */
    final AccountManager accountManager = new AccountManager();

    /**
     * An inner (non-static) class, so it reads the activity's currentAccount, accountConfig and
     * serviceBound fields directly.
     */
    final class AccountManager {

        final SessionStore sessionStore = new SessionStore();

        void signOut(Activity activity, QTMMessageService service, ServiceConnection connection) {
            service.reconnectAccount(activity, currentAccount, accountConfig);
            // unbindService throws if the connection is not bound, so the flag guards it;
            // resetting the flag stops a second call from unbinding twice.
            if (serviceBound) {
                unbindService(connection);
                serviceBound = false;
            }
        }
    }

    final class SessionStore {

        /**
         * The next start goes to the login screen instead of the auto-login.
         */
        void clear() {
            // prefs is the base activity's preferences; apply writes to disk asynchronously, but
            // later reads in this process already see false.
            prefs.edit().putBoolean("is_login_successful", false).apply();
            // Clears the in-memory flag on the application singleton as well, so the running
            // process also treats the user as logged out.
            AppController.getInstance().loggedIn = false;
        }
    }

    /**
     * Runs after signOut: the message service is stopped as well.
     */
    void onSignedOut() {
        stopService(new Intent(this, QTMMessageService.class));
    }

    /**
     * Static and public so the system can recreate it with its no-argument constructor after a
     * configuration change.
     */
    public static class SettingsFragment extends PreferenceFragment{

        /**
         * The hosting activity; the listener classes use it to reach showToast, messageService,
         * logout and SendMessageTask.
         */
        AppSettingsActivity activity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The app reads its flags from the "QTM" preferences file, so the screen stores them there.
            getPreferenceManager().setSharedPreferencesName("QTM");
            // Must come after setSharedPreferencesName, so that the inflated preferences are bound
            // to that file.
            addPreferencesFromResource(R.xml.settings);

            // The cast assumes the fragment is only ever hosted by AppSettingsActivity.
            activity = ((AppSettingsActivity) getActivity());

            LoginProfile account = DatabaseBackend.getInstance(activity).getMultiUser();
            findPreference(getString(R.string.action_user_id)).setSummary(account.username);
            // The avatar screen publishes for the logged-in account, named by its XMPP address.
            findPreference("profile_picture").getIntent().putExtra("account", QtmHelper.withDomain(account.username));
            findPreference(getString(R.string.action_logout)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    SettingsFragment fragment = SettingsFragment.this;

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
                    // Not cancelable, so only YES or NO can close the confirmation.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setMessage("Do you really want to logout?");
                    dialogBuilder.setPositiveButton("YES", new LogoutConfirmListener(fragment));
                    dialogBuilder.setNegativeButton("NO", new LogoutCancelListener(fragment));
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                    return true;
                }
            });
            findPreference(getString(R.string.update)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    // Delegates to the activity's checkForUpdate, passing it the fragment's
                    // current activity.
                    activity.checkForUpdate(SettingsFragment.this.getActivity());
                    return true;
                }
            });
            findPreference(getString(R.string.help)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference preference) {
                        final SettingsFragment fragment = SettingsFragment.this;
                        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
                        View view = inflater.inflate(R.layout.dialog_feedback, null);
                        // The same EditText is handed to FeedbackSendListener, which reads its
                        // text when Send is pressed.
                        EditText clipboardText = (EditText)view.findViewById(R.id.clipboardText);
                        clipboardText.setHint("Write your feedback, suggestion or problem details here...");
                        AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity())
                            .setTitle("Message").setView(view).setCancelable(false)
                            .setPositiveButton("Send", new FeedbackSendListener(fragment, clipboardText))
                            .setNegativeButton("Cancel", new FeedbackCancelListener(fragment))
                            .create();
                        // Show the dialog full-width at the bottom without dimming the background
                        Window window = alertDialog.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        wlp.gravity = Gravity.BOTTOM;
                        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        // Uses the DialogAnimation style for the window's enter and exit
                        // animations.
                        wlp.windowAnimations = R.style.DialogAnimation;
                        window.setAttributes(wlp);
                        // The attributes are set before show so that the dialog first appears
                        // already at the bottom and full width.
                        alertDialog.show();
                        return true;
                    }
                });
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // The super result is not used; this method returns false for every preference.
            super.onPreferenceTreeClick(preferenceScreen, preference);

            // A nested PreferenceScreen opens as a dialog with its own action bar; its home button
            // is looked up so that tapping it closes that dialog.
            if (preference instanceof PreferenceScreen) {
                final Dialog dialog = ((PreferenceScreen) preference).getDialog();
                if (dialog != null) {
                    final View homeBtn = dialog.findViewById(android.R.id.home);
                    if (homeBtn != null) {
                        View.OnClickListener dismissDialogClickListener = new DialogDismissListener(this, dialog);
                        final ViewParent homeBtnContainer = homeBtn.getParent();
                        // Widens the tap target: a FrameLayout inside a LinearLayout gets the
                        // listener on the LinearLayout; a FrameLayout under any other parent gets
                        // it on itself; any other parent leaves it on the button.
                        if (homeBtnContainer instanceof FrameLayout) {
                            ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();
                            if (containerParent instanceof LinearLayout) {
                                containerParent.setOnClickListener(dismissDialogClickListener);
                            } else {
                                ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                            }
                        } else {
                            homeBtn.setOnClickListener(dismissDialogClickListener);
                        }
                    }
                }
            }
            return false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getFragmentManager();
        settingsFragment = (SettingsFragment) fm.findFragmentById(android.R.id.content);
        // The fragment manager restores the fragment after recreation. It is reused only if it is
        // exactly a SettingsFragment; otherwise a new one replaces whatever is there.
        if (settingsFragment == null || !settingsFragment.getClass().equals(SettingsFragment.class)) {
            settingsFragment = new SettingsFragment();
            fm.beginTransaction().replace(android.R.id.content, settingsFragment).commit();
        }
    }

    @Override
    public final void onRefreshState() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters from the default SharedPreferences file, not from the "QTM" file the
        // fragment writes to.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }
   
}
