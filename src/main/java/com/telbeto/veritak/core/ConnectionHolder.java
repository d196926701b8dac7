package com.telbeto.veritak.core;

import android.content.Context;

import com.telbeto.veritak.core.database.XmppMessageHandler;

/**
 * The XMPP session of the process: the one concrete XmppMessageHandler, created on first use and
 * held by the service. The connection itself is XmppMessageHandler's static connection.
 */
public class ConnectionHolder extends XmppMessageHandler {

    public static ConnectionHolder instance = null;

    private ConnectionHolder(Context context) {
        super(context);
    }

    public static synchronized ConnectionHolder getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionHolder(context.getApplicationContext());
        }
        return instance;
    }
}
