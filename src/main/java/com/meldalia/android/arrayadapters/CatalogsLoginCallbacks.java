package com.meldalia.android.arrayadapters;

import android.widget.Button;
import android.widget.ProgressBar;

import com.meldalia.android.beans.CatalogPlaceholder;

/**
 * This interface declares methods that will be used as callback functions by the classes that implement it.
 */
public interface CatalogsLoginCallbacks {

    /**
     * Both callbacks receive the catalog code, its URL and the row's button and progress bar.
     */
    public void downloadElement(String code, String url, Button button, ProgressBar pb, String catalogName);

    public void updateElement(String code, String url, Button button, ProgressBar pb, CatalogPlaceholder catalogPlaceholder);
}
