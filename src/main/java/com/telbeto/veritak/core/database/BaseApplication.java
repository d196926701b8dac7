package com.telbeto.veritak.core.database;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.KastActivity;
import com.telbeto.veritak.activities.PendingActivity;
import com.telbeto.veritak.activities.SubscriberListActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.core.ServerConfig;
import com.telbeto.veritak.download.DownloadManager;
import com.telbeto.veritak.models.Property;
import com.telbeto.veritak.receivers.SpecialSearchController;
import com.telbeto.veritak.receivers.TextSearchController;
import com.telbeto.veritak.utils.FormDownloadTask;
import com.telbeto.veritak.utils.LocationTracker;
import com.telbeto.veritak.utils.ServiceAlarmStarter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Application base holding global state in static fields; instance is set in onCreate and read
 * throughout.
 */
abstract public class BaseApplication extends Application{

    public static final String TAG = LKApp.class.getSimpleName();

    public static SharedPreferences preferences;

    public static LKApp instance = null;

    public static long startTime = 0;
    public static boolean isStarting = false;
    public static boolean isReady = false;
    public static String pendingSubject = "";
    public static SpecialSearchController primaryReceiver = null;
    public static TextSearchController secondaryReceiver = null;
    public static int loginState = -1;
    public static long lastSyncTime = 0;
    // Chat thread open on screen ("" when none), read by the XMPP handler
    public static String openChatThreadId = "";
    // 1 = the home list must reload; set on new data, reset by the list once reloaded
    public static int refreshPending = 0;
    public static int networkState = 0;
    public static boolean isConnecting = false;
    public static boolean requestInProgress = false;
    public static boolean awaitingLocation = false;
    public static boolean paymentInProgress = false;
    public static int chatListFlag = 0;
    public static int unsubscribeState = 0;
    public static long activeChannelId = 0;
    // Server id of the poll open on screen (0 when none), set by ChatFragment, read by the XMPP handler
    public static long currentServerKastId = 0;
    // Set by the launcher when it was opened from a notification, with that notification's extras
    public static boolean openedFromNotification = false;
    public static Bundle notificationExtras = null;

    /**
     * List of name/value pairs keyed by name; registerItem keeps names unique.
     */
    public static ArrayList<Property> activeItems = new ArrayList<>();

    // Preferences file name
    public static String prefName = "LKSharedPref";

    public Bundle savedState;

    public String pendingKey = "";
    public long pendingTime = 0;
    public int retryCount = 0;

    public boolean isBackground = false;
    public boolean isSyncing = false;
    public boolean isPaused = false;
    public LocationTracker syncManager;

    public DeviceRegistrationRequest session;
    public static String deviceKey;

    /**
     * A duplicate name is ignored, so the first value registered stays until removeItem.
     */
    public static void registerItem(Property property) {
        // Add item unless one with a matching tag already exists
        for (Property kvp : activeItems) {
            if (kvp.name.equals(property.name)) {
                return;
            }
        }
        activeItems.add(property);
    }

    public static void removeItem(String tag) {
        // Remove item with matching tag

        int index = 0;
        // Removal breaks straight after the remove call, which avoids a
        // ConcurrentModificationException from the for-each iterator.
        for (Property kvp : activeItems) {
            if (kvp.name.equals(tag)) {
                // Remove item
                activeItems.remove(index);
                break;
            }
            index++;
        }
    }

    public static boolean containsItem(String tag) {
        // Check if tag exists

        boolean exists = false;
        int index = 0;
        for (Property kvp : activeItems) {
            if (kvp.name.equals(tag)) {
                // Item found
                exists = true;
                break;
            }
            index++;
        }
        return exists;
    }

    public static Object getItemValue(String tag) {
        // Return value for matching tag

        Object result = null;
        int index = 0;
        for (Property kvp : activeItems) {
            if (kvp.name.equals(tag)) {
                // Item found
                result = kvp.value;
                break;
            }
            index++;
        }
        return result;
    }

    private void resetPendingState() {
        pendingKey = "";
        pendingTime = 0;
    }

    // Track default exception handler
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Must run after instance is set, since the handler opens the store through
     * BaseApplication.instance.
     */
    private void installExceptionHandler() {
        defaultExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        // setup crash handler
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        StackTraceElement[] arr = e.getStackTrace();
                        String report = e.toString() + "\n\n";
                        report += "--------- Stack trace ---------\n\n";
                        for (int i = 0; i < arr.length; i++) {
                            report += "    " + arr[i].toString() + "\n";
                        }
                        report += "-------------------------------\n\n";

                        // Append the cause, if any
                        report += "--------- Cause ---------\n\n";
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            report += cause.toString() + "\n\n";
                            arr = cause.getStackTrace();
                            for (int i = 0; i < arr.length; i++) {
                                report += "    " + arr[i].toString() + "\n";
                            }
                        }
                        report += "-------------------------------\n\n";

