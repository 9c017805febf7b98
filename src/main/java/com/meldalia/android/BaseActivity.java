/*
 * Abstract base for the app's action-bar activities. It reports stats on every start, sets the
 * action bar title by preview or production mode, and builds the options menu from that mode, the
 * presence of the about-us file and the private login state. showLoginButton and changeLock change
 * that state and invalidate the menu, which runs onCreateOptionsMenu again to redraw the lock. The
 * login popup and downloadCatalogsIfLogged both hand credentials to a DownloadHideCatalog run
 * through startMyTask. The selected category survives recreation through the saved-state Bundle
 * and is reselected when setCategoryAdapter installs the navigation list.
 */
package com.meldalia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.meldalia.android.AsyncTasK.DownloadHideCatalog;
import com.meldalia.android.arrayadapters.CategoryAdapter;
import com.meldalia.android.beans.Category;
import com.meldalia.android.utils.ManageStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public abstract class BaseActivity extends ActionBarActivity {				

	/**
	 * Bundle key under which mCurrentCategory is parcelled in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String KEY_CURRENT_CATEGORY = "KEY_CURRENT_CATEGORY";
	
	/**
	 * Starts INVISIBLE, so a production build hides the lock item until showLoginButton or
	 * changeLock is called.
	 */
	private LoginState mLoginState = LoginState.INVISIBLE;


	/**
	 * Name of the SharedPreferences file that MainActivity reads the "storage" flag from.
	 */
	public static final String PREF_FILE = "offline_pref";

	/**
	 * INVISIBLE : Login button is not visible.<br>
	 * CLOSED    : Login button is visible.<br>
	 * OPEN      : Logout button is visible.
	 */
	private enum LoginState {
		INVISIBLE,
		CLOSED,
		OPEN
	}

	private boolean inBackground;	
	/**
	 * Last category picked in the navigation list; null until the user picks one or state is
	 * restored.
	 */
	private Category mCurrentCategory = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	@Override
	protected void onStart() {
		// Stats are sent with code 2 on every start, then the buffer is checked for stats still
		// waiting to be sent.
		ManageStats stats = new ManageStats(this,2);
		stats.sendStats();

		stats.checkBuffer(); // Check if there are stats to send
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// In preview mode the title shows the app name; in production it is blank.
		if(isPreview())
		{
			getSupportActionBar().setTitle("Meldalia");
		}
		else
			getSupportActionBar().setTitle("");
		
		super.onStart();
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.base_activity_menu, menu);
		
		
		// Preview Mode
		if (isPreview()) {
			getSupportActionBar().setTitle("Meldalia");
			//Custom stuff of the preview
			menu.findItem(R.id.menu_about).setVisible(false);			
			menu.findItem(R.id.menu_login).setVisible(true);
		}
		// Production Mode
		else
		{
			// The about-us page lives in the app's internal files directory, the same path
			// getAboutUsDialog reads.
			String directory = getFilesDir() + "/";
			String filename = "aboutus.html";
			String path = directory + filename;
			File aboutUsFile = new File(path);
			// In case the button Aboutus is going to be there.
			if ( aboutUsFile.length() > 0 ) {
				menu.findItem(R.id.menu_about).setVisible(true);
			}
			else	
				menu.findItem(R.id.menu_about).setVisible(false);
			
			// The lock icon mirrors mLoginState: INVISIBLE hides it, CLOSED shows the login icon,
			// OPEN shows the open-lock icon.
			switch (mLoginState) {
			// Login button is invisible.
			case INVISIBLE:
				// Remove the lock from the menu.
				menu.findItem(R.id.menu_login).setVisible(false);
				break;
				// Login button is visible.
			case CLOSED:
				menu.findItem(R.id.menu_login).setVisible(true);
				menu.findItem(R.id.menu_login).setIcon(R.drawable.login);
				break;
				// Logout button is visible.
			case OPEN:
				menu.findItem(R.id.menu_login).setVisible(true);
				menu.findItem(R.id.menu_login).setIcon(R.drawable.login_open);
				break;

			default:
				break;
			}
		}

		return super.onCreateOptionsMenu(menu);
	}	

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();		

		// About Us selected.
		if (id == R.id.menu_about) {
			Dialog d = getAboutUsDialog();
			d.show();
		} 
		// Login/Logout.
		else if (id == R.id.menu_login) {
			// Preview builds ask for a PIN through the subclass instead of opening the username
			// and password popup.
			if (isPreview()) {
				showPreviewLogin();
				
			} 
			else {
				showLoginPopup();
			}
		}
		// Refresh.
		else if (id == R.id.menu_refresh) {
			refresh();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Listener of refresh menu item. <br>
	 */
	public abstract void refresh();
	
	/**
	 * Listener of login menu item in test mode.<br>
	 * The app is in test mode, ask for the PIN instead of user-account.
	 */
	public abstract void showPreviewLogin();      
	/**
	 * Listener of filter catalogs.<br> 
	 */
	protected abstract void onFilterCatalogs(Category category);

	/**
	 * Subclasses supply this; it is not called from this class.
	 */
	public abstract void refreshLogin();

	/**
	 * A null active network, as in airplane mode, counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	@Override  
	protected void onResume() {  
		super.onResume();
		if(inBackground)
			inBackground = false;
	}  
	@Override
	public void onUserLeaveHint() {
		inBackground = true;
	}


	public void showAlertPin() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_login_title));
		alertDialogBuilder
		.setMessage(getResources().getString(R.string.alert_pin_message))
		.setCancelable(true)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		// Create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// Show alert dialog
		alertDialog.show();
	}

	/**
	 * Builds, but does not show, a dialog with a WebView of the about-us page. If reading the file
	 * fails the exception is printed and the dialog still opens with an empty WebView.
	 */
	private Dialog getAboutUsDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		WebView webView = new WebView(this);
		try {
			String directory = getFilesDir() + "/";
			String filename = "aboutus.html";
			String path = directory + filename;
			String data = readFileToString(path);
			webView.loadDataWithBaseURL("file://" + directory, data, "text/html", "windows-1252", "");
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSaveFormData(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		builder.setView(webView);
		builder.setNegativeButton(R.string.close,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * Installs the categories as an action-bar drop-down list, only when there are at least two; a
	 * null or single-entry list leaves the action bar untouched. The work is posted to the UI
	 * thread so a background task can call this directly.
	 */
	public void setCategoryAdapter(final List<Category> categories) {
		if (categories != null && categories.size() > 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CategoryAdapter categoryAdapter = new CategoryAdapter(BaseActivity.this, categories);
					getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					getSupportActionBar().setListNavigationCallbacks(categoryAdapter, new ActionBar.OnNavigationListener() {
						
						@Override
						public boolean onNavigationItemSelected(int itemPosition, long itemId) {
							
							// Picking an entry records it as the current category and asks the
							// subclass to filter catalogs by it.
							mCurrentCategory = categories.get(itemPosition);
							onFilterCatalogs(mCurrentCategory);
							
							return false;
						}
					});
					
					// Reselects the remembered category by id, not by position, because the new
					// list may be ordered differently. For example, a saved id of "7" found at
					// index 3 selects item 3; a category with id "-1" is never reselected.
					if(mCurrentCategory != null && !"-1".equals(mCurrentCategory.getId())) {
						for(int i=0; i < categories.size(); i++) {						
							if(categories.get(i).getId().equals(mCurrentCategory.getId())) {
								getSupportActionBar().setSelectedNavigationItem(i);
								return;							
							}						
						}					
					}	
				}
			});
		}
	}
	public Category getCurrentCategory() {
		return mCurrentCategory;
	}

	/**
	 * Shows an dialog to user after login fails. 
	 */
	public void showAlertLogin() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_login_title));
		alertDialogBuilder
		.setMessage(getResources().getString(R.string.alert_login_message))
		.setCancelable(true)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		// Create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// Show alert dialog
		alertDialog.show();
	}

	/**
	 * Listener of showing login popup.
	 */
	private void showLoginPopup() {
		// The dialog is created before the buttons are wired so their listeners can capture it and
		// dismiss it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View builderView = factory.inflate(R.layout.login_dialog, null);
		builder.setView(builderView);
		final Dialog dialog = builder.create();
		Button login = (Button) builderView.findViewById(R.id.login_login);
		Button cancel = (Button) builderView.findViewById(R.id.login_cancel);
		final EditText username = (EditText) builderView.findViewById(R.id.login_username);
		final EditText password = (EditText) builderView.findViewById(R.id.login_password);
		final String appId = getResources().getString(R.string.appId);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes at once; success or failure is left to DownloadHideCatalog,
				// which is given this activity.
				dialog.dismiss();
				
				DownloadHideCatalog dhc = new DownloadHideCatalog(BaseActivity.this, 
						username.getText().toString(), password.getText().toString(), appId);

				startMyTask(dhc);
			}
		});
		dialog.show();
	}

	/**
	 * Changes the login button of user. 
	 */
	public void showLoginButton() {
		// CLOSED shows the login icon; the menu invalidation makes onCreateOptionsMenu run again
		// with the new state.
		mLoginState = LoginState.CLOSED;
		supportInvalidateOptionsMenu();
	}
	@SuppressLint("NewApi")
	public void startMyTask(DownloadHideCatalog asyncTask) {
		// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
		// executor is chosen to let this download run beside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		else

			asyncTask.execute();
	}   

	/**
	 * Changes the login button of user. 
	 */
	public void changeLock() {
		// OPEN switches the menu to the open-lock icon on the next menu rebuild.
		mLoginState = LoginState.OPEN;
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * When the default preferences record an earlier login, the lock is shown and the catalogs are
	 * downloaded again with the stored username and password. Missing credentials fall back to
	 * empty strings.
	 */
	protected void downloadCatalogsIfLogged() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean loggedIn = prefs.getBoolean("is_logged", false);

		if(loggedIn) {
			showLoginButton();

			String appId = getResources().getString(R.string.appId);
			DownloadHideCatalog dhc = new DownloadHideCatalog(this, 
					prefs.getString("username_login", ""), prefs.getString("password_login", ""), appId);

			startMyTask(dhc);

		}
	}

	/**
	 * Check if the app is in production or test mode.
	 * @return true if the app is in test mode and false in other case.
	 */
	protected boolean isPreview() {
		// Preview mode is selected by the is_preview string resource holding exactly "true"; any
		// other value means production.
		return "true".equals(getString(R.string.is_preview));
	}

	/**
	 * Returns the catalogs URL.
	 */
	protected String getCatalogsUrl() {
		return getString(R.string.catalogs_url);
	}

	/**
	 * Reads the whole file in 1024-character chunks with FileReader's default charset; an empty
	 * file yields an empty string and a missing file throws IOException.
	 */
	protected static String readFileToString(String filePath) throws java.io.IOException {
		StringBuilder fileData = new StringBuilder(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(KEY_CURRENT_CATEGORY, mCurrentCategory);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The Bundle can be null, so the category is restored only when one was passed.
		if(savedInstanceState != null) {
			mCurrentCategory = savedInstanceState.getParcelable(KEY_CURRENT_CATEGORY);
		}
	}	


}
