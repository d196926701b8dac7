/*
 * Previews a local PDF and, on Send, uploads it as a multipart request to the device controller's
 * upload URL. onCreate reads the file path and the channel, form and device ids from the launching
 * intent, wires the Cancel and Send buttons, then builds the preview, which needs mediaPath
 * already set. The activity is its own RequestCallback, so the server reply reaches onResult and
 * ends the activity. Only a reply hands back a "url" extra with RESULT_OK. Cancel, Back and the
 * toolbar home button all finish without setting a result.
 */
package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.telbeto.veritak.network.request.HttpRequest;
import com.telbeto.veritak.views.PdfItemView;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class PDFEditorActivity extends ReceiverBaseActivity implements RequestCallback{

    /**
     * Set from the "selectedmedia" extra in onCreate, then read by the preview, by validation and
     * by the upload.
     */
    public String mediaPath;
    public long channelId;
    long formId;

    public Typeface previewTypeface;
    String deviceId;
    /**
     * Taken from the app-wide LKApp instance when the activity object is built. It supplies
     * uploadUrl and the toast helper showMessage.
     */
    public DeviceRegistrationRequest appController = LKApp.instance.session;

    @Override
    public void onError(String requestId, int errReason, String errCause, String errMessage) {
        findViewById(R.id.bg_progress).setVisibility(View.GONE);
        appController.showToast(getString(R.string.error_media_sending), Toast.LENGTH_LONG);
    }

    @Override
    public void onProgress(String requestId, long progress, long max) {

    }

    /**
     * errMsg is never looked at: any reply ends the activity, and a null result finishes it
     * without a result.
     */
    @Override
    public void onResult(String requestId, JSONObject result, String errMsg) {

        finishWithResult(result);
    }

    /**
     * For a non-null result, "url" carries optString("Data"), which is the empty string when the
     * key is absent. For null, setResult is skipped, so the caller sees the default
     * RESULT_CANCELED.
     */
    public void finishWithResult(JSONObject result){

        if(result != null){
            Intent resultIntent = new Intent();
            resultIntent.putExtra("url", result.optString("Data"));

            this.setResult(Activity.RESULT_OK, resultIntent);
        }

        this.finish();
    }

    public void showPreview(){

        findViewById(R.id.pdf_player).setVisibility(View.VISIBLE);

        // The viewer is bound to the pdf_player container made visible just above, and
        // setupPdfOpen opens mediaPath inside it.
        final PdfItemView pdfViewer = new PdfItemView(this, findViewById(R.id.pdf_player), mediaPath);
        pdfViewer.setupPdfOpen();

        TextView fName = (TextView) findViewById(R.id.file_Name);
        // Only the last path segment is shown, e.g. "/sdcard/docs/report.pdf" displays as
        // "report.pdf".
        fName.setText(new File(mediaPath).getName());
    }

    public void setupCancelButton(){
        Button cancelButton = (Button) findViewById(R.id.pdf_editor_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(null);
            }
        });
    }

    public void setupSendButton(){
        Button sendButton = (Button) findViewById(R.id.pdf_editor_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload starts only when validation passes; on failure validateMedia has
                // already shown its own toast.
                if(validateMedia()){
                    try {
                        uploadMedia();
                    } catch (FileNotFoundException e) {

                    }
                }
            }
        });

    }

    public void uploadMedia() throws FileNotFoundException {

        // The progress overlay is shown before the request starts; the activity closes when
        // onResult arrives.
        findViewById(R.id.bg_progress).setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("deviceid", deviceId);
        params.put("filetype", 4);
        params.put("uploadtype", 3);
        params.put("channelid", channelId);
        params.put("formid", formId);
        // Putting a File into RequestParams throws FileNotFoundException when the file is missing,
        // which is why uploadMedia declares it.
        params.put("file", new File(mediaPath));

        // The activity is passed as the callback, so the reply comes back through onResult.
        new HttpRequest(this, params, appController.chatMediaUrl, this).execute();
    }

    /**
     * Valid only when the path is non-empty, the file exists, and its length is at most 10,485,760
     * bytes (1024*1024*10). A 12 MB file gets the max-size message plus " 10Mb". A missing file or
     * empty path gets the generic message.
     */
    public boolean validateMedia(){
        boolean isValid = false;
        String errMessage = "";
        if(!mediaPath.isEmpty()){

            File mediaFile = new File(mediaPath);
            if(mediaFile.exists()){

                // The check is strictly greater-than, so a file of exactly 10,485,760 bytes is
                // accepted.
                if(mediaFile.length() > (1024 * 1024 * 10)){
                    errMessage = getString(R.string.toast_maxsize)+" 10Mb";
                }
                else{
                    isValid = true;
                }
            }
        }

        if(!isValid){
            if(errMessage.isEmpty()){
                errMessage = "Error or sending media";
            }

            appController.showToast(errMessage, Toast.LENGTH_LONG);
        }

        return isValid;
    }

    @Override
    public void onBackPressed() {
        finishWithResult(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfeditor);

        previewTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        Toolbar toolBar = (Toolbar) findViewById(R.id.a_chat_videoeditor_toolbar);
        setSupportActionBar(toolBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");

        DeviceRegistrationRequest.applyToolbarBackground(toolBar);
        DeviceRegistrationRequest.tintNavigationIcon(toolBar);

        ((TextView)findViewById(R.id.a_chat_videoeditor_toolbar_title)).setText(getString(R.string.title_activity_chat_video_editor));

        Intent mediaData = getIntent();

        // channelId and formId below fall back to 0 when their extras are absent.
        mediaPath = mediaData.getStringExtra("selectedmedia");
        channelId = mediaData.getLongExtra("channelId", 0);
        formId = mediaData.getLongExtra("formId", 0);
        deviceId = mediaData.getStringExtra("deviceId");

        setupCancelButton();
        setupSendButton();

        // Runs last because PdfItemView and the file-name label both read mediaPath, which is
        // assigned just above.
        showPreview();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pdfeditor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (item.getItemId()){

            // The home button finishes without a result, then control still falls through to the
            // checks below.
            case android.R.id.home:
                finishWithResult(null);
                break;

        }

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
