/*
 * Shows one subscriber's location trail on a Google Map, with a date picker and a session spinner
 * to choose which trail to view. onCreate reads the subscriber's identity from intent extras,
 * registers trackReceiver for two broadcast actions, shows a progress dialog, sets up the date
 * filter and loads the map asynchronously. Once the map is ready it sends a type 71 track request
 * and a type 72 session-list request, then starts refreshTask, which repeats the track request on
 * a timer. LOCATION_HISTORY broadcasts are drawn as a polyline with start and end markers, and
 * AVAILABLE_TRACKS broadcasts fill the spinner. The static instance field lets DatePickerFragment
 * read and change the activity's date state.
 */
package com.telbeto.veritak.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.ServerConfig;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PlotLocationActivity extends ReceiverBaseActivity implements OnMapReadyCallback {

    /**
     * Set in onCreate; DatePickerFragment and the session listener reach the activity's fields and
     * looper through it, so they depend on onCreate having run first.
     */
    public static PlotLocationActivity instance = null;

    private GoogleMap map = null;
    private Handler handler;
    /**
     * Created once in onCreate and never reset, so every point passed to buildPolyline across all
     * refreshes keeps accumulating here.
     */
    private LatLngBounds.Builder boundsBuilder;
    /**
     * Holds the most recently added marker, which is the end marker when there are two or more
     * points; buildPolyline removes it before clearing the map.
     */
    private Marker selectedMarker;

    private TextView dateView;
    /**
     * The picked day; selectedDateText holds the same day in apiDateFormat, which is sent in the
     * type 72 request and compared with today to decide whether refreshing continues.
     */
    private Date selectedDate;
    private SimpleDateFormat displayDateFormat;
    private SimpleDateFormat apiDateFormat;
    private String selectedDateText;

    /**
     * Each request id is set to System.currentTimeMillis() just before its request string is
     * built.
     */
    private long channelId, trackRequestId, historyRequestId;
    private String countryCode, mobileNumber, subDeviceId, subscriberName, sessionId;
    /**
     * Starts at 1 and switches to 3 once a session is picked from the spinner; it is sent in the
     * tracktype element.
     */
    private int trackType;

    private ProgressDialog progressDialog = null;

    /**
     * These defaults keep the request strings free of "null" before values arrive. sessionId stays
     * empty until a session is chosen, so the first track requests carry an empty sessionid
     * element.
     */
    public PlotLocationActivity() {
        channelId = 0;
        countryCode = "";
        mobileNumber = "";
        subDeviceId = "";
        subscriberName = "";
        trackType = 1;
        sessionId = "";
        trackRequestId = 0;
        historyRequestId = 0;
        selectedDateText = "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plot_location);
        final Toolbar plottoolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(plottoolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");
        }

        DeviceRegistrationRequest.applyToolbarBackground(plottoolBar);
        DeviceRegistrationRequest.tintNavigationIcon(plottoolBar);

        instance = this;
        channelId = getIntent().getLongExtra("channelserverid", 0);
        subDeviceId = getIntent().getStringExtra("subdeviceid");
        subscriberName = getIntent().getStringExtra("subscribername");
        // The ccode extra must be present, or replace throws on null. A leading plus is stripped,
        // so "+91" is sent as "91".
        countryCode = getIntent().getStringExtra("ccode").replace("+", "");
        mobileNumber = getIntent().getStringExtra("mobno");

        ((TextView) findViewById(R.id.a_h_toolbar_title)).setText("Location of " +
                subscriberName);
        // register broadcast receiver
        registerReceiver(trackReceiver, new IntentFilter("LOCATION_HISTORY"));
        // The same receiver object is registered again for the second action; onDestroy
        // unregisters it once.
        registerReceiver(trackReceiver, new IntentFilter("AVAILABLE_TRACKS"));
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled, but this listener forwards BACK to onBackPressed so the
        // user can still leave while a fetch is pending. Returning true consumes the key.
        progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                    return true;
                }
                return false;
            }

        });
        progressDialog.setMessage(getString(R.string.fetch_location));
        // The dialog stays up until trackReceiver dismisses it when a reply broadcast arrives.
        if (progressDialog != null && progressDialog.isShowing() == false)
            progressDialog.show();
        boundsBuilder = new LatLngBounds.Builder();
        initDateFilter();
        initMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is still null if the map never became ready, so the guard avoids removing
        // callbacks on a missing handler.
        unregisterReceiver(trackReceiver);
        if(handler != null)
            handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The handler is created only after the map exists, so refreshTask can never run against a
        // null map. The first refresh fires after locUpdateFrequency seconds; for example, 30
        // becomes 30000 ms.
        map = googleMap;
        if (map != null) {
            handler = new Handler(getMainLooper());
            requestTracks();
            requestAvailableTracks();
            handler.postDelayed(refreshTask, ServerConfig.locUpdateFrequency * 1000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles both reply actions. Each path ends the progress dialog or swaps the session area, so
     * the screen does not stay in its loading state.
     */
    BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getAction();
            switch (key) {
                case "LOCATION_HISTORY":
                    // Only status 1 with a non-empty locationdata JSON array can draw a route. A
                    // missing status (read as 0), empty data, a parse error, or an array with no
                    // points all dismiss the dialog and show the no_history toast.
                    int status = intent.getIntExtra("status", 0);
                    if (status == 1) {
                        if (intent.getStringExtra("locationdata") != null && !intent.getStringExtra("locationdata").isEmpty()) {
                            try {
                                JsonParser parser = new JsonParser();
                                // A value that is not an array fails this cast, and a malformed
                                // element fails inside parseLocations; both land in the catch
                                // below.
                                JsonArray locations = (JsonArray) parser.parse(intent.getStringExtra("locationdata"));
                                if (!parseLocations(locations))
                                    LKApp.instance.session.showToast(getString(R.string.no_history), Toast.LENGTH_SHORT);
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            } catch (Exception e) {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                LKApp.instance.session.showToast(getString(R.string.no_history), Toast.LENGTH_SHORT);
                            }
                        } else {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            LKApp.instance.session.showToast(getString(R.string.no_history), Toast.LENGTH_SHORT);
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        LKApp.instance.session.showToast(getString(R.string.no_history), Toast.LENGTH_SHORT);
                    }
                    break;
                case "AVAILABLE_TRACKS":
                    // Status 1 turns trackinfo into the spinner. A parse failure or any other
                    // status calls showSessions(null), which hides the spinner and shows the
                    // no-session text.
                    int tStatus = intent.getIntExtra("status", 0);
                    if (tStatus == 1) {
                        try {
                            JsonParser parser = new JsonParser();
                            JsonArray tracks = (JsonArray) parser.parse(intent.getStringExtra("trackinfo"));
                            parseSessions(tracks);
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch (Exception e) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            showSessions(null);
                        }
                    } else {
                        showSessions(null);
                    }
                    break;
            }
        }
    };
    /**
     * Removes the previous marker and clears the map, which also drops the old polyline. It then
     * walks the points in order, adding a green-hue marker (120) on the first and a red-hue marker
     * (0) on the last. For 3 points, markers go on indexes 0 and 2 and the line passes through all
     * three. With a single point only the index 0 branch runs, so it gets only the green marker.
     * map must be non-null because addMarker is called directly.
     */
    private PolylineOptions buildPolyline(ArrayList<LocationPoint> locationPoints) {
        PolylineOptions polylineOptions = new PolylineOptions();
        if (selectedMarker != null)
            selectedMarker.remove();
        if (map != null)
            map.clear();

        int i = 0;
        BitmapDescriptor markerIcon;
        for (LocationPoint point : locationPoints) {
            String time = LKApp.instance.session.formatDateTime(point.time);
            if(i == 0 || i == locationPoints.size()-1) {
                if (i == 0)
                    markerIcon = BitmapDescriptorFactory.defaultMarker(120F);
                else
                    markerIcon = BitmapDescriptorFactory.defaultMarker(0F);

                selectedMarker = map.addMarker(new MarkerOptions()
                        .position(point.latLng)
                        .title("Time : " + time)
                        .icon(markerIcon));
            }
            // Every point also extends the shared boundsBuilder, which is never reset.
            boundsBuilder.include(point.latLng);
            polylineOptions.add(point.latLng);
            i++;
        }
        // build path
        polylineOptions
                .width(10)
                .color(Color.BLUE)
                .geodesic(true);

        return polylineOptions;
    }

    /**
     * The camera centres on the last point of the array at zoom 20 instead of fitting the
     * accumulated bounds.
     */
    private void drawRoute(PolylineOptions polylineOptions, LatLng lastLatLng) {
        map.addPolyline(polylineOptions);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastLatLng, 20F);
        map.animateCamera(cameraUpdate);
    }

    /**
     * Re-requests only the track, not the session list, and reposts itself. It keeps looping until
     * onDestroy or a session selection removes it.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            requestTracks();
            handler.postDelayed(refreshTask, ServerConfig.locUpdateFrequency * 1000);
        }
    };

    /**
     * One element of the location array. Coordinates are kept as the JSON strings and parsed into
     * latLng.
     */
    private class LocationPoint {
        public int pointId;
        public String latitude;
        public String longitude;
        public LatLng latLng;
        public String time;

        public LocationPoint() {
            pointId = 0;
            latitude = "";
            longitude = "";
            time = "";
        }
    }

    /**
     * Each element must be an object with id, lat, lon and time. A missing key or a non-numeric
     * coordinate throws, and the exception reaches trackReceiver's catch. lastLatLng is set on the
     * final index, so it is non-null whenever points is non-empty. Returns true only when at least
     * one point was read.
     */
    private boolean parseLocations(JsonArray locations) {
        boolean parsed = false;
        if (locations != null) {
            ArrayList<LocationPoint> points = new ArrayList<>();
            LatLng lastLatLng = null;
            for (int i = 0; i < locations.size(); i++) {
                JsonObject jsonObject = (JsonObject) locations.get(i);
                LocationPoint point = new LocationPoint();
                point.pointId = jsonObject.get("id").getAsInt();
                point.latitude = jsonObject.get("lat").getAsString();
                point.longitude = jsonObject.get("lon").getAsString();
                point.time = jsonObject.get("time").getAsString();
                point.latLng = new LatLng(Double.parseDouble(point.latitude), Double.parseDouble(point.longitude));
                points.add(point);
                if(i == locations.size() -1) {
                    lastLatLng = point.latLng;
                }
            }
            if (!points.isEmpty() && lastLatLng != null)
                drawRoute(buildPolyline(points), lastLatLng);
            parsed = !points.isEmpty();
        }
        return parsed;
    }


    /**
     * id is not taken from the JSON; parseSessions assigns it from the list position, from 1 to n.
     */
    private class SessionInfo {
        public long id;
        public String sessionId;
        public String startTime;
        public String endTime;
        public String label;

        public SessionInfo() {
            id = 0;
            sessionId = "";
            startTime = "";
            endTime = "";
            label = "";
        }
    }

    /**
     * A null list means no sessions: the spinner is hidden and no_session is shown. An empty but
     * non-null list shows the spinner with zero rows. The listener is attached again on every
     * call, which replaces the previous one.
     */
    private void showSessions(ArrayList<SessionInfo> sessions) {
        final Spinner sessionSpinner = (Spinner) findViewById(R.id.filter_session);
        final TextView noSession = (TextView) findViewById(R.id.no_session);
        final ProgressBar load = (ProgressBar) findViewById(R.id.session_load);
        sessionSpinner.setAdapter(new SessionAdapter(instance, sessions));
        load.setVisibility(View.GONE);
        if (sessions == null) {
            sessionSpinner.setVisibility(View.GONE);
            noSession.setVisibility(View.VISIBLE);
        } else {
            sessionSpinner.setVisibility(View.VISIBLE);
            noSession.setVisibility(View.GONE);
        }
        sessionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "select" placeholder. Ignoring it also keeps the automatic
                // selection that follows setAdapter from firing a request.
                if (position != 0) {
                    Calendar phoneCalendar = Calendar.getInstance();
                    Date todayDate = new Date(phoneCalendar.getTimeInMillis());

                    // The chosen session becomes the sessionId of the next track request, and
                    // trackType 3 marks it as a session request. Any pending refresh is cancelled
                    // before the immediate request.
                    sessionId = ((SessionInfo) sessionSpinner.getItemAtPosition(position)).sessionId;
                    trackType = 3;

                    if (handler != null)
                        handler.removeCallbacks(refreshTask);
                    requestTracks();
                    // keep refreshing only for the first session of today
                    if (selectedDateText.equals(apiDateFormat.format(todayDate)) && position == 1) {
                        // handler can still be null here if the map has not become ready yet.
                        if (handler == null)
                            handler = new Handler(PlotLocationActivity.instance.getMainLooper());
                        handler.postDelayed(refreshTask, ServerConfig.locUpdateFrequency * 1000);
                    }
                    progressDialog.setMessage(getString(R.string.fetch_location));
                    if (progressDialog != null && progressDialog.isShowing() == false)
                        progressDialog.show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Places a placeholder row at position 0, so position p maps to sessions[p - 1]. The count is
     * 0 for a null or empty list, which means no placeholder row; otherwise it is n + 1, so 3
     * sessions give 4 rows.
     */
    public class SessionAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<SessionInfo> sessions;

        public SessionAdapter(Context context, ArrayList<SessionInfo> sessions) {
            this.context = context;
            this.sessions = sessions;
        }

        @Override
        public int getCount() {
            if (sessions == null || sessions.isEmpty())
                return 0;
            else
                return sessions.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // getItem(0) returns null; the spinner listener skips position 0 before casting the
            // item.
            if (position == 0)
                return null;
            else
                return sessions.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // This equals the position, because parseSessions sets each id to its index plus one.
            if (position == 0)
                return 0;
            else
                return sessions.get(position - 1).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return buildSpinnerView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows reuse convertView. The closed spinner view is inflated fresh on every
            // call through buildSpinnerView.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            if (position == 0) {
                ((TextView) convertView).setText(R.string.session_select);
            } else {
                ((TextView) convertView).setText(sessions.get(position - 1).label);
            }
            return convertView;
        }

        public TextView buildSpinnerView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and parent and inflates a new simple_spinner_item each time.
            TextView view = (TextView) TextView.inflate(context, android.R.layout.simple_spinner_item, null);
            if (position == 0) {
                view.setText(R.string.session_select);
            } else {
                view.setText(sessions.get(position - 1).label);
            }
            return view;
        }
    }

    /**
     * Each element needs sessionid, starttime and endtime. The start and end times are converted
     * by formatTime into local HH:mm, giving labels like "09:15 - 10:40". Any non-null array
     * returns true and passes a non-null list to showSessions, even an empty one. Exceptions
     * propagate to trackReceiver, which then shows the no-session state.
     */
    private boolean parseSessions(JsonArray sessionsList) {
        boolean parsed = false;
        if (sessionsList != null) {
            ArrayList<SessionInfo> sessions = new ArrayList<>();
            for (int i = 0; i < sessionsList.size(); i++) {
                JsonObject jsonObject = (JsonObject) sessionsList.get(i);
                SessionInfo sessionInfo = new SessionInfo();
                sessionInfo.id = i + 1;
                sessionInfo.sessionId = jsonObject.get("sessionid").getAsString();
                sessionInfo.startTime = formatTime(jsonObject.get("starttime").getAsString());
                sessionInfo.endTime = formatTime(jsonObject.get("endtime").getAsString());
                sessionInfo.label = sessionInfo.startTime + " - " + sessionInfo.endTime;
                sessions.add(sessionInfo);
            }
            showSessions(sessions);
            parsed = true;
        }
        return parsed;
    }

    /**
     * Declared static so the fragment manager can recreate it. All of its state lives on the
     * activity and is reached through instance.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the selected date as the default date in the picker
            int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(instance.selectedDate).toString());
            // DatePickerDialog expects a zero-based month
            int month = Integer.parseInt(new SimpleDateFormat("MM").format(instance.selectedDate).toString()) - 1;
            int day = Integer.parseInt(new SimpleDateFormat("dd").format(instance.selectedDate).toString());
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // The picker cannot go past the current moment, so future dates are blocked on API 11
            // and above.
            if (Build.VERSION.SDK_INT >= 11)
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(year, month, day);
            instance.selectedDate = new Date(calendar.getTimeInMillis());
            instance.dateView.setText(instance.displayDateFormat.format(instance.selectedDate));
            instance.selectedDateText = instance.apiDateFormat.format(instance.selectedDate);
            // Only the session list is refreshed for the new date. trackType, sessionId and any
            // running refreshTask are left as they were until a session is picked.
            instance.requestAvailableTracks();
        }
    }

    /**
     * The filter defaults to today. displayDateFormat drives the visible label and apiDateFormat
     * the value sent to the server; both use the default locale and time zone.
     */
    private void initDateFilter() {
        Calendar calendar = Calendar.getInstance();
        dateView = (TextView) findViewById(R.id.filter_date);
        selectedDate = new Date(calendar.getTimeInMillis());
        displayDateFormat = new SimpleDateFormat("dd MMM yyyy");
        apiDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateView.setText(displayDateFormat.format(selectedDate));
        selectedDateText = apiDateFormat.format(selectedDate);
        //add on click listener for date picker
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //create an instance of date picker fragment and show it
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(PlotLocationActivity.this.getSupportFragmentManager(), "datePicker");
            }
        });
    }

    private void initMap() {
        // The plot_map fragment must exist in the layout. getMapAsync later calls onMapReady on
        // this activity.
        if (map == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.plot_map);
            supportMapFragment.getMapAsync(this);
        }
    }

    /**
     * Builds the type 71 request by concatenating the current fields. It therefore reflects
     * whatever trackType and sessionId were set most recently, and it is handed to sendAckRequest
     * under the tag REQ_TRACK_SUBS.
     */
    private void requestTracks() {
        trackRequestId = System.currentTimeMillis();
        String xmlString = "<lkkast><mtype>71</mtype>" +
                "<deviceid>" + LKApp.instance.session.deviceId + "</deviceid>" +
                "<requestid>" + String.valueOf(trackRequestId)
                + "</requestid><channelid>"
                + channelId
                + "</channelid><ccode>" + countryCode + "</ccode>" +
                "<mobilenum>" + mobileNumber + "</mobilenum>" +
                "<subdeviceid>" + subDeviceId
                + "</subdeviceid>" +
                "<tracktype>" + String.valueOf(trackType)
                + "</tracktype>" +
                " <sessionid>" + sessionId + "</sessionid>" +
                " </lkkast>";
        LKApp.instance.session.sendAckRequest(xmlString, 71, "REQ_TRACK_SUBS", true, "");
    }

    /**
     * Sends the type 72 request for selectedDateText and puts the session area into its loading
     * state: the progress bar is shown, and the spinner and no-session text are hidden until
     * showSessions runs.
     */
    private void requestAvailableTracks() {
        historyRequestId = System.currentTimeMillis();
        String avlTrackRequest = "<lkkast><mtype>72</mtype>" +
                "<deviceid>" + LKApp.instance.session.deviceId + "</deviceid>"
                + "<selecteddate>"
                + selectedDateText + "</selecteddate>"
                +
                "<mobilenum>" + mobileNumber + "</mobilenum>" +
                "<ccode>" + countryCode + "</ccode>"
                + "<subdeviceid>"
                + subDeviceId
                + "</subdeviceid>" + "<channelid>"
                + channelId
                + "</channelid>" +
                "<requestid>"
                + String.valueOf(historyRequestId)
                + "</requestid>" + "</lkkast>";
        LKApp.instance.session.sendAckRequest(avlTrackRequest, 72, "REQ_AVAIL_TRACKS", true, "");
        findViewById(R.id.session_load).setVisibility(View.VISIBLE);
        findViewById(R.id.filter_session).setVisibility(View.GONE);
        findViewById(R.id.no_session).setVisibility(View.GONE);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as UTC and rewrites it as HH:mm in the device zone. For example,
     * a time part of 08:30:00 becomes 14:00 on a device at UTC+05:30. On a ParseException the
     * input string is returned unchanged.
     */
    public String formatTime(String date) {
        SimpleDateFormat inputFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFmt = new SimpleDateFormat("HH:mm");
        Date dateObject = new Date();
        try {
            inputFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateObject = inputFmt.parse(date);
            outputFmt.setTimeZone(TimeZone.getDefault());
            date = outputFmt.format(dateObject);
        } catch (ParseException e) {

        }
        return date;
    }
}
