/*
 * Builds a full-screen window in code and plays the address from the launching intent in it. The
 * window holds one VideoView filling a FrameLayout, with a MediaController attached. Everything is
 * done in onCreate, so no fields are kept.
 */
package com.meldalia.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the Intent extra KEY_VIDEO_PATH (a local path or a stream URL, as WVideo
 * plays it) full screen, with a MediaController.
 */
public class FullScreenVideoActivity extends Activity {

	public static final String KEY_VIDEO_PATH = "KEY_VIDEO_PATH";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView below, because Android rejects
		// window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FrameLayout layout = new FrameLayout(this);
		VideoView videoView = new VideoView(this);
		layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(layout);

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		// The extra goes through Uri.parse as it is, with no scheme added. The launching intent
		// must carry it, since the value is read only here.
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(KEY_VIDEO_PATH)));
		videoView.requestFocus();
		videoView.start();
	}
}
