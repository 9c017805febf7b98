/*
 * A dialog fragment that shows a catalog's index in a nested ViewPager. Its arguments hold the
 * catalog code, a cover flag and a Parcelable callback from the activity. The pager adapter
 * receives an inner callback object. When a page or widget is chosen, that object forwards the
 * choice to the activity's callback and then dismisses the dialog.
 */
package com.meldalia.android.widgets;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.DialogIndexPagerAdapter;

public class IndexDialog extends DialogFragment{
	
	public static final String KEY_CALLBACK = "key_callback";
	public static final String KEY_CATALOG_CODE = "key_catalog_code";
	public static final String KEY_HAS_COVER = "key_has_cover";
	/**
	 * Read from the arguments in onCreateView. The inner callbacks use it, so they work only after
	 * the view has been created.
	 */
	private ViewPagerActivity.PagerCallbacks mCallback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.dialog_index, null);
		ViewPager mPager = (ViewPager) rootView.findViewById(R.id.pager);
		
		getDialog().setTitle(R.string.index_2);
		
		String catalogCode = getArguments().getString(KEY_CATALOG_CODE);
		boolean hasCover = getArguments().getBoolean(KEY_HAS_COVER);
		
		mCallback = getArguments().getParcelable(KEY_CALLBACK);
		
		// The child fragment manager ties the index pages' fragments to this dialog rather than to
		// the activity.
		DialogIndexPagerAdapter pagerAdapter = new DialogIndexPagerAdapter(getChildFragmentManager(), catalogCode, hasCover, new IndexDialogCallbacks());
		mPager.setAdapter(pagerAdapter);
		
		Button close = (Button) rootView.findViewById(R.id.close_index);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return rootView;
		
	}
	
	/**
	 * This is a non-static inner class, so each instance reaches the enclosing dialog's callback
	 * and its dismiss method. Parcelling writes nothing and recreating it reads nothing, so it
	 * carries no state of its own.
	 */
	public class IndexDialogCallbacks implements Parcelable {
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
		
		public final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			@Override
			public IndexDialogCallbacks createFromParcel(Parcel in) {
				return new IndexDialogCallbacks(in);
			}

			@Override
			public IndexDialogCallbacks[] newArray(int size) {
				return new IndexDialogCallbacks[size];
			}
		};

		public IndexDialogCallbacks() {
		}

		public IndexDialogCallbacks(Parcel in) {
		}
		
		public void goToPage(final int position) {
			mCallback.goToPage(position);
			dismiss();
		}
		
		public void goToPageAndOpenWidget(final int page, final Object widget) {
			// A null widget skips navigation entirely, but the dialog is still dismissed.
			if (widget != null) {
				mCallback.goToPageAndOpenWidget(page, widget);
			}
			dismiss();
		}
	}

}
