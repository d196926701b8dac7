/*
 * Shows a read-only preview of a poll from the "intentparam" extra: the question, the current time
 * as the created-on stamp, the closing time, a notice that depends on anonymity, up to five
 * options and one attached media item. onCreate keeps the saved state, inflates the layout, titles
 * the toolbar with the channel name and calls populateViews. Audio position and play state are
 * saved in onSaveInstanceState and restored in populateViews, and any static audio or video player
 * is released in onDestroy.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.views.AudioPlayer2;
import com.telbeto.veritak.views.MediaItemView;
import com.telbeto.veritak.views.PdfItemView;
import com.telbeto.veritak.views.VideoPlayerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PrviewPollActivity extends ReceiverBaseActivity {

    /**
     * Poll fields from the "intentparam" extra; every option key and "selectedMediaFullPathName"
     * is checked with isEmpty, so each is expected to hold at least an empty string.
     */
    public Bundle intentParams;
    public Typeface iconTypeface;
    /**
     * Null on first launch; it is read only to restore the audio player.
     */
    public Bundle savedState;
    public Activity activity = this;
    /**
     * Session object used to format the created-on and closing times.
     */
    DeviceRegistrationRequest appUtils = LKApp.instance.session;

    public void populateViews() {
        //--set poll question
        TextView pollQuestion = (TextView) findViewById(R.id.pv_p_Question);
        TextView msgCreatedOn = (TextView) findViewById(R.id.pv_p_CreatedOn);
        TextView msgClosedOn = (TextView) findViewById(R.id.pv_p_ClosedOn);
        TextView msg = (TextView) findViewById(R.id.pv_p_msg);

        pollQuestion.setText(intentParams.getString("msgTitle"));
        // The created-on value is the current UTC time, formatted as yyyy-MM-dd HH:mm:ss and then
        // passed to formatDateTime. The closing time is taken from the "pollCloseOn" string and is
        // formatted the same way.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String gmtTime = df.format(new Date());
        msgCreatedOn.setText(getString(R.string.poll_createdon) + "- " + appUtils.formatDateTime(gmtTime));
        msgClosedOn.setText(getString(R.string.poll_closeon) + "-" + appUtils.formatDateTime(intentParams.getString("pollCloseOn")));
        msgClosedOn.setTextColor(Color.BLACK);
        // An isAnonymous value of 0 shows the red traceback notice; any other value shows the blue
        // anonymity notice.
        if (intentParams.getInt("isAnonymous") == 0) {
            msg.setText(getString(R.string.poll_traceback));
            msg.setTextColor(Color.RED);
        } else {
            msg.setText(getString(R.string.poll_anonymity));
            msg.setTextColor(Color.BLUE);
        }

        // Each of the five options follows the same rule. Non-empty text shows its optionline
        // container and labels the radio button. Empty text hides only the radio button and leaves
        // the container as the layout defines it; for example, an empty option3 hides only
        // pv_p_option3.
        if (!intentParams.getString("option1").isEmpty()) {
            findViewById(R.id.optionline1).setVisibility(View.VISIBLE);
            RadioButton rb = (RadioButton) findViewById(R.id.pv_p_option1);
            rb.setText(intentParams.getString("option1").toString());
        } else {
            findViewById(R.id.pv_p_option1).setVisibility(View.GONE);
        }

        if (!intentParams.getString("option2").isEmpty()) {
            findViewById(R.id.optionline2).setVisibility(View.VISIBLE);
            RadioButton rb = (RadioButton) findViewById(R.id.pv_p_option2);
            rb.setText(intentParams.getString("option2").toString());
        } else {
            findViewById(R.id.pv_p_option2).setVisibility(View.GONE);
        }

        if (!intentParams.getString("option3").isEmpty()) {
            findViewById(R.id.optionline3).setVisibility(View.VISIBLE);
            RadioButton rb = (RadioButton) findViewById(R.id.pv_p_option3);
            rb.setText(intentParams.getString("option3").toString());
        } else {
            findViewById(R.id.pv_p_option3).setVisibility(View.GONE);
        }

        if (!intentParams.getString("option4").isEmpty()) {
            findViewById(R.id.optionline4).setVisibility(View.VISIBLE);
            RadioButton rb = (RadioButton) findViewById(R.id.pv_p_option4);
            rb.setText(intentParams.getString("option4").toString());
        } else {
            findViewById(R.id.pv_p_option4).setVisibility(View.GONE);
        }

        if (!intentParams.getString("option5").isEmpty()) {
            findViewById(R.id.optionline5).setVisibility(View.VISIBLE);
            RadioButton rb = (RadioButton) findViewById(R.id.pv_p_option5);
            rb.setText(intentParams.getString("option5").toString());
        } else {
            findViewById(R.id.pv_p_option5).setVisibility(View.GONE);
        }


        // mediaType codes are 1 image, 2 video, 3 audio and 5 pdf; any other value shows no
        // player.
        if (!intentParams.getString("selectedMediaFullPathName").isEmpty()) {
            switch (intentParams.getInt("mediaType")) {
                case 1://-image
                    findViewById(R.id.image_player).setVisibility(View.VISIBLE);
                    MediaItemView iv = new MediaItemView(this, findViewById(R.id.image_player), intentParams.getString("selectedMediaFullPathName"));
                    iv.loadFullView();
                    break;
                case 2://-video
                    findViewById(R.id.video_player).setVisibility(View.VISIBLE);
                    VideoPlayerView vpv = new VideoPlayerView(this, findViewById(R.id.video_player), intentParams.getString("selectedMediaFullPathName"), 0);
                    vpv.showIdle();
                    break;
                case 3://--audio
                    findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
                    // A saved "mpBundle" rebuilds the player from its file path and resumes at the
                    // saved seek position with the saved playing flag. Otherwise the intent's file
                    // is set up fresh.
                    if (savedState != null) {
                        //Restore the audio player's state here
                        Bundle mpBundle = savedState.getBundle("mpBundle");
                        if (mpBundle != null) {
                            AudioPlayer2 player = new AudioPlayer2(this, findViewById(R.id.audio_player), mpBundle.getString("filepathname"), 0);
                            player.playFile(true, mpBundle.getInt("seekto"), mpBundle.getInt("isplaying"));
                        } else {
                            AudioPlayer2 player = new AudioPlayer2(this, findViewById(R.id.audio_player), intentParams.getString("selectedMediaFullPathName"), 0);
                            player.setupLocalFile();
                        }
                    } else {
                        AudioPlayer2 player = new AudioPlayer2(this, findViewById(R.id.audio_player), intentParams.getString("selectedMediaFullPathName"), 0);
                        player.setupLocalFile();
                    }
                    break;
                case 5://-pdf
                    findViewById(R.id.pdf_player).setVisibility(View.VISIBLE);
                    PdfItemView piv = new PdfItemView(this, findViewById(R.id.pdf_player), intentParams.getString("selectedMediaFullPathName"));
                    piv.setupPdfOpen();
                    break;
            }
        }

    }

    /**
     * Use when activity needs to finish itself
     **/
    public void closeActivity() {
        this.finish();
    }

    /**
     * ----------------------------------------------------------------------------------
     * when user presses system back button
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }

    //-----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before populateViews runs, because the audio restore branch reads it.
        this.savedState = savedInstanceState;
        setContentView(R.layout.activity_prview_poll);
        // populateViews reads everything from this nested bundle, so it must be assigned before
        // that call.
        intentParams = getIntent().getBundleExtra("intentparam");
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.pv_p_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        ((TextView) findViewById(R.id.pv_p_toolbar_title)).setText(getString(R.string.preview) + "- " +
                intentParams.getString("channelName"));

        // Called last, after the layout, intentParams and iconTypeface are all in place.
        populateViews();

    }

    /**
     * -------------------------------------------------
     * Creates options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no inflated items, leaving only the up arrow in the toolbar.
        return true;
    }


    /***-------------------------------------------------
     * Attached to destroy call back
     */
    @Override
    public void onDestroy() {
        // Static player handles are released or stopped, and their current-view references are
        // reset.
        super.onDestroy();
        if (AudioPlayer2.mediaPlayer != null) {
            AudioPlayer2.currentPlayer.releasePlayer();
            AudioPlayer2.resetCurrentView();
        }

        if (VideoPlayerView.player != null) {
            VideoPlayerView.playingView.stopPlayback();
            VideoPlayerView.resetCurrentView();
        }
    }

    /**
     * -------------------------------------------------
     * handle options item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            // The up arrow finishes the activity, like back; super is still called afterwards.
            case android.R.id.home:
                closeActivity();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the audio player's position, playing state and file.
        if (VideoPlayerView.player == null && AudioPlayer2.mediaPlayer != null) {
            Bundle mpBundle = new Bundle();
            mpBundle.putInt("seekto", AudioPlayer2.currentPlayer.seekBar.getProgress());
            if (AudioPlayer2.mediaPlayer.isPlaying()) {
                mpBundle.putInt("isplaying", 1);
            } else {
                mpBundle.putInt("isplaying", 0);
            }
            mpBundle.putString("filepathname", AudioPlayer2.currentPlayer.filePath);

            savedInstanceState.putBundle("mpBundle", mpBundle);
        }

        super.onSaveInstanceState(savedInstanceState);
    }
}
