/*
 * Embeds a YouTube video at a fixed page position and picks one of two players by size. A widget
 * of at least 200 by 110 dp gets a YouTubePlayerSupportFragment hosted in a FrameLayout through
 * the FragmentManager. Anything smaller gets a WebView loading an embed iframe. Both players read
 * the video id from the URL's v query parameter, and isWebView tells hide, show and addToView
 * which view to use. When the native player enters fullscreen, the video is handed to
 * FullScreenYoutubeVideo and the embedded player returns to normal size.
 */
package com.meldalia.android.widgetutils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.meldalia.android.FullScreenYoutubeVideo;
import com.meldalia.android.utils.ViewUtils;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.net.MalformedURLException;
import java.net.URL;

public class WVideoYoutube extends Widget {

	private static final String TAG = WVideoYoutube.class.getSimpleName();

	private FrameLayout mPlayerView;
	private WebView mPlayerWebView;
	private boolean isWebView = false;
	private YouTubePlayerSupportFragment mPlayerFragment;
	public String urlYoutube;
	private FragmentManager mManager;
	private String idVideo;

	public WVideoYoutube(Number id, Integer px, Integer py, Integer w, Integer h, String type, Context context, Integer actX, Integer actY, String actIcon, int actWidth, int actHeight, String resourcePath, FragmentManager manager, String catalogId) {

		super(id, px, py, w, h, type, context, actX, actY, actIcon, actWidth, actHeight, catalogId);

		urlYoutube = resourcePath;

		this.mManager = manager;

		// Example: at 480 dpi the factor is 3, so the native player needs at least 600 by 330 px.
		// A widget 599 px wide falls back to the WebView.
		if(widgetWidth >= convertDpToPixels(200) && widgetHeight >= convertDpToPixels(110)){
			createYoutubeVideoPlayer();
		}else{
			this.isWebView = true;
			createWidget();
		}
	}

	@Override
	public void hide() {
		if(isWebView){
			mPlayerWebView.setVisibility(WebView.GONE);
		}else{
			mPlayerView.setVisibility(FrameLayout.GONE);
		}
	}


	@Override
	public void show() {
		if(isWebView){
			mPlayerWebView.setLayoutParams(setParams());
			if(visibility){
				mPlayerWebView.setVisibility(WebView.VISIBLE);
			}
		}else{
			mPlayerView.setLayoutParams(setParams());
			if(visibility){
				mPlayerView.setVisibility(FrameLayout.VISIBLE);
			}
		}
	}

	private RelativeLayout.LayoutParams setParams() {

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);

		params.leftMargin = widgetPx;
		params.topMargin = widgetPy;

		int rightMargin = getRightMargin(widgetPx);
		int bottomMargin = getBottomMargin(widgetPy);

		if(rightMargin > 0 ){
			params.rightMargin = -rightMargin;
		}

		if(bottomMargin > 0){
			params.bottomMargin = -bottomMargin;
		}

		return params;

	}

	@Override
	public void addToView(ViewGroup viewGroup) {

		if(imageView != null){
			viewGroup.addView(imageView);
		}
		if(isWebView){
			viewGroup.addView(mPlayerWebView);
		}else{
			viewGroup.addView(mPlayerView);
			// The fragment is placed into the view with mPlayerView's id, so mPlayerView must
			// already be in the hierarchy when the commit runs.
			mManager.beginTransaction().add(mPlayerView.getId(), mPlayerFragment).commit();
		}

	}

	public void createWidget(){
		mPlayerWebView = new WebView(context);

		// The iframe embed runs scripts, so JavaScript is enabled before the HTML is loaded.
		mPlayerWebView.getSettings().setJavaScriptEnabled(true);
		mPlayerWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mPlayerWebView.setWebChromeClient(new WebChromeClient());
		mPlayerWebView.setLayoutParams(setParams());
		String html = this.getHTML(extractYoutubeId(this.urlYoutube));
		mPlayerWebView.loadDataWithBaseURL("", html , "text/html", "UTF-8", "");

		if(activatorPresence){
			mPlayerWebView.setVisibility(WebView.GONE);
			visibility = false;
		}else{
			visibility = true;
		}
	}

	public void createYoutubeVideoPlayer(){
		mPlayerView = new FrameLayout(context);
		mPlayerView.setLayoutParams(setParams());
		// This id is how the transaction in addToView finds the container; each player has its
		// own, so two players on one page get a container each.
		mPlayerView.setId(ViewUtils.generateViewId());
		mPlayerFragment = YouTubePlayerSupportFragment.newInstance();
		// Once the player is ready, the listener cues the video rather than playing it, and it
		// routes fullscreen changes to doLayout. On failure only a log line is written and the
		// container stays empty.
		mPlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRestored) {

				youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
				youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
					@Override
					public void onFullscreen(boolean isFullscreen) {
						doLayout(youTubePlayer, isFullscreen, extractYoutubeId(WVideoYoutube.this.urlYoutube));
					}
				});
				youTubePlayer.cueVideo(extractYoutubeId(WVideoYoutube.this.urlYoutube));
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
				Log.e(TAG, "Failure when initializing the YT player");
			}
		});
		if(activatorPresence){
			mPlayerView.setVisibility(FrameLayout.GONE);
			visibility = false;
		}else{
			visibility = true;
		}
	}

	protected String extractYoutubeId(String url) {

		String query;
		try {
			query = new URL(url).getQuery();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		}

		if(query == null){
			return "";
		}

		String params[] = query.split("&");

		String id = null;

		for(String param : params){
			String keyValue[] = param.split("=");

			// A bare "v" with no "=" splits into one element and is skipped by the length check.
			if("v".equals(keyValue[0]) && keyValue.length > 1){
				id = keyValue[1];
			}
		}

		return id;
	}

	private void doLayout(YouTubePlayer youTubePlayer, boolean isFullscreen, String videoID) {

		// Only entering fullscreen is acted on. The separate activity plays the video, and
		// setFullscreen(false) puts the embedded player back so it does not stay in fullscreen as
		// well.
		if (isFullscreen) {
			Intent intent = new Intent(context, FullScreenYoutubeVideo.class);
			intent.putExtra("KEY_VIDEO_ID", videoID);
			context.startActivity(intent);
			youTubePlayer.setFullscreen(false);
		}
	}

	public String getHTML(String videoId) {

		// fs=0 hides the embed's own fullscreen button, and the 100% width and height make the
		// iframe fill the WebView.
		String html = "<iframe class=\"youtube-player\" "
				+ "style=\"border: 0; width: 100%; height: 100%;"
				+ "padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" "
				+ "src=\"http://www.youtube.com/embed/"
				+ videoId
				+ "?fs=0\" frameborder=\"0\" allowfullscreen autobuffer controls onclick=\"this.play()\">\n</iframe>\n";
		return html;
	}


}
