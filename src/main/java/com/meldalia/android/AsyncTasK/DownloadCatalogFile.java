/*
 * Downloads one catalog's zip archive into that catalog's folder and unpacks it, then hands
 * control back to the ViewPagerActivity. doInBackground takes the URL from the first argument,
 * sends the GET with the HttpContext from ManageCookie, streams the body to data.zip, and unzips
 * it into the "files" subfolder. Errors are printed and skip the rest of the work, but the result
 * is always "ok", so endOnCreate runs either way.
 */
package com.meldalia.android.AsyncTasK;

import android.app.Activity;
import android.os.AsyncTask;

import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.utils.Decompress;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ManageCookie;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadCatalogFile extends AsyncTask<String, String, String>{
   
	/**
	 * Cleared in onPostExecute, so the finished task keeps no reference to the activity.
	 */
	private Activity activity;
    private String mCatalogId;

	public DownloadCatalogFile(Activity activity, String catalogId) {
        this.activity = activity;
        this.mCatalogId = catalogId;
    } 

	@Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

	@Override
	protected String doInBackground(String... aurl) {
		final FSUtils fsUtils = new FSUtils(activity);
		// Both the archive and the unpack target are under the catalog path: <path>/data.zip and
		// <path>/files/.
		final File catalogPath = fsUtils.getCatalogPath(mCatalogId);
		final String unzipLocation = catalogPath.getAbsolutePath();
		final String folderfiles = catalogPath.getAbsolutePath()+"/files/";
	    final String zipFile = unzipLocation + "/data.zip";  
	    
		try {
			 	// A malformed first argument throws here, so nothing is downloaded or unpacked.
			 	final URL url = new URL(aurl[0]);
			 	
	            final DefaultHttpClient client = new DefaultHttpClient();
	            final HttpGet httpGet = new HttpGet(aurl[0]);
	            
	            // Unlike the login tasks, this request runs with the HttpContext that
	            // ManageCookie.createHttpContext builds from the activity.
	            final HttpResponse response = client.execute(httpGet, ManageCookie.createHttpContext(activity));
	            final HttpEntity entity = response.getEntity();
	            // an error page is no archive: nothing is saved or unpacked
	            if (response.getStatusLine().getStatusCode() != 200)
	            	throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + aurl[0]);

				
	            final InputStream input = entity.getContent();
	            
	            File dir = new File(unzipLocation);
	            // The return value is ignored; a folder that already exists is fine.
	            dir.mkdirs();

	            // An existing data.zip is replaced.
	            File file = new File(unzipLocation, "data.zip");
                OutputStream output = new FileOutputStream(file);
                
	            int current = 0;
	            long total = 0;
	            
	            // Copies in 1024-byte chunks; total adds up the bytes written.
	            byte data[] = new byte[1024];
	  
	            BufferedInputStream bis = new BufferedInputStream(input);
	            
	            try {
	            	while ((current = bis.read(data)) != -1) {
	            		total+= current; 
	            		output.write(data,0,current);
	            	}

	            	output.flush();
	            } finally {
	            	// Both streams are closed even when a read fails. The exception then skips the
	            	// unzip.
	            	output.close();
	            	input.close();
	            }
	            // only a whole archive is unpacked
	            new Decompress(zipFile,folderfiles,activity).unzip();
	            
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		// Always "ok", whether or not the download and unzip worked.
		return "ok";
    }

	@Override
    protected void onPostExecute(String val) {
		((ViewPagerActivity) activity).endOnCreate();
		activity = null;
	}
}
