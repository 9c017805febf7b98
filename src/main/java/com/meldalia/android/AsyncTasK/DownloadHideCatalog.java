/*
 * Logs a user in from the device and, on success, saves the returned catalog list and the
 * credentials for later tasks. onPreExecute shows a progress dialog. doInBackground posts the
 * username, password, app id, an API version from resources and the device tag "ipad", stores any
 * "symfony" session cookie, and writes any body other than an exact "no" answer to
 * catalog_login.xml. It then saves "username_login", "password_login" and "is_logged" in the
 * default preferences, which the device password check reads later. onPostExecute shows the login
 * alert, or locks and refreshes the activity.
 */
package com.meldalia.android.AsyncTasK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.meldalia.android.BaseActivity;
import com.meldalia.android.R;
import com.meldalia.android.utils.Api1Dot1HackUtils;
import com.meldalia.android.utils.ManageCookie;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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

public class DownloadHideCatalog extends AsyncTask<String, String, String>{

	private final Activity activity;
	private ProgressDialog progressDialog;
	
	private final String username;
	private final String password;
    /**
     * The app id from the constructor, sent as the "aid" part.
     */
    private final String aid;
 
	public DownloadHideCatalog(Activity activity, final String username, final String password, final String appId) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.aid = appId;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        progressDialog = ProgressDialog.show(activity,"", activity.getResources().getString(R.string.login_loader));
    }

	@Override
    protected String doInBackground(String... aurl) {

		// Connect and read timeouts of 5000 ms; a timeout leads to a null result.
		final HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
        final int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        final int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
        final  DefaultHttpClient mHttpClient = new  DefaultHttpClient(params);
		
        try {
            final String BASE_URL = activity.getString(R.string.baseurl_secure) + "users/loginFromDeviceForUsersDevice";
            final HttpPost httppost = new HttpPost(BASE_URL);
            final MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);           
            final StringBody usernameBody = new StringBody(username, Charset.forName("UTF-8"));
           	multipartEntity.addPart("username", usernameBody);
            final StringBody sb = new StringBody(password, Charset.forName("UTF-8"));
            multipartEntity.addPart("password", sb);
            final StringBody aidBody = new StringBody(aid, Charset.forName("UTF-8"));
            multipartEntity.addPart("aid", aidBody);
            // The "ver" value comes from the api_new string resource, while "dev" is always
            // "ipad".
            final StringBody ver = new StringBody(activity.getString(R.string.api_new), Charset.forName("UTF-8"));
            multipartEntity.addPart("ver", ver);
            final StringBody dev = new StringBody("ipad", Charset.forName("UTF-8"));
            multipartEntity.addPart("dev", dev);
            httppost.setEntity(multipartEntity);
            final HttpResponse response = mHttpClient.execute(httppost);
            
            // keep the session cookie's value and domain for later requests
            Header[] mCookies = response.getHeaders("Set-Cookie");
            // Here the cookie marker is "symfony", so these keys are separate from the ctasroac
            // cookie the catalog checks store; the last matching header wins.
            for (int i = 0; i<mCookies.length; i++) {
            	if(mCookies[i].getValue().contains("symfony")){
            		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
               		
            		String valueCookie = mCookies[i].getValue();
            		String[] temp = valueCookie.split(";");
                    String[] valueTemp = temp[0].split("=");
                    String name = valueTemp[0];
                    // For "symfony=abc; path=/", name is "symfony" and value is "abc".
                    String value = valueTemp[1];
                    String domain = ManageCookie.domain(temp, httppost.getURI().getHost());
               		editor.putString("cookie_symfony_name", name);
               		editor.putString("cookie_symfony_value", value);
               		editor.putString("cookie_symfony_domain", domain);
               		editor.commit();
            	}                
            }
            				    	
            // Read after the cookies, so a status other than 200 still leaves the cookie saved.
            final int statusCode = response.getStatusLine().getStatusCode();

            final StringBuilder builder = new StringBuilder();
            if (statusCode == 200) {
            	final HttpEntity entity = response.getEntity();
                final InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                String result = builder.toString();
                // Unlike the catalog checks, the body is compared without an XML declaration; any
                // other 200 body counts as a successful login.
                if ("<response>no</response>".equals(result)) {
                	return "KO";
                } else {
                	// The stored list is the text returned by Api1Dot1HackUtils, and it replaces
                	// any earlier catalog_login.xml.
                	result = Api1Dot1HackUtils.useOldApiLevel1Dot0(activity, result);
        			final File file = new File(activity.getFilesDir(), "catalog_login.xml");

        			try {
        				final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
        				try {
        					outputStreamWriter.write(result);
        				} finally {
        					outputStreamWriter.close();
        				}
        			} catch (final IOException e) {
        				e.printStackTrace();
        				// A failed write returns null before the credentials and the logged-in
        				// flag are saved.
        				return null;
        			} 
                	final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                	// These keys are read by CheckDocumetDevicePassword when it checks device
                	// access to a catalog.
                	editor.putString("username_login", username);
                	editor.putString("password_login", password);
                	editor.putBoolean("is_logged", true);
                    editor.commit();
                	return "OK";
                }
            }
        } catch (SocketException e) {
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	mHttpClient.getConnectionManager().shutdown();
        }
        
        return null;
    }

	@Override
    protected void onPostExecute(String val) {
		// The null check covers a task that finished before a dialog was shown. Since && binds
		// tighter than ||, the alert appears for "KO", or for null when "is_logged" is false. For
		// example, null with "is_logged" true takes the else branch and keeps the earlier login.
		if (progressDialog != null && progressDialog.isShowing()) 
            progressDialog.dismiss();
		// null: no answer or an error status; a user logged in before keeps the stored list
		if("KO".equals(val) || val == null && !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_logged", false))
			((BaseActivity) activity).showAlertLogin();
		else {
			((BaseActivity) activity).changeLock();
			((BaseActivity) activity).refreshLogin();
		}
	}
}
