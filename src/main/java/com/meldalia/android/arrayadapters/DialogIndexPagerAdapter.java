/*
 * Supplies the index dialog's two tabs, pages and extras. It creates a fresh fragment for each tab
 * and passes the catalog code, the cover flag and the callbacks in the fragment's arguments
 * Bundle.
 */
package com.meldalia.android.arrayadapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meldalia.android.fragments.DialogIndexPagesFragment;
import com.meldalia.android.fragments.DialogIndexWidgetsFragment;
import com.meldalia.android.widgets.IndexDialog;

public class DialogIndexPagerAdapter extends FragmentPagerAdapter {
    private String mCatalogCode;
    private boolean mHasCover;
    private IndexDialog.IndexDialogCallbacks mCallbacks;

    public DialogIndexPagerAdapter(FragmentManager fm, String catalogCode, boolean hasCover, IndexDialog.IndexDialogCallbacks callbacks) {
        super(fm);
        mCatalogCode = catalogCode;
        mHasCover = hasCover;
        mCallbacks = callbacks;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        // Position 0 is the pages list and position 1 the widgets list, matching getCount of 2.
        switch (position){
            case 0:
               fragment = new DialogIndexPagesFragment();
                break;
            case 1:
                fragment = new DialogIndexWidgetsFragment();
        }
        // Arguments are set before the fragment is returned, so the fragment can read them under
        // these exact keys. The callbacks go in as a Parcelable.
        Bundle b = new Bundle();
        b.putString("catalog_code", mCatalogCode);
        b.putBoolean("key_has_cove", mHasCover);
        b.putParcelable("key_callbacks", mCallbacks);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        String title = "";
        // Tab titles are fixed strings in the same order as getItem.
        switch(position){
            case 0:
                title = "Pagine";
                break;
            case 1:
                title = "Extra";
                break;
        }
       return title;
    }
}
