/*
 * Base for the tappable regions placed over a catalog page. The constructor stores the page and
 * catalog data. When a link is given, it parses that local HTML file with a SAX handler and
 * replaces the link with the URL the handler extracts. It falls back to the file path when parsing
 * throws, or when the handler reports the page as sent. It then creates a shared matrix and a
 * bordered image view, which subclasses position, attach through addToView and wire to click.
 */
package com.meldalia.android.widgetutils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldalia.android.parsing.WebViewHandler;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.htmlcleaner.HtmlCleaner;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class PlaceHolder {

	protected Dialog wrapperWebview = null;
	private Number mId;
	/**
	 * Set only when parsing succeeds; otherwise it keeps its default of 0.
	 */
	protected int typeContent;
	protected Context context;
	protected Bitmap bitmap;
	protected Matrix matrix;
	protected String linkHtml;
	protected Integer frameWidth;
	protected Integer frameHeight;
	protected String type;
	protected CustomAreaImageView imageView;
	protected String idCatalog;
	protected Integer pageVersion;
	protected String placeholderName;
	/**
	 * When the handler sets this flag, the plain file path is used as the link even after a
	 * successful parse.
	 */
	protected boolean sent;
	protected String catalogName;

	protected PlaceHolder(Number id, String linkHtml, Integer frameWidth, Integer frameHeight, Context context, String type, String idCatalog, Integer pageVersion,
			String placeholderName, String catalogName) {
		mId = id;
		this.pageVersion = pageVersion;
		this.context = context;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.linkHtml = linkHtml;
		this.idCatalog = idCatalog;
		this.placeholderName = placeholderName;
		this.catalogName = catalogName;

		if (linkHtml != null) {
			// Path is <external
			// storage>/<package>/Meldalia/<idCatalog>/pages/page_<pageVersion>/<linkHtml>;
			// pageVersion must be non-null whenever linkHtml is.
			String url = Environment.getExternalStorageDirectory() + File.separator;
			// pageVersion must be non-null whenever linkHtml is, or toString throws here.
			String page = "page_" + pageVersion.toString();
			url += context.getApplicationContext().getPackageName() + File.separator + "Meldalia" + File.separator + idCatalog + File.separator + "pages"
					+ File.separator + page + File.separator + linkHtml;

			@SuppressWarnings("unused")
			HtmlCleaner cleaner = new HtmlCleaner();
			SAXParser sp = null;
			SAXParserFactory spf = SAXParserFactory.newInstance();

			WebViewHandler dataHandler = null;
			try {
				sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				dataHandler = new WebViewHandler();
				xr.setContentHandler(dataHandler);

				InputSource is = new InputSource(new FileInputStream(url));
				is.setEncoding("utf-8");
				xr.parse(is);

				String path = dataHandler.getUrl();
				typeContent = dataHandler.getType();

				this.linkHtml = path;

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				this.linkHtml = url;
			} catch (SAXException e) {
				e.printStackTrace();
				this.linkHtml = url;
			} catch (Exception e) {
				e.printStackTrace();
				this.linkHtml = url;
			}
			sent = dataHandler.getSent();
			if (sent) {
				this.linkHtml = url;
			}
		}

		this.type = type;
		matrix = new Matrix();
		// The border starts black; subclasses change it through setBorderColor.
		imageView = new CustomAreaImageView(PlaceHolder.this.context, Color.BLACK);
	}

	public Number getId() {
		return mId;
	}

	/**
	 * Its onDraw does not call the ImageView drawing, so it paints only a 2dp stroked rectangle
	 * around its bounds in the border colour.
	 */
	class CustomAreaImageView extends ImageView {
		Paint paint = new Paint();
		private int mBorderColor;

		public CustomAreaImageView(Context context, int borderColor) {
			super(context);
			mBorderColor = borderColor;
		}

		public int getBorderColor() {
			return mBorderColor;
		}

		public void setBorderColor(int borderColor) {
			mBorderColor = borderColor;
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Resetting first keeps settings from earlier draws from carrying over into this one.
			paint.reset();
			paint.setColor(mBorderColor);
			paint.setStrokeWidth(convertDpToPixels(2));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}

	protected int convertDpToPixels(float dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi/160, where 160 dpi is the baseline density: 2dp at 320 dpi gives 4
		// px. The cast truncates toward zero.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	public abstract void addToView(ViewGroup viewGroup);

	public abstract void click();
}
