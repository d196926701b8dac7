package com.telbeto.veritak.views;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telbeto.veritak.R;

/**
 * The approval bar of a kast that is waiting for approval (kast_approval_bar, included in the
 * kast page layouts). The page builds it only for kasts whose ApprovalStatus is not 0.
 */
public class KastApprovalPanel {

    public KastApprovalPanel(Activity activity, View view, long kastId) {
        ((TextView) view.findViewById(R.id.kab_status)).setText(activity.getString(R.string.subsc_waiting));
        view.findViewById(R.id.kast_approval_bar).setVisibility(View.VISIBLE);
    }
}
