/*
 * Builds a phone-number verification form. A country spinner is parsed from a string array and
 * preselected from the network country. A submit button validates the input and starts SMS
 * verification through SmsVerificationHelper, and a second button checks the received SMS code.
 * selectedCode holds the chosen dial code. smsCodeSent, set after a successful submit, decides
 * whether the code entry area stays visible when the country changes. setupViews() must be called
 * after construction to wire the buttons and the spinner.
 */
package com.telbeto.veritak.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.callbacks.ToggleListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.utils.SmsVerificationHelper;

import java.util.Arrays;
import java.util.List;

public class VerificationView {
    public Activity activity;
    public View rootView;

    public Spinner countrySpinner;

    /**
     * Dial code of the selected spinner item, without "+". It stays empty until the spinner first
     * reports a selection.
     */
    public String selectedCode = "";

    public SmsVerificationHelper verifier;

    /**
     * Becomes true after the first accepted submit; nothing in this class sets it back to false.
     */
    public boolean smsCodeSent = false;

    public VerificationView(ReceiverBaseActivity activity, View container, ToggleListener toggleListener) {
        this.activity = activity;
        this.rootView = container;

        // The helper works on the same container and toggle listener as this view.
        verifier = new SmsVerificationHelper(activity, container, toggleListener);
    }

