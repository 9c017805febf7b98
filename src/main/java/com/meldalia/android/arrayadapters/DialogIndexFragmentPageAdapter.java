/*
 * Lists the catalog's index pages as rows that show a title and a low-resolution thumbnail. The
 * constructor filters the catalog's pages once into IntPageTitle entries, each keeping the page's
 * position in the full page list. getView recycles rows through ViewHolder, and populatePages
 * fills them, building the image file path with getFilePath. getItem reports a page number shifted
 * by one when the catalog has a cover.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DialogIndexFragmentPageAdapter extends BaseAdapter {

    private Context mContext;
    private boolean mHasCover;
    private List<IntPageTitle> mPages = new ArrayList<>();
    private final Catalog browsedCatalog;
    private final FSUtils mFsutils;

    public DialogIndexFragmentPageAdapter(Context context, Catalog catalog, boolean hasCover) {
        mContext = context;
        mHasCover = hasCover;
        mFsutils = new FSUtils(context);
        browsedCatalog = catalog;

        // Only pages flagged as index are kept, each with its position i in the whole page list;
        // e.g. if pages 0, 4 and 9 are index pages, the adapter has three rows pointing to 0, 4
        // and 9. The loop bound comes from getPagesCount, so it must not exceed the size of
        // getPages.
        for (int i = 0; i < browsedCatalog.getPagesCount().intValue(); i++) {
            Page page = browsedCatalog.getPages().get(i);
            if (page.isIndex()) {
                mPages.add(new IntPageTitle(i, page.getTitle()));
            }
        }
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns a boxed Integer; with a cover, an index page at position 4 yields 5, and without
        // one it yields 4.
        return mHasCover ? mPages.get(position).getPageNumber() + 1 : mPages.get(position).getPageNumber();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // views are cached in the tag. Recycled rows reuse the holder and skip findViewById.
        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.dialog_fragment_adapter, parent, false);

            holder = new ViewHolder();

            holder.pageName = (TextView) convertView.findViewById(R.id.page_name);
            holder.pageThumb = (ImageView) convertView.findViewById(R.id.page_thumb);

            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }


        populatePages(position, holder);
        return convertView;
    }

    private void populatePages(int position, ViewHolder holder) {
        String pageTitle = mPages.get(position).getTitle();
        int pageNumber = mPages.get(position).getPageNumber();

        // A missing or empty title falls back to the page string resource, formatted with the
        // page's position in the list.
        if(pageTitle == null || pageTitle.isEmpty())
            pageTitle = mContext.getString(R.string.page, pageNumber);
        holder.pageName.setText(pageTitle);

        File thumbsPath;
        if(mHasCover)
            thumbsPath = new File(getFilePath(mFsutils, browsedCatalog, pageNumber));
        else
            thumbsPath = new File(getFilePath(mFsutils, browsedCatalog, pageNumber));
        if (thumbsPath.exists()) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A sample size of 8 decodes one pixel in eight on each side, so the bitmap has 1/64
            // of the file's pixels.
            opt.inSampleSize = 8;

            Bitmap image = BitmapFactory.decodeFile(thumbsPath.getAbsolutePath(), opt);
            // A file that exists but cannot be decoded gets the same placeholder as a missing
            // file.
            if (image != null) {
                holder.pageThumb.setImageBitmap(image);
            } else {
                holder.pageThumb.setImageResource(R.drawable.placeholder_cover);
            }
        } else {
            holder.pageThumb.setImageResource(R.drawable.placeholder_cover);
        }
    }


    public String getFilePath(FSUtils mFsutils, Catalog browsedCatalog, int position) {
        String localPathLd;
        // Position -1 selects cover.jpg in the catalog's Ld images directory only when the catalog
        // has a cover. Any other position must be a valid index into the page list.
        if (position == -1 && mHasCover) {
            localPathLd = mFsutils.getCatalogImagesLdPath(browsedCatalog) + File.separator + "cover.jpg";
        } else {
            Page page = browsedCatalog.getPages().get(position);
            localPathLd = mFsutils.getCatalogImagesLdPath(browsedCatalog) + File.separator + page.getImagePath();
        }
        return localPathLd;
    }

    static class ViewHolder{

        public TextView pageName;
        public ImageView pageThumb;

    }

    /**
     * Pairs an index page's position in the catalog's page list with its title.
     */
    public class IntPageTitle{

        private int mPageNumber;
        private String mTitle;


        public IntPageTitle(int mPageNumber, String mTitle) {
            this.mPageNumber = mPageNumber;
            this.mTitle = mTitle;
        }

        public int getPageNumber() {
            return mPageNumber;
        }

        public void setPageNumber(int mPageNumber) {
            this.mPageNumber = mPageNumber;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String mTitle) {
            this.mTitle = mTitle;
        }
    }
}
