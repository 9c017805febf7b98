/*
 * Lists the pages of a catalog and, when a row is tapped, tells the dialog callbacks which page to
 * go to. onActivityCreated reads the catalog code, cover flag and callbacks from the arguments,
 * loads the catalog through XMLUtils and sets the page adapter. Clicks rely on the catalog and
 * callbacks set there.
 */
package com.meldalia.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.meldalia.android.arrayadapters.DialogIndexFragmentPageAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.XMLUtils;
import com.meldalia.android.widgets.IndexDialog;

public class DialogIndexPagesFragment extends ListFragment {

	private Catalog mBrowsedCatalog;
	private IndexDialog.IndexDialogCallbacks mCallbacks;
	public static final String KEY_CALLBACKS = "key_callbacks";
	public static final String KEY_CATALOG_CODE = "catalog_code";
	public static final String KEY_FRAGMENT_TYPE = "fragment_type";
	public static final String KEY_HAS_COVER = "key_has_cove";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		FSUtils mFileSutils = new FSUtils(getActivity());
		XMLUtils mParser = new XMLUtils();

		String code = getArguments().getString(KEY_CATALOG_CODE);
		boolean hasCov = getArguments().getBoolean(KEY_HAS_COVER);

		mCallbacks = getArguments().getParcelable(KEY_CALLBACKS);
		mBrowsedCatalog = mParser
				.loadXMLforCatalogPlaseholder(mFileSutils, code);

		DialogIndexFragmentPageAdapter mArrayAdapter = new DialogIndexFragmentPageAdapter(
				getActivity(), mBrowsedCatalog, hasCov);
		setListAdapter(mArrayAdapter);
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Each adapter item is an Integer page position, so the tapped row is mapped through the
		// adapter rather than used as is.
		int actualPosition = ((Integer) getListAdapter().getItem(position)).intValue();
		// In landscape the position is halved with integer division, after a one-step shift when
		// the catalog has a cover: position 3 gives 4/2 = 2 with a cover and 3/2 = 1 without.
		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(!TextUtils.isEmpty(mBrowsedCatalog.getCatalogCover()))
				actualPosition++;
			actualPosition/=2;
		}
		
		mCallbacks.goToPage(actualPosition);
		
		super.onListItemClick(l, v, position, id);
	}

}
