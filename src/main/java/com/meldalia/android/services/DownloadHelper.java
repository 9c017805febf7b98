/*
 * Fetches catalog listings and catalog content from the server, or from copies cached in the app's
 * files folder, and turns them into Category, CatalogPlaceholder, Catalog, Page, Placeholder and
 * Widgets objects and files on disk. A single shared instance holds one HTTP client, and almost
 * every request passes the cookie context from ManageCookie, which is how a login made through
 * makeLogin can affect later downloads. A typical flow is getCatalogs to list what is available,
 * then downloadCatalog to parse one catalog's structure, then downloadDB, downloadCoverPage and
 * downloadPages to fill the FSUtils folders for that catalog. Most failures are logged and
 * swallowed, so callers see null, false, an empty list or a partly filled object rather than an
 * exception.
 */
package com.meldalia.android.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.meldalia.android.BaseActivity;
import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.beans.Category;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.WidgetCategoryDetail;
import com.meldalia.android.beans.Widgets;
import com.meldalia.android.database.DatabaseAdapter;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.utils.Api1Dot1HackUtils;
import com.meldalia.android.utils.Decompress;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;
import com.meldalia.android.utils.ManageCookie;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Shared gateway for catalog downloads; besides the HTTP client it keeps the Context captured at
 * construction, which every file path, preference and resource lookup goes through.
 */
public class DownloadHelper {

	/**
	 * Created lazily by getInstance and then kept for the life of the process, together with the
	 * Context it was built with.
	 */
	private static DownloadHelper instance = null;

	/**
	 * Built once by getThreadSafeClient in the constructor; every GET and the login POST go
	 * through this one client, so it may be used from several threads at once.
	 */
	private DefaultHttpClient client;
    /**
     * Name of the SharedPreferences file where makeLogin stores the username and password after
     * the server answers "yes".
     */
    public static final String PREFS_NAME = "CT_PREFERENCES";

    private static final String TAG = "DownloadHelper";

	/**
	 * Synchronized so that two first calls racing on different threads still create a single
	 * instance. After that the argument is ignored: the Context passed by the very first caller is
	 * kept, and getUrlAboutZip casts it to BaseActivity, so that first caller decides whether that
	 * method can work.
	 */
	public static synchronized DownloadHelper getInstance(Context activity) {
		
		if (instance == null) {
			
			instance = new DownloadHelper(activity);
			
		}	
		
		return instance;
			
	}
	
	/**
	 * Context used for the files folder, string resources, SharedPreferences and the window
	 * service; held for as long as the singleton lives.
	 */
	private Context activity;
	
	/**
	 * Replaced with a new adapter on every downloadDB call and closed in that method's finally
	 * block.
	 */
	DatabaseAdapter dbHelper;
	/**
	 * Resolves the per-catalog folders (catalog, pages, HD/TH/LD images, pdfs) and does the unzip,
	 * copy and XML printing used by the download methods.
	 */
	FSUtils utils;

	private boolean supportsHd;
		
	/**
	 * Private so that getInstance is the only way to obtain a DownloadHelper.
	 */
	private DownloadHelper(Context activity) {
		
		this.activity = activity;
		this.utils = new FSUtils(activity);

		this.client = getThreadSafeClient();
		
		// Per ora gli mandiamo sempre HD
		this.supportsHd = true;
		
	}
	
