package com.meldalia.android.beans;

import android.graphics.Point;

import java.util.Vector;

/**
 * Data holder for one widget. All reference fields start null and paged starts false.
 */
public class Widgets {

    private Number widgetId;

    /**
     * android.graphics.Point is mutable and is stored by reference, so changing the Point after
     * setPosition also changes this widget's position.
     */
    private Point position;
    private Number width;
    private Number height;

    private String type;
    private String title;
    private String imagePath;

    /**
     * Colours are kept as raw strings, and no format is checked here.
     */
    private String backgroundColor;
    private String borderColor;
    private String texthtml ;

    private String videoWeb;
    private String videoLocal;
    private String videoStream;
    private String videoCover;
    /**
     * startVideo is a String, not a boolean, and whatever text was supplied is kept as is.
     */
    private String startVideo;

    private  String resizeRule;
    
    private boolean paged;

    // Widget scripting
    private String act_x;
    /**
     * The scripting values act_x, act_y and act_image are all kept as strings, with no parsing
     * into numbers here.
     */
    private String act_y;
    private String act_image;

    // Variable to hold the path of images
    // present in a image gallery widget.
    private Vector<String> wGalleryPath = null;

    /**
     * Returns null until addWGalleryPath has been called.
     */
    public Vector<String> getWGalleryPath() {

        return wGalleryPath;

    }

    /**
     * Replaces any earlier gallery list with elem itself instead of appending to it.
     * getWGalleryPath therefore returns exactly the object passed in, including null.
     */
    public void addWGalleryPath(Vector<String> elem){

        wGalleryPath = new Vector<String>();
        wGalleryPath = elem;

    }

    /**
     * @return the position
     */
    public Point getPosition() {
        return position;
    }

    /**
     * @param position the position to set
     */
    public void setPosition(Point position) {
        this.position = position;
    }

    /**
     * @return the width
     */
    public Number getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(Number width) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public Number getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(Number height) {
        this.height = height;
    }

    /**
     * @return the imagePath
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * @param imagePath the imagePath to set
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * The accessor names use TextHtml while the field is texthtml. The value is stored as given,
     * and its markup is not checked.
     */
    public void setTextHtml(String texthtml) {
        this.texthtml = texthtml;
    }

    public String getTextHtml() {
        return texthtml;
    }


    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }


    /**
     * @return the borderColor
     */
    public String getBorderColor() {

        return borderColor;
    }

    /**
     * @param borderColor the borderColor to set
     */
    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * @return the backgroundColor
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @param backgroundColor the backgroundColor to set
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }


    public Number getWidgetId() {
        return widgetId;
    }


    public void setWidgetId(Number widgetId) {
        this.widgetId = widgetId;
    }

    public String getVideoWeb() {
        return videoWeb;
    }

    public void setVideoWeb(String videoWeb) {
        this.videoWeb = videoWeb;
    }

    public String getVideoLocal() {
        return videoLocal;
    }

    public void setVideoLocal(String videoLocal) {
        this.videoLocal = videoLocal;
    }

    public String getVideoCover() {
        return videoCover;
    }

    public void setVideoCover(String videoCover) {
        this.videoCover = videoCover;
    }

    public String getVideoStream() {
        return videoStream;
    }

    public void setVideoStream(String videoStream) {
        this.videoStream = videoStream;
    }

    public String getStartVideo() {
        return startVideo;
    }

    public void setStartVideo(String startVideo) {
        this.startVideo = startVideo;
    }

    public String getResizeRule() {
        return resizeRule;
    }

    public void setResizeRule(String resizeRule) {
        this.resizeRule = resizeRule;
    }

    /**
     * This boolean uses a get prefix, not is, so callers read it through getPaged().
     */
    public boolean getPaged() {
        return paged;
    }

    public void setPaged(boolean paged) {
        this.paged = paged;
    }

    /**
     * @return the act_x
     */

    public String getActX() {
        return act_x;
    }

    /**
     * @param elem the act_x to set
     */

    public void setActX(String elem) {
        act_x = elem;
    }


    /**
     * @return the act_y
     */

    public String getActY() {
        return act_y;
    }

    /**
     * @param elem the act_y to set
     */

    public void setActY(String elem) {
        act_y = elem;
    }


    /**
     * @return the act_image
     */

    public String getActImage() {
        return act_image;
    }

    /**
     * @param elem the act_image to set
     */

    public void setActImage(String elem) {
        act_image = elem;
    }


}
