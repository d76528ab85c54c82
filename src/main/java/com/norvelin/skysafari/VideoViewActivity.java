/*
 * Plays the video at the launching intent's data URI in a full-screen VideoView with media
 * controls, starting playback immediately.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoViewActivity extends CommonActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		MediaController mc = new MediaController(this);
		videoView.setMediaController(mc);
		videoView.setVideoURI(getIntent().getData());
		videoView.start();
	}

}
