/*
 * Blocks use of the app while device registration is unusable. If launched with
 * "isMultipleDeviceBlock", it shows a block dialog whose OK clears the "device_blocked" preference
 * and restarts the app. Otherwise it shows an approval dialog chosen by the shared device
 * request's registrationStatus. A receiver for "LK.DEVICE.APPROVAL.UPDATE" swaps in a fresh dialog
 * when regstatus is 4, and finishes the activity after reloading the stored registration when regstatus is 1
 * or 2.
 */
package com.telbeto.veritak.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.AlertDialog;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.LKApp;

public class PendingActivity extends ReceiverBaseActivity {

    /**
     * Kept so a later status broadcast can dismiss the dialog on screen before showing a new one.
     */
    AlertDialog statusDialog;
    boolean isMultipleBlock;

    /**
     * A missing "regstatus" reads as 0 and matches neither branch, so it is ignored. The new
     * dialog reads registrationStatus from the device request, not from this intent.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int regStatus = intent.getIntExtra("regstatus", 0);

            if(regStatus == 4){
                if(statusDialog != null){
                    if(statusDialog.isShowing()){
                        statusDialog.dismiss();
                    }
                }

                showApprovalDialog();
            }
            else if((intent.getIntExtra("regstatus", 0) == 1) || (intent.getIntExtra("regstatus", 0) == 2)){
                LKApp.instance.session.loadSettingsFromDb();
                // Stops listening before finishing so no further updates arrive while the activity
                // closes.
                unregisterScopedReceiver(statusReceiver, true);

                finish();
            }
        }
    };

    /**
     * Status 4 shows the rejection text. Status 6 resets stored data, disables the device and
     * shows the restricted title. Status 7 shows the server's deviceRegStatusMsg. Any other
     * status resets, disables and shows the pending-approval text.
     */
    private void showApprovalDialog(){

        AlertDialog.Builder statBuilder = new AlertDialog.Builder(this);
        statBuilder.setCancelable(false);

        if(LKApp.instance.session.deviceRegistrationStatus == 4){
            statBuilder.setTitle(R.string.pending_device_approval_rejected_txt_Title);
            statBuilder.setMessage(R.string.pending_device_approval_rejected_txt);
        }
        else if(LKApp.instance.session.deviceRegistrationStatus == 6){
            LKApp.instance.session.resetStoredData();
            LKApp.instance.session.disableDevice();
            
            statBuilder.setTitle(R.string.device_usage_restricted_txt_Title);
            statBuilder.setMessage(R.string.pending_device_approval_txt);
        }
        else if(LKApp.instance.session.deviceRegistrationStatus == 7){
            statBuilder.setTitle("Alert!!");
            statBuilder.setMessage(LKApp.instance.session.deviceRegStatusMsg);
        }
        else{
            LKApp.instance.session.resetStoredData();
            LKApp.instance.session.disableDevice();

            statBuilder.setTitle(R.string.pending_device_approval_txt_Title);
            statBuilder.setMessage(R.string.pending_device_approval_txt);
        }

        // Only status 7 offers Restart; every other status offers Close, which just finishes this
        // activity.
        if(LKApp.instance.session.deviceRegistrationStatus == 7){
            statBuilder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                
                	// Services are shut down, the app's launch activity is started, and then
                	// System.exit(0) ends the current process.
                	LKApp.instance.session.stopLimeKastService(); LKApp.instance.stopSyncManager();
                	
                	Intent startIntent = LKApp.instance.getPackageManager().getLaunchIntentForPackage(LKApp.instance.getPackageName());
                	ComponentName cName = startIntent.getComponent();
                	Intent mainIntent = Intent.makeRestartActivityTask(cName);
                	
                	LKApp.instance.startActivity(mainIntent);
                	System.exit(0);
                }
            });
        }
        else{
            statBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        // Older platforms get a color-inverted copy of the alert icon
        if (Build.VERSION.SDK_INT < 11) {
            Drawable d = ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert).mutate();
            d.setColorFilter(new ColorMatrixColorFilter(new float[] {
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0 }));
            statBuilder.setIcon(d);
        }
        else {
            statBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        }

        // The built dialog is stored so the receiver can find and dismiss it.
        statusDialog = statBuilder.create();
        statusDialog.show();
    }

    private void showBlockedDialog(){
        String blockMsg = "";
        // A server-supplied "block_info" text wins; when it is empty, the block_info string
        // resource is used.
        String blockInfo = LKApp.preferences.getString("block_info", "");

        if(blockInfo.isEmpty()){
            blockMsg = getString(R.string.block_info);
        }
        else{
            blockMsg = blockInfo;
        }

        AlertDialog.Builder blockBuilder = new AlertDialog.Builder(this);
        blockBuilder.setCancelable(false);
        blockBuilder.setTitle("Alert!!!");
        blockBuilder.setMessage(blockMsg);

        // Older platforms get a color-inverted copy of the alert icon
        if (Build.VERSION.SDK_INT < 11) {
            Drawable d = ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert).mutate();
            d.setColorFilter(new ColorMatrixColorFilter(new float[] {
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0 }));
            blockBuilder.setIcon(d);
        }
        else {
            blockBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        }

        blockBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LKApp.instance.session.stopLimeKastService(); LKApp.instance.stopSyncManager();

                // The preferences are fetched again before editing. commit writes synchronously,
                // so the cleared flag is saved before System.exit below ends the process.
                LKApp.preferences = getSharedPreferences(LKApp.prefName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = LKApp.preferences.edit();

                editor.putBoolean("device_blocked",false);
                editor.commit();

                Intent startIntent = LKApp.instance.getPackageManager().getLaunchIntentForPackage(LKApp.instance.getPackageName());
                ComponentName cName = startIntent.getComponent();
                Intent mainIntent = Intent.makeRestartActivityTask(cName);

                LKApp.instance.startActivity(mainIntent);
                System.exit(0);
            }
        });

        blockBuilder.create().show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending);
        registerScopedReceiver(statusReceiver, new IntentFilter("LK.DEVICE.APPROVAL.UPDATE"),true );
        // Defaults to false, so a plain launch shows the approval dialog.
        isMultipleBlock = getIntent().getBooleanExtra("isMultipleDeviceBlock", false);

        if(isMultipleBlock){
            showBlockedDialog();
        }
        else{
            showApprovalDialog();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterScopedReceiver(statusReceiver, true);
    }
}
