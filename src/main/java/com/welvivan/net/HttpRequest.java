/*
 * Static helpers that fetch a URL with Apache HttpClient and read fields of the JSON replies.
 * Requests are either a GET with parameters appended to the query or a form-encoded POST. The
 * public getData first tries ContentDBConnector under a GET-style key built by makeGetURL, falls
 * back to the private getData for the network call, and may store a non-empty reply back into that
 * cache. getString wraps getData and turns the stream into text with s2s. Cookies from a 200 reply
 * are copied into the WebView CookieManager.
 */
package com.welvivan.net;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.welvivan.app.Util;
import com.welvivan.db.ContentDBConnector;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpRequest {

	public enum Method { POST, GET }

	public static boolean isValidResponse(JSONObject jobj) {
		try {
			// True only when error_code is exactly "00"; a missing key or a null object throws
			// inside and yields false.
			if(jobj.getString("error_code").compareTo("00") == 0)
				return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String getWelvivanAPI2ResultCode(JSONObject jobj) {
		String result = "";
		try {
			// Any missing level of result.code leaves the empty-string default in place rather
			// than null.
			String tmpStr = jobj.getJSONObject("result").getString("code");
			result = Util.TrimOrEmpty(tmpStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getWelvivanAPI2ResultMSG(JSONObject jobj) {
		String result = "";
		try {
			String tmpStr = jobj.getJSONObject("result").getString("msg");
			result = Util.TrimOrEmpty(tmpStr);
		} catch (Exception e) {
		}
		return result;
	}

	public static String getString(Context context, String surl, Method method, Map<String, String> params, boolean isUseCache, boolean isUpdateCache) {
		return getString(context, surl, method, params, isUseCache, isUpdateCache, null);
	}

	public static String getString(Context context, String surl, Method method, Map<String, String> params, boolean isUseCache, boolean isUpdateCache, Cookie[] cookies) {
		String result = null;
		InputStream istream = null;

		try {
			istream = getData(context, surl, method, params, isUseCache, isUpdateCache, cookies);
			// A failed or non-200 request reaches here as a null stream, which s2s turns into "",
			// so callers receive an empty string rather than null.
			result = s2s(istream);
			istream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static InputStream getData(Context context, String surl, Method method, Map<String, String> params, boolean isUseCache, boolean isUpdateCache) {
		return getData(context, surl, method, params, isUseCache, isUpdateCache, null);
	}

	public static InputStream getData(Context context, String surl, Method method, Map<String, String> params, boolean isUseCache, boolean isUpdateCache, Cookie[] cookies) {
		InputStream istream = null;

		try {
			// The cache key is the GET form of the URL even for POST, so a POST and a GET with
			// equal parameters share one entry; a hit skips the network.
			if(isUseCache) {
				istream = ContentDBConnector.getContent(context, makeGetURL(surl, params));
			}

			if(istream == null) {
				istream = getData(context, surl, method, params, cookies);
				// Stored only when non-empty and isUpdateCache is set; after a successful store
				// the stream read back from the cache is returned, while a failed store keeps the
				// fetched stream.
				if(istream != null && istream.available() > 0 && isUpdateCache == true) {
					if(ContentDBConnector.addContent(context, makeGetURL(surl, params), istream)) {
						istream = ContentDBConnector.getContent(context, makeGetURL(surl, params));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return istream;
	}

	private static InputStream getData(Context context, String surl, Method method, Map<String, String> params, Cookie[] cookies) {
		InputStream result = null;
		HttpResponse response = null;

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 15000;// 15 seconds
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		// The client is new per call, so these cookies apply to this one request only.
		if(cookies != null) {
			for(int i=0; i<cookies.length; i++) {
				Cookie cookie = cookies[i];
				((DefaultHttpClient) httpclient).getCookieStore().addCookie(cookie);
			}
		}

		if(Method.GET == method) {
			// surl becomes the full query URL here, so reply cookies are stored under that URL for
			// GET but under the bare URL for POST.
			surl = makeGetURL(surl, params);
			try {
				URL url = new URL(surl);
				HttpGet httpRequest = new HttpGet(url.toURI());
				httpRequest.addHeader("User-Agent", String.format("WelvivanAPI/2.0 (aMobile, %s)", Build.VERSION.SDK));  
				response = httpclient.execute(httpRequest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			HttpPost httppost = new HttpPost(surl);
			httppost.addHeader("User-Agent", String.format("WelvivanAPI/2.0 (aMobile, %s)", Build.VERSION.SDK));  
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				if(params != null) {
					Iterator<String> iterator = params.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
					}
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				response = httpclient.execute(httppost);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// If execute failed, response is still null and this line throws into the catch, so
			// the method returns null; any status other than 200 also returns null.
			int responseCode = response.getStatusLine().getStatusCode();

			if(responseCode == HttpStatus.SC_OK){
				Header[] cookieHeader = response.getHeaders("set-cookie");
				if(cookieHeader != null && cookieHeader.length != 0) {
					CookieSyncManager.createInstance(context);
					for(Header c : cookieHeader) {
						CookieManager.getInstance().setCookie(surl, c.getValue());
					}
					CookieSyncManager.getInstance().sync();
				}

	            final HttpEntity entity = response.getEntity();
	            result = new BufferedHttpEntity(entity).getContent();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String s2s(InputStream istream) {
		String result;
		if(istream == null) {
			result = "";
		} else {
			StringBuilder sb = null;
			try{
				sb = new StringBuilder();
				BufferedReader r = new BufferedReader(new InputStreamReader(
						istream, "UTF-8"));
				String line;
				// Line breaks are dropped: a body "a\nb" becomes "ab"; a read error keeps the text
				// gathered so far.
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}

				r.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			result = sb.toString();
		}
		return result;
	}

	private static String makeGetURL(String surl, Map<String, String> params) {
		try {
			if(params != null) {
				Set<String> keys = params.keySet();
				Object[] data = keys.toArray();
				for(int i=0; i<data.length; i++) {
					String key = (String)data[i];
					String val = params.get(key);
					// Pairs are appended unencoded in map iteration order, the first after ? and
					// the rest after &: {a=1, b=2} on "/p" gives "/p?a=1&b=2"; a null or empty map
					// leaves surl unchanged.
					if(i == 0)
						surl += ("?" + key + "=" +val);
					else
						surl += ("&" + key + "=" +val);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return surl;
	}
}
