/*
 * Shows one checkbox per subscription filter of a channel, either added straight into a container
 * by addCheckBoxes or served as list rows through getView. The filters are loaded from the local
 * store once, in the constructor. Toggling a box flips that filter's enabled flag, saves it
 * locally and sends a type 37 acknowledged request carrying the channel, group and new status.
 */
package com.telbeto.veritak.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.Subscription;

import java.util.ArrayList;

public class SubscriptionFilterAdapter extends BaseAdapter {

    Context context;
    long channelId;
    LinearLayout container;
    ArrayList<Subscription> subscriptions;

    public SubscriptionFilterAdapter(Context context, long chid, LinearLayout container) {
        this.container = container;
        this.context = context;
        this.channelId = chid;
        this.subscriptions = new LocalDataStore(this.context).getSubscriptionFilters(chid);
    }

    /**
     * Builds a bare checkbox for filter x, not from the row layout, with its checked state set
     * before the listener is attached so setting it sends nothing.
     */
    View createCheckBox(int x) {
        CheckBoxHolder holder = new CheckBoxHolder();
        holder.checkBox = new CheckBox(context);
        holder.checkBox.setText(subscriptions.get(x).name);
        holder.checkBox.setChecked(subscriptions.get(x).enabled);
        holder.checkBox.setOnCheckedChangeListener(new PositionCheckListener(x));
        return holder.checkBox;
    }

    /**
     * Adds one checkbox per filter to the container; with no filters loaded it adds nothing, and
     * calling it twice adds the boxes again.
     */
    public void addCheckBoxes() {
        if (subscriptions == null) return;
        for (int x = 0; x < subscriptions.size(); ++x) {
            container.addView(createCheckBox(x));
        }
    }

    void updateSubscription(int x) {
        new LocalDataStore(context).saveSubscriptionFilter(subscriptions.get(x));
        // Every update for a channel uses the same transaction id, built from its channel id.
        String tran_id = "SUBSCRIPTION_FILTER" + channelId;
        LKApp.instance.session.sendAckRequest(buildSubscriptionXml(x), 37, tran_id, true, "");
    }

    /**
     * Example: an enabled filter with group 4 on channel 9 gives channelid 9, groupid 4 and status
     * 1 inside an lkkast message of mtype 37.
     */
    String buildSubscriptionXml(int x) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<lkkast><mtype>").append(37).append("</mtype>").append
                              ("<deviceid>").append(LKApp.instance.session.deviceId).append("</deviceid>")
                .append("<channelid>").append(channelId).append("</channelid>")
                .append("<groupid>").append(subscriptions.get(x).groupId).append("</groupid>")
                .append("<status>").append(subscriptions.get(x).enabled == true ? 1 : 0).append("</status></lkkast>");
        return stringBuilder.toString();
    }

    @Override
    public int getCount() {
        // Requires the filters to be loaded, as it reads their size directly.
        return subscriptions.size();
    }

    @Override
    public Object getItem(int position) {
        return subscriptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return subscriptions.get(position).groupId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBoxHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.subscription_filter, null);
            holder = new CheckBoxHolder();
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkedTextView);
            holder.checkBox.setOnCheckedChangeListener(null);
            convertView.setTag(holder);
        } else {
            holder = (CheckBoxHolder) convertView.getTag();
        }

        // The old listener is removed before setChecked, so binding a recycled row does not save
        // and send a change for its previous position.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(subscriptions.get(position).name);
        holder.checkBox.setChecked(subscriptions.get(position).enabled);
        holder.checkBox.setOnCheckedChangeListener(new PositionCheckListener(position));

        return convertView;
    }

    private static class CheckBoxHolder {
        private CheckBox checkBox;
    }

    class PositionCheckListener implements CompoundButton.OnCheckedChangeListener {

        int position;

        PositionCheckListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The flag is changed before the save, so the store and the request both carry the new
            // state.
            subscriptions.get(position).enabled = isChecked;
            updateSubscription(position);
        }
    }
}
