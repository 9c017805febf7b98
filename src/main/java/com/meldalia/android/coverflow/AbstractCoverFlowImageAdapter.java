/*
 * Supplies cover-flow ImageViews for a list of catalogs, one per adapter position, backed by a
 * per-position map of url to bitmap that subclasses build in createBitmap. getView asks getItem
 * for that map, which builds it on first use and stores a copy in bitmapMap. If the first entry
 * has no bitmap yet, the view shows the reflected placeholder while Ion downloads the url. When
 * the download returns, the bitmap may get a badge and a coloured border, then goes through the
 * subclass's createReflectedImages, is written back into the map and shown. setWidth and setHeight
 * should run before views are built, since new ImageViews take their size from them.
 */
package com.meldalia.android.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.meldalia.android.R;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;
import java.util.TreeMap;

/**
 * This abstract base class provides the basic implementation to create and cache bitmap items for the given content with reflective effect.
 */
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

    private static final String TAG = AbstractCoverFlowImageAdapter.class.getSimpleName();

    /**
     * The size of a single item's view.
     * The width is set by method {@link #setWidth(float)} and the height by method {@link #setHeight(float)}
     */
    private float width =0;
    /**
     * Both start at 0, so an ImageView built before the setters run gets a zero-size layout.
     */
    private float height = 0;

    public synchronized void setWidth(float width)
    {
        this.width = width;
    }
    public synchronized void setHeight(float height)
    {
        this.height = height;
    }

    /**
     * Keyed by adapter position; each value maps url to bitmap, where a null bitmap means the
     * image has not been downloaded yet, and getView reads only the first entry.
     */
    private final SparseArray<TreeMap<String,Bitmap>> bitmapMap = new SparseArray<TreeMap<String,Bitmap>>();


    private Context mContext;
    private List <CatalogPlaceholder> mCatalogs;


    /**
     * Decoded once per adapter; getView reflects it again each time it shows it while a download
     * is pending.
     */
    private final Bitmap mPlaceHolder;

    protected AbstractCoverFlowImageAdapter(Context context, List <CatalogPlaceholder> catalogs) {
        mContext = context;
        mCatalogs = catalogs;
        this.mPlaceHolder = BitmapFactory.decodeResource(context.getResources(),R.drawable.placeholder_cover);
    }

    /**
     * Returns the bitmap item as a TreeMap<String,Bitmap> holding <url,bitmap>;
     * if the method is run for the first time for a position, the item is created and cached.
     *
     * @param position The position of the item within the adapter's data set
     * */
    @Override
    public final TreeMap<String,Bitmap> getItem(int position) {
        // SparseArray.get returns null for a position that was never stored, which triggers
        // creation.
        TreeMap<String,Bitmap> item = bitmapMap.get(position);
        if (item == null) {
            Log.v(TAG, "Creating item at position: " + position + ":" +this);

            final TreeMap<String,Bitmap>  bitmap = createBitmap(position);
            // Stores a copy, so the first call returns the map from createBitmap itself while
            // later calls return the stored copy.
            bitmapMap.put(position, new TreeMap<String, Bitmap>(bitmap));

            Log.v(TAG, "Created item at position: " + position + ":" +this);
            item = bitmap;
        }
        return item;
    }

    @Override
    public final synchronized long getItemId(int position) {
        return position;
    }


    @Override
    public final synchronized ImageView getView(final int position, View convertView, final ViewGroup parent) {

        ImageView imageView = null;

        // A view handed back for reuse is taken as is and keeps the layout params it already has.
        if (convertView == null) {
            Context context = parent.getContext();

            imageView = new ImageView(context);
            // The float sizes are truncated, e.g. a width of 180.7 gives 180 pixels.
            imageView.setLayoutParams(new Gallery.LayoutParams((int)width, (int)height));
        } else
            imageView = (ImageView) convertView;
        TreeMap<String,Bitmap> treeMap = getItem(position);

        // mCatalogs is indexed by the same position as bitmapMap, so it needs an entry for every
        // position the adapter reports.
        final CatalogPlaceholder cp = mCatalogs.get(position);

        // firstKey throws NoSuchElementException on an empty map, so createBitmap must return at
        // least one entry.
        final String url = treeMap.firstKey();


        Bitmap bitmap = treeMap.firstEntry().getValue();

        final ImageView view = imageView;

        if(bitmap == null){

            imageView.setImageBitmap(createReflectedImages(mPlaceHolder));

            // noCache asks Ion to skip its own cache; the finished, reflected bitmap is kept in
            // treeMap instead, so the next getView for this position takes the else branch.
            Ion.with(parent.getContext())
                    .load(url)
                    .noCache()
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bitmap) {

                            // keep the placeholder if the download failed
                            if (bitmap == null) {
                                return;
                            }

                            // The badge and border are added before reflection so that the
                            // reflection includes them.
                            if(cp.update()){
                                bitmap = overlayNewBitmap(bitmap);
                            }

                            bitmap = createReflectedImages(bitmap);

                            // Replaces the null value under the same url, and putting the map back
                            // makes bitmapMap hold it for later getItem calls.
                            treeMap.put(url, bitmap);
                            bitmapMap.put(position,treeMap);

                            view.setImageBitmap(bitmap);
                        }
                    });
        }
        else {
            imageView.setImageBitmap(bitmap);
        }

        return imageView;
    }


    /**
     * Draws the ic_new icon over the top-right corner of input, then wraps the result in a border;
     * for a 300-pixel-wide cover and a 64-pixel icon, the icon goes at left 236, top 0.
     */
    public Bitmap overlayNewBitmap(Bitmap input){

        Bitmap iconNew = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_new);

        int iconWidth = iconNew.getWidth();

        int width = input.getWidth();
        int height = input.getHeight();

        int left = width - iconWidth;

        Bitmap cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(input, 0f, 0f, null);
        comboImage.drawBitmap(iconNew, left, 0, null);

        return setBackgroundGlow(cs, mContext.getResources().getColor(R.color.border_yellow));
    }


    /**
     * Fills a canvas 20 pixels larger in each dimension with color and draws input on it at an
     * offset of 10, leaving a 10-pixel band on every side; a 300x400 input gives a 320x420 result.
     */
    private Bitmap setBackgroundGlow(Bitmap input, int color){

        int margin = 20;
        int halfMargin = margin / 2;

        Bitmap bmp = Bitmap.createBitmap(input.getWidth()+margin, input.getHeight()+margin, input.getConfig());

        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(color);
        canvas.drawBitmap(input, halfMargin, halfMargin, null);
        return bmp;
    }

    public Context getContext(){
        return mContext;
    }
    public List<CatalogPlaceholder> getCatalogs(){
        return mCatalogs;
    }

    /**
     * Must return a non-empty map for the position; a null value under the first key makes getView
     * download that key as a url.
     */
    protected abstract TreeMap<String,Bitmap> createBitmap(int position);

    public abstract Bitmap createReflectedImages(Bitmap input);

}
