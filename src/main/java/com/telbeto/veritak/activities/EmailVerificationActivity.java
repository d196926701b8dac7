/*
 * Host of EmailVerificationView: registration step D ("FromPending") and the e-mail check a
 * subscription asks for ("fromSubscribe", request 12). The view submits the address, checks the
 * code and saves the verified address; this screen reloads the settings so the session sees it,
 * completes step D and closes.
 */
package com.telbeto.veritak.activities;

import android.os.Bundle;

import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LKStorage;
import com.telbeto.veritak.views.EmailVerificationView;

public class EmailVerificationActivity extends ReceiverBaseActivity implements EmailVerificationView.VerificationCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EmailVerificationView verificationView = new EmailVerificationView(this);
        setContentView(verificationView);
        verificationView.setCallBack(this);
        // Skip is offered only where the server does not demand a verified address.
        verificationView.setCanskip(!LKApp.instance.session.isEmailVerificationMandatory);
    }

    /**
     * Verified, or skipped (false). Either way step D is over; the subscriber re-reads
     * session.isEmailVerified after request 12.
     */
    @Override
    public void onVerificationResult(boolean isVerified) {
        if (isVerified)
            LKApp.instance.session.loadSettingsFromDb();
        if (getIntent().getBooleanExtra("FromPending", false))
            new LKStorage(this).completeStep("D");
        setResult(isVerified ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
