/*
 * Receives lk.textsearchresult broadcasts and passes the result list to a MessagesListener only
 * when the bundle's searchtxt equals the current query, so replies for older queries are dropped.
 * It registers and unregisters as the single owner of the app's secondaryReceiver slot, using a
 * static registered flag shared across instances.
 */
package com.telbeto.veritak.receivers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.telbeto.veritak.callbacks.MessagesListener;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;

import java.util.ArrayList;

public class TextSearchController {
    DeviceRegistrationRequest settings = LKApp.instance.session;
    public MessagesListener resultSink;
    public static boolean registered = false;
    public String query;
    public View view;
    public ProgressDialog progressDialog;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results arrive nested in a bundle extra named searchresult.
            Bundle b = intent.getBundleExtra("searchresult");
            if (b != null) {
                // query must be set before any broadcast arrives, since equals is called on it. A
                // mismatch leaves the view and dialog untouched.
                if (query.equals(b.getString("searchtxt"))) {
                    ArrayList result = (ArrayList) b.getSerializable("result");
                    resultSink.onMessagesLoaded(result);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

            }

        }
    };

    public void unregister() {
        if (registered) {
            LKApp.instance.unregisterReceiver(receiver);
            registered = false;
            LKApp.instance.secondaryReceiver = null;
        }
    }

    public void register(MessagesListener contactFragment, View v, ProgressDialog pd) {
        this.resultSink = contactFragment;
        this.view = v;
        this.progressDialog = pd;
        // Registering a second controller first unregisters the one in the slot, which clears the
        // static flag so the check below passes.
        if (LKApp.instance.secondaryReceiver != null && LKApp.instance.secondaryReceiver != this) {
            LKApp.instance.secondaryReceiver.unregister();
        }
        if (!registered) {
            IntentFilter filter = new IntentFilter("lk.textsearchresult");
            LKApp.instance.registerReceiver(receiver, filter);
            registered = true;
            LKApp.instance.secondaryReceiver = this;
        }
    }
}
