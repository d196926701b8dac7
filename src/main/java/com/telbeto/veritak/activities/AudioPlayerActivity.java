/*
 * Plays one media item received as the serializable GalleryParam extra. It shows the item's url
 * and file name as titles, binds the AudioPlayer view, and starts playback at once by simulating a
 * tap on play. The completion callback acts like pressing back, and onDestroy releases the shared
 * static player.
 */
package com.telbeto.veritak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.telbeto.veritak.R;
import com.telbeto.veritak.models.MediaItem;
import com.telbeto.veritak.views.AudioPlayer;

public class AudioPlayerActivity extends AppCompatActivity implements AudioPlayer.PlaybackCompletionListener{

	AudioPlayer player;
	MediaItem galleryItem;
	
	@Override
	public void onPlaybackComplete(MediaItem validItem) {
		this.onBackPressed();
	}
	
	void setupPlayer(){
		player.setVisibility(View.VISIBLE);
		
		// Player controls are bound only when downloadState is 2; otherwise the player is only made
		// visible.
		if(galleryItem.downloadState==2){
			player.bindViews(galleryItem);
			player.setupControls();
			// With this activity registered as the listener, the end of playback closes the
			// screen.
			player.completionListener = this;
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);
		Intent i = this.getIntent();
		galleryItem = (MediaItem) i.getSerializableExtra("GalleryParam"); 
		player = (AudioPlayer) findViewById(R.id.audioPlayer);
		((TextView)findViewById(R.id.titile)).setText(galleryItem.url);
		((TextView)findViewById(R.id.subTitile)).setText(galleryItem.fileName);
		setupPlayer();
		// The click comes after setupPlayer so that the controls are already bound when playback
		// starts.
		player.playButton.performClick();
		
	}
	
	@Override
	protected void onDestroy() {
		// The static player is released and the shared controls are reset before the superclass
		// teardown.
		if(AudioPlayer.mediaPlayer!=null){
			AudioPlayer.activePlayer.release();
			AudioPlayer.resetControlsAndSeek();
		}
		super.onDestroy();
	}
}
