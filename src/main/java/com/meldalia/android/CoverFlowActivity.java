/*
 * Shows the catalog list in a cover-flow carousel and drives each catalog's download, update,
 * delete and browse actions. Catalogs come from GetCatalogsAsyncTask (run after LoginAsyncTask in
 * preview mode), from DownloadHideCatalog when a device login is stored, or from refreshLogin, and
 * are put into a FancyCoverFlowSampleAdapter. Selecting an item calls checkButtons, which reads
 * that catalog's integer in the CatalogDownloadPrefs preferences to decide which buttons to show.
 * Downloads run in DownloadIntentService, started through startDownloadService, and its broadcasts
 * reach ResponseReceiver, which refreshes the selected catalog's progress. In that shared
 * preference value, 0 means nothing on disk, 1 means a download was just queued, 100 means
 * complete, and other positive values mean progress.
 */
package com.meldalia.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.AsyncTasK.CheckDocumetDevicePassword;
import com.meldalia.android.AsyncTasK.CheckPin;
import com.meldalia.android.AsyncTasK.DownloadHideCatalog;
import com.meldalia.android.arrayadapters.CatalogsLoginCallbacks;
import com.meldalia.android.arrayadapters.FancyCoverFlowSampleAdapter;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.beans.Category;
import com.meldalia.android.coverflow.CoverFlow;
import com.meldalia.android.coverflow.ReflectingImageAdapter;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.parsing.Parsing;
import com.meldalia.android.services.DownloadHelper;
import com.meldalia.android.services.DownloadIntentService;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ManageStats;
import com.meldalia.android.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The activity passes itself to CheckPin and CheckDocumetDevicePassword as their
 * CatalogsLoginCallbacks, so downloadElement, updateElement and refreshLogin can be reached from
 * those credential tasks.
 */
public class CoverFlowActivity extends BaseActivity implements CatalogsLoginCallbacks {

	private static final String TAG			= "MeldaliaActivity";
	
	/**
	 * Full, unfiltered catalog list. onFilterCatalogs builds filtered adapters from it, and
	 * ResponseReceiver scans it when a download reaches 100.
	 */
	private List<CatalogPlaceholder> mCatalogs;
	
	/**
	 * Kept so that a new catalog fetch starts only when none exists or the previous one has
	 * finished.
	 */
	GetCatalogsAsyncTask getCatalogsTask;
	DownloadHelper loginService;
	/**
	 * Shared wait dialog opened by onCreate, refresh and the login dialog. It is closed by
	 * GetCatalogsAsyncTask.onPostExecute, or by LoginAsyncTask when login fails.
	 */
	ProgressDialog progressDialog;
	/**
	 * Current adapter, which may hold a filtered subset. ResponseReceiver indexes its list with
	 * mActualCoverFlowPosition.
	 */
	FancyCoverFlowSampleAdapter adapter;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	ResponseReceiver receiver;
	
	private TextView catalogName;
	private ProgressBar progressBar;
	private Button buttonBrowse;
	private Button buttonDelete;
	private Button buttonDownload;
	private Button buttonUpdate;
	
    private CoverFlow mCoverFlow;
    /**
     * Index of the selected item in the adapter's own list, not in mCatalogs. The two differ once
     * a category filter is applied.
     */
    private int mActualCoverFlowPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loginService	= DownloadHelper.getInstance(this);
		
		setTheme(R.style.CoverFlowActivity);
		setContentView(R.layout.main_nologin_coverflow);
		
