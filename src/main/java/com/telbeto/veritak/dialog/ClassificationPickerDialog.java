/*
 * Shows a two-spinner dialog for picking a classification group for the given class ID and one of
 * that group's statuses, and reports the choice through ClassificationCallback. show inflates a
 * fresh view and fills the classification spinner from LocalDataStore. Picking a group fills the
 * status spinner with that group's members. The positive button calls submitSelection, which reads
 * both spinners and calls onSelected, while cancelling calls onCancelled. When the store has no
 * classifications, show skips the dialog and calls onSelected(0, 0) straight away.
 */
package com.telbeto.veritak.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.telbeto.veritak.R;
import com.telbeto.veritak.adapters.ItemSpinnerAdapter;
import com.telbeto.veritak.adapters.OptionSpinnerAdapter;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Group;
import com.telbeto.veritak.models.Participant;

public class ClassificationPickerDialog {

    /**
     * Current dialog view; every spinner lookup goes through it, so it must be the view of the
     * dialog being shown.
     */
    View view = null;
    long classId = 0;
    Activity activity = null;
    /**
     * May be null; notifySelected and the cancel listener both check for null before calling it.
     */
    ClassificationCallback callback = null;

    public ClassificationPickerDialog(Activity activity, long classId, ClassificationCallback callback){
        this.activity = activity;
        this.classId = classId;
        this.callback = callback;

        // The view is inflated up front; show inflates a fresh one for each dialog.
        this.inflateView();
    }

    View inflateView(){
        this.view = this.activity.getLayoutInflater().inflate(R.layout.composekastclassificationdialog_layout,null);

        return this.view;
    }

    void notifySelected(long classId, long statusId){
        if(this.callback != null){
            this.callback.onSelected(classId,statusId);
        }
    }

    /**
     * Replaces the status adapter with the given group's members and selects the first one, so
     * switching groups resets the status choice.
     */
    void populateStatusSpinner(Participant[] states){
        Spinner statusSpinner = (Spinner)this.view.findViewById(R.id.status_spinner);
        statusSpinner.setAdapter(new OptionSpinnerAdapter(this.activity,states));
        statusSpinner.setSelection(0);
        statusSpinner.setEnabled(true);
    }

    /**
     * Returns false without touching the spinners when the store gives null or an empty array.
     * Otherwise it sets the adapter and the listener that fills the status spinner.
     */
    boolean populateClassificationSpinner(){
        boolean success = false;
        LocalDataStore store = new LocalDataStore(this.activity);
        Group[] classificationGroups = store.getClassifications(classId);

        if(classificationGroups != null && classificationGroups.length !=0){
            success = true;
        }
        else{
            return false;
        }

        ItemSpinnerAdapter classificationsAdapter = new ItemSpinnerAdapter(this.activity,classificationGroups);
        Spinner classificationSpinner = (Spinner)view.findViewById(R.id.classification_spinner);
        classificationSpinner.setAdapter(classificationsAdapter);
        classificationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Items in this spinner are Group objects from the adapter, and their members
                // array becomes the status options.
                Group selectedClassification = (Group)adapterView.getItemAtPosition(i);
                Participant[] statuses = selectedClassification.members;
                populateStatusSpinner(statuses);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                //Do Nothing
            }
        });

        return success;
    }

    public void show(){

        // A fresh view per dialog, since a view can only have one parent.
        this.inflateView();
        if(!populateClassificationSpinner()){
            // With no classifications there is nothing to choose, so the caller gets IDs 0 and 0
            // instead of a dialog.
            notifySelected(0,0);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

            builder.setTitle(R.string.kast_clasification_titile);
            builder.setView(view);
            // A button listener set through the builder always dismisses the dialog. Setting the
            // listener on the button after show lets the handler keep the dialog open instead, and
            // getButton only returns the button once the dialog is shown, so this order is
            // required.
            builder.setPositiveButton(this.activity.getString(R.string.next_txt),null);
            final AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // submitSelection returns false when no status is selected, so the dialog
                    // stays open in that case.
                    if(submitSelection()){
                        dialog.dismiss();
                    }
                }
            });

            // Runs when the dialog is cancelled, such as by the back key; the dismiss after a
            // valid submit does not trigger it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (callback != null) {
                        callback.onCancelled();
                    }
                }
            });


    }

    boolean submitSelection(){
        Spinner classficationSpinner = (Spinner)view.findViewById(R.id.classification_spinner);
        Group selectedClassification = (Group)classficationSpinner.getSelectedItem();
        // The classification spinner has a selection here, because show only opens the dialog when
        // the group array is non-empty.
        long classificationId = selectedClassification.id;

        Spinner statusSpinner = (Spinner)view.findViewById(R.id.status_spinner);
        int statusIndex = statusSpinner.getSelectedItemPosition();
        // The status index is looked up in the selected group's members, the same array that
        // filled the status spinner; an empty member list gives index -1, so nothing is selected.
        if(statusIndex < 0){
            return false;
        }
        Participant status = selectedClassification.members[statusIndex];
        long statusId = status.id;

        // Example: selecting group 5 with a status at index 1 whose id is 12 gives onSelected(5,
        // 12).
        this.notifySelected(classificationId,statusId);

        return true;
    }

    public interface ClassificationCallback{
        void onSelected(long classId, long statusId);
        void onCancelled();
    }
}
