/*
 * Shows the subscriptions stored for one channel as a checklist and applies each tick at once. The
 * in-memory flag changes, the record is saved through LocalDataStore, and a type 37 message
 * carrying the device, channel, group and new status goes to the session. The list is loaded only
 * once, in the constructor.
 */
package com.telbeto.veritak.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Subscription;

import java.util.ArrayList;

public class SubscriptionDialog {
    Context context;
    long channelId = 0;
    ArrayList<Subscription> subscriptions;
    String title;

    public SubscriptionDialog(Context context, long channelId, String title) {
        this.context = context;
        this.channelId = channelId;
        this.title = title;
        // A null or empty title falls back to the string resource.
        if(title==null || title.isEmpty()) this.title = context.getString(R.string.subscription_title);
        subscriptions = new LocalDataStore(context).getSubscriptions(channelId);
    }


    /**
     * Runs for both ticking and unticking, and saves whatever enabled value the click listener has
     * just set.
     */
    void unsubscribe(int groupPosition) {
        new LocalDataStore(context).updateSubscription(subscriptions.get(groupPosition));
        // The request label is built from the channel id, so channel 12 gives
        // "SUBSCRIPTION_FILTER12".
        final String rqe = "SUBSCRIPTION_FILTER" + channelId;
        LKApp.instance.session.sendAckRequest(buildUpdateXml(groupPosition), 37, rqe, true, "");
    }

    /**
     * Shows nothing when the list is null or empty, and near is then never called. The dialog
     * cannot be cancelled, so it closes through the OK button.
     */
    public void showDialog(DialogInterface.OnClickListener near) {
        if (subscriptions != null && !subscriptions.isEmpty()) {
            final String[] cList = new String[subscriptions.size()];
            final boolean[] check = new boolean[subscriptions.size()];
            int count = 0;
            for (final Subscription sbt : subscriptions) {
                check[count] = sbt.enabled;
                cList[count] = sbt.name;
                count++;
            }
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog);
            builder.setTitle(title);
            builder.setMultiChoiceItems(cList, check, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    subscriptions.get(which).enabled = isChecked;
                    unsubscribe(which);
                }
            });
            builder.setPositiveButton(R.string.nw_ok, near);
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * Status is 1 for enabled and 0 for disabled; groupId comes from the row at position.
     */
    String buildUpdateXml(int position) {
        final StringBuilder strb = new StringBuilder();
        strb.append("<lkkast>").append("<mtype>").append(37).append("</mtype><deviceid>")
                .append(LKApp.instance.session.deviceId).append("</deviceid><channelid>").append(channelId)
                .append("</channelid><groupid>").append(subscriptions.get(position).groupId).append("</groupid>");
        strb.append("<status>");
        strb.append(subscriptions.get(position).enabled ? 1 : 0);
        strb.append("</status></lkkast>");
        return strb.toString();
    }
}
