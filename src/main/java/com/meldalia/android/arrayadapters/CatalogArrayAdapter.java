/*
 * Binds each catalog entry to a shelf row whose buttons, progress bar, lock icon and cover image
 * follow an integer download state kept per catalog code in the "CatalogDownloadPrefs"
 * preferences. Clicks on download, update, delete and browse either start DownloadIntentService
 * directly, or first run a credential task that receives this adapter as its
 * CatalogsLoginCallbacks. Deletion runs on a background DeleteAsynchTask, and an update must
 * finish that delete before it restarts the download. Browse makes sure a per-catalog search table
 * exists in SQLite, building it from the catalog's database.xml if needed, and then opens
 * ViewPagerActivity. Cover thumbnails are cached under the thumbs folder and only read or written
 * after a canonical-path check.
 */
package com.meldalia.android.arrayadapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.AsyncTasK.CheckDocumetDevicePassword;
import com.meldalia.android.AsyncTasK.CheckPin;
import com.meldalia.android.BaseActivity;
import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.parsing.Parsing;
import com.meldalia.android.services.DownloadIntentService;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ManageStats;
import com.meldalia.android.utils.ViewUtils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * ArrayAdapter for catalogs
 */
public class CatalogArrayAdapter extends ArrayAdapter<CatalogPlaceholder> implements CatalogsLoginCallbacks {

	public String TAG = "CatalogArrayAdapter";
	/**
	 * Also used as the adapter's Context, and cast to BaseActivity for isOnline(), so it must be a
	 * BaseActivity.
	 */
	private final Activity context;
	protected boolean downloading;
	public int currentDownloadPos = -1;
	/**
	 * Shared between the delete confirmation, which shows it, and DeleteAsynchTask.onPostExecute,
	 * which dismisses it. It stays null until the first delete.
	 */
	ProgressDialog deletingDialog;
	public final List<CatalogPlaceholder> catalogs;
	SharedPreferences settings;
	LayoutInflater inflater;

	private FSUtils fsutils;


	public CatalogArrayAdapter(Activity context, List<CatalogPlaceholder> catalogs) {

		super(context, R.layout.rowlayout, catalogs);

		fsutils = new FSUtils(context);
		this.context = context;
		this.catalogs = catalogs;

		//SharedPreferences that store catalog download status.
		//If a catalog should be downloaded (or is being downloaded) the
		//catalog code is associated to the value 1
		settings = context.getSharedPreferences("CatalogDownloadPrefs", 0);

		inflater = context.getLayoutInflater();
	}

	/**
	* Ottieni la posizione in baso al catalogCode 
	**/
	public int getPositionByCatalogCode (String catalogCode) {
		int pos = 0;
		for (CatalogPlaceholder cp: catalogs) {
			if (catalogCode.equals(cp.getCatalogCode()))
				break;
			pos ++;
		}
		return pos;
	}


