/*
 * Steps a user through mobile, location and email verification for an activity or one of its
 * fragments. startVerification opens the first step that is needed: a mobile-number dialog built
 * around VerificationView, the MapDialogActivity screen (request code 10) or the
 * EmailVerificationActivity screen (request code 12). VerificationView reports back through
 * onToggle, which closes the dialog. Once the session shows the mobile number verified, onToggle
 * opens the map step or tells the callback. The results of the two screens go to the activity or
 * the fragment that started them, depending on which constructor was used.
 */
package com.telbeto.veritak.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.EmailVerificationActivity;
import com.telbeto.veritak.activities.MapDialogActivity;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.callbacks.ToggleListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.views.VerificationView;

public class VerificationDialog implements ToggleListener {
	public ReceiverBaseActivity activity;
	public boolean needsMobile, needsLocation, needsEmail;
	/**
	 * When true, startActivityForResult goes through fragment, so the result reaches that
	 * fragment's onActivityResult.
	 */
	boolean usesFragment = false;
	public ToggleListener callback;
	public android.support.v4.app.Fragment fragment;
	View dialogView;
	AlertDialog dialog;
	public DeviceRegistrationRequest settings = LKApp.instance.session;

	public VerificationDialog(ReceiverBaseActivity activity, boolean needsMobile, boolean needsLocation, boolean needsEmail, ToggleListener callback) {
		this.activity = activity;
		this.needsMobile = needsMobile;
		this.needsLocation = needsLocation;
		this.callback = callback;
		this.needsEmail = needsEmail;
		usesFragment = false;
	}
	
	public VerificationDialog(ReceiverBaseActivity activity, boolean needsMobile, boolean needsLocation, boolean needsEmail, ToggleListener callback, android.support.v4.app.Fragment fragment) {
		this.activity = activity;
		this.needsMobile = needsMobile;
		this.needsLocation = needsLocation;
		this.callback = callback;
		this.fragment = fragment;
		this.needsEmail = needsEmail;
		usesFragment = true;
	}
	
	public void startVerification() {
		// Only the first needed step starts here. Later steps follow only through onToggle, which
		// chains mobile to location but not to email.
		if (needsMobile) {
			showMobileDialog();
		} else if (needsLocation) {
			openMapVerification();
		} else if (needsEmail) {
			openEmailVerification();
		}
	}
	
	public void showMobileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		dialogView = activity.getLayoutInflater().inflate(R.layout.mobile_verification, null);
		
		// VerificationView receives this object, whose onToggle handles the outcome of the mobile
		// step.
		VerificationView verifyView = new VerificationView(activity, dialogView, this);
		verifyView.setupViews();

		builder.setView(dialogView);
		builder.setTitle("Mobile No. Verification");

		builder.setPositiveButton(R.string.pwd_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

			}
		});

		builder.setNegativeButton(R.string.pwd_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

			}
		});

		// Back presses and outside touches do not close the dialog. The cancel button still does,
		// because AlertDialog buttons dismiss it by default.
		builder.setCancelable(false);

		// Remember, create doesn't show the dialog
		dialog = builder.create();

		dialog.show();
		// getButton returns null before show, so the positive button can only be hidden
		// afterwards. The dialog then closes through onToggle or cancel.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
	}

	@Override
	public void onToggle(boolean value) {
		if (value) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		

			// The session flag decides, not value alone: with value true but mobile unverified,
			// nothing further happens after the dismiss.
			if (this.settings.isMobileVerified == 1) {
				if (needsMobile) {
					if (needsLocation) {
						openMapVerification();
					} else {
						// Reached only when no location step is needed. The email step is not
						// started from here.
						callback.onToggle(value);
					}
				}
			}
		}
		
	}

	public void openMapVerification() {
		Intent intent = new Intent(activity, MapDialogActivity.class);
		if (usesFragment) {
			// Request code 10 lets the caller's onActivityResult tell the map result apart from
			// the email one, which uses 12.
			fragment.startActivityForResult(intent, 10);
		} else {
			activity.startActivityForResult(intent, 10);
		}
	}
	
	public void openEmailVerification() {
		Intent intent = new Intent(activity, EmailVerificationActivity.class);
		intent.putExtra("fromSubscribe", true);
		if (usesFragment) {
			fragment.startActivityForResult(intent, 12);
		} else {
			activity.startActivityForResult(intent, 12);
		}
	}
	
	
	
}
