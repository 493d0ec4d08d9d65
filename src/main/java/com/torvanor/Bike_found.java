/*
 * Android screen that searches for found bikes, either by a nation and city or by every city
 * within a radius of the device's position. On creation it reads a GPS fix through GPSTracker.
 * When online with a fix, AttemptLocalizzation asks the server to fill the nation and city fields;
 * offline, the fields take the session values held by Global. Nation and city are picked in
 * Search_combo, and its results set _nation_sigla and _city_sigla. The first button searches the
 * chosen city with AttemptFoundBike; the second runs AttemptLocalizzationRadius, which builds a
 * list of city ids in id_comuni and then starts AttemptFoundBike.
 */
package com.torvanor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class Bike_found extends Activity {

	EditText button_nation;
	EditText button_city;
	Button found_bike_button;
	Button found_bike_button2;
	SeekBar seekBar;
	TextView raggio;
	TextView title;
	TextView login_button;
	/**
	 * Server-side ids for the selected nation and city, sent with each search; the visible names
	 * live in button_nation and button_city.
	 */
	String _nation_sigla = null;
	String _city_sigla = null;
	JSONParser jsonParser = new JSONParser();
	
	
	GPSTracker gps;
	double latitude = 0;
	double longitude = 0;
	/**
	 * Radius in km taken from the seek bar; it starts at 0, so the label first reads "0 Km" and
	 * the radius search sends distance "0".
	 */
	int progressChanged = 0;
	/**
	 * City ids sent as id_comune in the found-bike search: one city id for the direct search, or a
	 * comma-separated list built by the radius search.
	 */
	String id_comuni = null;
		
	private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    /**
     * Shared by the three tasks; each task's onPreExecute replaces it, so it refers only to the
     * most recently shown dialog.
     */
    private ProgressDialog pDialog;
    
    Global global;
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.bike_stolen_found_activity);
        
        //Questa estende tutte le variabili globale di sessione.
        global = (Global)getApplicationContext();

        //Impostazione testi
        title = (TextView) findViewById(R.id.stolen_found_page_title);
        title.setText(getString(R.string.bike_found_page_title));
        

		//Delineo il bottone in locale
        button_nation = (EditText) findViewById(R.id.nation);
        button_city = (EditText) findViewById(R.id.city);
        
        found_bike_button = (Button) findViewById(R.id.stolen_bike_button);
        found_bike_button2 = (Button) findViewById(R.id.stolen_bike_button2);
        
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        raggio = (TextView) findViewById(R.id.radius);
	    // Must run after button_nation and button_city are bound, because the offline branch
	    // writes their text straight away.
	    Localizzation();
        raggio.setText(getString(R.string.bike_stolen_found_page_radius_name) +": "+ progressChanged + " Km");
        
        // The label is refreshed on every move and again on release; for example, stopping the bar
        // at 25 shows ": 25 Km", and the radius search then sends distance "25".
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        		progressChanged = progress;
        		raggio.setText(getString(R.string.bike_stolen_found_page_radius_name) +": "+ progressChanged + " Km");
        	}
        	@Override
        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}        	
        	@Override
        	public void onStopTrackingTouch(SeekBar seekBar) {
        		raggio.setText(getString(R.string.bike_stolen_found_page_radius_name) +": "+ progressChanged + " Km");
        	}
        });
        
        //OnClick RICERCA SENZA PROVINCE
		found_bike_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isConnected()){
					// The direct search uses only the selected city, replacing any list left in
					// id_comuni by an earlier radius search.
					id_comuni = _city_sigla;
					new AttemptFoundBike().execute();
        		}else{
        			Toast.makeText(Bike_found.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
        		}
			}
		});
		//OnClick RICERCA CON PROVINCE
		found_bike_button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isConnected()){
					// The radius search needs no city selection; it relies on latitude and
					// longitude from Localizzation and the current seek bar value.
					new AttemptLocalizzationRadius().execute();
        		}else{
        			Toast.makeText(Bike_found.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
        		}
			}
		});
		
        
        //Impostazione button
        if(global.is_logged()){
	        //OnClick INSERISCI CITTA'
			button_city.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		        	Intent i = new Intent(Bike_found.this, Search_combo.class);
		            i.putExtra("type", "city");
		            i.putExtra("city",button_city.getText().toString());
		            i.putExtra("_nation_sigla",_nation_sigla);
		            // Request code 2 marks the city picker; onActivityResult accepts its answer
		            // only with result code 20.
		            startActivityForResult(i, 2);
				}
			});
			// The keyboard is kept hidden, so tapping the city or nation field opens the picker
			// instead of allowing typing.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			
			// Logged-in users start with the session's ids. If an online lookup was started in
			// Localizzation, its onPostExecute runs later on the main thread and replaces these
			// values.
			_nation_sigla = global.get_id_stato();
			_city_sigla = global.get_id_comune();
		}
 		
		button_nation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Bike_found.this, Search_combo.class);
	            i.putExtra("type", "nation");
	            i.putExtra("nation",button_nation.getText().toString());
	            // Request code 1 marks the nation picker, answered with result code 10.
	            startActivityForResult(i, 1);
			}
		});
    }
	
    public void onResume() {
    	super.onResume();
    }
    
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Choosing a new nation clears the city and sets the city listener again so that the
		// picker receives the new _nation_sigla. For users who are not logged in, this is the only
		// place the city field gets a listener.
		if (resultCode == 10) {
			if (requestCode == 1 && data.hasExtra("result_nazione")
					&& data.hasExtra("result_nazione_sigla")) {
				button_nation.setText(data.getExtras().getString("result_nazione"));
				_nation_sigla = data.getExtras().getString("result_nazione_sigla");
				button_city = (EditText) findViewById(R.id.city);
				button_city.setText("");
				button_city.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			        	Intent i = new Intent(Bike_found.this, Search_combo.class);
			            i.putExtra("type", "city");
			            i.putExtra("city",button_city.getText().toString());
			            i.putExtra("_nation_sigla",_nation_sigla);
			            startActivityForResult(i, 2);
					}
				});
			}
		}
		// A city result sets both the visible name and the id that the direct search sends.
		if (resultCode == 20) {
			if (requestCode == 2 && data.hasExtra("result_city")
					&& data.hasExtra("result_city_sigla")) {
				button_city.setText(data.getExtras().getString("result_city"));
				_city_sigla = data.getExtras().getString("result_city_sigla");
				button_city = (EditText) findViewById(R.id.city);
			}
		}
	}
	
	
	public void Localizzation(){
		// A fix is read once, here; both searches reuse these coordinates.
		gps = new GPSTracker(Bike_found.this);
		
		// check if GPS enabled
		if(gps.canGetLocation()){
			
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			
			Log.d("TAG", "Latitude:" + latitude + ", Longitude:" + longitude);
			
		}else{
			// can't get location
			// GPS or Network is not enabled
			// Ask user to enable GPS/network in settings
			gps.showSettingsAlert();
		}
		
		if(isConnected()){
			// A coordinate of exactly 0 is treated as having no fix, so no lookup runs and the
			// fields stay as they are.
			if (latitude != 0 && longitude != 0){
				new AttemptLocalizzation().execute();
			}
		}else{
			// Offline fallback: the fields and ids come from the session values in Global.
			button_nation.setText(global.get_stato());
			button_city.setText(global.get_comune());
			_nation_sigla = global.get_id_stato();
			_city_sigla = global.get_id_comune();
		}
	}

	
	/**
	 * goLogin button
	 * */
	public void goLogin(View view) {
		Intent i = new Intent(this, Login.class);
		startActivity(i);
	}

	/**
	 * goLogout button
	 * */
	public void goLogout(View view) {
		// The session is cleared before Home starts, with the same "logout" extra that goHome
		// passes.
		global.logout();
		Intent i = new Intent(this, Home.class);
		i.putExtra("logout","esci");
		startActivity(i);
	}
	

	/**
	 * goHome button
	 * */
	public void goHome(View view) {
		Intent i = new Intent(this, Home.class);
		i.putExtra("logout","esci");
		startActivity(i);
	}


	/**
	 * goBike button
	 * */
	public void goBike(View view) {
		Intent i = new Intent(this, Bike.class);
		startActivity(i);
	}

    public void goDealer(View view) {
    	Intent i = new Intent(this, Dealer.class);
    	startActivity(i);
	}

	
	//Controllo se android e' connesso
	public boolean isConnected(){
    	ConnectivityManager connMgr = (ConnectivityManager)
        getSystemService(Context.CONNECTIVITY_SERVICE);
    	// The result is true only when an active network exists and reports itself connected; each
    	// button checks this before starting a request.
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		    return true;
		else
		    return false;	
	}
	

	/**
	 * Rows of the last found-bike search. It is filled on the background thread and then passed by
	 * onPostExecute to the results screen as an extra.
	 */
	ArrayList<HashMap<String, String>> arraylist;
	// the progress dialog goes with the screen, not left to a task that ends after it
	@Override
	protected void onDestroy() {
		// The dialog is dismissed before super.onDestroy runs.
		if (pDialog != null)
			pDialog.dismiss();
		super.onDestroy();
	}

	class AttemptFoundBike extends AsyncTask<JSONObject, JSONObject, JSONObject> {
	     boolean failure = false;
	     @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         pDialog = new ProgressDialog(Bike_found.this);
	         pDialog.setMessage("waiting for connection...");
	         pDialog.setIndeterminate(false);
	         pDialog.setCancelable(true);
	         pDialog.show();
	     }
	     @Override
	     protected JSONObject doInBackground(JSONObject... args) {
	         try
	         {
	             List<NameValuePair> params = new ArrayList<NameValuePair>();
	             // The device language code, such as "it", goes with each request.
	             params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
	             params.add(new BasicNameValuePair("found_bike","true"));
	             params.add(new BasicNameValuePair("id_stato",_nation_sigla));
	             params.add(new BasicNameValuePair("id_comune",id_comuni));
	             Log.d("request!", "starting");
	             JSONObject json;
	             // A null reply leads to the "server not responding" toast in onPostExecute.
	             json = jsonParser.makeHttpRequest("https://www.cycle-index.example/app/app_found_bike.php","POST", params);
	             
	             if (json != null){
	                 Log.d("My Bike attempt", json.toString());
	                 arraylist = new ArrayList<HashMap<String, String>>();
	                 Log.d("Stolen Bike Successful!", "Stolen Bike Successful!");
                     JSONArray readBike = json.getJSONArray("bike");
                     for (int i = 0; i < readBike.length(); i++) {
                          HashMap<String, String> map = new HashMap<String, String>();
                          JSONObject e = readBike.getJSONObject(i); 
                          // A missing success key counts as 1, so ordinary bike rows are kept and
                          // only status-only entries are skipped.
                          if (e.optInt(TAG_SUCCESS, 1) == 0) // nothing found: success and message only
                              continue;
                          map.put("id_bike", e.getString("id_bike"));
                          map.put("bike_from", "found");
                          // Display values carry HTML bold tags and localized labels; "serial" on
                          // the next line keeps the raw id without formatting.
                          map.put("id",getString(R.string.bike_found_page_result_id)+": "+"<b>"+e.getString("id")+"</b>");
                          map.put("serial", e.getString("id"));
                          // The server sends the text "null" for empty fields, and it is shown as
                          // " - ".
                          if(e.getString("codice_personale").equals("null")){
                        	  map.put("codice_personale",getString(R.string.bike_found_page_result_personal_code)+": "+"<b> - </b>");
                          }else{
                        	  map.put("codice_personale",getString(R.string.bike_found_page_result_personal_code)+": "+"<b>"+e.getString("codice_personale")+"</b>");
                          }
                          // The date the bike was found is stored under the "stato" key with the
                          // status label.
                          map.put("stato",getString(R.string.bike_found_page_result_status)+": "+"<b>"+e.getString("data_ritrovo")+"</b>");
                          if(e.getString("descrizione").equals("null")){
                        	  map.put("descrizione",getString(R.string.bike_found_page_result_description)+"<br>"+"<b> - </b>");
                          }else{
                        	  map.put("descrizione",getString(R.string.bike_found_page_result_description)+"<br>"+"<b>"+e.getString("descrizione")+"</b>");
                          }
                          map.put("foto1", e.getString("foto01"));
                          map.put("foto2", e.getString("foto02"));
                          map.put("foto3", e.getString("foto03"));
                          map.put("foto4", e.getString("foto04"));
                          map.put("foto5", e.getString("foto05"));
                          map.put("comune", getString(R.string.bike_my_bike_page_result_city)+": "+"<b>"+e.getString("comune")+"</b>");
                          map.put("privacy", e.getString("privacy"));
                          arraylist.add(map);
                     }
                     
	                 // The raw JSON is returned so that onPostExecute can tell "nothing found"
	                 // from real results; the rows themselves are in arraylist.
	                 return json;
		         }

		     } catch (JSONException e) {
		             e.printStackTrace();
		                  
		     }
	    	 return null;
		}
		protected void onPostExecute(JSONObject json) {
	        pDialog.dismiss();
	        if (json != null){
	            try {
		        	JSONArray readBike = json.getJSONArray("bike");
			    	// When the array holds at most one entry and the first has success 0, nothing
			    	// was found and that entry's message is shown. An array with more than one
			    	// entry opens the results screen with arraylist.
			    	if (!(readBike.length() <= 1 && readBike.getJSONObject(0).getInt(TAG_SUCCESS) == 0)){
			    		Intent i = new Intent(Bike_found.this, Bike_stolen_found_result.class);
			    		i.putExtra("arrayList", arraylist);
			    		startActivity(i);
			    	}else{
			    		Toast.makeText(Bike_found.this, readBike.getJSONObject(0).getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
			    	}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }else{
	        	Toast.makeText(Bike_found.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
	class AttemptLocalizzation extends AsyncTask<JSONObject, JSONObject, JSONObject> {
	     boolean failure = false;
	     @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         pDialog = new ProgressDialog(Bike_found.this);
	         pDialog.setMessage("waiting for connection...");
	         pDialog.setIndeterminate(false);
	         pDialog.setCancelable(true);
	         pDialog.show();
	     }
	     @Override
	     protected JSONObject doInBackground(JSONObject... args) {
	         try
	         {
	             List<NameValuePair> params = new ArrayList<NameValuePair>();
	             params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
	             params.add(new BasicNameValuePair("coordinate", "true"));
	             params.add(new BasicNameValuePair("latitudine", latitude + ""));
	             params.add(new BasicNameValuePair("longitudine", longitude + ""));
	             Log.d("request!", "starting");
	             JSONObject json;
	             json = jsonParser.makeHttpRequest("https://www.cycle-index.example/app/app_localizzation.php","POST", params);
	             
	             if (json != null){
	                 Log.d("Localizzation attempt", json.toString());
                     // Both outcomes return the JSON; onPostExecute chooses between them by
                     // reading success again.
                     if (json.getInt(TAG_SUCCESS) == 1) {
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
		protected void onPostExecute(JSONObject json) {
	        pDialog.dismiss();
	        if (json != null){
	            try {
			    	// On success 0 the server message is shown and the session values are used. On
			    	// success 1 the server's nation, city and their ids fill the form.
			    	if (json.getInt(TAG_SUCCESS) == 0){
			    		Toast.makeText(Bike_found.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
		        		button_nation.setText(global.get_stato());
		        		button_city.setText(global.get_comune());
		        		_nation_sigla = global.get_id_stato();
		        		_city_sigla = global.get_id_comune();
			    	}else if(json.getInt(TAG_SUCCESS) == 1){
	        			button_nation.setText(json.getString("stato"));
		    			button_city.setText(json.getString("comune"));
		    			_nation_sigla = json.getString("sigla");
		    			_city_sigla = json.getString("id_comune");
			    	}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }else{
	        	Toast.makeText(Bike_found.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
	class AttemptLocalizzationRadius extends AsyncTask<JSONObject, JSONObject, JSONObject> {
	     boolean failure = false;
	     @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         pDialog = new ProgressDialog(Bike_found.this);
	         pDialog.setMessage("waiting for connection...");
	         pDialog.setIndeterminate(false);
	         pDialog.setCancelable(true);
	         pDialog.show();
	     }
	     @Override
	     protected JSONObject doInBackground(JSONObject... args) {
	         try
	         {
	             List<NameValuePair> params = new ArrayList<NameValuePair>();
	             params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
	             params.add(new BasicNameValuePair("coordinate", "true"));
	             params.add(new BasicNameValuePair("latitudine", latitude + ""));
	             params.add(new BasicNameValuePair("longitudine", longitude + ""));
	             // The radius is sent as a whole number of km from the seek bar.
	             params.add(new BasicNameValuePair("distance", progressChanged + ""));
	             Log.d("request!", "starting");
	             JSONObject json;
	             json = jsonParser.makeHttpRequest("https://www.cycle-index.example/app/app_localizzation_radius.php","POST", params);
	             
	             if (json != null){
	                 Log.d("Localizzation Radius attempt", json.toString());
	                 JSONArray readCity = json.getJSONArray("city_radius");
	                 Log.d("Localizzation Radius Successful!", "Localizzation Radius!");
	                 int count = 0;
	                 // Cleared first so that ids from an earlier search do not build up.
	                 id_comuni = "";
	                 // Builds a comma-separated list of the city ids within the radius
		    		 for (int i = 0; i < readCity.length(); i++) {
                       JSONObject e = readCity.getJSONObject(i);	    		
                       if (e.optInt(TAG_SUCCESS, 1) == 0) // nothing found: success and message only
                           continue;
		    			 if (readCity.length() != 0) {
							 // A comma follows every id except the one at the last index. For
							 // example, ids 5, 7 and 9 give "5,", then "5,7,", then "5,7,9".
							 if (!(count == readCity.length() - 1)) {
								 id_comuni = id_comuni + e.getString("id_comune") + ",";
							 } else {
								 id_comuni = id_comuni + e.getString("id_comune");
							 }
						 }
		    			 count++;
		    		 }
                     return json;
		         }

		     } catch (JSONException e) {
		             e.printStackTrace();
		                  
		     }
	    	 return null;
		}
		protected void onPostExecute(final JSONObject json) {
	        // This dialog is dismissed before AttemptFoundBike shows its own.
	        pDialog.dismiss();
	        if (json != null){
	            try {
		        	JSONArray readCity = json.getJSONArray("city_radius");
			    	// The same "nothing found" check as the bike search. Otherwise the found-bike
			    	// search is chained, using the id_comuni built in doInBackground.
			    	if (!(readCity.length() <= 1 && readCity.getJSONObject(0).getInt(TAG_SUCCESS) == 0)){
			    		new AttemptFoundBike().execute();
			    		Log.e("ID_COMUNI", id_comuni);
			    	}else{
			    		Toast.makeText(Bike_found.this, readCity.getJSONObject(0).getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
			    	}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }else{
	        	Toast.makeText(Bike_found.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
	

}
