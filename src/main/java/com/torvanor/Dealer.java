/*
 * Searches for dealers either by nation and city or by distance from the device. onCreate wires
 * the views and calls Localizzation, which reads the GPS position. When the device is online and
 * has a non-zero position, Localizzation runs AttemptLocalizzation to turn it into nation and city
 * names and ids; offline, it uses the values kept in Global. Nation and city can also be picked
 * through Search_combo, whose results arrive in onActivityResult and update _nation_sigla and
 * _city_sigla. AttemptDealer posts those ids, while AttemptDealerRadius posts the coordinates and
 * the seek bar's km value; both fill arraylist and open Dealer_result with it. All three tasks
 * share pDialog, which onDestroy dismisses.
 */
package com.torvanor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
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

public class Dealer extends Activity{
	
	JSONParser jsonParser = new JSONParser();
	// Progress Dialog
	private ProgressDialog pDialog;

	// JSON node keys
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	
	Button dealer_button;
	Button dealer_button2;
	
	EditText button_nation;
	EditText button_city;
	
	Global global;
	TextView login_button;
	
	/**
	 * Nation id sent as id_stato; it is set by the location lookup, by Global, or by the nation
	 * picker.
	 */
	String _nation_sigla = null;
	/**
	 * City id sent as id_comune; it is set from the same sources as _nation_sigla.
	 */
	String _city_sigla = null;
	String id_comuni = null;
	
	
	/**
	 * Built on the background thread by either search task and passed to Dealer_result; every run
	 * replaces it with a new list.
	 */
	ArrayList<HashMap<String, String>> arraylist;
	
