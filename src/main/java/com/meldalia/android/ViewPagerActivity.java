/*
 * Shows one downloaded catalog in a ViewPager: onCreate loads the catalog description for the code
 * in the intent and finishes at once if none is found. On a first creation it starts the skin
 * download and shows a non-cancelable wait dialog, which endOnCreate dismisses. On a recreation it
 * reads the saved page from SharedPreferences and calls endOnCreate directly. endOnCreate builds
 * the pager and the thumbnail gallery, restores the page across portrait pages and landscape
 * spreads, and swaps image quality and video playback as pages change. Menu items open dialogs
 * through showDialog and onCreateDialog, and toggle fades the action bar and bottom bar in and
 * out.
 */
package com.meldalia.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meldalia.android.AsyncTasK.DownloadCatalogFile;
import com.meldalia.android.arrayadapters.ImageAdapter;
import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.HeapLogger;
import com.meldalia.android.utils.XMLUtils;
import com.meldalia.android.widgets.FavoriteDialog;
import com.meldalia.android.widgets.IndexDialog;
import com.meldalia.android.widgets.MailDialog;
import com.meldalia.android.widgets.MyGallery;
import com.meldalia.android.widgets.NoteDialog;
import com.meldalia.android.widgets.SearchDialog;
import com.meldalia.android.widgetutils.PlaceHolder;
import com.meldalia.android.widgetutils.WVideo;
import com.meldalia.android.widgetutils.Widget;
import com.meldalia.android.widgetutils.Wrapper;

import java.io.File;
import java.util.Vector;

public class ViewPagerActivity extends ActionBarActivity {

    private static final String TAG = ViewPagerActivity.class.getSimpleName();

    /**
     * SharedPreferences file where onSaveInstanceState stores the current item, the orientation
     * and a changing-orientation flag; onCreate and endOnCreate read them back.
     */
    public static final String PREFS_NAME = "Prefs";
    public static final String KEY_POSITION = "position";
    public static final String KEY_CHANGING_ORIENTATION = "changing_orientation";
    public static final String KEY_ORIENTATION = "orientation";

    private Catalog browsedCatalog;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    /**
     * Set in endOnCreate from whether cover.jpg exists in the catalog's image folder; being static
     * it is shared by all instances, and it drives the page and spread arithmetic in endOnCreate
     * and onCreateDialog.
     */
    private static boolean hasCover;
    /**
     * Page read back from preferences on a recreation; it stays 0 on a first creation, so
     * endOnCreate then leaves the pager on its first item.
     */
    private int mPosition;
    // The orientation the pages are laid out in; it is saved with the position.
    private int mOrientation;

    private String mCatalogCode;
    /**
     * Static, but replaced with a new instance at every onCreate.
     */
    private static FSUtils fsutils;
    /**
     * Selected pager item, kept current by the page-change listener and read by onCreateDialog.
     */
    protected int currentPage = 0;

    /**
     * Found in attachElements, which must run before any toggle call.
     */
    private RelativeLayout menuBarBottom;

    /**
     * Starts true, so the first toggle, posted by endOnCreate, hides the bars.
     */
    private boolean isOpen = true;

    /**
     * Static; shown in onCreate or onCreateDialog and dismissed in endOnCreate or
     * onSaveInstanceState, each time only if it is showing.
     */
    public static ProgressDialog mProgressDialog;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    public static final int
            DIALOG_DOWNLOAD_PROGRESS = 0,
            DIALOG_FAVORITE = 1,
            DIALOG_NOTE = 2,
            DIALOG_SEARCH = 4,
            DIALOG_MAIL = 5,
            DIALOG_INDEX = 6;

    /**
     * Inner class, so every call acts on the enclosing activity's viewPager and toggle; it is
     * handed to PagerAdapter and, as a Parcelable, to IndexDialog. It writes nothing to a parcel,
     * and a copy built from one holds no state of its own.
     */
    public class PagerCallbacks implements Parcelable {

        /**
         * Jumps without a smooth scroll.
         */
        public void goToPage(int num) {
            viewPager.setCurrentItem(num, false);
        }