	/**
	 * Picks the XML source from login_state and connectivity, parses it into a Category to catalog
	 * map and returns it wrapped with a sorted category list. Every visible catalog goes into the
	 * "-1" all-catalogs bucket and into each category named in its comma-separated categories
	 * attribute, so one catalog can sit in several lists. If parsing throws part way, everything
	 * collected so far is still returned; if it throws before the all-catalogs key is added, the
	 * result has an empty map and no categories.
	 */
	public CatalogsList getCatalogs(String stringUrl,
			BaseActivity activity, String login_state) {
	     
	     // Values stay null until a visible catalog is filed under a key; the null is what later
	     // decides whether a category is shown.
	     Map<Category, List<CatalogPlaceholder>> catalogs = new HashMap<Category, List<CatalogPlaceholder>>();
	     try {
	
		      String content = null;
		      // Only the "no_login" state ever touches the network; any other value reads a file
		      // from disk.
		      if ("no_login".equals(login_state)) {
					if(activity.isOnline()){
						HttpGet httpGet = new HttpGet(stringUrl);
						HttpResponse response = this.client.execute(httpGet, ManageCookie.createHttpContext(activity));
						InputStream is = response.getEntity().getContent();
						content = convertStreamToString(is);
						// The response is rewritten by Api1Dot1HackUtils before being cached, so
						// catalog.xml holds the adapted text, not the raw server body.
						content = Api1Dot1HackUtils.useOldApiLevel1Dot0(activity, content);
						// Also raises the "storage" flag in offline_pref; this is the copy the
						// offline branch and getUrlAboutZip read back.
						saveDataFromString(content);
					} else {
						// Offline, the last cached listing is used; if none was ever saved,
						// FileInputStream throws, the catch below logs it and an empty result is
						// returned.
						File file = new File(activity.getFilesDir(), "catalog.xml");
						InputStream is = new FileInputStream(file);
		    		  	content = convertStreamToString(is);
					}
			} else {
			    		  // Logged-in listings always come from catalog_login.xml in the files
			    		  // folder, whatever the connectivity.
			    		  File file = new File(activity.getFilesDir(), "catalog_login.xml");
			    		  InputStream is = new FileInputStream(file);
						  content = convertStreamToString(is);
			}

		 
		      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      Document doc = db.parse(new InputSource(new StringReader(content)));
		      Element docEl = doc.getDocumentElement();
		      
		      Log.v(TAG, "catalogs childs:" + docEl.getChildNodes().getLength());
		      
		      String hasUsers = null;
		      // hasusers is optional; when present its first child must be a text node, otherwise
		      // getFirstChild returns null and the whole parse stops in the catch.
		      if(docEl.getElementsByTagName("hasusers").item(0) != null){
		    	  hasUsers = docEl.getElementsByTagName("hasusers").item(0).getFirstChild().getNodeValue();
		      }
		      
		      // The login button is shown through runOnUiThread because this method does network
		      // and file I/O and is not expected to run on the UI thread.
		      if(hasUsers != null && "1".equals(hasUsers)){
		    	  activity.runOnUiThread(new Runnable() {
		    		  
						public void run() {
							activity.showLoginButton();
								
						}
		    	  });
		    	  
		      }
		      
		      NodeList categoriesList = docEl.getElementsByTagName("category");
		      
			  // Synthetic all-catalogs category with id "-1", the same id getFullCatalogsList and
			  // the sort comparator look for; its name comes from resources.
			  Category emptyCat = new Category(activity.getString(R.string.empty_category_name), "-1");
		      // Starts as null so that a listing with no visible catalog leaves it out of the
		      // returned category list.
		      catalogs.put(emptyCat, null);
		      
		      if(categoriesList != null && categoriesList.getLength() > 0) {
		    	  
		    	  // Every declared category is registered with a null list; a category that no
		    	  // visible catalog refers to is therefore dropped from the result.
		    	  for(int i = 0 ; i < categoriesList.getLength();i++) {
		    		  
		    		  Element category = (Element)categoriesList.item(i);
		    		  
		    		  String id = category.getAttribute("id");
		    		  String name = category.getAttribute("name");
		    		  
		    		  Category cat = new Category(name, id);
		    		  catalogs.put(cat, null);
		    	  }
		      }
		      
		      NodeList catalogsList = docEl.getElementsByTagName("catalog");	      
		      if(catalogsList != null && catalogsList.getLength() > 0) {

		    	  for(int i = 0 ; i < catalogsList.getLength();i++) {

		    		  Element catalog = (Element)catalogsList.item(i);
		    			
		    			String isProtected = null;
		    			String isEnableuserslist = null;
		    			// isprotected and enableuserslist are optional; only the exact text "1"
		    			// turns either flag on, and a missing element leaves it false.
		    			if (catalog.getElementsByTagName("isprotected").item(0) != null){
		    				isProtected = catalog.getElementsByTagName("isprotected").item(0).getFirstChild().getNodeValue();
		    			}
		    			if (catalog.getElementsByTagName("enableuserslist").item(0) != null){
		    				isEnableuserslist = catalog.getElementsByTagName("enableuserslist").item(0).getFirstChild().getNodeValue();
		    			}
		    		 
		    			  
		    			
			    		  String catalogId = catalog.getAttribute("id");
	
			    		  String categories = catalog.getAttribute("categories");
					      // name, version and xmlstructureurl are required: a missing element
					      // throws NullPointerException and a non-numeric version throws
					      // NumberFormatException, ending the loop in the catch while keeping
					      // catalogs already filed.
					      String name = catalog.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
					      
					      String version = catalog.getElementsByTagName("version").item(0).getFirstChild().getNodeValue();
					      
					      Integer versionInt = Integer.parseInt(version);
					      
					      String expiry = "-1";
					      String last_preview = "-1";
					      // expiry and last_preview are read and required only in preview builds;
					      // otherwise both stay "-1" and parse to -1.
					      if(isPreview()) {
					    	  
					    	  expiry = catalog.getElementsByTagName("expiry").item(0).getFirstChild().getNodeValue();
			
					    	  last_preview = catalog.getElementsByTagName("last_preview").item(0).getFirstChild().getNodeValue();
					      }
					      
					      String isVisible="";
					      Node isVisibleNode = catalog.getElementsByTagName("isvisible").item(0);
					      if (isVisibleNode != null){
					    	  isVisible = catalog.getElementsByTagName("isvisible").item(0).getFirstChild().getNodeValue();
					      }
					      // Only the exact text "0" hides a catalog; a missing isvisible element
					      // leaves isVisible empty, so the catalog is shown.
					      if(!"0".equals(isVisible)){
						      String thumbsmallurl ="";
					      	  if (catalog.getElementsByTagName("thumbsmallurl").item(0)!= null){
					      		  thumbsmallurl = catalog.getElementsByTagName("thumbsmallurl").item(0).getFirstChild().getNodeValue();
					      	  }
							  String thumbbigurl= "";
							  if (catalog.getElementsByTagName("thumbbigurl").item(0)!= null){
								  thumbbigurl = catalog.getElementsByTagName("thumbbigurl").item(0).getFirstChild().getNodeValue();
							  }
						      String xmlstructureurl = catalog.getElementsByTagName("xmlstructureurl").item(0).getFirstChild().getNodeValue();
						      
						      CatalogPlaceholder cp = new CatalogPlaceholder();
						      
						      cp.setCatalogVersion(Integer.parseInt(version));
						      
						      
						      cp.setExpire(Long.parseLong(expiry));
						      cp.setLastPreview(Long.parseLong(last_preview));
						      
						      cp.setCatalogCode(catalogId);
						      cp.setCatalogName(name);
						      cp.setCateogryId(categories);
						      
						      if ("1".equals(isProtected) ){
						    	  cp.setIsProtected(true);
					      	  } else {
					      		  cp.setIsProtected(false);
					      	  }
						      
						      if ("1".equals(isEnableuserslist) ){
						    	  cp.setIsEnableuserslist(true);
					      	  } else {
					      		  cp.setIsEnableuserslist(false);
					      	  }
						      
						      cp.setThumbBigUrl(thumbbigurl);
						      cp.setThumbUrl(thumbsmallurl);
						      cp.setStructureUrl(xmlstructureurl);
						      
						      // Besides answering the question, checkUpdateAvailable inserts a
						      // version row the first time a catalog id is seen, so this loop
						      // writes to the database as a side effect.
						      if(checkUpdateAvailable(versionInt,catalogId, cp)) {
						    	  cp.setUpdate("1");
						    	  cp.setUpdating(false);
						      }
						      else {
						    	  cp.setUpdate("0");
						    	  cp.setUpdating(false);
						      }

						      
						      // Keeps the last path segment as the local file name, for example
						      // ".../img/t_12.png" gives "t_12.png"; an empty URL splits to a
						      // single empty string, so the name becomes "".
						      String[] splitsThumb = thumbsmallurl.split("/");
							  cp.setThumbName(splitsThumb[splitsThumb.length - 1]);
							  
							  String[] splitsThumbBig = thumbbigurl.split("/");
							  cp.setThumbBigName(splitsThumbBig[splitsThumbBig.length - 1]);
							  
						      // Put in all category
							  String[] categoryList = categories.split(",");
							  
							  // The first visible catalog turns the all-catalogs null into a list;
							  // every visible catalog is added to it.
							  if (catalogs.get(emptyCat)==null) {
								  catalogs.put(emptyCat, new ArrayList<CatalogPlaceholder>());
							  }

							  List<CatalogPlaceholder> list = catalogs.get(emptyCat);
							  list.add(cp);
							  catalogs.put(emptyCat, list);
							  
							  // Categories are split on commas, so "3,,7" gives "3", "" and "7";
							  // empty pieces are skipped by the TextUtils check.
							  for (String category: categoryList)
							  {
								  if (!TextUtils.isEmpty(category))
								  {
								      // The key carries an empty name; whether it reaches the
								      // named entry added from the category list depends on how
								      // Category defines equality, otherwise a separate unnamed
								      // key is created, which the comparator sorts by its empty
								      // name.
								      Category key = new Category("", category);
								      if (catalogs.get(key)==null) {
								    	  catalogs.put(key, new ArrayList<CatalogPlaceholder>());
								      }
									  list = catalogs.get(key);
									  list.add(cp);
									  catalogs.put(key, list);
								  }
							  }

					      }
			  
		    	  }
		      }
	      }
	      catch (Exception e) {
	
	      // Any exception above ends parsing here; the partly filled map is still turned into a
	      // result below.
	      Log.e(TAG, "parsing error",e);
	      }
	      
	      CatalogsList catalogsList = new CatalogsList();
	      catalogsList.setCatalogsMap(catalogs);
	      List<Category> categoriesWithCatalogues = new ArrayList<Category>();
	      // Only keys whose list was created, meaning at least one visible catalog, make it into
	      // the category list.
	      for (final Category category : catalogs.keySet()) {
				if(catalogs.get(category)!=null) //if the category contains at least one catalogue, add it the list of good categories
					categoriesWithCatalogues.add(category);
			}
	      catalogsList.setCategories(categoriesWithCatalogues);
	      // Ids of "-1" sort before everything else and the rest sort by name; for example
	      // "Shoes", the all-catalogs entry and "Bags" come out as all-catalogs, "Bags", "Shoes".
	      Collections.sort(catalogsList.getCategories(),new Comparator<Category>() {
					@Override
					public int compare(Category lhs, Category rhs) {
						//Full catalogs come first, then the categories ordered alphabetically
						return (!"-1".equals(lhs.getId()) && !"-1".equals(rhs.getId())) ? lhs.getName().compareTo(rhs.getName()) : (lhs.getId().equals(rhs.getId()) ? 0 : ("-1".equals(lhs.getId()) ? -1 : 1));
					}
				});
	      return catalogsList;
	}

	/**
	 * Preview mode is driven by the is_preview string resource equalling "true", so it can differ
	 * per resource set.
	 */
	private boolean isPreview() {
		
		/*
		 * Handle preview via translations.
		 */
		 
		return "true".equals(activity.getString(R.string.is_preview));
		 
	}

	/**
	 * Compares the server version with the stored one: newer sets cp's version and returns true,
	 * equal or older returns false, and an unknown catalog is inserted with the server version and
	 * returns false. A newer version is not written back here, so with stored 3 and server 4 every
	 * call keeps returning true. Cursor, connection and helper are closed on each path, so each
	 * call opens its own connection.
	 */
	private boolean checkUpdateAvailable(Integer version, String catalogId,
			CatalogPlaceholder cp) {
		DatabaseHelper db_helper = DatabaseHelper.getInstance(activity);

		SQLiteDatabase db_conn = db_helper.getWritableDatabase();

		VersionControl vc = new VersionControl();
		
		
		Cursor cursor = vc.getVersionFromCatalog(db_conn, catalogId);
		
		if (cursor.moveToFirst()) {
			 
			 // The stored version is read as text and parsed; a non-numeric value throws
			 // NumberFormatException, which reaches getCatalogs' catch.
			 Integer versionStorage = Integer.parseInt(cursor.getString(cursor.getColumnIndex("version")));
			 if (version > versionStorage) {
				 cp.setVersion(version);
				if (cursor!=null) {
					cursor.close();
				 }
				db_conn.close();
				db_helper.close();
				return true;
			 }
			
			} else {
				// First sighting of this catalog: its current version becomes the baseline later
				// calls compare against.
				vc.addCatalog(db_conn, catalogId, version);
				
			}
		if (cursor!=null) {
			cursor.close();
		 }
	 	db_conn.close();
		db_helper.close();
		return false;	
	}		

