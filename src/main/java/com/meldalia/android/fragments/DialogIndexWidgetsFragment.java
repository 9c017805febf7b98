/*
 * Lists a catalog's widgets and placeholders under sticky headers and, on a tap, asks the dialog
 * callbacks to open the matching page and object. onCreateView inflates the list, and
 * onActivityCreated then loads the catalog from the argument code, sets the adapter and installs
 * the click listener. The listener finds the page whose id matches the tapped entry, picks the
 * widget or placeholder with the same id on it, and passes a one-based page position.
 */
package com.meldalia.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.meldalia.android.R;
import com.meldalia.android.arrayadapters.DialogIndexFragmentWidgetsAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.WidgetCategoryDetail;
import com.meldalia.android.beans.Widgets;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.XMLUtils;
import com.meldalia.android.widgets.IndexDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DialogIndexWidgetsFragment extends Fragment {

	private static final String TAG = DialogIndexWidgetsFragment.class
			.getSimpleName();

	private Catalog mBrowsedCatalog;
	private IndexDialog.IndexDialogCallbacks mCallbacks;
	public static final String KEY_CALLBACKS = "key_callbacks";
	public static final String KEY_CATALOG_CODE = "catalog_code";
	public static final String KEY_FRAGMENT_TYPE = "fragment_type";
	public static final String KEY_HAS_COVER = "key_has_cove";

	private StickyListHeadersListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout's root view must be a StickyListHeadersListView, or this cast fails.
		mListView = (StickyListHeadersListView) inflater.inflate(
				R.layout.dialog_index_widgets, container, false);

		return mListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		FSUtils mFileSutils = new FSUtils(getActivity());
		XMLUtils mParser = new XMLUtils();

		String code = getArguments().getString(KEY_CATALOG_CODE);
		getArguments().getInt(KEY_FRAGMENT_TYPE);
		boolean hasCov = getArguments().getBoolean(KEY_HAS_COVER);

		mCallbacks = getArguments().getParcelable(KEY_CALLBACKS);
		mBrowsedCatalog = mParser
				.loadXMLforCatalogPlaseholder(mFileSutils, code);

		DialogIndexFragmentWidgetsAdapter mArrayAdapter = new DialogIndexFragmentWidgetsAdapter(
				getActivity(), mBrowsedCatalog, hasCov);
		mListView.setAdapter(mArrayAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Each adapter item is a WidgetCategoryDetail that carries the page id and the
				// object id as strings.
				WidgetCategoryDetail tap = (WidgetCategoryDetail) mListView.getAdapter().getItem(position);
				Page mPage = null;
				Object widget=null;
				int pageIndex = 0;
				
				// If no page id matches, pageIndex stays 0 and widget stays null, so page 1 is opened
				// with no object.
				for(int i = 0; i < mBrowsedCatalog.getPages().size(); i++){
					if(mBrowsedCatalog.getPages().get(i).getPageId().equals(tap.getPageId())){
						mPage = mBrowsedCatalog.getPages().get(i);
						pageIndex = i;
						
						for(Widgets wid:mPage.getWidgets()){
							// Numeric ids are compared as text, so widget id 12 matches only the
							// string "12".
							if(String.valueOf(wid.getWidgetId().intValue()).equals(tap.getId())){
								widget = wid;
								break;
							}
						}
						
						// Placeholders are checked after widgets and without a break, so a
						// matching placeholder replaces a matching widget, and the last matching
						// placeholder wins.
						for(Placeholder place:mPage.getPlaceholders()){
							if(String.valueOf(place.getPlaceholderId().intValue()).equals(tap.getId())){
								widget = place;
							}
						}
						
						// Only the first page with a matching id is used.
						break;
					}
				}
				
				int actualPosition = 0;
				// In landscape the zero-based index is halved before one is added: index 5 gives
				// 5/2 + 1 = 3, while in portrait it gives 6.
				if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					pageIndex/=2;
				}
				actualPosition = pageIndex + 1;
				mCallbacks.goToPageAndOpenWidget(actualPosition, widget);
				
			}
		});

		super.onActivityCreated(savedInstanceState);

	}

}
