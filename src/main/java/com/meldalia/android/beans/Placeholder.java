/*
 * Mutable holder filled field by field through its setters. It does no checking or conversion, so
 * each field keeps whatever value was last set, including null. Numeric fields are typed as
 * Number, so a caller reads them with intValue or floatValue and must test for null first, since
 * every field starts null.
 */
package com.meldalia.android.beans;

import android.graphics.Point;

/**
 * Data holder for one placeholder of a page: an area or an icon that either goes to another page
 * (linkTo) or opens its HTML page (link, shown in a frame of frameWidth x frameHeight). All
 * reference fields start null.
 */
public class Placeholder {

	private Number placeholderId;
	private String type;

	/**
	 * Stored by reference, like the widgets' position.
	 */
	private Point position;
	private Number width;
	private Number height;

	private String link;
	/**
	 * Id of the page to go to, or null when the placeholder opens its link instead.
	 */
	private Number linkTo;
	private String imagePath;
	private Number frameWidth;
	private Number frameHeight;

	/**
	 * Kept as the raw "r|g|b" string.
	 */
	private String borderColor;
	private String title;

	public Number getPlaceholderId() {
		return placeholderId;
	}

	public void setPlaceholderId(Number placeholderId) {
		this.placeholderId = placeholderId;
	}

	/**
	 * @return "area" for an area, any other value for an icon
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		// The value is stored exactly as given, with no change of case, so comparisons with "area"
		// see it as it was set.
		this.type = type;
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		// The Point passed in is not copied, so changing it later also moves this placeholder.
		// Pass a new Point to keep the two apart.
		this.position = position;
	}

	public Number getWidth() {
		return width;
	}

	public void setWidth(Number width) {
		this.width = width;
	}

	public Number getHeight() {
		return height;
	}

	public void setHeight(Number height) {
		this.height = height;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public Number getLinkTo() {
		return linkTo;
	}

	public void setLinkTo(Number linkTo) {
		this.linkTo = linkTo;
	}

	/**
	 * @return the icon's file name in the catalog's files/ico folder
	 */
	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Number getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(Number frameWidth) {
		this.frameWidth = frameWidth;
	}

	public Number getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(Number frameHeight) {
		this.frameHeight = frameHeight;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