	/**
	 * Copies the stream into about.xml in 1 KB chunks; the "storage" flag is set after the try
	 * block, so it is raised even when the copy failed.
	 */
	@SuppressWarnings("deprecation")
	private void  saveDataAbout(InputStream is) {
		
		try {
			File file = new File(activity.getFilesDir(), "about.xml");
			OutputStream output = new FileOutputStream(file);
		          	
			byte data[] = new byte[1024];

			int count;
			while ((count = is.read(data)) != -1) {
	
			{
						 output.write(data, 0, count);
				}
			}
				
			output.flush();

		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 // Mode 0 is Context.MODE_PRIVATE; the same "storage" flag is set by all three save
		 // methods.
		 SharedPreferences prefs = activity.getSharedPreferences("offline_pref", 0);
		 SharedPreferences.Editor prefEdit = prefs.edit();
		 prefEdit.putBoolean("storage", true);
		 prefEdit.commit();
		
	}

	/**
	 * Same copy as saveDataAbout but into catalog.xml, the file the offline paths read.
	 */
	private void saveData(InputStream is) {
		
		try {
			File file = new File(activity.getFilesDir(), "catalog.xml");
			OutputStream output = new FileOutputStream(file);
		          	
			byte data[] = new byte[1024];

			int count;
			while ((count = is.read(data)) != -1) {
	
			{
						 output.write(data, 0, count);
				}
			}
				
			output.flush();

		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 SharedPreferences prefs = activity.getSharedPreferences("offline_pref", 0);
		 SharedPreferences.Editor prefEdit = prefs.edit();
		 prefEdit.putBoolean("storage", true);
		 prefEdit.commit();
		
	}
	
	/**
	 * Writes the already adapted listing text to catalog.xml and closes both streams on success.
	 */
	private void saveDataFromString(String content) { 
		try {
			// getBytes without a charset uses the platform default, while convertStreamToString
			// reads it back with the default reader charset, so the two stay consistent on one
			// device.
			InputStream is = new ByteArrayInputStream(content.getBytes());
		 
			 File file = new File(activity.getFilesDir(), "catalog.xml");
			 OutputStream output = new FileOutputStream(file);
				
			 byte data[] = new byte[1024];
		
			 int count;
			 while ((count = is.read(data)) != -1) {
		
				 {
					 output.write(data, 0, count);
				 }
			 }
		
			 output.flush();
		 	 output.close();
		 	 is.close();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 SharedPreferences prefs = activity.getSharedPreferences("offline_pref", 0);
		 SharedPreferences.Editor prefEdit = prefs.edit();
		 prefEdit.putBoolean("storage", true);
		 prefEdit.commit();
	}


	// Reads the about-us zip URL from the catalog XML and, when online, downloads and unpacks it.
	public void getUrlAboutZip(String urlCatalog){
		
		try {
			
			InputStream is;
			// Throws ClassCastException unless the singleton was created with a BaseActivity; the
			// catch below only logs it.
			boolean isOnline = ((BaseActivity)activity).isOnline();
			if(isOnline){
				HttpGet httpGet = new HttpGet(urlCatalog);
				HttpResponse response = this.client.execute(httpGet, ManageCookie.createHttpContext(activity));
				is = response.getEntity().getContent();
			} else {
			    // Offline, the cached listing is parsed just to find the URL; nothing is
			    // downloaded because the check below requires being online.
			    File file = new File(activity.getFilesDir(), "catalog.xml");
			    is = new FileInputStream(file);
			}
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			Element docEl = doc.getDocumentElement();
			String url = null;
			
			NodeList aboutZipNodes = docEl.getElementsByTagName("urlaboutuszip");
			if(aboutZipNodes != null && aboutZipNodes.getLength() > 0) {
				// Takes the first urlaboutuszip element anywhere in the document; an element with
				// no text throws NullPointerException.
				url = aboutZipNodes.item(0).getFirstChild().getNodeValue();
			}
			
			if(url!= null && isOnline){
				getAboutHtml(url);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands the whole response to Decompress.uncompress; its own errors are only logged, while
	 * network errors from execute propagate to getUrlAboutZip.
	 */
	private void getAboutHtml(String urlString)
			throws ClientProtocolException, IOException {
		HttpGet httpGet = new HttpGet(urlString);
		HttpResponse response = this.client.execute(httpGet, ManageCookie.createHttpContext(activity));
		try{
			Decompress.uncompress(response, activity);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Posts the credentials as a form and returns true only when the response root's text equals
	 * "yes", ignoring case. Cookies are stored before the body is checked, so a failed login can
	 * still overwrite them. Any exception, including one while handling a cookie, ends with false.
	 */
	public boolean makeLogin(String stringUrl, String username, String password) {
	    
	    InputStream is = null;
	    boolean isLogged = false;
	    
		try {
			 HttpPost httpPost = new HttpPost(stringUrl);
			 
		     List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		     nameValuePairs.add(new BasicNameValuePair("username", username));
		     nameValuePairs.add(new BasicNameValuePair("password", password));
		     
		     httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		     // Unlike the other requests, no ManageCookie context is passed here; the login
		     // cookies are taken from the Set-Cookie headers below.
		     HttpResponse response = this.client.execute(httpPost);
		     
		    // MANAGE THE COOKIE
		     Header[] mCookies = response.getHeaders("Set-Cookie");
		     
		     // Every Set-Cookie header is scanned; a later matching header overwrites the values
		     // saved from an earlier one.
		     for(int i=0; i < mCookies.length ; i++){
		    	   if(mCookies[i].getValue().contains("ctasroac")){
		    		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		    		   SharedPreferences.Editor editor = prefs.edit();
		    		   
		    	    	String valueCookie = mCookies[i].getValue();
		    	    	// Only the part before the first ";" is used, split on "=":
		    	    	// "ctasroac=ab12; Path=/" gives name "ctasroac" and value "ab12". A value
		    	    	// holding "=" keeps only its first piece ("a=b=c" gives "b"), and a part
		    	    	// with no "=" throws ArrayIndexOutOfBoundsException, so the method returns
		    	    	// false.
		    	    	String[] temp = valueCookie.split(";");
		    	    	String[] valueTemp= temp[0].split("=");
		    	    	String name = valueTemp[0];
		    	    	String value = valueTemp[1];
		    	    	String domain = ManageCookie.domain(temp, httpPost.getURI().getHost());

		    	    	editor.putString("cookie_ctasroac_name", name);
		    	    	editor.putString("cookie_ctasroac_value", value);
		    	    	editor.putString("cookie_ctasroac_domain", domain);
		    	    	editor.commit();
		    	   }
		    	   // The two checks are independent, so a header containing both strings is stored
		    	   // under both key sets.
		    	   if(mCookies[i].getValue().contains("symfony")){
		    		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		    		   SharedPreferences.Editor editor = prefs.edit();
		    		   
		    	    	String valueCookie = mCookies[i].getValue();
		    	    	String[] temp = valueCookie.split(";");
		    	    	String[] valueTemp= temp[0].split("=");
		    	    	String name = valueTemp[0];
		    	    	String value = valueTemp[1];
		    	    	String domain = ManageCookie.domain(temp, httpPost.getURI().getHost());
		    	    	
		    	    	editor.putString("cookie_symfony_name", name);
		    	    	editor.putString("cookie_symfony_value", value);
		    	    	editor.putString("cookie_symfony_domain", domain);
		    	    	editor.commit();
		    	   }
		    	   
		  
		     }
		     
		    
		    is = response.getEntity().getContent();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			Element docEl = doc.getDocumentElement();
			// getTextContent joins all text under the root, so surrounding whitespace such as "
			// yes " does not match.
			String userMatch = docEl.getTextContent();
			if(userMatch.compareToIgnoreCase("yes") == 0){
				// The username and password are stored in PREFS_NAME only after a positive answer.
				SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("username", username);
				editor.putString("password", password);
				editor.commit();
				isLogged = true;
			}else{
				isLogged = false;
			}

		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 
		 return isLogged;

		
	}
	
	/**
	 * Reads line by line with the default charset and appends "\n" after every line, so "a\r\nb"
	 * becomes "a\nb\n". The stream is always closed, and a read error returns whatever text was
	 * gathered before it.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
	 
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	 
		return sb.toString();
	}

	/**
	 * Uses the catalog.xml already in the catalog folder when it exists; catalogUrl is then
	 * ignored, so a cached structure is never refreshed here. Otherwise the XML is downloaded,
	 * parsed, then written to that folder. Returns null if anything fails before the Catalog
	 * object is created and a partly filled Catalog if it fails later; only XML parse errors are
	 * reported to reciever, with code -1.
	 */
	public Catalog downloadCatalog(String catalogId, String catalogUrl,
			ResultReceiver reciever) { 
	   Catalog catalog = null;
	   Log.w("DownloadHelper", catalogUrl);
	
	   try {
		   
		      // Prima di scaricare il catalogo facciamo una verifica se il file esiste
		      File catalogXML = new File(this.utils.getCatalogPath(catalogId) 
		    		  + File.separator + "catalog.xml");
		      Document doc;
		      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		      DocumentBuilder db = dbf.newDocumentBuilder();
		      
		      // A present file takes priority over the network, whatever its age.
		      if(catalogXML.exists()) {

		    	  doc = db.parse(catalogXML);
		    	  
		      } else {
		    	  HttpGet httpGet = new HttpGet(catalogUrl);
		    	  HttpResponse response = this.client.execute(httpGet, ManageCookie.createHttpContext(activity));
		    	  InputStream is = response.getEntity().getContent();
		    	  // Parsing before creating the file means a malformed response throws
		    	  // SAXException and leaves no cached copy behind.
		    	  doc = db.parse(is);
		    	  
		    	  // Creiamo Directory dove salvare il catalogo
			       File folder = this.utils.getCatalogPath(catalogId);
			       
			       // Creiamo tutta la direcory
			       if(!folder.isDirectory()) {
			    	   // The mkdirs result is not checked; if the folder can't be created, the
			    	   // FileOutputStream below throws IOException.
			    	   folder.mkdirs();

			       }
			       
			       // File Stream per copia
			       FileOutputStream fstream = new FileOutputStream(catalogXML);
			       // printDocument writes the parsed DOM, so the cache is a reserialised copy
			       // rather than the exact bytes received.
			       this.utils.printDocument(doc, fstream);
			       
			       // Chiudiamo subito la copia stream
			       fstream.close();
		       }
		       
		      // Leggiamo i dati del catalogo
		      Element docEl = doc.getDocumentElement();
		      
		      // DOM getAttribute returns "" for a missing attribute, so the usual fallback is the
		      // empty-string check, giving type "0".
		      String catalogType = docEl.getAttribute("type");
		      if (catalogType==null||"".equals(catalogType)) {
				catalogType="0";
			}
		      
		      // name, pagesCount, urlskinzip and urlxmldbzip are required; a missing or empty
		      // element throws NullPointerException before the Catalog exists, so null is
		      // returned.
		      String name = docEl.getElementsByTagName("name")
		      							.item(0)
		      							.getFirstChild()
		      							.getNodeValue();
		      
		      String pagesCount = docEl.getElementsByTagName("pagesCount")
		      							 .item(0)
		      							 .getFirstChild()
		      							 .getNodeValue();
		      
		      String urlskinzip = docEl.getElementsByTagName("urlskinzip")
		      							.item(0)
		      							.getFirstChild()
		      							.getNodeValue();
		      
		      String urlxmldbzip = docEl.getElementsByTagName("urlxmldbzip")
		      							.item(0)
		      							.getFirstChild()
		      							.getNodeValue();
		      
		     
		      String cover = null; 
			      if(docEl.getElementsByTagName("cover").item(0) != null){
			    	  if(docEl.getElementsByTagName("cover")
								  .item(0)
								  .getFirstChild() != null){
			      cover = docEl.getElementsByTagName("cover")
								  .item(0)
								  .getFirstChild()
								  .getNodeValue();}
			      }
			  
			  String coverUrl = null; 
			  	// getElementsByTagName searches all descendants in document order, so this is the
			  	// first url element anywhere in the document, not only a direct child of the root.
			  	if(docEl.getElementsByTagName("url").item(0) != null){
			  		if(docEl.getElementsByTagName("url").item(0).getFirstChild() != null){
			  			coverUrl = docEl.getElementsByTagName("url").item(0).getFirstChild().getNodeValue();
		      		}
			  	}
 			
		     String urlgeneralresourceszip = null; 
		     	// Optional, but an element that is present and empty throws NullPointerException
		     	// on getFirstChild.
		     	if(docEl.getElementsByTagName("urlgeneralresourceszip") != null && docEl.getElementsByTagName("urlgeneralresourceszip").getLength() != 0){
		      		urlgeneralresourceszip = docEl.getElementsByTagName("urlgeneralresourceszip").item(0).getFirstChild().getNodeValue();
		     }
		      
		      String urltemplateszip = null; 
		     if(docEl.getElementsByTagName("urltemplateszip") != null && docEl.getElementsByTagName("urltemplateszip").getLength() != 0){
			      urltemplateszip = docEl.getElementsByTagName("urltemplateszip").item(0).getFirstChild().getNodeValue();
			     }
		      // Leggiamo gli indici e li salviamo
		     	Map<String, String> indexPagesName = new HashMap<String, String>();
		      List<WidgetCategoryDetail> widgetsCategories = new ArrayList<WidgetCategoryDetail>();	      
		      List<String> pageIdIndex = new ArrayList<String>();	
			      // The whole index section is optional; without it no page is marked as index and
			      // no page gets a title.
			      if(docEl.getElementsByTagName("indexes").item(0) != null){
			      Element pageIndexes = (Element)docEl.getElementsByTagName("indexes").item(0);
			      Element pagesList = (Element)pageIndexes
			    		  						.getElementsByTagName("pageindex")
			    		  						.item(0);
			      
			      // pages is null when pageindex is missing, and the check below tests pagesList
			      // first so pages.getLength is never reached in that case.
			      NodeList pages = pagesList == null ? null : pagesList.getElementsByTagName("page");

			      if(pagesList != null && pages.getLength() > 0) {
			    	  
			    	  for(int i = 0 ; i < pages.getLength();i++) {
			    		  
			    		  Element page = (Element)pages.item(i);
			    		  
			    		  String pageName = page.getAttribute("name");
			    		  String pageId = page.getAttribute("pid");
			    		  // Maps pid to display name; a repeated pid keeps the last name but
			    		  // appears twice in pageIdIndex.
			    		  indexPagesName.put(pageId, pageName);
			    		  
			    		  pageIdIndex.add(pageId);
			    	  }
			      }
			      
			      // Leggiamo widgets index
			      
			      Element widgetsIndex = (Element)pageIndexes
			    		  						.getElementsByTagName("detailindex")
			    		  						.item(0);
			      
			      // detailindex is optional; each category under it may hold any number of detail
			      // entries.
			      NodeList categories = widgetsIndex == null ? null : widgetsIndex.getElementsByTagName("category");
	
			      if(categories != null && categories.getLength() > 0) {
			    	  
			    	  for(int i = 0 ; i < categories.getLength();i++) {
			    		  
			    		  Element category = (Element)categories.item(i);
			    		  String categoryId = category.getAttribute("id");
			    		  String categoryName = category.getAttribute("name");
			    		  
			    		  // Carichiamo i widget 
			    		  
			    		  NodeList details = category.getElementsByTagName("detail");
			    		  
					      if(details != null && details.getLength() > 0) {
					    	  
					    	  for(int j = 0 ; j < details.getLength();j++) {
					    		  
					    		  Element detail = (Element)details.item(j);
					    		  String widgetId = detail.getAttribute("id");
					    		  String widgetName = detail.getAttribute("title");
					    		  // Every detail needs a page child; without one getAttribute is
					    		  // called on null and the whole catalog parse stops.
					    		  Element page = (Element)detail.getElementsByTagName("page").item(0);
					    		  String pageId = page.getAttribute("id");
					    		  
					    		  WidgetCategoryDetail idName = new WidgetCategoryDetail(
					    				  widgetId, 
					    				  widgetName, 
					    				  pageId,
					    				  categoryId,
					    				  categoryName
					    				  );
					    		  
					    		  widgetsCategories.add(idName);
					    	  }
					      }
			    	  }
			      }
			      }
			      // Creiamo oggetto Catalog con dati
			      catalog = new Catalog();
			      // The Catalog is already assigned to the return variable, so any failure from
			      // here on returns it with whatever fields and pages were filled so far.
			      catalog.setCatalogId(catalogId);	
			      catalog.setWidgetsCategories(widgetsCategories);
			      // A type attribute that isn't a number throws here, leaving a Catalog with only
			      // its id and widget categories set.
			      catalog.setCatalogType(Integer.parseInt(catalogType));
			      catalog.setCatalogName(name);
			      catalog.setPagesCount(Integer.parseInt(pagesCount));
			      catalog.setUrlSkin(urlskinzip);
			      catalog.setUrlDb(urlxmldbzip);
			      catalog.setUrlTemplates(urltemplateszip);
			      catalog.setUrlCover(coverUrl);
			      catalog.setUrlGeneralResourcesZip(urlgeneralresourceszip);
			      catalog.setCatalogCover(cover);
			      
			      
			      // Leggiamo dati pagine e creiamo oggetti Page per il catalog
			      Element pages = (Element)docEl.getElementsByTagName("pages").item(0);
			      // The pages element is required; page elements are collected in document order,
			      // which is the order pages are added and later downloaded.
			      NodeList pagesList = pages.getElementsByTagName("page");
			      if(pagesList != null && pagesList.getLength() > 0) {
			    	  
			    	  for(int i = 0 ; i < pagesList.getLength();i++) {
			    		  
			    		  Element page = (Element)pagesList.item(i);
			    		  String id = page.getAttribute("id");
			    		  String type = page.getAttribute("type");
			    		  if (type==null||"".equals(type)) {
							type="0";
						}
			    		  String progressive = page.getAttribute("progressive");
			    		  String number = page.getAttribute("number");
			    		  String urlpagezip = page.getElementsByTagName("urlpagezip").item(0).getFirstChild().getNodeValue();
			    		  
			    		  Page aPage = new Page();
			    		  aPage.setPageId(id);
			    		  // Pages missing from the index get a null title.
			    		  aPage.setTitle(indexPagesName.get(id));
			    		  aPage.setIndex(pageIdIndex.contains(id)); // we store in this boolean if this page is an Index page
			    		  aPage.setPageType(Integer.parseInt(type));
			    		  aPage.setPageNumber(Integer.parseInt(number));
			    		  aPage.setPageProgressive(Integer.parseInt(progressive));
			    		  aPage.setUrlpagezip(urlpagezip);

			    		  	//Si aggiungono le differenze tra pagina immagine e pdf
			    		  if (type!=null&&aPage.getPageType().intValue()==0) {
				    		  String imageName = page.getElementsByTagName("image")
				    		  						 .item(0)
				    		  						 .getFirstChild()
				    		  						 .getNodeValue();
				    		  Element imageElement = (Element)page.getElementsByTagName("image").item(0);
				    		  String imageWidth = imageElement.getAttribute("width");
				    		  String imageHeight = imageElement.getAttribute("height");
				    		  
				    		  aPage.setImagePath(imageName);
				    		  aPage.setImageHeight(Integer.parseInt(imageHeight));
				    		  aPage.setImageWidth(Integer.parseInt(imageWidth));
			    		  } else {
			    			  String pdfName = page.getElementsByTagName("pdf")
				    		  						 .item(0)
				    		  						 .getFirstChild()
				    		  						 .getNodeValue();
				    		  Element pdfElement = (Element)page.getElementsByTagName("pdf").item(0);
				    		  String imageWidth = pdfElement.getAttribute("width");
				    		  String imageHeight = pdfElement.getAttribute("height");
				    		  aPage.setPdfPath(pdfName);
				    		  aPage.setPdfHeight(Integer.parseInt(imageHeight));
				    		  aPage.setPdfWidth(Integer.parseInt(imageWidth));
				    		  
			    		  }
			    		  
			    		  // PLACEHOLDERS
			    		  
			    		  Element placeholders = (Element)page
			    		  						.getElementsByTagName("placeholders")
			    		  						.item(0);
			    		  
			    		  // placeholders is optional; each placeholder needs numeric x, y, width
			    		  // and height children or the parse stops.
			    		  if(placeholders != null) {
			    			  
					    	  NodeList placeholdersList = placeholders.getElementsByTagName("placeholder");
							  
					    	  if(placeholdersList != null && placeholdersList.getLength() > 0) {
					    		  
						    	  for(int j = 0 ; j < placeholdersList.getLength();j++) {
						    		  
						    		  Element placeholder = (Element)placeholdersList.item(j);
						    		  
						    		  String did = placeholder.getAttribute("did");
						    		  String placeholderType = placeholder.getAttribute("type");
						    		  String x = placeholder.getElementsByTagName("x").item(0).getFirstChild().getNodeValue();
						    		  String y = placeholder.getElementsByTagName("y").item(0).getFirstChild().getNodeValue();
						    		  String width = placeholder.getElementsByTagName("width").item(0).getFirstChild().getNodeValue();
						    		  String height = placeholder.getElementsByTagName("height").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String link=null;
						    		  // These children are optional, but one that is present and
						    		  // empty throws NullPointerException; only bordercolor also
						    		  // checks for a child node first.
						    		  if(placeholder.getElementsByTagName("link")!=null && placeholder.getElementsByTagName("link").getLength()>0)
						    			  	link= placeholder.getElementsByTagName("link").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String linktopid=null;
						    		  if(placeholder.getElementsByTagName("linktopid")!=null && placeholder.getElementsByTagName("linktopid").getLength()>0)
						    			  	linktopid= placeholder.getElementsByTagName("linktopid").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String image=null;
						    		  if(placeholder.getElementsByTagName("image")!=null && placeholder.getElementsByTagName("image").getLength()>0)
						    			  	image= placeholder.getElementsByTagName("image").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String linkwidth=null;
						    		  if(placeholder.getElementsByTagName("linkwidth")!=null && placeholder.getElementsByTagName("linkwidth").getLength()>0)
						    			  	linkwidth= placeholder.getElementsByTagName("linkwidth").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String linkheight=null;
						    		  if(placeholder.getElementsByTagName("linkheight")!=null && placeholder.getElementsByTagName("linkheight").getLength()>0)
						    			  linkheight= placeholder.getElementsByTagName("linkheight").item(0).getFirstChild().getNodeValue();
						    		  
						    		  
						    		  String bordercolor=null;
						    		  if(placeholder.getElementsByTagName("bordercolor")!=null && placeholder.getElementsByTagName("bordercolor").getLength()>0 && placeholder.getElementsByTagName("bordercolor").item(0).getChildNodes().getLength()>0)
						    			  bordercolor= placeholder.getElementsByTagName("bordercolor").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String title=null;
						    		  if(placeholder.getElementsByTagName("title")!=null && placeholder.getElementsByTagName("title").getLength()>0)
						    			  title= placeholder.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();
						    		  
						    		  
						    		  Placeholder aPlaceholder = new Placeholder();
						    		  
						    		  // A missing did attribute comes back as "" and is stored as
						    		  // -1; a non-numeric one throws NumberFormatException.
						    		  if(did.isEmpty()){
						    			  aPlaceholder.setPlaceholderId(-1);
						    		  }else{
						    			  aPlaceholder.setPlaceholderId(Integer.parseInt(did));
						    		  }
						    		  aPlaceholder.setType(placeholderType);
						    		  aPlaceholder.setPosition(new Point(Integer.parseInt(x), Integer.parseInt(y)));
						    		  aPlaceholder.setWidth(Integer.parseInt(width));
						    		  aPlaceholder.setHeight(Integer.parseInt(height));
						    		  aPlaceholder.setLink(link);	
						    		  if(linktopid!=null){
						    			  aPlaceholder.setLinkTo(Integer.parseInt(linktopid));
						    		  }
						    		  if(image!=null){
						    			  aPlaceholder.setImagePath(image);
						    		  }
						    		  
						    		   if(linkwidth!=null){
						    			   aPlaceholder.setFrameWidth(Integer.parseInt(linkwidth));
						    		   }else{
						    			   // Frame sizes are set to null explicitly when absent,
						    			   // distinguishing "no size" from 0.
						    			   aPlaceholder.setFrameWidth(null);
						    		   }
						    		   if(linkheight!=null){
						    			   aPlaceholder.setFrameHeight(Integer.parseInt(linkheight));
						    		   }else{
						    			   aPlaceholder.setFrameHeight(null);
						    		   }
						    		   if(bordercolor!=null){
						    			   aPlaceholder.setBorderColor(bordercolor);
						    		   }
						    		   if(title!=null){
						    			   aPlaceholder.setTitle(title);
						    		   }
						    		  
						    		  aPage.getPlaceholders().add(aPlaceholder);
						    	  }
					    	  } 
			    		  }
			    		  
			    		  // CAROSELLE
			    		  
			    		  Element widgets = (Element)page
			    		  						.getElementsByTagName("widgets")
			    		  						.item(0);
			    		  
			    		  // widgets is optional; each widget follows the same required x, y, width
			    		  // and height rule as placeholders.
			    		  if(widgets != null) {
			    			  
					    	  NodeList widgetsList = widgets.getElementsByTagName("widget");
							  
					    	  if(widgetsList != null && widgetsList.getLength() > 0) {
					    		  
						    	  for(int j = 0 ; j < widgetsList.getLength();j++) {
						    		  
						    		  Element widget = (Element)widgetsList.item(j);
						    		  String act_x = null;
						    		  String act_y = null;
						    		  String act_image= null;
						    		  
						    		  Element activator = (Element)widget
								    		  						.getElementsByTagName("activator")
								    		  						.item(0);
						    		  
						    		  // activator and each of its image, x and y children are
						    		  // optional; the list length is checked before reading each
						    		  // node's text.
						    		  if(activator!= null){
							    		  NodeList node_act_icon = activator.getElementsByTagName("image");
							    		  NodeList node_act_x = activator.getElementsByTagName("x");
							    		  NodeList node_act_y = activator.getElementsByTagName("y");
							    		  Element nodo_ico = (Element)node_act_icon.item(0);
							  			  Element nodo_x = (Element)node_act_x.item(0);
							  			  Element nodo_y = (Element)node_act_y.item(0);
							  			  
							  			  if(activator.getElementsByTagName("image")!= null && activator.getElementsByTagName("image").getLength()>0){
							  				act_image = nodo_ico.getFirstChild().getNodeValue();
							  			  }
							  			  if(activator.getElementsByTagName("x")!= null && activator.getElementsByTagName("x").getLength()>0){
							  				act_x = nodo_x.getFirstChild().getNodeValue(); 
							  			  }
							  			  if(activator.getElementsByTagName("y")!= null && activator.getElementsByTagName("y").getLength()>0){
							  				act_y = nodo_y.getFirstChild().getNodeValue(); 
							  			  }
							  			  

						    		  }
						    		  Element gallery = (Element)widget
				    		  						.getElementsByTagName("gallery")
				    		  						.item(0);
						    		  // Stays null without a gallery; an empty gallery yields an
						    		  // empty vector, which is not attached below.
						    		  Vector <String> wGallery = null;
						    		  if(gallery!=null){
						    			  wGallery = new Vector<String>();
						    			  NodeList imageGallery = gallery.getElementsByTagName("image");
						    			  for(int z = 0; z < imageGallery.getLength(); z++){
						    				  wGallery.add(imageGallery.item(z).getFirstChild().getNodeValue());
						    			  }
						    		  }
						    		  
						    		  String did = widget.getAttribute("did");
						    		  String widgetType = widget.getAttribute("type");
						    		  // getElementsByTagName searches all descendants, so when an
						    		  // activator with its own x comes before the widget's x in
						    		  // the document, this reads the activator's value; the same
						    		  // applies to y, width and height.
						    		  String x = widget.getElementsByTagName("x").item(0).getFirstChild().getNodeValue();
						    		  String y = widget.getElementsByTagName("y").item(0).getFirstChild().getNodeValue();
						    		  String width = widget.getElementsByTagName("width").item(0).getFirstChild().getNodeValue();
						    		  String height = widget.getElementsByTagName("height").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String imagepath=null;
						    		  // Likewise takes the first image descendant, which can be
						    		  // the activator's or a gallery's image when one of those
						    		  // comes first.
						    		  if(widget.getElementsByTagName("image")!=null && widget.getElementsByTagName("image").getLength()>0)
					    			  	imagepath= widget.getElementsByTagName("image").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String backgroundcolor=null;
						    		  // Present but empty backgroundcolor, bordercolor, texthtml,
						    		  // startvideowidget and resizerule elements are tolerated and
						    		  // leave the value null.
						    		  if(widget.getElementsByTagName("backgroundcolor")!=null && widget.getElementsByTagName("backgroundcolor").getLength()>0)
						    			  if(widget.getElementsByTagName("backgroundcolor").item(0).getFirstChild()!= null){
						    				  	backgroundcolor= widget.getElementsByTagName("backgroundcolor").item(0).getFirstChild().getNodeValue();
						    			  }
						    		  
						    		  String bordercolor=null;
						    		  if(widget.getElementsByTagName("bordercolor")!=null && widget.getElementsByTagName("bordercolor").getLength()>0)
						    			  if(widget.getElementsByTagName("bordercolor").item(0).getFirstChild()!=null){
						    				  bordercolor= widget.getElementsByTagName("bordercolor").item(0).getFirstChild().getNodeValue();
						    			  }
						    		  
						    		  String texthtml=null;
						    		  if(widget.getElementsByTagName("texthtml")!=null && widget.getElementsByTagName("texthtml").getLength()>0)
						    			  if(widget.getElementsByTagName("texthtml").item(0).getFirstChild()!=null){
						    				  texthtml= widget.getElementsByTagName("texthtml").item(0).getFirstChild().getNodeValue();
						    			  }
						    			  
						    		  String title=null;
						    		  if(widget.getElementsByTagName("title")!=null && widget.getElementsByTagName("title").getLength()>0)
						    			  title= widget.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String videoweb=null;
						    		  if(widget.getElementsByTagName("videoweb")!=null && widget.getElementsByTagName("videoweb").getLength()>0)
						    			  videoweb= widget.getElementsByTagName("videoweb").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String videolocal=null;
						    		  if(widget.getElementsByTagName("videolocal")!=null && widget.getElementsByTagName("videolocal").getLength()>0)
						    			  videolocal= widget.getElementsByTagName("videolocal").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String videocover=null;
						    		  if(widget.getElementsByTagName("videocover")!=null && widget.getElementsByTagName("videocover").getLength()>0)
						    			  videocover= widget.getElementsByTagName("videocover").item(0).getFirstChild().getNodeValue();
						    		  
						    		  String videostream=null;
						    		  if(widget.getElementsByTagName("videostream")!=null && widget.getElementsByTagName("videostream").getLength()>0)
						    			  videostream= widget.getElementsByTagName("videostream").item(0).getFirstChild().getNodeValue();
						    		  
						    		   String startvideo=null;
						    		  if(widget.getElementsByTagName("startvideowidget")!=null &&  widget.getElementsByTagName("startvideowidget").getLength()>0)
						    			  if(widget.getElementsByTagName("startvideowidget").item(0).getFirstChild()!=null){
						    				  startvideo= widget.getElementsByTagName("startvideowidget").item(0).getFirstChild().getNodeValue();
						    			  }
						    			  
						    		  String resizerule=null;
						    		  if(widget.getElementsByTagName("resizerule")!=null && widget.getElementsByTagName("resizerule").getLength()>0)
						    			  if(widget.getElementsByTagName("resizerule").item(0).getFirstChild()!=null){
						    				  resizerule= widget.getElementsByTagName("resizerule").item(0).getFirstChild().getNodeValue();
						    			  }
						    		  
						    		  
						    		  // Any text other than exactly "false" turns paging on, so
						    		  // "0" gives true; a missing element leaves it false.
						    		  boolean paged=false;
						    		  if(widget.getElementsByTagName("paged")!=null && widget.getElementsByTagName("paged").getLength()>0)
						    			  if(!"false".equals(widget.getElementsByTagName("paged").item(0).getFirstChild().getNodeValue())){
						    				  paged=true;
						    			  }else{
						    				paged=false;  
						    			  }
						    		  
						    		  
						    		
						    		  Widgets aWidget = new Widgets();
						    		  
						    		  // Same empty-did rule as placeholders: missing gives -1.
						    		  if(did.isEmpty()){
						    			  aWidget.setWidgetId(-1);
						    		  }else{
						    			  aWidget.setWidgetId(Integer.parseInt(did));
						    		  }
						    		  
						    		  aWidget.setType(widgetType);
						    		  aWidget.setPosition(new Point(Integer.parseInt(x), Integer.parseInt(y)));
						    		  aWidget.setWidth(Integer.parseInt(width));
						    		  aWidget.setHeight(Integer.parseInt(height));
						    		  
						    		  if(imagepath!=null){
						    			  aWidget.setImagePath(imagepath);
						    		  }
						    		  
						    		  if(texthtml!=null){
						    			  aWidget.setTextHtml(texthtml);
						    		  }
						    		  
						    		  if(bordercolor!=null){
						    			  aWidget.setBorderColor(bordercolor);
						    		  }
						    		  
						    		  if(backgroundcolor!=null){
						    			  aWidget.setBackgroundColor(backgroundcolor);
						    		  }
						    		  
						    		  if(title!=null){
						    			  aWidget.setTitle(title);
						    		  }
						    		  
						    		  if(videoweb!=null){
						    			  aWidget.setVideoWeb(videoweb);
						    		  }
						    		  
						    		  if(videolocal!=null){
						    			  aWidget.setVideoLocal(videolocal);
						    		  }
						    		  
						    		  if(videocover!=null){
						    			  aWidget.setVideoCover(videocover);
						    		  }
						    		  
						    		  if(videostream!=null){
						    			  aWidget.setVideoStream(videostream);
						    		  }
						    		  
						    		  if(startvideo!=null){
						    			  aWidget.setStartVideo(startvideo);
						    		  }
						    		  
						    		  if(resizerule!=null){
						    			  aWidget.setResizeRule(resizerule);
						    		  }
						    		  if(act_x!= null){aWidget.setActX(act_x);}
						    		  if(act_y!=null){aWidget.setActY(act_y);}
						    		  if(act_image != null){aWidget.setActImage(act_image);}
						    		  
						    		  // The gallery is attached only when it holds at least one
						    		  // image.
						    		  if(wGallery!=null && !wGallery.isEmpty()){
						    			  aWidget.addWGalleryPath(wGallery);
						    		  }
						    		  
						    		  aWidget.setPaged(paged);
						    		  
						    		  aPage.getWidgets().add(aWidget);	  
						    	  }
					    	  }
			    		  }
			      
			    		  // Pages are appended one at a time, so a failure later in the loop still
			    		  // leaves earlier pages in the returned catalog.
			    		  catalog.getPages().add(aPage);	      
			    	  }
			      } 		 
		   } catch (MalformedURLException e) {
		      e.printStackTrace();
		   } catch (IOException e) {
		      e.printStackTrace();
		   } catch (ParserConfigurationException e1) {
		      e1.printStackTrace();
		   } catch (SAXException e2) {
		      // Only XML parse errors notify the receiver; other failures just log, and the caller
		      // sees null or a partial catalog.
		      if (reciever!=null) {
		    	  reciever.send(-1, null);
		      }
		      e2.printStackTrace();
		   } catch (Exception e){
			   e.printStackTrace();
		   }

	   return catalog;
	}

	/**
	 * Saves the cover into the catalog's HD images folder under the URL's last segment, then
	 * writes TH and LD JPEG copies named cover.jpg. The HD folder is not created here, so it must
	 * already exist. All errors are logged and leave no signal to the caller.
	 */
	public void downloadCoverPage(Catalog catalog, String url) {
		try { 
			// For ".../covers/c_5.jpg" the saved file is "c_5.jpg"; a query string stays part of
			// the name.
			String name = url.split("/")[url.split("/").length-1];
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = this.client.execute(httpGet, ManageCookie.createHttpContext(activity));
			InputStream inputStream = response.getEntity().getContent();
			File path = new File(this.utils.getCatalogImagesHdPath(catalog) + File.separator + name);
		    
			FileOutputStream fileOutput = new FileOutputStream( path );
		    byte[] buffer = new byte[1024];
		    int bufferLength = 0;
	
		    while ( (bufferLength = inputStream.read( buffer )) > 0 ) {
		          fileOutput.write( buffer, 0, bufferLength );
		    }
		   
		   	fileOutput.close();
			// thePage may be null because isCover makes processImageFile use "cover.jpg" instead
			// of the page's image name.
			processImageFile(catalog, null, path.getAbsolutePath(), true);

		} catch (Exception e) {
			Log.e("DownloadHelper", "downloadCoverPage error", e);
		}
	}
	
	/**
	 * Downloads the archive into the catalog folder, unzips it, deletes it, then runs every query
	 * element of database.xml in document order against the catalog's database. Returns true only
	 * if every step succeeds; queries already executed before a failure are kept.
	 */
	public boolean downloadDB(String url, Catalog catalog) {
		
		try { 
			String name = url.split("/")[url.split("/").length-1];
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = this.client.execute(httpGet, ManageCookie.createHttpContext(activity));
			InputStream inputStream = response.getEntity().getContent();
			
			// Creazione del file di cache
			File path = this.utils.getCatalogPath(catalog);
			File file = new File(path, name);
			// Output stream
		    FileOutputStream fileOutput = new FileOutputStream( file );
		    byte[] buffer = new byte[1024];
		    int bufferLength = 0;
	
		    while ( (bufferLength = inputStream.read( buffer )) > 0 ) {
		    	fileOutput.write( buffer, 0, bufferLength );
		    }
		    
		    fileOutput.close();
		    // Extracts into the catalog folder; database.xml is expected to arrive from this
		    // archive.
		    this.utils.unzip(path.getAbsolutePath(), name);
		    
		    // The archive is removed only after a successful unzip; if unzip throws, it stays on
		    // disk.
		    file.delete();
		    
		    // Operazione sul file
		    File database = new File(this.utils.getCatalogPath(catalog)
		    		+ File.separator + "database.xml");
		    
		    // Parsing XML
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();

		    Document doc = db.parse(database);
		    Element docEl = doc.getDocumentElement();
		    
		    NodeList queries = docEl.getElementsByTagName("query");
		    
		    // A fresh adapter per call, opened for this catalog and closed in the finally block.
		    dbHelper = new DatabaseAdapter(this.activity);
		    dbHelper.openDataBase(catalog);
		    
		    try {
		    for (int j = 0; j < queries.getLength();j++) {
		    	
	    		Element query = (Element)queries.item(j);
	    		
	    		// getTextContent joins all text inside the query element, so the SQL may span
	    		// several text nodes.
	    		String sql = query.getTextContent();
	    		
	    		// Drop the search table before it is created again
	    		if(sql.contains("CREATE VIRTUAL TABLE search")){
	    			// CREATE VIRTUAL TABLE without IF NOT EXISTS fails when the table is already
	    			// there, so running downloadDB twice on the same database would stop at that
	    			// query without this drop.
	    			dbHelper.createRowWithSQL("DROP TABLE IF EXISTS search");
	    		}
	    		dbHelper.createRowWithSQL(sql);
		    }
		    } finally {
		 // Runs even when a query throws; that exception then reaches the outer catches and the
		 // method returns false.
		 dbHelper.close();
		    }
		 
		 return true;
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return false;
	}	
	
	// Same as download(String url, File path), but also unzips and deletes the archive.
	protected boolean downloadZip(String url, File path) {
		
		try { 
			// The archive keeps the URL's last segment as its name inside path, which must already
			// exist.
			String name = url.split("/")[url.split("/").length-1];
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = this.client.execute(httpGet, ManageCookie.createHttpContext(activity));
			InputStream inputStream = response.getEntity().getContent();
	
			File file = new File(path, name);
			FileOutputStream fileOutput = new FileOutputStream( file );
			
			byte[] buffer = new byte[1024];
		    int bufferLength = 0;
		    
	
			while ( (bufferLength = inputStream.read( buffer )) > 0 ) {
		          fileOutput.write( buffer, 0, bufferLength );
			}
			fileOutput.close();
			// Extracts into path itself; the archive is deleted only when unzip returns normally.
			this.utils.unzip(path.getAbsolutePath(), name);
			file.delete();
			return true;
		}
	
		catch (MalformedURLException e) {
	
			e.printStackTrace();
		} catch (IOException e) {
	
			e.printStackTrace();
		} catch (Exception e){
	
			e.printStackTrace();
		}
	
		return false;
	}
	
	/**
	 * Saves the resource under its URL's last segment inside path without unpacking it; returns
	 * false on any failure, possibly leaving a partly written file.
	 */
	protected boolean download(String url, File path) {
		
		try { 
			// For ".../files/a.zip?x=1" the name becomes "a.zip?x=1".
			String name = url.split("/")[url.split("/").length-1];
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = this.client.execute(httpGet, ManageCookie.createHttpContext(activity));
			InputStream inputStream = response.getEntity().getContent();
	
			File file = new File(path, name);
			FileOutputStream fileOutput = new FileOutputStream( file );
				
			byte[] buffer = new byte[1024];
		    int bufferLength = 0;
		    
	
			while ( (bufferLength = inputStream.read( buffer )) > 0 ) {
		          fileOutput.write( buffer, 0, bufferLength );
		    }
		   
		    fileOutput.close();
			return true;
			
		} catch (MalformedURLException e) {
	
			e.printStackTrace();
		} catch (IOException e) {
	
			e.printStackTrace();
		} catch (Exception e){
	
			e.printStackTrace();
		}
	
		return false;
	}
	
	/**
	 * Downloads a page archive into pages/page_N, unpacks it and removes it, then publishes the
	 * page's main file: images go to the HD folder plus TH and LD copies, pdfs go to the pdfs
	 * folder plus a thumbnail. Other page types are only unpacked. Errors are logged only, so the
	 * caller cannot tell a failed page from a finished one.
	 */
	public void downloadPage(Catalog catalog, 
								Page thePage) { 
				
		try {
			
			Log.d("DownloadHelper", "Downloading page " + thePage + " into:" + utils.getCatalogPagesPath(catalog));
			
			// Creare directory per le pagine
			File pagesPath = this.utils.getCatalogPagesPath(catalog);
			
			// Creiamo path di cui parliamo
			File pagePath = new File(pagesPath.getAbsolutePath() + File.separator + 
									 "page_" + thePage.getPageNumber());

			// Crea la directory
			if(!pagePath.exists()) {
				// The folder is named after the page number, so two pages with the same number
				// share a folder.
				pagePath.mkdirs();
			}
			
			String name = thePage.getUrlpagezip().split("/")[thePage.getUrlpagezip().split("/").length-1];
			
			HttpGet httpGet = new HttpGet(thePage.getUrlpagezip());
			
			HttpResponse response = this.client.execute(httpGet, ManageCookie.createHttpContext(activity));
			
			InputStream inputStream = response.getEntity().getContent();

			File file = new File(pagePath, name);
	
		    FileOutputStream fileOutput = new FileOutputStream( file );
		    // The finally block closes both streams even when a read or write fails mid-transfer.
		    try {
		    byte[] buffer = new byte[1024];
		    int bufferLength = 0;
	
		    while ( (bufferLength = inputStream.read( buffer )) > 0 ) {
		          fileOutput.write( buffer, 0, bufferLength );
		    }
		   
		    } finally {
		    fileOutput.close();
		    inputStream.close();
		    }
		   
				    // The extracted files must include the name recorded in the catalog XML for
				    // the steps below to do anything.
				    this.utils.unzip(pagePath.getAbsolutePath(), name);
		    
		       file.delete();
		       
		       // Type 0 pages publish their image, type 1 pages their pdf.
		       if(thePage.getPageType().intValue()==0){

		    	   String pageName = thePage.getImagePath();
		    
			       // pathInside rejects a name such as "../x.jpg" that resolves outside the page
			       // folder; the IOException it throws is logged by the catch below and the page
			       // is skipped.
			       File filePath = new File(pathInside(pagePath, pagePath.getAbsoluteFile()+File.separator+pageName));
			      
			       // If the archive didn't contain the expected image, nothing is copied and no
			       // error is reported.
			       if (filePath.exists()) {
	
			    	   File imagesHdPath = this.utils.getCatalogImagesHdPath(catalog);
			    	   String copyPath = pathInside(imagesHdPath, imagesHdPath.getAbsolutePath()+
						          File.separator+
						          pageName);
					
					   // Derived copies are made only when the copy succeeded.
					   if (this.utils.copyfile(filePath.getAbsolutePath(), copyPath)) {
						   processImageFile(catalog, thePage, copyPath, false);
					   }
			       }
				} else if (thePage.getPageType().intValue()==1) {
					
					// Save the pdf file in the final destination
					
					String pageName = thePage.getPdfPath();
					
					// Same containment check and copy as the image branch, targeting the pdfs
					// folder.
					File filePath = new File(pathInside(pagePath, pagePath.getAbsoluteFile()+File.separator+pageName));
					
					if (filePath.exists()) {
						
						File pdfsPath = this.utils.getCatalogPdfsPath(catalog);
						String copyPath = pathInside(pdfsPath, pdfsPath.getAbsolutePath()+File.separator+pageName);
						if (this.utils.copyfile(filePath.getAbsolutePath(), copyPath)) {
							processPdfFile(catalog, thePage, copyPath);
						}
						
					}
				}
		}
		
		catch (MalformedURLException e) {
	
			e.printStackTrace();
		} catch (IOException e) {
	
			e.printStackTrace();
		} catch (Exception e){
	
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads pages one after another on the calling thread; always returns true because
	 * downloadPage swallows its own errors.
	 */
	public boolean downloadPages(Catalog catalog) {
		
    	// Download pagine
		for(Page thePage: catalog.getPages()) {
	
			// Scarichiamo la pagina col metodo generico DL
			downloadPage(catalog, thePage);
		}
		
		Log.d("DownloadHelper", "Download pages completed:"+this.utils.getCatalogPagesPath(catalog));

		return true;
	}

	// Creates a JPEG thumbnail, 48px high, of the pdf page in the LD pdfs folder.
	private void processPdfFile(Catalog catalog, Page thePage, String copyPath) throws IOException {
		
		// The thumbnail goes into the LD pdfs folder under the pdf's name with its extension
		// swapped.
		File ldFolder = this.utils.getCatalogPdfsLdPath(catalog);
		
		String ldPathPdf = pathInside(ldFolder, ldFolder.getAbsolutePath() + File.separator + thePage.getPdfPath());
		// Drops the last four characters and appends ".jpg", so "p_3.pdf" becomes "p_3.jpg"; a
		// name shorter than four characters throws StringIndexOutOfBoundsException.
		String ldPathJPG = pathInside(ldFolder, ldPathPdf.substring(0, ldPathPdf.length()-4)+".jpg");
		
		int THUMBNAIL_HEIGHT = 48;
		// decodeFile returns null when the file can't be decoded, and getWidth then throws
		// NullPointerException, which downloadPage's catch logs.
		Bitmap imageBitmap = BitmapFactory.decodeFile(copyPath);
		
		Float width = (float)imageBitmap.getWidth();
		Float height = (float) imageBitmap.getHeight();
		Float ratio = width / height;
		// Width keeps the aspect ratio and is truncated: an 600x800 source has ratio 0.75 and
		// becomes 36x48.
		imageBitmap =  Bitmap.createScaledBitmap(imageBitmap, (int) (THUMBNAIL_HEIGHT * ratio) , THUMBNAIL_HEIGHT, false);
		
		// Save bitmap on disk
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100; the whole JPEG is built in memory before being written to disk.
		imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				
		// Output
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(ldPathJPG))) );
		
		// Save all data
		baos.writeTo(out);

		// Close output stream
		out.close();

	}
	
	// Saves JPEG copies (quality 80) of the image in the TH and LD folders.
	private void processImageFile(Catalog catalog, Page thePage, String copyPath, boolean isCover) throws IOException {
		
		// Covers are always written as cover.jpg; page images keep the name from the catalog XML.
		String filename;
		// thePage is read only in the non-cover branch, which is why downloadCoverPage can pass
		// null.
		if(isCover){
			filename =  "cover.jpg";
		}else{
			filename = thePage.getImagePath();
		}
			
		File thFolder = this.utils.getCatalogImagesThPath(catalog);
		File ldFolder = this.utils.getCatalogImagesLdPath(catalog);
		
		// pathInside keeps names from the catalog XML from resolving outside the TH and LD
		// folders.
		String thPathJPG = pathInside(thFolder, thFolder.getAbsolutePath() + File.separator + filename);
		String ldPathJPG = pathInside(ldFolder, ldFolder.getAbsolutePath() + File.separator + filename);
		
		// Create thumbnail from image
		
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// DEFAULT_MAX_SIZE is the shorter screen side and i two thirds of it: a 720x1280 display
		// gives 720 and 480.
		int DEFAULT_MAX_SIZE = display.getWidth() < display.getHeight() ? display.getWidth() : display.getHeight();
		int i = (int) (DEFAULT_MAX_SIZE / 1.5);
		// Lettura immagine
		Bitmap imageBitmapTH = BitmapFactory.decodeFile(copyPath);
		
		// Fill Output stream
		ByteArrayOutputStream baosTH = new ByteArrayOutputStream();
		
		// The decoded bitmap is re-encoded at quality 80 without scaling, so the TH and LD files
		// are full-size re-encodings of the copied image.
		imageBitmapTH.compress(Bitmap.CompressFormat.JPEG, 80, baosTH);
	
		// Output	
		DataOutputStream outTH = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(thPathJPG))));
	
		// Save all data
		baosTH.writeTo(outTH);
		// Close output stream
		outTH.close();
		// The first bitmap's pixels are released before the second decode, so only one full-size
		// bitmap is in memory at a time.
		imageBitmapTH.recycle();
		
		// Lettura immagine
		
		Bitmap imageBitmapLD = BitmapFactory.decodeFile(copyPath);
	
		// Fill Output stream
		ByteArrayOutputStream baosLD = new ByteArrayOutputStream();
		
		imageBitmapLD.compress(Bitmap.CompressFormat.JPEG, 80, baosLD);
		
		// Output	
		DataOutputStream outLD = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(ldPathJPG))) );
	
		// Save all data
		baosLD.writeTo(outLD);
	
		// Close output stream
		outLD.close();
		imageBitmapLD.recycle();
		
	}

	// Genera un'immagine landscape unendo due pagine.
	private void generateLandscapeImage(File srcFolder, File dstFolder, Page firstPage, Page secondPage, int index) throws IOException {
		
		// Display size is read only to compute pageWidth below.
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// The longer screen side, e.g. 1280 on a 720x1280 display.
		int pageWidth = display.getWidth() > display.getHeight() ? display.getWidth() : display.getHeight();
		
		File firstHd = new File(srcFolder.getAbsolutePath() + File.separator + firstPage.getImagePath());
		
		// With no second page, null is passed to mergeImages, producing an image from the first
		// page only.
		File secondHd = null;
		if(secondPage != null){
			secondHd = new File(srcFolder.getAbsolutePath() + File.separator + secondPage.getImagePath());
		}
		
		// Nothing is written when the first page's image is missing from srcFolder.
		if(firstHd.exists()) {

			// The result is written as "<index>.jpg" in dstFolder at JPEG quality 80.
			Bitmap merged = ImageUtils.mergeImages(firstHd, secondHd);
			// Inizializza stream output
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
			// Comprime bitmap
			merged.compress(Bitmap.CompressFormat.JPEG, 80, baos);
	
			// Creiamo file
			File file = new File(dstFolder, index+".jpg");
			
			// Output stream per scrittura file
			DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( file )));
		
			// Copia bytes
			baos.writeTo(out);
			
			// Arresta stream di output
			out.close();
			
			merged.recycle();
			
			// After recycle, garbage collection is requested twice; both calls end up in the same
			// runtime.
			System.gc();
            Runtime.getRuntime().gc();


		}
	}
	    
	/**
	 * Overwrites the flag the constructor sets to true.
	 */
	public void setSupportsHD(boolean supportsHD) {
		  
		  this.supportsHd = supportsHD;
		  
	}

	// Returns the given path if it lies within the base folder, otherwise throws an IOException.
	private static String pathInside(File base, String path) throws IOException {
		// The separator is appended so that a sibling folder sharing the prefix fails: with base
		// "/a/pages", "/a/pages2/x" is rejected, and the base itself is rejected as well.
		String basePath = base.getCanonicalPath() + File.separator;
		// Canonical paths resolve ".." and symbolic links before the comparison; the original,
		// uncanonicalised string is what gets returned.
		if (!new File(path).getCanonicalPath().startsWith(basePath)) {
			throw new IOException("File path outside of " + base.getAbsolutePath() + ": " + path);
		}
		return path;
	}
	
	

	/**
	 * Result of getCatalogs: the full category map plus the list of categories worth showing.
	 */
	public static class CatalogsList {
		
		/**
		 * Only categories holding at least one visible catalog, already sorted with the
		 * all-catalogs entry first.
		 */
		private List<Category> mCategories;
		
		/**
		 * Includes categories whose value is null because no visible catalog refers to them.
		 */
		private Map<Category, List<CatalogPlaceholder>> mCatalogsMap;

		
		public List<Category> getCategories() {
			
			return mCategories;
		}
		
		public void setCategories(List<Category> categories) {
			this.mCategories = categories;
		}
		
		public Map<Category, List<CatalogPlaceholder>> getCatalogsMap() {
			
			return mCatalogsMap;
			
		}
		
		public void setCatalogsMap(Map<Category, List<CatalogPlaceholder>> map) {
			
			this.mCatalogsMap=map;
		}
		
		/**
		 * Looks up id "-1" with an empty name; it finds the resource-named key only if Category
		 * equality ignores the name, and returns null when no visible catalog exists.
		 */
		public List<CatalogPlaceholder> getFullCatalogsList() {
				
			return mCatalogsMap.get(new Category("", "-1"));
		}

	}

	/**
	 * Builds a default client only to borrow its parameters and scheme registry, then returns a
	 * second client backed by ThreadSafeClientConnManager so the shared singleton's requests can
	 * run from several threads.
	 */
	public DefaultHttpClient getThreadSafeClient() {
		 
		  DefaultHttpClient client = new DefaultHttpClient();
		  ClientConnectionManager mgr = client.getConnectionManager();
		  HttpParams params = client.getParams();
		  // The first client is only a source of settings and is never returned or used for
		  // requests.
		  DefaultHttpClient clientSafe = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
		              mgr.getSchemeRegistry()), params);
		  
		  return clientSafe;
		 
		}
}