        /**
         * Jumps to the page, then asks the adapter for that page's fragment and clicks the first
         * placeholder whose id matches the given Placeholder. Any other widget type only causes
         * the jump.
         */
        public void goToPageAndOpenWidget(int page, Object widget) {
            viewPager.setCurrentItem(page, false);
            PagerAdapter adapter = (PagerAdapter) viewPager.getAdapter();
            PageCatolgueFragment frag = adapter.getFragment(page);
            Wrapper wrapper = frag.getWrapper();
            if (widget instanceof Placeholder) {
                Vector<PlaceHolder> placeholders = wrapper.getPlaceholder();
                for (PlaceHolder placeHolder : placeholders) {
                    // Both ids are Integer objects, so they are compared as ints; == on the
                    // objects would compare references.
                    if (placeHolder.getId().intValue() == ((Placeholder) widget).getPlaceholderId().intValue()) {
                        placeHolder.click();
                        return;
                    }
                }
            }

            // The landscape wrapper can be null and is searched only when the portrait one had no
            // match.
            Wrapper landWrapper = frag.getLandWrapper();
            if (landWrapper != null) {
                if (widget instanceof Placeholder) {
                    Vector<PlaceHolder> placeholders = landWrapper.getPlaceholder();
                    for (PlaceHolder placeHolder : placeholders) {
                        if (placeHolder.getId().intValue() == ((Placeholder) widget).getPlaceholderId().intValue()) {
                            placeHolder.click();
                            return;
                        }
                    }
                }
            }
        }

        public void toglleActionBar() {
            toggle();
        }

        // Parcelling
        public PagerCallbacks() { }

        /**
         * 0: the parcel holds no file descriptors.
         */
        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            // do nothing
        }

        public PagerCallbacks(Parcel in) {
            // do nothing
        }

        /**
         * Each object it creates is tied to the same enclosing activity as this one.
         */
        public final
        Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public PagerCallbacks createFromParcel(Parcel in) {
                return new PagerCallbacks(in);
            }

