/*
 * Sends HTTP GET, POST and DELETE requests through Apache HttpClient and returns each response
 * body as one string. Each sending path builds its own DefaultHttpClient with 25000 ms connect and
 * read timeouts, logs the status line and body, and reads the body through convertStreamToString.
 * A SocketTimeoutException yields the text "Socket timeout error", other I/O errors are printed
 * and yield null, and a response without an entity also yields null. The single instance comes
 * from getInstance and holds no state of its own.
 */
package com.melletix.webservice.base;

import android.util.Log;

import com.melletix.utility.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class ServerConnect {

	private static ServerConnect instance;

	public static ServerConnect getInstance() {
		if (instance == null) {
			instance = new ServerConnect();
		}

		return instance;
	}

	// Returns the given parameter table itself as the post data.
	public static Hashtable<String, String> createURLEncodedPostData(
			Hashtable params) {

		// No copying or encoding happens here; getStringFromURL URL-encodes the pairs later.
		Hashtable<String, String> postData = params;

		return postData;
	}

	/**
	 * Appends "\n" after every line read, so a body "a\r\nb" comes back as "a\nb\n" and an empty
	 * body as "". Bytes are decoded with the platform default charset. A SocketTimeoutException is
	 * rethrown so the caller can return its timeout text, while any other IOException is printed
	 * and the text read so far is returned. The stream is closed in finally whether or not reading
	 * succeeded.
	 */
	private String convertStreamToString(InputStream is)
			throws SocketTimeoutException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		StringBuilder sb = new StringBuilder();

		String line;
		try {

			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (SocketTimeoutException e) {

			throw e;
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

	public String getStringFromURL(final String url, Hashtable<String, String> parameters) {

		Logger.log("Calling URL:" + url, 0);
		// parameters.toString() runs before any request is built, so a null table throws
		// NullPointerException here.
		Logger.log("Calling with params:" + parameters.toString(), 0);
		return this.getStringFromURL(url, parameters,
				"application/x-www-form-urlencoded; charset=utf-8");
	}

	public String getStringFromURL(final String url, String text) {

		return this.getStringFromURL(url, text, "text/plain");

	}

	public String getStringFromURL(final String url,
			Hashtable<String, String> parameters, String contentType) {
		String result = null;
		// Pairs follow Hashtable enumeration order, which is unspecified, so the query order can
		// differ between runs.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		Enumeration<String> paramEnum = parameters.keys();
		// This loop runs outside the try, so a non-String key or value arriving through the raw
		// table fails with ClassCastException instead of producing null.
		while (paramEnum.hasMoreElements()) {
			String key = paramEnum.nextElement();
			nameValuePairs.add(new BasicNameValuePair(key, parameters.get(key)));
		}

		try {
			// URL-encodes the pairs as UTF-8 and joins them with "&". For example, {q=a b} becomes
			// "q=a+b", and an empty table becomes "".
			String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");

			// No "?" is inserted, so url must already end with its separator. For example,
			// "/items?" plus "q=a+b" gives "/items?q=a+b".
			String s = url + paramString;

			HttpGet httpGet = new HttpGet(s);

			result = getStringFromURL(httpGet);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The parameters are appended as they are to the address, as the table variant appends its
	 * encoded pairs, and the content type is sent as a header of the GET.
	 */
	public String getStringFromURL(String url, String parameters,
			String contentType) {

		HttpGet httpGet = new HttpGet(url + parameters);
		httpGet.setHeader("Content-type", contentType);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		return getStringFromURL(httpGet);
	}

	/**
	 * Runs the request passed in and returns its body. The status code is only logged, not
	 * checked, so an error response body is returned the same way as a success body.
	 */
	public String getStringFromURL(HttpGet httpPost) {
		String result = null;

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 25000;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 25000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse response;
			response = httpclient.execute(httpPost);
			Log.i("ServiceConnect", response.getStatusLine().toString());
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				result = convertStreamToString(instream);
				Log.i("ServiceConnect", result);

				instream.close();
			}

		} catch (SocketTimeoutException e) {
			// Returning this marker string means callers must compare against it to tell a read
			// timeout apart from a real body.
			System.out.println("SOCKET TIMEOUT!!POST");
			result = "Socket timeout error";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String postJSON(String url, JSONObject jsonObj) {

		// A null jsonObj throws NullPointerException here, before any request is built.
		String jsonString = jsonObj.toString();
		return postStringAsJson(url, jsonString);

	}
	
	/**
	 * Logs the URL and the whole body before sending. The string is sent as a UTF-8 entity, and
	 * response handling matches getStringFromURL(HttpGet).
	 */
	public String postStringAsJson(String url, String stringToPost) {

		String result = null;

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 25000;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 25000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {

			Log.i("ServiceConnect", String.format("Calling url=%s", url));
			Log.i("ServiceConnect", String.format("with params=%s", stringToPost));
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-type", "application/json");
			StringEntity se = new StringEntity(stringToPost, "UTF-8");
			httpPost.setEntity(se);
			HttpResponse response;
			response = httpclient.execute(httpPost);
			Log.i("ServiceConnect", response.getStatusLine().toString());
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				result = convertStreamToString(instream);
				Log.i("ServiceConnect", result);

				instream.close();
			}

		} catch (SocketTimeoutException e) {
            System.out.println("SOCKET TIMEOUT!!"+url);
			result = "Socket timeout error";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends the same kind of POST as postStringAsJson, but without logging the URL or the body
	 * first.
	 */
	public String postPlainTextAsApplicationJson(String url, String text) {
		String result = null;

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 25000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 25000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-type", "application/json");
				StringEntity se = new StringEntity(text, "UTF8");
				httpPost.setEntity(se);

			HttpResponse response;
			response = httpclient.execute(httpPost);
			Log.i("ServiceConnect", response.getStatusLine().toString());
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				result = convertStreamToString(instream);
				Log.i("ServiceConnect", result);

				instream.close();
			}

		} catch (SocketTimeoutException e) {
            System.out.println("SOCKET TIMEOUT!!"+url);
			result = "Socket timeout error";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends a DELETE without a body, though it still sets the application/json header. The
	 * response is read and mapped to null or the timeout text like the other methods.
	 */
	public String sendDeleteRequest(String url){
		String result = null;

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 25000;
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 25000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {

			Log.i("ServiceConnect", String.format("Calling url=%s", url));
			HttpDelete httpDelete = new HttpDelete(url);
			httpDelete.setHeader("Content-type", "application/json");
			HttpResponse response;
			response = httpclient.execute(httpDelete);
			Log.i("ServiceConnect", response.getStatusLine().toString());
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				result = convertStreamToString(instream);
				Log.i("ServiceConnect", result);

				instream.close();
			}

		} catch (SocketTimeoutException e) {
            System.out.println("SOCKET TIMEOUT!!"+url);
			result = "Socket timeout error";
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

}
