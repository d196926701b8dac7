package com.telbeto.veritak.views;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;

/**
 * The approval bar of a kast that is waiting for approval (kast_approval_bar, included in the
 * kast page layouts). The page builds it only for kasts whose ApprovalStatus is not 0: 1 waiting,
 * 2 refused. A kast sent to this device for its approval (not its own receipt) that still waits
 * shows Approve and Refuse, which answer the server with mtype 30 (status 1 approve, 2 refuse).
 */
public class KastApprovalPanel {

    public KastApprovalPanel(Activity activity, View view, long kastId) {
        final TextView status = (TextView) view.findViewById(R.id.kab_status);
        final View buttons = view.findViewById(R.id.kab_buttons);
        Cursor c = new LocalDataStore(activity).getKast(kastId);
        int approval = c.getInt(c.getColumnIndexOrThrow("ApprovalStatus"));
        boolean isReceipt = c.getInt(c.getColumnIndexOrThrow("IsApprovalReceipt")) == 1;
        final long serverKastId = c.getLong(c.getColumnIndexOrThrow("KastServerID"));
        final long serverChannelId = c.getLong(c.getColumnIndexOrThrow("KastsChannelServerID"));
        c.close();
        status.setText(activity.getString(approval == 2 ? R.string.kab_refused : R.string.subsc_waiting));
        buttons.setVisibility(approval == 1 && !isReceipt ? View.VISIBLE : View.GONE);
        View.OnClickListener answer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean approve = v.getId() == R.id.kab_approve;
                LKApp.instance.session.sendAckRequest("<lkkast><mtype>30</mtype><deviceid>" + LKApp.instance.session.deviceId
                        + "</deviceid><kastid>" + serverKastId + "</kastid><channelid>" + serverChannelId + "</channelid><status>"
                        + (approve ? 1 : 2) + "</status></lkkast>", 30, "KAST_APPR" + serverKastId, true, "");
                buttons.setVisibility(View.GONE);
                status.setText(approve ? R.string.kab_approved : R.string.kab_refused);
            }
        };
        view.findViewById(R.id.kab_approve).setOnClickListener(answer);
        view.findViewById(R.id.kab_refuse).setOnClickListener(answer);
        view.findViewById(R.id.kast_approval_bar).setVisibility(View.VISIBLE);
    }
}