	GPSTracker gps;
    /**
     * 0 stands for no fix; Localizzation skips the server lookup when either coordinate is 0.
     */
    double latitude = 0;
    double longitude = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dealer_activity);
		
		global = ((Global) getApplicationContext());
		
		
		dealer_button = (Button) findViewById(R.id.dealer_button);
		dealer_button2 = (Button) findViewById(R.id.dealer_button2);
		
		button_nation = (EditText) findViewById(R.id.nation);
		button_city = (EditText) findViewById(R.id.city);
		
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		raggio = (TextView) findViewById(R.id.radius);
		
		
		// Must run after button_nation and button_city are found, because its offline branch
		// writes into them.
		Localizzation();
		
		
		// progressChanged is 0 until the bar moves, so the label starts as "...: 0 Km".
		raggio.setText(getString(R.string.bike_stolen_found_page_radius_name)+": "+progressChanged+" Km");
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                raggio.setText(getString(R.string.bike_stolen_found_page_radius_name)+": "+progressChanged+" Km");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar position is the radius in km; position 25 shows "25 Km" and is later
                // posted as distance=25.
                progressChanged = progress;
                raggio.setText(getString(R.string.bike_stolen_found_page_radius_name)+": "+progressChanged+" Km");
            }
        }); // set seekbar listener.
		
		
		
		dealer_button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// A new AsyncTask is created for every click, because an AsyncTask instance can
				// run only once.
				if(isConnected()){  
					new AttemptDealer().execute();
		    	}else{
		            Toast.makeText(Dealer.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
		    	}
			}
		});
		
		dealer_button2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(isConnected()){  
					new AttemptDealerRadius().execute();
		    	}else{
		            Toast.makeText(Dealer.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
		    	}
			}
		});
		
		// This runs after Localizzation, but the AttemptLocalizzation result arrives only after
		// onCreate returns, so a successful lookup can still replace these ids.
		if(!global.is_logged()){
			_nation_sigla = global.get_id_stato();
			_city_sigla = global.get_id_comune();
		}
		
		
		button_nation.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Request code 1 marks a nation pick, and the current text travels under "nation";
				// the answer is handled in onActivityResult.
				Intent i1 = new Intent(Dealer.this, Search_combo.class);
				i1.putExtra("type", "nation"); 
				i1.putExtra("nation", button_nation.getText().toString());
		        startActivityForResult(i1, 1);
			  
			}
		  });
		
		button_city.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i1 = new Intent(Dealer.this, Search_combo.class);
				i1.putExtra("type", "city"); 
				i1.putExtra("city", button_city.getText().toString());
				// Request code 2 marks a city pick, and the picker also receives the nation id
				// currently chosen.
				i1.putExtra("_nation_sigla", _nation_sigla);
		        startActivityForResult(i1, 2);
			  
			}
		  });
		
		
		
		// The keyboard stays hidden because nation and city are EditText fields used as buttons
		// that open the picker.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		

	}
	
	
	/**
	 * These fields are used in onCreate above; Java fields are visible across the whole class no
	 * matter where they are declared.
	 */
	int progressChanged = 0;
	SeekBar seekBar;
	TextView raggio;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker replies with 10 for a nation and 20 for a city; any other code, such as
		// RESULT_CANCELED after Back, leaves the fields unchanged.
		if (resultCode == 10){
			if(requestCode == 1 ){
				if(data.hasExtra("result_nazione") && data.hasExtra("result_nazione_sigla")){
					button_nation.setText(data.getExtras().getString("result_nazione"));
					_nation_sigla = data.getExtras().getString("result_nazione_sigla");
					button_city = (EditText) findViewById(R.id.city);
					// Only the city text is cleared; _city_sigla keeps its previous value until a
					// new city is picked.
					button_city.setText("");
					button_city.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent i1 = new Intent(Dealer.this, Search_combo.class);
							i1.putExtra("type", "city"); 
							i1.putExtra("city", button_city.getText().toString());
							i1.putExtra("_nation_sigla", _nation_sigla);
					        startActivityForResult(i1, 2);
						  
						}
					  });
				}
			}
		}
		if (resultCode == 20){
			if(requestCode == 2 ){
				if(data.hasExtra("result_city") && data.hasExtra("result_city_sigla")){
					button_city.setText(data.getExtras().getString("result_city"));
					_city_sigla = data.getExtras().getString("result_city_sigla");
					// The city's latitude and longitude are only logged here; getDouble returns
					// 0.0 when a key is absent.
					Log.e("id_comune", _city_sigla);
					Log.e("lat", ""+data.getExtras().getDouble("latitudine_city"));
					Log.e("long", ""+data.getExtras().getDouble("longitudine_city"));
					button_city = (EditText) findViewById(R.id.city);
				}
			}
		}
	}
	
	public void Localizzation(){
		gps = new GPSTracker(this);
        // When the position cannot be read, the settings alert is shown and latitude and longitude
        // stay 0.
        if (gps.canGetLocation()) { // gps enabled
            latitude = gps.getLatitude(); // returns latitude
            longitude = gps.getLongitude(); // returns longitude
            Log.d("TAG", "Latitude:" + latitude + ", Longitude:" + longitude);
        } else { // can't get location GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
        }
        
        // The lookup needs both a connection and a non-zero position; online without a fix,
        // neither the lookup nor the Global fallback runs, and the text fields keep what the
        // layout gave them.
        if(isConnected()){  
    		
        	if(latitude != 0 && longitude != 0){
        		new AttemptLocalizzation().execute();
        	}
    		
    	}else{
    		// Offline, the nation, city and their ids come from the values stored in Global.
    		button_nation.setText(global.get_stato());
            button_city.setText(global.get_comune());
            _nation_sigla = global.get_id_stato();
            _city_sigla = global.get_id_comune();
    	}
        
	}
	
	// the progress dialog goes with the screen, not left to a task that ends after it
	@Override
	protected void onDestroy() {
		// pDialog is still null if no task has started.
		if (pDialog != null)
			pDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Searches by the chosen nation and city ids; the list is built in doInBackground and the
	 * result screen is opened in onPostExecute on the main thread.
	 */
	class AttemptDealer extends AsyncTask<JSONObject, JSONObject, JSONObject> {
		
		boolean failure = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
			// Displaying progress dialog...
			pDialog = new ProgressDialog(Dealer.this);
			pDialog.setMessage("waiting for connection...");
			pDialog.setIndeterminate(false);
			// Cancelling closes only the dialog; the task keeps running and still delivers its
			// result.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			try {

				
				
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				//lingua
				params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
				
				//cerca dealers
				params.add(new BasicNameValuePair("cerca_dealer", "true"));
				
				//caratteristiche dealer
				params.add(new BasicNameValuePair("id_stato", _nation_sigla));
				params.add(new BasicNameValuePair("id_comune", _city_sigla));
				
				
				Log.d("request!", "starting");
				// searching dealers by making HTTP request
				JSONObject json = jsonParser.makeHttpRequest("https://www.app-service.example/app/app_dealer.php", "POST", params);
				
				// A null reply falls through to return null, and onPostExecute then shows the
				// not-responding toast.
				if(json != null){

					Log.d("DEALER attempt", json.toString());
					
						arraylist = new ArrayList<HashMap<String, String>>();
						
						Log.d("Dealer Successful!", "Dealer Successful!");
						// If "dealer" is missing, getJSONArray throws; the exception is caught,
						// null is returned, and the user sees the not-responding toast.
						JSONArray DealerObj = json.getJSONArray("dealer"); // JSON Array

						for (int i = 0; i < DealerObj.length(); i++) {
						    HashMap<String, String> map = new HashMap<String, String>();
						    JSONObject c = DealerObj.getJSONObject(i);
						    // An entry with success 0 is the server's no-result marker; optInt
						    // defaults to 1, so dealer entries without a success field are kept.
						    // Every kept entry must have all sixteen keys below, or getString
						    // throws and the whole reply is dropped.
						    if (c.optInt(TAG_SUCCESS, 1) == 0) // nothing found: success and message only
						        continue;
						    
						    map.put("key_dealer", c.getString("key_dealer"));
						    map.put("key_utente", c.getString("key_utente"));
						    map.put("id_stato_officina", c.getString("id_stato_officina"));
						    map.put("id_comune_officina", c.getString("id_comune_officina"));
						    map.put("comune_officina", c.getString("comune_officina"));
						    map.put("latitudine_officina", c.getString("latitudine_officina"));
						    map.put("longitudine_officina", c.getString("longitudine_officina"));
						    map.put("nome_officina", c.getString("nome_officina"));
						    map.put("via_officina", c.getString("via_officina"));
						    map.put("telefono", c.getString("telefono"));
						    map.put("costo", c.getString("costo"));
						    map.put("email", c.getString("email"));
						    map.put("tipologia_officina", c.getString("tipologia_officina"));
						    map.put("data_richiesta", c.getString("data_richiesta"));
						    map.put("data_attivazione", c.getString("data_attivazione"));
						    map.put("attivo", c.getString("attivo"));
						    // Set the JSON Objects into the array
						    arraylist.add(map);
						}
						
						// json goes back so onPostExecute can check for the no-result marker;
						// arraylist is already complete at this point.
						return json;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(final JSONObject json) {
			
			// The dialog is dismissed before any branch, so it closes whatever the outcome.
			pDialog.dismiss();
			
			if (json != null){
				try {
					JSONArray DealerObj = json.getJSONArray("dealer"); // JSON Array
					// A reply of [{"success":0,"message":...}] has length 1 and success 0, so its
					// message is toasted. An array with more than one entry skips the second test
					// and opens Dealer_result.
					if(DealerObj.length() <= 1 && DealerObj.getJSONObject(0).getInt(TAG_SUCCESS)==0){
						Toast.makeText(Dealer.this, DealerObj.getJSONObject(0).getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
					}else{
						Intent i = new Intent(Dealer.this,Dealer_result.class);
		        		// An ArrayList of HashMap is Serializable, so the list travels in the
		        		// intent under "arrayList".
		        		i.putExtra("arrayList", arraylist);
		        		startActivity(i);
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(Dealer.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
			}
			
			
		}

	}
	
	
	
	/**
	 * Follows the same flow as AttemptDealer, but it searches by position and radius and reads the
	 * "dealer_radius" array.
	 */
	class AttemptDealerRadius extends AsyncTask<JSONObject, JSONObject, JSONObject> {
		
		boolean failure = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
			// Displaying progress dialog...
			pDialog = new ProgressDialog(Dealer.this);
			pDialog.setMessage("waiting for connection...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			try {

				
				
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				//lingua
				params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
				
				//cerca dealers
				params.add(new BasicNameValuePair("cerca_dealer", "true"));
				
				//caratteristiche dealer
				params.add(new BasicNameValuePair("latitudine", ""+latitude));
				params.add(new BasicNameValuePair("longitudine", ""+longitude));
				// Values are sent as text: a radius of 10 gives "10", and a missing fix sends
				// "0.0" for both coordinates.
				params.add(new BasicNameValuePair("distance", ""+progressChanged));
				
				
				Log.d("request!", "starting");
				// searching dealers in radius by making HTTP request
				JSONObject json = jsonParser.makeHttpRequest("https://www.app-service.example/app/app_dealer_radius.php", "POST", params);
				
				if(json != null){

					Log.d("DEALER RADIUS attempt", json.toString());
					
						arraylist = new ArrayList<HashMap<String, String>>();
						
						Log.d("DEALER RADIUS Successful!", "DEALER RADIUS Successful!");
						JSONArray DealerObj = json.getJSONArray("dealer_radius"); // JSON Array

						for (int i = 0; i < DealerObj.length(); i++) {
							
						    HashMap<String, String> map = new HashMap<String, String>();
						    JSONObject c = DealerObj.getJSONObject(i);
						    if (c.optInt(TAG_SUCCESS, 1) == 0) // nothing found: success and message only
						        continue;
						    
						    map.put("key_dealer", c.getString("key_dealer"));
						    map.put("key_utente", c.getString("key_utente"));
						    map.put("id_stato_officina", c.getString("id_stato_officina"));
						    map.put("id_comune_officina", c.getString("id_comune_officina"));
						    map.put("comune_officina", c.getString("comune_officina"));
						    map.put("latitudine_officina", c.getString("latitudine_officina"));
						    map.put("longitudine_officina", c.getString("longitudine_officina"));
						    map.put("nome_officina", c.getString("nome_officina"));
						    map.put("via_officina", c.getString("via_officina"));
						    map.put("telefono", c.getString("telefono"));
						    map.put("costo", c.getString("costo"));
						    map.put("email", c.getString("email"));
						    map.put("tipologia_officina", c.getString("tipologia_officina"));
						    map.put("data_richiesta", c.getString("data_richiesta"));
						    map.put("data_attivazione", c.getString("data_attivazione"));
						    map.put("attivo", c.getString("attivo"));
						    // Set the JSON Objects into the array
						    arraylist.add(map);
						}
						
						return json;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(final JSONObject json) {
			
			pDialog.dismiss();
			
			if (json != null){
				try {
					JSONArray DealerObj = json.getJSONArray("dealer_radius"); // JSON Array
					if(DealerObj.length() <= 1 && DealerObj.getJSONObject(0).getInt(TAG_SUCCESS)==0){
						Toast.makeText(Dealer.this, DealerObj.getJSONObject(0).getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
					}else{
						Intent i = new Intent(Dealer.this,Dealer_result.class);
		        		i.putExtra("arrayList", arraylist);
		        		startActivity(i);
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(Dealer.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
			}
			
			
		}

	}
	
	
	
	
	/**
	 * Turns latitude and longitude into nation and city names and their ids, then fills the form
	 * with them.
	 */
	class AttemptLocalizzation extends AsyncTask<JSONObject, JSONObject, JSONObject> {
		
		boolean failure = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
			// Displaying progress dialog...
			pDialog = new ProgressDialog(Dealer.this);
			pDialog.setMessage("waiting for connection...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			try {

				
				
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				//lingua
				params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
				
				params.add(new BasicNameValuePair("coordinate", "true"));
				params.add(new BasicNameValuePair("latitudine", ""+latitude));
				params.add(new BasicNameValuePair("longitudine", ""+longitude));
				
				
				Log.d("request!", "starting");
				// resolving the position by making HTTP request
				JSONObject json = jsonParser.makeHttpRequest("https://www.app-service.example/app/app_localizzation.php", "POST", params);
				
				if(json != null){

					Log.d("Localizzation attempt", json.toString());
					
					// Both branches return json; the success value is only logged here and acted
					// on in onPostExecute. A missing field makes getString throw, which leads to
					// the not-responding toast.
					if(json.getInt(TAG_SUCCESS)==1){
						
						Log.e("Localizzation Successful!", json.getString("stato"));
						Log.e("Localizzation Successful!", json.getString("comune"));
						Log.e("Localizzation Successful!", json.getString("sigla"));
						Log.e("Localizzation Successful!", json.getString("id_comune"));
						return json;
					}else{
						Log.d("Localizzation Failure!", json.getString(TAG_MESSAGE));
						return json;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(final JSONObject json) {
			
			pDialog.dismiss();
			
			if (json != null){
				try {
					// With success 0, the server's message is shown and the values fall back to
					// Global's. With success 1, the form is filled from the reply. Any other value
					// leaves the form unchanged.
					if(json.getInt(TAG_SUCCESS)==0){
						Toast.makeText(Dealer.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();

						button_nation.setText(global.get_stato());
						button_city.setText(global.get_comune());
						_nation_sigla = global.get_id_stato();
				        _city_sigla = global.get_id_comune();
					}else if(json.getInt(TAG_SUCCESS)==1){
						
						button_nation.setText(json.getString("stato"));
						button_city.setText(json.getString("comune"));
						// "sigla" and "id_comune" become the same ids that AttemptDealer later
						// posts.
						_nation_sigla = json.getString("sigla");
				        _city_sigla = json.getString("id_comune");
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(Dealer.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
			}
			
			
		}

	}
	
	/**
	 * The info page opens inside the in-app Webview, while goSignUp hands its address to whichever
	 * app handles ACTION_VIEW.
	 */
	public void goInfo(View v){
        if(isConnected()){  
        	Intent i = new Intent(Dealer.this,Webview.class);
        	i.putExtra("page", Functions.DEALER_INFO_URL);
            startActivity(i);
    	}else{
            Toast.makeText(Dealer.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
    	}
    }
	
	public void goSignUp(View v){
        if(isConnected()){  
        	Intent i = new Intent(Intent.ACTION_VIEW);
        	i.setData(Uri.parse(Functions.DEALER_SIGNUP_URL));
        	startActivity(i);
    	}else{
            Toast.makeText(Dealer.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
    	}
    }
	public void goLogin(View v){
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);	
	}
	
	public void goLogout(View v){
		global.logout();
		Intent intent = new Intent(this, Home.class);
		intent.putExtra("logout", "esci");
		startActivity(intent);	
	}
	
	public void goHome(View v){
		Intent intent = new Intent(this, Home.class);
		intent.putExtra("logout", "esci");
		startActivity(intent);	
	}
	
	public void goBike(View v){
		Intent intent = new Intent(this, Bike.class);
		startActivity(intent);	
	}
	
	public void goDealer(View v){
		Intent intent = new Intent(this, Dealer.class);
		startActivity(intent);	
	}
	
	/**
	 * Returns true only when an active network exists and is connected.
	 */
	public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) 
                return true;
        else return false;   
    }

    
}
