/*
 * Keeps an XMPP connection alive from a sticky Android background service and reacts to network
 * loss. onStartCommand builds the DeviceRegistrationRequest, starts a background connect thread,
 * and registers two receivers: one for system connectivity changes and one for "LKLostInternet"
 * broadcasts. It also schedules a daily alarm, updates LocalDataStore, checks location providers
 * and takes a partial wake lock. The connectivity receiver reconnects when the network comes back
 * after being down. The lost-internet receiver waits 30 seconds, pings the server and rebuilds the
 * connection when the ping fails. Static flags here, ConnectionHolder's static fields and
 * LKApp.networkState are shared by the main thread, the Timer thread and the connect threads.
 */
package com.telbeto.veritak.core.database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.telbeto.veritak.R;
import com.telbeto.veritak.core.ConnectionHolder;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.receivers.LKKastAutoDelete;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.ping.PingManager;

public abstract class ConnectionService extends Service {

    public static boolean isRunning = false;
    /**
     * Set by onStartCommand; startLimeKastService reads it to skip starting LimeKastService when a
     * start command has already arrived.
     */
    public static boolean isStarted = false;
    /**
     * Guards the lost-internet path so only one 30-second timer is pending at a time; every branch
     * of the timer task clears it again.
     */
    public static boolean isReconnecting = false;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service exists.
     */
    public static ConnectionService instance = null;

    /**
     * Assigned on a connect thread, not on the main thread.
     */
    public ConnectionHolder xmppSession;
    /**
     * Recreated on each onStartCommand; the receivers, connectInBackground and onTaskRemoved read
     * it, so they rely on a start command having run first.
     */
    public DeviceRegistrationRequest connectionPrefs;

    private PowerManager.WakeLock wakeLock;


    private void acquireWakeLock()
    {
        final PowerManager pm=(PowerManager)getSystemService(ConnectionService.POWER_SERVICE);

        // Partial wake lock keeps the CPU running with the screen off. onStartCommand calls this
        // on every start, and a lock that is already held is kept instead of being replaced.
        if (wakeLock != null && wakeLock.isHeld())
        {
            return;
        }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gps_service");
        wakeLock.acquire();
    }

    /**
     * Called from onDestroy; the isHeld check avoids releasing a lock that is no longer held,
     * which PowerManager rejects with an exception.
     */
    private void releaseWakeLock()
    {
        if(wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }


    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleConnectivityChange(context, intent);
        }

