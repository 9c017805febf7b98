package com.meldalia.android.widgetutils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.meldalia.android.PageCatolgueFragment;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.Widgets;
import com.meldalia.android.utils.FSUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * <code>Wrapper</code> Class represents an utility feature. It wrap the model
 * widget into a object real working widget
 */

public class Wrapper {

	private final FragmentManager mFragmentManager;
	/** Vector used to hold widgets */
	private final Vector<Widget> widgets;
	/** Vector used to hold placeholders */
	private final Vector<PlaceHolder> placeholders;
	/** Context used to build the widgets */
	private final Context context;
	/** Instance of catalog */
	private final Catalog catalog;
	/** current page index */
	private final Integer index;

	/**
	 * These fields are scratch output of getWidgetMeasure and getPlaceholderMeasure, read right
	 * away by the add methods. A measure call must always come just before the constructor that
	 * uses them, and the class is not reentrant.
	 */
	private Integer h, w, px, py;/*
								 * xcoord. and ycoord. of widget, width and
								 * height of widget
								 */
	private int actX = 0, actY = 0, actW = 0, actH = 0;
	private String actImage = null;
	private PageCatolgueFragment.OnWidgetCallbacks mainAdapter; /*
																 * Callback
																 * handed to
																 * the
																 * placeholders
																 */
	private int mWidthOffset, mHeightOffset;
	/**
	 * Stays 0 until setScaleFactor is called, which makes every scaled position and size 0. The
	 * offsets and the scale factor must be set before setWidget or setPlaceholder.
	 */
	private float mScaleFactor;

	/**
	 * Wrapper constructor
	 * 
	 * @param setContext
	 *            context passed
	 * @param setCatalog
	 *            instance of catalog represented by this wrapper
	 * @param index
	 *            id of page represented by this wrapper;
	 */
	public Wrapper(Context setContext, FragmentManager fragmentManager,
			Catalog setCatalog, Integer index) {
		mFragmentManager = fragmentManager;
		this.widgets = new Vector<Widget>();
		this.placeholders = new Vector<PlaceHolder>();
		context = setContext;
		catalog = setCatalog;
		this.index = index;
	}

	/**
	 * getWidget represent getter function for Vector<Widget> <code>Wrapper</code>
	 * 
	 * @return Vector<Widget> widgets
	 */
	public Vector<Widget> getWidget() {
		return widgets;
	}

	/**
	 * getPlaceholder represent getter function for Vector<Placeholder> inside
	 * <code>Wrapper</code>
	 * 
	 * @return Vector<Placeholder>
	 */
	public Vector<PlaceHolder> getPlaceholder() {
		return placeholders;
	}

	/**
	 * setPageSize Function defined to set page size; currently does nothing
	 * 
	 * @param pWidth
	 *            width of page
	 * @param pHeight
	 *            height of page
	 */
	public void setPageSize(Integer pWidth, Integer pHeight) {
	}

	/**
	 * addToView Function to support interface object added to view inside
	 * <code>Wrapper</code>
	 * 
	 * @param viewGroup
	 *            view to which component must be added
	 */
	public void addToView(ViewGroup viewGroup) {
		// Placeholders get the layout before widgets. If addToView appends children, the widgets
		// draw above the placeholders.
		if (!placeholders.isEmpty()) {
			for (PlaceHolder ph : placeholders) {
				ph.addToView(viewGroup);
			}
		}
		if (!widgets.isEmpty()) {
			for (Widget w : widgets) {
				w.addToView(viewGroup);
			}
		}
	}

	/**
	 * setWidget Function defined to execute each widget type.
	 * 
	 * @param wi
	 *            Vector of widget
	 * @param context
	 * @param mainAdapter
	 */
	public void setWidget(List<Widgets> wi, Context context,
			PageCatolgueFragment.OnWidgetCallbacks mainAdapter) {
		/* Store a reference to the callback object */
		this.mainAdapter = mainAdapter;
		// Unknown widget types are skipped without error. Each type string matches at most one
		// branch.
		for (int i = 0; i < wi.size(); i++) {
			if ("wtext".equals(wi.get(i).getType())) {
				addWText(wi, context, i);
			}
			if ("wgallery".equals(wi.get(i).getType())) {
				addWGallery(wi, context, i);
			}
			if ("wvideo".equals(wi.get(i).getType())) {
				addWVideo(wi, context, i);
			}
			if ("wvideoyoutube".equals(wi.get(i).getType())) {
				addWVideoYoutube(wi, context, i);
			}
		}
	}

