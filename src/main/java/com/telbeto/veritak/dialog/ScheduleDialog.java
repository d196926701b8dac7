/*
 * Asks whether a kast goes out now or at a chosen later date and time, and reports the choice
 * through a SyncListener. Sending now gives onSynced(true, null), an accepted later time gives
 * onSynced(false, date), and Cancel, Back or an outside tap give onSyncFailed. The constructor
 * stores the object in the static instance, and the nested picker fragments read and overwrite
 * instance.scheduledDate and relabel buttons in instance.dialogView. So show2 must have inflated
 * the view before a picker opens, and a newer ScheduleDialog takes over any picker opened later.
 * The date picker keeps the current hour and minute, and the time picker keeps the date.
 */
package com.telbeto.veritak.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.callbacks.SyncListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduleDialog {

    /**
     * The last dialog constructed; this is the only link the static picker fragments have to the
     * schedule being edited.
     */
    public static ScheduleDialog instance = null;

    /**
     * Picker for the day of the schedule, limited to the range from now to maxDays ahead.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the scheduled date as the default date in the picker
            final SimpleDateFormat year = new SimpleDateFormat("yyyy");
            // Each part is read by formatting scheduledDate in the default time zone. The month is
            // lowered by one because DatePickerDialog counts months from 0, so a March date gives
            // mm = 2.
            final int yy = Integer.parseInt(year.format(instance.scheduledDate).toString());
            final SimpleDateFormat month = new SimpleDateFormat("MM");
            final int mm = Integer.parseInt(month.format(instance.scheduledDate).toString()) - 1;
            final SimpleDateFormat date = new SimpleDateFormat("dd");
            final int dd = Integer.parseInt(date.format(instance.scheduledDate).toString());
            // Create a new instance of DatePickerDialog and return it
            final DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, yy, mm, dd);

            // getDatePicker exists from API level 11, so older devices get a picker with no min or
            // max limit.
            if (Build.VERSION.SDK_INT >= 11) {
                final DatePicker datePicker = dpd.getDatePicker();
                // The minimum is the current moment, so days before today cannot be picked.
                datePicker.setMinDate(System.currentTimeMillis());
                final GregorianCalendar cal = new GregorianCalendar();
                cal.add(Calendar.DATE, instance.maxDays);
                datePicker.setMaxDate(cal.getTimeInMillis());
            }
            return dpd;
        }

        @Override
        public void onDateSet(DatePicker datepicker, int year, int month, int day) {
            // A new calendar starts at the current moment, and set replaces only year, month and
            // day. Hour and minute are then copied from the old schedule, so the seconds and
            // milliseconds are those of now.
            final GregorianCalendar cal = new GregorianCalendar();
            cal.set(year, month, day);
            final SimpleDateFormat hour = new SimpleDateFormat("HH");
            final int hh = Integer.parseInt(hour.format(instance.scheduledDate).toString());
            final SimpleDateFormat minute = new SimpleDateFormat("mm");
            final int mi = Integer.parseInt(minute.format(instance.scheduledDate).toString());
            cal.set(Calendar.HOUR_OF_DAY, hh);
            cal.set(Calendar.MINUTE, mi);
            instance.scheduledDate = new Date(cal.getTimeInMillis());
            final SimpleDateFormat spfdateformat = new SimpleDateFormat("MMM-dd-yyyy");
            final SimpleDateFormat spftimeformat = new SimpleDateFormat("hh:mm a");
            // Both buttons are relabelled from the new value, so the dialog shows the picked day
            // with the kept time.
            instance.scheduledDate = new Date(cal.getTimeInMillis());
            ((Button) instance.dialogView.findViewById(R.id.ksd_dateschon)).setText(spfdateformat.format(instance.scheduledDate));
            ((Button) instance.dialogView.findViewById(R.id.ksd_timeschon)).setText(spftimeformat.format(instance.scheduledDate));
        }
    }

    /**
     * Picker for the time of day; the date part of the schedule is left as it is.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the scheduled time as the default values for the picker
            final SimpleDateFormat hour = new SimpleDateFormat("HH");
            final int hh = Integer.parseInt(hour.format(instance.scheduledDate).toString());
            final SimpleDateFormat minute = new SimpleDateFormat("mm");
            final int mi = Integer.parseInt(minute.format(instance.scheduledDate).toString());
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hh, mi, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker timepicker, int hours, int min) {
            final GregorianCalendar cal = new GregorianCalendar();
            // Starting from the current schedule keeps its date, seconds and milliseconds; only
            // hour and minute change.
            cal.setTime(instance.scheduledDate);
            cal.set(Calendar.HOUR_OF_DAY, hours);
            // Round the minutes down to a quarter hour
            int minute = min;
            // Minutes 0–14 become 0, 15–29 become 15, 30–44 become 30 and 45–59 become 45. For
            // example, 37 becomes 30 and 52 becomes 45.
            if (minute < 45 && minute >= 30) minute = 30;
            else if (minute < 45 && minute >= 15) minute = 15;
            else if (minute < 45) minute = 0;
            else minute = 45;
            cal.set(Calendar.MINUTE, minute);
            final SimpleDateFormat spfdateformat = new SimpleDateFormat("MMM-dd-yyyy");
            final SimpleDateFormat spftimeformat = new SimpleDateFormat("hh:mm a");
            // The labels are refreshed from the stored value, so a rounded minute is shown as it
            // was saved.
            instance.scheduledDate = new Date(cal.getTimeInMillis());
            ((Button) instance.dialogView.findViewById(R.id.ksd_dateschon)).setText(spfdateformat.format(instance.scheduledDate));
            ((Button) instance.dialogView.findViewById(R.id.ksd_timeschon)).setText(spftimeformat.format(instance.scheduledDate));
        }
    }

    /**
     * The time being edited; the pickers write it and the OK handler checks it.
     */
    public Date scheduledDate;
    /**
     * Set from the constructor's scheduleType; the value 3 makes show2 disable the "later" option.
     */
    public int scheduleMode = 0;
    /**
     * True when the caller passed a date. show2 then starts with "later" checked and the date and
     * time buttons enabled.
     */
    public boolean hasInitialDate = false;
    /**
     * Day limit for the date picker's maximum; the OK check uses its own literal 30.
     */
    final int maxDays = 30;
    Context context;
    SyncListener callback;
    android.support.v7.app.AppCompatActivity activity;
    boolean showInfo;
    int kastType, kastSubType;
    public View dialogView;
    /**
     * Taken from the app session when the dialog object is created.
     */
    DeviceRegistrationRequest notifier = LKApp.instance.session;

    /**
     * Registers this object as the shared instance used by the picker fragments. A null scheduled
     * date falls back to the current moment and leaves hasInitialDate false.
     */
    public ScheduleDialog(Context context, boolean showInfo, android.support.v7.app.AppCompatActivity activity, int kastType, int kastSubType
            , SyncListener listener, Date scheduled, int scheduleType) {
        this.context = context;
        this.showInfo = showInfo;
        this.activity = activity;
        this.kastType = kastType;
        this.kastSubType = kastSubType;
        this.callback = listener;
        this.scheduleMode = scheduleType;
        instance = this;
        final Calendar cal = Calendar.getInstance();
        final SimpleDateFormat minute = new SimpleDateFormat("mm");
        if(scheduled!=null) {
            this.scheduledDate = scheduled;
            hasInitialDate = true;
        }
        else this.scheduledDate = new Date(cal.getTimeInMillis());
        int mi = Integer.parseInt(minute.format(this.scheduledDate).toString());
    }

    /**
     * Builds and shows the dialog. It must be called before either picker opens, because the
     * pickers relabel buttons through dialogView.
     */
    public void show2() {
        dialogView = activity.getLayoutInflater().inflate(R.layout.kast_sch_dlg, null);
        final SimpleDateFormat spfdateformat = new SimpleDateFormat("MMM-dd-yyyy");
        final SimpleDateFormat spftimeformat = new SimpleDateFormat("hh:mm a");
        ((Button) dialogView.findViewById(R.id.ksd_dateschon)).setText(spfdateformat.format(this.scheduledDate));
        ((Button) dialogView.findViewById(R.id.ksd_timeschon)).setText(spftimeformat.format(this.scheduledDate));
        // With a date from the caller, the "later" option starts checked and its buttons are
        // enabled. Otherwise the buttons start disabled until "later" is picked.
        if (hasInitialDate){
            final Button bdate = (Button) dialogView.findViewById(R.id.ksd_dateschon);
            bdate.setEnabled(true);
            final Button btime = (Button) dialogView.findViewById(R.id.ksd_timeschon);
            btime.setEnabled(true);
            final RadioButton btld = (RadioButton) dialogView.findViewById(R.id.ksd_kastlater);
            btld.setChecked(true);
        }
        else {
            final Button bdate = (Button) dialogView.findViewById(R.id.ksd_dateschon);
            bdate.setEnabled(false);
            final Button btime = (Button) dialogView.findViewById(R.id.ksd_timeschon);
            btime.setEnabled(false);
        }
        // Turned on here and off again on OK, Cancel and cancel, so every way out of the dialog
        // resets it.
        notifier.setAutoOrientation(activity, true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The info view is hidden first, and shown only when showInfo is set and the kast type is
        // 3, or the type is 0 with subtype 2.
        dialogView.findViewById(R.id.ksd_info).setVisibility(TextView.GONE);
        if (showInfo) {
            if (kastType == 3) dialogView.findViewById(R.id.ksd_info).setVisibility(TextView.VISIBLE);
            else if (kastType == 0 && kastSubType == 2)
                dialogView.findViewById(R.id.ksd_info).setVisibility(TextView.VISIBLE);
        }
        final RadioGroup rgroup = ((RadioGroup) dialogView.findViewById(R.id.ksd_rgroup));
        // "Now" disables the date and time buttons, and any other choice enables them.
        rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.ksd_kastnow) {
                    ((Button) dialogView.findViewById(R.id.ksd_dateschon)).setEnabled(false);
                    ((Button) dialogView.findViewById(R.id.ksd_timeschon)).setEnabled(false);

                } else {
                    ((Button) dialogView.findViewById(R.id.ksd_dateschon)).setEnabled(true);
                    ((Button) dialogView.findViewById(R.id.ksd_timeschon)).setEnabled(true);
                }
            }
        });
        // In schedule mode 3 only sending now is offered.
        if (this.scheduleMode == 3) dialogView.findViewById(R.id.ksd_kastlater).setEnabled(false);
        ((Button) dialogView.findViewById(R.id.ksd_dateschon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePickerFragment newFragment = new DatePickerFragment();
                // Each press creates a new fragment, which reads and writes through the static
                // instance rather than this object directly.
                newFragment.show(activity.getSupportFragmentManager(), "datePicker");
            }
        });
        ((Button) dialogView.findViewById(R.id.ksd_timeschon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.show(activity.getSupportFragmentManager(), "timePicker");
            }
        });
        builder.setView(dialogView);
        builder.setTitle("Kast schedule");
        // OK checks in order. "Now" reports true with no date. A schedule earlier than the moment
        // of the press shows a toast and reports nothing, and so does one more than 30 days past
        // the press. Otherwise the date is reported. The limit is measured to the current time of
        // day, so after a press at 10:00, 11:00 on the 30th day ahead is rejected.
        builder.setPositiveButton(R.string.pwd_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                notifier.setAutoOrientation(activity, false);
                if (((RadioGroup) dialogView.findViewById(R.id.ksd_rgroup)).getCheckedRadioButtonId() == R.id.ksd_kastnow) {
                    callback.onSynced(true, null);
                } else if (scheduledDate.before(new Date())) {
                    notifier.showToast(context.getString(R.string.toast_kasschdategrater), Toast.LENGTH_SHORT);
                } else {
                    // calculate a 30 day date maximum //
                    final GregorianCalendar cal = new GregorianCalendar();
                    cal.add(Calendar.DATE, 30);
                    if (scheduledDate.after(cal.getTime())) {
                        notifier.showToast(context.getString(R.string.toast_kasschdateless) + " 30 " + context.getString(R.string.days), Toast.LENGTH_SHORT);
                    } else callback.onSynced(false, scheduledDate);
                }
            }
        });
        // Cancel resets orientation and reports onSyncFailed, the same as a cancel.
        builder.setNegativeButton(R.string.pwd_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                notifier.setAutoOrientation(activity, false);
                callback.onSyncFailed();
            }
        });
        builder.setCancelable(true);
        // Back or an outside tap also reports onSyncFailed.
        builder.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                notifier.setAutoOrientation(activity, false);
                callback.onSyncFailed();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
