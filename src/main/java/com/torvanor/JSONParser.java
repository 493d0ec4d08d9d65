/*
 * Sends one blocking HTTP request with a new Apache client and parses the whole answer body as a
 * single JSON object. Any connection or parsing failure is logged and turned into a null result,
 * so callers must check for null. The client's connection manager is shut down in every case.
 */
package com.torvanor;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	// Sends the params to the url (form-encoded by POST, in the query by GET)
	// and returns the JSON object of the answer, or null
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpUriRequest request;
			if (method.equals("POST")) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = httpPost;
			} else {
				// For GET, the params are URL-encoded into a query string after "?"; with an empty
				// list the URL ends in a bare "?".
				request = new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
			}
			HttpResponse httpResponse = httpClient.execute(request);
			String json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			return new JSONObject(json);
		} catch (IOException e) {
			Log.e("JSON Parser", "Error connecting " + e.toString());
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
