/*
 * Lets the user preview a locally selected audio file and then either discard it or upload it as
 * chat media. onCreate reads the file path and the upload ids from the launching intent into
 * fields, then wires the cancel button, the send button and a local-file player. Sending first
 * checks that the file exists and is at most 10 MB, then posts a multipart request with this
 * activity as the callback. onResult hands the server's Data string back to the caller as the url
 * extra with RESULT_OK. The back, home and cancel paths all finish without setting a result.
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
import com.telbeto.veritak.views.AudioPlayer2;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class AudioEditorActivity extends ReceiverBaseActivity implements
		RequestCallback {

	/**
	 * Path of the file to preview and upload, taken from the selectedmedia extra in onCreate.
	 */
	public String mediaPath;
	public Typeface typeface;
	public long channelId;
	/**
	 * These ids are read from the intent in onCreate and sent unchanged as form fields by
	 * uploadMedia; a missing numeric extra defaults to 0.
	 */
	long formId;
	String deviceId;
	int uploadType;

	
	@Override
	public void onBackPressed(){
		
		// Finishing without setResult leaves the caller with the default RESULT_CANCELED.
		finishWithResult(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_audio_editor);
		
		typeface = Typeface.createFromAsset(this.getAssets(),
				"fontawesome-webfont.ttf");
		//setup toolbar
		Toolbar toolbar = (Toolbar) this
				.findViewById(R.id.a_chat_audioeditor_toolbar);
		
		this.setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setTitle("");
		DeviceRegistrationRequest.applyToolbarBackground(toolbar);
		DeviceRegistrationRequest.tintNavigationIcon(toolbar);
		((TextView) this.findViewById(R.id.a_chat_audioeditor_toolbar_title))
				.setText(this.getString(R.string.title_activity_chat_audio_editor));

		// The extras are read before the setup calls below, because the player and the send
		// handler use mediaPath and the ids.
		Intent callerIntent = this.getIntent();
		mediaPath = callerIntent.getStringExtra("selectedmedia");
		channelId = callerIntent.getLongExtra("channelId", 0);
		uploadType =callerIntent.getIntExtra("uploadtype", 0);
		formId = callerIntent.getLongExtra("formId", 0);
		deviceId = callerIntent.getStringExtra("deviceId");

	
		setupCancelButton();
		setupSendButton();
		setupPlayer();
	}

	/**
	 * With a response, the value of its Data key becomes the url extra (optString gives an empty
	 * string when the key is absent). With null, the activity only finishes.
	 */
	public void finishWithResult(JSONObject data){
		if(data!=null){
			Intent i = new Intent();
			i.putExtra("url", data.optString("Data"));
			this.setResult(Activity.RESULT_OK,i);
		}
		finish();
	}
	
	public void setupPlayer(){
		
		this.findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
		// The player wraps the already inflated audio_player view and plays mediaPath from local
		// storage through setupLocalFile.
		AudioPlayer2 _audioPlayer = new AudioPlayer2(this, this.findViewById(R.id.audio_player), mediaPath, 0);
		_audioPlayer.setupLocalFile();
		
		
	}
	
	
	public void setupCancelButton(){
		

		((Button)findViewById(R.id.audio_editor_cancel)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishWithResult(null);
			}
		});
		
	}
	
	
	public void setupSendButton(){
		
		((Button)findViewById(R.id.audio_editor_send)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Upload runs only when validation passes; validateMedia shows its own toast when
				// it fails.
				if(validateMedia())
					try {
						uploadMedia();
					} catch (FileNotFoundException nfe) {
					}
			}
		});
		
	}
	
	/**
	 * Returns true only for a non-empty path to an existing file of at most 10 * 1024 * 1024 =
	 * 10,485,760 bytes. A file of exactly 10,485,760 bytes passes, and one byte more gets the
	 * max-size toast.
	 */
	public boolean validateMedia() {

		String errorStr = "";
		boolean fileOK = false;

		if (!mediaPath.isEmpty()) {
			
			

			File f = new File(mediaPath);

			if (f.exists()) {

				long _thisFileSize = f.length();

				if (_thisFileSize <= 10 * 1024 * 1024) {

					fileOK = true;

				} else {

					errorStr += (this.getString(R.string.toast_maxsize) +  " 10Mb");

				}

			}
		}

		// errorStr is set only by the size check, so an empty errorStr here means the path was
		// empty or the file was missing.
		if (!fileOK) {
			if(errorStr.isEmpty()){
			LKApp.instance.session.showToast(this.getString(R.string.error_media_sending),Toast.LENGTH_LONG); 
			}else{
				LKApp.instance.session.showToast(errorStr,Toast.LENGTH_LONG);
			}
		}
		return fileOK;

	}

	public void uploadMedia() throws FileNotFoundException {

		// The progress overlay is shown before the request starts; only a result finishes the
		// activity, and onError hides the overlay and shows an error.
		findViewById(R.id.bg_progress).setVisibility(View.VISIBLE);
	
		// filetype is always 3 here. RequestParams.put with a File throws FileNotFoundException
		// when the file is gone, which is why this method declares that exception.
		RequestParams _params = new RequestParams();
		_params.put("deviceid", deviceId);
		_params.put("filetype", 3);
		_params.put("uploadtype", uploadType);
		_params.put("channelid", channelId);
		_params.put("formid", formId);
		_params.put("file", new File(mediaPath));
		// This activity is the callback, so the response arrives in onResult or onError.
		HttpRequest _request = new HttpRequest(this, 
				_params,
				LKApp.instance.session.chatMediaUrl, 
				this);
		_request.execute();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_chat_audio_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home finishes without a result; the settings item is reported as handled but does
		// nothing else.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finishWithResult(null);
			break;
		default:

			break;
		}
		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResult(String tag, JSONObject data, String message) {

		
		// Any response that reaches onResult closes the screen, with its Data passed back to the
		// caller.
		finishWithResult(data);
				
	}

	@Override
	public void onError(String tag, int statusCode, String message, String response) {
		// The activity stays open, so send can be pressed again after the error.
		findViewById(R.id.bg_progress).setVisibility(View.GONE);
		LKApp.instance.session.showToast(this.getString(R.string.error_media_sending),Toast.LENGTH_LONG);
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// When a static player exists, it is released as this screen is destroyed.
		if(AudioPlayer2.mediaPlayer!=null)
		AudioPlayer2.currentPlayer.releasePlayer();
	}

	/**
	 * No progress is shown beyond the overlay that uploadMedia makes visible.
	 */
	@Override
	public void onProgress(String tag, long count, long total) {
		
	}


}
