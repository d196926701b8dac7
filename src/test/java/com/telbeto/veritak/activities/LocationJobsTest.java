package com.telbeto.veritak.activities;

import static com.telbeto.veritak.TestBackend.post;
import static com.telbeto.veritak.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.sun.net.httpserver.HttpServer;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.telbeto.veritak.R;
import com.telbeto.veritak.TestBackend;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LimeKastService;
import com.telbeto.veritak.core.LocalDataStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Location jobs with the backend stand-in asking for the location step (lk.verify) and the host
 * holding fixes in its LocationManager, which reach the app through the Play services stand-in:
 * registration step E, Settings › Location, the location map in its Setting mode, track points
 * for a channel that asks for its subscribers' location, and the reception range map around the
 * stored location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LKApp.class)
public class LocationJobsTest {

    private final LocalDataStore store = new LocalDataStore(LKApp.instance);
    private ServiceController<LimeKastService> service;

    @BeforeClass
    public static void startBackend() throws Exception {
        System.setProperty("lk.verify", "mobile,location");
        TestBackend.start();
    }

    @After
    public void tearDown() {
        TestBackend.disconnectApp();
        if (service != null) service.destroy();
        LKApp.instance.stopSyncManager();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        c.get().setTheme(R.style.AppTheme);
        return c.setup();
    }

    /** The host's GPS is on and has this fix. */
    private static Location hostFix(double lat, double lon) {
        LocationManager lm = LKApp.instance.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        return fix;
    }