            public PagerCallbacks[] newArray(int size) {
                return new PagerCallbacks[size];
            }
        };

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the inflated layout uses this theme.
        setTheme(R.style.ViewPagerActivity);

        fsutils = new FSUtils(this);
        // Orientation at creation; onSaveInstanceState stores it and endOnCreate compares the
        // stored value with the new one.
        mOrientation = getResources().getConfiguration().orientation;

        setContentView(R.layout.fragment_pager);

        // The window pans rather than resizes when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // The intent must carry extras, since getExtras returns null when it has none and this
        // line would then throw.
        mCatalogCode = getIntent().getExtras().getString("catalogCode");

        XMLUtils xmlutils = new XMLUtils();

        browsedCatalog = xmlutils.loadXMLforCatalogPlaseholder(fsutils, mCatalogCode);

        // Verifico se il file esiste
        if (browsedCatalog == null) {
            // Nothing else is set up; the activity closes before the pager is built.
            finish();
        } else {

            attachElements();

            viewPager = (ViewPager) findViewById(R.id.pager);
            // Keeps one page on each side of the current one alive.
            viewPager.setOffscreenPageLimit(1);

            // A null bundle means a first start; on a recreation the position comes from
            // SharedPreferences, not from the bundle.
            if (savedInstanceState == null) {

                startDownload(browsedCatalog.getUrlSkin(), browsedCatalog.getCatalogId());


                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.alert_wait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } else {
                // Mode 0 is MODE_PRIVATE.
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                mPosition = settings.getInt(KEY_POSITION, 0);

                endOnCreate();

            }

            /**
             * Actionbar
             */
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        }
    }

    /**
     * Saves to SharedPreferences rather than outState, and dismisses a showing wait dialog.
     */
    protected void onSaveInstanceState(Bundle outState) {
        // Save the data
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_POSITION, viewPager.getCurrentItem());
        editor.putBoolean(KEY_CHANGING_ORIENTATION, true);
        editor.putInt(KEY_ORIENTATION, mOrientation);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // commit writes synchronously before it returns.
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewpager_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity; each other item shows one dialog. Every case still falls
        // through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_search:
                // Activity.showDialog calls onCreateDialog only the first time an id is shown and
                // reuses that dialog afterwards.
                showDialog(DIALOG_SEARCH);
                break;
            case R.id.menu_note:
                showDialog(DIALOG_NOTE);
                break;
            case R.id.menu_bookmark:
                showDialog(DIALOG_FAVORITE);
                break;
            case R.id.menu_index:
                showDialog(DIALOG_INDEX);
                break;
            case R.id.menu_mail:
                showDialog(DIALOG_MAIL);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The posted Runnable calls toggle 1500 ms later, which hides the bars because isOpen starts
     * true.
     */
    public void endOnCreate() {

        // Initially hide the content
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toggle();
            }
        }, 1500);

        adapter = new PagerAdapter(this, browsedCatalog, mCatalogCode, null, null, new PagerCallbacks());
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        File pathCover = new File(fsutils.getCatalogImagesLdPath(browsedCatalog) + File.separator + "cover.jpg");
        hasCover = pathCover.exists();
        if (mPosition != 0) {
            // A missing stored orientation defaults to the current one, so the saved position is
            // then used unchanged.
            if (getSharedPreferences(PREFS_NAME, 0).getInt(KEY_ORIENTATION, mOrientation) == mOrientation) {
                // Saved in this same orientation (a recreation without a rotation, e.g. after the
                // process was killed): the position stands as it is.
                viewPager.setCurrentItem(mPosition, false);
            } else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // mPosition is the page saved before the rotation, so it is converted between the
                // two layouts. In landscape the saved portrait pages 3 and 4 become spread
                // (4 + 1) / 2 = 2; in portrait the saved spread 3 becomes page 3 * 2 - 1 = 5.
                // Without a cover there is no shift: pages 2 and 3 are spread 1, whose left page
                // is 2. A saved 0 is skipped and the pager stays on its first item.
                viewPager.setCurrentItem((hasCover ? mPosition + 1 : mPosition) / 2, false);
            } else {
                // Without a cover, saved spread 3 becomes page 3 * 2 = 6.
                viewPager.setCurrentItem(hasCover ? (mPosition * 2) - 1 : mPosition * 2, false);
            }
        }
        // The listener below is set after this jump, so the dialogs' page is taken from the pager.
        currentPage = viewPager.getCurrentItem();


        MyGallery gallery = (MyGallery) findViewById(R.id.gallery1);
        // The gallery is given the catalog's page count.
        gallery.setNumberPages(browsedCatalog.getPagesCount().intValue());

        ImageAdapter imgAdapter = new ImageAdapter(this, browsedCatalog, null, null);
        gallery.setAdapter(imgAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Starts at the page selected when the listener is attached.
            int prevPage = currentPage;

            @SuppressLint("NewApi")
            public void onPageSelected(int position) {
                currentPage = position;

                // The page being left drops to a lower-quality image and its remote videos are
                // paused.
                if (prevPage != currentPage) {
                    PageCatolgueFragment frag = adapter.getFragment(prevPage);
                    if (frag != null) {
                        frag.downgradeImage();
                        if (frag.getWrapper() != null) {
                            for (Widget widget : frag.getWrapper().getWidget()) {
                                if (widget instanceof WVideo) {
                                    ((WVideo) widget).pauseVideoRemote();
                                }
                            }
                        }
                    }
                }

                // getFragment can return null for a page the adapter holds no fragment for, so
                // both lookups are checked.
                PageCatolgueFragment frag = adapter.getFragment(position);
                if (frag != null) {
                    frag.upgradeImage();
                    if (frag.getWrapper() != null) {
                        for (Widget widget : frag.getWrapper().getWidget()) {
                            if (widget instanceof WVideo) {
                                // Only videos whose start mode is "auto" start by themselves; a
                                // null start mode never matches.
                                if ("auto".equals(((WVideo) widget).getStartVideo())) {
                                    ((WVideo) widget).startVideoRemote();
                                }
                            }
                        }
                    }
                }
                prevPage = position;
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // prevPage is the page being left when onPageSelected runs: it is set when a
                    // drag starts and, for jumps made with setCurrentItem, after each selection.
                    prevPage = currentPage;
                }
            }

        });


        // The clicked thumbnail's index is used directly as the pager item, with no animation.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View v, int pos, long id) {

                viewPager.setCurrentItem(pos, false);

            }

        });


        // Closes the wait dialog shown by onCreate on a first start.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        int position = currentPage;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Dialogs take a portrait page number, so a landscape spread is doubled and shifted
            // back by one when a cover exists. Spread 3 gives page 5 with a cover and page 6
            // without; spread 0 with a cover is the cover alone, page 0, as in
            // PageCatolgueFragment.
            position = position * 2;
            if (hasCover && position != 0) {
                position--;
            }
        }

        // FAVORITE, NOTE and MAIL receive the portrait page number; SEARCH and INDEX do not.
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Please wait...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                dialog = mProgressDialog;
                break;
            case DIALOG_FAVORITE:
                dialog = FavoriteDialog.getDialog(this, browsedCatalog.getCatalogId(), position, browsedCatalog, hasCover);
                break;
            case DIALOG_NOTE:
                dialog = NoteDialog.getDialog(this, browsedCatalog.getCatalogId(), position, browsedCatalog, hasCover);
                break;
            case DIALOG_SEARCH:
                // Search needs API 11 (Honeycomb); on older versions a toast shows the SDK level
                // and no dialog is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    dialog = SearchDialog.getDialog(this, browsedCatalog);
                } else {
                    Toast.makeText(this, getString(R.string.android_too_old, Build.VERSION.SDK_INT), Toast.LENGTH_SHORT).show();
                }
                break;
            case DIALOG_MAIL:
                dialog = MailDialog.getDialog(this, browsedCatalog, position);
                break;
            // A support DialogFragment shown through the fragment manager, so dialog stays null;
            // it receives the catalog id, hasCover and a PagerCallbacks through which the pager
            // can be driven.
            case DIALOG_INDEX:
                IndexDialog iDialog = new IndexDialog();

                Bundle args = new Bundle();
                args.putString("key_catalog_code", browsedCatalog.getCatalogId());
                args.putBoolean("key_has_cover", hasCover);
                args.putParcelable("key_callback", new PagerCallbacks());
                iDialog.setArguments(args);

                iDialog.show(getSupportFragmentManager(), "");
        }

        // Null for SEARCH on old versions, for INDEX and for unknown ids.
        return dialog;
    }

    private void startDownload(String url, String cat_code) {

        DownloadCatalogFile downloadThread = new DownloadCatalogFile(this, cat_code);
        // Runs the catalog download task with the skin URL.
        downloadThread.execute(url);
    }

    @Override
    protected void onResume() {
        HeapLogger.logHeap();
        super.onResume();
    }

    private void attachElements() {
        menuBarBottom = (RelativeLayout) findViewById(R.id.menu_bar_bottom);
    }

    /**
     * Jumps with the pager's default smooth scroll to linkPageId as given, with no
     * portrait-to-spread conversion; a null argument throws when unboxed.
     */
    public void goToPage(Integer linkPageId) {
        File pathCover = new File(fsutils.getCatalogImagesLdPath(browsedCatalog) + File.separator + "cover.jpg");

        viewPager.setCurrentItem(linkPageId);

    }

    /**
     * After the fade-out ends it sets the bar to GONE, so it stops taking layout space and
     * touches; the fade alone leaves it in place.
     */
    Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            menuBarBottom.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Shows or hides the action bar and the bottom menu bar
     */
    @SuppressLint("NewApi")
    public void toggle() {
        // The flag flips first, so both branches below act on the new state.
        isOpen = !isOpen;

        if (isOpen) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }

        AlphaAnimation animBottom;
        if (isOpen) {
            // Made visible before the fade-in because a previous collapse left it GONE.
            menuBarBottom.setVisibility(View.VISIBLE);
            animBottom = new AlphaAnimation(0f, 1f);
        } else {
            animBottom = new AlphaAnimation(1f, 0f);
            animBottom.setAnimationListener(collapseListener);
        }

        // 250 ms fade with an accelerate factor of 1.
        animBottom.setDuration(250);
        animBottom.setInterpolator(new AccelerateInterpolator(1f));
        menuBarBottom.startAnimation(animBottom);

    }
}
