package com.meldalia.android.widgetutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ZoomView extends RelativeLayout {

    public static interface ZoomViewListener {
        void onZoomEnded(float zoomX, float zoomY, float zoom);
        void onPanning(float x, float y) ;
    }

    ZoomViewListener listener;

    private float touchStartX;
    private float touchStartY;
    private float touchLastX;
    private float touchLastY;

    private static final String TAG = ZoomView.class.getSimpleName();

    private float[] mDispatchTouchEventWorkingArray = new float[2];

    /**
     * zoom, zoomX and zoomY are the values currently drawn, and the smooth* fields are the targets
     * they ease toward.
     */
    float zoomX, zoomY, zoom = 1f;
    float smoothZoomX, smoothZoomY, smoothZoom = 1f;
    float maxZoom = 3.0f;

    /**
     * The target zoom is clamped to the range 1 to maxZoom, and dispatchDraw eases the shown zoom
     * toward it.
     */
    public void smoothZoomTo(float zoom, float focusX, float focusY) {
        this.smoothZoom = clamp(1.0f, zoom, maxZoom);
        this.smoothZoomX = focusX;
        this.smoothZoomY = focusY;
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomView(Context context) {
        super(context);
    }


    public ZoomViewListener getListener() {
        return listener;
    }

    public void setListner(ZoomViewListener listener) {
        this.listener = listener;
    }

    private float lastdx1, lastdx2, lastdy1, lastdy2, lastd;
    private float startd;
    private boolean pinching, scrolling;
    private long lastTapTime;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if(ev.getPointerCount() == 1)
            processSingleTouchEvent(ev);

        if (ev.getPointerCount() == 2)
            processDoubleTouchEvent(ev);

        // Limits for translation
        float[] values = new float[9];
        // m holds the matrix from the last dispatchDraw, so the limits lag by one frame.
        m.getValues(values);
        float transx = Math.abs(values[Matrix.MTRANS_X]);
        float transy = Math.abs(values[Matrix.MTRANS_Y]);

        // The largest translation at the current zoom. For example, width 1000 at zoom 3 gives
        // 2000.
        float maxTranslate = getWidth() * zoom - getWidth();
        float maxTranslatey = getHeight() * zoom - getHeight();

        boolean isRightLimit = transx >= maxTranslate - 4 && transx <= (maxTranslate + 4) ? true : false;
        boolean isLeftLimit = transx <= 4 ? true : false;
        boolean isBottomLimit = transy >= maxTranslatey - 4 && transy <= (maxTranslate + 4) ? true : false;
        boolean isTopLimit = transy < 3 ? true : false;
        // The parent is allowed to intercept only when the content is at its left or right edge
        // (within 4 px), so an outer swipe only happens at an edge.
        if (!isLeftLimit && !isRightLimit)
            requestDisallowInterceptTouchEvent(true);
        else
            requestDisallowInterceptTouchEvent(false);

        getRootView().invalidate();
        invalidate();
        return true;
    }

    /**
     * Calling super.dispatchTouchEvent(MotionEvent) with given MotionEvent
     * screws up Scale and Offset. We need to correct event location by applying
     * reverse transformation.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        mDispatchTouchEventWorkingArray[0] = ev.getX();
        mDispatchTouchEventWorkingArray[1] = ev.getY();
        // mInvert is the inverse of the last drawn matrix, so children get touch points in their
        // unzoomed coordinates. It is the identity until the first draw.
        mDispatchTouchEventWorkingArray = screenPointsToScaledPoints(mDispatchTouchEventWorkingArray);
        ev.setLocation(mDispatchTouchEventWorkingArray[0],
                mDispatchTouchEventWorkingArray[1]);
        return super.dispatchTouchEvent(ev);
    }

    private float[] screenPointsToScaledPoints(float[] a) {
    	/* Map points using invert matrix */
        mInvert.mapPoints(a);
        return a;
    }

    private void processSingleTouchEvent(MotionEvent ev) {

        float x = ev.getX(), y = ev.getY();

        processSingleTouchOutsideMinimap(ev);

    }

    private void processSingleTouchOutsideMinimap(MotionEvent ev) {

        float x = ev.getX(), y = ev.getY();
        float lx = x - touchStartX;
        float ly = y - touchStartY;
        float l = (float) Math.hypot(lx, ly);
        float dx = x - touchLastX;
        float dy = y - touchLastY;
        touchLastX = x;
        touchLastY = y;

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchStartX = x;
            touchStartY = y;
            touchLastX = x;
            touchLastY = y;
            scrolling = false;

            break;
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_UP:

            // A release within 30 px of the press counts as a tap, and two taps under 500 ms apart
            // make a double tap.
            if (l < 30) {
                long now = System.currentTimeMillis();
                if (now - lastTapTime < 500) {
                    // double tap toggles between max zoom and no zoom
                    if (smoothZoom == 1)
                        smoothZoomTo(maxZoom, x, y);
                    else smoothZoomTo(1f, getWidth() / 2f,
                            getHeight() / 2f);
                    // Resetting to 0 keeps a third quick tap from counting as another double tap.
                    lastTapTime = 0;
                    // The double-tap release is sent to children as a cancel so they do not also
                    // treat it as a click.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    return;
                }
                lastTapTime = now;
                performClick();
            }

            break;
        case MotionEvent.ACTION_MOVE:
            // Panning starts only when zoomed in and after moving more than 30 px, and then
            // continues until the gesture ends.
            if (scrolling || (smoothZoom > 1 && l > 30)) { // apply offsets
                if (!scrolling) {
                    scrolling = true;
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }

                // The focus moves opposite to the finger at twice its distance.
                smoothZoomX -= dx * 2;
                smoothZoomY -= dy * 2;
                return;
            }
        }

        ev.setLocation(zoomX + (x - 0.5f * getWidth()) / zoom, zoomY
                + (y - 0.5f * getHeight()) / zoom);
    }

    /**
     * For all the MotionEvent reported from two pointers:
     * pinching updates the zoom and the zoom focus.
     * 
     * @param ev
     */
    private void processDoubleTouchEvent(MotionEvent ev) {

        float cx, cy;
        float x1 = ev.getX(0);
        float dx1 = x1 - lastdx1;
        lastdx1 = x1;
        float y1 = ev.getY(0);
        float dy1 = y1 - lastdy1;
        lastdy1 = y1;
        float x2 = ev.getX(1);
        float dx2 = x2 - lastdx2;
        lastdx2 = x2;
        float y2 = ev.getY(1);
        float dy2 = y2 - lastdy2;
        lastdy2 = y2;

        float d = (float) Math.hypot(x2 - x1, y2 - y1);
        float dd = d - lastd;
        lastd = d;

        float ld = Math.abs(d - startd);

        // Angle of the two fingers with respect to the x-axis
        float angle = (float) Math.atan2(y2 - y1, x2 - x1);

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            startd = d;
            pinching = false;

            break;
        case MotionEvent.ACTION_MOVE: {
            // Pinching starts once the finger distance differs by more than 30 px from the
            // starting distance.
            if (pinching || (ld > 30)) {
                pinching = true;
                cx = 0.5f * (dx1 + dx2);
                cy = 0.5f * (dy1 + dy2);

                // d / (d - dd) equals d / lastd, the ratio of the current to the previous finger
                // distance: zoom 1.5 with 200 to 220 px gives 1.65. A previous distance of 0 gives
                // infinity, which smoothZoomTo clamps to maxZoom.
                smoothZoomTo(Math.max(1f, zoom * d / (d - dd)), zoomX - cx
                        / zoom, zoomY - cy / zoom);
            }
            break;
        }
        default:
            pinching = false;
            break;
        }

        ev.setAction(MotionEvent.ACTION_CANCEL);
    }

    private float clamp(float min, float value, float max) {
        return Math.max(min, Math.min(value, max));
    }

    private float lerp(float current, float end, float percentage) {
        return current + percentage * (end - current);
    }

    /**
     * This moves current toward end by at most max, or lands on end if it is closer than that.
     */
    private float bias(float current, float end, float max) {
        return Math.abs(end - current) < max ? end
                : current + Math.signum(end - current) * max;
    }

    private float lastZoom = 1;
    private final Matrix m = new Matrix();
    private final Matrix mInvert = new Matrix();
    private Bitmap childCache;
    private final Paint p = new Paint();

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // smooth transition for scaling the image
        float b = 0.05f;
        // Going from 1 to 3, bias gives 1.05 and lerp then gives 1.05 + 0.2 * 1.95 = 1.44 for the
        // frame.
        zoom = lerp(bias(zoom, smoothZoom, b), smoothZoom, 0.20f);

        // keep the horizontal zoom focus inside the view
        smoothZoomX = clamp(0.5f * getWidth() / smoothZoom, smoothZoomX,
                getWidth() - 0.5f * getWidth() / smoothZoom);

        // keep the vertical zoom focus inside the view
        smoothZoomY = clamp(0.5f * getHeight() / smoothZoom, smoothZoomY,
                getHeight() - 0.5f * getHeight() / smoothZoom);

        float r = 0.35f;

        // smooth transition for panning(i.e: translating) the image
        zoomX = lerp(bias(zoomX, smoothZoomX, 0.1f), smoothZoomX, r);
        zoomY = lerp(bias(zoomY, smoothZoomY, 0.1f), smoothZoomY, r);

        /*
         * Below blocks of statements checks whether there is any difference
         * between the user triggered values and the smooth transitioned values.
         * If so, animating flag is set to TRUE which signifies that a given
         * element or view is animating.
         * 
         * In other words it can be thought of as an element or view is
         * currently in transiton or is undergoing motion.
         */
        boolean animating = false;
        // Any remaining difference above the epsilon means another frame is needed.
        animating |= Math.abs(zoom - smoothZoom) > 0.0000001f;
        animating |= Math.abs(zoomX - smoothZoomX) > 0.0000001f;
        animating |= Math.abs(zoomY - smoothZoomY) > 0.0000001f;
        // With no children, nothing is drawn and no redraw is requested, so easing stops here.
        if (getChildCount() == 0)
            return;

        /* Get the matrix to be transformed */
        m.setTranslate(0.5f * getWidth(), 0.5f * getHeight());
        m.preScale(zoom, zoom);
        m.preTranslate(-clamp(0.5f * getWidth() / zoom, zoomX,
                getWidth() - 0.5f * getWidth() / zoom),
                -clamp(0.5f * getHeight() / zoom, zoomY,
                        getHeight() - 0.5f * getHeight() / zoom));

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == View.GONE)
                continue;
            if (i == 0) {

                // While animating, the first child's drawing cache bitmap is drawn instead of
                // redrawing its hierarchy each frame, at the child's left and top as drawChild
                // places the child itself.
                if (animating && childCache == null
                        && isAnimationCacheEnabled()) {
                    v.setDrawingCacheEnabled(true);
                    childCache = v.getDrawingCache();
                }

                if (animating && isAnimationCacheEnabled()
                        && childCache != null) {

                    p.setColor(0xFFFFFFFF);
                    canvas.save();
                    canvas.concat(m);
                    canvas.drawBitmap(childCache, v.getLeft(), v.getTop(), p);
                    canvas.restore();
                } else {
                    childCache = null;
                    canvas.save();
                    canvas.concat(m);
                    drawChild(canvas, v, getDrawingTime());
                    canvas.restore();
                }

            } else {

                // Each later child draws its own cache, not the first child's.
                Bitmap cache = null;
                if (animating && isAnimationCacheEnabled()) {
                    v.setDrawingCacheEnabled(true);
                    cache = v.getDrawingCache();
                }

                if (animating && isAnimationCacheEnabled()
                        && cache != null) {

                    p.setColor(0xFFFFFFFF);
                    canvas.save();
                    canvas.concat(m);
                    canvas.drawBitmap(cache, v.getLeft(), v.getTop(), p);
                    canvas.restore();
                } else {
                    childCache = null;
                    canvas.save();
                    canvas.concat(m);
                    // Scale to check zoom
                    v.setScaleX(1 + (zoom - lastZoom));
                    v.setScaleY(1 + (zoom - lastZoom));
                    drawChild(canvas, v, getDrawingTime());
                    canvas.restore();
                }

            }

            // Requesting a redraw from inside every draw keeps the easing running frame after
            // frame.
            getRootView().invalidate();
            invalidate();

            lastZoom = zoom;

            // This inverse is what dispatchTouchEvent uses. It holds no child's offset, since
            // dispatching to a child subtracts that child's left and top itself.
            m.invert(mInvert);
        }

    }

}
