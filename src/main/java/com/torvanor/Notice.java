/*
 * Shows the user's notices. Every time the screen resumes it runs an AttempNotice task. The task
 * posts the device language, a notice flag, and the email, nation and comune ids held by the
 * application-wide Global object. It then turns the reply's "notice" array into string maps.
 * doInBackground fills the activity's arraylist field, and onPostExecute hands that same list to a
 * NoticeListViewAdapter; AsyncTask runs the second step on the UI thread only after the first
 * returns. The header label and its click action are picked between login and logout from
 * Global.is_logged(). The progress dialog is shared with onDestroy through pDialog.
 */
package com.torvanor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notice extends Activity {
	/**
	 * Application object cast to Global; read here on the UI thread and again on the worker thread
	 * inside doInBackground.
	 */
	Global global;
	TextView login_button;
	/**
	 * One parser instance serves every request this activity makes.
	 */
	JSONParser jsonParser = new JSONParser();
	private ProgressDialog pDialog;
    NoticeListViewAdapter adapter;
	ListView listview;
	/**
	 * Replaced with a new list on each successful fetch and null until the first reply is parsed;
	 * the adapter stores this reference as it is.
	 */
	ArrayList<HashMap<String, String>> arraylist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_activity);
		
		// Global variables **********************************************************************
	  	global = (Global) getApplicationContext();
		login_button = (TextView) findViewById(R.id.topLogin);
		// The login state is read only when the activity is created, so onResume does not refresh
		// the label or its listener.
		if(global.is_logged()) {
			login_button.setText(R.string.top_logout_name);
			
			login_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goLogout(v);
				}
			});
		} else {
			login_button.setText(R.string.top_login_name);

			login_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goLogin(v);
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A fresh task object is needed on each resume because an AsyncTask instance may execute
		// only once; starting it here refetches whenever the user comes back to this screen.
		new AttempNotice().execute();
	}

  public void goLogin(View v) {
	  Intent intent = new Intent(this, Login.class);
	  startActivity(intent);
  }
  /**
   * Clears the session through Global, then opens Home with the "logout" extra set to the same
   * value goHome sends.
   */
  public void goLogout(View v) {	  
	  // Set logged "NO"
	 global.logout();
	 
	  Intent intent = new Intent(this, Home.class);
	  intent.putExtra("logout", "esci");
	  startActivity(intent);
  }
  public void goHome(View v) {
	Intent intent = new Intent(this, Home.class);
	intent.putExtra("logout", "esci");
	startActivity(intent);
  }
  public void goBike(View v) {
	  Intent intent = new Intent(this, Bike.class);
	  startActivity(intent);
  }
  public void goDealer(View v) {
	  Intent intent = new Intent(this, Dealer.class);
	  startActivity(intent);
  }
  
  /**
   * Returns true only when an active network exists and reports itself connected; a null from
   * getActiveNetworkInfo, meaning no default network, gives false.
   */
  public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
           return false; 
  }
  
  // the progress dialog goes with the screen, not left to a task that ends after it
  @Override
  protected void onDestroy() {
	  // The check covers the case where no task has created a dialog yet.
	  if (pDialog != null)
		  pDialog.dismiss();
	  super.onDestroy();
  }

  /**
   * Fetches and parses notices off the UI thread; its result is the raw reply object, or null when
   * the request gave nothing or parsing threw.
   */
  class AttempNotice extends AsyncTask<JSONObject, JSONObject, JSONObject> {
	  boolean failure = false;
	  
        @Override
        protected void onPreExecute() {
	    	super.onPreExecute();
	        // Each run creates a new dialog and overwrites pDialog, so onDestroy and onPostExecute
	        // act on the latest one.
	        pDialog = new ProgressDialog(Notice.this);
	        pDialog.setMessage("waiting for connection...");
	        pDialog.setIndeterminate(false);
	        // Being cancelable lets the back key hide the dialog, while the task itself keeps
	        // running because nothing here cancels it.
	        pDialog.setCancelable(true);
	        pDialog.show();
		}
	@Override
      protected JSONObject doInBackground(JSONObject... args) {        
          try {
              // Building Parameters
              List<NameValuePair> params = new ArrayList<NameValuePair>();
              // Two-letter language code of the default locale, for example "it" or "en".
              params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
			  params.add(new BasicNameValuePair("notice", "true"));
              // These three values are read from Global at request time on the worker thread.
              params.add(new BasicNameValuePair("email", global.get_email()));
              params.add(new BasicNameValuePair("id_stato", global.get_id_stato()));
              params.add(new BasicNameValuePair("id_comune", global.get_id_comune()));
                           		
              Log.d("request!", "starting");
              //Posting user data to script 
	    	  JSONObject json = jsonParser.makeHttpRequest("https://www.cycleindex.example/app/app_notice.php", "POST", params);
	          // full json response
              if(json!=null){
				   Log.d("Notice attempt", json.toString());
				   // A new list is built rather than the old one cleared, so an adapter bound by
				   // an earlier run keeps its old rows until onPostExecute binds a new adapter.
				   arraylist = new ArrayList<HashMap<String, String>>();
				   
				   Log.d("Notice Successful!", "Notice Successful!");
         	   
				   // If the "notice" key is missing, getJSONArray throws; the catch below then
				   // makes the task return null, and the user gets the server-not-responding
				   // toast.
				   JSONArray news = json.getJSONArray("notice");
				   // looping through all notices
				   for (int i = 0; i < news.length(); i++) {
					   HashMap<String, String> map = new HashMap<String, String>();

					   JSONObject c = news.getJSONObject(i);
					   // An element with success 0 is the server's empty marker. optInt defaults
					   // to 1, so ordinary notices without a success key are kept. Example:
					   // [{"success":0,"message":"..."}] leaves arraylist empty.
					   if (c.optInt("success", 1) == 0) // nothing found: success and message only
					       continue;

					   // A missing key among these five throws JSONException, which discards the
					   // whole reply, not just this entry.
					   map.put("data_inserimento", c.getString("data_inserimento"));

					   map.put("messaggio", c.getString("messaggio"));
					   
					   map.put("type", c.getString("type"));
					   map.put("serial", c.getString("serial"));
					   map.put("id_bike", c.getString("id_bike"));
					   
					   arraylist.add(map);

				   }
                // The whole reply is returned so onPostExecute can re-read the array and tell the
                // empty marker from real notices.
                return json;               
              }else{
                    return null;
              }            
          } catch (JSONException e) {
              e.printStackTrace();
          }
          return null;
      }
      protected void onPostExecute(JSONObject json) {
	      //dismiss the dialog once the notices are loaded
		pDialog.dismiss();
          if (json != null){
              try {
        		  JSONArray news = json.getJSONArray("notice");
        		  // Short-circuit test: with more than one element the list is bound at once
        		  // without inspecting element 0. A single element is treated as the empty marker
        		  // when its success is 0. Example: length 3 gives 3 > 1, so the list is shown.
        		  if(news.length() > 1 || news.getJSONObject(0).getInt("success") != 0) {
        			
              		  // Locate the listview in notice_activity.xml
              		  listview = (ListView) findViewById(R.id.listview_notice);
              		  // Pass the results into NoticeListViewAdapter.java
              		  adapter = new NoticeListViewAdapter(Notice.this, arraylist);
              		  
              		  // Binds the Adapter to the ListView
              		  listview.setAdapter(adapter);   
              		  
        		  } else {
        			  
        			  // In the empty case, the server's own message text from the marker element
        			  // is shown.
        			  Toast.makeText(Notice.this, news.getJSONObject(0).getString("message"), Toast.LENGTH_LONG).show();
        			  
        		  }
			 } catch (JSONException e) {
				e.printStackTrace();
			} 
         } else {
        	 // A null reply covers both a failed request and a reply that could not be parsed.
        	 Toast.makeText(Notice.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
         }
      }
  }
}
