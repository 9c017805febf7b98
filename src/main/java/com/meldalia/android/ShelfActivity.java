/*
 * Shows the shelf, a grid of catalogs loaded by a background task and filterable by category. In
 * preview mode it asks for credentials in a dialog and runs a login task, which starts the catalog
 * load when it succeeds. Otherwise it either loads catalogs directly or, when the default
 * preferences mark the user as logged in, starts a hidden-catalog download. The two task fields
 * act as guards: a new task starts only when the previous one is null or finished. The shared
 * progressDialog is closed by the catalog task or by a failed login.
 */
package com.meldalia.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.AsyncTasK.DownloadHideCatalog;
import com.meldalia.android.arrayadapters.CatalogArrayAdapter;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.beans.Category;
import com.meldalia.android.services.DownloadHelper;

import java.util.ArrayList;
import java.util.List;

public class ShelfActivity extends BaseActivity {
    private static final String TAG = "MeldaliaActivity";

    CatalogArrayAdapter adapter;

    private TextView mNoCatalogsFound;
    private GridView gv;
    /**
     * Static, so it outlives this activity instance within the process; once true, later preview
     * launches skip the dialog and log in with the stored credentials instead.
     */
    static boolean alredyLogged = false;

    GetCatalogsAsyncTask getCatalogsTask;
    LoginAsyncTask makeLoginTask;
    DownloadHelper loginService;
    /**
     * Unfiltered list from the last load; onFilterCatalogs reads it to build filtered adapters and
     * never changes it.
     */
    List<CatalogPlaceholder> mCatalogs;
    public android.app.AlertDialog alert;
    ProgressDialog progressDialog;
    ResponseReceiver receiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginService = DownloadHelper.getInstance(this);
        setTheme(com.meldalia.android.R.style.ShelfActivity);
        setContentView(com.meldalia.android.R.layout.main_nologin);

        // The action string must match the one the sender broadcasts; the receiver stays
        // registered until onDestroy.
        IntentFilter filter = new IntentFilter("com.meldalia.intent.action.MESSAGE_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        receiver = new ResponseReceiver();
        registerReceiver(receiver, filter);

        mNoCatalogsFound = (TextView) findViewById(R.id.no_catalogs_found);
        mNoCatalogsFound.setVisibility(View.VISIBLE);

        gv = (GridView) findViewById(R.id.listCatalog);
        gv.setCacheColorHint(Color.TRANSPARENT);

        int numColumns = getResources().getInteger(R.integer.num_columns_shelf);
        gv.setNumColumns(numColumns);

        if (isPreview()) {
            // Auto-login runs only when both stored values are non-empty; with either one empty,
            // nothing is loaded here and no dialog is shown.
            if (alredyLogged) {
                SharedPreferences settings = getSharedPreferences("CT_PREFERENCES", 0);
                String username = settings.getString("username", "");
                String password = settings.getString("password", "");
                if (!username.isEmpty() && !password.isEmpty()) {
                    // A login that is still pending or running blocks a second one, so two wait
                    // dialogs are never stacked.
                    if (makeLoginTask == null || makeLoginTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
                        makeLoginTask = new LoginAsyncTask();
                        makeLoginTask.execute(username, password);
                    }
                }
            }

            // The first preview launch in the process always asks for credentials.
            if (!alredyLogged)
                showpopup();

        } else {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            boolean login = prefs.getBoolean("is_logged", false);

            // The is_logged flag in the default preferences chooses between the hidden-catalog
            // download with the stored login and a plain catalog load.
            if (login) {

                showLoginButton();

                String appId = getResources().getString(R.string.appId);
                DownloadHideCatalog dhc = new DownloadHideCatalog(this, prefs.getString("username_login", ""), prefs.getString("password_login", ""), appId);
                startMyTask(dhc);

            } else {
                if (getCatalogsTask == null || getCatalogsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
                    getCatalogsTask = new GetCatalogsAsyncTask();
                    getCatalogsTask.execute();
                }
            }
        }

    }