    /** This device as the stand-in's state has it. */
    private static JSONObject serverDevice() throws Exception {
        JSONArray devices = post("/author/state", "").getJSONObject("Data").getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("device").equals(LKApp.instance.session.deviceId)) return devices.getJSONObject(i);
        }
        throw new AssertionError("device not on the server");
    }

    private static boolean serverHas(String key, String value) {
        try {
            return serverDevice().optString(key).equals(value);
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> drawn(GoogleMap map, String what) throws Exception {
        Field f = GoogleMap.class.getDeclaredField(what);
        f.setAccessible(true);
        return (List<T>) f.get(map);
    }

    @Test
    public void registrationStepESetsTheHostsLocationAndReachesHome() throws Exception {
        LocationManager lm = LKApp.instance.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);          // location is off
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<FirstActivity> launcher = open(FirstActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> shadowOf(launcher.get()).getNextStartedActivity() != null);
        String sequence = store.getRegistrationSequence();
        assertTrue(sequence, sequence.contains("DE"));
        store.setCompletedRegStep("D");                // the steps before E are RegistrationFlowTest's

        launcher.pause().stop().restart().start().resume();
        Intent stepE = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(SettingMapsActivity.class.getName(), stepE.getComponent().getClassName());
        SettingMapsActivity map = open(SettingMapsActivity.class, stepE).get();
        map.findViewById(R.id.a_setting_map_setloc).performClick();
        shadowOf(Looper.getMainLooper()).idle();                                        // asked to turn it on
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivityForResult().intent.getAction());
        hostFix(12.97, 77.59);                                                          // turned on, a fix comes
        map.findViewById(R.id.a_setting_map_setloc).performClick();
        waitFor(map::isFinishing);

        assertEquals("E", store.getCompletedRegStep());
        assertEquals("12.97", LKApp.instance.session.locationLat);
        assertEquals(1, LKApp.instance.session.isLocationVerified);
        waitFor(() -> serverHas("lat", "12.97") && serverHas("lon", "77.59"));

        launcher.pause().stop().restart().start().resume();
        Intent invited = shadowOf(launcher.get()).getNextStartedActivity();        // step H: no invites, nothing featured
        assertEquals(IntroWhitelist.class.getName(), invited.getComponent().getClassName());
        IntroWhitelist whitelist = open(IntroWhitelist.class, invited).get();
        waitFor(whitelist::isFinishing);
        IntroFeatured featured = open(IntroFeatured.class, shadowOf(whitelist).getNextStartedActivity()).get();
        waitFor(featured::isFinishing);
        Intent gallery = shadowOf(featured).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), gallery.getComponent().getClassName());
        open(SearchActivity.class, gallery).get().onBackPressed();
        launcher.pause().stop().restart().start().resume();
        Intent home = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void settingsLocationShowsTheStoredLocationAndResetsIt() throws Exception {
        Settings.Secure.putString(LKApp.instance.getContentResolver(), Settings.Secure.ANDROID_ID, "t" + System.nanoTime());
        service = TestBackend.connectApp(store);
        store.saveLocation("12.5", "77.25");
        LKApp.instance.session.loadSettingsFromDb();
        hostFix(13.08, 80.27);

        SettingListActivity settings = open(SettingListActivity.class, new Intent(LKApp.instance, SettingListActivity.class)).get();
        ((ListView) settings.findViewById(R.id.sl_list)).performItemClick(null, 1, 2);       // Location
        SettingMapsActivity map = open(SettingMapsActivity.class, shadowOf(settings).getNextStartedActivity()).get();
        assertEquals(View.VISIBLE, map.findViewById(R.id.a_setting_map_resetloc).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.a_setting_map_setloc).getVisibility());
        waitFor(() -> map.map != null);
        List<Marker> pins = drawn(map.map, "markers");
        assertEquals(12.5, pins.get(pins.size() - 1).getPosition().latitude, 1e-9);

        map.findViewById(R.id.a_setting_map_resetloc).performClick();
        waitFor(() -> "13.08".equals(LKApp.instance.session.locationLat));
        pins = drawn(map.map, "markers");
        assertEquals(80.27, pins.get(pins.size() - 1).getPosition().longitude, 1e-9);
        assertFalse(map.isFinishing());
        waitFor(() -> serverHas("lat", "13.08"));
    }

    @Test
    public void locationMapInSettingModeShowsTheStoredLocationAndSetsTheHostsFixWhileTheServerIsSlow() throws Exception {
        Settings.Secure.putString(LKApp.instance.getContentResolver(), Settings.Secure.ANDROID_ID, "t" + System.nanoTime());
        service = TestBackend.connectApp(store);
        shadowOf(LKApp.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);   // targetSdk 22: granted at install
        store.saveLocation("12.5", "77.25");
        LKApp.instance.session.loadSettingsFromDb();
        hostFix(13.08, 80.27);
        CountDownLatch let = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", x -> {             // the stand-in behind a slow link: it answers when let, or after 5 s
            try {
                String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                let.await(5, TimeUnit.SECONDS);
                byte[] reply = post(x.getRequestURI().getPath(), form).toString().getBytes(StandardCharsets.UTF_8);
                answered.set(true);
                x.sendResponseHeaders(200, reply.length);
                x.getResponseBody().write(reply);
            } catch (Exception e) {
                throw new IOException(e);
            }
            x.close();
        });
        slow.start();
        LKApp.instance.session.urlLocationUpdate = LKApp.instance.session.urlLocationUpdate.replace(TestBackend.base, "http://127.0.0.1:" + slow.getAddress().getPort());
        MapActivity map = open(MapActivity.class, new Intent(LKApp.instance, MapActivity.class).putExtra("activityFrom", "Setting")).get();
        waitFor(() -> map.map != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.a_map_setlocationbutton).getVisibility());
        List<Marker> pins = drawn(map.map, "markers");
        assertEquals(12.5, pins.get(pins.size() - 1).getPosition().latitude, 1e-9);

        map.findViewById(R.id.a_map_setlocationbutton).performClick();
        assertFalse("the tap waited for the server", answered.get());
        let.countDown();
        waitFor(() -> "13.08".equals(LKApp.instance.session.locationLat));
        pins = drawn(map.map, "markers");
        assertEquals(80.27, pins.get(pins.size() - 1).getPosition().longitude, 1e-9);
        assertTrue(serverHas("lat", "13.08"));
        slow.stop(0);
    }

    @Test
    public void channelAskingForLocationGetsTheHostsFixesAsTrackPoints() throws Exception {
        LocationManager lm = LKApp.instance.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Settings.Secure.putString(LKApp.instance.getContentResolver(), Settings.Secure.ANDROID_ID, "t" + System.nanoTime());
        service = TestBackend.connectApp(store);
        long channel = post("/author/channel", "name=Fleet" + System.nanoTime()).getJSONObject("Data").getLong("channelid");
        TestBackend.subscribeApp(store, channel);
        post("/author/properties", "channelid=" + channel + "&reqsubscriberlocation=1");   // the author asks for location
        waitFor(store::hasRegularLocationChannel);

        // GPS turned on; the system's provider change broadcast (the shadow sends it through the app's
        // Application, which keeps broadcasts local) starts the tracker
        hostFix(12.5, 77.25);
        LKApp.instance.getBaseContext().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor(() -> LKApp.instance.syncManager != null);
        shadowOf(Looper.getMainLooper()).idle();
        hostFix(12.6, 77.25);
        waitFor(() -> serverHas("trackpoints", "1"));
        assertEquals("12.6", LKApp.instance.session.locationLat);
    }

    @Test
    public void rangeMapCirclesTheLocationTheTrackerStored() throws Exception {
        Settings.Secure.putString(LKApp.instance.getContentResolver(), Settings.Secure.ANDROID_ID, "t" + System.nanoTime());
        service = TestBackend.connectApp(store);
        hostFix(12.5, 77.25);
        LKApp.instance.startSyncManager();
        shadowOf(Looper.getMainLooper()).idle();
        hostFix(12.7, 77.5);
        waitFor(() -> "12.7".equals(LKApp.instance.session.locationLat));

        Intent i = new Intent(LKApp.instance, MapsActivity.class);
        i.putExtra("requestFrom", "ReceptRange");
        i.putExtra("serverchannelID", 310L);
        i.putExtra("currentRange", 5);
        MapsActivity maps = open(MapsActivity.class, i).get();
        waitFor(() -> maps.map != null);
        List<Circle> circles = drawn(maps.map, "circles");
        assertEquals(1, circles.size());
        assertEquals(12.7, circles.get(0).getCenter().latitude, 1e-9);
        assertEquals(77.5, circles.get(0).getCenter().longitude, 1e-9);
        assertEquals(5000, circles.get(0).getRadius(), 0.1);
    }
}
