package com.telbeto.veritak.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telbeto.veritak.R;
import com.telbeto.veritak.activities.base.ReceiverBaseActivity;
import com.telbeto.veritak.core.DeviceRegistrationRequest;
import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;
import com.telbeto.veritak.models.FormFile;
import com.telbeto.veritak.network.callback.RequestCallback;
import com.telbeto.veritak.network.request.HttpRequest;
import com.telbeto.veritak.utils.FormDownloadTask;
import com.telbeto.veritak.utils.JsBridge;
import com.telbeto.veritak.utils.MediaManager;
import com.telbeto.veritak.views.FormView;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Composes a new kast (kastType other than 2) or poll (kastType 2) for the channel in the
 * "intentparam" bundle, or, with "isFormTab", fills the "formItem" form of that channel. Preview
 * opens PreviewKastActivity / PrviewPollActivity with the composed fields; send posts them to the
 * URL registration gave for new kasts (URLNewKast) or polls (URLNewPoll).
 * No code in the app shows the server's field names; the composer's preview keys are used.
 */
public class NewKastContentActivity extends ReceiverBaseActivity implements RequestCallback {

    Bundle params;
    boolean isFormTab;
    FormFile formItem;
    int kastType;
    String channelName;
    long serverChannelId;
    FormView formView;
    Handler handler;
    /** An image shared from another app (ShareActivity, EXTRA_STREAM), as the app's own copy; "" without one. */
    String sharedImage = "";

    String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    boolean isPoll() {
        return !isFormTab && kastType == 2;
    }

    /** The composed fields under the keys the preview screens read. */
    Bundle composed() {
        Bundle b = new Bundle();
        b.putString("channelName", channelName);
        b.putString("msgTitle", text(R.id.nk_title));
        b.putString("msgContent", text(R.id.nk_content));
        b.putString("infoSourceURL", "");
        b.putString("locationLat", "");
        b.putString("locationLong", "");
        b.putString("callbackNo", "");
        b.putString("selectedMediaFullPathName", sharedImage);
        b.putInt("mediaType", sharedImage.isEmpty() ? 0 : 1);
        b.putLong("formid", 0);
        int[] options = {R.id.nk_option1, R.id.nk_option2, R.id.nk_option3, R.id.nk_option4, R.id.nk_option5};
        for (int i = 0; i < options.length; i++) {
            b.putString("option" + (i + 1), text(options[i]));
        }
        b.putString("pollCloseOn", "");
        b.putInt("isAnonymous", 0);
        return b;
    }

    /** A kast needs a title or text; a poll a question and two options. */
    boolean isComplete(Bundle b) {
        if (isPoll()) {
            return !b.getString("msgTitle").isEmpty() && !b.getString("option1").isEmpty()
                    && !b.getString("option2").isEmpty();
        }
        return !b.getString("msgTitle").isEmpty() || !b.getString("msgContent").isEmpty();
    }

    void preview() {
        Intent intent = new Intent(this, isPoll() ? PrviewPollActivity.class : PreviewKastActivity.class);
        intent.putExtra("intentparam", composed());
        startActivity(intent);
    }

