/*
 * Shows the logged-in user's bikes and lets the user request a new one. Each onResume checks
 * connectivity and starts AttemptMyBike, which posts the language, a my_bike flag and the user id
 * from Global to the server. It turns each entry of the returned "bike" array into a string map
 * and hands the list to Bike_myListViewAdapter on the UI thread. goAddBike runs AttemptAddBike,
 * which posts a similar request and, on success, restarts this activity with its own intent so the
 * list reloads. Both tasks share pDialog, and arraylist is filled in the background and read in
 * onPostExecute.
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

public class Bike_my extends Activity {

	/**
	 * One parser instance, shared by both background tasks for their POST requests.
	 */
	JSONParser jsonParser = new JSONParser();

	// Variabili globali
	private ProgressDialog pDialog;
	TextView login_button;
	Global global;

	// JSON node keys
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";

	// ArrayList
	ArrayList<HashMap<String, String>> arraylist;

	// Declare Variables
	ListView listview;
	/**
	 * Rebuilt on every successful load, so it always wraps the latest arraylist.
	 */
	Bike_myListViewAdapter adapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.bike_my_activity);

		// The cast requires the application class declared for the app to be Global; any other
		// class throws ClassCastException here.
		global = (Global) getApplicationContext();
		
	}

	@Override
	
	public void onResume() {
		// onResume runs on first display and on every return to this screen, so the bike list is
		// fetched again each time, for example after leaving an update page.
		super.onResume();
		
		// MY BIKE ATTEMPT ----------------------------------------------------
		if (isConnected()) {
			new AttemptMyBike().execute();
		} else {
			Toast.makeText(this,
					"Attenzione! Controllare la connessione internet!",
					Toast.LENGTH_LONG).show();
		}
	
	}
	

	/**
	 * Click handler taking the clicked View, the signature a layout onClick attribute needs; the
	 * add request only starts when a network is up.
	 */
	public void goAddBike(View view) {
		if (isConnected()) {
			new AttemptAddBike().execute();
		} else {
			Toast.makeText(this,
					"Attenzione! Controllare la connessione internet!",
					Toast.LENGTH_LONG).show();
		}

	}
	
	public void goLogin(View view) {
		Intent mainIntent = new Intent(Bike_my.this, Login.class);
		Bike_my.this.startActivity(mainIntent);
	}	
	
	/**
	 * Global state is cleared before Home starts, and the "logout" extra with value "esci" goes
	 * along with it.
	 */
	public void goLogout(View view) {
		
		// Pulisco le variabile globali
		global.logout();
				
		Intent mainIntent = new Intent(Bike_my.this, Home.class);
		mainIntent.putExtra("logout", "esci");
		Bike_my.this.startActivity(mainIntent);
	}
	
	/**
	 * Sends Home the same "logout" extra as goLogout but leaves the Global state untouched.
	 */
	public void goHome(View view) {

		Intent mainIntent = new Intent(Bike_my.this, Home.class);
		mainIntent.putExtra("logout", "esci");
		Bike_my.this.startActivity(mainIntent);
	}		
	
	public void goBike(View view) {
		Intent mainIntent = new Intent(Bike_my.this, Bike.class);
		Bike_my.this.startActivity(mainIntent);
	}
	
	public void goDealer(View view) {
		Intent mainIntent = new Intent(Bike_my.this, Dealer.class);
		Bike_my.this.startActivity(mainIntent);
	}			

	
	/**
	 * Check Internet Connection
	 * 
	 * @return boolean
	 **/
	public boolean isConnected() {

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active, so the null test must come
		// before isConnected().
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Background Async Task to Attempt Add Bike
	 * */
	// the progress dialog goes with the screen, not left to a task that ends after it
	@Override
	protected void onDestroy() {
		// Dismissing here keeps an open progress dialog from outliving the activity window it was
		// created for.
		if (pDialog != null)
			pDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Runs doInBackground on a worker thread between onPreExecute and onPostExecute, which both
	 * run on the UI thread.
	 */
	class AttemptAddBike extends AsyncTask<JSONObject, JSONObject, JSONObject> {

		boolean failure = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Overwrites the shared pDialog field, so onPostExecute dismisses whichever dialog was
			// created last.
			pDialog = new ProgressDialog(Bike_my.this);
			pDialog.setMessage("waiting for connection...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(JSONObject... args) {

			try {

				// JSON node keys
				String lang = Locale.getDefault().getLanguage();
				final String TAG_LANG = "lang";
				final String TAG_ADD_BIKE_PHP = "add_bike";
				final String TAG_ID_UTENTE = "id_user";
				int success = 0;

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(TAG_LANG, lang));
				params.add(new BasicNameValuePair(TAG_ADD_BIKE_PHP, "true"));
				params.add(new BasicNameValuePair(TAG_ID_UTENTE, global.get_id_utente()));

				Log.d("request!", "starting");
				// Posting user data to script
				JSONObject json = jsonParser.makeHttpRequest(
						"https://www.cycle-records.example/app/app_add_bike.php", "POST", params);
				
				// A null result falls through to return null, which onPostExecute reports as the
				// server not responding.
				if (json != null) {
					// full json response
					Log.d("Add Bike attempt", json.toString());
					
					// json success element
					success = json.getInt(TAG_SUCCESS);
					// On success the activity finishes and restarts with the same intent, so
					// onResume runs again and reloads the list with the new bike.
					if (success == 1) {
						Log.d("Add Bike Successful!", "Add Bike Successful!");
						
						// REFRESH ACTIVITY ============================================
						Intent i = getIntent();
						finish();
						startActivity(i);
						return json;
						
					} else {
						Log.d("Add Bike Failure!",
								json.getString(TAG_MESSAGE));
						return json;

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached when the response is null or reading it throws JSONException.
			return null;

		}

		protected void onPostExecute(JSONObject json) {
			// dismiss the dialog
			pDialog.dismiss();
			if (json != null) {
				try {
					// Success 1 needs no action here; a value other than 0 or 1 shows nothing.
					if (json.getInt(TAG_SUCCESS) == 1) {

						// the activity has already been restarted in doInBackground

					} else if (json.getInt(TAG_SUCCESS) == 0) {
						Toast.makeText(Bike_my.this,
								json.getString(TAG_MESSAGE),
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(Bike_my.this,
						"Attenzione! Il server non risponde...",
						Toast.LENGTH_LONG).show();
			}
		}

	}	
	
	/**
	 * Background Async Task to load the user's bikes
	 * */
	class AttemptMyBike extends AsyncTask<JSONObject, JSONObject, JSONObject> {
		
		boolean failure = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Same shared dialog field as the add task, replaced on every load.
			pDialog = new ProgressDialog(Bike_my.this);
			pDialog.setMessage("waiting for connection...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			
			try {

				// JSON node keys
				String lang = Locale.getDefault().getLanguage();
				final String TAG_LANG = "lang";
				final String TAG_MY_BIKE_PHP = "my_bike";
				final String TAG_ID_UTENTE = "id_user";

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(TAG_LANG, lang));
				params.add(new BasicNameValuePair(TAG_MY_BIKE_PHP, "true"));
				params.add(new BasicNameValuePair(TAG_ID_UTENTE, global.get_id_utente()));

				Log.d("request!", "starting");
				// Posting user data to script
				JSONObject json = jsonParser.makeHttpRequest(
						"https://www.cycle-records.example/app/app_my_bike.php", "POST", params);
				
				if (json != null) {
					
					// full json response
					Log.d("My Bike attempt", json.toString());
					
					// Create an array
					arraylist = new ArrayList<HashMap<String, String>>();
					
					Log.d("My Bike Successful!", "My Bike Successful!");
					// Getting Array of bikes
					JSONArray bikes = json.getJSONArray("bike");
					for (int i = 0; i < bikes.length(); i++) {
						
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject c = bikes.getJSONObject(i);
						// optInt defaults to 1, so ordinary bike entries without a success key are
						// kept. An entry carrying success 0 is skipped, so a response holding only
						// that entry leaves arraylist empty.
						if (c.optInt(TAG_SUCCESS, 1) == 0) // nothing found: success and message only
							continue;
						
						// Storing each json item in variable
						String	item_id =					c.getString("id");
						String	item_serial =				c.getString("id");
						String	item_codice_personale =		c.getString("codice_personale");
						String	item_stato	=				c.getString("stato_vis");
						String	item_id_stato =				c.getString("id_stato");
						String	item_id_tipo_aggiornamento =	c.getString("id_tipo_aggiornamento");
						String	item_descrizione =			c.getString("descrizione");
						String	item_foto01	=				c.getString("foto01");
						String	item_foto02	=				c.getString("foto02");
						String	item_foto03	=				c.getString("foto03");
						String	item_foto04	=				c.getString("foto04");
						String	item_foto05	=				c.getString("foto05");
						String	item_id_bike	=			c.getString("id_bike");
						String	item_scrittura = 			c.getString("scrittura");
						String	item_scrittura_message =		c.getString("scrittura_message");

						// Add each item into the HashMap key => value
						map.put("id", item_id);
						map.put("serial", item_serial);
						map.put("codice_personale", item_codice_personale);
						map.put("stato", item_stato);
						map.put("id_stato", item_id_stato);
						map.put("id_tipo_aggiornamento", item_id_tipo_aggiornamento);
						map.put("descrizione", item_descrizione);
						// JSON keys foto01 to foto05 are stored as foto1 to foto5, the keys the
						// adapter reads.
						map.put("foto1", item_foto01);
						map.put("foto2", item_foto02);
						map.put("foto3", item_foto03);
						map.put("foto4", item_foto04);
						map.put("foto5", item_foto05);
						map.put("id_bike", item_id_bike);
						map.put("scrittura", item_scrittura);
						map.put("scrittura_message", item_scrittura_message);
					
						
						// Set the JSON Objects into the array
						arraylist.add(map);
					}
					// The whole response is returned even when every entry was skipped;
					// onPostExecute decides between the message and the list.
					return json;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(JSONObject json) {
			// dismiss the dialog
			pDialog.dismiss();
			if (json != null) {
				try {
					// Getting Array of bikes
				    JSONArray bikes = json.getJSONArray("bike");
				    
				    
				    // Example: a "bike" array with one entry holding success 0 and a message shows
				    // that message as a toast. Any other array fills the list from arraylist.
				    if (bikes.length() <= 1 && bikes.getJSONObject(0).getInt(TAG_SUCCESS) == 0) {
						Toast.makeText(Bike_my.this,
								bikes.getJSONObject(0).getString(TAG_MESSAGE),
								Toast.LENGTH_LONG).show();
					} else {
						// Locate the listview
						listview = (ListView) findViewById(R.id.listview_my_bike);
						// Pass the results into ListViewAdapter.java
						adapter = new Bike_myListViewAdapter(Bike_my.this, arraylist);
						// Set the adapter to the ListView
						listview.setAdapter(adapter);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(Bike_my.this,
						"Attenzione! Il server non risponde...",
						Toast.LENGTH_LONG).show();
			}
		}

	}

}
