/*
 * SAX callback that looks only at start tags and records at most one address with its type. Once
 * url is set, every later element is ignored, so the first matching tag in document order wins.
 * The getters are read after parsing ends, and getSent turns the address into the choice between
 * opening it and showing the page.
 */
package com.meldalia.android.parsing;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a placeholder's HTML page and finds the address of the content it embeds: the first
 * iframe or embed (a web page, TYPE_WEB) or video or source (a video, TYPE_VIDEO), or the
 * address of a meta refresh (TYPE_WEB).
 * When that address is a web address (http or https) the viewer opens it directly; otherwise
 * getSent() is true and the page itself is sent to the viewer, so relative files load from the
 * page's folder.
 */
public class WebViewHandler extends DefaultHandler {

	/** No address found: the page is shown itself. */
	private static final int TYPE_PAGE = 0;
	private static final int TYPE_WEB = 1;
	private static final int TYPE_VIDEO = 2;

	private String url = null;
	private int type = TYPE_PAGE;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		if (url != null) {
			return;
		}
		// Without namespace processing the tag name comes in qName only.
		String tag = (localName == null || localName.length() == 0 ? qName : localName).toLowerCase();
		String src = atts.getValue("src");
		// Only a non-blank src counts. A tag with an empty or missing src goes on to the meta
		// check, which matches only a meta tag.
		if (src != null && src.trim().length() > 0) {
			if ("iframe".equals(tag) || "embed".equals(tag)) {
				url = src.trim();
				type = TYPE_WEB;
			} else if ("video".equals(tag) || "source".equals(tag)) {
				url = src.trim();
				type = TYPE_VIDEO;
			}
		} else if ("meta".equals(tag) && "refresh".equalsIgnoreCase(atts.getValue("http-equiv"))) {
			// content="0; url=http://..."
			String content = atts.getValue("content");
			int at = content == null ? -1 : content.toLowerCase().indexOf("url=");
			if (at >= 0) {
				url = content.substring(at + 4).trim();
				type = TYPE_WEB;
			}
		}
	}

	/**
	 * @return the address found in the page, or null
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return TYPE_WEB, TYPE_VIDEO or TYPE_PAGE when no address was found
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return true when the page itself is to be shown, as no web address was found in it
	 */
	public boolean getSent() {
		return url == null || !(url.startsWith("http://") || url.startsWith("https://"));
	}
}