    void send() {
        if (isFormTab) {
            // The page validates and answers through the bridge's submitForm
            formView.pageLoaded = false;
            formView.submitValidations(true, true);
            return;
        }
        Bundle b = composed();
        if (!isComplete(b)) {
            LKApp.instance.session.showToast(getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
            return;
        }
        RequestParams rp = new RequestParams();
        for (String key : b.keySet()) {
            rp.put(key, String.valueOf(b.get(key)));
        }
        try {
            if (!sharedImage.isEmpty()) rp.put("file", new File(sharedImage));
        } catch (FileNotFoundException e) {
            LKApp.instance.session.showToast(getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
            return;
        }
        post(rp, isPoll() ? LKApp.instance.session.urlNewPoll : LKApp.instance.session.urlNewKast);
    }

    void post(RequestParams rp, String url) {
        if (url == null || url.isEmpty()) {
            LKApp.instance.session.showToast(getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
            return;
        }
        rp.put("deviceid", LKApp.instance.session.deviceId);
        rp.put("channelid", serverChannelId);
        findViewById(R.id.bg_progress).setVisibility(View.VISIBLE);
        new HttpRequest(this, rp, url, this).execute();
    }

    /** Sends the filled form as a new kast of the channel. */
    void submitForm(String data) {
        RequestParams rp = new RequestParams();
        rp.put("formid", formItem.formId);
        rp.put("msgContent", data);
        post(rp, LKApp.instance.session.urlNewKast);
    }

    void loadForm() {
        findViewById(R.id.nk_compose).setVisibility(View.GONE);
        findViewById(R.id.nk_preview).setVisibility(View.GONE);
        formView = (FormView) findViewById(R.id.nk_form);
        formView.setVisibility(View.VISIBLE);
        formView.setCallBack(new JsBridge.JsBridgeListener() {
            public void getUserProfile(String callback, String extra) {}
            public void loadUserProfileData(String callback, String extra, int option) {}
            public void onPageLoaded() {}
            public void onDataLoaded() {}
            public void submitForm(final String input) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        NewKastContentActivity.this.submitForm(input);
                    }
                });
            }
            public void submitFormWithKey(String input, String token) {
                submitForm(input);
            }
            public void requestLocation() {}
            public void updateFormStatus(String formId, int status) {}
            public void openUserProfile() {}
            public void openChannel(String handle) {}
            public void openKast(long kastId) {}
            public void showMessage(String message) {
                LKApp.instance.session.showToast(message, Toast.LENGTH_SHORT);
            }
            public void pickMedia(int max, String callback) {}
            public void pickMediaLimited(int max, String type, int minDimension) {}
            public void openForm(String formName, String formId) {}
            public void openPaymentGateway(String xml, String type, String background, String success) {}
            public void addToBag(String extId, String itemId, String price, String urlLink, String objValue) {}
        });
        String html = "";
        Bundle parts = null;
        Cursor c = new LocalDataStore(this).getForm(formItem.formId);
        if (c.moveToFirst()) {
            html = c.getString(c.getColumnIndex("HtmlDataBody"));
            // Parts not downloaded yet are fetched first, as ContactFragment.loadForm does; the form loads after
            if (c.getInt(c.getColumnIndex("BodyDownloadStatus")) == 0 && LKApp.instance.session.isNetworkConnected()) {
                parts = FormDownloadTask.partsOf(c);
            }
        }
        c.close();
        if (parts != null) {
            new FormDownloadTask(parts, new FormDownloadTask.FormDownloadListener() {
                public void onFormDownloaded(long formID) {
                    if (!isFinishing()) loadForm();
                }
            }, this);
            return;
        }
        formView.pageLoaded = false;
        formView.loadFormData(html == null ? "" : html, false);
        formView.setTimeout(0L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_kast_content);
        handler = new Handler(getMainLooper());

        Intent intent = getIntent();
        params = intent.getBundleExtra("intentparam");
        if (params == null) params = new Bundle();
        isFormTab = intent.getBooleanExtra("isFormTab", false);
        formItem = (FormFile) intent.getSerializableExtra("formItem");
        if (formItem == null) isFormTab = false;
        kastType = params.getInt("kastType", 1);
        channelName = params.getString("channelName", "");
        serverChannelId = params.getLong("serverChannelID", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.nk_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(isFormTab ? formItem.title : channelName);
        DeviceRegistrationRequest.applyToolbarBackground(toolbar);
        DeviceRegistrationRequest.tintNavigationIcon(toolbar);

        if (isFormTab) {
            loadForm();
        } else if (!isPoll()) {
            findViewById(R.id.nk_option1).setVisibility(View.GONE);
            findViewById(R.id.nk_option2).setVisibility(View.GONE);
            findViewById(R.id.nk_option3).setVisibility(View.GONE);
            findViewById(R.id.nk_option4).setVisibility(View.GONE);
            findViewById(R.id.nk_option5).setVisibility(View.GONE);
            // A text shared into the app (ShareActivity) becomes the kast text
            if (ShareActivity.shareIntent != null) {
                String shared = ShareActivity.shareIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (shared != null) ((EditText) findViewById(R.id.nk_content)).setText(shared);
                Uri image = ShareActivity.shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (image != null && ShareActivity.shareIntent.getType().startsWith("image/")) {
                    Uri copy = new MediaManager(this).compressImageToFile(image, false);
                    if (copy != null) sharedImage = copy.getPath();
                }
                ShareActivity.shareIntent = null;
            }
        } else {
            findViewById(R.id.nk_content).setVisibility(View.GONE);
        }

        findViewById(R.id.nk_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview();
            }
        });
        findViewById(R.id.nk_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    public void onResult(String tag, JSONObject data, String message) {
        findViewById(R.id.bg_progress).setVisibility(View.GONE);
        if (data != null && data.optInt("StatusValue") == 1) {
            LKApp.instance.session.showToast(getString(R.string.toast_msgsend), Toast.LENGTH_SHORT);
            finish();
        } else {
            LKApp.instance.session.showToast(getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onError(String tag, int statusCode, String message, String response) {
        findViewById(R.id.bg_progress).setVisibility(View.GONE);
        LKApp.instance.session.showToast(getString(R.string.toast_errorsend), Toast.LENGTH_SHORT);
    }

    @Override
    public void onProgress(String tag, long count, long total) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
