/*
 * Shows one image in a single ImageView, taking its settings from the launching Intent. onCreate
 * chooses the route. When isFromOtherAppDir is 1 it loads straight from mediaPath. Otherwise it
 * calls loadMedia only when urlContent is 1. While the activity is resumed, downloadReceiver waits
 * for local success broadcasts and reruns loadMedia once a file arrives for this kastId. Both
 * listener classes call animateImage from their onResourceReady method.
 */
package com.telbeto.veritak.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.utils.MediaManager;

import java.io.File;

/**
 * This is the activity for viewing loaded media
 */

public class MediaPlayerActivity extends ReceiverBaseActivity {
    int urlType;
    int urlContent;
    long channelId, kastId;
    String url;
    ImageView imageView;
    /**
     * Read from LKApp.instance.session when the activity object is built, so that instance
     * must already exist by then; onCreate passes this activity to its attach method last.
     */
    public DeviceRegistrationRequest preferences = LKApp.instance.session;
    int isFromOtherAppDir = 0;
    String mediaPath;
    boolean isPhotoViewer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        Intent i = getIntent();
        // Missing extras fall back to 0, so a launch without kastID only matches broadcasts whose
        // itemId is also missing or 0.
        channelId = i.getLongExtra("channelID", 0);
        kastId = i.getLongExtra("kastID", 0);
        urlContent = i.getIntExtra("urlContent", 0);
        urlType = i.getIntExtra("urlType", 0);
        url = i.getStringExtra("url");
        isPhotoViewer = i.getIntExtra("isPV", 0) == 1;
        isFromOtherAppDir = i.getIntExtra("isFromOtherAppDir", 0);
        mediaPath = i.getStringExtra("mediaPath");

        imageView = (ImageView) findViewById(R.id.a_mediaplayer_img);


        // A value of 1 ignores urlContent entirely; any other value loads nothing here unless
        // urlContent is 1, leaving the image to come later through downloadReceiver.
        if (isFromOtherAppDir == 1) {
            loadMediaFromPath();
        } else {
            int urlContent = i.getIntExtra("urlContent", 0);
            if (urlContent == 1) {
                loadMedia();
            }
        }
        preferences.setStatusBarColorBlack(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On a matching itemId the broadcast's fileName replaces mediaPath before loadMedia runs, so
     * for urlType 2 the downloaded file is tried before the URL.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long kastId = intent.getLongExtra("itemId", 0);
            if (kastId == MediaPlayerActivity.this.kastId) {
                mediaPath = intent.getStringExtra("fileName");
                loadMedia();
            }
        }
    };


    @Override
    protected void onPause() {
        // Pairs with registerDownloadReceiver in onResume, so broadcasts sent while the activity
        // is paused never reach this screen.
        unregisterDownloadReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerDownloadReceiver();
        super.onResume();
    }

    void registerDownloadReceiver() {
        // Uses the in-process LocalBroadcastManager, so only broadcasts sent through it with this
        // exact action string are received.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter("DownloadManager.Action.Success"));
    }

    void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    public void loadMedia() {

        // For urlType 2 the local file wins: the URL is used only when mediaPath is empty or
        // MediaManager.loadImage returned false, and only with a network. For example, an empty
        // mediaPath and a non-empty url on a live network go straight to the URL. Every other
        // urlType ignores mediaPath.
        if (urlType == 2) {
            boolean loaded = false;
            if (mediaPath != null && !mediaPath.isEmpty())
                loaded = new MediaManager(this).loadImage(imageView, Long.toString(channelId), mediaPath, new FileImageListener());
            if (url != null && !url.isEmpty() && !loaded && preferences.isNetworkConnected())
                Glide.with(this).load(url).listener(new UrlImageListener()).into(imageView);
        } else {
            if (url != null && !url.isEmpty() && preferences.isNetworkConnected()) {
                Glide.with(this).load(url).listener(new UrlImageListener()).into(imageView);
            }

        }
    }

    public void loadMediaFromPath() {
        boolean loaded = false;
        // Unlike loadMedia there is no URL fallback, so an empty mediaPath loads nothing.
        if (!mediaPath.isEmpty())
            loaded = new MediaManager(this).loadImage(imageView, mediaPath, new FileImageListener());
        if (loaded) {
        }

    }

    /**
     * Runs each time a listener's onResourceReady fires. Any exception while building or setting
     * up the PhotoViewAttacher is caught and dropped, leaving the image as it was.
     */
    void animateImage() {
        try {
            uk.co.senab.photoview.PhotoViewAttacher photoViewAttacher = new uk.co.senab.photoview.PhotoViewAttacher(
                    imageView);
            photoViewAttacher.setMinimumScale(1.0F);
            photoViewAttacher.setMaximumScale(10.0F);
            photoViewAttacher.update();
            findViewById(R.id.theparent).invalidate();
        } catch (Exception e) {
        }
    }

    /**
     * Both callbacks return false; this class and UrlImageListener differ only in their model
     * type, File versus String.
     */
    class FileImageListener implements RequestListener<File, GlideDrawable> {

        @Override
        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            animateImage();
            return false;
        }

        @Override
        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
            return false;
        }
    }

    ;

    class UrlImageListener implements RequestListener<String, GlideDrawable> {
        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            animateImage();
            return false;
        }

        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            return false;
        }
    }

    ;


}