                        try {
                            // Store the report
                            LocalDataStore database = new LocalDataStore(BaseApplication.instance);
                            // The report is stored with type 3 before the previous handler runs,
                            // which normally ends the process.
                            database.saveXmppValue("Exception Report : " + report, 3);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Chaining to the saved handler keeps the platform crash behaviour.
                        defaultExceptionHandler.uncaughtException(
                                thread, e);
                    }
                });
    }

    /**
     * Uses the same request code and intent each time, so the cancel branch matches an alarm set
     * on an earlier run.
     */
    private void scheduleSyncAlarm() {
        // Schedule repeating alarm that starts the service

        long interval = 5 * 60000 /*5 min intervals*/;

        // Create intent to start service
        Intent intent = new Intent(this.getApplicationContext(), ServiceAlarmStarter.class);

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The string resource value "1" turns the repeating 5-minute alarm on; any other value
        // cancels it.
        if (getString(R.string.service_alarm_required).equals("1")) {
            // Service required
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), interval, pendingIntent);

        } else {
            // Do not set, make sure alarm is cancelled

            // Cancel any current alarms
            alarmManager.cancel(pendingIntent);
        }
    }

    public int dpToPixels(int value) {
        // Uses the physical xdpi, so 10 dp at 320 xdpi gives 20 pixels.
        float ratio = getResources().getDisplayMetrics().xdpi / 160.0f;
        return Math.round(ratio * value);
    }

    public Intent registerReceiverCompat(BroadcastReceiver receiver, IntentFilter intent, boolean local) {
        // Register receiver

        Intent result = null;
        // The local path uses the override below that goes to LocalBroadcastManager; super goes to
        // the system.
        if (local) {
            // Local broadcast
            registerReceiver(receiver, intent);
        } else {
            // Global broadcast
            super.registerReceiver(receiver, intent);
        }

        // Always null, even for global registration.
        return result;
    }

    public void initDependencies() {
        // Startup API services

        session = new DeviceRegistrationRequest(this);
        session.loadSettingsFromDb();

        // Load config settings
        ServerConfig config = new ServerConfig();
        // Config is loaded after the stored session settings.
        config.init(instance.getResources());
    }

    public void startKastActivity(long kastId, long channelId) {
        Intent i = new Intent(BaseApplication.instance.getApplicationContext(), KastActivity.class);
        i.putExtra("requestFrom", "AutoSubmitForm");
        i.putExtra("kastID", kastId);
        i.putExtra("channelID", channelId);
        i.putExtra("chanel_kast_search", "");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.instance.startActivity(i);
    }

    public void unregisterReceiverCompat(BroadcastReceiver receiver, boolean local) {
        // Unregister receiver

        if (local) {
            // Local broadcast
            unregisterReceiver(receiver);
        } else {
            // Global broadcast
            super.unregisterReceiver(receiver);
        }
    }

    public void startSubscriberList(Context context, long serverChannelId, long serverKastId, boolean showLocation) {
        // Start subscriber list activity

        Intent i = new Intent(this, SubscriberListActivity.class);

        // Add filter flags
        i.putExtra("serverChannelID", serverChannelId);
        i.putExtra("serverKastID", serverKastId);

        // Add location filter
        i.putExtra("showlocation", showLocation);

        // Start activity
        context.startActivity(i);
    }

    /**
     * Opens the subscriber list from a channel's menu. The list screen reads no channel name, so
     * the name is not passed on; subscriber locations are shown when the channel's ShowLocation is set.
     */
    public void openSubscriberList(Context context, long serverChannelId, long serverKastId, String channelName) {
        android.database.Cursor channel = new LocalDataStore(context).getSubscriptionCursor(serverChannelId);
        boolean showLocation = channel.getCount() > 0 && channel.getInt(channel.getColumnIndexOrThrow("ShowLocation")) == 1;
        channel.close();
        startSubscriberList(context, serverChannelId, serverKastId, showLocation);
    }

    public void sendBroadcastCompat(Intent intent, boolean local) {
        // Broadcast event

        if (local) {
            // Local broadcast
            sendBroadcast(intent);
        } else {
            // Global broadcast
            super.sendBroadcast(intent);
        }
    }

    public void deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            // listFiles() can return null on an I/O error, which would throw here.
            for (File child : directory.listFiles())
                deleteRecursively(child);
        }

        directory.delete();
    }

    public boolean checkPlayServices(final Context context) {
        return checkPlayServices(context, false);
    }

    public boolean checkPlayServices(final Context context, boolean showError) {
        // Check Google Play services

        boolean validState = false;

        // check google play services
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        int result = api.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            // Play services not available

            if (showError) {
                // Show an error and unsupported message.
                String messageText = api.getErrorString(result);

                instance.session.showToast(messageText, Toast.LENGTH_SHORT);
            }

        } else {
            // Play services available

            validState = true;
        }
        return validState;
    }

    public void startSyncManager() {
        // Start listening for location updates

        // Start location updates
        if (syncManager == null) {

            // Generate token if not found
            if (pendingKey == null || pendingKey.isEmpty()) {
                // A key is generated only when none exists, so restarting the tracker keeps the
                // same key.
                generatePendingKey();
            }

            // Create location manager and start receiving updates
            syncManager = new LocationTracker(this);
            // Configured with priority 100 and the update frequency from ServerConfig before updates start.
            syncManager.configure(100, ServerConfig.locUpdateFrequency);
            syncManager.start();
        }
    }

    public void generatePendingKey() {
        // Generate a pending key and its time from the device id and the clock

        pendingKey = session.deviceId + String.valueOf(System.currentTimeMillis());
        pendingTime = System.currentTimeMillis();
    }

    public String sanitizeText(String value) {
        // Sanitize given text

        // Cleanup text of unnecessary characters
        value = value.replaceAll("[\\x00-\\x09\\x0B\\x0C\\x0E-\\x1F\\x7F]", " ");

        // Remove any invalid CDATA strings
        value = value.replaceAll("<!\\[CDATA\\[", " ");
        value = value.replaceAll("]]>", " ");

        return value;
    }

    public void stopSyncManager() {
        // Stop receiving location updates

        // Stop location updates
        if (syncManager != null) {
            syncManager.stop();
            syncManager = null;

            // Clearing the key makes the next startSyncManager generate a new one.
            resetPendingState();
        }
    }

    public void cancelNotifications() {
        // Cancel any active notifications

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels only notification ids 1 and 2.
        notificationManager.cancel(1);
        notificationManager.cancel(2);
    }

    public void openKastFromKey(String kastChannelID) {
        // Open kast activity; key format is "<kastId>-<channelId>"

        long kastId = Long.parseLong(kastChannelID.split("-")[0]);
        long channelId = Long.parseLong(kastChannelID.split("-")[1]);

        // Zero in either part is taken as no target and nothing opens.
        if (kastId != 0 && channelId != 0) {
            startKastActivity(new LocalDataStore(instance).getKastLocalId(kastId), new LocalDataStore(instance).getLocalChannelId(channelId));
        }
    }

    public void updateBadgeCount(){
        try{

            // Get badge count
            LocalDataStore database = new LocalDataStore(this);
            int count = database.getBadgeCount();

            // A zero or negative count clears the launcher badge.
            if(count > 0){
                ShortcutBadger.applyCount(this, count);
            }else{
                ShortcutBadger.removeCount(this);
            }

        }catch(Exception ex){

        }
    }

    /**
     * The session is reset before files are deleted; it should not rely on them afterwards.
     */
    public void clearAppData() {
        // Clear all cached data

        // Delete STORED data
        session.reset();

        // Cleanup database
        this.deleteDatabase(LocalDataStore.databaseName);

        // Delete directories
        deleteRecursively(getCacheDir());
        deleteRecursively(getFilesDir());
    }

    @SuppressLint("WrongConstant")
    public void openPendingActivity() {
        Intent i = new Intent(BaseApplication.instance.getApplicationContext(), PendingActivity.class);
        i.putExtra("isMultipleDeviceBlock", false);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        BaseApplication.instance.startActivity(i);
    }

    @SuppressLint("WrongConstant")
    public void openMultipleDeviceBlock() {
        Intent i = new Intent(BaseApplication.instance.getApplicationContext(), PendingActivity.class);
        i.putExtra("isMultipleDeviceBlock", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        BaseApplication.instance.startActivity(i);
    }

    /**
     * XMPP: the last subscribed channel is gone, or a first one was approved; the home screen
     * rebuilds ("LKAPP.UI.CHANGE").
     */
    public void onAllChannelsUnsubscribed() {
        sendBroadcast(new Intent("LKAPP.UI.CHANGE"));
    }

    public void onChannelSubscribed() {
        sendBroadcast(new Intent("LKAPP.UI.CHANGE"));
    }

    /**
     * XMPP PAYMENT_STATUS success while no payment screen is open: the paid kast opens as
     * AutoSubmitForm, which replays the stored payment into its form.
     */
    public void onPaymentSuccess(Bundle payment) {
        openKastFromKey(payment.getString("KastServerID", "0") + "-" + payment.getString("ChannelServerID", "0"));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Init icons
        Iconify
                .with(new FontAwesomeModule())
                .with(new MaterialCommunityModule())
                .with(new MaterialModule());

        // Reset state
        isReady = false;

        // Init static reference to app
        instance = (LKApp) this;

        // Initialize preferences
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // Init dependencies
        initDependencies();

        // loginState leaves -1 here and becomes 1 or 0.
        if (session.hasStoredSession()) {
            loginState = 1;
        } else {
            loginState = 0;
        }

        // Start download manager
        DownloadManager.start();

        // Check if we need to auto-register / register kast
        if(!instance.session.jsAvailableOffline && !instance.session.jsMobileClintVersion.isEmpty()) {
            // Submit form request
            FormDownloadTask formTask = new FormDownloadTask(instance, instance.session.jsClintUrl, instance.session.jsMobileClintVersion);
        }

        // Setup exception handling
        installExceptionHandler();

        // Start service alarm
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {

                scheduleSyncAlarm();
            }
        }, 1500 );
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intent) {
        // Register local receiver shortcut

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intent);
        return null;
    }

    @Override
    public void sendBroadcast(Intent intent) {

        // Send local broadcast
        LocalBroadcastManager.getInstance(LKApp.instance).sendBroadcast(intent);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
