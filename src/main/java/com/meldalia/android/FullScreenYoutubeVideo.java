/*
 * Full-screen YouTube player for the video id passed in the KEY_VIDEO_ID extra. onCreate starts
 * player initialization; on success the player is forced to full screen, the video is cued and a
 * fullscreen listener is attached. That listener finishes the activity once the player leaves full
 * screen after having been in it. The listener is detached while state is saved and attached again
 * in onResume, so full-screen changes during recreation do not close the activity.
 */
package com.meldalia.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class FullScreenYoutubeVideo extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

	public static final String KEY_VIDEO_ID = "KEY_VIDEO_ID";
	private static final String DEBUG_DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
	/**
	 * Becomes true the first time the player reports full screen; until then, leaving full screen
	 * does not finish the activity.
	 */
	private boolean mFirstFullScreenSet;
	
	private YouTubePlayer mYouTubePlayer;
	private String mVideoId;
	// Closes the activity when the player leaves fullscreen.
	private final YouTubePlayer.OnFullscreenListener mFullscreenListener = new YouTubePlayer.OnFullscreenListener() {
		@Override
		public void onFullscreen(boolean isFullScreen) {
			exitFromFullscreen(isFullScreen);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_fullscreen_activity);
		
		mVideoId = getIntent().getStringExtra(KEY_VIDEO_ID);
		
		YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
		youTubePlayerView.initialize(DEBUG_DEVELOPER_KEY, this);
		
	}
	
	@Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Stop listening for fullscreen changes
        if (mYouTubePlayer != null) {
            // Detaching the listener here keeps full-screen changes around state saving from
            // reaching exitFromFullscreen and closing the activity.
            mYouTubePlayer.setOnFullscreenListener(null);
        }

        super.onSaveInstanceState(bundle);
    }
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {		
		mYouTubePlayer = youTubePlayer;
		mYouTubePlayer.setFullscreenControlFlags(8);
		mYouTubePlayer.setFullscreen(true);
		// cueVideo loads the video without starting playback, so the user starts it.
		mYouTubePlayer.cueVideo(mVideoId);
		mYouTubePlayer.setOnFullscreenListener(mFullscreenListener);
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens again after onSaveInstanceState stopped it.
		if (mYouTubePlayer != null) {
			mYouTubePlayer.setOnFullscreenListener(mFullscreenListener);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Finishes only on a move from full screen to normal: a report of false before any true, e.g.
	 * during setup, is ignored.
	 */
	private void exitFromFullscreen(boolean isFullScreen) {
		Log.e("TAG", "Exit: " + isFullScreen);
		if(isFullScreen){
			mFirstFullScreenSet= true;
		}
		if(!isFullScreen && mFirstFullScreenSet) {				
			finish();
		}
	}
}
