/*
 * Shows a read-only preview of a kast built from the "intentparam" bundle: title, text, an
 * optional source link, the current time as the creation stamp, dial and map shortcuts, and one
 * attached media player chosen by mediaType. onCreate sets up the toolbar and calls populateViews.
 * When a non-zero "formid" is present, it then hides the text and calls loadForm. loadForm reads
 * the form row from LocalDataStore and either hands it to a FormDownloadTask, whose callback
 * reruns loadForm for the same id, or loads the view HTML into the FormView, where onPageLoaded
 * injects msgContent. Audio position and play state are saved in onSaveInstanceState and restored
 * through savedState in populateViews.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.utils.FormDownloadTask;
import com.telbeto.veritak.utils.JsBridge;
import com.telbeto.veritak.views.AudioPlayer2;
import com.telbeto.veritak.views.FormView;
import com.telbeto.veritak.views.MediaItemView;
import com.telbeto.veritak.views.PdfItemView;
import com.telbeto.veritak.views.VideoPlayerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PreviewKastActivity extends ReceiverBaseActivity {

    /**
     * Preview fields read from the "intentparam" extra in onCreate; populateViews calls isEmpty on
     * several string keys, so those keys are expected to hold at least an empty string.
     */
    public Bundle intentParams;
    /**
     * State bundle handed to onCreate, null on first launch; populateViews reads it only to
     * restore the audio player.
     */
    public Bundle savedState;
    public Activity activity = this;
    /**
     * Session object, used here only for formatDateTime.
     */
    DeviceRegistrationRequest appUtils = LKApp.instance.session;
    public Typeface iconTypeface;
    FormView formView;
    /**
     * Created lazily by loadForm on the main looper; while it is null, onPageLoaded skips the
     * injection of msgContent.
     */
    Handler uiHandler = null;
    /**
     * Id from the "formid" extra, with 0 meaning no form; the download callback compares against
     * it to ignore completions for other forms.
     */
    long formId = 0;

    /**
     * Fills the views with the kast being previewed
     **/
    public void populateViews() {
        //--set message title
        TextView msgTit = (TextView) findViewById(R.id.pv_k_MsgTitle);
        TextView msgTxt = (TextView) findViewById(R.id.pv_k_Msgtext);
        TextView msgCreatedOn = (TextView) findViewById(R.id.pv_k_CreatedOn);
        TextView msgSource = (TextView) findViewById(R.id.pv_k_Source);
        TextView callNow = (TextView) findViewById(R.id.pv_k_callnow);
        TextView viewLocation = (TextView) findViewById(R.id.pv_k_viewlocation);

        msgTit.setText(intentParams.getString("msgTitle"));
        // Kept in a field so that onPageLoaded can inject it into the form page once the page has
        // loaded.
        msgContent = intentParams.getString("msgContent");
        msgTxt.setText(intentParams.getString("msgContent"));
        // The source row is shown only for a non-empty URL; the link is built as HTML, and
        // LinkMovementMethod makes the anchor tappable.
        if (!intentParams.getString("infoSourceURL").isEmpty()) {
            msgSource.setVisibility(View.VISIBLE);
            String ImgUrl = "Source:- <a href=" + intentParams.getString("infoSourceURL") + ">Click here to view</a> ";
            // Two line separators put a blank gap after the message text, above the source link.
            msgTxt.append(System.getProperty("line.separator"));
            msgTxt.append(System.getProperty("line.separator"));
            msgSource.setText(Html.fromHtml(ImgUrl));
            msgSource.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // The created-on value is the current moment, not a stored time: it is formatted in UTC as
        // yyyy-MM-dd HH:mm:ss and then passed to formatDateTime for display.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String gmtTime = df.format(new Date());
        msgCreatedOn.setText(appUtils.formatDateTime(gmtTime));
        final String lat = intentParams.getString("locationLat");
        final String lon = intentParams.getString("locationLong");
        final String callback = intentParams.getString("callbackNo");
        // The dial shortcut appears only with a callback number; ACTION_DIAL opens the dialer with
        // "tel:" plus the number prefilled and does not place the call.
        if (!callback.isEmpty()) {

            callNow.setVisibility(View.VISIBLE);
            // iconTypeface is loaded in onCreate before populateViews runs, so the glyph font is
            // ready here.
            callNow.setTypeface(iconTypeface);

            callNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + callback));
                    startActivity(intent);

                }
            });
        }
        // Whether the map shortcut appears depends only on lat being non-empty; lon is passed to
        // MapActivity unchecked, with "activityFrom" set to "Message".
        if (!lat.isEmpty()) {

            viewLocation.setVisibility(View.VISIBLE);
            viewLocation.setTypeface(iconTypeface);

            viewLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Class cls = MapActivity.class;
                    Intent i = new Intent(activity, cls);
                    i.putExtra("activityFrom", "Message");
                    i.putExtra("locationLat", lat);
                    i.putExtra("locationLong", lon);
                    startActivity(i);

                }
            });
        }
        // mediaType codes are 1 image, 2 video, 3 audio and 5 pdf; any other value shows no
        // player. Only the matching container is made visible.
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
                    // After a recreation that saved an "mpBundle", the player is rebuilt from the
                    // saved file path and playFile resumes at the saved seek position with the
                    // saved 1/0 playing flag. In every other case the intent's file is set up
                    // fresh.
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
        // setContentView must precede every findViewById below, and savedState and intentParams
        // must be set before populateViews reads them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_kast);
        this.savedState = savedInstanceState;
        // The preview data arrives as one nested bundle under "intentparam" rather than as
        // separate extras.
        intentParams = getIntent().getBundleExtra("intentparam");
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.pv_k_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        // Shared static helpers style the toolbar background and tint the up arrow.
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);
        ((TextView) findViewById(R.id.pv_k_toolbar_title)).setText(getString(R.string.preview) + "- " +
                intentParams.getString("channelName"));

        // populateViews runs before the form check, so form mode still shows the title, links and
        // media; only the message text is hidden afterwards.
        populateViews();
        formId = intentParams.getLong("formid", 0);
        // A non-zero form id replaces the message body with the FormView.
        if (formId != 0) {
            findViewById(R.id.pv_k_Msgtext).setVisibility(View.GONE);
            formView = (FormView) findViewById(R.id.formPlayer);
            formView.setVisibility(View.VISIBLE);
            loadForm();
        }
    }

    /*--------FORM--------*/
    String msgContent;
    //--FormPlayer callback
    JsBridge.JsBridgeListener playerListener = new JsBridge.JsBridgeListener() {
        // In this preview only onPageLoaded and showMessage do anything; every other bridge
        // callback is empty, so submit, media picking, payment and navigation requests from the
        // form page are ignored.
        @Override
        public void getUserProfile(String xmlDataFieldOne, String xmlDataFieldTwo) {
        }

        @Override
        public void submitForm(String formData) {
        }

        @Override
        public void openForm(String xmlDataFieldOne, String xmlDataFieldTwo) {
        }

        @Override
        public void onPageLoaded() {
            // Posts the injection onto the main looper through uiHandler, with msgContent as the
            // data and the flag set to true.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        formView.injectData(msgContent, true);
                    }
                });
            }
        }

        @Override
        public void onDataLoaded() {
        }

        @Override
        public void loadUserProfileData(String formId, String formName, int formVersion) {
        }

        @Override
        public void openUserProfile() {
        }

        @Override
        public void updateFormStatus(String xmlDataField, int status) {
        }

        @Override
        public void pickMedia(int mediaType, String fieldKey) {
        }

        @Override
        public void pickMediaLimited(int mediaType, String fieldKey, int isMedia) {
        }

        @Override
        public void openKast(long kastId) {
        }

        @Override
        public void submitFormWithKey(String formData, String fieldKey) {
        }

        @Override
        public void showMessage(final String message) {
            // Messages from the form page are shown as short toasts through the session.
            LKApp.instance.session.showToast(message, Toast.LENGTH_SHORT);
        }

        @Override
        public void openPaymentGateway(String entryBag, String producsXml,
                                       String tranRef, String formId) {
        }

        @Override
        public void requestLocation() {
        }

        @Override
        public void openChannel(String formData) {
        }

        @Override
        public void addToBag(String entryId, String cart, String sum,
                             String formId, String products) {
        }
    };

    /**
     * The method 'loadForm' loads properties of form from local db,tries to
     * download if all not available---
     */
    @SuppressWarnings("ResourceType")
    void loadForm() {
        // The text is hidden here as well as in onCreate, so a rerun triggered by the download
        // callback keeps it hidden.
        findViewById(R.id.pv_k_Msgtext).setVisibility(View.GONE);
        // The handler is created once and reused on every rerun.
        if (uiHandler == null) {
            uiHandler = new Handler(getMainLooper());
        }
        formView.setCallBack(playerListener);
        LocalDataStore da = new LocalDataStore(LKApp.instance);
        // Only the first row of the cursor is read. With no row, every string stays empty, every
        // status stays 0 and formExists stays false.
        Cursor acdObj = da.getForm(formId);
        boolean value = acdObj.moveToFirst();
        int fieldStatus = 0;
        int bodyStatus = 0;
        int viewBodyStatus = 0;
        String hData = "";
        String vData = "";
        String xData = "";
        String formName = "";
        String formThumbnail = "";
        boolean formExists = false;
        if (value) {
            formExists = true;
            // Columns map crosswise: xData holds HtmlDataBody, vData holds ViewHtmlDataBody and
            // hData holds XmlDataField; they are later stored under formhtml, viewhtml and
            // formfieldsxml.
            xData = acdObj.getString(acdObj.getColumnIndex("HtmlDataBody"));
            vData = acdObj.getString(acdObj.getColumnIndex("ViewHtmlDataBody"));
            hData = acdObj.getString(acdObj.getColumnIndex("XmlDataField"));
            formName = acdObj.getString(acdObj.getColumnIndex("FormName"));
            formThumbnail = acdObj.getString(acdObj.getColumnIndex("FormThumbnail"));
            fieldStatus = acdObj.getInt(acdObj.getColumnIndex("FieldDownloadStatus"));
            bodyStatus = acdObj.getInt(acdObj.getColumnIndex("BodyDownloadStatus"));
            viewBodyStatus = acdObj.getInt(acdObj.getColumnIndex("ViewBodyDownloadStatus"));
        }
        // The cursor is closed before any download work starts.
        acdObj.close();
        // A download is attempted only when the row exists, the network is connected and at least
        // one of the three statuses is 0. For example, statuses 1, 0, 1 while online start a
        // download. A missing row or no network falls through to loading vData as it is.
        if ((fieldStatus == 0 || bodyStatus == 0 || viewBodyStatus == 0) && formExists
                && LKApp.instance.session.isNetworkConnected()) {
            Bundle b = new Bundle();
            b.putLong("formid", formId);
            b.putString("formhtml", xData);
            b.putString("viewhtml", vData);
            b.putString("formfieldsxml", hData);
            b.putString("formname", formName);
            b.putString("formthumbnail", formThumbnail);
            b.putInt("fxdstatus", fieldStatus);
            b.putInt("bhdstatus", bodyStatus);
            b.putInt("vhdstatus", viewBodyStatus);
            // The task receives every stored field and status together with the completion
            // listener and this activity.
            new FormDownloadTask(b, new FormDownloadTask.FormDownloadListener() {

                @Override
                public void onFormDownloaded(long formid) {
                    // Only a completion for the same form reruns loadForm, which rereads the
                    // updated row and loads the view HTML once no status is 0.
                    if (formId == formid) {
                        loadForm();
                    }
                }

            }, this);
        } else {
            // Loads the view HTML with the flag set to true; the page later signals onPageLoaded,
            // which triggers the content injection.
            formView.loadFormData(vData, true);
        }
    }

    /**
     * -------------------------------------------------
     * Creates options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar carries only the up arrow.
        return true;
    }

    /***-------------------------------------------------
     * Attached to destroy call back
     */
    @Override
    public void onDestroy() {
        // The audio and video players are held in static fields. Each one found is released or
        // stopped, and its static current-view state is reset.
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
            // The up arrow finishes the activity, the same as back; super is still called for
            // every item.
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

        // Called after mpBundle is added, so the extra bundle is part of the saved state.
        super.onSaveInstanceState(savedInstanceState);
    }
}