        // LKApp.networkState works as a 0/1 flag, and a connect runs only on the 0 to 1
        // transition. Example: a loss sets 0, the next connected broadcast calls connectXmpp and
        // sets 1, and a later connected broadcast sees 1 and leaves the connection alone.
        private void handleConnectivityChange(Context context, Intent intent)
        {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                ConnectivityManager cm =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                if (activeNetwork!=null)
                {
                    if (activeNetwork.isConnectedOrConnecting())
                    {
                        if(LKApp.networkState == 0)
                        {
                            connectXmpp();
                        }
                        LKApp.networkState = 1;
                    }
                    else
                    {
                        LKApp.networkState = 0;
                    }
                }
                else
                {
                    LKApp.networkState = 0;

                }


            }
        }
    };


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is start-only, so any bind request throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        instance = this;
        LimeKastService.isRunning=true;
        super.onCreate();
        // onCreate runs on the main thread, so the runnable runs on the main looper about 5000 ms
        // later. By then onStartCommand has usually set isStarted, and nothing is started.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLimeKastService();
            }
        }, 5000);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
        instance = null;
        // Disconnects only a live connection; the static reference itself is left in place.
        if (ConnectionHolder.connection != null)
        {
            if (ConnectionHolder.connection.isConnected())
            {
                ConnectionHolder.connection.disconnect();
            }
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when no start command ran. The exception is swallowed here.
        try
        {
            unregisterReceiver(connectivityReceiver);
            unregisterReceiver(lostInternetReceiver);
        }
        catch(Exception ignored)
        {

        }

        LimeKastService.isRunning=false;


        releaseWakeLock();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The connection is torn down only when one exists and a stored session is present; the
        // restart broadcast below is sent in every case.
        if (ConnectionHolder.connection != null)
        {
            if (connectionPrefs.hasStoredSession())
            {
                ConnectionHolder.connection.disconnect();
                try
                {
                    unregisterReceiver(connectivityReceiver);
                    unregisterReceiver(lostInternetReceiver);
                }
                catch(Exception ignored)
                {

                }

                LimeKastService.isRunning=false;
            }
        }


        sendRestartBroadcast();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        isStarted = true;

        // Must be assigned before connectInBackground, because the connect thread reads it.
        connectionPrefs = new DeviceRegistrationRequest(getApplicationContext());
        connectInBackground();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);

        IntentFilter lkLostInternetFilter = new IntentFilter("LKLostInternet");
        registerReceiver(lostInternetReceiver, lkLostInternetFilter);

        scheduleAutoDelete();
        // Marks state 2 on each start; the lost-internet receiver later writes 1.
        new LocalDataStore(LKApp.instance).setConnectionState(2);
        new LocalDataStore(LKApp.instance).restoreSettings();
        new LocalDataStore(LKApp.instance).refreshSettings();

        checkLocationProviders();


        acquireWakeLock();


        // The incoming intent is never read, so a sticky restart with a null intent takes the same
        // path.
        return START_STICKY;
    }



    private BroadcastReceiver lostInternetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is written on every broadcast, even while a reconnect is pending; only the
            // first broadcast starts a timer.
            new LocalDataStore(LKApp.instance).setConnectionState(1);
            if (!isReconnecting)
            {
                handleLostInternet(context);
            }
        }

        // After 30 seconds, pings the server and reconnects when the connection is gone
        public void handleLostInternet(Context context)
        {

            isReconnecting = true;
            final TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Without a stored session there is nothing to reconnect, so the flag is
                    // cleared and the one-shot task is cancelled.
                    if(!connectionPrefs.hasStoredSession())
                    {
                        isReconnecting = false;
                        cancel();
                    }
                    else
                    {
                        if (ConnectionHolder.connection != null)
                        {
                                PingManager pm = PingManager.getInstanceFor(ConnectionHolder.connection);
                                try
                                {
                                    // pingFailureMuted stays true while pingMyServer blocks, and both
                                    // ping outcomes reset it. Any other exception type thrown here
                                    // leaves pingFailureMuted and isReconnecting set, which blocks later
                                    // lost-internet handling.
                                    ConnectionHolder.pingFailureMuted = true;
                                    boolean isValid = pm.pingMyServer();
                                    if (isValid)
                                    {
                                        isReconnecting = false;
                                        ConnectionHolder.pingFailureMuted = false;
                                        connectXmpp();
                                        cancel();
                                    }
                                    else
                                    {
                                        // A failed ping is treated as a dead link: the connection
                                        // is dropped and a fresh one is built on a new thread.
                                        ConnectionHolder.connection.disconnect();
                                        ConnectionHolder.connection = null;
                                        isReconnecting = false;
                                        ConnectionHolder.pingFailureMuted = false;
                                        connectInBackground();
                                    }
                                }
                                catch(SmackException.NotConnectedException ex)
                                {
                                    ConnectionHolder.connection.disconnect();
                                    ConnectionHolder.connection = null;
                                    isReconnecting = false;
                                    ConnectionHolder.pingFailureMuted = false;
                                    connectInBackground();

                                }
                        }
                        else
                        {
                            // With no connection at all there is nothing to ping, so connectXmpp
                            // builds one directly.
                            try
                            {
                                connectXmpp();
                                isReconnecting = false;
                            }
                            catch(Exception e)
                            {
                                isReconnecting = false;
                            }
                        }
                    }
                }
            };

            // A new Timer is created for each loss. The task runs once on the Timer's own thread
            // after 30000 ms, so the blocking ping stays off the main thread.
            Timer t = new Timer();
            t.schedule(task, 30000);

        }
    };





    /**
     * Any existing connection is disconnected and cleared first. The null check that follows
     * therefore holds, and each call starts connectInBackground and returns true.
     */
    public boolean connectXmpp()
    {
        boolean isConnecting = true;
        if (ConnectionHolder.connection != null)
        {
            ConnectionHolder.connection.disconnect();
            ConnectionHolder.connection = null;
        }

        if (ConnectionHolder.connection == null)
        {
            connectInBackground();
        }
        else
        {
            if (!ConnectionHolder.connection.isConnected())
            {
                connectInBackground();
            }
            else
            {
                if (ConnectionHolder.connection.isDisconnectedButSmResumptionPossible())
                {
                    ConnectionHolder.connection.setUseStreamManagementResumption(true);
                    ConnectionHolder.connection.setUseStreamManagement(true);
                    try
                    {
                        ConnectionHolder.connection.connect();
                    }
                    catch(Exception ignored)
                    {

                    }
                }
                isConnecting = false;
            }
        }

        return isConnecting;
    }


    /**
     * Sync is stopped when both GPS and network providers are off. With a provider on, it starts
     * only if tracking is enabled; otherwise the current state is left unchanged.
     */
    public void checkLocationProviders()
    {
        LocationManager lkManager = (LocationManager)LKApp.instance.getSystemService(Context.LOCATION_SERVICE);

        if (!lkManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lkManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            LKApp.instance.stopSyncManager();
        }
        else
        {
            if(new LocalDataStore(LKApp.instance).isTrackingEnabled())
            {
                LKApp.instance.startSyncManager();
            }
        }
    }

    /**
     * Each call spawns its own thread. Without a stored session nothing happens, and connect
     * failures are swallowed, so recovery depends on the two receivers.
     */
    public void connectInBackground() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if (connectionPrefs.hasStoredSession())
                    {
                        xmppSession = ConnectionHolder.getInstance(getApplicationContext());

                        xmppSession.connect();
                    }
                }
                catch(Exception ignored)
                {
                }
            }
        });
        t.start();
    }



    /**
     * Reached only through the delayed runnable posted in onCreate.
     */
    void startLimeKastService()
    {
        if (!isStarted)
        {
            startService(new Intent(getApplicationContext(), LimeKastService.class));
        }
    }

    public void sendRestartBroadcast()
    {
        // The action string comes from a resource, so the receiver that restarts the service must
        // listen for that same value.
        Intent restartBroadcast = new Intent(getResources().getString(R.string.config_restartsrvintent));
        sendBroadcast(restartBroadcast);

    }

    public void scheduleAutoDelete()
    {
        Intent intent = new Intent(this, LKKastAutoDelete.class);
        // Request code 7 with the same intent yields the same PendingIntent, so cancel below
        // removes an alarm left by an earlier start before it is set again.
        PendingIntent pi = PendingIntent.getBroadcast(this, 7, intent, 0);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour is changed, so the first trigger is today at 14:xx with the current
        // minutes. If that time has already passed, the first trigger moves to tomorrow, then
        // roughly daily.
        calendar.set(Calendar.HOUR_OF_DAY, 14);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
        {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        mgr.cancel(pi);
        // RTC_WAKEUP wakes the device at delivery, and the inexact repeat lets the system shift
        // each daily trigger.
        mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

    }
}
