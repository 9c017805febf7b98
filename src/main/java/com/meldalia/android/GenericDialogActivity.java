/*
 * Dialog-sized activity that shows the page named by the KEY_DATA extra in a WebView, finishing at
 * once when the extra is missing. A local file is first rewritten without its margin-top pixel
 * rules, then loaded by file URL; http and https values load directly. VideoEnabledWebChromeClient
 * handles video full screen, toggling the window between full screen and a fixed size, and gets
 * the first look at back presses. After the first page load, links open in an external app.
 */
package com.meldalia.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class GenericDialogActivity extends Activity {

	private static final String TAG = GenericDialogActivity.class.getSimpleName();

	public static final String KEY_DATA = "KEY_DATA";

	private VideoEnabledWebChromeClient mWebChromeClient;
	private WebView mWebView;
	private String mLinkHtml;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.generic_dialog_activity);

		// The extra is either an http(s) URL or a local file path.
		mLinkHtml = getIntent().getStringExtra(KEY_DATA);
		if(mLinkHtml == null) {
			finish();
		}
		else {
			// editFile runs on every value; for a URL the FileReader fails and the IOException is
			// swallowed, so nothing is rewritten.
			editFile(mLinkHtml);
			mWebView = (WebView) findViewById(R.id.webView);
			View nonVideoLayout = findViewById(R.id.nonVideoLayout);
			ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setDisplayZoomControls(false);		
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAllowFileAccess(true);
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);

			mWebView.setWebViewClient(new MyWebViewClient());
			// The VideoEnabledWebChromeClient handles video playback by pausing the WebView.
			mWebChromeClient = new VideoEnabledWebChromeClient(this, nonVideoLayout, videoLayout) {

				@Override
				public void onProgressChanged(WebView view, int progress) {
				}
			};
			mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
				@Override
				public void toggledFullscreen(boolean fullscreen) {
					// Fill the screen while a video is fullscreen, otherwise restore a fixed dialog size.
					if (fullscreen) {
						getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
					} else {
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						// Leaving full screen sets a fixed 650 by 650 pixel window, not the 80%
						// size chosen in onCreate.
						attrs.height = 650;
						attrs.width= 650;
						getWindow().setAttributes(attrs);
					}
				}
			});		

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			float density = dm.density;
			// Scales the page to offset screen density: density 2.0 gives 50, so the initial scale
			// is 50%; density 1.0 gives 100 and density 0.75 gives about 133, so no initial scale
			// is set for them.
			float scaling = 100f / density;
			if (scaling < 100)
				mWebView.setInitialScale((int) scaling);


			//Dimensions of the Dialog
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The dialog takes 80% of each screen side, e.g. 1080 by 1920 pixels gives 864 by
			// 1536.
			int dialogWidth = (int) (metrics.widthPixels *.8);
			int dialogHeight = (int) (metrics.heightPixels * .8);
			getWindow().setLayout(dialogWidth, dialogHeight);

			mWebView.setWebChromeClient(mWebChromeClient);
			if (mLinkHtml.startsWith("http://") || mLinkHtml.startsWith("https://")) {
				mWebView.loadUrl(mLinkHtml);
			} else {
				mWebView.loadUrl("file:///" + mLinkHtml);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Leave video fullscreen before saving the state
		if (mWebChromeClient.isVideoFullscreen()) {
			// onBackPressed lets the chrome client leave video full screen before the state is
			// saved.
			onBackPressed();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
		if (!mWebChromeClient.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Custom WebViewClient
	 * This handles the url clicked by user to be opened inside the Android phone's browser, not inside this activity.
	 */
	class MyWebViewClient extends WebViewClient{
		/**
		 * Counts URL loads this client let through; only the first one is kept in the WebView.
		 */
		int times=0;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{

			if(times>0)
			{
				// Every later link is sent to an external app through ACTION_VIEW, and returning
				// true stops the WebView loading it.
				view.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
				return true;
			}

			else
			{
				times++;
				return false;
			}
		}
	}

	/**
	 * Removes the margin-top declarations from the html file and rewrites it.
	 * @param filePath Path of the file to edit.
	 */
	private void editFile(String filePath) {
		File f = new File(filePath);
		try {
			BufferedReader r = new BufferedReader(new FileReader(f));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line).append('\n');
			}
			r.close();
			// Only the exact form with digits and px is removed, e.g. "margin-top:20px;" goes but
			// "margin-top: 20px;" stays; "margin-top:px;" also matches.
			String data = total.toString().replaceAll("margin-top:[0-9]*px;", "");

			// The file is deleted and recreated before writing; any IOException leaves the rest
			// undone with no error shown.
			f.delete();
			f.createNewFile();
			writeToFile(f, data);

		}catch (IOException e){}
	}

	/**
	 * Writes content from String into file object defined as parameter.<br>
	 * @param f File to write the data.
	 * @param data Content to write in the file.
	 */
	private void writeToFile(File f,String data){
		try{
			FileWriter out = new FileWriter(f);
			out.write(data);
			out.close();
		}
		catch (IOException e){}
	}

}