    @Override
    public void refresh() {
        // A pending or running load makes this a no-op, so repeated refreshes don't stack tasks or
        // wait dialogs.
        if (getCatalogsTask == null || getCatalogsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
            getCatalogsTask = new GetCatalogsAsyncTask();
            getCatalogsTask.execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A cancelled AsyncTask skips onPostExecute, so the stopped load never touches this
        // activity's views; its wait dialog is closed here and onResume starts the load again.
        if (getCatalogsTask != null && getCatalogsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getCatalogsTask.cancel(true);
            progressDialog.dismiss();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load is restarted only when onSaveInstanceState cancelled it. The field is cleared
        // first because a cancelled task can still report RUNNING until doInBackground returns,
        // which would make refresh's guard skip it.
        if (getCatalogsTask != null && getCatalogsTask.isCancelled()) {
            getCatalogsTask = null;
            refresh();
        }
    }

    @Override
    public void showPreviewLogin() {
    }


    @Override
    public void refreshLogin() {
        // Loads on the calling thread in "login" mode with no URL. The empty-list text is hidden
        // when results arrive but is never shown again here.
        mCatalogs = new ArrayList<CatalogPlaceholder>();
        DownloadHelper.CatalogsList catalogsList = loginService.getCatalogs(null, this, "login");
        mCatalogs.addAll(catalogsList.getFullCatalogsList());

        List<Category> categories = catalogsList.getCategories();
        setCategoryAdapter(categories);

        adapter = new CatalogArrayAdapter(this, mCatalogs);
        supportInvalidateOptionsMenu();

        if (!mCatalogs.isEmpty()) {
            mNoCatalogsFound.setVisibility(View.GONE);
        }

        gv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onFilterCatalogs(Category selectedCategory) {
        List<CatalogPlaceholder> filteredCatalogs = new ArrayList<CatalogPlaceholder>();
        // Before any load has finished, mCatalogs is null and filtering leaves the grid unchanged.
        if (mCatalogs != null) {
            for (CatalogPlaceholder catalog : mCatalogs) {
                // A null category or id "-1" means "all", so every catalog is kept. Otherwise the
                // catalog's comma-separated ids are compared exactly: "3,7" splits into ["3","7"],
                // and selected id "7" matches the second entry. The break stops a catalog from
                // being added twice. Ids with spaces, such as "3, 7", would not match "7".
                if (selectedCategory != null && !"-1".equals(selectedCategory.getId())) {
                    String[] categories = catalog.getCateogryId().split(",");
                    for (String category : categories) {
                        if (selectedCategory.getId().equals(category)) {
                            filteredCatalogs.add(catalog);
                            break;
                        }
                    }
                } else {
                    filteredCatalogs.add(catalog);
                }
            }
            adapter = new CatalogArrayAdapter(this, filteredCatalogs);
            if (!filteredCatalogs.isEmpty()) {
                mNoCatalogsFound.setVisibility(View.GONE);
            } else {
                mNoCatalogsFound.setVisibility(View.VISIBLE);
            }
            gv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; any exception here is swallowed so teardown continues.
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }

        // Closing the login dialog with the activity avoids leaking its window.
        if (alert != null) {
            alert.dismiss();
        }

    }

    private void showpopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Login");
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.login, null);
        // The fields are pre-filled from the same CT_PREFERENCES entries that onCreate uses for
        // auto-login.
        SharedPreferences settings = getSharedPreferences("CT_PREFERENCES", 0);
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        EditText usernameEditText = (EditText) textEntryView.findViewById(R.id.editText1);
        EditText passwordEditText = (EditText) textEntryView.findViewById(R.id.editText2);
        usernameEditText.setText(username);
        passwordEditText.setText(password);
        builder.setIcon(R.drawable.icon);

        builder.setView(textEntryView);
        builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int whichButton) {

                EditText emailView = (EditText) textEntryView.findViewById(R.id.editText1);
                EditText passwordView = (EditText) textEntryView.findViewById(R.id.editText2);

                String username = emailView.getText().toString();
                String password = passwordView.getText().toString();

                // With either field empty, the dialog closes and nothing happens; alredyLogged
                // stays false, so the next launch asks again.
                if (!username.isEmpty() && !password.isEmpty()) {
                    if (makeLoginTask == null || makeLoginTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        progressDialog = ProgressDialog.show(ShelfActivity.this, "", getString(R.string.alert_wait), true);
                        makeLoginTask = new LoginAsyncTask();
                        makeLoginTask.execute(username, password);
                    }
                    // Set as soon as non-empty input is submitted, before the login result is
                    // known and even if a running login blocked a new task.
                    alredyLogged = true;

                }

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {


            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel only closes a wait dialog if one exists; it does not stop a running task.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

            }
        });
        alert = builder.create();
        alert.show();

    }

    private class GetCatalogsAsyncTask extends AsyncTask<Void, Void, List<CatalogPlaceholder>> {

        @Override
        protected List<CatalogPlaceholder> doInBackground(Void... params) {

            String url = null;

            // In preview mode the URL is built from resources as baseurl_secure +
            // getcatalogslistloggeduser + "/dev/" + device + "/ver/" + api_new; otherwise the base
            // class supplies it.
            if (isPreview()) {
                url = getString(R.string.baseurl_secure)
                        + getString(R.string.getcatalogslistloggeduser) + "/dev/"
                        + getString(R.string.device) + "/ver/"
                        + getString(R.string.api_new);

            } else {
                url = getCatalogsUrl();
            }

            loginService.getUrlAboutZip(url);

            List<CatalogPlaceholder> catalogs = new ArrayList<CatalogPlaceholder>();
            // The "no_login" mode and the URL separate this call from the one in refreshLogin.
            DownloadHelper.CatalogsList catalogsList = loginService.getCatalogs(url, ShelfActivity.this, "no_login");
            catalogs.addAll(catalogsList.getFullCatalogsList());

            List<Category> categories = catalogsList.getCategories();

            setCategoryAdapter(categories);

            return catalogs;
        }

        @Override
        protected void onPostExecute(List<CatalogPlaceholder> catalogs) {
            // Closes whichever wait dialog was opened last, whether by onCreate, refresh or the
            // login path.
            progressDialog.dismiss();
            // mCatalogs is replaced even when the list is empty. In that case the grid keeps its
            // old adapter and the empty-list text keeps its current state, but later filtering
            // works on the empty list.
            mCatalogs = catalogs;
            if (!catalogs.isEmpty()) {
                adapter = new CatalogArrayAdapter(ShelfActivity.this, catalogs);
                supportInvalidateOptionsMenu();
                if (!catalogs.isEmpty()) {
                    mNoCatalogsFound.setVisibility(View.GONE);
                }
                gv.setAdapter(adapter);
                // Called after the adapter is set, so the grid already holds the new catalogs when
                // the base class acts on them.
                downloadCatalogsIfLogged();
                adapter.notifyDataSetChanged();
            }
        }


    }

    private class LoginAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String stringUrl = getString(R.string.baseurl_secure)
                    + getString(R.string.makelogin);
            Log.w(TAG, stringUrl);

            // params[0] is the username and params[1] the password, in the order both execute
            // calls pass them.
            return loginService.makeLogin(stringUrl, params[0], params[1]);
        }

        protected void onPostExecute(Boolean result) {
            if (result.equals(Boolean.TRUE)) {
                // On success the wait dialog stays open; the catalog task's onPostExecute closes
                // it. If a load is already running, no second one is started.
                if (getCatalogsTask == null || getCatalogsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    getCatalogsTask = new GetCatalogsAsyncTask();
                    getCatalogsTask.execute();
                }
            } else {
                // On failure the wait dialog is closed and the login dialog is shown again, with a
                // centered toast on top.
                progressDialog.dismiss();
                showpopup();
                Toast toast = Toast.makeText(ShelfActivity.this, R.string.alert_wrong_email_psw, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }

    public class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws the current grid adapter without reloading data; broadcasts that arrive
            // before the first adapter exists are ignored.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
