/*
 * Lets the user pick a new status for one kast's classification from a single-choice list, then
 * sends the change as an acknowledged request. The constructor loads the states and title from
 * LocalDataStore once. showStatusDialog preselects the current status and shows the list, and the
 * shared buttonListener handles Update and Close. Update sends the request only when an item is
 * selected, and an empty or missing state list shows an error dialog instead.
 */
package com.telbeto.veritak.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Participant;

public class StatusUpdateDialog {

    Activity activity = null;
    long classificationId = 0;
    long kastId = 0;
    String title = "";
    Participant[] entries = null;
    /**
     * Index into entries of the chosen state, or -1 when none is chosen; it is reset on each
     * showStatusDialog call and set by list clicks.
     */
    int selectedIndex = -1;

    public StatusUpdateDialog(Activity activity, long classId, long kastId){
        this.activity = activity;
        this.classificationId = classId;
        this.kastId = kastId;

        LocalDataStore store = new LocalDataStore(this.activity);
        this.entries = store.getClassificationStates(classId);

        this.title = store.getClassificationText(classId);
    }

    void sendStatusUpdate(long statusId){
        // The callback key is per kast, so kast 7 gives ClassificationStatusUpdate7; the 36 passed
        // alongside it matches the mtype in the XML.
        String callbackTemp = "ClassificationStatusUpdate"+this.kastId;
        String kasXml = this.buildStatusUpdateXml(statusId);

        LKApp.instance.session.sendAckRequest(kasXml,36,callbackTemp,true,"");

        LKApp.instance.session.showToast(activity.getString(R.string.kast_status_update_requested),Toast.LENGTH_SHORT);
    }

    boolean hasSelection(){
        boolean result = true;

        // -1 means the current status was not found in entries and the user clicked no item, so a
        // toast is shown and no request is sent.
        if (selectedIndex == -1){
            LKApp.instance.session.showToast(this.activity.getString(R.string.kast_status_update_error),Toast.LENGTH_SHORT);
            result = false;
        }
        return result;
    }

    /**
     * Builds the XML payload for a classification status update request.
     * @param statusId          selected status id
     * @return                  request XML
     */
    String buildStatusUpdateXml(long statusId){

        // Example for kast 7, classification 3 and status 12:
        // <lkkast><mtype>36</mtype><deviceid>…</deviceid><kastid>7</kastid><clsid>3</clsid><stateid>12</stateid></lkkast>,
        // with the session device ID inside deviceid and all values appended as they are.
        StringBuilder xml = new StringBuilder();

        //mtype = 36
        xml.append("<lkkast>");
        xml.append("<mtype>").append(36).append("</mtype>");
        xml.append("<deviceid>").append(LKApp.instance.session.deviceId).append("</deviceid>");
        xml.append("<kastid>").append(kastId).append("</kastid>");
        xml.append("<clsid>").append(classificationId).append("</clsid>");
        xml.append("<stateid>").append(statusId).append("</stateid>");
        xml.append("</lkkast>");

        return xml.toString();

    }

    void showNoClassificationError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.unavailable);
        builder.setMessage(R.string.classification_not_found_error);
        builder.setNegativeButton(R.string.close,null);
        builder.create().show();
    }

    public void showStatusDialog(long currentStatusId){
        String[] items = null;

        if(this.entries == null || this.entries.length ==0){
            showNoClassificationError();
            return;
        }
        else{
            items = new String[this.entries.length];
        }

        // If several entries share currentStatusId, the last one is preselected; with no match, no
        // item is checked.
        this.selectedIndex = -1;

        for(int i=0;i<this.entries.length;i++){
            if(this.entries[i].id == currentStatusId){
                this.selectedIndex = i;
            }
            items[i] = this.entries[i].name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity,R.style.Base_Theme_AppCompat_Light_Dialog);
        builder.setTitle(title);

        builder.setSingleChoiceItems(items, this.selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedIndex = i;
            }
        });

        builder.setPositiveButton(activity.getString(R.string.update),buttonListener);
        builder.setNegativeButton(activity.getString(R.string.close), buttonListener);
        // Not cancelable, so the dialog closes only through Update or Close.
        builder.setCancelable(false);
        builder.create().show();
    }


    /**
     * A field initializer, so it is set before the constructor body runs and is non-null when
     * showStatusDialog attaches it to both buttons.
     */
    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch(i){
                case DialogInterface.BUTTON_POSITIVE:
                    if(hasSelection()){
                        // hasSelection ensures selectedIndex is not -1, and it otherwise only
                        // comes from the loop or a list click, so it is within entries.
                        sendStatusUpdate(entries[selectedIndex].id);
                        dialogInterface.dismiss();
                    }

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialogInterface.dismiss();
                    break;
            }
        }
    };
}
