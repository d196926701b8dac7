/*
 * Shows a non-cancelable dialog that confirms a phone number with a four-character code, which
 * either arrives by SMS or is typed in. show() builds the view and runs a ten-second wait before
 * revealing the code field. It also registers an SMS receiver that fills in the code from the
 * expected message text, and hooks the submit button. submitCode() posts the device id and code to
 * the server. On acceptance it stores the account, marks the session verified and reports success
 * through Callback before dismissing. Every dismissal unregisters the receiver.
 */
package com.telbeto.veritak.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.MobileVerificaionActivity;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.telbeto.veritak.network.request.HttpRequest;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class VerificationDialog implements DialogInterface.OnDismissListener {

	/**
	 * Receives the outcome of the check; the shown code calls it only with true and an empty
	 * error, one second after the server accepts the code.
	 */
	public interface Callback {
		void onResult(boolean success, String error);
	}

	/**
	 * Set by show(); submitCode and the server callbacks use it for strings and requests, so
	 * show() must run before either.
	 */
	ReceiverBaseActivity activity;
	AlertDialog dialog;
	String accountId;
	String phoneNumber;
	String displayName;
	String emailAddress;
	String countryCode;
	/**
	 * codeInput, codeContainer, progressView and dialogView are bound in createView() from the
	 * inflated layout, which show() calls before anything reads them.
	 */
	EditText codeInput;
	View codeContainer;
	View progressView;
	View dialogView;
	Callback callback;

	/**
	 * Handles only the negative button, whose dismiss also triggers onDismiss; the positive
	 * button's click is replaced in show().
	 */
	DialogInterface.OnClickListener	buttonListener	= new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															switch (which) {

																case DialogInterface.BUTTON_NEGATIVE:
																	dialog.dismiss();
																break;

															}
														}
													};

	/**
	 * Scans every PDU of an incoming SMS for the app's verification template and strips the fixed
	 * prefix and suffix to leave the code. For app name A, "Your A verification code is 1234.
	 * Enter this in the A app to enable all of its features." leaves 1234. Any exception while
	 * parsing is swallowed.
	 */
	private BroadcastReceiver		smsReceiver		= new BroadcastReceiver() {

														@Override
														public void onReceive(Context context, Intent intent) {
															Bundle bundle = intent.getExtras();
															if (bundle != null) {
																try {
																	Object pdu[] = (Object[]) bundle.get("pdus");

																	for (int i = 0; i < pdu.length; i++) {
																		SmsMessage sms = SmsMessage
																				.createFromPdu((byte[]) pdu[i]);
																		String msg = sms.getDisplayMessageBody();

																		if (msg.contains("Your "
																				+ LKApp.instance.session.appName
																				+ " verification code is")
																				&& msg.contains("Enter this in the "
																						+ LKApp.instance.session.appName
																						+ " app to enable all of its features.")) {
																			String vCode = msg.replace("Your "
																					+ LKApp.instance.session.appName
																					+ " verification code is ", "")
																					.replace(
																							". Enter this in the "
																									+ LKApp.instance.session.appName
																									+ " app to enable all of its features.",
																							"").trim();

																			codeInput.setText(vCode);

																			// Submits at once only while that activity flag is
																			// false; otherwise the code is just filled in for
																			// the user to submit.
																			if (!MobileVerificaionActivity.isActive)
																				submitCode();
																		}
																	}
																}
																catch (Exception e) {

																}
															}
														}
													};

	public VerificationDialog(String accountId, String number, String name, String email, String cPhone, Callback m) {
		this.accountId = accountId;
		this.phoneNumber = number;
		this.displayName = name;
		this.emailAddress = email;
		this.countryCode = cPhone;
		this.callback = m;
	}

	/**
	 * Hides both buttons for a ten-second wait with a tick each second, then reveals the code
	 * entry and buttons and changes the title.
	 */
	private void startCountdown() {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);

		final ProgressBar	progress	= (ProgressBar) progressView.findViewById(R.id.progressBarToday);
		final TextView		timer		= (TextView) progressView.findViewById(R.id.timer_count);

		new CountDownTimer(10 * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				long diff = millisUntilFinished / 1000;
				// Shows whole seconds left as two digits, e.g. 9400 ms gives 9 and then "09".
				timer.setText(String.format("%02d", diff % 60));
			}

			public void onFinish() {
				timer.setText("00");
				progressView.setVisibility(View.GONE);
				codeContainer.setVisibility(View.VISIBLE);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
				dialog.setTitle(R.string.enter_verification_cod);
			}
		}.start();
	}

	void submitCode() {
		// Only a code of exactly four characters is sent; anything else sets an error on the field
		// and makes no request.
		if (codeInput.getText().toString().length() == 4) {

			RequestParams rp = new RequestParams();

			rp.add("deviceid", LKApp.instance.session.deviceId);
			rp.add("vcode", codeInput.getText().toString());

			HttpRequest hp = new HttpRequest(activity, rp, LKApp.instance.session.urlMobileSendCodeToServer, new RequestCallback() {

				@Override
				public void onProgress(String tag, long downloaded, long total) {
				}

				@Override
				public void onError(String tag, int statusCode, String url, String errString) {
					codeInput.setError(activity.getString(R.string.toast_noserver));
				}

				@Override
				public void onResult(String url, JSONObject result2, String params) {
					// StatusValue 1 means the code was accepted; a missing value defaults to 0 and
					// is treated as a mismatch.
					if (result2.optInt("StatusValue", 0) == 1) {
						LocalDataStore ds = new com.telbeto.veritak.core.LocalDataStore(LKApp.instance);

						// The account is stored locally and the session marked verified before the
						// success view is shown.
						ds.saveAccount(accountId, countryCode, emailAddress, phoneNumber, displayName);

						LKApp.instance.session.onNumberVerified();

						progressView.setVisibility(View.GONE);
						codeContainer.setVisibility(View.GONE);
						dialogView.findViewById(R.id.onfinish).setVisibility(View.VISIBLE);

						// The one-second delay keeps the finish view visible before the callback
						// runs and the dialog closes.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								if (callback != null)
									callback.onResult(true, "");

								dialog.dismiss();
							}
						}, 1000);

						// Background user-data sync runs on a plain thread and is skipped when the
						// app code resource equals the fixed value checked here.
						if (!activity.getString(R.string.config_appcode).equals("LIMEKAST"))
							new Thread(new Runnable() {

								@Override
								public void run() {
									(new LocalDataStore(LKApp.instance)).syncUserData();
								}
							}).start();
					}
					else {
						if (callback != null) {
						}

						codeInput.setError(activity.getString(R.string.toast_vcodenotmatch));
					}
				}
			});
			hp.execute();
		}
		else {
			codeInput.setError(activity.getString(R.string.toast_entervcode));
		}
	}

	public void show(ReceiverBaseActivity activity) {
		this.activity = activity;

		AlertDialog.Builder b = new AlertDialog.Builder(this.activity, R.style.Base_Theme_AppCompat_Light_Dialog);
		b.setView(createView());
		b.setPositiveButton(this.activity.getString(R.string.submit), buttonListener);
		b.setNegativeButton(this.activity.getString(R.string.cancel), buttonListener);
		b.setTitle(R.string.verifing_mobile_number);
		// Not cancelable, so only the negative button or an accepted code closes it.
		b.setCancelable(false);

		dialog = b.create();
		dialog.show();

		// Called after dialog.show() because getButton returns null until the dialog has been
		// shown.
		startCountdown();

		//listen to code
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Priority 1000 ranks this receiver early among ordered SMS receivers; it stays registered
		// until the dialog is dismissed.
		filter.setPriority(1000);
		this.activity.registerScopedReceiver(smsReceiver, filter, false);

		// Replacing the button's View listener after show() stops a click from closing the dialog
		// automatically, so a wrong code or server error leaves it open for another try.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitCode();
			}
		});

		dialog.setOnDismissListener(this);
	}

	View createView() {
		dialogView = activity.getLayoutInflater().inflate(R.layout.verification_code_dialog_layout, null);

		codeContainer = dialogView.findViewById(R.id.codeContainer);
		progressView = dialogView.findViewById(R.id.progress);
		codeInput = (EditText) dialogView.findViewById(R.id.verificationCode);

		return dialogView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Unregisters the SMS receiver registered in show(); this runs for dismissal by the
		// negative button and after success alike.
		activity.unregisterScopedReceiver(smsReceiver, false);
	}

}
