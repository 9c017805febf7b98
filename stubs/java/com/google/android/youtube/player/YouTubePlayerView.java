/*
 * Plain stand-in for the video player library, which is not served here: the player view.
 * initialize() hands a player to the listener at once; the player shows the cued video id as
 * plain text, and a tap on it toggles fullscreen like the player's fullscreen button.
 * Only the members the app calls are here.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		TextView videoText = new TextView(getContext());
		videoText.setGravity(Gravity.CENTER);
		removeAllViews();
		addView(videoText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Succeeds at once, inside this call, with wasRestored always false and the developer key
		// ignored; the library connects to its service later and may report a failure.
		listener.onInitializationSuccess(this, new PlainPlayer(videoText), false);
	}

	private static class PlainPlayer implements YouTubePlayer {

		private final TextView mVideoText;
		private boolean mFullscreen;
		private OnFullscreenListener mFullscreenListener;

		PlainPlayer(TextView videoText) {
			mVideoText = videoText;
			mVideoText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFullscreen(!mFullscreen);
				}
			});
		}

		@Override
		public void cueVideo(String videoId) {
			mVideoText.setText(videoId);
		}

		@Override
		public void setFullscreen(boolean fullscreen) {
			if (mFullscreen == fullscreen)
				return;
			// Only the flag changes and no layout changes, unlike the library player.
			mFullscreen = fullscreen;
			if (mFullscreenListener != null)
				mFullscreenListener.onFullscreen(fullscreen);
		}

		/** The plain player has no system UI of its own to control, so the flags change nothing. */
		@Override
		public void setFullscreenControlFlags(int flags) {
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			mFullscreenListener = listener;
		}
	}
}