	/**
	 * Rebuilds the whole row from stored state on every call, because recycled rows keep whatever
	 * the previous catalog left on them. The state comes from two stores: the default preferences
	 * hold a "downloaded" boolean used only for the lock, and "CatalogDownloadPrefs" holds the
	 * progress integer that drives the buttons.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CatalogPlaceholder cp = catalogs.get(position);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean isDownloaded = prefs.getBoolean(cp.getCatalogCode(), false);
			
		ViewHolder holder = null;
		View rowView = convertView;

		// A row is inflated only when no recycled view is offered. Its child lookups are cached in
		// a ViewHolder stored as the view's tag, so later binds skip findViewById.
		if(convertView == null) {
			rowView= inflater.inflate(R.layout.rowlayout, null, true);
			holder = new ViewHolder();

			holder.textView = (TextView) rowView.findViewById(R.id.textView1);
			holder.imageView = (ImageView) rowView.findViewById(R.id.webImageView1);
			holder.buttonDownload = (Button) rowView.findViewById(R.id.button1);
			holder.buttonDelete = (Button) rowView.findViewById(R.id.button3); 
			holder.buttonBrowse = (Button) rowView.findViewById(R.id.button2);
			holder.buttonUpdate = (Button) rowView.findViewById(R.id.button4);
			holder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar1);
			holder.newLabel = (ImageView) rowView.findViewById(R.id.new_label);	
			holder.lock = (ImageView) rowView.findViewById(R.id.lock);
			holder.rootLayout = (ViewGroup)rowView.findViewById(R.id.row_root_linear_layout);

			rowView.setTag(holder);

		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		//display lock 
		if (!((cp.getIsProtected() || cp.getIsEnableuserslist()) && !isDownloaded)) {
			holder.lock.setVisibility(View.GONE);
		} else {
			holder.lock.setVisibility(View.VISIBLE);
		}
		
		if (holder.rootLayout != null) {
			// Rows alternate left and right shelf backgrounds by parity. When the last row sits at
			// an even position, it is alone on its shelf and its background is cleared. For
			// example, with 5 catalogs, position 4 gets resource 0.
			if (position%2 == 0) {
				holder.rootLayout.setBackgroundResource(R.drawable.shelf_land_row_bg_left);
			} else {
				holder.rootLayout.setBackgroundResource(R.drawable.shelf_land_row_bg_right);
			}

			if (position == (catalogs.size()-1) && position%2 == 0)
				holder.rootLayout.setBackgroundResource(0);
		}

		holder.newLabel.setVisibility(View.GONE);
		holder.progressBar.setMax(100);

		// Progress values: 100 means downloaded, -1 means queued for download, 0 means not
		// downloaded, and any other value means in progress. The branches below match these values
		// in that order.
		int downloadProgress = settings.getInt(cp.getCatalogCode(), 0);

		// Everything is hidden first, so each branch only has to show the controls its state
		// needs.
		ViewUtils.hide(holder.buttonDownload);	
		ViewUtils.hide(holder.buttonDelete);
		ViewUtils.hide(holder.buttonBrowse);
		ViewUtils.hide(holder.buttonUpdate);	
		ViewUtils.hide(holder.progressBar);
		
		if (downloadProgress == 100) {
			//Catalog downloaded

			if (cp.update() && !cp.getUpdating()) {
				//On update available 
				ViewUtils.hide(holder.buttonDelete);
				ViewUtils.hide(holder.buttonBrowse);
				ViewUtils.hide(holder.buttonDownload);
				ViewUtils.show(holder.buttonUpdate);
				holder.newLabel.setVisibility(View.VISIBLE);
				
				if (cp.getIsProtected() || cp.getIsEnableuserslist()) {
					if (holder.lock != null)
						holder.lock.setVisibility(View.VISIBLE);				
				}
				
			} else if (cp.update() && cp.getUpdating()) {
				//Updating version number in database
				ViewUtils.hide(holder.progressBar);
				ViewUtils.show(holder.buttonDelete);
				ViewUtils.enableButton(holder.buttonDelete);
				ViewUtils.show(holder.buttonBrowse);
				ViewUtils.enableButton(holder.buttonBrowse);
				holder.newLabel.setVisibility(View.GONE);
				
				DatabaseHelper db_helper = DatabaseHelper.getInstance(context); 
                SQLiteDatabase db_conn = db_helper.getWritableDatabase();
                      
                Cursor cursor = null;
                VersionControl vc = new VersionControl();
                vc.updateCatalog(db_conn, cp.getCatalogCode(), cp.getVersion());
                      
                if (cursor != null) cursor.close();
                db_conn.close();
                db_helper.close();
						
				cp.setUpdate("0");
			} else {
				//catalog downloaded and no update available
				ViewUtils.show(holder.buttonDelete);
				ViewUtils.enableButton(holder.buttonDelete);
				ViewUtils.show(holder.buttonBrowse);
				ViewUtils.enableButton(holder.buttonBrowse);
			}

		} else if (downloadProgress == -1) {
			//catalog must be downloaded if there is no service running
			if (!isDownloadServiceRunning()) {
				startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(),
						downloadProgress, (cp.getIsProtected() || cp.getIsEnableuserslist()));		
			} 

			ViewUtils.show(holder.progressBar);

		} else if (downloadProgress == 0) {
			//Catalog not downloaded yet, show download button
			if (cp.update()) {
				ViewUtils.hide(holder.buttonDelete);
				ViewUtils.hide(holder.buttonBrowse);
				ViewUtils.hide(holder.buttonDownload);
				ViewUtils.show(holder.buttonUpdate);
				holder.newLabel.setVisibility(View.VISIBLE);
			} else {
				ViewUtils.show(holder.buttonDownload);
			}

		} else {
			//DOWNLOADING IN PROGRESS


			if (!isDownloadServiceRunning()) {
				startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(),
						downloadProgress, (cp.getIsProtected() || cp.getIsEnableuserslist()));
			}

			// Negative values other than -1 reach this point and only produce a log line, with no
			// progress bar shown.
			if (downloadProgress > 0) {

				if (downloadProgress > 2) {
					Log.v(TAG, "catalog: "+ cp.getCatalogCode() + " pos="+position+" DOWNLOADING _ SI BROWSE");
				} else {
					Log.v(TAG, "catalog: "+ cp.getCatalogCode() + " pos="+position+" DOWNLOADING _ NO BROWSE");
				}

				ViewUtils.show(holder.progressBar);
				holder.progressBar.setProgress(downloadProgress);
			} else {
				Log.v(TAG, "catalog: "+ cp.getCatalogCode() + " CASO NON GESTITO!");
			}
		}


		// The cache file name is the last path segment of the thumbnail URL. For example,
		// ".../covers/abc.jpg" gives "abc.jpg", stored as thumbs/<catalogCode>/abc.jpg.
		final String[] arr = cp.getThumbBigUrl().split("/");
		final String filename =  arr[arr.length -1];

		final File thumbsPath = new File(fsutils.getThumbsPath() + File.separator +
				cp.getCatalogCode() + File.separator + filename);
		if (isInsideThumbsFolder(thumbsPath) && thumbsPath.exists()) {
			Bitmap image = BitmapFactory.decodeFile(thumbsPath.getAbsolutePath());

			if (image != null) {
				holder.imageView.setImageBitmap(image);
			} else {
				thumbsPath.delete();
				holder.imageView.setImageResource(R.drawable.placeholder_cover);
			}

		} else {
			holder.imageView.setImageResource(R.drawable.placeholder_cover);
			final ViewHolder holder1 = holder;
			// The placeholder stays visible until the download arrives. The callback then sets the
			// bitmap on the captured holder and writes it to the cache, so later binds read it
			// from disk.
			UrlImageViewHelper.loadUrlDrawable(getContext(), cp.getThumbBigUrl(), 0,
					new UrlImageViewCallback() {
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {	
					holder1.imageView.setImageBitmap(loadedBitmap);
					//scrivi immagine
					saveThumb(loadedBitmap, filename, cp.getCatalogCode());
				}
			} );	
		}

		holder.textView.setText(cp.getCatalogName());
		// Final copy so the click listeners below can reach the row's views.
		final ViewHolder holder1 = holder;

		
		holder.buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((BaseActivity)context).isOnline()) {
				
					// Unprotected catalogs are updated here directly. Protected and user-list
					// catalogs go through a credential check that later calls updateElement. A
					// catalog with both flags runs both checks.
					if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
					
						cp.setUpdating(true);
						ViewUtils.hide(holder1.buttonUpdate);	
						SharedPreferences.Editor editor = settings.edit();
						// The order matters. Progress is first set to 0 and the old files are
						// deleted; only in onPostExecute is it set to 1 and the download started,
						// so the download never writes into a folder that is still being deleted.
						editor.putInt(cp.getCatalogCode(), 0);
						editor.commit();
						// the new version is downloaded once the old files are deleted
						new DeleteAsynchTask() {
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								editor.putInt(cp.getCatalogCode(), 1);
								editor.commit();
								startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), 0, false);
							}
						}.execute(cp.getCatalogCode());
		
						downloading = true;


						ViewUtils.show(holder1.progressBar);
					} else {
						if (cp.getIsProtected())
							checkCredential(cp.getCatalogCode(), cp.getStructureUrl(), null, holder1.progressBar, holder1.buttonUpdate, null, "update" , position, cp);
						if (cp.getIsEnableuserslist())
							checkCredentialDeviceUsers(cp.getCatalogCode(), cp.getStructureUrl(), null, holder1.progressBar, holder1.buttonUpdate, null, "update" , position, cp);
					}				
						
				} else {
					String msg = context.getResources().getString(R.string.alert_network_error_message);
					Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				}
			}
		});


		holder.buttonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				if (((BaseActivity)context).isOnline()) 
				{
					if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
					
						downloading = true;
						// Progress is set to 1 before the service starts. A rebind then lands in
						// the in-progress branch, which finds the service running and does not
						// start a second one.
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt(cp.getCatalogCode(), 1);
						editor.commit();
		
						startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), 0, false);
						ViewUtils.hide(holder1.buttonDownload);
						ViewUtils.show(holder1.progressBar);
						
						String catalogName = cp.getCatalogName();
	            		ManageStats stats = new ManageStats(context, 5, catalogName);
	            		stats.sendStats();

					} else {
						if (cp.getIsProtected())
							checkCredential(cp.getCatalogCode(), cp.getStructureUrl(), holder1.buttonDownload, holder1.progressBar, null, cp.getCatalogName(), "download" , position, cp);
						if (cp.getIsEnableuserslist())
							checkCredentialDeviceUsers(cp.getCatalogCode(), cp.getStructureUrl(), holder1.buttonDownload, holder1.progressBar, null, cp.getCatalogName(), "download" , position, cp);
					}					
						
				} else {
					String msg = context.getResources().getString(R.string.alert_network_error_message);
					Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				}


			}
		});


		holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				 AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    builder.setMessage(context.getString(R.string.sure_delete_catalog));
				    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				        }
				    });
				    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            // Stops DownloadIntentService as a whole, not only this catalog's
				            // download. Progress is reset to 0, so later binds show the download
				            // button.
				            stopDownloadService();
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt(cp.getCatalogCode(), 0);
							editor.commit();

							// This dialog is dismissed by DeleteAsynchTask.onPostExecute once the
							// files are gone.
							deletingDialog = ProgressDialog.show(context, "",
									context.getString(R.string.alert_deleting), true);

							new DeleteAsynchTask().execute(cp.getCatalogCode());
							ViewUtils.show(holder1.buttonDownload);
							ViewUtils.hide(holder1.buttonBrowse);
							ViewUtils.hide(holder1.buttonDelete);
							ViewUtils.hide(holder1.progressBar);
							
						if (cp.getIsProtected() || cp.getIsEnableuserslist()) {
							holder1.lock.setVisibility(View.VISIBLE);
						}
							
				        }
				    });

				    AlertDialog dialog = builder.create();
				    dialog.show();


			}
		});


		holder.buttonBrowse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Checks for the search table off the main thread, builds it when it is missing,
				// and only then opens the viewer, so the viewer always finds the table.
				new AsyncTask<Void, String, Void>() {
					
					ProgressDialog creatingDbDialog;
					
				    @Override
				    protected Void doInBackground(Void... params) {
				    	
				    	// Both sides of the comparison get a "search_" prefix, so a match needs an
				    	// existing table named "search_" plus the code. For example, for code
				    	// "ABC" the table must be "search_ABC".
				    	String tableName = "search_search_" + cp.getCatalogCode();
						boolean presence = false;
				    														
				    	DatabaseHelper db = DatabaseHelper.getInstance(context);
				        SQLiteDatabase db_conn = db.getReadableDatabase();
				        
				    	String query = "select name from sqlite_master where type = 'table'";
				        Cursor cursor = db_conn.rawQuery(query, null);
				        
				        if (cursor.moveToFirst()) {
				            int nr = cursor.getCount();
				            for (int i = 0; i < nr; i++) {                        
				                String name = "search_" + cursor.getString(cursor.getColumnIndex("name"));
				                if (tableName.equals(name)) {
				            		presence = true;
				            	}
					            cursor.moveToNext();
				            }
				        }
				        cursor.close();
				    	db_conn.close();
				        db.close();
				    	
				    	if (!presence) {
				    		
				    		publishProgress(context.getString(R.string.extracting_database));
				    		
				            // Builds <external storage>/<package
				            // name>/Meldalia/<code>/database.xml. This is the extracted catalog's
				            // copy of the search data.
				            String path="";
				            path = path+Environment.getExternalStorageDirectory()+"/";
				            path  = path+context.getPackageName() +"/Meldalia/";
				     
							String xmlPath = path + cp.getCatalogCode() + "/database.xml";
							
							try {
								
								Parsing.parsingVirtualTable(xmlPath);
								String createQuery = Parsing.getCreateQuery(cp.getCatalogCode());
				    			Vector<String> insertQuery = Parsing.getInsertQuery();
				    			
				    			DatabaseHelper db1 = DatabaseHelper.getInstance(context);
						        SQLiteDatabase db_conn1 = db.getReadableDatabase();
								db_conn1.execSQL(createQuery);
				            	
				            	// Each parsed insert is rewritten: "text_search" becomes "text",
				            	// then the first remaining "search" becomes "search_<code>". For
				            	// example, "insert into search ..." becomes "insert into
				            	// search_ABC ..." for code "ABC".
				            	for (String query1 : insertQuery) {
				            		String tableExtension = "search_" + cp.getCatalogCode();
				            		query1 = query1.replace("text_search", "text");
				            		query1 = query1.replaceFirst("search", tableExtension);
				            		db_conn1.execSQL(query1);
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
					protected void onPreExecute() {
						super.onPreExecute();
						creatingDbDialog = ProgressDialog.show(context, "",
								context.getString(R.string.checking_database), true);
					}
					
					@Override
					protected void onProgressUpdate(String... values) {
						// Swaps the "checking" message for the "extracting" one when the table has
						// to be built.
						creatingDbDialog.setMessage(values[0]);
						super.onProgressUpdate(values);
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						
						creatingDbDialog.dismiss();

						String catalogName = cp.getCatalogName();
		            	ManageStats stats = new ManageStats(context, 6, catalogName);
		            	stats.sendStats();

						Intent i = new Intent(context, ViewPagerActivity.class);
						i.putExtra("catalogCode", cp.getCatalogCode());
						context.startActivity(i);
					}
				}.execute(null, null, null);

			}
		});


		return rowView;
	}

	/**
	 * Salva immagine su filesystem 
	 * @param image
	 * @param filename
	 * @param catalogCode
	 */
	private void saveThumb(Bitmap image, String filename, String catalogCode) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
		
