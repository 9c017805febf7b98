/*
 * Plain stand-in for the video player library, which is not served here: the player a
 * YouTubePlayerView or YouTubePlayerSupportFragment hands to its OnInitializedListener.
 * Only the members the app calls are here.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;

	/** Loads the video without playing it; this stand-in shows its id. */
	void cueVideo(String videoId);

	/** Changes the fullscreen state and reports a change to the OnFullscreenListener. */
	void setFullscreen(boolean fullscreen);

	void setFullscreenControlFlags(int flags);

	void setOnFullscreenListener(OnFullscreenListener listener);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}
}
