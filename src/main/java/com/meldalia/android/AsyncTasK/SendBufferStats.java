/*
 * Sends the stats request URLs stored in a database cursor, and deletes each one from storage once
 * the server answers 200. The caller creates the task with a cursor and starts it through
 * startMyTask. doInBackground walks the rows and issues one GET each, with 10000 ms timeouts, and
 * onPostExecute closes the cursor. Failed URLs stay stored for a later run.
 */
package com.meldalia.android.AsyncTasK;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SendBufferStats extends AsyncTask<Void, Void, Void>{

	private Context context;
	/**
	 * Owned by the task from construction on and closed in onPostExecute; the caller must not
	 * close it.
	 */
	private Cursor cursor;
	
	public SendBufferStats(Context context, Cursor cursor) {
		this.cursor = cursor;
		this.context = context;
	}
	/**
	 * From Honeycomb on, the task runs on the thread-pool executor, so it can run alongside other
	 * tasks instead of waiting behind them on the default executor.
	 */
	@SuppressLint("NewApi")
	public void startMyTask(SendBufferStats asyncTask) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
		    asyncTask.execute(new Void[0]);
		}
	}
	
	@Override
	protected Void doInBackground(Void... aurl) {
		final HttpParams params = new BasicHttpParams();
	    params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
	    final int timeoutConnection = 10000;
	    HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
	    final int timeoutSocket = 10000;
	    HttpConnectionParams.setSoTimeout(params, timeoutSocket);
	    final  DefaultHttpClient mHttpClient = new  DefaultHttpClient(params);
	    
	    // The loop reads before its first move, so the cursor must already be on its first row.
	    int count = cursor.getCount();
	    
	    // send each buffered stats URL, removing it from the buffer once the server accepts it
	    for (int i = 0; i < cursor.getCount(); i++) {
			try {
		        // Reads the "url" column of the current row.
		        final String url = cursor.getString(cursor.getColumnIndex("url"));     
				final HttpGet httpGet = new HttpGet(url);
		
			    final HttpResponse response = mHttpClient.execute(httpGet);
				// frees the client's one connection for the next url
				EntityUtils.consume(response.getEntity());
				final StatusLine statusLine = response.getStatusLine();
	            
				if(statusLine.getStatusCode() == 200) {	               
					// Only a 200 deletes the URL; other statuses and exceptions leave it for the
					// next run.
					deleteUrl(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Moving on in finally means a failing row cannot stop the loop from reaching the
				// next one.
				cursor.moveToNext();
			}
		}
		return null;
	}
	
	private void deleteUrl(String url) {
		// Each deletion opens the writable database and closes it again.
		final DatabaseHelper helper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase conn = helper.getWritableDatabase();
		final Stats stats = new Stats();
		stats.deleteUrl(conn, url);
		conn.close();
		helper.close();
	}

	@Override
	protected void onPostExecute(Void val) {
		// Runs on the UI thread after every row has been tried.
		cursor.close();
	}	
}
