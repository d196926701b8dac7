package com.telbeto.veritak.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationTracker implements 
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener,
LocationListener{
	
	private GoogleApiClient apiClient;
	Location lastLocation;
	private LocationRequest locationRequest;
	private long intervalMs = 1000 * 60 * 2;//default two minutes
	private int priority = 100;
	private long fastestIntervalMs = 1000 * 60 * 2;
	private Context context;
	private Location currentLocation = null;
	public LocationTracker(Context context){
		this.context = context;
	}
	
	private void broadcastLocation(Location loc){
		this.currentLocation = loc;
		Intent locationIntent = new Intent();
		locationIntent.setAction("LOCATION_UPDATE");
		locationIntent.putExtra("latitude",String.valueOf(loc.getLatitude()));
		locationIntent.putExtra("longitude",String.valueOf(loc.getLongitude()));
		LocalBroadcastManager.getInstance(LKApp.instance).sendBroadcast(locationIntent);
		
		if(isLocationEnabled()){
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			if(!df.format(new Date(loc.getTime())).equals(df.format(new Date(LKApp.instance.pendingTime)))){
				LKApp.instance.generatePendingKey();
			}
			
			LocalDataStore dstore = new LocalDataStore(this.context);
			dstore.updateLocation(String.valueOf(loc.getLatitude()),String.valueOf(loc.getLongitude()));
			LKApp.instance.session.loadSettingsFromDb();
			if(dstore.hasRegularLocationChannel()){
				String requStr = "<lkkast><mtype>70</mtype><deviceid>" + LKApp.instance.session.deviceId + "</deviceid><lat>" + String.valueOf(loc.getLatitude()) + "</lat><lon>"+ String.valueOf(loc.getLongitude()) + "</lon><track_id>" + LKApp.instance.pendingKey + "</track_id><loc_time>" + LKApp.instance.session.getCurrentTimestamp() + "</loc_time></lkkast>"; 
				LKApp.instance.session.sendAckRequest(requStr, 70, "LOC_REG_INTERVAL", true, "");
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		this.lastLocation = location;
		broadcastLocation(location);

	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		//start location updates
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
				  locationRequest, this);

		
	}
	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}
	
	private void createLocationRequest(){
		locationRequest = new LocationRequest();
		locationRequest.setInterval(intervalMs);
		locationRequest.setFastestInterval(fastestIntervalMs);
		locationRequest.setPriority(priority);
		
		this.buildApiClient();
	}
	
	private void buildApiClient(){
		apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}
	
	public void start(){
		apiClient.connect();
	}
	
	public void configure(int priority, int intervalSeconds){
		if(intervalSeconds != 0){
			this.intervalMs = intervalSeconds * 1000;
		}
		this.fastestIntervalMs = this.intervalMs;
		this.priority = priority;
		this.createLocationRequest();
	}
	
	public void stop(){
		if(apiClient != null){
			if(apiClient.isConnected()){
				LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
				apiClient.disconnect();
			}
		}
	}
	
	public boolean isLocationEnabled(){
		LocationManager lm = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
			       lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	public LatLng getLatLng(){
		return new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude());
	}
}
