/*
 * A rectangular tappable area at a fixed pixel offset on a page, drawn by the base class's
 * bordered image view. The constructor records the area's position and size, keeping original
 * copies, then calls createArea. createArea sets the border colour, hooks the tap to click, and
 * applies layout margins and a matrix offset. A tap either opens GenericDialogActivity with the
 * resolved link and sends a stats event, or asks the page callbacks to go to the linked page.
 */
package com.meldalia.android.widgetutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.meldalia.android.GenericDialogActivity;
import com.meldalia.android.PageCatolgueFragment;
import com.meldalia.android.utils.ManageStats;

public class PlaceHolderArea extends PlaceHolder {

	private float originalAreaPx;
	private float originalAreaPy;
	private float areaPx;
	private float areaPy;
	private Integer areaWidth;
	private Integer areaHeight;
	private Integer originalAreaWidth;
	private Integer originalAreaHeight;
	private final Integer index;
	private final String idCatalog;
	private final PageCatolgueFragment.OnWidgetCallbacks mainAdapter;
	private final String borderColor;
	private final Integer linkTo;
	private WebView webView;
	private VideoView videoView;

	public PlaceHolderArea(Number id, Integer widthArea, Integer heightArea, Integer px, Integer py, String type, Context context, Integer frameWidth,
			Integer frameHeight, String linkHtml, Integer linkTo, String borderColor, Integer index, String idCatalog, Integer pageNumber,
			PageCatolgueFragment.OnWidgetCallbacks mainAdapter, String placeholderName, String catalogName) {
		super(id, linkHtml, frameWidth, frameHeight, context, type, idCatalog, pageNumber, placeholderName, catalogName);
		this.borderColor = borderColor;
		this.linkTo = linkTo;

		areaPx = px.intValue();
		areaPy = py.intValue();
		originalAreaPx = areaPx;
		originalAreaPy = areaPy;
		areaWidth = widthArea.intValue();
		areaHeight = heightArea.intValue();
		originalAreaWidth = areaWidth;
		originalAreaHeight = areaHeight;
		this.index = index;
		this.idCatalog = idCatalog;
		this.mainAdapter = mainAdapter;
		createArea();
	}

	@Override
	public void addToView(ViewGroup viewGroup) {
		viewGroup.addView(imageView);
	}

	public void createArea() {
		if (borderColor != null) {
			// borderColor must hold three integers separated by '|', so "255|0|0" gives red. Fewer
			// parts throw ArrayIndexOutOfBoundsException, and non-numeric parts throw
			// NumberFormatException.
			String[] arr = borderColor.split("\\|");
			int r = Integer.parseInt(arr[0]);
			int g = Integer.parseInt(arr[1]);
			int b = Integer.parseInt(arr[2]);

			int color = Color.rgb(r, g, b);
			imageView.setBorderColor(color);
		} else {
			// With no colour the border is fully transparent, so the area is invisible but still
			// takes taps.
			imageView.setBorderColor(Color.argb(0, 0, 0, 0));
		}

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click();
			}
		});

		imageView.setLayoutParams(setParams());
		// The offset is also applied as an image translation, which has effect only because the
		// scale type below is MATRIX.
		matrix.postTranslate(areaPx, areaPy);

		imageView.setImageMatrix(matrix);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void click() {
		// A null linkTo means the area opens content; any value is treated as a page to jump to.
		// Swiping is disabled before the dialog activity starts.
		if (linkTo == null) {
			mainAdapter.disableSwipe();
			// apertura di una GenericDialogActivity
			Intent dialogActivity = new Intent(context, GenericDialogActivity.class);

			dialogActivity.putExtra("KEY_DATA", linkHtml);

			context.startActivity(dialogActivity);

			// Event 4 uses pageVersion.toString, so pageVersion must be non-null here.
			ManageStats stats = new ManageStats(context, 4, catalogName, pageVersion.toString(), placeholderName);
			stats.sendStats();
		} else {
			mainAdapter.goToPage(linkTo);
		}
	}

	/**
	 * The area keeps its size and its top-left margins. When it ends before the screen edge, the
	 * leftover space is set as a negative right or bottom margin. On a screen 1080 wide, an area
	 * 200 wide at x 100 gets a right margin of -780. An area that overflows the edge gets no right
	 * margin.
	 */
	private RelativeLayout.LayoutParams setParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(areaWidth, areaHeight);
		params.leftMargin = (int) areaPx;
		params.topMargin = (int) areaPy;

		int rightMargin = getRightMargin((int) areaPx);
		int bottomMargin = getBottomMargin((int) areaPy);

		if (rightMargin > 0) {
			params.rightMargin = -rightMargin;
		}
		if (bottomMargin > 0) {
			params.bottomMargin = -bottomMargin;
		}

		return params;
	}

	@SuppressWarnings("deprecation")
	int getRightMargin(int leftMargin) {
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int rightMargin = width - (areaWidth + leftMargin);
		return rightMargin;
	}

	@SuppressWarnings("deprecation")
	int getBottomMargin(int topMargin) {
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		int bottomMargin = height - (areaHeight + topMargin);
		return bottomMargin;
	}
}
