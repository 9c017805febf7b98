package com.meldalia.android.widgetutils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Widget that shows an HTML fragment in a WebView placed at the widget's pixel position.
 */
public class WText extends Widget {
	
	private WebView webView;
	private String backgroundColor;
	private String htmlBody;

	private float mLastScaleFactor = 1f;

	/**
	 *
	 * @param id Widget id
	 * @param px Widget position X
	 * @param py Widget position Y
	 * @param w Widget Width
	 * @param h Widget Height
	 * @param type Widget Type
	 * @param context Application Context
	 * @param actX Activator pin X position
	 * @param actY Activator pin Y position
	 * @param actIcon Activator pin icon path
	 * @param actWidth Activator pin width
	 * @param actHeight Activator pin height
	 * @param htmlBody every WText there is a htmlBody, it is the content
	 * @param backgroundColor the color background of the text area, as "r|g|b"
	 */
	public WText(Number id, Integer px, Integer py, Integer w, Integer h, String type,
				 Context context, Integer actX, Integer actY, String actIcon,
				 int actWidth, int actHeight, String htmlBody, String backgroundColor, String catalogId){

		super(id, px, py, w, h, type, context, actX, actY, actIcon, actWidth, actHeight, catalogId);

		this.htmlBody = htmlBody;

		this.backgroundColor = backgroundColor;

		createWidget();
	}

	public void createWidget(){

		try {

			webView = new WebView(context);

			// setLayerType exists only from API level 11, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}

			webView.loadData(htmlBody, "text/html", "UTF-8");

			webView.setLayoutParams(setParams());

			if(backgroundColor != null){
				// Expects decimal "r|g|b", e.g. "255|128|0" for orange. Fewer than three parts or
				// non-numeric parts throw, and the catch below then skips the visibility setup.
				String aux[] = backgroundColor.split("\\|");
				webView.setBackgroundColor(Color.rgb(Integer.parseInt(aux[0]), Integer.parseInt(aux[1]), Integer.parseInt(aux[2])));
			}else{
				webView.setBackgroundColor(Color.TRANSPARENT);
			}

			// With an activator pin the text starts hidden, and the pin toggles it.
			if(activatorPresence){
				webView.setVisibility(WebView.GONE);
				visibility = false;
			}else{
				visibility = true;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void addToView(ViewGroup viewGroup) {

		if(imageView != null){
			viewGroup.addView(imageView);
		}

		// The pin is added before the content view, so the content is drawn above it.
		viewGroup.addView(webView);

	}

	@Override
	public void hide() {
		webView.setVisibility(View.GONE);
	}


	@Override
	public void show() {
		webView.setVisibility(View.VISIBLE);
	}

	private RelativeLayout.LayoutParams setParams() {

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);

		params.leftMargin = widgetPx;
		params.topMargin = widgetPy;

		// A positive value is the space left to the screen edge, e.g. screen 1080, left 100, width
		// 500 gives 480 and a right margin of -480.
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

}