		File thumbFoler = new File(fsutils.getThumbsPath() +
				File.separator + catalogCode);
		File f = new File(thumbFoler, filename);
		if (!isInsideThumbsFolder(f)) {
			Log.e(TAG, "Cannot save thumb: ");
			return;
		}
		thumbFoler.mkdirs();
		
		try {
			// An existing file is overwritten, because FileOutputStream truncates it. The finally
			// block closes the stream even when the write fails.
			f.createNewFile();
			//write the bytes in file
			FileOutputStream fo = new FileOutputStream(f);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				fo.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot save thumb: ");
			e.printStackTrace();
		}
		
	}


	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
	 * A trailing separator is added to the base, so a sibling such as "thumbsX/a.jpg" does not
	 * match "thumbs". Any IOException counts as outside.
	 */
	private boolean isInsideThumbsFolder(File f) {
		try {
			String base = new File(fsutils.getThumbsPath() + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Shows a PIN dialog. Only the check button creates a CheckPin task with the entered text and
	 * the row's controls; cancel just dismisses the dialog.
	 */
	private void checkCredential(final String catalogCode, final String structureUrl,
			final Button download, final ProgressBar progressBar,
			final Button update,
			final String catalogName,
			final String type,
			final int position
			,final CatalogPlaceholder cp
			) {

		final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pin_dialog);


		final Button check = (Button) dialog.findViewById(R.id.pin_check);
		Button cancel = (Button) dialog.findViewById(R.id.pin_cancel);
		final EditText password = (EditText) dialog.findViewById(R.id.pin_password);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CheckPin checkPin = new CheckPin(context,password.getText().toString(), 
						catalogCode,  
						structureUrl, 
						download, progressBar, update, catalogName, type, CatalogArrayAdapter.this, position, cp );
				startMyTask(checkPin);
			}
		});

		dialog.show();

	}

	/**
	 * Runs the device user-list check right away without a dialog, passing the same row context as
	 * checkCredential.
	 */
	private void checkCredentialDeviceUsers(final String catalogCode, final String structureUrl,
			final Button download, final ProgressBar progressBar,
			final Button update,
			final String catalogName,
			final String type, 
			final int position,
			final CatalogPlaceholder cp
			) {
		
				    	
		CheckDocumetDevicePassword checkDeviceUser = new CheckDocumetDevicePassword(
					context ,
					catalogCode ,  
					structureUrl , 
					download , progressBar , update , catalogName , type ,
					CatalogArrayAdapter.this , 
					 position, cp );
		startMyTaskDevicePassword(checkDeviceUser);					

	}

	/**
	 * From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
	 * thread pool lets the credential check run alongside other AsyncTasks, such as a delete or
	 * table build.
	 */
	@SuppressLint("NewApi")
	public void startMyTask(CheckPin asyncTask) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
	
	
	@SuppressLint("NewApi")
	public void startMyTaskDevicePassword(CheckDocumetDevicePassword asyncTask) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
	

	/**
	 * Implements the CatalogsLoginCallbacks download path. Unlike the unprotected click path, it
	 * starts the service with the protection flag true. It records progress 1 first, for the same
	 * reason as the download click.
	 */
	@Override
	public void downloadElement(String catalogId, String structureUrl,
			Button download, ProgressBar progressBar, String catalogName) {
		downloading = true;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(catalogId, 1);
		editor.commit();

		startDownloadService(catalogId, structureUrl, 0, true);
		ViewUtils.hide(download);
		ViewUtils.show(progressBar);

		ManageStats stats = new ManageStats(context, 5, catalogName);
		stats.sendStats();
	}

	/**
	 * Implements the CatalogsLoginCallbacks update path. It follows the same order as the update
	 * click: set progress to 0, delete, then set progress to 1 and download, here with the
	 * protection flag true.
	 */
	@Override
	public void updateElement(String catalogId, String structureUrl, Button update,
			ProgressBar progressBar, CatalogPlaceholder cp) {
 
		cp.setUpdating(true);
		ViewUtils.hide(update);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(catalogId, 0);
		editor.commit();
		// the new version is downloaded once the old files are deleted
		new DeleteAsynchTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				editor.putInt(catalogId, 1);
				editor.commit();
				startDownloadService(catalogId, structureUrl, 0, true);
			}
		}.execute(catalogId);

		downloading = true;


		ViewUtils.show(progressBar);
		
	}

	

	/**
	 * Matches any running service whose class name ends with ".services.DownloadIntentService". It
	 * does not tell which catalog that service is downloading.
	 */
	private boolean isDownloadServiceRunning() {
		ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().endsWith(".services.DownloadIntentService")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Invia un comando al service del download per 
	 * fermare il DownloadIntentService
	 */
	protected void stopDownloadService() {
		Intent msgIntent = new Intent(context, DownloadIntentService.class);
		context.stopService(msgIntent);
	}

	/**
	 * The protection flag travels in the "cookie" extra. The ResultReceiver's Handler is bound to
	 * the calling thread's looper, so resultCode -1 shows the error toast on that thread. The
	 * service is started only when both the code and the URL are non-null.
	 */
	protected void startDownloadService(
			String catalogId, 
			String catalogUrl, 
			int downloadProgress, 
			boolean isProtected) {

		Intent msgIntent = new Intent(context, DownloadIntentService.class);
		msgIntent.putExtra("catalogCode", catalogId);
		msgIntent.putExtra("catalogUrl", catalogUrl);
		msgIntent.putExtra("progress", downloadProgress);
		msgIntent.putExtra("cookie", isProtected);
		msgIntent.putExtra("result_receiver_in",  new ResultReceiver(new Handler()) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);

				if (resultCode == -1) {
					Toast.makeText(context, R.string.alert_error_downloading, Toast.LENGTH_LONG).show();
				}
			}
		});

		if (catalogId != null && catalogUrl != null)
			context.startService(msgIntent);
	}

	/**
	 * Removes the catalog folder and its thumbnails for the first code passed to it. Subclasses
	 * that override onPostExecute still call super, so the deleting dialog is always dismissed.
	 */
	protected class DeleteAsynchTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... catalogCodes) {

			String catalogCode = catalogCodes[0];
			File catalogFolder = fsutils.getCatalogPath(catalogCode);

			fsutils.deleteRecursive(catalogFolder);
			fsutils.deleteCatalogThumbs(catalogCode);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (deletingDialog  != null) {
				deletingDialog .dismiss();
			}
		}
	}



	/**
	 * Caches one row's child views so recycled rows skip lookups. rootLayout is null-checked
	 * during binding, while the other fields are used directly.
	 */
	static class ViewHolder {
		TextView textView;
		ImageView imageView;
		Button buttonDownload;
		Button buttonDelete;
		Button buttonBrowse;
		Button buttonUpdate;
		ProgressBar progressBar;
		ImageView newLabel;
		ViewGroup rootLayout;
		ImageView lock;
	}

}
