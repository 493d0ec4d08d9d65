/*
 * Looks up a bike by an identifier that is typed or scanned, then opens its details screen. The
 * search button, or a scan result with request code 0 and RESULT_OK in onActivityResult, checks
 * connectivity and starts AttemptSearch_id. That task reads the search field, posts it with the
 * device language and, on success, starts Bike_details with fields copied from the reply. Failures
 * show the server's message or a no-response toast, and pDialog is shared across runs and
 * dismissed in onDestroy.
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

public class Bike_search_id extends Activity{
	
    JSONParser jsonParser = new JSONParser();
    EditText search_id;
    Button search_id_button;
    Button search_id_qr_button;
    TextView  login_button;
    Global global;
    
    /**
     * Each AttemptSearch_id run replaces this dialog in onPreExecute, and its onPostExecute
     * dismisses it.
     */
    private ProgressDialog pDialog;
    
    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);
	 	setContentView(R.layout.bike_search_id_activity);
	 	
	 	// The cast works only if the application object is a Global.
	 	global = ((Global)getApplicationContext());
	 	
	 	search_id_button = (Button)findViewById(R.id.search_id_button);
		// A manual search sends whatever is in the search field at the time the task runs.
		search_id_button.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v){
				        
						if(isConnected())
							new AttemptSearch_id().execute();
						else
							Toast.makeText(Bike_search_id.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
						
					}
				}
		);
	 	
	 	search_id_qr_button = (Button)findViewById(R.id.search_id_qr_button);
		search_id_qr_button.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v){
				        // Scan Code
						Intent intent = new Intent("com.google.zxing.client.android.SCAN");
						intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
						// Request code 0 is the only one onActivityResult acts on.
						startActivityForResult(intent, 0);
					}
				}
		);
	 	
	 	
	}
	
	/**
	 * This Activity listens for when zxing comes back from a scan
	 * and processes the data!
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

	 	// Results with other request codes are ignored.
	 	if (requestCode == 0) {
	 		if (resultCode == RESULT_OK) {
	 			
	             String contents = intent.getStringExtra("SCAN_RESULT");
	             Log.i("Register Bike", contents);
	             
	             //Inserire il codice nella casella di testo
	             search_id = (EditText)findViewById(R.id.search_id);
	             // The scanned text goes into the field because AttemptSearch_id reads the id from
	             // the field, not from this method.
	             search_id.setText(contents);
	             
	             // Handle successful scan
	             if(isConnected())
					new AttemptSearch_id().execute();
				else
					Toast.makeText(Bike_search_id.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
	             
	             
	 			
	         } else if (resultCode == RESULT_CANCELED) {
	             // Handle cancel
	        	 Log.i("App", "Scan unsuccessful");
	         }
	     }
 	}
	
	/**
	 * Login button click event, 
	 * Launching Login Activity
	 * */
	public void goLogin(View view){
	    Intent intent= new Intent(this, Login.class);
	    startActivity(intent);
	}
	
	/**
	 * Logout button click event, 
	 * logs out and launches Home Activity
	 * */
	public void goLogout(View view){
		
	 	// Logs out through Global before opening Home with the "logout" extra.
	 	global.logout();
		
		Intent intent= new Intent(this, Home.class);
		intent.putExtra("logout", "esci");
	    startActivity(intent);
	}
	
	/**
	 * Sends the same "logout" extra as goLogout without calling global.logout().
	 */
	public void goHome(View view){
	    Intent intent= new Intent(this, Home.class);
	    intent.putExtra("logout", "esci");
	    startActivity(intent);
	}
	
	public void goBike(View view){
	    Intent intent= new Intent(this, Bike.class);
	    startActivity(intent);
	}
	
	public void goDealer(View view){
	    Intent intent= new Intent(this, Dealer.class);
	    startActivity(intent);
	}
	
	 /**
	  * True only when an active network exists and reports itself connected.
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
		// The null check covers a screen closed before any search created a dialog.
		if (pDialog != null)
			pDialog.dismiss();
		super.onDestroy();
	}

	  /**
	   * Runs one search. A reply with success 1 starts Bike_details from doInBackground;
	   * onPostExecute then shows a message only for success 0 or a null reply.
	   */
	  class AttemptSearch_id extends AsyncTask<JSONObject, JSONObject, JSONObject> {
		  
	        boolean failure = false;
	        
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            pDialog = new ProgressDialog(Bike_search_id.this);
	            pDialog.setMessage("waiting for connection...");
	            pDialog.setIndeterminate(false);
	            pDialog.setCancelable(true);
	            pDialog.show();
	        }
	 
	        @Override
	        protected JSONObject doInBackground(JSONObject... args) {
	 
	            search_id  = (EditText)findViewById(R.id.search_id);
	            
	            // The text is taken as typed or scanned; an empty field is still sent.
	            String id_bike  = search_id.getText().toString();
	 
	            try {
	                
	                List<NameValuePair> params = new ArrayList<NameValuePair>();
	                
	                //Applico il default di Android!
	    			Locale l = Locale.getDefault();
	    			String language = l.getLanguage();
	    			
	    			params.add(new BasicNameValuePair("lang", language ));
	                params.add(new BasicNameValuePair("cerca_id", "true"));
	                params.add(new BasicNameValuePair("id_bike", id_bike));
	                
	                Log.d("request!", "starting");
	                
	                //Posting user data to script 
	                JSONObject json = jsonParser.makeHttpRequest(
	                        "https://www.cyclevault.example/app/app_bike.php", "POST", params);
	 
	                if (json != null) {
	                	Log.d("Search id bike attempt", json.toString());
	                    // A reply without "success", or with any key below missing, throws
	                    // JSONException, is caught and returns null, so the user sees the
	                    // no-response toast.
	                    if (json.getInt(TAG_SUCCESS) == 1) {
	                        Log.d("Search id bike Successful!", "OK");
	                        Intent i = new Intent(Bike_search_id.this, Bike_details.class);
	                        i.putExtra("id_bike", json.getString("id_bike"));
	                        i.putExtra("id", json.getString("id"));
	                        // "serial" gets the same "id" value as the "id" extra.
	                        i.putExtra("serial", json.getString("id"));
	                        i.putExtra("from", "search_id");
	                        //Carica il codice personale se esistente altrimenti un -
	                        if(json.getString("codice_personale").equals("null"))
	                        	i.putExtra("codice_personale", " - ");
	                        else
	                        	i.putExtra("codice_personale", json.getString("codice_personale"));
	                        i.putExtra("stato_vis", json.getString("stato_vis"));
	                        //Carica la descrizione se esistente altrimenti un -
	                        if(json.getString("descrizione").equals("null"))
	                        	i.putExtra("descrizione", " - ");
	                        else
	                        	i.putExtra("descrizione", json.getString("descrizione"));
	                        // The reply's foto01 to foto05 are passed on under the keys foto1 to
	                        // foto5.
	                        i.putExtra("foto1", json.getString("foto01"));
	                        i.putExtra("foto2", json.getString("foto02"));
	                        i.putExtra("foto3", json.getString("foto03"));
	                        i.putExtra("foto4", json.getString("foto04"));
	                        i.putExtra("foto5", json.getString("foto05"));
	                        i.putExtra("comune", json.getString("comune"));
	                        i.putExtra("privacy", json.getString("privacy"));
	                        // This screen stays open under the details screen, and the reply is
	                        // returned so onPostExecute still dismisses the dialog.
	                        startActivity(i);
	                        return json;
	                    }
	                    else{
	                    	Log.d("Search id bike Failure!", json.getString(TAG_MESSAGE));
	                        return json;
	                    }
	                }
	 
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	 
	            return null;
	        }
	 
	        protected void onPostExecute(JSONObject json) {
	            // dismiss pDialog once done
	        	
	        	pDialog.dismiss();
	        	
	        	if (json != null) {
	            
		        	try {
		        		// Success 1 needs nothing here because Bike_details was already started;
		        		// values other than 0 and 1 show nothing.
		        		if(json.getInt(TAG_SUCCESS) == 0){
		        			Toast.makeText(Bike_search_id.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
	        			}
		        	} catch (JSONException e) {
		                e.printStackTrace();
		            }
	
	        	}
	        	else{
	        		
	        		Toast.makeText(Bike_search_id.this,"Attenzione! Il server non risponde...",Toast.LENGTH_LONG).show();
	        		
	        	}
	            
	        }
	    }
	
}
