/*
 * Sends a GET request to one URL on a background thread and, when the server answers with any
 * status other than 200, records that URL in the local database through Stats. The URL and context
 * are fixed at construction. startMyTask launches a task, doInBackground performs the request, and
 * storageUrl does the database write.
 */
package com.meldalia.android.AsyncTasK;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateStats extends  AsyncTask<Void, Void, Void> {

    private String url;
    private Context context;

    public  UpdateStats(Context context, String url){
        this.url = url;
        this.context = context;
    }

    @SuppressLint("NewApi")
    public  void startMyTask(UpdateStats asyncTask){
        // From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor,
        // so the thread pool lets several of these tasks run in parallel; older versions fall back
        // to execute(). The task launched is the one passed in, not necessarily this instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            asyncTask.execute();

    }

    @Override
    protected Void doInBackground(Void... params) {
        // Both timeouts are in milliseconds, so connecting and each socket read may each take up
        // to 10 seconds.
        int timeoutConnection = 10000;
        int timeoutSocket = 10000;
        HttpParams httpParameters = new BasicHttpParams();
        httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient mHttpClient = new DefaultHttpClient(httpParameters);
        try {
            // A null URL skips the request entirely, so nothing is sent or stored.
            if (url != null) {
                HttpGet request = new HttpGet(url);
                HttpResponse response = mHttpClient.execute(request);
                StatusLine status = response.getStatusLine();
                int statusCode = status.getStatusCode();
                // Any non-200 status, such as 404 or 500, stores the URL; a 200 leaves the
                // database untouched.
                if (statusCode != HttpStatus.SC_OK) {
                    storageUrl();
                }
            }

        } catch (Exception e) {
            // Any failure, including a timeout, is only printed; the task then returns null
            // without reaching storageUrl.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }

    private void storageUrl() {
        // Opens a writable connection, adds the URL, then closes both the connection and the
        // helper.
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        SQLiteDatabase conn = db.getWritableDatabase();
        new Stats().addUrl(conn, url);
        conn.close();
        db.close();
    }


}
