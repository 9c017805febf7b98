/*
 * Checks with the server whether the user whose login is saved in the default preferences may open
 * one catalog, then starts that catalog's download or update, or shows the PIN alert. onPreExecute
 * shows a progress dialog on the UI thread. doInBackground posts the catalog id with the saved
 * username and password, stores any "ctasroac" cookie from the reply, and turns the XML body into
 * "OK", "KO", an error text or null. onPostExecute closes the dialog and acts on that value. A
 * login must have saved "username_login" and "password_login" first, or empty strings are sent.
 */
package com.meldalia.android.AsyncTasK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.meldalia.android.BaseActivity;
import com.meldalia.android.R;
import com.meldalia.android.arrayadapters.CatalogsLoginCallbacks;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.utils.ManageCookie;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CheckDocumetDevicePassword extends AsyncTask<String, String, String>{

	private final Activity activity;
    /**
     * Not final because it is created in onPreExecute; onPostExecute later dismisses this same
     * dialog.
     */
    private ProgressDialog progressDialog;
    
    private final String catalogId;
    private final String structureUrl;
    private final String catalogName;
    /**
     * Picks what onPostExecute does on success: "download" calls downloadElement, and any other
     * value, null included, calls updateElement.
     */
    private final String type;
    
    private final CatalogsLoginCallbacks adapter;
    private final CatalogPlaceholder cp;
    
    private final Button download, update;
    private final ProgressBar progressBar;
    
	/**
	 * Only stores the references that onPostExecute passes on to the adapter; no work starts until
	 * the task is executed.
	 */
	public CheckDocumetDevicePassword(final Activity activity, final String catalogId, final String structureUrl, final Button download, final ProgressBar progressBar, final Button update, final String catalogName, final String type, final CatalogsLoginCallbacks adapter, final int position, final CatalogPlaceholder cp) {
		this.activity = activity;
		this.catalogId = catalogId;
        this.structureUrl = structureUrl;
        this.catalogName = catalogName;
        this.type = type;
        this.download = download;
        this.update = update;
        this.progressBar = progressBar;
        this.adapter = adapter;
        this.cp = cp;
	    } 

	@Override
    protected void onPreExecute(){
        super.onPreExecute();
        this.progressDialog = ProgressDialog.show(activity,"", activity.getResources().getString(R.string.login_loader));
    }

	@Override
	protected String doInBackground(String... aurl) {
		// A connect or a read that waits longer than 5000 ms throws, the exception is caught
		// below, and the task ends with null, which shows the PIN alert.
		HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
        final int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        final int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
        // A new client for each run, shut down in the finally block on every path.
        final  DefaultHttpClient mHttpClient = new  DefaultHttpClient(params);
	
		try {
            final String BASE_URL = activity.getString(R.string.baseurl_secure) + "services.php/api/checkCatalogPasswordXML";
          	final HttpPost httppost = new HttpPost(BASE_URL);                         
            // The parts are plain form fields: cid, plus the saved username and password.
            final MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);           
            final StringBody sb = new StringBody(catalogId, Charset.forName("UTF-8"));
            multipartEntity.addPart("cid", sb);
           	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The editor is only written to if a matching cookie arrives.
            final SharedPreferences.Editor editor = prefs.edit();
            final StringBody username = new StringBody(prefs.getString("username_login", ""), Charset.forName("UTF-8"));
           	multipartEntity.addPart("username", username);
           	final StringBody password = new StringBody(prefs.getString("password_login", ""), Charset.forName("UTF-8"));
           	multipartEntity.addPart("password", password);
          
            httppost.setEntity(multipartEntity);
            final HttpResponse response = mHttpClient.execute(httppost);
           
            // keep the session cookie's value and domain for later requests
            Header[] mCookies = response.getHeaders("Set-Cookie");
            // Every Set-Cookie header is checked, and each match writes the same three keys, so
            // the last matching header wins.
            for (int i = 0; i<mCookies.length; i++) {
            	if(mCookies[i].getValue().contains("ctasroac")){
               		
            		String valueCookie = mCookies[i].getValue();
            		// For a header "ctasroac=abc; path=/", temp[0] is "ctasroac=abc", which gives
            		// name "ctasroac" and value "abc". The remaining segments and the request host
            		// go to ManageCookie.domain.
            		String[] temp = valueCookie.split(";");
                    String[] valueTemp = temp[0].split("=");
                    String name = valueTemp[0];
                    String value = valueTemp[1];
                    String domain = ManageCookie.domain(temp, httppost.getURI().getHost());
               		editor.putString("cookie_ctasroac_name", name);
               		editor.putString("cookie_ctasroac_value", value);
               		editor.putString("cookie_ctasroac_domain", domain);
               		editor.commit();
            	}                
            }
            				    	
            // The status is read only after the cookies, so a cookie is saved even when the status
            // is not 200.
            final int statusCode = response.getStatusLine().getStatusCode();

            final StringBuilder builder = new StringBuilder();
            // Any status other than 200 skips the body and falls through to return null.
            if (statusCode == 200) {
            	final HttpEntity entity = response.getEntity();
                final InputStream content = entity.getContent();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a body sent over several lines is joined into
                    // one line before the exact comparisons below.
                    builder.append(line);
                }
                reader.close();
                final String result = builder.toString();
                // Only exact text matches. Extra whitespace or a different XML declaration gives
                // the error text, which onPostExecute handles the same way as "KO".
                if ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>no</response>".equals(result)) {
                	return "KO";
                } else if("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>yes</response>".equals(result)){
                	return "OK";
                } else {
                	return "error device user login";
                }
                
            }
            
        } catch (SocketException e) {
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	// This also runs before the returns inside the try, so the connection manager is
        	// closed on every path.
        	mHttpClient.getConnectionManager().shutdown();
        }
        return null;
    }

	@Override
    protected void onPostExecute(String val) {
		// progressDialog is never null here, because onPreExecute always runs first on the UI
		// thread.
		progressDialog.dismiss();
		// only a "yes" from the server opens the catalog; no answer or another one does not
		if(!"OK".equals(val))
			((BaseActivity) activity).showAlertPin();
		else {
			if("download".equals(type))
				adapter.downloadElement(catalogId, structureUrl, download, progressBar, catalogName);
			else
				adapter.updateElement(catalogId, structureUrl, update, progressBar, cp);
		}
	}
}
