/*
 * Validates a profile form of name, email and phone when Save is tapped. The fields are checked in
 * that order, and only the first invalid one gets an error and focus. Only when all three pass
 * does it ask the inherited helper about the network, showing a toast when no network is
 * available. Cancel finishes the activity. onCreate binds the inputs and listeners, so it must run
 * before either button can fire.
 */
package com.albeto.messenger.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.albeto.messenger.R;
import com.albeto.messenger.services.QTMMessageService;

import java.util.regex.Pattern;

public class ProfileEditActivity extends BaseActivity implements QTMMessageService.ServiceListener
{
    EditText nameInput;
    EditText emailInput;
    EditText phoneInput;

    private Button saveButton;
    private Button cancelButton;

    /**
     * Copies of the field text, overwritten from the inputs on every Save tap before validation.
     */
    String userName = "";
    String userEmail = "";
    String userPhone = "";

    private boolean hasChanges = false;

    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            finish();
        }
    };

    private final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Set by the first failing check. Each later check runs only while it is still false,
            // so at most one field gets an error per tap.
            boolean cancel = false;
            boolean bFlag = true;

            userName = nameInput.getText().toString();
            userEmail = emailInput.getText().toString();
            userPhone = phoneInput.getText().toString();

            // Fields are checked in order; only the first invalid one is reported
            if(userName.length() != 0) {
                // Accepts only ASCII letters and spaces: "John Smith" passes, while "John3" or
                // "José" fails.
                Pattern pattern = Pattern.compile("^[a-zA-Z ]+$");
                java.util.regex.Matcher matcher = pattern.matcher(userName);

                if(!matcher.matches()) {
                    cancel = true;
                    nameInput.setError(getString(R.string.invalid_name));
                    nameInput.requestFocus();
                }
            } else {
                cancel = true;
                nameInput.setError(getString(R.string.invalid_name));
                nameInput.requestFocus();
            }

            if (!cancel) {
                // Uses the platform email pattern; an empty string fails before the matcher runs.
                if(userEmail.length() == 0 || !(!TextUtils.isEmpty(userEmail) && Patterns.EMAIL_ADDRESS.matcher(userEmail).matches())) {
                    cancel = true;
                    emailInput.setError(getString(R.string.invalid_email_id));
                    emailInput.requestFocus();
                }
            }

            if (!cancel) {
                // The phone must be exactly ten characters, each a digit 0 to 9. "5551234567"
                // passes; "555-123-45" fails in the loop at the first dash; nine digits fail on
                // length.
                if(userPhone.length() != 0 && userPhone.length() == 10) {
                    CharSequence sequence = userPhone;
                    for(int i = 0; i < sequence.length(); i++) {
                        char c = sequence.charAt(i);
                        if((c != '0') && (c != '1') && (c != '2') && (c != '3') && (c != '4') && (c != '5') &&
                                (c != '6') && (c != '7') && (c != '8') && (c != '9')) {
                            // One non-digit is enough to reject the number, so the scan stops
                            // there.
                            bFlag = false;
                            break;
                        }
                    }

                    if(!bFlag) {
                        cancel = true;
                        phoneInput.setError(getString(R.string.invalid_phone_number));
                        phoneInput.requestFocus();
                    }
                } else {
                    cancel = true;
                    phoneInput.setError(getString(R.string.invalid_phone_number));
                    phoneInput.requestFocus();
                }
            }

            if (!cancel) {
                if (ProfileEditActivity.this.qtmHelper.isNetworkConnected()) {
                }
                else {
                    ProfileEditActivity.this.showToastResource(R.string.network_unavailable);
                }
            }
        }
    };

    /**
     * Account changes reported by the message service trigger the inherited UI refresh.
     */
    @Override
    public final void onAccountUpdate() {
        this.refreshUi();
    }

    @Override
    public final void onServiceReady() {

    }

    @Override
    protected final void onRefreshState() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up after the layout is set; before that, findViewById would find none
        // of these ids.
        setContentView(R.layout.activity_profile_edit);

        nameInput = (EditText) findViewById(R.id.user_name);
        emailInput = (EditText) findViewById(R.id.user_email_id);
        phoneInput = (EditText) findViewById(R.id.user_phone_number);

        saveButton = (Button) findViewById(R.id.save_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);


        saveButton.setOnClickListener(this.saveListener);
        cancelButton.setOnClickListener(this.cancelListener);

        this.setTitle("Profile Update");
    }
}