    public void setupViews() {
        Button getCodeButton = (Button) rootView.findViewById(R.id.a_set_verifymobbutton);
        getCodeButton.setOnClickListener(new VerifyClickListener());

        Button sendCodeButton = (Button) rootView.findViewById(R.id.a_set_sendcodetoserver);
        DeviceRegistrationRequest.applyStyle(sendCodeButton, 3);
        DeviceRegistrationRequest.applyStyle(getCodeButton, 3);
        sendCodeButton.setOnClickListener(new SendCodeListener());

        setupCountrySpinner();

        // The resend link re-enables the number, name and country fields and brings back the
        // submit button. smsCodeSent is left as it was.
        rootView.findViewById(R.id.a_set_waitprocess_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.a_set_mobnumber).setEnabled(true);
                rootView.findViewById(R.id.a_set_name).setEnabled(true);
                rootView.findViewById(R.id.a_set_countrycode).setEnabled(true);

                rootView.findViewById(R.id.a_set_verifymobbutton).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.a_set_in_process_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.a_set_wait_process_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.GONE);
            }
        });

        // The name field is prefilled only when the stored display name is not blank.
        if(LKApp.instance.session.getDisplayName() != null && !LKApp.instance.session.getDisplayName().trim().isEmpty()) {
            ((EditText)rootView.findViewById(R.id.a_set_name)).setText(LKApp.instance.session.getDisplayName());
        }
    }

    /**
     * Each array entry is parsed by stripping the "code=", "phoneCode=" and "name=" prefixes and
     * splitting on spaces. For example, "code=fr phoneCode=33 name=France" becomes "fr 33 France",
     * giving ISO code "fr" and dial code "33". The name is then cut from the untouched entry,
     * leaving "France". The replace of "code=" is case-sensitive, so it does not touch
     * "phoneCode=". An entry with fewer than two tokens throws ArrayIndexOutOfBoundsException.
     */
    public void setupCountrySpinner() {
        countrySpinner = (Spinner) rootView.findViewById(R.id.a_set_countrycode);

        List<String> list = Arrays.asList(activity.getResources().getStringArray(R.array.countrycode));

        CountryCode[] phoneCodes = new CountryCode[list.size()];

        int i = 0;
        for (String phoneCode : list) {
            // strip the key prefixes to get the ISO code and dial code
            phoneCode = phoneCode.replace("code=", "").trim();
            phoneCode = phoneCode.replace("phoneCode=", "").trim();
            phoneCode = phoneCode.replace("name=", "").trim();

            String isoCode = phoneCode.split(" ")[0];
            String dialCode = phoneCode.split(" ")[1];

            String name = list.get(i).replace("code=" + isoCode, "");
            name = name.replace("phoneCode=" + dialCode, "").trim();
            name = name.replace("name=", "").trim();

            phoneCodes[i] = new CountryCode(isoCode, dialCode, name);
            i++;
        }

        ArrayAdapter<CountryCode> adapter = new CountryAdapter(activity, android.R.layout.simple_spinner_item, phoneCodes);

        // apply the adapter to the spinner
        countrySpinner.setAdapter(adapter);

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);

        String countryCode = "";
        // The network country is only read on non-CDMA phones. On CDMA, or when the value is not
        // exactly two letters, countryCode stays empty and the spinner keeps its first item.
        if (!(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)) {
            countryCode = tm.getNetworkCountryIso();

            if (countryCode == null || countryCode.length() != 2) {
                countryCode = "";
            } else {
                countryCode = countryCode.toLowerCase();
            }
        }

        if (!countryCode.isEmpty()) {
            CountryCode[] countries =  ((CountryAdapter)adapter).countries;

            int selection = 0;
            // A linear search selects the first country whose ISO code equals the lowercased
            // network code, so array codes must be lowercase to ever match.
            for (CountryCode country : countries) {
                if (country.isoCode.equals(countryCode)) {
                    countrySpinner.setSelection(selection);
                    break;
                }

                selection++;
            }
        }

        countrySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the dial code without "+", and puts the button text back to submit
                // whenever the country changes.
                selectedCode = ((CountryCode) parent.getItemAtPosition(position)).phoneCode;

                ((Button) rootView.findViewById(R.id.a_set_verifymobbutton)).setText(activity.getString(R.string.submit));

                // Once a code has been sent, changing the country keeps the SMS code entry
                // visible; before that it is hidden.
                if (!smsCodeSent) {
                    rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.a_set_smscodelayout).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    class CountryCode {
        String isoCode;
        String phoneCode;
        String countryName;

        public CountryCode(String isoCode, String phoneCode, String countryName) {
            this.isoCode = isoCode;
            this.phoneCode = phoneCode;
            this.countryName = countryName;
        }

        public String getDialCode() {
            return "+" + phoneCode;
        }

        /**
         * Used for the dropdown rows, giving for example "+33  France" with two spaces. The closed
         * spinner shows only "+33", through getDialCode().
         */
        public String getDisplayName() {
            return "+" + phoneCode + "  " + countryName;
        }
    }

    /**
     * Both getView and getDropDownView build a new TextView on every call and ignore convertView.
     * Items come from the countries array rather than from the base adapter.
     */
    class CountryAdapter extends ArrayAdapter {
        private Context context;
        public CountryCode[] countries = null;

        public CountryAdapter(Context context, int textViewResourceId, CountryCode[] objects) {
            super(context, textViewResourceId, objects);

            this.context = context;
            this.countries = objects;
        }

        public CountryCode getCountryAt(int position) {
            return countries[position];
        }

        @Override
        public int getCount() {
            return countries.length;
        }

        @Override
        public Object getItem(int position) {
            return getCountryAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView label = new TextView(context);
            label.setTextColor(Color.BLACK);
            label.setTextSize(17);
            label.setText(countries[position].getDialCode());

            return label;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView label = new TextView(context);
            label.setTextColor(Color.BLACK);
            label.setText(countries[position].getDisplayName());
            label.setTextSize(16);
            label.setPadding(10, 10, 0, 10);

            return label;
        }
    }

    public class VerifyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Submission happens only when validateInput accepts the selected dial code.
            // smsCodeSent is set after submitVerification returns.
            if (verifier.validateInput(selectedCode)) {
                verifier.submitVerification(v, selectedCode);

                smsCodeSent = true;
            }
        }
    }

    public class SendCodeListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // No dial code is passed; the helper reads the entered code itself.
            verifier.verifySmsCode();
        }
    }

}
