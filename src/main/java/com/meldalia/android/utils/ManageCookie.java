package com.meldalia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ManageCookie {

/**
 * Builds an HTTP context whose cookie store holds the "ctasroac" and "symfony" cookies saved in
 * default preferences. A missing preference yields an empty value and domain, and the cookie is
 * still added.
 */
public static HttpContext createHttpContext(Context context){
	
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	
	String value_security = prefs.getString("cookie_ctasroac_value","");
	String domain_security = prefs.getString("cookie_ctasroac_domain","");

    String value_symphony = prefs.getString("cookie_symfony_value","");
    String domain_symphony = prefs.getString("cookie_symfony_domain","");
	
    // Establish a local cookie store
    CookieStore cookieStore = new BasicCookieStore();
    
    // Populate a cookie
    Cookie cookieSecurity = new BasicClientCookie("ctasroac", value_security);
    ((BasicClientCookie) cookieSecurity).setDomain(domain_security);
    
    Cookie cookieSymphony = new BasicClientCookie("symfony", value_symphony);
    ((BasicClientCookie) cookieSymphony).setDomain(domain_symphony);

    // Store the cookie into local cookie store
    cookieStore.addCookie(cookieSecurity);
    cookieStore.addCookie(cookieSymphony);

    // Set up the local context
    HttpContext localContext = new BasicHttpContext();
    // Apache HttpClient reads its cookie store from this attribute key, so requests run with this
    // context send both cookies.
    localContext.setAttribute("http.cookie-store",cookieStore);

	return localContext;

	
}

/**
 * The Domain attribute of a Set-Cookie value split at ";", wherever it stands; without one the
 * cookie belongs to the host that set it.
 */
public static String domain(String[] attributes, String host){
	String domain = host;
	for (String attribute : attributes) {
		if (attribute.trim().toLowerCase().startsWith("domain=")) domain = attribute.trim().substring(7);
	}
	return domain;
}
	

}
