/*
 * Plain stand-in for the video player library, which is not served here: the player as a
 * support Fragment. Its view is a YouTubePlayerView, initialized once the view exists.
 * Only the members the app calls are here.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private YouTubePlayerView mPlayerView;
	private String mDeveloperKey;
	private YouTubePlayer.OnInitializedListener mListener;

	public static YouTubePlayerSupportFragment newInstance() {
		return new YouTubePlayerSupportFragment();
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		mDeveloperKey = developerKey;
		mListener = listener;
		if (mPlayerView != null)
			mPlayerView.initialize(mDeveloperKey, mListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPlayerView = new YouTubePlayerView(getActivity());
		if (mListener != null)
			mPlayerView.initialize(mDeveloperKey, mListener);
		return mPlayerView;
	}

	@Override
	public void onDestroyView() {
		mPlayerView = null;
		super.onDestroyView();
	}
}
