/*
 * Lists the catalog's widget categories as rows under sticky headers, each row showing a widget's
 * name and the thumbnail of the page that holds it. getHeaderView shows each row's category name.
 * getView recycles rows through ViewHolder, and populatePages resolves the row's page id to a page
 * position before loading the thumbnail through getFilePath.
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
import com.meldalia.android.beans.WidgetCategoryDetail;
import com.meldalia.android.utils.FSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DialogIndexFragmentWidgetsAdapter extends BaseAdapter  implements StickyListHeadersAdapter {

    private Context mContext;
    private List<WidgetCategoryDetail> objects = new ArrayList<WidgetCategoryDetail>();
    private boolean mHasCover;
    private final Catalog browsedCatalog;
    private final FSUtils mFsutils;

    public DialogIndexFragmentWidgetsAdapter(Context context, Catalog catalog, boolean hasCover) {
        mContext = context;
        mHasCover = hasCover;
        mFsutils = new FSUtils(context);
        browsedCatalog = catalog;

        // The empty list assigned at the field is replaced here by the catalog's widget
        // categories, which supply every row and header.
        objects = browsedCatalog.getWidgetsCategories();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Header rows are recycled the same way as item rows, with their single TextView cached in
        // a HeaderViewHolder.
        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.index_widget_header, parent, false);

            holder = new HeaderViewHolder();

            holder.header = (TextView) convertView.findViewById(R.id.header);

            convertView.setTag(holder);

        } else {
            // view already defined, retrieve view holder
            holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.header.setText(objects.get(position).getCategoryName());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // headers are grouped by category name, so its hash code is the header ID
        return objects.get(position).getCategoryName().hashCode();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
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
        WidgetCategoryDetail pageTuple = objects.get(position);

        // Stays 0 when no page has the row's page id, so such a row shows the first page's
        // thumbnail and, without a name, is labelled as page 0.
        int pageIndex = 0;

        // Linear search over the pages that stops at the first page whose id equals the row's page
        // id; e.g. if the id matches the page at position 6, pageIndex becomes 6.
        for(int i = 0;i<browsedCatalog.getPages().size();i++){

            Page page = browsedCatalog.getPages().get(i);

            if(page.getPageId().equals(pageTuple.getPageId())){
                pageIndex = i;
                break;
            }
        }
        String pageTitle = pageTuple.getName();

        // Without a widget name, the label falls back to the page string resource formatted with
        // the found page position.
        if(pageTitle == null || pageTitle.isEmpty())
            holder.pageName.setText(mContext.getString(R.string.page, pageIndex));
        else
            holder.pageName.setText(pageTitle);

        File thumbsPath = new File(getFilePath(mFsutils,browsedCatalog, pageIndex));
        if(thumbsPath.exists()){
            BitmapFactory.Options opt= new BitmapFactory.Options();
            // Decodes at one eighth of the width and height, which keeps the list thumbnails small
            // in memory.
            opt.inSampleSize =8;

            Bitmap image = BitmapFactory.decodeFile(thumbsPath.getAbsolutePath(), opt);
            // A file that fails to decode gets the placeholder, just as a missing file does.
            if(image != null)
                holder.pageThumb.setImageBitmap(image);
            else
                holder.pageThumb.setImageResource(R.drawable.placeholder_cover);
        }else{
            holder.pageThumb.setImageResource(R.drawable.placeholder_cover);
        }
    }

    public String getFilePath(FSUtils mFsutils, Catalog browsedCatalog, int position){
        String localPathLd;
        // Position -1 selects cover.jpg only when the catalog has a cover. populatePages never
        // passes -1, because pageIndex starts at 0 and only takes loop positions.
        if(position == -1 && mHasCover){
            localPathLd = mFsutils.getCatalogImagesLdPath(browsedCatalog) + File.separator +"cover.jpg";
        }else{
            Page page = browsedCatalog.getPages().get(position);
            localPathLd =  mFsutils.getCatalogImagesLdPath(browsedCatalog) + File.separator + page.getImagePath();
        }
        return localPathLd;
    }


    static class ViewHolder{

        public TextView pageName;
        public ImageView pageThumb;
    }

    /**
     * Holds the header text view of a recycled header row.
     */
    static class HeaderViewHolder{
        TextView header;
    }
}
