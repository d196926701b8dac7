/*
 * Collects a contact's name, email and phone with a country dial code in a dialog, and sends them
 * as an invite for one channel. showDialog builds the form through buildView, which inflates the
 * layout, wires the keyboard Send action and fills the country spinner through loadCountryCodes.
 * The view fields set there are what validateInput and buildInviteXml read later, so neither can
 * run before buildView. The Invite button and keyboard Send both go through sendInvite, which
 * validates the input, builds a type 32 XML message and hands it to the session. The spinner's
 * selection listener keeps countryCode current for that message.
 */
package com.telbeto.veritak.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.models.PhoneContact;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class InviteDialog {
    /**
     * The view fields are assigned in buildView and loadCountryCodes, and stay null until
     * showDialog has built the view.
     */
    EditText fullNameField;
    EditText emailField;
    EditText phoneField;
    TextView errorLabel;
    Spinner countrySpinner;
    Activity activity;
    View layoutView;
    /**
     * Dial code of the selected spinner row, written by the selection listener and copied into the
     * invite XML without encoding.
     */
    String countryCode;
    /**
     * Channel the invite is for; it goes into the channelid element.
     */
    long channelId;
    /**
     * Set only in showDialog after the view is built, which is why the keyboard Send handler
     * created in buildView checks it for null.
     */
    DialogInterface alertDialog;

    /**
     * Only the Close button acts here. The Invite button is also given this listener, but its
     * click handler is replaced after show, so its clicks never reach this code.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    public InviteDialog(Activity activitycontext, long channelId) {
        this.activity = activitycontext;
        this.channelId = channelId;
    }

    public void showDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.Base_Theme_AppCompat_Light_Dialog);
        builder.setView(buildView());
        builder.setPositiveButton(activity.getString(R.string.invite), dismissListener);
        builder.setNegativeButton(activity.getString(R.string.close), dismissListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        alertDialog = dialog;
        dialog.show();
        // Replacing the button's click listener after show bypasses the dialog's built-in
        // handling, which would dismiss on any click. The dialog now closes only when sendInvite
        // returns true, and otherwise stays open so the user can correct a field. getButton
        // returns null before show, so this step must come after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendInvite()) dialog.dismiss();
            }
        });
    }

    public boolean isValidEmail(String email) {
        return Pattern.compile("^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")
                .matcher(email).matches();
    }

    View buildView() {
        // Inflated with no parent and kept in a field, because loadCountryCodes looks up the
        // spinner from it.
        layoutView = activity.getLayoutInflater().inflate(R.layout.invitedialog_layout, null);
        fullNameField = (EditText) layoutView.findViewById(R.id.full_name_txt);
        phoneField = (EditText) layoutView.findViewById(R.id.phone_number_txt);
        emailField = (EditText) layoutView.findViewById(R.id.email_txt);
        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Send action is consumed; any other action returns false, so the default
                // editor behaviour still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Pressing Send on the keyboard closes the dialog once the invite goes out.
                    if (sendInvite() && alertDialog != null) alertDialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });
        errorLabel = (TextView) layoutView.findViewById(R.id.errorLabel);
        // Must come after the inflate above, since it finds the spinner in layoutView.
        loadCountryCodes();
        return layoutView;
    }


    /**
     * Returns true once the request has been handed to the session, and false when validation
     * fails (validateInput has already shown a toast then). The result does not depend on anything
     * sendAckRequest reports.
     */
    boolean sendInvite() {
        boolean baccepted = true;
        if (validateInput()) {
            final String xml = buildInviteXml();
            // Passes 32, the same message type as the mtype element, with "INVITE" as the request
            // label.
            LKApp.instance.session.sendAckRequest(xml, 32, "INVITE", true, "");
            LKApp.instance.session.showToast(activity.getString(R.string.invite_send), Toast.LENGTH_LONG);
        } else baccepted = false;
        return baccepted;
    }

    /**
     * Email, name and phone are trimmed and HTML-encoded, so characters such as < and & in user
     * text become entities. channelId is numeric and countryCode comes from the parsed resource
     * list, so both are inserted as they are. An optional field left blank becomes an empty
     * element.
     */
    String buildInviteXml() {
        return "<lkkast><mtype>32</mtype><channelid>" + channelId + "</channelid>" +
                "<emailid>" + TextUtils.htmlEncode(emailField.getText().toString().trim()) + "</emailid>" +
                "<fullname>" + TextUtils.htmlEncode(fullNameField.getText().toString().trim()) + "</fullname>" +
                "<countrycode>" + countryCode + "</countrycode>" +
                "<mobilenumber>" + TextUtils.htmlEncode(phoneField.getText().toString().trim()) + "</mobilenumber></lkkast>";
    }

    /**
     * The checks run in a fixed order, and the first failure shows its toast and returns false.
     * They require a non-empty name with no digits; a phone that is empty or at least 8
     * characters; a country other than row 0 whenever a phone is given; an email that is empty or
     * matches isValidEmail; and at least one of email or phone. For example, name "Ann" with both
     * contacts blank passes the first four checks and fails the last, while name "R2D2" fails at
     * once.
     */
    boolean validateInput() {
        // Hidden at the start of each check; no branch here makes it visible again.
        errorLabel.setVisibility(View.GONE);
        if (fullNameField.getText().toString().trim().isEmpty() ||
                fullNameField.getText().toString().trim().matches(".*\\d+.*")) {
            LKApp.instance.session.showToast(activity.getString(R.string.full_name_error), Toast.LENGTH_SHORT);
            fullNameField.requestFocus();
            return false;
        } else if (phoneField.getText().toString().trim().length() < 8 &&
                phoneField.getText().toString().trim().length() != 0) {
            LKApp.instance.session.showToast(activity.getString(R.string.phone_number_error), Toast.LENGTH_SHORT);
            return false;
        } else if (countrySpinner.getSelectedItemPosition() == 0 &&
                phoneField.getText().toString().trim().length() != 0) {
            ((TextView) countrySpinner.getSelectedView()).setError("");
            LKApp.instance.session.showToast(activity.getString(R.string.toast_selectccode), Toast.LENGTH_SHORT);
            return false;
        } else if (!isValidEmail(emailField.getText().toString().trim()) &&
                emailField.getText().toString().trim().length() != 0) {
            LKApp.instance.session.showToast(activity.getString(R.string.email_error), Toast.LENGTH_SHORT);
            return false;
        } else if (emailField.getText().toString().trim().length() == 0 &&
                phoneField.getText().toString().trim().length() == 0) {
            LKApp.instance.session.showToast(activity.getString(R.string.email_or_phone_error), Toast.LENGTH_SHORT);
            return false;
        } else return true;
    }

    /**
     * Parses each entry of the countrycode string array, which must hold "code=", "phoneCode=" and
     * "name=" parts, into a PhoneContact. It then fills the spinner and preselects the row that
     * matches the network's country.
     */
    public void loadCountryCodes() {
        final Resources res = activity.getResources();
        final List<String> codes = Arrays.asList(res.getStringArray(R.array.countrycode));
        final PhoneContact[] countries = new PhoneContact[codes.size()];
        int ncounter = 0;
        for (String bkt_s : codes) {
            // Replacing "code=" leaves "phoneCode=" alone because its C is upper case. For example
            // "code=in phoneCode=91 name=India" becomes "in 91 India".
            final String bkt = bkt_s.replace("code=", "").trim().replace("phoneCode=", "")
                    .trim().replace("name=", "").trim();
            // The first two space-separated tokens give the code and dial code, here "in" and
            // "91". The name is rebuilt from the raw entry by removing "code=in", then
            // "phoneCode=91", then "name=", which gives "India", so names with several words
            // survive. An entry with fewer than two tokens throws ArrayIndexOutOfBoundsException.
            final String code = bkt.split(" ")[0], dialcode = bkt.split(" ")[1], name = bkt_s.replace("code=" + code, "")
                            .replace("phoneCode=" + dialcode, "").trim().replace("name=", "").trim();
            countries[ncounter] = new PhoneContact(code, dialcode, name);
            ncounter++;
        }
        // Looked up only here, so the spinner stays null until layoutView has been inflated.
        countrySpinner = (Spinner) layoutView.findViewById(R.id.countryCode);
        CountryAdapter countryAdapter = new CountryAdapter(activity,
                android.R.layout.simple_spinner_item, countries);
        countrySpinner.setAdapter(countryAdapter);
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String isoCode = "";
        // On CDMA phones the network lookup is skipped, which leaves isoCode empty so no row is
        // preselected. Otherwise only an exact two-character code is kept, lowercased so it can
        // match.
        if (!(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)) {
            isoCode = manager.getNetworkCountryIso();
            if (isoCode != null && isoCode.length() == 2)
                isoCode = isoCode.toLowerCase();
            else isoCode = "";
        }
        // Compares each PhoneContact's isoCode field with the lower-case two-letter ISO code. When
        // nothing matches, the selection stays at position 0.
        if (!isoCode.isEmpty())
            for (int nwl = 0; nwl < countryAdapter.countries.length; nwl++) {
                if (countryAdapter.countries[nwl].isoCode.equals(isoCode)) {
                    countrySpinner.setSelection(nwl);
                    break;
                }
            }
        // Keeps countryCode in step with the chosen row; buildInviteXml reads it.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countryCode = ((PhoneContact) parent.getItemAtPosition(position)).phoneCode;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Serves the PhoneContact array to the spinner. The closed spinner shows only a dial code,
     * while the drop-down list shows getDisplayNumber. getItem returns the PhoneContact itself, so
     * the selection listener can cast it. Each call builds a new TextView instead of reusing the
     * view passed in.
     */
    class CountryAdapter extends ArrayAdapter {
        public CountryAdapter(Context context, int resource, PhoneContact[] _countries) {
            super(context, resource, _countries);
            this.context = context;
            countries = _countries;
        }

        public PhoneContact[] countries;
        private Context context;

        @Override
        public int getCount() {
            return countries.length;
        }

        public PhoneContact getCountry(int position) {
            return countries[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getCountry(position);
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            TextView tv = new TextView(context);
            tv.setTextColor(Color.BLACK);
            tv.setText(countries[position].getDisplayNumber());
            tv.setTextSize(16);
            tv.setPadding(10, 10, 0, 10);
            return tv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView label = new TextView(context);
            label.setTextColor(Color.BLACK);
            label.setTextSize(17);
            label.setText(countries[position].getDialCode());
            return label;
        }
    }

}
