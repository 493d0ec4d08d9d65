/*
 * List picker opened by Register. The "type" extra picks a nation lookup (AttemptNation) or a city
 * lookup (AttemptCity) for the code passed in "_nation_sigla". Both tasks post to the same
 * endpoint and append Combo entries to the shared arraylist. They then bind a
 * Search_comboListViewAdapter and filter it with the lowercased search text, filtering again after
 * every edit. The search box is pre-filled with the caller's current text, so the first filter
 * already narrows the list.
 */
package com.torvanor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search_combo extends Activity {
	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser();
    Search_comboListViewAdapter adapter;
	ListView list;
	/**
	 * Created once per activity and only appended to, so each launch of the picker starts with an
	 * empty list.
	 */
	ArrayList<Combo> arraylist = new ArrayList<Combo>();
    EditText editsearch;
    String[] name;
    String[] key;
    /**
     * Stays null unless both city extras are present; it is posted as the "nation" parameter of
     * the city query.
     */
    String _nation_sigla = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_combo);
		
		// The two type checks are independent: "nation" and "city" each start at most one task,
		// and any other type starts none.
		if(getIntent().hasExtra("type")){
			if(getIntent().getExtras().getString("type").equals("nation")){
				
				// The pre-fill happens only when the caller sent the current text; onPostExecute
				// looks the search box up again either way.
				if(getIntent().hasExtra("nation")){
				  editsearch = (EditText) findViewById(R.id.search);
				  editsearch.setText(getIntent().getExtras().getString("nation"));
				  // Puts the cursor after the pre-filled text so typing continues from the end.
				  editsearch.setSelection(editsearch.length());
				}
			    
				new AttemptNation().execute();
			}
		}
		if(getIntent().hasExtra("type")){
			if(getIntent().getExtras().getString("type").equals("city")){
				
				// Both extras are required; without them the query is sent with a null nation
				// code.
				if(getIntent().hasExtra("city") && getIntent().hasExtra("_nation_sigla")){
					  editsearch = (EditText) findViewById(R.id.search);
					  editsearch.setText(getIntent().getExtras().getString("city"));
					  editsearch.setSelection(editsearch.length());
					  _nation_sigla = getIntent().getExtras().getString("_nation_sigla");
				}
			    
				new AttemptCity().execute();
			}
		}
	}

    // the progress dialog goes with the screen, not left to a task that ends after it
    @Override
    protected void onDestroy() {
        if (pDialog != null)
            pDialog.dismiss();
        super.onDestroy();
    }

    class AttemptNation extends AsyncTask<JSONObject, JSONObject, JSONObject> {
    	  boolean failure = false;

          @Override
          protected void onPreExecute() {
      	    super.onPreExecute();
            // The dialog reference is shared with onDestroy through the pDialog field.
            pDialog = new ProgressDialog(Search_combo.this);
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
                // The flag selects the nation list from the shared endpoint.
                params.add(new BasicNameValuePair("nation", "true"));
                
                Log.d("request!", "starting");
                //Posting user data to script 
	    	    JSONObject json = jsonParser.makeHttpRequest("https://www.cycleindex.example/app/app_nation_city.php", "POST", 
	    	    params);
                
                if (json != null) {
                    Log.d("Login attempt", json.toString());
                    Log.d("Nation Successful!", "Nation Successful!");
               	    
               		// A missing "nation" array, or a missing sigla or nome in any entry, throws
               		// JSONException; the task then returns null and onPostExecute shows the toast.
               		JSONArray nations = json.getJSONArray("nation");

					// looping through All Nation
					for (int i = 0; i < nations.length(); i++) {                		

	                   JSONObject c = nations.getJSONObject(i);

	             	   // The code goes first and the display name second.
	             	   Combo wp = new Combo(c.getString("sigla"), c.getString("nome"));
	              	   // adding nation to combo list
	          	   	   arraylist.add(wp);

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
 			//dismiss the dialog once nations are loaded
 			pDialog.dismiss();
 			if (json != null) {
 				Log.d("onPostExecute!","dentro");

				// Locate the listview in search_combo.xml
				list = (ListView) findViewById(R.id.listview);
				// Pass the results into Search_comboListViewAdapter.java
				adapter = new Search_comboListViewAdapter(Search_combo.this, arraylist, "nation");

				// Binds the Adapter to the ListView
				list.setAdapter(adapter);
				
		        // Locate the EditText in search_combo.xml
		        editsearch = (EditText) findViewById(R.id.search);
		        // The pre-filled text is applied once right away, so the list matches it before
		        // any typing; for example, pre-filled "Ita" filters with "ita".
		        adapter.filter(editsearch.getText().toString().toLowerCase(Locale.getDefault()));

		       
		        // Capture Text in EditText
		        editsearch.addTextChangedListener(new TextWatcher() {

		            @Override
		            public void afterTextChanged(Editable arg0) {
		                // Lowercased with the default locale, the same way as the initial filter
		                // call.
		                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
		                adapter.filter(text);
		            }

		            @Override
		            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
		                    int arg3) {

		            }

		            @Override
		            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
		                    int arg3) {
		            }
		        });
			} else {
				Toast.makeText(Search_combo.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
			}
     }
  }
    
    class AttemptCity extends AsyncTask<JSONObject, JSONObject, JSONObject> {
    	  boolean failure = false;

          @Override
          protected void onPreExecute() {
      	    super.onPreExecute();
            // The dialog reference is shared with onDestroy through the pDialog field.
            pDialog = new ProgressDialog(Search_combo.this);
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
                // The flag selects the city list, limited to the nation code below.
                params.add(new BasicNameValuePair("city", "true"));
                params.add(new BasicNameValuePair("nation", _nation_sigla));
                
                Log.d("request!", "starting");
                //Posting user data to script 
	    	    JSONObject json = jsonParser.makeHttpRequest("https://www.cycleindex.example/app/app_nation_city.php", "POST", 
	    	    params);
                
                if (json != null) {
                    Log.d("City Successful!", "City Successful!");
               	    
               		// A missing "city" array, or a missing key in any entry, makes the task return
               		// null and show the toast.
               		JSONArray cities = json.getJSONArray("city");

					// looping through All City
					for (int i = 0; i < cities.length(); i++) {                		

	                   JSONObject c = cities.getJSONObject(i);

	             	   // The latitudine and longitudine values arrive as strings and are parsed to
	             	   // double; for example, "45.46" becomes 45.46.
	             	   Combo wp = new Combo(c.getString("id_comune"), c.getString("nome"), Double.parseDouble(c.getString("latitudine")), Double.parseDouble(c.getString("longitudine")));
	              	   // adding city to combo list
	          	   	   arraylist.add(wp);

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
 			//dismiss the dialog once cities are loaded
 			pDialog.dismiss();
 			if (json != null) {
 				Log.d("onPostExecute!","dentro");

				// Locate the listview in search_combo.xml
				list = (ListView) findViewById(R.id.listview);
				// Pass the results into Search_comboListViewAdapter.java
				adapter = new Search_comboListViewAdapter(Search_combo.this, arraylist, "city");

				// Binds the Adapter to the ListView
				list.setAdapter(adapter);
				
		        // Locate the EditText in search_combo.xml
		        editsearch = (EditText) findViewById(R.id.search);
		        // Applies the pre-filled city text once right away, in lowercase, before any
		        // typing.
		        adapter.filter(editsearch.getText().toString().toLowerCase(Locale.getDefault()));

		       
		        // Capture Text in EditText
		        editsearch.addTextChangedListener(new TextWatcher() {

		            @Override
		            public void afterTextChanged(Editable arg0) {
		                // Lowercased with the default locale, the same way as the initial filter
		                // call.
		                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
		                adapter.filter(text);
		            }

		            @Override
		            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
		                    int arg3) {

		            }

		            @Override
		            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
		                    int arg3) {
		            }
		        });
			} else {
				Toast.makeText(Search_combo.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
			}
     }
  }

}
