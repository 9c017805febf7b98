/*
 * A tappable icon centred on a point of a page. The constructor builds the icon path under the
 * catalog's files/ico directory. Only if that file exists does it store size, position, link and
 * index and build the icon view. Otherwise the icon stays null, and addToView logs a warning
 * instead of adding anything. A tap opens a dialog activity with the link and sends a stats event,
 * or jumps to linkTo.
 */
package com.meldalia.android.widgetutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldalia.android.GenericDialogActivity;
import com.meldalia.android.PageCatolgueFragment;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ManageStats;

import java.io.File;

public class PlaceHolderImage extends PlaceHolder {

	private Integer iconWidth;
	private Integer iconHeight;
	private Integer originalIconWidth;
	private Integer originalIconHeight;
	private float iconPx;
	private float iconPy;
	private float originalIconPx;
	private float originalIconPy;
	private ImageView placeholderIcon;

	private final String path;

	private String idCatalog;
	private Integer linkTo;
	private Integer index;
	private String pathHtml;

	private static final String TAG = PlaceHolderImage.class.getSimpleName();
	private final PageCatolgueFragment.OnWidgetCallbacks mAdapter;
	private WebView webView;

	public PlaceHolderImage(Number id, Integer widthArea, Integer heightArea, float px, float py, String imgPath, String type, String catalogId, Integer index,
			Context context, Integer frameWidth, Integer frameHeight, String linkHtml, Integer linkTo, String idCatalog, Integer pageNumber, String placeholderName,
			String catalogName, PageCatolgueFragment.OnWidgetCallbacks adapter) {
		super(id, linkHtml, frameWidth, frameHeight, context, type, idCatalog, pageNumber, placeholderName, catalogName);
		this.mAdapter = adapter;
		FSUtils utils = new FSUtils(context);
		File catalogDir = utils.getCatalogPath(idCatalog);

		path = catalogDir.getAbsolutePath() + "/files/ico/" + imgPath;

		File f = new File(path);
		if (f.exists()) {
			iconWidth = widthArea;
			iconHeight = heightArea;
			this.linkTo = linkTo;
			this.iconPx = px;
			this.iconPy = py;
			originalIconPx = iconPx;
			originalIconPy = iconPy;
			this.index = index;
			this.idCatalog = catalogId;
			createPlaceHolder();
		}

	}

	private void createPlaceHolder() {
		// This matrix replaces the base one. With FIT_XY the bitmap is stretched to the view's
		// size and the image matrix has no effect.
		matrix = new Matrix();
		placeholderIcon = new ImageView(context);

		placeholderIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				click();
			}
		});

		placeholderIcon.setImageMatrix(matrix);
		placeholderIcon.setScaleType(ImageView.ScaleType.FIT_XY);

		Bitmap first = BitmapFactory.decodeFile(path);
		// An undecodable icon leaves first null, and the icon then shows no image.
		bitmap = first != null ? Bitmap.createBitmap(first) : null;
		placeholderIcon.setImageBitmap(bitmap);
		originalIconWidth = iconWidth;
		originalIconHeight = iconHeight;

		placeholderIcon.setLayoutParams(setParams());
	}

	public void click() {
		if (linkTo == null) {
			mAdapter.disableSwipe();
			// apertura di una GenericDialogActivity
			Intent dialogActivity = new Intent(context, GenericDialogActivity.class);

			dialogActivity.putExtra("KEY_DATA", linkHtml);

			context.startActivity(dialogActivity);

			ManageStats stats = new ManageStats(context, 4, catalogName, pageVersion.toString(), placeholderName);
			stats.sendStats();
		} else {
			mAdapter.goToPage(linkTo);
		}
	}

	private RelativeLayout.LayoutParams setParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
		// px and py mark the icon's centre, so half the size is subtracted. The cast applies
		// before the subtraction: a width of 60 at x 300.7 gives a left margin of 300 - 30 = 270.
		params.leftMargin = (int) originalIconPx - iconWidth / 2;
		params.topMargin = (int) originalIconPy - iconHeight / 2;

		int rightMargin = getRightMargin(params.leftMargin);
		int bottomMargin = getBottomMargin(params.topMargin);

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
		// The absolute value makes the result positive whether the icon ends before the edge or
		// past it, so setParams applies it negated in both cases. On a 1080-wide screen, left 270
		// and width 60 give -750, and left 1050 gives -30.
		return Math.abs((iconWidth + leftMargin) - width);
	}

	@SuppressWarnings("deprecation")
	int getBottomMargin(int topMargin) {
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		return Math.abs((iconHeight + topMargin) - height);
	}

	@Override
	public void addToView(ViewGroup viewGroup) {
		if (placeholderIcon != null) {
			viewGroup.addView(placeholderIcon);
		} else {
			Log.w(TAG, "placeholderIcon is null in addToView");
		}

	}
}