        // Register a broadcast receiver to update the ui in real time with the downloading status
        IntentFilter filter = new IntentFilter("com.meldalia.intent.action.MESSAGE_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiver();
        registerReceiver(receiver, filter);
		
		ViewGroup rootLayout = (ViewGroup) findViewById(R.id.main_root);
		
		// The "no catalogs" text stays visible until a non-empty list is received.
		mNoCatalogsFound	= (TextView) findViewById(R.id.no_catalogs_found);
		mNoCatalogsFound.setVisibility(View.VISIBLE);
		
		mCoverFlow	= (CoverFlow)findViewById(R.id.coverflow);
		catalogName	= (TextView) findViewById(R.id.textView1);
		catalogName.setVisibility(View.GONE);
		
		buttonDownload	= (Button) findViewById(R.id.button1);
		buttonDelete 	= (Button) findViewById(R.id.button3);
		buttonBrowse	= (Button) findViewById(R.id.button2);
		buttonUpdate	= (Button) findViewById(R.id.button4);
		progressBar 	= (ProgressBar) findViewById(R.id.progressBar1);
		
		// Every action button and the progress bar start hidden; checkButtons shows the right ones
		// once an item is selected.
		ViewUtils.hide(buttonDownload);	
		ViewUtils.hide(buttonDelete);
		ViewUtils.hide(buttonBrowse);
		ViewUtils.hide(buttonUpdate);
		ViewUtils.hide(progressBar);
		
		// In preview mode, alredyLogged is static, so a login made by an earlier instance in the
		// same process triggers an automatic login with the credentials stored in CT_PREFERENCES.
		if(isPreview()) {
			rootLayout.setBackgroundResource(R.drawable.preview_background);
			if(alredyLogged){
				// fill in the username and the password from preferences
				SharedPreferences settings = getSharedPreferences("CT_PREFERENCES", 0);
				String username = settings.getString("username", "");
				String password = settings.getString("password", "");

				if(!username.isEmpty() && !password.isEmpty()) {
					// make the login with the username and the password
					if (makeLoginTask == null || makeLoginTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
						makeLoginTask = new LoginAsyncTask();
						makeLoginTask.execute(username, password);
					}
				}
			}
						
			// Without a previous login, the login dialog is shown instead; its positive button
			// starts LoginAsyncTask.
			if(!alredyLogged) {
				showPreviewLogin();
			}
		}else {
			// Outside preview, the is_logged flag in the default preferences decides between
			// fetching hidden catalogs with the stored device credentials and fetching the public
			// list.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean login = prefs.getBoolean("is_logged", false);
			if (login) {
				showLoginButton();
				String appId		= getResources().getString(R.string.appId);
				String dev_id		= prefs.getString("username_login", "");
		        String devPassword	= prefs.getString("password_login", "");
		            
				DownloadHideCatalog  dhc	= new DownloadHideCatalog(this, dev_id, devPassword, appId);
				
				startMyTask(dhc);
			}else{
				// Skips the fetch while another GetCatalogsAsyncTask is still pending or running.
				if (getCatalogsTask == null || getCatalogsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
					getCatalogsTask = new GetCatalogsAsyncTask();
					getCatalogsTask.execute((Void[])null);
				} 
			}
		}
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	@Override
	public void refresh() {
		if (getCatalogsTask == null || getCatalogsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
			getCatalogsTask = new GetCatalogsAsyncTask();
			getCatalogsTask.execute((Void[])null);
		} 
	}
	
    /**
     * Item clicks do nothing. Selection records the position and reads the list from the adapter
     * currently set, since that may be a filtered list rather than the list passed in here.
     */
    private void setupListeners(final CoverFlow mCoverFlow, final List<CatalogPlaceholder> catalogs) {
        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
        });
        mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	mActualCoverFlowPosition	= position;
            	List<CatalogPlaceholder> adapterCatalogs;
            	if (mCoverFlow.getAdapter() instanceof FancyCoverFlowSampleAdapter) {
            		adapterCatalogs	= ((FancyCoverFlowSampleAdapter)mCoverFlow.getAdapter()).getCatalogs();
            	}else{
            		// A ReflectingImageAdapter wraps the real adapter, so the list is taken from
            		// its linked FancyCoverFlowSampleAdapter.
            		adapterCatalogs	= ((ReflectingImageAdapter)mCoverFlow.getAdapter()).getLinkedAdapter().getCatalogs();
            	}
            	checkButtons(position, adapterCatalogs);
            }            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });                 
    }

    /**
     * Chooses the visible controls for the selected catalog from its stored progress and also
     * binds fresh click listeners. For example, a stored value of 45 restarts the download service
     * if it is not running and shows the progress bar at 45. A value of 100 with an update
     * available shows only the update button.
     */
    private void checkButtons(final int position, List<CatalogPlaceholder> catalogs) {
    	final CatalogPlaceholder cp = catalogs.get(position);
    	catalogName.setText(cp.getCatalogName());
    	
		SharedPreferences settings = getSharedPreferences("CatalogDownloadPrefs", 0);
		// A catalog never recorded in the preferences reads as 0, the not-downloaded state.
		int downloadProgress = settings.getInt(cp.getCatalogCode(), 0);
		
		// Catalogs protected by a PIN or by a device users list get a lock icon next to their
		// name.
		if(cp.getIsProtected() || cp.getIsEnableuserslist()) {
			catalogName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_old, 0, 0, 0);
		}else{
			catalogName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		progressBar.setMax(100);
		
		// Everything is hidden first, so each branch below only needs to show its own controls.
		ViewUtils.hide(buttonDownload);
		ViewUtils.hide(buttonDelete);
		ViewUtils.hide(buttonBrowse);
		ViewUtils.hide(buttonUpdate);
		ViewUtils.hide(progressBar);
		
		// Complete download. If an update is pending and has not started, only the update button
		// shows. If it was updating, the fresh download has finished, so the new version is
		// recorded through VersionControl and the update flag is cleared with setUpdate("0").
		if(downloadProgress == 100) {
			if( cp.update() && !cp.getUpdating() ){
				ViewUtils.hide(buttonDelete);
				ViewUtils.hide(buttonBrowse);
				ViewUtils.hide(buttonDownload);
				ViewUtils.show(buttonUpdate);
			}else if (cp.update() && cp.getUpdating()) {
				ViewUtils.hide(progressBar);
				ViewUtils.show(buttonDelete);
				ViewUtils.enableButton(buttonDelete);
				
				ViewUtils.show(buttonBrowse);
				ViewUtils.enableButton(buttonBrowse);
				DatabaseHelper		db_helper			= DatabaseHelper.getInstance(this);
				SQLiteDatabase		db_conn				= db_helper.getWritableDatabase();
				VersionControl  	vc = new VersionControl();
				vc.updateCatalog(db_conn, cp.getCatalogCode(), cp.getVersion());
				db_conn.close();
				db_helper.close();
				cp.setUpdate("0");
			}else{
				ViewUtils.show(buttonDelete);
				ViewUtils.enableButton(buttonDelete);
				ViewUtils.show(buttonBrowse);
				ViewUtils.enableButton(buttonBrowse);
			}
		}else if(downloadProgress == -1){
			if (!isDownloadServiceRunning()) {
				if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, false);
				}else{
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, true);
				}
			}
			ViewUtils.show(progressBar);
		}else if(downloadProgress == 0) {	
			if(cp.update() ) {
				ViewUtils.hide(buttonDelete);
				ViewUtils.hide(buttonBrowse);
				ViewUtils.hide(buttonDownload);
				ViewUtils.show(buttonUpdate);
			}else {
	        	ViewUtils.show(buttonDownload);
			}
		} else {
			if( !isDownloadServiceRunning() ) {
				if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, false);
				}else{
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, true);
				}
			}
			
			// Only positive values drive the progress bar. Values of 3 and above are logged
			// differently from 1 and 2.
			if(downloadProgress > 0) {
				if(downloadProgress > 2) {
			        Log.v(TAG, "catalog: " + cp.getCatalogCode() + " pos="+position + " DOWNLOADING _ SI BROWSE");
				}else{
			        Log.v(TAG, "catalog: " + cp.getCatalogCode() + " pos="+position + " DOWNLOADING _ NO BROWSE");
				}
				ViewUtils.show(progressBar);
				progressBar.setProgress(downloadProgress);
			}else {
		        // it must not happen
		        Log.v(TAG, "catalog: " + cp.getCatalogCode() + " CASO NON GESTITO!");
			}
		}
		

		// For protected catalogs, the update goes through a credential check with type "update".
		// Unprotected catalogs are updated directly below.
		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				if (isOnline()) {
					if(cp.getIsProtected() || cp.getIsEnableuserslist()) {
						if(cp.getIsProtected())
							checkCredential(cp.getCatalogCode(), cp.getStructureUrl(), null, progressBar, buttonUpdate, null, "update", position, cp);
						if(cp.getIsEnableuserslist())
							checkCredentialDeviceUsers(cp.getCatalogCode(), cp.getStructureUrl(), null, progressBar, buttonUpdate, null, "update", position, cp);
					}else{
						// The progress is set to 0 and the old files are deleted first. Only in
						// onPostExecute, after the deletion, is the progress set to 1 and the
						// download restarted from 0, so the new files are not deleted along with
						// the old ones.
						cp.setUpdating(true);
						ViewUtils.hide(buttonUpdate);
			        	SharedPreferences settings = getSharedPreferences("CatalogDownloadPrefs", 0);
			        	SharedPreferences.Editor editor = settings.edit(); 
			        	editor.putInt(cp.getCatalogCode(), 0);
						editor.commit();
						// the new version is downloaded once the old files are deleted
						DeleteAsynchTask task = new DeleteAsynchTask() {
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								editor.putInt(cp.getCatalogCode(), 1);
								editor.commit();
								startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), 0, false);
							}
						};
				        task.execute(cp.getCatalogCode());
						ViewUtils.show(progressBar);				
					}
				}else {
					String message = getResources().getString(R.string.alert_network_error_message);
					Toast.makeText(CoverFlowActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Protected catalogs go through a credential check with type "download". Otherwise the
		// progress is set to 1 before the service starts, so reselecting the item shows it as in
		// progress, and a stats event with code 5 is sent.
		buttonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOnline()) {
					if(cp.getIsProtected() || cp.getIsEnableuserslist()) {
						if(cp.getIsProtected())
							checkCredential(cp.getCatalogCode(), cp.getStructureUrl(), buttonDownload, progressBar, null,cp.getCatalogName(), "download", position, cp);
						if(cp.getIsEnableuserslist())
							checkCredentialDeviceUsers(cp.getCatalogCode(), cp.getStructureUrl(), buttonDownload, progressBar, null, cp.getCatalogName(), "download", position, cp);
					}else{
						SharedPreferences settings = getSharedPreferences(
								"CatalogDownloadPrefs", 0);
						SharedPreferences.Editor editor = settings.edit(); // Commit the edits!
						editor.putInt(cp.getCatalogCode(), 1);
						editor.commit();
						startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), 0, false);
						ViewUtils.hide(buttonDownload);
						ViewUtils.show(progressBar);
						String catalogName = cp.getCatalogName();
						ManageStats manageStats = new ManageStats(CoverFlowActivity.this, 5, catalogName);
						manageStats.sendStats();
					}
				}else {
					String message = getResources().getString(R.string.alert_network_error_message);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Deletion asks for confirmation first. The positive button stops the service, resets the
		// progress to 0, deletes the files in the background and shows the download button again.
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CoverFlowActivity.this);
				builder.setMessage(getString(R.string.sure_delete_catalog));
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The stop intent carries no catalog code, so it stops the
								// download service whatever catalog it is currently handling.
								stopDownloadService();
								SharedPreferences settings = getSharedPreferences("CatalogDownloadPrefs", 0);
								SharedPreferences.Editor editor = settings.edit(); // Commit the edits!
								editor.putInt(cp.getCatalogCode(), 0);
								editor.commit();
								DeleteAsynchTask task = new DeleteAsynchTask();
								task.execute(cp.getCatalogCode());
								ViewUtils.show(buttonDownload);
								ViewUtils.hide(buttonBrowse);
								ViewUtils.hide(buttonDelete);
								ViewUtils.hide(progressBar);
								if(cp.getIsProtected() || cp.getIsEnableuserslist()) {
									catalogName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_old, 0, 0, 0);
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		buttonBrowse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Before browsing, this makes sure the catalog's search table exists and builds it
		        // from the downloaded database.xml if not. It then opens ViewPagerActivity for the
		        // catalog.
		        AsyncTask<Void, String, Void> checkTables	= new AsyncTask<Void, String, Void>() {
		        	ProgressDialog creatingDbDialog;
		        	
		        	@Override
		        	protected void onPreExecute() {
		        		super.onPreExecute();
		        		
		        		creatingDbDialog	= ProgressDialog.show(CoverFlowActivity.this, "", getString(R.string.checking_database), true);
		        	}
		        	
		        	@Override
		        	protected void onProgressUpdate(String... values) {
		        		creatingDbDialog.setMessage(values[0]);
		        		
		        		super.onProgressUpdate(values);
		        	}
		        	
		        	@Override
		        	protected Void doInBackground(Void... params) {
		                // Each table name is prefixed with "search_" before comparing, so for
		                // catalog code ABC this matches an existing table named search_ABC.
		                String tableSearch = "search_search_" + cp.getCatalogCode();
		                boolean exists = false;
		            	DatabaseHelper	db				= DatabaseHelper.getInstance(CoverFlowActivity.this);
		            	SQLiteDatabase	db_conn			= db.getReadableDatabase();
		                String query = "select name from sqlite_master where type = 'table'";
		                Cursor cursor = db_conn.rawQuery(query, null);
		                if (cursor.moveToFirst()) {
	 	                    // Walks every row of sqlite_master by count, advancing the cursor by
	 	                    // hand after each comparison.
	 	                    for(int i=0;i<cursor.getCount();i++){
	 	                    	String name = "search_" + cursor.getString(cursor.getColumnIndex("name"));
	 	                    	if(tableSearch.equals(name)) {
	 	                    		exists=true;
	 	                    	}
	 	                    	cursor.moveToNext();
		                    }
	 	                }
	 	                cursor.close();
		            	db_conn.close();
		            	db.close();
		            	if(!exists) {
		            		publishProgress(getString(R.string.extracting_database));
		            		// The XML is read from external storage under
		            		// <package>/Meldalia/<catalogCode>/database.xml.
		            		String dbPath = "";
		    				dbPath += Environment.getExternalStorageDirectory() + "/";
		    				dbPath += getPackageName() + "/Meldalia/";
		    				String pathDatabaseXml = dbPath + cp.getCatalogCode() + "/database.xml";
		    		        try
		    		        {	
		    					Parsing.parsingVirtualTable(pathDatabaseXml);
								String creationString	= Parsing.getCreateQuery(cp.getCatalogCode());
								Vector<String> inserts	= Parsing.getInsertQuery();
								DatabaseHelper db1		= DatabaseHelper.getInstance(CoverFlowActivity.this);
								SQLiteDatabase db_conn1	= db.getReadableDatabase();
								
								db_conn1.execSQL(creationString);
								String afterReplace = "";
								// In each insert, "text_search" becomes "text", and then the first
								// remaining "search" becomes "search_<code>". For code ABC, a
								// statement naming table search is written into search_ABC.
								for (String replace : inserts) {
									String tableName = "search_" + cp.getCatalogCode();
									afterReplace	= replace.replace("text_search", "text");
									afterReplace	= afterReplace.replaceFirst("search", tableName);
									db_conn1.execSQL(afterReplace);
								}
	
								db_conn1.close();
								db1.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
		            	}

						return null;
		        	}
		        	@Override
		        	protected void onPostExecute(Void result) {
		        		super.onPostExecute(result);
		        		if(creatingDbDialog!=null)
		            		if(creatingDbDialog.isShowing()) {
		            			creatingDbDialog.dismiss();
		            	}
		        		// Sends a stats event with code 6 and then opens ViewPagerActivity,
		        		// passing the catalog code in the catalogCode extra.
		        		String catalogName = cp.getCatalogName();
		        		ManageStats manageStats = new ManageStats(CoverFlowActivity.this, 6, catalogName);
						manageStats.sendStats();
		        		Intent i = new Intent(CoverFlowActivity.this, ViewPagerActivity.class);
						i.putExtra("catalogCode", cp.getCatalogCode());
						startActivity(i);
		        	}
		        }.execute(null, null, null);
			}
		});
    }
    
	/**
	 * Stops DownloadIntentService through a plain intent, with no per-catalog information.
	 */
	protected void stopDownloadService() {
		Intent msgIntent = new Intent(this, DownloadIntentService.class);
		stopService(msgIntent);
	}
	
	/**
	 * Runs the device-users credential task on the thread pool. The task receives the buttons,
	 * position and placeholder so it can continue the download or update.
	 */
	private void checkCredentialDeviceUsers(final String catalogCode,final String structureUrl, final Button download,
			final ProgressBar progressBar, final Button update,final String catalogName, String type, int position, CatalogPlaceholder cp) {
		CheckDocumetDevicePassword	checkDeviceUser	= new CheckDocumetDevicePassword(this, catalogCode, structureUrl, download, progressBar, update,catalogName, type, this, position,cp);

		startMyTaskDevicePassword(checkDeviceUser);
	}

	/**
	 * Shows a PIN dialog. Pressing check closes it and runs CheckPin with the typed PIN and the
	 * same download or update context; pressing cancel only closes it.
	 */
	private void checkCredential(final String catalogCode,final String structureUrl, final Button download,
			final ProgressBar progressBar, final Button update, final String catalogName, final String type, final int position, final CatalogPlaceholder cp) {
		// custom dialog
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pin_dialog);
 
		Button check = (Button) dialog.findViewById(R.id.pin_check);
		Button cancel = (Button) dialog.findViewById(R.id.pin_cancel);
		final EditText password = (EditText)dialog.findViewById(R.id.pin_password);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}});
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CheckPin	checkPin	= new CheckPin(CoverFlowActivity.this, password.getText().toString(), catalogCode, structureUrl, download, progressBar, update,catalogName, type, CoverFlowActivity.this, position,cp);
				startMyTask(checkPin);
			}});
 
		dialog.show();
	}
	
	/**
	 * The home button finishes the activity before the superclass handles the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	public void startMyTask(CheckPin asyncTask) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}
	
	@SuppressLint("NewApi")
	public void startMyTaskDevicePassword(CheckDocumetDevicePassword asyncTask) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}

	@Override
	public void downloadElement(String catalogId, String structureUrl,
			Button download, ProgressBar progressBar, String catalogName) {
		// store the download state into preferences
		SharedPreferences settings = getSharedPreferences("CatalogDownloadPrefs", 0);
		SharedPreferences.Editor editor = settings.edit(); // Commit the edits!
		editor.putInt(catalogId, 1);
		editor.commit();

		// start the download service
		startDownloadService(catalogId, structureUrl, 0, true);

		// show the progress bar
		ViewUtils.hide(download);
		ViewUtils.show(progressBar);
		ManageStats manageStats = new ManageStats(this, 5, catalogName);
		manageStats.sendStats();
		
	}

	@Override
	public void updateElement(String catalogId, String structureUrl,
			Button update, ProgressBar progressBar, CatalogPlaceholder cp) {
		cp.setUpdating(true);
		ViewUtils.hide(update);
    	SharedPreferences settings = getSharedPreferences("CatalogDownloadPrefs", 0);
    	SharedPreferences.Editor editor = settings.edit(); 
    	editor.putInt(catalogId, 0);
		editor.commit();
		// the new version is downloaded once the old files are deleted
		DeleteAsynchTask task = new DeleteAsynchTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				editor.putInt(catalogId, 1);
				editor.commit();
				startDownloadService(catalogId, structureUrl, 0, true);
			}
		};
        task.execute(catalogId);
		ViewUtils.show(progressBar);
	}
    
	/**
	 * Sends the catalog code, URL, starting progress and cookie flag to DownloadIntentService. The
	 * ResultReceiver's Handler binds to the calling thread, which is the UI thread here, so a
	 * result code of -1 can show the error toast directly.
	 */
	protected void startDownloadService(String catalogCode, String catalogUrl, int progress, boolean cookie) {
		Intent msgIntent = new Intent(this, DownloadIntentService.class);
    	msgIntent.putExtra("catalogCode", catalogCode);
    	msgIntent.putExtra("catalogUrl", catalogUrl);
    	msgIntent.putExtra("progress", progress);
    	msgIntent.putExtra("cookie", cookie);
    	msgIntent.putExtra("result_receiver_in", new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);

				if(resultCode == -1){
					Toast.makeText(CoverFlowActivity.this, R.string.alert_error_downloading, Toast.LENGTH_LONG).show();
				}
			}
		});
		// With a null code or URL the intent is dropped silently, and the preference value already
		// written stays as it is.
		if(catalogCode != null && catalogUrl != null) {
	    	startService(msgIntent);
		}
	}
    
	/**
	 * Scans the running services for a class name ending in ".services.DownloadIntentService". A
	 * running service therefore blocks a restart for any catalog, not just the one it is
	 * downloading.
	 */
	private boolean isDownloadServiceRunning() {
		boolean running	= false;
		
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (service.service.getClassName().endsWith(".services.DownloadIntentService")) {
	            running = true;
	            break;
	        }
	    }
	    
	    return running;
	}

    
	@Override
	public void refreshLogin() {
		mCatalogs = new ArrayList<CatalogPlaceholder>();
		DownloadHelper.CatalogsList catalogsList	= loginService.getCatalogs(null, this, "login");
		List<Category> categories					= catalogsList.getCategories();
		
		mCatalogs.addAll(catalogsList.getFullCatalogsList());
		setCategoryAdapter(categories);
		
        adapter = new FancyCoverFlowSampleAdapter(this, mCatalogs);
        supportInvalidateOptionsMenu();
        
		if(mCatalogs != null & !mCatalogs.isEmpty()) {
			mNoCatalogsFound.setVisibility(View.GONE);
			catalogName.setVisibility(View.VISIBLE);
		}
		
		mCoverFlow.setAdapter(adapter);
		setupListeners(mCoverFlow, mCatalogs);
		
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the login URL from two string resources and returns the result of
	 * DownloadHelper.makeLogin.
	 */
	private class LoginAsyncTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... loginParams) {
			String stringUrl	= getString(R.string.baseurl_secure);
			stringUrl	+= getString(R.string.makelogin);
			
        	Log.w(TAG, stringUrl);
        	
			return loginService.makeLogin(stringUrl, loginParams[0], loginParams[1]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On success, the wait dialog stays open until GetCatalogsAsyncTask finishes. On
			// failure, it is closed, the login dialog is shown again and a centred toast reports
			// the wrong credentials.
			if (result.equals(Boolean.TRUE)) {
				if (getCatalogsTask == null || getCatalogsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					getCatalogsTask = new GetCatalogsAsyncTask();
					getCatalogsTask.execute((Void[])null);
				}
			}else{
				progressDialog.dismiss();
				showPreviewLogin();
				Toast toast = Toast.makeText(CoverFlowActivity.this, R.string.alert_wrong_email_psw, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		}
	}
	
    /**
     * Fetches the catalog list in the background and installs it in the cover flow on the UI
     * thread.
     */
    private class GetCatalogsAsyncTask extends AsyncTask<Void, Void, List<CatalogPlaceholder>> {
    	
		@Override
		protected List<CatalogPlaceholder> doInBackground(Void... params) {
        	String stringUrl;
        	// Preview mode builds the logged-user list URL from resources plus the /dev/ and /ver/
        	// path parts. Otherwise getCatalogsUrl supplies the URL.
        	if (isPreview()) {
        		stringUrl	= getString(R.string.baseurl_secure);
        		stringUrl	+= getString(R.string.getcatalogslistloggeduser);
        		stringUrl	+= "/dev/";
        		stringUrl	+=  getString(R.string.device);
        		stringUrl	+= "/ver/";
        		stringUrl	+= getString(R.string.api_new);
        	}else{
        		stringUrl = getCatalogsUrl();
        	}
        	loginService.getUrlAboutZip(stringUrl);
            List<CatalogPlaceholder> catalogs	= new ArrayList<CatalogPlaceholder>();
					
			DownloadHelper.CatalogsList catalogsList	= loginService.getCatalogs(stringUrl, CoverFlowActivity.this, "no_login");
			List<Category> categories					= catalogsList.getCategories();
            catalogs.addAll(catalogsList.getFullCatalogsList());
            
            setCategoryAdapter(categories);
            
            return catalogs;
		}
    	
		@Override
		protected void onPostExecute(List<CatalogPlaceholder> catalogs) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// An empty list leaves the previous adapter and the "no catalogs" text in place; only
			// the wait dialog is closed.
			if(!catalogs.isEmpty()){
				mCatalogs	= catalogs;
				adapter = new FancyCoverFlowSampleAdapter(CoverFlowActivity.this, catalogs);
				supportInvalidateOptionsMenu();

				if (catalogs != null & !catalogs.isEmpty()) {
					mNoCatalogsFound.setVisibility(View.GONE);
					catalogName.setVisibility(View.VISIBLE);
				}
				
				mCoverFlow.setAdapter(adapter);
				setupListeners(mCoverFlow, catalogs);
				
				
				// Runs after the adapter and listeners are set, so the carousel is already
				// populated when downloadCatalogsIfLogged is called.
				downloadCatalogsIfLogged();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {}
		
		if (alert != null) {
			alert.dismiss();
		}
	}
	
	@Override
	protected void onFilterCatalogs(Category selectedCategory) {
		List<CatalogPlaceholder> filteredCatalogs	= new ArrayList<CatalogPlaceholder>();
		String[] categories;
		outside_label : {
			if (mCatalogs != null) {
				for (CatalogPlaceholder catalog : mCatalogs) {
					if (selectedCategory == null || "-1".equals(selectedCategory.getId())) {
						filteredCatalogs.add(catalog);
					}else{
						categories	= catalog.getCateogryId().split(",");
						for (String category : categories) {
							if (selectedCategory.getId().equals(category)) {
								filteredCatalogs.add(catalog);
								break;
							}
						}
					}
				}
			}else{
				break outside_label;
			}
			
	        adapter = new FancyCoverFlowSampleAdapter(this, filteredCatalogs);
			mCoverFlow.setAdapter(adapter);
			setupListeners(mCoverFlow, mCatalogs);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void showPreviewLogin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Login");
		LayoutInflater	factory	= LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.login, null);
		SharedPreferences settings = getSharedPreferences("CT_PREFERENCES", 0);
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		EditText usernameEditText = (EditText)textEntryView.findViewById(R.id.editText1);
        EditText passwordEditText = (EditText)textEntryView.findViewById(R.id.editText2);
		usernameEditText.setText(username);
		passwordEditText.setText(password);
		builder.setIcon(R.drawable.icon);
		builder.setView(textEntryView);
		
		builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText	emailView		= (EditText) textEntryView.findViewById(R.id.editText1);
				EditText	passwordView	= (EditText) textEntryView.findViewById(R.id.editText2);
				String username = emailView.getText().toString();
				String password = passwordView.getText().toString();
				// if both credentials are present, proceed with the login
				if (!username.isEmpty() && !password.isEmpty()) {
					if (makeLoginTask == null || makeLoginTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						progressDialog = ProgressDialog.show(CoverFlowActivity.this, "", getString(R.string.alert_wait), true);
						makeLoginTask = new LoginAsyncTask();
						makeLoginTask.execute(username, password);
					}
					alredyLogged = true;
				}
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		alert = builder.create();
		alert.show();
	}
	
	
	public AlertDialog alert;
	/**
	 * Static, so the value is shared by every instance of this activity in the process.
	 */
	static boolean alredyLogged	= false;
	LoginAsyncTask makeLoginTask;
	private TextView mNoCatalogsFound;
	
	/**
	 * Handles the download service's progress broadcasts. The bar is set from the value stored in
	 * the preferences, while the "progress" extra decides completion. At 100, browse and delete
	 * are revealed for the selected catalog, and any catalog that was updating has its new version
	 * recorded.
	 */
	public class ResponseReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	int progress	= intent.getIntExtra("progress", 0);
	    	if (adapter != null) {
	    		adapter.notifyDataSetChanged();
	    	}
	    	SharedPreferences settings = context.getSharedPreferences("CatalogDownloadPrefs", 0);
	    	String catalogCode = intent.getStringExtra("catalogCode");
			int downloadProgress = settings.getInt(catalogCode, 0);
			if (adapter != null && adapter.getCatalogs() != null ) {
				// Guards the index, since the adapter may have been replaced by a shorter filtered
				// list since the selection was made.
				if (adapter.getCatalogs().size() > mActualCoverFlowPosition) {
					CatalogPlaceholder currentCatalog = adapter.getCatalogs().get(mActualCoverFlowPosition);
					
					if ( currentCatalog.getCatalogCode().equals(catalogCode))
					{ 
						if (progressBar != null) {
							progressBar.setProgress(downloadProgress);
						}
						if (progress == 100) {
							buttonBrowse.setVisibility(View.VISIBLE);
							buttonDelete.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
						}
					}
				}
		    	// This check runs whether or not the finished catalog is the selected one, so
		    	// version bookkeeping does not depend on what is on screen.
		    	if (progress == 100) {
					for (CatalogPlaceholder cp : mCatalogs) {
						if(cp.getCatalogCode().equals(catalogCode) ) {
							if(cp.update() && cp.getUpdating()) {
								DatabaseHelper		db_helper			= DatabaseHelper.getInstance(CoverFlowActivity.this);
								SQLiteDatabase		db_conn				= db_helper.getWritableDatabase();
								VersionControl  	vc = new VersionControl();
								vc.updateCatalog(db_conn, cp.getCatalogCode(), cp.getVersion());
								db_conn.close();
								db_helper.close();
								cp.setUpdate("0");
							}
						}
					}
				}
			}

		}
	}
	
	/**
	 * Deletes a catalog's directory and thumbnails in the background behind a blocking dialog. The
	 * update paths subclass it and call super.onPostExecute first, so the dialog closes before the
	 * new download starts.
	 */
	protected class DeleteAsynchTask extends AsyncTask<String, String, String> {

		private ProgressDialog deletingDialog;
		
		@Override
		protected void onPreExecute() {
			deletingDialog	= ProgressDialog.show(CoverFlowActivity.this, "", getString(R.string.alert_deleting), true);
			
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... catalogCodes) {

			// Only the first code passed to execute is handled.
			String catalogCode		= catalogCodes[0];
			FSUtils	util = new FSUtils(CoverFlowActivity.this);
			util.deleteRecursive(util.getCatalogPath(catalogCode));
			util.deleteCatalogThumbs(catalogCode);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (deletingDialog != null)
				deletingDialog.dismiss();
		}
	}
	
}
