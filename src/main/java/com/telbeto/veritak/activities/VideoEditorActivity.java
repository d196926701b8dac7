package com.telbeto.veritak.activities;

import android.view.View;

import com.telbeto.veritak.R;
import com.telbeto.veritak.views.VideoPlayerView;

/**
 * Previews a chosen video for a form field and uploads it (filetype 2); the activity result
 * carries the uploaded URL on success. The image editor on the video layout.
 */
public class VideoEditorActivity extends ImageEditorActivity {

	public VideoEditorActivity() {
		layout = R.layout.activity_chat_video_editor;
		toolbarId = R.id.a_chat_videoeditor_toolbar;
		titleId = R.id.a_chat_videoeditor_toolbar_title;
		title = R.string.title_activity_chat_video_editor;
		cancelId = R.id.video_editor_cancel;
		sendId = R.id.video_editor_send;
		fileType = 2;
	}

	@Override
	public void setupPlayer() {
		findViewById(R.id.video_player).setVisibility(View.VISIBLE);
		VideoPlayerView videoPlayer = new VideoPlayerView(this, findViewById(R.id.video_player), mediaPath, 0);
		videoPlayer.showIdle();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (VideoPlayerView.player != null)
			VideoPlayerView.playingView.stopPlayback();
	}
}