	/**
	 * setPlaceholder Function defined to execute each placeholder type.
	 * 
	 * @param pl
	 *            Vector of placeholder
	 * @param context
	 */
	public void setPlaceholder(List<Placeholder> pl, Context context,
			PageCatolgueFragment.OnWidgetCallbacks mainAdapter,
			Integer pageProgressive, Page aPage, String catalogName) {
		/* Store a reference to the callback object */
		this.mainAdapter = mainAdapter;

		// The name is read from the page's own placeholder list at the same index, so that list
		// needs at least pl.size() entries or get throws.
		List<Placeholder> ph = aPage.getPlaceholders();
		for (int i = 0; i < pl.size(); i++) {
			if ("area".equals(pl.get(i).getType())) {
				final String placeholderName = ph.get(i).getPlaceholderId()
						.toString();
				addPArea(pl, context, i, pageProgressive, placeholderName,
						catalogName);
			} else {
				final String placeholderName = ph.get(i).getPlaceholderId()
						.toString();
				addPImage(pl, context, i, pageProgressive, placeholderName,
						catalogName);
			}

		}
	}

	/**
	 * getWidgetMeasure function to retrieve all parameters by widgets
	 * 
	 * @param wi
	 *            Vector of widget
	 * @param i
	 *            vector index
	 */
	private void getWidgetMeasure(List<Widgets> wi, int i, String catalogID) {

		/* Locate the next attribute by its corresponding key */
		Point pp = wi.get(i).getPosition();

		// Positions and sizes are scaled and then truncated by the int cast, and only then shifted
		// by the offset. For example, x 101 at scale 1.5 gives 151 (151.5 truncated), plus a width
		// offset of 20 gives 171.
		px = (int) (pp.x * mScaleFactor);
		py = (int) (pp.y * mScaleFactor);

		Integer width_w = (Integer) wi.get(i).getWidth();
		Integer height_w = (Integer) wi.get(i).getHeight();

		/*
		 * Apply the scaling factor for width and height adjusted to available
		 * screen
		 */
		w = (int) (width_w * mScaleFactor);
		h = (int) (height_w * mScaleFactor);

		/*
		 * Calculate offsets for coordinates with widthOffset and heightOffset
		 */
		px = px + mWidthOffset;
		py = py + mHeightOffset;

		if (wi.get(i).getActX() != null && wi.get(i).getActY() != null) {

			// parseInt throws NumberFormatException on a non-numeric action coordinate, which
			// aborts the whole setWidget loop.
			actX = Integer.parseInt(wi.get(i).getActX());
			actX = (int) (actX * mScaleFactor);
			actY = Integer.parseInt(wi.get(i).getActY());
			actY = (int) (actY * mScaleFactor);
			actX = actX + mWidthOffset;
			actY = actY + mHeightOffset;

			actImage = wi.get(i).getActImage();

			FSUtils utils = new FSUtils(context);
			File catalogPath = utils.getCatalogPath(catalogID);
			String placeIcon = catalogPath.getAbsolutePath()
					+ "/files/ico/" + actImage;
			/* Only the bounds of the icon are read */
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds, decodeFile returns no bitmap and only fills outWidth and
			// outHeight. If the icon file cannot be decoded, those stay -1 and scale to a negative
			// size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(placeIcon, options);

			actW = options.outWidth;
			actH = options.outHeight;
			actW = (int) (actW * mScaleFactor);
			actH = (int) (actH * mScaleFactor);
		} else {
			// Widgets without an action icon must reset these, otherwise the next widget would
			// inherit the previous widget's icon.
			actX = 0;
			actY = 0;
			actH = 0;
			actW = 0;
			actImage = null;
		}

	}

