/*
 * Supplies catalog cover images to a cover flow. Each thumbnail is read from a per-catalog folder
 * on disk, or downloaded with Ion when the file is absent. createBitmap is the per-item entry
 * point; a download runs asynchronously and saveThumb writes the result to disk, so the image
 * appears only on a later call that finds the file. Catalogs marked for update have their cached
 * thumbnail deleted first.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.coverflow.AbstractCoverFlowImageAdapter;
import com.meldalia.android.utils.FSUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.TreeMap;

public class FancyCoverFlowSampleAdapter extends AbstractCoverFlowImageAdapter {

    private static final String TAG = FancyCoverFlowSampleAdapter.class.getSimpleName();

    private final List<CatalogPlaceholder> catalogs;
    private final Context context;
    private final FSUtils fsutils;

    public FancyCoverFlowSampleAdapter(Context context, List<CatalogPlaceholder> catalogPlaceholders) {
        super(context,catalogPlaceholders);
        fsutils = new FSUtils(context);
        this.context = context;
        this.catalogs = catalogPlaceholders;
    }

    public int getCount() {
        return this.catalogs.size();
    }

    public List<CatalogPlaceholder> getCatalogs(){
        return this.catalogs;
    }

    @Override
    protected TreeMap<String, Bitmap> createBitmap(int i) {
        final TreeMap<String, Bitmap> treeMap = new TreeMap<String, Bitmap>();
        Bitmap image= null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        final CatalogPlaceholder cp = this.catalogs.get(i);

        // The file name is the last segment of the thumb URL after a slash; e.g. a URL ending in
        // /big/cover_12.jpg gives cover_12.jpg, stored under the thumbs path in a folder named by
        // the catalog code.
        final String filename = cp.getThumbBigUrl().split("/")[cp.getThumbBigUrl().split("/").length - 1];
        File thumbsPath = new File(fsutils.getThumbsPath()+ File.separator + cp.getCatalogCode() + File.separator+ filename);

        // An update removes the cached file, so it is not read and a new copy is downloaded.
        if (cp.update()) {
            thumbsPath.delete();
        }

        if (thumbsPath.exists()) {
            image = BitmapFactory.decodeFile(thumbsPath.getAbsolutePath(), options);
        }else{
            // The download does not block: this call returns a null bitmap for the catalog, and
            // the saved file is picked up on a later call.
            Ion.with(context)
                    .load(cp.getThumbBigUrl())
                    .noCache()
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bitmap) {
                            if (e != null) {
                                Log.d(TAG, "Exception while downloading thumb.", e);
                            } else {
                                saveThumb(bitmap, filename, cp.getCatalogCode());
                            }

                        }
                    });
        }

        // Only a decoded image is passed to overlayNewBitmap; a null is stored as it is.
        if (cp.update() && image != null) {
            image = overlayNewBitmap(image);
        }
        // The returned map holds a single entry keyed by the thumb URL.
        treeMap.put(cp.getThumbBigUrl(), image);
        return treeMap;
    }

    @Override
    public Bitmap createReflectedImages(Bitmap originalImage) {
        // Images are returned unchanged, with no reflection added.
        return originalImage;
    }

    private void saveThumb(Bitmap bitmap, String filename ,String catalogCode) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 40 in memory before any file is touched.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

        File thumbFoler = new File(fsutils.getThumbsPath() + File.separator + catalogCode);
        // Creates the catalog's folder and any missing parents; the file is then created and
        // written with the compressed bytes.
        thumbFoler.mkdirs();
        File f = new File(thumbFoler, filename);

        try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
            Log.d(TAG, "Saved thumb");
        } catch (Exception e) {
            // A failure to create or write the file is only logged, leaving no thumb for the next
            // call to read, so that call starts another download.
            Log.e(TAG, "Cannot save thumb: ");
            e.printStackTrace();
        }
    }

    public static float convertDpToPixel(float dp){

        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Android treats 160 dpi as the baseline density, so on a 320 dpi screen 10 dp gives 20
        // pixels.
        return displayMetrics.densityDpi / 160f * dp;
    }

}
