/*
 * Builds a diagnostic screen. When created, it fills one text view with a status report and then
 * the log text kept by LocalDataStore. The report combines the network check from
 * DeviceRegistrationRequest with the shared XMPP connection in ConnectionHolder.instance. A button
 * clears the stored log, but the text on screen is set only in onCreate, so it stays until the
 * screen is created again.
 */
package com.telbeto.veritak.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.ConnectionHolder;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LocalDataStore;

public class LogActivity extends ReceiverBaseActivity
{



    /**
     * Returns one line per value, joined with "\n". When the shared connection is null, only the
     * network flag and the word null are printed, e.g. "Last NW Status -false\n XMPPP Connection -
     * null" when the network check gives false.
     */
    public String getStatusReport()
    {
        String text="" ;
        boolean nw=new DeviceRegistrationRequest(this).isNetworkConnected();

        // Each getter below is called only inside this branch, because with a null connection
        // every one of them would throw NullPointerException.
        if (ConnectionHolder.instance.connection!=null)
            text="Last NW Status -"+nw+"\n XMPPP Connection - "+String.valueOf(ConnectionHolder.instance.connection)+
                    "\nXMPP isConnected- "+ConnectionHolder.instance.connection.isConnected()+
                    "\nXMPP logged in user-"+ConnectionHolder.instance.connection.getUser()+
                    "\nXMPP is socket closed-"+ConnectionHolder.instance.connection.isSocketClosed()+
                    "\nXMPP isstream enabled -"+ConnectionHolder.instance.connection.isSmEnabled()+
                    "\nXMPP connected Server -"+ConnectionHolder.instance.connection.getHost()+
                    "\nXMPP connection counter-"+ConnectionHolder.instance.connection.getConnectionCounter()+
                    "\nXMPP connection timeout-"+ConnectionHolder.instance.connection.getPacketReplyTimeout()+
                    "\nXMPP disconnected but is strem possible?-"+ConnectionHolder.instance.connection.isDisconnectedButSmResumptionPossible();


        else
            text="Last NW Status -"+nw+"\n XMPPP Connection - "+ConnectionHolder.instance.connection;


        return text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        ((TextView)findViewById(R.id.log)).setText(getStatusReport()+"\n"+new LocalDataStore(getApplicationContext()).getLog());
        ((Button)findViewById(R.id.logdelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              new LocalDataStore(getApplicationContext()).clearLog();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any action; every other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