	/**
	 * getPlaceholderMeasure function to retrieve all parameters by placeholders
	 * 
	 * @param pl
	 *            Vector of placeholder
	 * @param i
	 *            vector index
	 */
	private void getPlaceholderMeasure(List<Placeholder> pl, int i,
			String catalogID) {
		/* Locate the next attribute by its corresponding key */

		Placeholder ph = pl.get(i);

		Point pp = pl.get(i).getPosition();

		float pointX = pp.x * mScaleFactor;
		float pointY = pp.y * mScaleFactor;

		// An area takes its size from the model, while any other type is sized from its icon
		// file's pixel bounds.
		if ("area".equals(ph.getType())) {
			Integer width_w = (Integer) pl.get(i).getWidth();
			Integer height_w = (Integer) pl.get(i).getHeight();
			w = (int) (width_w * mScaleFactor);
			h = (int) (height_w * mScaleFactor);
		} else {
			FSUtils utils = new FSUtils(context);
			File catalogPath = utils.getCatalogPath(catalogID);
			String placeIcon = catalogPath.getAbsolutePath()
					+ "/files/ico/" + pl.get(i).getImagePath();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(placeIcon, options);

			/* Size taken from the icon bounds */
			w = options.outWidth;
			h = options.outHeight;

			w = (int) (w * mScaleFactor);
			h = (int) (h * mScaleFactor);
		}

		/*
		 * Calculate offsets for coordinates with widthOffset and heightOffset
		 */
		px = (int) (mWidthOffset + pointX);
		py = (int) (mHeightOffset + pointY);

	}

	/**
	 * addWGallery Function defined to add WGallery
	 * 
	 * @param wi
	 *            widget Vector
	 * @param context
	 * @param i
	 *            index
	 */
	private void addWGallery(List<Widgets> wi, Context context, Integer i) {
		getWidgetMeasure(wi, i, catalog.getCatalogId());

		widgets.add(new WGallery(wi.get(i).getWidgetId(), px, py, w, h, wi
				.get(i).getType(), catalog.getCatalogId(), index, context,
				mFragmentManager, actX, actY, actImage, actW, actH, wi.get(i)
						.getWGalleryPath(), wi.get(i).getResizeRule()));

	}

	/**
	 * addWText Function defined to add WText
	 * 
	 * @param wi
	 *            widget Vector
	 * @param context
	 * @param i
	 *            index
	 */
	private void addWText(List<Widgets> wi, Context context, Integer i) {
		getWidgetMeasure(wi, i, catalog.getCatalogId());

		widgets.add(new WText(wi.get(i).getWidgetId(), px, py, w, h, wi.get(i)
				.getType(), context, actX, actY, actImage, actW, actH,
				wi.get(i).getTextHtml(), wi.get(i).getBackgroundColor(),
				catalog.getCatalogId()));

	}

	/**
	 * addWVideo Function defined to add WVideo
	 * 
	 * @param wi
	 *            widget Vector
	 * @param context
	 * @param i
	 *            index
	 */
	private void addWVideo(List<Widgets> wi, Context context, Integer i) {
		getWidgetMeasure(wi, i, catalog.getCatalogId());

		widgets.add(new WVideo(wi.get(i).getWidgetId(), px, py, w, h, wi.get(i)
				.getType(), catalog.getCatalogId(), index, context, actX, actY,
				actImage, actW, actH, wi.get(i).getVideoLocal(), wi.get(i)
						.getVideoCover(), wi.get(i).getVideoStream(), wi.get(i)
						.getStartVideo()));
	}

	/**
	 * addWVideoYoutube Function defined to add WVideoYoutube
	 * 
	 * @param wi
	 *            widget Vector
	 * @param context
	 * @param i
	 *            index
	 */
	private void addWVideoYoutube(List<Widgets> wi, Context context, Integer i) {
		getWidgetMeasure(wi, i, catalog.getCatalogId());

		widgets.add(new WVideoYoutube(wi.get(i).getWidgetId(), px, py, w, h, wi
				.get(i).getType(), context, actX, actY, actImage, actW, actH,
				wi.get(i).getVideoWeb(), mFragmentManager, catalog
						.getCatalogId()));
	}

