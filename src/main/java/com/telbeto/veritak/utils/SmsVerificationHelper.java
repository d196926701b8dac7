/*
 * Runs phone-number verification for a registration screen. submitVerification captures the form,
 * then resendCodeRequest calls requestSmsCode, which posts the number asynchronously, registers
 * codeSmsReceiver before the reply and, once the server accepts, switches the form into code-entry
 * mode. A code then arrives either by SMS, where codeSmsReceiver copies it into the code field, or
 * by typing. A four-character value in that field is auto-submitted through submitSmsCode, and
 * completeVerification stores the user details and reports the result to statusView.
 * verifySmsReceiver offers a second path: an SMS from the entered number whose body equals
 * expectedMessage triggers submitRegistration directly. The static smsCode, lastMobile,
 * lastCountryCode and attemptCount are shared by every instance in the process.
 */
package com.telbeto.veritak.utils;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.callbacks.ToggleListener;
import com.telbeto.veritak.views.ExtendedEditText;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsVerificationHelper {
    /**
     * Session object taken from LKApp.instance. It supplies the toasts, device id, endpoint URLs,
     * basic-auth user and password, and the verified-number callback.
     */
    public com.telbeto.veritak.core.DeviceRegistrationRequest app;
    ReceiverBaseActivity activity;
    public View rootView;
    public ToggleListener statusView;
    /**
     * Filled by submitVerification and read later by resendCodeRequest, verifySmsReceiver and
     * completeVerification, so submitVerification must run before any of these.
     */
    String mobile, name, firstName, lastName, countryCode;
    /**
     * Dismissed by verifySmsReceiver after a successful registration, if it is still showing.
     */
    public AlertDialog pendingDialog;

    public SmsVerificationHelper(ReceiverBaseActivity activity, View rootView, ToggleListener view) {
        this.app = LKApp.instance.session;
        this.activity = activity;
        this.rootView = rootView;
        this.statusView = view;

        // A nameFormat of 0 shows one full-name field, and any other value shows the first and
        // last name fields. requestSmsCode and validateInput repeat the same test, so all three
        // stay in step.
        if (ServerConfig.nameFormat==0) {
            rootView.findViewById(R.id.a_set_name).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.a_set_fname).setVisibility(View.GONE);
            rootView.findViewById(R.id.a_set_lname).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.a_set_name).setVisibility(View.GONE);
            rootView.findViewById(R.id.a_set_fname).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.a_set_lname).setVisibility(View.VISIBLE);
        }

        com.telbeto.veritak.core.DeviceRegistrationRequest.applyStyle(rootView.findViewById(R.id.a_set_mobnumber),4);

        com.telbeto.veritak.core.DeviceRegistrationRequest.applyStyle(rootView.findViewById(R.id.a_set_name),4);
        com.telbeto.veritak.core.DeviceRegistrationRequest.applyStyle(rootView.findViewById(R.id.a_set_fname),4);
        com.telbeto.veritak.core.DeviceRegistrationRequest.applyStyle(rootView.findViewById(R.id.a_set_lname),4);

        ((ExtendedEditText) rootView.findViewById(R.id.a_set_smscode)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Auto-submit is held back while mobileExists is true, that is, while the server's
                // already-registered dialog awaits an answer. Programmatic setText from
                // codeSmsReceiver or submitVerification also fires this watcher, so a
                // four-character code from an SMS submits itself.
                if (s.length()==4 && !mobileExists)
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The field is read again after the 300 ms delay, so an edit made
                            // during the wait is what gets sent. For example, typing "1234" sends
                            // "1234" about 300 ms after the last key.
                            final String code = ((EditText) rootView.findViewById(R.id.a_set_smscode)).getText().toString().trim();
                            // If the field was cleared during the delay, verifySmsCode only shows
                            // the enter-code toast and returns false.
                            if (code.isEmpty()) { verifySmsCode(); return; }
                            final Handler uiHandler = new Handler(Looper.getMainLooper());
                            // submitSmsCode blocks on HTTP, so it runs on a new thread.
                            // completeVerification changes views, so its call is posted back
                            // through the main-looper handler.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final boolean verified = submitSmsCode(code);
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() { completeVerification(verified); }
                                    });
                                }
                            }).start();
                        }
                    }, 300);
            }
        });
    }

    /**
     * Moves the form from in-progress to waiting-for-code and locks every input. It is reached
     * from requestSmsCode's success path, either directly or through the dialog's Yes button, and
     * clearing mobileExists here re-enables auto-submit.
     */
    private void showCodeEntryState() {
        mobileExists=false;
        rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.a_set_wait_process_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.VISIBLE);
        app.showToast(LKApp.instance.getString(R.string.toast_smssent), Toast.LENGTH_LONG);
        ((EditText) rootView.findViewById(R.id.a_set_mobnumber)).setEnabled(false);
        ((EditText) rootView.findViewById(R.id.a_set_name)).setEnabled(false);
        ((EditText) rootView.findViewById(R.id.a_set_fname)).setEnabled(false);
        ((EditText) rootView.findViewById(R.id.a_set_lname)).setEnabled(false);
        ((Spinner) rootView.findViewById(R.id.a_set_countrycode)).setEnabled(false);
        ((Button) rootView.findViewById(R.id.a_set_verifymobbutton)).setVisibility(View.GONE);
    }

    /**
     * The last code extracted from an SMS. submitVerification uses it to refill the code field
     * when the same number and country are submitted again.
     */
    public static String smsCode = "";
    /**
     * Each PDU is decoded and checked on its own. A body must hold both fixed phrases built from
     * app.appName, and both are then stripped away. For example, with appName "X", the body "Your
     * X verification code is 1234. Enter this in the X app to enable all of its features." leaves
     * "1234". A later matching PDU overwrites an earlier one. Any exception, such as a bundle
     * without "pdus", ends in the SMS-reading error toast.
     */
    private BroadcastReceiver codeSmsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String str="";

            if(bundle != null){
                try {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];

                    for(int i=0;i<msgs.length;i++){
                        msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                        str = msgs[i].getDisplayMessageBody();
                        if (str.contains("Your " + app.appName + " verification code is") && str.contains("Enter this in the " + app.appName + " app to enable all of its features.")) {
                            str = str.replace("Your " + app.appName + " verification code is " , "");
                            str = str.replace(". Enter this in the " + app.appName + " app to enable all of its features." , "");
                            str = str.trim();
                            ((ExtendedEditText) rootView.findViewById(R.id.a_set_smscode)).setText(str);
                            smsCode = str;
                        }
                    }
                } catch (Exception e) {
                    app.showToast(activity.getString(R.string.toast_errsmsreading), Toast.LENGTH_LONG);
                }
            }
        }
    };

    /**
     * Set to 1 by submitSmsCode when its request throws, and reset to 0 at the start of each call.
     * completeVerification uses it to choose between the server-error toast and the code-mismatch
     * toast.
     */
    int lastError = 0;

    /**
     * A message matches only when its sender address contains the entered mobile number and its
     * body equals expectedMessage exactly. The receiver unregisters itself after the first match,
     * whatever the outcome, or after any exception.
     */
    private BroadcastReceiver verifySmsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            SmsMessage smsMessage = null;
            SmsMessage[] smsMessages;
            String smsMob, smsCCode;

            try {
                if(bundle != null){
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    smsMessages = new SmsMessage[pdus.length];

                    for(int i=0;i<smsMessages.length;i++){
                        smsMessage = SmsMessage.createFromPdu((byte[])pdus[i]);
                        smsMob = smsMessage.getDisplayOriginatingAddress();

                        String mob = mobile;
                        String nam = name;
                        String fnam = firstName;
                        String lnam = lastName;
                        String smsM = smsMessage.getDisplayMessageBody();

                        if (smsMob.contains(mob) && smsM.equals(expectedMessage)) {
                            ((EditText) rootView.findViewById(R.id.a_set_mobnumber)).setEnabled(false);
                            ((Button) rootView.findViewById(R.id.a_set_verifymobbutton)).setVisibility(View.GONE);

                            // The country code comes from the sender address when it parses. For
                            // example, sender "+911234567890" gives 91, so smsCCode is "91" and
                            // smsMob becomes "1234567890" once "+91" is removed. When parsing
                            // yields 0, the spinner's countryCode and the typed mobile are used
                            // instead.
                            int parsedCCode = countryCodeOf(smsMob);
                            smsCCode = parsedCCode != 0 ? Integer.toString(parsedCCode) : countryCode;
                            smsMob = parsedCCode != 0 ? smsMob.replace("+" + smsCCode, "").trim() : mob;

                            // Returns early if requestSmsCode, submitSmsCode or submitRegistration
                            // has already set requestInFlight. This return also skips the
                            // unregister call below.
                            if (requestInFlight) return;
                            app.showToast(activity.getString(R.string.toast_smsrcvd), Toast.LENGTH_LONG);

                            // Blocks until the server replies. On success, the server-derived
                            // number and country code are saved rather than the raw sender
                            // address.
                            boolean success = submitRegistration(smsMob, smsCCode, nam, fnam, lnam);
                            if (success ) {
                                new com.telbeto.veritak.core.LocalDataStore(context).saveUserDetails(nam, smsMob, smsCCode, fnam, lnam);

                                app.onNumberVerified();
                                app.showToast(activity.getString(R.string.toast_numbervfied), Toast.LENGTH_SHORT);

                                if (pendingDialog != null && pendingDialog.isShowing())
                                    pendingDialog.dismiss();

                                resetVerificationUi();
                            } else {
                                app.showToast(activity.getString(R.string.toast_noserver), Toast.LENGTH_LONG);
                            }
                            activity.unregisterScopedReceiver(verifySmsReceiver, false);
                        }
                    }
                }
            } catch (Exception e) {
                app.showToast(activity.getString(R.string.toast_errsmsreading), Toast.LENGTH_LONG);
                activity.unregisterScopedReceiver(verifySmsReceiver, false);
            }
        }
    };

    /**
     * Parses with an empty default region, so only numbers written in international form with a
     * leading "+" resolve. For example, "+44 20 7946 0000" gives 44, while "020 7946 0000" throws
     * NumberParseException and the method returns 0, which callers treat as unknown.
     */
    public int countryCodeOf(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try
        {
            PhoneNumber numberProto = phoneUtil.parse(phoneNumber, "");
            return numberProto.getCountryCode();
        }
        catch (NumberParseException e)
        {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return 0;
    }

    /**
     * Hides the button, code field and waiting layout, but does not re-enable the inputs, so the
     * form stays locked after a successful verification.
     */
    public void resetVerificationUi() {
        rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.GONE);
        rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.a_set_wait_process_layout).setVisibility(View.GONE);
    }

    /**
     * attemptCount is raised before any branch, and requestSmsCode lowers it again on each failure
     * path. Every path except the smsCode refill ends in resendCodeRequest, with lastMobile and
     * lastCountryCode equal to the current input.
     */
    public void submitVerification(View view, String countryCode) {
        hideKeyboard();
        mobile = ((EditText) rootView.findViewById(R.id.a_set_mobnumber)).getText().toString().trim();
        name = ((EditText) rootView.findViewById(R.id.a_set_name)).getText().toString().trim();
        firstName = ((EditText) rootView.findViewById(R.id.a_set_fname)).getText().toString().trim();
        lastName = ((EditText) rootView.findViewById(R.id.a_set_lname)).getText().toString().trim();
        this.countryCode = countryCode;
        attemptCount++;

        // While lastMobile is still null, equals returns false and the else branch requests a
        // code. The countryCode argument must not be null, because equals is called on it.
        if (mobile.equals(lastMobile) && this.countryCode.equals(lastCountryCode)) {
            // The same number was submitted again and an SMS code was already captured, so no new
            // request is sent. The code-entry state is restored, and the refilled text fires the
            // watcher, which can auto-submit.
            if (!smsCode.trim().isEmpty()) {
                app.showToast(activity.getString(R.string.toast_smsrcvdsubmit) , Toast.LENGTH_LONG);
                rootView.findViewById(R.id.a_set_mobnumber).setEnabled(false);
                rootView.findViewById(R.id.a_set_name).setEnabled(false);
                rootView.findViewById(R.id.a_set_countrycode).setEnabled(false);
                rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.GONE);
                rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.a_set_wait_process_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.VISIBLE);
                ((ExtendedEditText) rootView.findViewById(R.id.a_set_smscode)).setText(smsCode);
            }
            else {
                if (attemptCount>maxAttempts) {
                    resendCodeRequest();
                } else {
                    lastMobile=mobile;
                    lastCountryCode=this.countryCode;
                    resendCodeRequest();
                }
            }
        } else {
            if (attemptCount>maxAttempts) {
                lastMobile=mobile;
                lastCountryCode=this.countryCode;
                resendCodeRequest();
            } else {
                lastMobile=mobile;
                lastCountryCode=this.countryCode;
                resendCodeRequest();
            }
        }
    }

    /**
     * Static, so the last requested number and country survive a new helper instance.
     * completeVerification saves these values, not the current field text.
     */
    public static String lastMobile;
    public static String lastCountryCode;

    /**
     * Example: three submitVerification calls where one request fails leave attemptCount at 2.
     */
    public static int attemptCount = 0 ;
    public final int maxAttempts = 5;

    /**
     * Sends a blocking form POST with device id, mobile, country code and the three name values.
     * It returns true only when the JSON reply has StatusValue 1. A protocol, I/O or JSON error,
     * including a missing StatusValue, returns false, and the finally block shuts the connection
     * manager down on every path.
     */
    public boolean submitRegistration(String userMob, String userCCode, String userName, String fname, String lname) {
        requestInFlight=true;
        // Replaces the calling thread's StrictMode policy with one that permits network access,
        // because the request below runs inline on that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        String deviceId = app.deviceId;

        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(app.urlMobileSendToServer);
        request.addHeader("Content-type", "application/x-www-form-urlencoded");

        request.addHeader("Content-type", "application/x-www-form-urlencoded");
        // Base64 with NO_WRAP keeps the encoded "user:password" on one line, since a line break
        // would split the header.
        request.addHeader("Authorization", "Basic " + Base64.encodeToString((app.webUserId + ":" + app.webPwd).getBytes(), Base64.NO_WRAP));

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));
        nameValuePairs.add(new BasicNameValuePair("mobile", userMob));
        nameValuePairs.add(new BasicNameValuePair("ccode", userCCode));
        nameValuePairs.add(new BasicNameValuePair("name", userName));
        nameValuePairs.add(new BasicNameValuePair("first_name", fname));
        nameValuePairs.add(new BasicNameValuePair("last_name", lname));

        try {
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(request);
            InputStream instream = response.getEntity().getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(instream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();

            String line;
            // readLine drops line terminators, so a multi-line reply is joined into one string
            // before it is parsed as JSON.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            String Json = sb.toString();

            JSONObject jsonObject = new JSONObject(Json);
            int statusCode = jsonObject.getInt("StatusValue");
            // For example, {"StatusValue":1} gives true and {"StatusValue":0} gives false.
            return (statusCode == 1);
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException | JSONException e2) {
            e2.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return false;
    }

    /**
     * Uses the focused view's window token. When nothing has focus, nothing is hidden.
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Set true by all three request methods, and only read by verifySmsReceiver.
     */
    boolean requestInFlight = false;
    /**
     * Taken from the server's mobileNoExists flag in requestSmsCode, and cleared by
     * showCodeEntryState.
     */
    boolean mobileExists = false;

    /**
     * verifySmsReceiver compares whole SMS bodies to expectedMessage for exact equality.
     */
    public String expectedMessage="", placeholder = "";
    String sentAction = "sent", deliveredAction = "delivered";

    /**
     * The name parameters are remapped before sending. With nameFormat 0, "name" and "first_name"
     * both carry the full name. Otherwise fname "Ana" and lname "Ruiz" send name "Ana Ruiz",
     * first_name "Ana" and last_name "Ruiz". The request is asynchronous, and its outcome is
     * handled in the callbacks below.
     */
    public void requestSmsCode(String mobile, String countryId, String name, String fname, String lname) {
        String tname;

        if (ServerConfig.nameFormat==0) {
            tname = name;
        } else {
            tname = fname + " " +lname;
            name = fname;
        }

        requestInFlight=true;
        final String deviceId = app.deviceId;
        final String requestUrl = app.urlMobileVerification;


        RequestParams params = new RequestParams();
        params.put("deviceid", deviceId);
        params.put("ccode", countryId);
        params.put("mobile", mobile);
        params.put("name", tname);
        params.put("first_name", name);
        params.put("last_name", lname);


        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(app.webUserId, app.webPwd);

        client.post(activity, requestUrl.toString(), params,
                new AsyncHttpResponseHandler() {

            // codeSmsReceiver is registered at priority 1000 before the request goes out, so the
            // code SMS is caught even if it arrives before the HTTP reply. Each failure path below
            // unregisters it, while on success it stays registered until completeVerification.
            @Override
            public void onStart() {
                // called before request is started
                rootView.findViewById(R.id.a_set_mobnumber).setEnabled(false);
                rootView.findViewById(R.id.a_set_name).setEnabled(false);
                rootView.findViewById(R.id.a_set_countrycode).setEnabled(false);
                rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.GONE);
                rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.VISIBLE);

                    IntentFilter filter = new IntentFilter();

                    filter.addAction("android.provider.Telephony.SMS_RECEIVED");
                    filter.setPriority(1000);
                    activity.registerScopedReceiver(codeSmsReceiver, filter, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try
                {
                    String responseString = new String(responseBody,"UTF-8");
                    JSONObject jsonObject = new JSONObject(responseString);
                    int status = jsonObject.getInt("StatusValue");

                    if (status == 1) {
                        // optInt treats a missing mobileNoExists as 0, which goes straight to code
                        // entry.
                        mobileExists = jsonObject.optInt("mobileNoExists", 0) == 1;

                        if (jsonObject.optInt("mobileNoExists", 0) == 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            // The dialog cannot be cancelled, so the user must press Yes, which
                            // continues to code entry, or No, which unlocks the form and drops the
                            // SMS receiver.
                            builder.setCancelable(false);
                            builder.setTitle("Alert!!!");
                            builder.setMessage(jsonObject.optString("popupData"));

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                // mutate gives this dialog its own copy of the drawable, so the
                                // colour filter does not change the shared system icon.
                                Drawable icon = android.support.v4.content.ContextCompat.getDrawable(activity, android.R.drawable.ic_dialog_alert).mutate();

                                icon.setColorFilter(new ColorMatrixColorFilter(new float[]{-1, 0, 0, 0, 255,
                                        0, -1, 0, 0, 255,
                                        0, 0, -1, 0, 255,
                                        0, 0, 0, 1, 0}));
                                builder.setIcon(icon);

                            } else {
                                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                            }


                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showCodeEntryState();
                                }
                            });

                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    rootView.findViewById(R.id.a_set_mobnumber).setEnabled(true);
                                    rootView.findViewById(R.id.a_set_name).setEnabled(true);
                                    rootView.findViewById(R.id.a_set_countrycode).setEnabled(true);
                                    rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.VISIBLE);
                                    rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
                                    activity.unregisterScopedReceiver(codeSmsReceiver, false);
                                }
                            });
                            builder.create().show();
                        } else {
                            showCodeEntryState();
                        }
                    } else {
                        app.showToast(activity.getString(R.string.toast_smsnocode), Toast.LENGTH_LONG);

                        rootView.findViewById(R.id.a_set_mobnumber).setEnabled(true);
                        rootView.findViewById(R.id.a_set_name).setEnabled(true);
                        rootView.findViewById(R.id.a_set_countrycode).setEnabled(true);
                        rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
                        activity.unregisterScopedReceiver(codeSmsReceiver, false);

                        attemptCount--;
                    }
                } catch (Exception e) {
                    app.showToast(activity.getString(R.string.toast_smsnocode), Toast.LENGTH_LONG);

                    rootView.findViewById(R.id.a_set_mobnumber).setEnabled(true);
                    rootView.findViewById(R.id.a_set_name).setEnabled(true);
                    rootView.findViewById(R.id.a_set_countrycode).setEnabled(true);
                    rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
                    activity.unregisterScopedReceiver(codeSmsReceiver, false);

                    attemptCount--;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                app.showToast(activity.getString(R.string.toast_smsnocode), Toast.LENGTH_LONG);

                rootView.findViewById(R.id.a_set_mobnumber).setEnabled(true);
                rootView.findViewById(R.id.a_set_name).setEnabled(true);
                rootView.findViewById(R.id.a_set_countrycode).setEnabled(true);
                rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
                activity.unregisterScopedReceiver(codeSmsReceiver, false);

                attemptCount--;
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }
        });
    }

    /**
     * Checks run in a fixed order: network, the name fields for the active nameFormat, country
     * code, then mobile number. The first failure shows its toast and returns false. Only
     * emptiness is tested, and the literal "Code" counts as no country selected.
     */
    public boolean validateInput(String c) {
        hideKeyboard();
        if (!app.ensureNetwork()) return false;

        if (ServerConfig.nameFormat==0) {
            if (((EditText) rootView.findViewById(R.id.a_set_name)).getText().toString().trim().isEmpty()) {
                app.showToast(activity.getString(R.string.toast_entername), Toast.LENGTH_LONG);
                return false;
            }
        } else {

            if (((EditText) rootView.findViewById(R.id.a_set_fname)).getText().toString().trim().isEmpty()) {
                app.showToast(activity.getString(R.string.toast_first_entername), Toast.LENGTH_LONG);
                return false;
            }

            if (((EditText) rootView.findViewById(R.id.a_set_lname)).getText().toString().trim().isEmpty()) {
                app.showToast(activity.getString(R.string.toast_last_entername), Toast.LENGTH_LONG);
                return false;
            }
        }

        if (c.equals("Code")) {
            app.showToast(activity.getString(R.string.toast_selectccode) , Toast.LENGTH_LONG);
            return false;
        } else {
            if (((EditText) rootView.findViewById(R.id.a_set_mobnumber)).getText().toString().trim().isEmpty()) {
                app.showToast(activity.getString(R.string.toast_entermobileno) , Toast.LENGTH_LONG);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Unlike the watcher path, this sends the code on the calling thread and blocks until the
     * server answers.
     */
    public boolean verifySmsCode() {
        String code = ((EditText) rootView.findViewById(R.id.a_set_smscode)).getText().toString().trim();
        if(code.isEmpty()) {
            app.showToast(activity.getString(R.string.toast_entervcode), Toast.LENGTH_LONG);
            return false;
        } else {
            return completeVerification(submitSmsCode(code));
        }
    }

    /**
     * On success it saves the details and marks the session verified, reports true to statusView
     * and resets the form. It then starts a background data sync unless config_appcode equals the
     * fixed string below, and unregisters codeSmsReceiver, printing and ignoring any exception so
     * that the method still returns true. On failure, lastError picks the toast.
     */
    private boolean completeVerification(boolean verified) {
            if (verified) {
                new com.telbeto.veritak.core.LocalDataStore(activity).saveUserDetails(name, lastMobile, lastCountryCode, firstName, lastName);
                LKApp.instance.session.onNumberVerified();
                app.showToast(activity.getString(R.string.toast_numbervfied), Toast.LENGTH_SHORT);
                statusView.onToggle(true);

                resetVerificationUi();

                if (!activity.getString(R.string.config_appcode).equals("LIMEKAST")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new com.telbeto.veritak.core.LocalDataStore(activity).syncData();
                        }
                    }).start();
                }

                try {
                    activity.unregisterScopedReceiver(codeSmsReceiver, false);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                return true;
            } else {
                if (lastError != 0) {
                    app.showToast(activity.getString(R.string.toast_noserver), Toast.LENGTH_LONG);
                } else {
                    app.showToast(activity.getString(R.string.toast_vcodenotmatch), Toast.LENGTH_LONG);
                }
                statusView.onToggle(false);
                return false;
            }
    }

    /**
     * lastError is cleared first, so an earlier failure does not colour this result. Any exception
     * sets it to 1. For example, a reply of {"StatusValue":0} returns false with lastError 0,
     * which completeVerification reports as a mismatched code.
     */
    public boolean submitSmsCode(String code) {
        requestInFlight = true;
        lastError = 0;

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        String deviceId = app.deviceId;

        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(app.urlMobileSendCodeToServer);
        request.addHeader("Content-type", "application/x-www-form-urlencoded");

        request.addHeader("Content-type", "application/x-www-form-urlencoded");
        request.addHeader("Authorization", "Basic " + Base64.encodeToString((app.webUserId + ":" + app.webPwd).getBytes(), Base64.NO_WRAP));

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));
        nameValuePairs.add(new BasicNameValuePair("vcode", code));

        try
        {
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(request);
            InputStream instream = response.getEntity().getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(instream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            String Json = sb.toString();

            JSONObject jsonObject = new JSONObject(Json);
            final int statusCode = jsonObject.getInt("StatusValue");

            return (statusCode == 1);
        } catch (Exception e1) {
            lastError = 1;
        } finally {
            client.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * Sends again with the values captured by the last submitVerification call.
     */
    public void resendCodeRequest() {
        hideKeyboard();
        requestSmsCode(mobile, countryCode, name, firstName, lastName);
    }
}
