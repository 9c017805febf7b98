/*
 * Moves a web page's full-screen video into a separate layout and back again. onShowCustomView
 * stores the view and its callback, swaps which of the two layouts is visible and sets the
 * window's fullscreen flag. onHideCustomView undoes each of those steps, tells the WebView through
 * the stored callback, and drops the stored references. The isVideoFullscreen flag is the shared
 * state: it guards onHideCustomView against a second call and lets onBackPressed decide whether a
 * back press belongs to the video.
 */
package com.meldalia.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

/**
 * WebChromeClient that plays a web page's video full screen: the video view the WebView hands to
 * onShowCustomView goes into the video layout while the non-video layout is hidden, and
 * onHideCustomView (also run by onBackPressed) puts things back. Each change is reported to the
 * ToggledFullscreenCallback.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private Activity activity;
	private View activityNonVideoView;
	private ViewGroup activityVideoView;

	/**
	 * Set true by onShowCustomView and false by onHideCustomView; videoViewContainer and
	 * videoViewCallback hold values only while it is true.
	 */
	private boolean isVideoFullscreen;
	private View videoViewContainer;
	private CustomViewCallback videoViewCallback;

	private ToggledFullscreenCallback toggledFullscreenCallback;

	public VideoEnabledWebChromeClient(Activity activity, View activityNonVideoView, ViewGroup activityVideoView) {
		this.activity = activity;
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
	}

	public boolean isVideoFullscreen() {
		return isVideoFullscreen;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		this.toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		isVideoFullscreen = true;
		videoViewContainer = view;
		videoViewCallback = callback;

		// INVISIBLE rather than GONE keeps the page layout's place in the layout, so it comes back
		// with its size unchanged.
		activityNonVideoView.setVisibility(View.INVISIBLE);
		activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		activityVideoView.setVisibility(View.VISIBLE);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		// Without this guard a second call would try to remove a cleared view and call
		// onCustomViewHidden on a null callback.
		if (!isVideoFullscreen) {
			return;
		}
		isVideoFullscreen = false;

		activityVideoView.setVisibility(View.INVISIBLE);
		activityVideoView.removeView(videoViewContainer);
		activityNonVideoView.setVisibility(View.VISIBLE);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The WebView is told only after the layouts and the window flag are restored. The
		// references are cleared afterwards, so a later show starts from empty state.
		videoViewCallback.onCustomViewHidden();
		videoViewContainer = null;
		videoViewCallback = null;

		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(false);
		}
	}

	/**
	 * Leaves video fullscreen when it is on.
	 * @return true when the back press was handled here.
	 */
	public boolean onBackPressed() {
		if (isVideoFullscreen) {
			onHideCustomView();
			return true;
		}
		return false;
	}
}
