/*
 * Receives lk.specialsearchresult broadcasts and forwards the result list, packed into rows of
 * three, to a GroupsListener. register stores the listener and an optional view, unregisters
 * whichever other controller the app holds as primaryReceiver, and then registers this receiver
 * once. unregister undoes both steps.
 */
package com.telbeto.veritak.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.telbeto.veritak.callbacks.GroupsListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.models.ContactDetails;
import com.telbeto.veritak.models.Triad;

import java.util.ArrayList;

public class SpecialSearchController {
    public GroupsListener listener;
    DeviceRegistrationRequest settings = LKApp.instance.session;
    /**
     * Static, so one flag is shared by every instance. register clears it by unregistering the
     * previous primary controller before testing it.
     */
    public static boolean registered = false;
    public View view;

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                // The type extra selects which of the five onGroupsLoaded arguments carries the
                // result; all the others get empty lists.
                ArrayList<ContactDetails> result = (ArrayList<ContactDetails>) b.getSerializable("result");
                if (view != null) {
                    // The view is hidden for any broadcast with extras, even when the type matches
                    // no case.
                    view.setVisibility(View.GONE);
                }
                int type = b.getInt("type");
                // Type 3 fills the fifth argument, 4 the first, 5 the second, 6 the third and 7
                // the fourth; any other value calls nothing. listener must be set, because it is
                // used without a null check.
                switch (type) {
                    case 3:
                        listener.onGroupsLoaded(toRows(new ArrayList<ContactDetails>()), toRows(new ArrayList<ContactDetails>()), new ArrayList<Triad>(),
                                toRows(new ArrayList<ContactDetails>()), toRows(result));
                        break;
                    case 4:
                        listener.onGroupsLoaded(toRows(result), toRows(new ArrayList<ContactDetails>()), new ArrayList<Triad>(), toRows(new ArrayList<ContactDetails>()),
                                toRows(new ArrayList<ContactDetails>()));
                        break;

                    case 5:
                        listener.onGroupsLoaded(toRows(new ArrayList<ContactDetails>()), toRows(result), new ArrayList<Triad>(), toRows(new ArrayList<ContactDetails>()),
                                toRows(new ArrayList<ContactDetails>()));
                        break;

                    case 6:
                        listener.onGroupsLoaded(toRows(new ArrayList<ContactDetails>()), toRows(new ArrayList<ContactDetails>()), toRows(result),
                                toRows(new ArrayList<ContactDetails>()), toRows(new ArrayList<ContactDetails>()));
                        break;

                    case 7:
                        listener.onGroupsLoaded(toRows(new ArrayList<ContactDetails>()), toRows(new ArrayList<ContactDetails>()), new ArrayList<Triad>(), toRows(result),
                                toRows(new ArrayList<ContactDetails>()));
                        break;
                }
            }

        }
    };

    /**
     * Fills rows left to right with a position counter cycling 1, 2, 3, and starts a new row at 1.
     * For example, five items A to E give [A,B,C] and [D,E,null]. An empty list gives no rows, and
     * a null list throws.
     */
    public ArrayList<Triad> toRows(ArrayList<ContactDetails> list) {
        ArrayList<Triad> rows = new ArrayList<>();
        int size = list.size();
        int pos = 1;
        // Replaced before first use because pos starts at 1; this placeholder is never added to
        // rows.
        Triad row = new Triad(null, null, null);
        for (int i = 0; i < size; i++) {
            switch (pos) {
                case 1:
                    row = new Triad(null, null, null);
                    rows.add(row);
                    row.first = list.get(i);
                    pos++;
                    break;
                case 2:
                    row.second = list.get(i);
                    pos++;
                    break;
                case 3:
                    row.third = list.get(i);
                    pos = 1;
                    break;
            }
        }
        return rows;
    }

    public void unregister() {
        if (registered) {
            LKApp.instance.unregisterReceiver(resultReceiver);
            registered = false;
            LKApp.instance.primaryReceiver = null;
        }
    }

    public void register(GroupsListener contactFragment, View v) {
        this.listener = contactFragment;
        this.view = v;
        // Only one controller owns the app slot at a time.
        if (LKApp.instance.primaryReceiver != null && LKApp.instance.primaryReceiver != this) {
            LKApp.instance.primaryReceiver.unregister();
        }
        // Calling register again on this instance only replaces the listener and view, keeping the
        // existing registration.
        if (!registered) {
            IntentFilter filter = new IntentFilter("lk.specialsearchresult");
            LKApp.instance.registerReceiver(resultReceiver, filter);
            registered = true;
            LKApp.instance.primaryReceiver = this;
        }
    }
}
