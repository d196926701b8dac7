package com.telbeto.veritak.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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
import com.telbeto.veritak.views.MediaItemView;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * Previews a chosen image for a form field and uploads it (filetype 1); the activity result
 * carries the uploaded URL on success. The image sibling of AudioEditorActivity; VideoEditorActivity
 * is this screen on the video layout.
 */
public class ImageEditorActivity extends ReceiverBaseActivity implements RequestCallback {

	// The layout, views, title and upload file type of the media this editor handles.
	int layout = R.layout.activity_chat_image_editor;
	int toolbarId = R.id.a_chat_imageeditor_toolbar;
	int titleId = R.id.a_chat_imageeditor_toolbar_title;
	int title = R.string.title_activity_chat_image_editor;
	int cancelId = R.id.image_editor_cancel;
	int sendId = R.id.image_editor_send;
	int fileType = 1;

	public String mediaPath;
	public long channelId;
	long formId;
	String deviceId;
	int uploadType;

	@Override
	public void onBackPressed() {
		finishWithResult(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);

		Toolbar toolbar = (Toolbar) findViewById(toolbarId);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("");
		DeviceRegistrationRequest.applyToolbarBackground(toolbar);
		DeviceRegistrationRequest.tintNavigationIcon(toolbar);
		((TextView) findViewById(titleId)).setText(getString(title));

		Intent callerIntent = getIntent();
		mediaPath = callerIntent.getStringExtra("selectedmedia");
		channelId = callerIntent.getLongExtra("channelId", 0);
		uploadType = callerIntent.getIntExtra("uploadtype", 0);
		formId = callerIntent.getLongExtra("formId", 0);
		deviceId = callerIntent.getStringExtra("deviceId");

		setupCancelButton();
		setupSendButton();
		setupPlayer();
	}

	/** RESULT_OK with the "Data" field of the reply as "url"; null finishes without a result. */
	public void finishWithResult(JSONObject data) {
		if (data != null) {
			Intent i = new Intent();
			i.putExtra("url", data.optString("Data"));
			setResult(Activity.RESULT_OK, i);
		}
		finish();
	}

	public void setupPlayer() {
		findViewById(R.id.a_setting_profile_setphoto).setVisibility(View.GONE);
		findViewById(R.id.image_player).setVisibility(View.VISIBLE);
		MediaItemView imagePlayer = new MediaItemView(this, findViewById(R.id.image_player), mediaPath);
		imagePlayer.loadFullView();
	}

	public void setupCancelButton() {
		((Button) findViewById(cancelId)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult(null);
			}
		});
	}

	public void setupSendButton() {
		((Button) findViewById(sendId)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateMedia())
					try {
						uploadMedia();
					} catch (FileNotFoundException nfe) {
					}
			}
		});
	}

	/** Accepts an existing file of at most 10 MB, as the other form media editors do. */
	public boolean validateMedia() {
		String errorStr = "";
		boolean fileOK = false;
		if (mediaPath != null && !mediaPath.isEmpty()) {
			File f = new File(mediaPath);
			if (f.exists()) {
				if (f.length() <= 10 * 1024 * 1024) {
					fileOK = true;
				} else {
					errorStr += (getString(R.string.toast_maxsize) + " 10Mb");
				}
			}
		}
		if (!fileOK) {
			if (errorStr.isEmpty()) {
				LKApp.instance.session.showToast(getString(R.string.error_media_sending), Toast.LENGTH_LONG);
			} else {
				LKApp.instance.session.showToast(errorStr, Toast.LENGTH_LONG);
			}
		}
		return fileOK;
	}

	public void uploadMedia() throws FileNotFoundException {
		findViewById(R.id.bg_progress).setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("deviceid", deviceId);
		params.put("filetype", fileType);
		params.put("uploadtype", uploadType);
		params.put("channelid", channelId);
		params.put("formid", formId);
		params.put("file", new File(mediaPath));
		new HttpRequest(this, params, LKApp.instance.session.chatMediaUrl, this).execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finishWithResult(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResult(String tag, JSONObject data, String message) {
		finishWithResult(data);
	}

	@Override
	public void onError(String tag, int statusCode, String message, String response) {
		findViewById(R.id.bg_progress).setVisibility(View.GONE);
		LKApp.instance.session.showToast(getString(R.string.error_media_sending), Toast.LENGTH_LONG);
	}

	@Override
	public void onProgress(String tag, long count, long total) {
	}
}
