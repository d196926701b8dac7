/*
 * Collects a name, a mobile number with country code and any stored extra profile fields. It then
 * either requests a verification code or, for a device already registered, only resends the extra
 * fields. onCreate builds the form by nameFormat, fills locked values from the saved profile when
 * registrationStatus is 1, then adds the extra-field rows and the country list. A submit click
 * runs validateInputs, which also fills extraFieldsJson, and then sendVerificationCode posts the
 * details to urlMobileVerification. A successful reply opens a VerificationDialog, whose onResult
 * sends the extra fields, saves state "C" and completes registration.
 */
package com.telbeto.veritak.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.LKStorage;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.dialog.VerificationDialog;
import com.telbeto.veritak.models.CompanySettings;
import com.telbeto.veritak.models.PhoneContact;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.telbeto.veritak.network.request.HttpRequest;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileVerificaionActivity extends ReceiverBaseActivity implements View.OnClickListener, VerificationDialog.Callback {

    /**
     * Static, so it outlives this activity; set from each successful reply's mobileNoExists flag
     * and cleared when the user answers Yes on the alert.
     */
    public static boolean numberExists = false;
    // True while this screen is resumed; VerificationDialog then leaves submitting to the user.
    public static boolean isActive = false;

    EditText nameField, lastNameField, mobileField;
    /**
     * Set only by the spinner's onItemSelected from the chosen entry's phoneCode; validateInputs
     * treats the value "Code" as no country chosen.
     */
    public String countryCode;
    Spinner countrySpinner;
    /**
     * Parallel to extraFields: the EditText at index i holds the value for extraFields.get(i), and
     * its tag is that entry's companyId.
     */
    ArrayList<EditText> extraFieldViews;
    ArrayList<CompanySettings> extraFields;
    ProgressDialog progressDialog;
    /**
     * Rebuilt on each collectExtraFieldValues call and reset to null when any field is blank or an
     * exception occurs, so it is non-null only after a fully valid collection.
     */
    JSONArray extraFieldsJson = null;
    /**
     * Filled by sendVerificationCode and passed on to VerificationDialog; lastName keeps its
     * previous value, empty at first, when nameFormat is 0.
     */
    String fullName = "", firstName = "", lastName = "";

    /**
     * The title color is built by prefixing ServerConfig.navTextColor with '#', so that value
     * must be a hex color without the '#' or Color.parseColor throws.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setTitle(R.string.register);
        }
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintOverflowIcon(toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#" + ServerConfig.navTextColor));
    }

    /**
     * Wraps fieldsString, XML-escaped, in an XML envelope with message type 64 and this device's id.
     * It first stores extraFields locally, including the values copied in by
     * collectExtraFieldValues, and then hands the XML to the session's sendAckRequest.
     */
    void sendExtraInfo(String fieldsString) {
        String xml = "<lkkast><mtype>64</mtype><deviceid>" + LKApp.instance.session.deviceId + "</deviceid><fields>" + TextUtils.htmlEncode(fieldsString) + "</fields></lkkast>";
        new LocalDataStore(LKApp.instance).saveExtraFields(extraFields);
        LKApp.instance.session.sendAckRequest(xml, 64, "Profile_ExtraInfo", false, "");
    }

    /**
     * On success the order is fixed: extra fields go out first, then state "C" is saved and
     * registration is completed before the screen closes. On failure the message is shown and the
     * form stays open for another try.
     */
    @Override
    public void onResult(boolean success, String message) {
        if (success) {
            sendExtraInfo(extraFieldsJson.toString());
            new LKStorage(this).completeStep("C");
            LKApp.instance.session.loadSettingsFromDb();
            finish();
        } else {
            Snackbar.make(findViewById(R.id.activity_mobile_verificaion), message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Adds two table rows per stored field, a caption row with companyName and an input row with
     * an EditText tagged by companyId, in the order getExtraFields returns them. With no stored
     * fields the table is left as laid out and extraFieldViews stays an empty list, not null.
     */
    void loadExtraFields() {
        extraFieldViews = new ArrayList<>();
        extraFields = new LocalDataStore(LKApp.instance).getExtraFields();
        if (null != extraFields && extraFields.size() > 0) {
            TableLayout tableLayout = (TableLayout) findViewById(R.id.extraProfileInfo);
            // Clearing first keeps a repeated call from duplicating rows.
            tableLayout.removeAllViews();
            tableLayout.setVisibility(View.VISIBLE);
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (null != extraFields) {
                for (CompanySettings companySettings : extraFields) {
                    EditText editText = new EditText(this);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    editText.setTag(companySettings.companyId);
                    TextView title = new TextView(this);
                    title.setText(companySettings.companyName);
                    TableRow tableRow = new TableRow(this);
                    tableRow.setGravity(Gravity.START);
                    // One LayoutParams is shared by caption and input; weight 1 in column 0 lets
                    // each single cell fill its row.
                    TableRow.LayoutParams cellLp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    cellLp.weight = 1;
                    cellLp.column = 0;
                    tableRow.addView(title, cellLp);
                    TableRow nextTableRow = new TableRow(this);
                    nextTableRow.setGravity(Gravity.START);
                    nextTableRow.addView(editText, cellLp);
                    extraFieldViews.add(editText);
                    tableLayout.addView(tableRow, lp);
                    tableLayout.addView(nextTableRow, lp);
                }
            }
        }
    }

    /**
     * Checks every rule rather than stopping at the first failure, so all blank fields show errors
     * at once. collectExtraFieldValues runs here as a side effect and leaves extraFieldsJson ready
     * for onResult. With no network it returns false without marking any field.
     */
    boolean validateInputs() {
        // Without a connection the form is never valid
        boolean valid = LKApp.instance.session.isNetworkConnected();
        if (valid) {
            // nameFormat 0 requires only the single name field; any other value also requires the
            // last name.
            if (ServerConfig.nameFormat == 0) {
                if (nameField.getText().toString().trim().isEmpty()) {
                    nameField.setError(getString(R.string.mandotory));
                    valid = false;
                }
            } else {
                if (nameField.getText().toString().trim().isEmpty()) {
                    nameField.setError(getString(R.string.mandotory));
                    valid = false;
                }
                if (lastNameField.getText().toString().trim().isEmpty()) {
                    lastNameField.setError(getString(R.string.mandotory));
                    valid = false;
                }
            }

            if (!collectExtraFieldValues()) {
                valid = false;
            }

            // The error is set with empty text on the spinner's shown TextView, so only the error
            // marker appears next to the country.
            if (countryCode.equals("Code")) {
                if (countrySpinner.getSelectedView() != null) {
                    ((TextView) countrySpinner.getSelectedView()).setError("");   //Set error to first item in the spinner.
                }
                valid = false;
            }
            if (mobileField.getText().toString().trim().isEmpty()) {
                mobileField.setError(getString(R.string.mandotory));
                valid = false;
            }

        }
        return valid;
    }

    /**
     * Walks the views in order and requires each to be non-blank. Each trimmed value is written
     * back into logoUrl of extraFields at the same index and added to extraFieldsJson as field_id
     * and field_value; a blank view gets an error and is skipped. For example, three fields with
     * the second blank copy back the first and third, return false and leave extraFieldsJson null.
     * With no views it returns true and an empty array.
     */
    boolean collectExtraFieldValues() {
        boolean valid = true;
        if (null != extraFieldViews) {
            try {
                extraFieldsJson = new JSONArray();
                int i = 0;
                for (EditText editText : extraFieldViews) {
                    JSONObject jsonObject = new JSONObject();
                    // Unless the tag holds a Long, this cast throws and the catch below marks the
                    // whole collection invalid.
                    jsonObject.put("field_id", (long) editText.getTag());
                    if (editText.getText().toString().trim().isEmpty()) {
                        editText.setError(getString(R.string.mandotory));
                        valid = false;
                    } else {
                        extraFields.get(i).logoUrl = editText.getText().toString().trim();
                        jsonObject.put("field_value", editText.getText().toString().trim());
                        extraFieldsJson.put(jsonObject);
                    }
                    i++;
                }
            } catch (Exception e) {
                valid = false;
            }
        }
        if (!valid) {
            extraFieldsJson = null;
        }
        return valid;
    }

    @Override
    public void onClick(View v) {
        // For a registered device (status 1) only the extra fields are checked and sent, and the
        // screen closes with no verification request; name, number and country are locked in that
        // case.
        if (LKApp.instance.session.deviceRegistrationStatus == 1) {
            if (collectExtraFieldValues()) {
                sendExtraInfo(extraFieldsJson.toString());
                finish();
            }
        } else if (validateInputs()) {
            sendVerificationCode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mobile_verification_new);

        setupToolbar();

        nameField = (EditText) findViewById(R.id.name);
        lastNameField = (EditText) findViewById(R.id.lname);
        mobileField = (EditText) findViewById(R.id.a_set_mobnumber);

        if (ServerConfig.nameFormat == 0) {
            ((TextView) findViewById(R.id.nameLayout)).setText(getString(R.string.hintname));
            findViewById(R.id.lastnameLayout).setVisibility(View.GONE);
            lastNameField.setVisibility(View.GONE);

            // With status 1 the saved profile name is shown and the field disabled, so it cannot
            // be edited here.
            if (LKApp.instance.session.deviceRegistrationStatus == 1) {
                nameField.setText(LKApp.instance.session.contact.fullName);
                nameField.setFocusable(false);
                nameField.setEnabled(false);
            }
        } else {
            ((TextView) findViewById(R.id.nameLayout)).setText(getString(R.string.hintfname));
            ((TextView) findViewById(R.id.lastnameLayout)).setText(getString(R.string.hintlname));
            (findViewById(R.id.lastnameLayout)).setVisibility(View.VISIBLE);
            lastNameField.setVisibility(View.VISIBLE);

            if (LKApp.instance.session.deviceRegistrationStatus == 1) {
                nameField.setText(LKApp.instance.session.contact.firstName);
                nameField.setFocusable(false);
                nameField.setEnabled(false);

                lastNameField.setText(LKApp.instance.session.contact.lastName);
                lastNameField.setFocusable(false);
                lastNameField.setEnabled(false);
            }

        }

        (findViewById(R.id.submit)).setOnClickListener(this);
        DeviceRegistrationRequest.applyStyle(findViewById(R.id.submit), 3);
        // loadExtraFields must run before any validation so extraFieldViews is non-null, and
        // setupCountrySpinner must run before countrySpinner is used just below.
        loadExtraFields();
        setupCountrySpinner();
        if (LKApp.instance.session.deviceRegistrationStatus == 1) {
            mobileField.setText(LKApp.instance.session.contact.mobileNum);
            countrySpinner.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Flags the flow as cancelled on the shared registration before leaving; the toolbar home
        // button also ends up here through onOptionsItemSelected.
        LKApp.instance.session.verificationCancelled = true;
        super.onBackPressed();
    }

    /**
     * Parses each countrycode entry by dropping the "code=", "phoneCode=" and "name=" labels and
     * splitting on spaces. For example, "code=A phoneCode=B name=C D" gives ISO code "A", dial
     * code "B" and country name "C D". Each entry needs at least two tokens after stripping, or
     * split(" ")[1] throws.
     */
    public void setupCountrySpinner() {
        List<String> arrayListPhoneCodes = Arrays.asList(getResources().getStringArray(R.array.countrycode));

        PhoneContact[] countries = new PhoneContact[arrayListPhoneCodes.size()];
        int i = 0;

        for (String phnCodeName : arrayListPhoneCodes) {

            String stripped = phnCodeName.replace("code=", "").trim();
            stripped = stripped.replace("phoneCode=", "").trim();
            stripped = stripped.replace("name=", "").trim();
            String isoCode = stripped.split(" ")[0];
            String dialCode = stripped.split(" ")[1];
            String countryName = phnCodeName.replace("code=" + isoCode, "").replace("phoneCode=" + dialCode, "").trim();
            countryName = countryName.replace("name=", "").trim();
            countries[i] = new PhoneContact(isoCode, dialCode, countryName);

            i++;
        }

        countrySpinner = (Spinner) findViewById(R.id.newk_moreoptioncallbackCC);
        CountryAdapter adapter = new CountryAdapter(this, android.R.layout.simple_spinner_item, countries);
        countrySpinner.setAdapter(adapter);

        // A registered device preselects the entry whose isoCode equals the saved contact.countryCode;
        // otherwise the network country is tried. With no match the spinner stays on position 0.
        if (LKApp.instance.session.deviceRegistrationStatus == 1) {
            boolean exists = false;
            int index = 0;
            for (PhoneContact phn : ((CountryAdapter) countrySpinner.getAdapter()).countries) {
                if (phn.isoCode.equals(LKApp.instance.session.contact.countryCode)) {
                    exists = true;
                    break;
                }
                index++;
            }
            if (exists) {
                countrySpinner.setSelection(index);
            }
        } else {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

            String country = "";
            // Phone type 2 is TelephonyManager.PHONE_TYPE_CDMA, for which no country is read. An
            // ISO that is not exactly two characters also disables preselection, and the
            // comparison uses the lowercase form, so only lowercase entry ISO codes can match.
            if (telephonyManager.getPhoneType() != 2) {
                country = telephonyManager.getNetworkCountryIso();
                if (country != null && country.length() == 2) {
                    country = country.toLowerCase();
                } else {
                    country = "";
                }
            }


            if (!country.isEmpty()) {
                boolean exists = false;
                int index = 0;
                for (PhoneContact phn : ((CountryAdapter) countrySpinner.getAdapter()).countries) {
                    if (phn.isoCode.equals(country)) {
                        exists = true;
                        break;
                    }
                    index++;
                }
                if (exists) {
                    countrySpinner.setSelection(index);
                }
            }
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PhoneContact c = (PhoneContact) (parent.getItemAtPosition(position));
                countryCode = c.phoneCode;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows a progress dialog, builds the names by nameFormat and posts deviceid, ccode, mobile,
     * name, first_name and last_name. For example, with nameFormat 1, first "A" and last "B" give
     * name "A B", first_name "A" and last_name "B". With nameFormat 0, name and first_name both
     * hold the single field.
     */
    void sendVerificationCode() {

        if (progressDialog != null) {
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(MobileVerificaionActivity.this);
        progressDialog.setMessage(getString(R.string.verifing_mobile_number));
        progressDialog.show();
        hideKeyboard();
        if (ServerConfig.nameFormat == 0) {
            fullName = nameField.getText().toString().trim();
            firstName = fullName;
        } else {
            firstName = nameField.getText().toString().trim();
            lastName = lastNameField.getText().toString().trim();
            fullName = firstName + " " + lastName;
        }

        RequestParams extraParams = new RequestParams();
        extraParams.put("deviceid", LKApp.instance.session.deviceId);
        extraParams.put("ccode", countryCode);
        extraParams.put("mobile", mobileField.getText().toString().trim());
        extraParams.put("name", fullName);
        extraParams.put("first_name", firstName);
        extraParams.put("last_name", lastName);

        new HttpRequest(MobileVerificaionActivity.this,
                extraParams,
                LKApp.instance.session.urlMobileVerification,
                new RequestCallback() {
                    @Override
                    public void onError(String requestType, int statusCode, String responseText, String responseTxt) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_mobile_verificaion), getString(R.string.toast_smsnocode), Snackbar.LENGTH_LONG);
                        snackbar.setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendVerificationCode();
                            }
                        });
                        snackbar.show();
                    }

                    @Override
                    public void onProgress(String threadId, long progress, long total) {
                    }

                    @Override
                    public void onResult(String threadId, JSONObject jsonObject, String responseTxt) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        try {
                            // Only StatusValue 1 counts as success. Any other value, a missing key
                            // or a null object ends in the same Retry snackbar, the last two
                            // through the catch.
                            if (jsonObject.getInt("StatusValue") == 1) {
                                numberExists = jsonObject.optInt("mobileNoExists", 0) == 1;
                                // When the number is already registered, VerificationDialog opens
                                // only after the user answers Yes; No just closes the alert and
                                // leaves the form as it is.
                                if (jsonObject.optInt("mobileNoExists", 0) == 1) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(MobileVerificaionActivity.this);
                                    alert.setCancelable(false);
                                    alert.setTitle("Alert!!!");
                                    alert.setMessage(jsonObject.optString("popupData"));
                                    // Below API 11 the stock alert icon is tinted with a matrix
                                    // that maps each of red, green and blue to 255 minus its value
                                    // and keeps alpha. Newer versions take the theme's
                                    // alertDialogIcon instead.
                                    if (Build.VERSION.SDK_INT < 11) {
                                        Drawable dr = ContextCompat.getDrawable(MobileVerificaionActivity.this, android.R.drawable.ic_dialog_alert);
                                        Drawable drawable = dr.mutate();
                                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new float[]{
                                                -1.0f, 0, 0, 0, 255,
                                                0, -1.0f, 0, 0, 255,
                                                0, 0, -1.0f, 0, 255,
                                                0, 0, 0, 1.0f, 0
                                        });
                                        drawable.setColorFilter(filter);
                                        alert.setIcon(drawable);
                                    } else {
                                        alert.setIconAttribute(android.R.attr.alertDialogIcon);

                                    }

                                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            numberExists = false;
                                            new VerificationDialog(fullName, firstName, lastName, countryCode, mobileField.getText().toString().trim(), MobileVerificaionActivity.this).show(MobileVerificaionActivity.this);
                                        }
                                    });
                                    alert.setNegativeButton("No", null);
                                    alert.create().show();
                                } else {
                                    new VerificationDialog(fullName, firstName, lastName, countryCode, mobileField.getText().toString().trim(), MobileVerificaionActivity.this).show(MobileVerificaionActivity.this);
                                }
                            } else {
                                Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_mobile_verificaion), getString(R.string.toast_smsnocode), Snackbar.LENGTH_LONG);
                                snackbar.setAction("Retry", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sendVerificationCode();
                                    }
                                });
                                snackbar.show();
                            }
                        } catch (Exception e) {
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_mobile_verificaion), getString(R.string.toast_smsnocode), Snackbar.LENGTH_LONG);
                            snackbar.setAction("Retry", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendVerificationCode();
                                }
                            });
                            snackbar.show();
                        }
                    }
                }
        ).execute();
    }

    /**
     * Keeps its own array and overrides getCount and getItem to use it, so getItemAtPosition in
     * the spinner listener returns a PhoneContact. The closed spinner shows getDialCode and the
     * drop-down getDisplayNumber, with a new TextView built on every call.
     */
    private class CountryAdapter extends ArrayAdapter {
        private Context context;
        public PhoneContact[] countries;

        CountryAdapter(Context context, int textViewResourceId,
                       PhoneContact[] objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            countries = objects;
        }

        public PhoneContact getCountry(int position) {
            return countries[position];
        }

        @Override
        public int getCount() {
            return countries.length;
        }

        @Override
        public Object getItem(int position) {
            return getCountry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView name = new TextView(context);
            name.setTextColor(Color.BLACK);
            name.setTextSize(17);
            name.setText(countries[position].getDialCode());
            return name;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            TextView name = new TextView(context);
            name.setTextColor(Color.BLACK);
            name.setText(countries[position].getDisplayNumber());
            name.setTextSize(16);
            name.setPadding(10, 10, 0, 10);
            return name;
        }
    }
}
