/*
 * Lets the user pick a new status for one bike and send it, with a date and sometimes a new
 * owner's email, to a server. onCreate takes the bike id from the launching intent and, if the
 * intent carries both "stato_vis" and "id_stato", starts AttemptStati, which fills statiList in
 * the background; its onPostExecute then calls creaRadioButton to build the choices that fit the
 * current status. The radio buttons and the date picker fill id_stato_new, stato_vis_ and
 * data_stato, and goModifyStatus adds the email and starts AttemptModifyBikeStatus. On success
 * that task sets a result for the caller and finishes the activity. Both tasks share pDialog,
 * which onDestroy dismisses.
 */
package com.torvanor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bike_my_update_status extends Activity implements View.OnClickListener {
		
	    /**
	     * One parser instance serves both background tasks.
	     */
	    JSONParser jsonParser = new JSONParser();
	    private EditText email_new;
	    Global global;
	    /**
	     * id_bike comes from the intent; the other four stay null until a radio option, the date
	     * picker or goModifyStatus sets them, and AttemptModifyBikeStatus posts whatever they hold
	     * at that moment.
	     */
	    String id_bike = null;
	    String id_stato_new = null;
	    String data_stato = null;
	    String email_nuovo_proprietario = null;
	    String stato_vis_ = null;
	    
	    /**
	     * Filled once in onCreate as the date the picker opens on; month is zero-based, as
	     * Calendar.MONTH returns it.
	     */
	    private Calendar cal;
	    private int day;
	    private int month;
	    private int year;

	    /**
	     * Shared by both tasks: each onPreExecute replaces it with a new dialog and each
	     * onPostExecute dismisses it.
	     */
	    private ProgressDialog pDialog;
	    
	  	TextView stato_vis;
	  	/**
	  	 * Built by AttemptStati on its background thread and read by creaRadioButton at fixed
	  	 * positions 1, 2 and 3, so the order of the server's array matters.
	  	 */
	  	private List<Stati> statiList;
	    
	    // JSON Node names
	  	private static final String TAG_MESSAGE = "message";
	  	private static final String TAG_SUCCESS = "success";
	   
		@Override
		protected void onCreate(Bundle savedInstanceState) {
		 	super.onCreate(savedInstanceState);
		 	setContentView(R.layout.bike_my_update_status_activity);
		 	
		 	// The cast works only if the application object is a Global; otherwise it throws
		 	// ClassCastException.
		 	global = ((Global)getApplicationContext());
		 	
		 	//current date for the date picker dialog
		 	
		 	cal = Calendar.getInstance();
		 	// The picker's starting date is today's at creation time and is not updated after a
		 	// pick.
		 	day = cal.get(Calendar.DAY_OF_MONTH);
		 	month = cal.get(Calendar.MONTH);
		 	year = cal.get(Calendar.YEAR);
		 	
	        //email_nuovo_proprietario
		 	email_new  = (EditText)findViewById(R.id.emailNuovoProprietario);
	        
	        
	        // dateP is declared further down; its clicks reach this activity's onClick, which
	        // opens the date dialog.
	        dateP = (EditText) findViewById(R.id.datePicker);
	        dateP.setOnClickListener(this);
	        
	        // Without both extras no task runs, no radio buttons appear and id_stato_new stays
	        // null.
	        if (getIntent().hasExtra("stato_vis") && getIntent().hasExtra("id_stato")) {
	        	
	        	// getString gives null here if the "id_bike" extra is absent.
	        	id_bike = getIntent().getExtras().getString("id_bike");
	        	
	        	new AttemptStati().execute();
	        	
	        }
	        
		}
		
		/**
		 * Writes the picked date as day/month/year with the zero-based month raised by one, so
		 * selectedDay 7 and selectedMonth 2 give "7/3/" followed by the year, and stores that same
		 * text in data_stato.
		 */
		private DatePickerDialog.OnDateSetListener datePickerListener 
        = new DatePickerDialog.OnDateSetListener() {

			// called when the user sets a date in the dialog
			@Override
			public void onDateSet(DatePicker view, int selectedYear,
					int selectedMonth, int selectedDay) {

				// set selected date into textview
				dateP.setText(new StringBuilder().append(selectedDay).append("/")
						.append(selectedMonth+1).append("/").append(selectedYear));
				
				//data stato
				data_stato = dateP.getText().toString();
				

			}
		};
		 
		@Override
	    public void onClick(View v) {
	        // showDialog calls onCreateDialog only the first time, and the Activity reuses that
	        // managed dialog afterwards.
	        showDialog(0);

	 
	    }
		
		@Deprecated
		@Override
	    protected Dialog onCreateDialog(int id) {
	        // The id is ignored, so every showDialog call on this activity yields a date picker.
	        return new DatePickerDialog(this, datePickerListener, 
	                            year, month,day);
	    }
		
		private EditText dateP;
		
		/**
		 * Must run on the UI thread after statiList is filled. For current status "1" or "4" it
		 * needs at least three entries, and for "2" at least four. Any other id gives an empty
		 * group and leaves id_stato_new null.
		 */
		public void creaRadioButton(){
			
			stato_vis = (TextView)findViewById(R.id.stato_vis);
		    
		    stato_vis.setText( Html.fromHtml("<b>"+getIntent().getExtras().getString("stato_vis")+"</b>") );
			
			String id_stato = getIntent().getExtras().getString("id_stato");
		    
	        RelativeLayout ll = (RelativeLayout)findViewById(R.id.radioLayout);
	        
	        RadioGroup rg = new RadioGroup(this);
	        RadioButton[] rb = new RadioButton[5];
	        
	        // Statuses "1" and "4" offer two choices: the entry at position 1 and the entry at
	        // position 2.
	        if(id_stato.equals("1") || id_stato.equals("4")){
		        rb[0]  = new RadioButton(this);
		        rg.addView(rb[0]);
		        rb[0].setText(statiList.get(1).getStato());
		        rb[0].setOnClickListener(
						new View.OnClickListener(){
							public void onClick(View v){
								
								EditText email_new  = (EditText)findViewById(R.id.emailNuovoProprietario);
								// Hiding and clearing the email field means goModifyStatus sends
								// an empty email for this choice.
								email_new.setVisibility(EditText.GONE);
								email_new.setText("");
								
								// The id sent is the literal "2", not statiList.get(1).getId();
								// only the description comes from the list.
								id_stato_new = "2";
								stato_vis_ = statiList.get(1).getDescStato();
								
							}
						}
					);		        
		        
		        
		        //this option asks for the new owner's email
		        rb[1]  = new RadioButton(this);
		        rg.addView(rb[1]);
		        rb[1].setText(statiList.get(2).getStato());
		        rb[1].setOnClickListener(
						new View.OnClickListener(){
							public void onClick(View v){
								
								EditText email_new  = (EditText)findViewById(R.id.emailNuovoProprietario);
								// This choice shows the email field but does not clear it, so
								// earlier text is kept.
								email_new.setVisibility(EditText.VISIBLE);
								
								// The literal "3" is sent with the description at position 2.
								id_stato_new = "3";
								stato_vis_ = statiList.get(2).getDescStato();
							}
						}
					);
		        
	        }
	        
	        // Status "2" gets one button, and id_stato_new and stato_vis_ are set right away, with
	        // no click and no checked button.
	        if(id_stato.equals("2")){
		        //single option, selected as the new status right away
		        rb[0]  = new RadioButton(this);
		        rg.addView(rb[0]);
		        rb[0].setText(statiList.get(3).getStato());
		        id_stato_new = "4";
		        stato_vis_ = statiList.get(3).getDescStato();
	        }
	        
	        // Each call adds a new group, so a second call would show a second set of buttons.
	        ll.addView(rg);
	        
	    }	
		
		/**
		 * Modify status button click event
		 * A successful status change closes this activity
		 * */
		public void goModifyStatus(View view) {

			// Read at click time, so it is empty when the first choice hid and cleared the field.
			email_nuovo_proprietario  = email_new.getText().toString();
			
			// Without an active connection only a warning toast is shown and nothing is sent.
			if(isConnected())
				new AttemptModifyBikeStatus().execute();
			else
				Toast.makeText(this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
			
	         
		}
		
		/**
		 * Cancel button click event, 
		 * closes this activity
		 * */
		public void goCancel(View view){
			// Closing this activity
		    finish();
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
		 * Sends the same "logout" extra as goLogout but does not call global.logout().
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
		// The null check covers a screen closed before any task created a dialog.
		if (pDialog != null)
			pDialog.dismiss();
		super.onDestroy();
	}

		  /**
		   * Posts the chosen status, date and email for id_bike. A reply with success 1 sends the
		   * result and closes the screen from doInBackground; any other reply goes to
		   * onPostExecute.
		   */
		  class AttemptModifyBikeStatus extends AsyncTask<JSONObject, JSONObject, JSONObject> {
			  
		        boolean failure = false;
		        
		        @Override
		        protected void onPreExecute() {
		            super.onPreExecute();
		            pDialog = new ProgressDialog(Bike_my_update_status.this);
		            pDialog.setMessage("waiting for connection...");
		            pDialog.setIndeterminate(false);
		            // Cancelling only hides the dialog; the task keeps running.
		            pDialog.setCancelable(true);
		            pDialog.show();
		        }
		 
		        @Override
		        protected JSONObject doInBackground(JSONObject... args) {
		 
		            try {
		            	
		            			                
		                List<NameValuePair> params = new ArrayList<NameValuePair>();
		                
		                //Applico il default di Android!
		    			Locale l = Locale.getDefault();
		    			String language = l.getLanguage();
		    			
		    			params.add(new BasicNameValuePair("lang", language ));
		    			params.add(new BasicNameValuePair("modify_bike_status", "true"));
		    			params.add(new BasicNameValuePair("id_bike", id_bike ));
		    			// Each value is sent as it stands, including a null that was never set.
		    			params.add(new BasicNameValuePair("id_stato", id_stato_new ));
		    			params.add(new BasicNameValuePair("data", data_stato ));
		    			params.add(new BasicNameValuePair("email_nuovo_proprietario", email_nuovo_proprietario ));
		                
		                Log.d("request!", "starting");
		 
		                // A null reply, or a JSONException from a missing key, ends in a null
		                // return and the "server not responding" toast.
		                JSONObject json = jsonParser.makeHttpRequest(
		                        "https://www.cyclevault.example/app/app_modify_bike.php", "POST", params);
		 
		                if (json != null) {
		                    Log.d("Modify Bike attempt", json.toString());
		                    if (json.getInt(TAG_SUCCESS) == 1) {
		                        Log.d("Modify Bike Successful!", "Modify Bike Successful!");
		                        
		                        Log.e("stato_vis2", stato_vis_);
		                        
		                        // Send the new status back to the calling activity
		                        Intent data = new Intent();
		                        // The caller gets the description and the date joined by one
		                        // space, together with the new status id.
		                        data.putExtra("stato_vis2", stato_vis_+" "+data_stato);
		                        data.putExtra("id_stato", id_stato_new);
		                        // The result code is 101, and finish here runs before
		                        // onPostExecute on this path.
		                        setResult(101, data);

		                        //Close activity
		                        finish();		                        

		                        return json;
		                    }
		                    else{
		                    	Log.d("Modify Bike Failure!", json.getString(TAG_MESSAGE));
		                        return json;
		                    }
		                }
		 
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		 
		            return null;
		        }
		 
		        /**
		         * Only success 0 shows the server's message; success 1 needs nothing more because
		         * the activity is already finishing, and other values show nothing.
		         */
		        protected void onPostExecute(JSONObject json) {
		            // dismiss pDialog once done
		        	
		        	pDialog.dismiss();
		        	
		        	if (json != null) {
		            
			        	try {
			        		
			        		if(json.getInt(TAG_SUCCESS) == 1){
			        		}
					        else if(json.getInt(TAG_SUCCESS) == 0){
					        	
					    		Toast.makeText(Bike_my_update_status.this,json.getString(TAG_MESSAGE),Toast.LENGTH_LONG).show();
					    		
					        }
			        		
			        	} catch (JSONException e) {
			                e.printStackTrace();
			            }
		
		        	}
		        	else{
		        		
		        		Toast.makeText(Bike_my_update_status.this,"Attenzione! Il server non risponde...",Toast.LENGTH_LONG).show();
		        		
		        	}
		            
		        }
		    }
		  
		  /**
		   * Requests the list of statuses in the device language and turns each usable array entry
		   * into a Stati, so that onPostExecute can decide between a message and the radio
		   * buttons.
		   */
		  class AttemptStati extends AsyncTask<JSONObject, JSONObject, JSONObject> {
			  
		        boolean failure = false;
		        
		        @Override
		        protected void onPreExecute() {
		            super.onPreExecute();
		            pDialog = new ProgressDialog(Bike_my_update_status.this);
		            pDialog.setMessage("waiting for connection...");
		            pDialog.setIndeterminate(false);
		            pDialog.setCancelable(true);
		            pDialog.show();
		        }
		 
		        @Override
		        protected JSONObject doInBackground(JSONObject... args) {
		 
		            try {
		                
		                List<NameValuePair> params = new ArrayList<NameValuePair>();
		                
		    			//Applico il default di Android!
		    			Locale l = Locale.getDefault();
		    			String language = l.getLanguage();
		    			
		    			params.add(new BasicNameValuePair("lang", language ));
		    			params.add(new BasicNameValuePair("stati", "true"));
		    			
		                Log.d("request!", "starting");
		                
		                //Requesting the list of statuses from the script
		                JSONObject json = jsonParser.makeHttpRequest(
		                        "https://www.cyclevault.example/app/app_stati.php", "POST", params);
		 
		                if (json != null) {
		                	Log.d("Stati attempt", json.toString());
		                    Log.d("Stati Successful!", "Stati Successful!");
		                    
		                    
		                    // A reply without a "stati" array throws, which is caught and returns
		                    // null, so the "server not responding" toast appears.
		                    JSONArray statis = json.getJSONArray("stati");
		                    
		                    // A fresh list on each run replaces the previous one.
		                    statiList = new ArrayList<Stati>();
		                    
		                    for(int i = 0; i < statis.length(); i++){
		                        JSONObject c = statis.getJSONObject(i);
		                        // optInt defaults to 1, so entries without "success" are kept and
		                        // only entries with success 0 are skipped.
		                        if (c.optInt(TAG_SUCCESS, 1) == 0) // nothing found: success and message only
		                            continue;
		     
		                        String id = c.getString("id_stato");
		                        String stato = c.getString("stato");
		                        String desc_stato = c.getString("desc_stato");
		                        
		                        statiList.add(new Stati(id, stato, desc_stato));
		                        
		                    }
		                    
		                    // The reply is returned even when every entry was skipped and
		                    // statiList is empty.
		                    return json;
	                    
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
				        	
		        			JSONArray result = json.getJSONArray("stati");
				        	
					        // With an empty array, getJSONObject(0) throws and is caught, so
					        // neither a toast nor buttons appear; a single entry with success 0
					        // shows its message; anything else builds the buttons.
					        if(result.length() <= 1 && result.getJSONObject(0).getInt(TAG_SUCCESS) == 0){
					        	
					    		Toast.makeText(Bike_my_update_status.this,result.getJSONObject(0).getString(TAG_MESSAGE),Toast.LENGTH_LONG).show();
					    		
					        }
					        else{
					        	//crea i radio button
					        	creaRadioButton();
					        }
		        		
		        		} catch (JSONException e) {
		                    e.printStackTrace();
		                }
		            
		        	}
		        	else{
		        		
		        		Toast.makeText(Bike_my_update_status.this,"Attenzione! Il server non risponde...",Toast.LENGTH_LONG).show();
		        		
		        	}
		            
		        }
		    }
		  
		  /**
		   * Holds the id, the label shown on a radio button and the description passed back to the
		   * caller, for one status entry.
		   */
		  public class Stati {
		         //private variables
		         private String id;
		         private String stato;
		         private String desc_stato;

		         // Constructor
		         public Stati(String id, String stato, String desc_stato) {
		        	 this.id = id;
		        	 this.stato = stato;
		        	 this.desc_stato = desc_stato;
		         }
		        
		         public String getId(){
		        	 return this.id;
		         }
		         
		         public String getStato(){
		        	 return this.stato;
		         }
		         
		         public String getDescStato(){
		        	 return this.desc_stato;
		         }
		        
		 }
		 
		
		 
		
}
