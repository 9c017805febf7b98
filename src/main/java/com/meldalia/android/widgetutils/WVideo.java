/*
 * Places a video player at a fixed position and size on a page, with an optional tap-to-toggle pin
 * inherited from Widget. The constructor uses a local file, resolved under external storage by
 * createExternalPath, or else a stream URL. For either source it builds a CustomVideoView with a
 * CustomMediaController, whose extra icon opens FullScreenVideoActivity with the same path. A
 * cover image or black fill is set as the view's background until start() clears it. show
 * reapplies layout params before making the view visible, while hide only sets it gone.
 */
package com.meldalia.android.widgetutils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.meldalia.android.FullScreenVideoActivity;
import com.meldalia.android.R;

import java.io.File;

public class WVideo extends Widget {

	private String resourcePath;
	private String startVideo;
	private final Integer index;
	private final String catalogId;
	private CustomVideoView videoView;
	private String mVideoCover;
	private String mPathVideo;

	public WVideo(Number id, Integer px, Integer py, Integer w, Integer h, String type, String catalogId, Integer index, Context context, Integer actX, Integer actY, String actIcon, int actWidth, int actHeight, String videoLocal, String videoCover, String videoStream, String startVideo) {

		super(id, px, py, w, h, type, context, actX, actY, actIcon, actWidth, actHeight, catalogId);

		this.index = index;
		this.catalogId = catalogId;
		this.mVideoCover = videoCover;

		this.startVideo = startVideo;

		int currentapiVersion = Build.VERSION.SDK_INT;

		if(currentapiVersion < Build.VERSION_CODES.DONUT){

			videoStream = videoStream.replace("http", "rtsp");

			String temp[] = videoStream.split("/");

			videoStream = "";

			for(int i = 0; i < temp.length -1 ; i++){
				videoStream = videoStream + temp[i];
			}

		}

		// videoLocal takes precedence over videoStream. If both are null, no view is built and
		// videoView remains null.
		if(videoLocal != null){
			mPathVideo = createExternalPath(videoLocal);
			createWidget();
		}else if (videoStream != null){
			mPathVideo = videoStream;
			createStreamingVideo();
		}

	}

	public String getStartVideo(){
		return this.startVideo;
	}

	public void startVideoRemote() {
		videoView.start();
	}

	public void pauseVideoRemote() {
		videoView.pause();
	}

	protected String createExternalPath(String file){

		File extStore = Environment.getExternalStorageDirectory();
		String package_name = context.getPackageName();
		// Example: index 3, catalogId "c7" and file "clip.mp4" give <external storage>/<package
		// name>/Meldalia/c7/pages/page_3/clip.mp4. index must be non-null because toString is
		// called on it.
		String ind_ = index.toString();
		ind_ = "page_" + ind_;
		String path = extStore + "/" + package_name + "/Meldalia/" + catalogId + "/pages/" + ind_ + "/" + file;

		return path;
	}

	@Override
	public void hide() {
		videoView.setVisibility(View.GONE);
	}

	@Override
	public void show() {
		// Layout params are rebuilt on each show, so the right and bottom margins follow the
		// current display size. The view becomes visible only if visibility is true, which
		// changeVisibility sets before calling show.
		videoView.setLayoutParams(setParams());
		if(visibility){
			videoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The widget is placed at widgetPx and widgetPy, and any space left past its right or bottom
	 * edge becomes a negative margin. Example: display width 1080, widgetWidth 400 and widgetPx
	 * 100 leave 580, so rightMargin is -580. With widgetPx 800 the result is -120, and no right
	 * margin is set.
	 */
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

		viewGroup.addView(videoView);
	}

	public void createWidget(){
		videoView = new CustomVideoView(context);

		videoView.setVideoURI(Uri.parse(mPathVideo));

		//MediaController is used for controller the video media, showing a small
		//control at the bottom of the main video area
		CustomMediaController mediaController = new CustomMediaController(context);

		mediaController.setAnchorView(videoView);

		videoView.setMediaController(mediaController);

		videoView.setLayoutParams(setParams());

		if(activatorPresence){
			videoView.setVisibility(VideoView.GONE);
			visibility = false;
		}else{
			visibility = true;
		}

		// An empty or null cover gives a black background. Otherwise the cover is decoded from the
		// same page folder used for local videos, even when the video is a stream.
		if (TextUtils.isEmpty(mVideoCover)) {
			videoView.setBackgroundColor(Color.BLACK);
		} else {

			// If the cover file cannot be decoded, th is null and the drawable draws nothing.
			Bitmap th = BitmapFactory.decodeFile(createExternalPath(mVideoCover));
			BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), th);

			videoView.setBackgroundDrawable(bitmapDrawable);
		}
	}

	/**
	 * try to load a streaming video using videoView and MediaController
	 */
	public void createStreamingVideo(){

		videoView = new CustomVideoView(context);

		videoView.setVideoURI(Uri.parse(mPathVideo));

		//MediaController is used for controller the video media, showing a small
		//control at the bottom of the main video area
		CustomMediaController mediaController = new CustomMediaController(context);

		mediaController.setAnchorView(videoView);

		videoView.setMediaController(mediaController);

		videoView.setLayoutParams(setParams());

		if(activatorPresence){
			videoView.setVisibility(VideoView.GONE);
			visibility = false;
		}else{
			visibility = true;
		}
		if (TextUtils.isEmpty(mVideoCover)) {
			videoView.setBackgroundColor(Color.BLACK);
		} else {

			Bitmap th = BitmapFactory.decodeFile(createExternalPath(mVideoCover));
			BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), th);

			videoView.setBackgroundDrawable(bitmapDrawable);
		}
	}

	private class CustomVideoView extends VideoView {

		public CustomVideoView(Context context) {
			super(context);
		}

		public CustomVideoView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}


		@Override
		public void start() {
			super.start();

			// Clearing the background on start lets the playing video show, instead of the cover
			// or black fill set when the view was built.
			videoView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private class CustomMediaController extends MediaController {

		/**
		 * Create a MediaController
		 *
		 * @param context      The context
		 * @param useFastForward
		 */
		public CustomMediaController(Context context, boolean useFastForward) {
			super(context, useFastForward);
		}

		/**
		 * Create a MediaController
		 *
		 * @param context The context
		 * @param attrs
		 */
		public CustomMediaController(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Create a MediaController
		 *
		 * @param context The context
		 */
		public CustomMediaController(Context context) {
			super(context);
		}

		@Override
		public void setAnchorView(View view) {
			// After the controller attaches to the video view, a fullscreen icon is added at the
			// top right, inset 17 dp from the top and right edges.
			super.setAnchorView(view);

			ImageView fullScreen = new ImageView(getContext());
			fullScreen.setBackgroundResource(R.drawable.fullscreen_w);


			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, dpToPx(17), dpToPx(17), 0);
			params.gravity = Gravity.RIGHT;
			addView(fullScreen, params);

			fullScreen.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The full-screen activity gets the same local path or stream URL under
					// KEY_VIDEO_PATH.
					Intent intent = new Intent(context, FullScreenVideoActivity.class);
					intent.putExtra("KEY_VIDEO_PATH", mPathVideo);
					context.startActivity(intent);
				}
			});
		}

		public int dpToPx(int dp) {
			DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
			// Scales by the horizontal physical dpi over 160. For xdpi 320, 17 dp becomes 34 px.
			int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
			return px;
		}
	}

}
