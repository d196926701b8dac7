/*
 * Form view that collects a user's name and email and posts them to the registration endpoint. It
 * then collects a four-digit code, posts it to the verification endpoint, and reports the outcome
 * to a VerificationCallback. One network callback serves both requests, and awaitingCode tells
 * which stage a reply belongs to: false while the form shows, true once a code has been sent. The
 * name fields follow ServerConfig.nameFormat, showing either one full-name field or first and last
 * name, and are locked when the session already has a display name.
 */
package com.telbeto.veritak.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.telbeto.veritak.network.request.HttpRequest;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EmailVerificationView extends RelativeLayout implements View.OnClickListener, RequestCallback {
    EditText userNameField;
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    ExtendedEditText codeField;
    /**
     * Stage flag: false while the form is being filled, true once code entry is showing; onResult
     * and validateInput branch on it.
     */
    boolean awaitingCode = false;
    /**
     * Number of resend presses allowed before the resend button is disabled; with the default of
     * 5, it is disabled on the sixth press.
     */
    int maxResendCount = 5;
    int resendCount = 0;
    VerificationCallback callback;

    public EmailVerificationView(Context context) {
        super(context);
        initViews();
    }

    public EmailVerificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EmailVerificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }


    /**
     * Inflates and styles the fields, wires automatic verification, and sets up the name fields
     * for the configured format. It then starts in the form stage with the progress bar hidden.
     */
    void initViews() {
        inflate(getContext(), R.layout.email_verification_layout, this);
        userNameField = (EditText) findViewById(R.id.user_name);
        firstNameField = (EditText) findViewById(R.id.user_fname);
        lastNameField = (EditText) findViewById(R.id.user_lname);
        emailField = (EditText) findViewById(R.id.user_email);
        codeField = (ExtendedEditText) findViewById(R.id.cmf_code);
        DeviceRegistrationRequest.applyStyle(userNameField, 4);
        DeviceRegistrationRequest.applyStyle(firstNameField, 4);
        DeviceRegistrationRequest.applyStyle(lastNameField, 4);
        DeviceRegistrationRequest.applyStyle(emailField, 4);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.submit_btn), 3);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.verify_btn), 3);
        // This path sends the code without going through validateInput or the verify button.
        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // verify as soon as the full 4-digit code is entered
                if (s.length() == 4)
                    verifyCode();
            }
        });
        // nameFormat 0 uses a single full-name field; other modes use first and last name. If the
        // session already has a user name, names are locked and focus goes to email.
        if (ServerConfig.nameFormat == 0) {
            userNameField.setVisibility(VISIBLE);
            firstNameField.setVisibility(GONE);
            lastNameField.setVisibility(GONE);
            if (LKApp.instance.session.getDisplayName() != null && !LKApp.instance.session.getDisplayName().isEmpty()) {
                userNameField.setText(LKApp.instance.session.getDisplayName());
                userNameField.setEnabled(false);
                firstNameField.setEnabled(false);
                lastNameField.setEnabled(false);
                userNameField.setFocusable(false);
                firstNameField.setFocusable(false);
                lastNameField.setFocusable(false);
                emailField.requestFocus();
            }
        } else {
            userNameField.setVisibility(GONE);
            firstNameField.setVisibility(VISIBLE);
            lastNameField.setVisibility(VISIBLE);
            firstNameField.setText(LKApp.instance.session.firstName);
            lastNameField.setText(LKApp.instance.session.lastName);
            // The full-name field stays hidden and locked in this format; submitDetails fills it
            // from the first and last name.
            userNameField.setEnabled(false);
            userNameField.setFocusable(false);
            if (LKApp.instance.session.getDisplayName() != null && !LKApp.instance.session.getDisplayName().isEmpty()) {
                firstNameField.setEnabled(false);
                lastNameField.setEnabled(false);
                firstNameField.setFocusable(false);
                lastNameField.setFocusable(false);
                emailField.requestFocus();
            } else {
                firstNameField.setEnabled(true);
                lastNameField.setEnabled(true);
                firstNameField.setFocusable(true);
                lastNameField.setFocusable(true);
            }
        }
        // Keeps the spinner drawn above the form fields.
        findViewById(R.id.progressBar).bringToFront();
        resetToForm();
        bindButtons();
        showProgress(false);
    }

    @Override
    public void onError(String callId, int errorCode, String msg, String response) {
        showProgress(false);
        LKApp.instance.session.showToast(msg, Toast.LENGTH_SHORT);
    }

    @Override
    public void onResult(String callId, JSONObject res, String responseStr) {
        showProgress(false);
        if (awaitingCode) {
            // In the code stage, a StatusValue of 1, 2 or 3 counts as verified: the trimmed names
            // and email are stored locally with the verified flag, and the callback receives true.
            // Any other value shows StatusText and keeps code entry open.
            if (res.optInt("StatusValue", 0) == 1 || res.optInt("StatusValue", 0) == 2 || res.optInt("StatusValue", 0) == 3) {
                new LocalDataStore(getContext()).updateUserSettingsWithEmail(userNameField.getText().toString().trim(), emailField.getText().toString().trim(), true, firstNameField.getText().toString().trim(), lastNameField.getText().toString().trim());
                if (callback != null)
                    callback.onVerificationResult(true);
            } else {
                LKApp.instance.session.showToast(res.optString("StatusText"), Toast.LENGTH_LONG);
            }
        } else {
            // In the form stage, StatusValue 1 means a code was sent. When emailExists is 1, the
            // user must first confirm in a dialog, and choosing No leaves the form as it is. Other
            // values show StatusText and return to the form.
            if (res.optInt("StatusValue", 0) == 1) {
                if(res.optInt("emailExists",0) == 1){
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
                    mBuilder.setCancelable(false);
                    mBuilder.setTitle("Alert!!!");
                    mBuilder.setMessage(res.optString("popupData"));
                    // Before Honeycomb, the alert icon is inverted with a color matrix that maps
                    // each RGB channel c to 255 - c and keeps alpha. Later versions use the
                    // theme's alert icon attribute.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        Drawable alertIcon = android.support.v4.content.ContextCompat.getDrawable(getContext(), android.R.drawable.ic_dialog_alert).mutate();
                        alertIcon.setColorFilter(new ColorMatrixColorFilter(new float[]{-1.0f, 0, 0, 0, 0xff, 0, -1.0f, 0,
                                0, 0xff, 0, 0, -1.0f, 0, 0xff, 0, 0, 0, 1.0f, 0}));
                        mBuilder.setIcon(alertIcon);
                    } else {
                        mBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                    }
                    mBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            awaitingCode = true;
                            showVerificationSent();
                        }
                    });
                    mBuilder.setNegativeButton("No", null);
                    mBuilder.create().show();
                }else{
                    awaitingCode = true;
                    showVerificationSent();
                }

            } else {
                LKApp.instance.session.showToast(res.optString("StatusText"), Toast.LENGTH_LONG);
                resetToForm();
            }
        }
    }

    @Override
    public void onProgress(String callId, long progress, long total) {

    }

    void showProgress(boolean show) {
        if (show) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    boolean isValidEmail(String email) {

        String EMAIL_PATTERN = "^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Checks only the current stage's fields and shows a toast for each failure. Every check runs,
     * so several toasts can appear at once. In the code stage, the trimmed code must be exactly 4
     * characters.
     */
    boolean validateInput() {
        boolean isvalid = true;
        if (awaitingCode) {
            if (codeField.getText().toString().trim().length() != 4) {
                LKApp.instance.session.showToast(getContext().getString(R.string.toast_entervcode), Toast.LENGTH_SHORT);
                isvalid = false;
            }
        } else {
            if (ServerConfig.nameFormat == 0) {
                if (userNameField.getText().toString().trim().isEmpty()) {
                    LKApp.instance.session.showToast(getContext().getString(R.string.full_name_error), Toast.LENGTH_SHORT);
                    isvalid = false;
                }
            } else {
                if (firstNameField.getText().toString().trim().isEmpty()) {
                    LKApp.instance.session.showToast(getContext().getString(R.string.toast_first_entername), Toast.LENGTH_SHORT);
                    isvalid = false;
                }
                if (lastNameField.getText().toString().trim().isEmpty()) {
                    LKApp.instance.session.showToast(getContext().getString(R.string.toast_last_entername), Toast.LENGTH_SHORT);
                    isvalid = false;
                }
            }
            if (!isValidEmail(emailField.getText().toString())) {
                LKApp.instance.session.showToast(getContext().getString(R.string.email_error), Toast.LENGTH_SHORT);
                isvalid = false;
            }
        }
        return isvalid;
    }

    void bindButtons() {
        findViewById(R.id.submit_btn).setOnClickListener(this);
        findViewById(R.id.resend_btn).setOnClickListener(this);
        findViewById(R.id.verify_btn).setOnClickListener(this);
        findViewById(R.id.skip_btn).setOnClickListener(this);
    }

    /**
     * Switches the UI to the code stage: locks the form fields and shows the sent notice, the
     * resend button and code entry. Callers set awaitingCode themselves.
     */
    void showVerificationSent() {
        userNameField.setEnabled(false);
        firstNameField.setEnabled(false);
        lastNameField.setEnabled(false);
        emailField.setEnabled(false);
        findViewById(R.id.submit_btn).setVisibility(GONE);
        findViewById(R.id.verification_send_disc).setVisibility(VISIBLE);
        findViewById(R.id.resend_btn).setVisibility(VISIBLE);
        findViewById(R.id.verify_container).setVisibility(VISIBLE);

    }

    /**
     * Returns to the form stage: clears awaitingCode, enables all four fields, shows submit, and
     * hides code entry, resend and the notice.
     */
    void resetToForm() {
        awaitingCode = false;
        userNameField.setEnabled(true);
        firstNameField.setEnabled(true);
        lastNameField.setEnabled(true);
        emailField.setEnabled(true);
        findViewById(R.id.submit_btn).setVisibility(VISIBLE);
        findViewById(R.id.verification_send_disc).setVisibility(GONE);
        findViewById(R.id.resend_btn).setVisibility(GONE);
        findViewById(R.id.verify_container).setVisibility(GONE);
    }

    /**
     * Copies names between the two layouts before sending, so name and first_name are both filled
     * whatever nameFormat is. In format 0, the full name also goes into first_name. Otherwise,
     * name becomes first and last name joined by a space (Ann and Lee give "Ann Lee"). The reply
     * reaches onResult while awaitingCode is still false.
     */
    void submitDetails() {
        showProgress(true);
        RequestParams params = new RequestParams();
        if (ServerConfig.nameFormat == 0) {
            firstNameField.setText(userNameField.getText().toString().trim());
        } else {
            userNameField.setText(firstNameField.getText().toString().trim() + " " + lastNameField.getText().toString().trim());
        }
        params.put("name", userNameField.getText().toString().trim());
        params.put("first_name", firstNameField.getText().toString().trim());
        params.put("last_name", lastNameField.getText().toString().trim());
        params.put("emailid", emailField.getText().toString().trim());
        params.put("deviceid", LKApp.instance.session.deviceId);
        new HttpRequest(getContext(), params, LKApp.instance.session.urlEmailRegistration, this).execute();
    }

    /**
     * Sends the trimmed code with the device id; onResult reads the reply as a code check only
     * while awaitingCode is set.
     */
    void verifyCode() {
        showProgress(true);
        RequestParams params = new RequestParams();
        params.put("vcode", codeField.getText().toString().trim());
        params.put("deviceid", LKApp.instance.session.deviceId);
        new HttpRequest(getContext(), params, LKApp.instance.session.urlEmailVerification, this).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                if (validateInput())
                    submitDetails();
                break;
            case R.id.resend_btn:
                // Resend only goes back to the form for a fresh submit and sends nothing itself;
                // the button is disabled once presses exceed maxResendCount.
                resendCount++;
                resetToForm();
                if (maxResendCount < resendCount)
                    findViewById(R.id.resend_btn).setEnabled(false);
                break;
            case R.id.verify_btn:
                if (validateInput())
                    verifyCode();
                break;
            case R.id.skip_btn:
                // Skipping reports false, the same result as a failed verification.
                if (callback != null)
                    callback.onVerificationResult(false);

                break;
            default:
                break;
        }
    }

    public void setCallBack(VerificationCallback verificationResult) {
        this.callback = verificationResult;
    }

    public void setCanskip(boolean canSkip) {
        if (canSkip)
            findViewById(R.id.skip_btn).setVisibility(VISIBLE);
        else
            findViewById(R.id.skip_btn).setVisibility(GONE);
    }

    /**
     * Takes effect on the next resend press; presses already counted are kept.
     */
    public void setMaxResendCount(int maxResendCount) {
        this.maxResendCount = maxResendCount;
    }

    /**
     * Receives true after a successful code check and false when the user skips.
     */
    public interface VerificationCallback {
        void onVerificationResult(boolean isVerified);
    }
}
