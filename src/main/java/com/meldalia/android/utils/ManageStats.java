/*
 * Builds a tracking URL from a label chosen by the constructor's type code, then sends it or
 * buffers it. Each constructor stores context before calling getUrlStats, which needs both context
 * and param. When online, sendStats starts an UpdateStats task with the URL; when offline, it
 * saves the URL through Stats in the local database. When online, checkBuffer reads the buffered
 * URLs and passes them to SendBufferStats.
 */
package com.meldalia.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldalia.android.AsyncTasK.SendBufferStats;
import com.meldalia.android.AsyncTasK.UpdateStats;
import com.meldalia.android.R;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

public class ManageStats {
	
	private ManageStats manageStats;
	private Context context;
	private String param;
	private String url;
	
//STATS applicative
	public ManageStats(Context context, int type) {
		this.context = context;
		
		// Only type codes 0, 1 and 2 set a label here; any other value leaves param unset.
		switch(type){
		case 0:
			param = "First start";
			break;
		case 1:
			param = "App start";
			break;
		case 2:
			param = "App restart";
			break;
		}
		
		// The URL, including its random value, is built once here, so repeated sendStats calls
		// resend the identical URL.
		this.url = getUrlStats();
	}
	
//STATS annotations
	public ManageStats(Context context, int type, String catalog, String pageNumber) {
		this.context = context;
		
		switch (type) {		
		case 3:
			param = catalog + "/add favourite/" + "Page " + pageNumber;
			break;
		}
		
		this.url = getUrlStats();
	}
	
//STATS details
	public ManageStats(Context context, int type, String catalog, String pageNumber, String placeholderName) {
		this.context = context;
		
		switch (type) {		
		case 4:
			param = catalog + "/" + "Page " + pageNumber + "/" + "Detail " + placeholderName;
			break;
		case 7:
			// The space after "search/" is part of the label, so catalog "A", page "3" and term
			// "shoes" give "A/search/ shoes/Page 3".
			param = catalog + "/search/ " + placeholderName + "/" + "Page " + pageNumber;
			break;
		}
		
		this.url = getUrlStats();
	}
	
//STATS catalog
	public ManageStats(Context context, int type, String catalog) {
		this.context = context;
		
		switch (type) {		
		case 5:
			param = "download/" + catalog;
			break;
		case 6:
			param = catalog + "/open";
			break;
		}
		
		this.url = getUrlStats();
	}

	public void sendStats() {
		
//IF ONLINE		
		if(ConnectionManager.isOnline(context))
		{			
			UpdateStats updateStats = new UpdateStats(context, url);
			updateStats.startMyTask(updateStats);			
		}
//IF OFFLINE			
		else
		{
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			// The stored URL waits in the database until checkBuffer finds the device online.
			new Stats().addUrl(db, url);
			
			db.close();
			dbHelper.close();
		}
	}
	
	private String getRandom(){
		// nextInt(10000) gives a value from 0 to 9999.
		Integer  random = new Random().nextInt(10000);
		return random.toString();
	}
	
	private String getUrlStats(){
		
//GET SITEID
		String siteId = context.getResources().getString(R.string.siteId);
		
//GET RANDOM
		String random = getRandom();		

//GET PARAM AND ENCODE IT
		String urlAction = getParamEncoding(param);
		
		String baseUrl = context.getString(R.string.stats_url);
		// With siteId "5", label "App start" and random 42, the URL ends with
		// "idsite=5&rec=1&url=App+start&rand=42", since URLEncoder turns spaces into "+".
		String correctedUrl = baseUrl + "idsite=" + siteId + "&rec=1" + "&url=" + urlAction + "&rand=" + random;
		
		return correctedUrl;
	}
	
	private String getParamEncoding(String param){

		String paramEncoded = "";
		try {
			// On failure the label becomes an empty string.
			paramEncoded = URLEncoder.encode(param, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return paramEncoded;
	}
	
	public void checkBuffer(){
		
		if(ConnectionManager.isOnline(context))	{
		
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			Cursor c = new Stats().getStats(db);

			// A non-empty cursor goes to SendBufferStats without being closed here; only an empty
			// cursor is closed in this method.
			if (c.moveToFirst()) {
				SendBufferStats sendBufferStats = new SendBufferStats(context, c);
				sendBufferStats.startMyTask(sendBufferStats);
			} else {
				c.close();
			}
			
			db.close();
			dbHelper.close();
		}
	}	
}
