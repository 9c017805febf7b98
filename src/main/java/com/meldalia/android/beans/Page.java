/*
 * Describes one page: its id, type, number, image and PDF paths and sizes, a page zip URL, a
 * title, and the lists of Placeholder and Widgets objects placed on it. The constructor starts
 * both lists empty, so the count methods return 0 on a fresh page. The list setters store the
 * given reference without copying it, so the caller and the page share one list. Number fields
 * stay null until set.
 */
package com.meldalia.android.beans;

import java.util.ArrayList;
import java.util.List;

public class Page {

    /**
     * Defaults to false; it is read through isIndex() and written through setIndex().
     */
    boolean isIndex;
    String pageId;
    Number pageType;
    Number imageWidth;
    Number imageHeight;
    String urlpagezip;

    String imagePath;
    Number pageNumber;
    /**
     * Stored separately from pageNumber, and nothing here keeps the two values in step.
     */
    Number pageProgressive;

    String pdfPath;
    Number pdfWidth;
    Number pdfHeight;

    List<Placeholder> placeholders;
    List<Widgets> widgets;

    String title;

    /**
     * Creating both lists here lets callers add items through getPlaceholders() or getWidgets()
     * straight away, because each getter returns this same modifiable list.
     */
    public Page() {
        placeholders = new ArrayList<>();
        widgets = new ArrayList<>();
    }


    public boolean isIndex() {
        return isIndex;
    }

    public void setIndex(boolean isIndex) {
        this.isIndex = isIndex;
    }

    public String getPageId() {
        return pageId;
    }


    public void setPageId(String pageId) {
        this.pageId = pageId;
    }


    public Number getPageType() {
        return pageType;
    }


    public void setPageType(Number pageType) {
        this.pageType = pageType;
    }


    public Number getImageWidth() {
        return imageWidth;
    }


    public void setImageWidth(Number imageWidth) {
        this.imageWidth = imageWidth;
    }


    public Number getImageHeight() {
        return imageHeight;
    }


    public void setImageHeight(Number imageHeight) {
        this.imageHeight = imageHeight;
    }


    public String getImagePath() {
        return imagePath;
    }


    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }


    public Number getPageNumber() {
        return pageNumber;
    }


    public void setPageNumber(Number pageNumber) {
        this.pageNumber = pageNumber;
    }


    public Number getPageProgressive() {
        return pageProgressive;
    }


    public void setPageProgressive(Number pageProgressive) {
        this.pageProgressive = pageProgressive;
    }


    public String getUrlpagezip() {
        return urlpagezip;
    }


    public void setUrlpagezip(String urlpagezip) {
        this.urlpagezip = urlpagezip;
    }


    public String getPdfPath() {
        return pdfPath;
    }


    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }


    public Number getPdfWidth() {
        return pdfWidth;
    }


    public void setPdfWidth(Number pdfWidth) {
        this.pdfWidth = pdfWidth;
    }


    public Number getPdfHeight() {
        return pdfHeight;
    }


    public void setPdfHeight(Number pdfHeight) {
        this.pdfHeight = pdfHeight;
    }

    public List<Placeholder> getPlaceholders() {
        return placeholders;
    }

    /**
     * Returns the size of whatever list is held now: 0 on a new page, but a NullPointerException
     * after setPlaceholders(null).
     */
    public int getPlaceholdersCount() {
        return placeholders.size();
    }


    /**
     * Later changes the caller makes to the passed list show up in this page and in
     * getPlaceholdersCount().
     */
    public void setPlaceholders(List<Placeholder> placeholders) {
        this.placeholders = placeholders;
    }

    public List<Widgets> getWidgets() {
        return widgets;
    }


    /**
     * Returns 0 on a new page, and throws NullPointerException if setWidgets(null) was called.
     */
    public int getWidgetsCount() {
        return widgets.size();
    }

    /**
     * Keeps the caller's list itself, so it is shared with the caller rather than copied.
     */
    public void setWidgets(List<Widgets> widgets) {
        this.widgets = widgets;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }
}