	/**
	 * addPArea Function defined to add PlaceHolderArea
	 * 
	 * @param pl
	 *            placeholder Vector
	 * @param context
	 * @param i
	 *            index
	 */
	private void addPArea(List<Placeholder> pl, Context context, Integer i,
			Integer pageProgressive, String placeholderName, String catalogName) {
		getPlaceholderMeasure(pl, i, catalog.getCatalogId());
		// An internal page link carries no frame size and no URL, while an external link passes
		// frame width, height and link, with a null page target.
		if (pl.get(i).getLinkTo() != null) {
			// The cast throws ClassCastException if getLinkTo holds something other than an
			// Integer.
			int linkTo = getPageNumber((Integer) pl.get(i).getLinkTo());
			placeholders.add(new PlaceHolderArea(pl.get(i).getPlaceholderId(),
					w, h, px, py, pl.get(i).getType(), context, null, null,
					null, linkTo, pl.get(i).getBorderColor(), index, catalog
							.getCatalogId(), pageProgressive, mainAdapter,
					placeholderName, catalogName));
		} else {
			placeholders
					.add(new PlaceHolderArea(pl.get(i).getPlaceholderId(), w,
							h, px, py, pl.get(i).getType(), context,
							(Integer) pl.get(i).getFrameWidth(),
							(Integer) pl.get(i).getFrameHeight(), pl.get(i)
									.getLink(), null, pl.get(i)
									.getBorderColor(), index, catalog
									.getCatalogId(), pageProgressive,
							mainAdapter, placeholderName, catalogName));
		}
	}

	/**
	 * The page id is compared as a string with linkTo. If several pages match, the last one wins,
	 * and if none matches the result is 0.
	 */
	private int getPageNumber(Integer linkTo) {
		int pageNumber = 0;
		for (Page p : catalog.getPages()) {
			if (p.getPageId().equals(String.valueOf(linkTo))) {
				pageNumber = p.getPageNumber().intValue();
			}
		}
		/* In landscape two pages are shown at once */
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!catalog.getCatalogCover().isEmpty()) {
				pageNumber++;
			}
			pageNumber = pageNumber / 2;
		}
		return pageNumber;
	}

	/**
	 * addPImage Function defined to add PlaceHolderImage
	 * 
	 * @param pl
	 *            placeholder Vector
	 * @param context
	 * @param i
	 *            index
	 */
	private void addPImage(List<Placeholder> pl, Context context, Integer i,
			Integer pageProgressive, String placeholderName, String catalogName) {
		getPlaceholderMeasure(pl, i, catalog.getCatalogId());

		// Same split as addPArea: a target page number, or else frame size plus link.
		if (pl.get(i).getLinkTo() != null) {
			int linkTo = getPageNumber((Integer) pl.get(i).getLinkTo());
			placeholders.add(new PlaceHolderImage(pl.get(i).getPlaceholderId(),
					w, h, px, py, pl.get(i).getImagePath(), pl.get(i).getType(),
					catalog.getCatalogId(), index, context, null, null, null,
					linkTo, catalog.getCatalogId(), pageProgressive,
					placeholderName, catalogName, mainAdapter));
		} else {
			placeholders
					.add(new PlaceHolderImage(pl.get(i).getPlaceholderId(), w,
							h, px, py, pl.get(i).getImagePath(), pl.get(i)
									.getType(), catalog.getCatalogId(), index,
							context, (Integer) pl.get(i).getFrameWidth(),
							(Integer) pl.get(i).getFrameHeight(), pl.get(i)
									.getLink(),
							null,
							catalog.getCatalogId(), pageProgressive,
							placeholderName, catalogName, mainAdapter));
		}

	}

	/**
	 * Setters for offsets and scaling factor
	 * 
	 * @param heightOffset
	 *            Given height offset
	 */
	public void setHeightOffset(int heightOffset) {
		mHeightOffset = heightOffset;
	}

	public void setWidthOffset(int widthOffset) {
		mWidthOffset = widthOffset;
	}

	public void setScaleFactor(float scaleFactor) {
		mScaleFactor = scaleFactor;
	}

}
