/*
 * Registration form. onCreate wires the register button, the login/logout header and a nation
 * field that opens Search_combo. onActivityResult stores the picked nation and city codes in
 * _nation_sigla and _city_sigla; it enables the city picker only after a nation has been chosen.
 * Pressing register runs AttempRegister when a network is available. The task reads the six text
 * fields and posts them with the two codes. On success 1 it finishes this screen and opens Login,
 * and onPostExecute then toasts the server's message. The two code fields are written by picker
 * results on the UI thread and read by the worker thread.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {
	
	// Progress Dialog
	private ProgressDialog pDialog;

	// JSON parser class
	JSONParser jsonParser = new JSONParser();
	TextView login_button;	
	EditText _email;
	EditText _email_repeat;
	EditText _password;
	EditText _password_repeat;
	EditText _nome;
	EditText _cognome;
	EditText button_nation;
	EditText button_city;
	/**
	 * Null until a nation is picked; posted as id_stato.
	 */
	String _nation_sigla = null;
	/**
	 * Null until a city is picked; posted as id_comune.
	 */
	String _city_sigla = null;
	
	//Global variables
	Global global;
	
	// JSON response keys
	private static final String TAG_SUCCESS = "success";
	/**
	 * Keys read from the server reply: the integer status and the text shown to the user.
	 */
	private static final String TAG_MESSAGE = "message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		// Keeps the soft keyboard hidden when the form first opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Look up for the register button
   		Button button = (Button) findViewById(R.id.register_button);
   		// Add the listener
        button.setOnClickListener(new View.OnClickListener() {
	  		public void onClick(View buttonView) {
			 	// Connectivity is checked on every press, and each press that passes starts a new
			 	// task.
			 	if(isConnected()){
			 		new AttempRegister().execute();
			 	} else {
			 		Toast.makeText(Register.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
			 	}
			}
		});	 
		
        // Global variables **********************************************************************
	  	global = (Global) getApplicationContext();
		login_button = (TextView) findViewById(R.id.topLogin);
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
		
		// Get and set Nation *******************************************************************************
		button_nation = (EditText) findViewById(R.id.nation);
		
		// Capture button clicks
		button_nation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			// Start Search_combo.class
			Intent myIntent = new Intent(Register.this, Search_combo.class);	
			
			myIntent.putExtra("type", "nation");	 
			myIntent.putExtra("nation", button_nation.getText().toString());
			// Request code 1 marks a nation pick for onActivityResult.
			startActivityForResult(myIntent, 1);
			}
		});	
	}
	
	/**
	 * The picker returns custom result codes: 10 pairs with request 1 for a nation, and 20 pairs
	 * with request 2 for a city. A cancelled pick, or any other combination, changes nothing, so
	 * data is not read in those cases.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nazione
		if(resultCode == 10 && requestCode==1){
			// Both the display name and the code must be present; otherwise the result is ignored.
			if (data.hasExtra("result_nazione") && data.hasExtra("result_nazione_sigla")) {

				button_nation.setText(data.getExtras().getString("result_nazione"));
				_nation_sigla = data.getExtras().getString("result_nazione_sigla");
				
				// The city field gets its click listener only here, so the city picker cannot be
				// opened before a nation is chosen. Each new nation pick also empties the city
				// text.
				button_city = (EditText) findViewById(R.id.city);
				button_city.setText("");
				
				button_city.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
					// Start Search_combo.class
					Intent myIntent = new Intent(Register.this, Search_combo.class);
					
					myIntent.putExtra("type", "city");	 
					myIntent.putExtra("city", button_city.getText().toString());
					// The picker needs the nation code to request only that nation's cities.
					myIntent.putExtra("_nation_sigla", _nation_sigla);
					startActivityForResult(myIntent, 2);
					}
				});
			}
		}
		// Citta
		if(resultCode == 20 && requestCode==2){
			// City results arrive only through the listener set after a nation pick, so
			// button_city is already assigned when this runs.
			if (data.hasExtra("result_city") && data.hasExtra("result_city_sigla")) {
				
				button_city.setText(data.getExtras().getString("result_city"));
				_city_sigla = data.getExtras().getString("result_city_sigla");
				
				button_city = (EditText) findViewById(R.id.city);
			}
		}
	}
	
  public void goLogin(View v) {

	  Intent intent = new Intent(this, Login.class);
	  startActivity(intent);
	  
  }
  public void goLogout(View v) {

	  // Set logged "NO"
	  global.logout();
	 
	  Intent intent = new Intent(this, Home.class);
	  // Sends the same extra as goHome after clearing the session through Global.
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
   * Returns true only when an active network exists and reports itself connected; no active
   * network gives false.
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
	  if (pDialog != null)
		  pDialog.dismiss();
	  super.onDestroy();
  }

  /**
   * Submits the form off the UI thread; it returns the server reply, or null when the request gave
   * nothing or parsing threw.
   */
  class AttempRegister extends AsyncTask<JSONObject, JSONObject, JSONObject> {

	  boolean failure = false;
	  
        @Override
        protected void onPreExecute() {
	    	super.onPreExecute();
	        // A new dialog per press replaces the reference in pDialog.
	        pDialog = new ProgressDialog(Register.this);
	        pDialog.setMessage("waiting for connection...");
	        pDialog.setIndeterminate(false);
	        pDialog.setCancelable(true);
	        pDialog.show();
		}
      @Override
      protected JSONObject doInBackground(JSONObject... args) {
          // The field views are looked up and their text is read inside doInBackground, at the
          // moment the request is built.
          _email = (EditText)findViewById(R.id.email);
          _email_repeat = (EditText)findViewById(R.id.email_repaet);
          _password = (EditText)findViewById(R.id.password);
          _password_repeat = (EditText)findViewById(R.id.password_repaet);
       	  _nome = (EditText)findViewById(R.id.name);
       	  _cognome = (EditText)findViewById(R.id.surname);
       	  
          String email = _email.getText().toString();
          String email2 = _email_repeat.getText().toString();
          String password = _password.getText().toString();
          String password2 = _password_repeat.getText().toString();
          String nome = _nome.getText().toString();
          String cognome = _cognome.getText().toString();
          
          try {
              // Building Parameters
              List<NameValuePair> params = new ArrayList<NameValuePair>();
              // Both typed copies of email and password are sent as they are; this code makes no
              // comparison between them.
              params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
              params.add(new BasicNameValuePair("email", email));
              params.add(new BasicNameValuePair("email2", email2));
              params.add(new BasicNameValuePair("password", password));
              params.add(new BasicNameValuePair("password2", password2));
              params.add(new BasicNameValuePair("nome", nome));
              params.add(new BasicNameValuePair("cognome", cognome));
              // Either code is still null here if the user never completed that pick.
              params.add(new BasicNameValuePair("id_stato", _nation_sigla));
              params.add(new BasicNameValuePair("id_comune", _city_sigla));
              
              Log.d("request!", "starting");
              //Posting user data to script
	    	  JSONObject json = jsonParser.makeHttpRequest("https://www.cycleindex.example/app/app_register.php", "POST",params);
	           // full json response
              if(json!=null){
           	   Log.d("Register attempt", json.toString());
           	   // Checking for SUCCESS TAG
           	   int success = json.getInt(TAG_SUCCESS);
           	   // On success the activity is asked to finish and Login is started, before
           	   // onPostExecute shows the server's message.
           	   if (success == 1) {
        		  Log.d("Register Successful!", "Register Successful!");
        		  finish();
        		  // Launching Login
        		  Intent i = new Intent(Register.this, Login.class);
        		  startActivity(i);
              }else {
            	  // A missing message key throws here too, with the same null outcome.
            	  Log.d("Register Failure!", json.getString(TAG_MESSAGE));
              }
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
	      //dismiss the dialog once registration done
		pDialog.dismiss();
          if (json != null){
              try {
    			   // Only success values 1 and 0 show the message; any other value shows nothing.
    			   if(json.getInt(TAG_SUCCESS) == 1) {
    				   Toast.makeText(Register.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
    			   } else if (json.getInt(TAG_SUCCESS) == 0){
    				   Toast.makeText(Register.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
    			   }
			 } catch (JSONException e) {
				e.printStackTrace();
			} 
         } else {
        	 // A null reply covers both a failed request and one that could not be parsed.
        	 Toast.makeText(Register.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
         }
      }
  }

}
