/*
 * Shows one bike's details and up to five photos. If the Intent carries "id", the values come
 * straight from its extras. If it carries only "serial", the AttemptBikeDetails task fetches them
 * from the server, and its onPostExecute feeds them to the same goBikeDetails. The fields TYPE,
 * ID_BIKE, SERIAL, BIKE_FROM and PRIVACY are filled from the extras or overwritten by the server
 * reply. onActivityResult later reads them when goMessage's Chooser_dialog returns, to decide
 * whether to open Send_email and with which extras.
 */
package com.torvanor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvanor.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Bike_details extends Activity {
	
	/**
	 * Tag used for the screen-width log in goBikeDetails.
	 */
	private String TAG = "SEARCH_ID_RESULT";
	Global global;
	TextView login_button;
	ImageButton message, pdf;
	ImageView imageView1, imageView2, imageView3, imageView4, imageView5;
	/**
	 * Slot k shows the k-th entry of foto, so photos fill slots from the first one on.
	 */
	ImageView[] imgviewArray = new ImageView[5];
	/**
	 * Photo file names appended by goBikeDetails, in argument order, with "null" entries left out.
	 */
	final ArrayList<String> foto = new ArrayList<String>();

	TextView id, personal_code, city, status, description;
	
	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser();
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	
	/**
	 * Sent to the server as id_bike when the screen is opened with "serial" but no "id".
	 */
	private String serial = null;
	// bike details
	String TYPE = null;
	/**
	 * Copied into the Send_email Intent; PRIVACY "0" allows messaging and "1" refuses it with a
	 * toast.
	 */
	String ID_BIKE = null;
	String SERIAL = null;
	String BIKE_FROM = null;
	String PRIVACY = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bike_details_activity);
		
		global = (Global) getApplicationContext();
		message = (ImageButton) findViewById(R.id.message);
		pdf = (ImageButton) findViewById(R.id.pdf);
		
		id = (TextView) findViewById(R.id.id_bike);
		personal_code = (TextView) findViewById(R.id.id_bike2);
		city = (TextView) findViewById(R.id.city);
		status = (TextView) findViewById(R.id.status_bike);
		description = (TextView) findViewById(R.id.descrizione_bike);
		
		// getExtras() is dereferenced directly, so this screen expects to be started with extras.
		// Each field is set only when its extra is present and otherwise stays null.
		if (getIntent().getExtras().getString("from") != null) {
			TYPE = getIntent().getExtras().getString("from");
		}
		if (getIntent().getExtras().getString("id_bike") != null) {
			ID_BIKE = getIntent().getExtras().getString("id_bike");
		}
		if (getIntent().getExtras().getString("serial") != null) {
			SERIAL = getIntent().getExtras().getString("serial");
		}
		if (getIntent().getExtras().getString("bike_from") != null) {
			BIKE_FROM = getIntent().getExtras().getString("bike_from");
		}
		if (getIntent().getExtras().getString("privacy") != null) {
			PRIVACY = getIntent().getExtras().getString("privacy");
		}
		
		
		// "id" takes precedence over "serial". With neither, nothing is loaded and the views keep
		// their layout contents.
		if (getIntent().hasExtra("id")) {
			goBikeDetails(getIntent().getExtras().getString("from"), getIntent().getExtras().getString("id"), 
				getIntent().getExtras().getString("codice_personale"), getIntent().getExtras().getString("comune"),
				getIntent().getExtras().getString("stato_vis"), getIntent().getExtras().getString("descrizione"), 
				getIntent().getExtras().getString("foto1"), getIntent().getExtras().getString("foto2"), 
				getIntent().getExtras().getString("foto3"), getIntent().getExtras().getString("foto4"), 
				getIntent().getExtras().getString("foto5"));
		} else if (getIntent().hasExtra("serial")){
			serial = getIntent().getExtras().getString("serial");
			// The lookup runs off the UI thread; the views are filled later, in onPostExecute.
			new AttemptBikeDetails().execute();
		}
	}
	
	/**
	 * from selects the text format. "search_id" prefixes each value with a localized label and
	 * bolds it; "stolen" shows the values as given; any other value leaves the text views alone
	 * but still loads photos. from and each photo argument must be non-null, since equals is
	 * called on them.
	 */
	void goBikeDetails(String from, String id, String personal_code_, String city_, String status_, String description_, String foto1, String foto2, String foto3, String foto4, String foto5){
		if(from.equals("search_id")) {
			this.id.setText(Html.fromHtml(getString(R.string.bike_search_id_page_result_id) + ": <b>" + id + "</b>"));
			this.personal_code.setText(Html.fromHtml(getString(R.string.bike_search_id_page_result_personal_code) + ": <b>" + personal_code_ + "</b>"));
			this.city.setText(Html.fromHtml(getString(R.string.bike_search_id_page_result_city) + ": <b>" + city_ + "</b>"));
			this.status.setText(Html.fromHtml(getString(R.string.bike_search_id_page_result_status) + ": <b>" + status_ + "</b>"));
			this.description.setText(Html.fromHtml(getString(R.string.bike_search_id_page_result_description) + "<br> <b>" + description_ + "</b>"));
		} else if(from.equals("stolen")) {
			this.id.setText(Html.fromHtml(id));
			this.personal_code.setText(Html.fromHtml(personal_code_));
			this.city.setText(Html.fromHtml(city_));
			this.status.setText(Html.fromHtml(status_));
			this.description.setText(Html.fromHtml(description_));
		}
		// The text "null" marks an empty photo slot, and gaps are closed. For example,
		// foto1="a.jpg", foto2="null", foto3="b.jpg" gives foto=[a.jpg, b.jpg], shown in slots 0
		// and 1.
		if (!foto1.equals("null")) {
        	foto.add(foto1);
        }
        if (!foto2.equals("null")) {
        	foto.add(foto2);
        }
        if (!foto3.equals("null")) {
        	foto.add(foto3);
        }
        if (!foto4.equals("null")) {
	    	foto.add(foto4);
	    }
        if (!foto5.equals("null")) {
        	foto.add(foto5);
	    }
        
        
        // Only the width is used for sizing; the height is just logged.
        Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
    	display.getSize(size);
    	int width = size.x;
    	int height = size.y;
    	Log.d(TAG,"width: "+width);
    	Log.d("TAG","height: "+height);
    	
    	imageView1 = (ImageView)findViewById(R.id.imageview1);
		imageView2 = (ImageView) findViewById(R.id.imageview2);
		imageView3 = (ImageView) findViewById(R.id.imageview3);
		imageView4 = (ImageView) findViewById(R.id.imageview4);
		imageView5 = (ImageView) findViewById(R.id.imageview5);
		
		imgviewArray[0] = imageView1;
    	imgviewArray[1] = imageView2;
        imgviewArray[2] = imageView3;
        imgviewArray[3] = imageView4;
        imgviewArray[4] = imageView5;

		// three thumbnails per row
		for (int i = 0; i < imgviewArray.length; i++) {
			// Square side = (width - 40) / 3 with integer division. For example, width 1080 gives
			// 1040 / 3 = 346 px.
			imgviewArray[i].getLayoutParams().width = (width - 40) / 3;
			imgviewArray[i].getLayoutParams().height = (width - 40) / 3;
			imgviewArray[i].setAdjustViewBounds(true);
			// FIT_XY stretches each image to fill the square regardless of its aspect ratio.
			imgviewArray[i].setScaleType(ImageView.ScaleType.FIT_XY);
		}

        // Slots past foto.size() get neither an image nor a click listener.
        for(int k = 0; k < foto.size(); k++) {
        	ImageLoader imgLoader = new ImageLoader(this);
            imgLoader.DisplayImage("https://www.cycle-records.example/uploads_t/" + foto.get(k), 0, imgviewArray[k]);
            // A per-iteration copy is needed because the anonymous listener cannot capture the
            // loop variable k.
            final String foto_final = foto.get(k);
            // The grid loads from the uploads_t folder, while a tap opens Gallery_dialog with the
            // image under the uploads folder.
            imgviewArray[k].setOnClickListener(new View.OnClickListener() {
			 	@Override
				public void onClick(View v) {
					Intent intent = new Intent(Bike_details.this, Gallery_dialog.class);
					intent.putExtra("foto_show", "https://www.cycle-records.example/uploads/" + foto_final);
					startActivity(intent);
					}	
				});
            }

	}
	
	// the progress dialog goes with the screen, not left to a task that ends after it
	@Override
	protected void onDestroy() {
		if (pDialog != null)
			pDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Takes its input from the serial field, not from execute() arguments. It returns the server's
	 * JSON, or null when there is no reply or a JSONException occurs.
	 */
	class AttemptBikeDetails extends AsyncTask<JSONObject, JSONObject, JSONObject> {

		boolean failure = false;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Kept in the activity field so onDestroy can dismiss it. Being cancelable, Back hides
			// the dialog while the request keeps running.
			pDialog = new ProgressDialog(Bike_details.this);
			pDialog.setMessage("waiting for connection...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Requesting bike details by serial
		 * */
		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();				
				// Sends the device language code, the cerca_id flag and the serial as id_bike.
				params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
				params.add(new BasicNameValuePair("cerca_id", "true"));
				params.add(new BasicNameValuePair("id_bike", serial));
				String url_bike_details = "https://www.cycle-records.example/app/app_bike.php";
				Log.d("request!", "starting");
				JSONObject json_bike_details = jsonParser.makeHttpRequest(url_bike_details, "POST", params);
				
				if (json_bike_details != null) {
					Log.d("Bike details attempt", json_bike_details.toString());
					// Success and failure replies are both returned; onPostExecute tells them
					// apart on the UI thread. A reply without a "success" key throws, ends in null
					// and shows the no-response toast.
					if (json_bike_details.getInt(TAG_SUCCESS) == 1) {
						Log.d("Bike details Successful!", "Bike details Successful!");
				
						return json_bike_details;
					}else{
						
						Log.d("Bike Details Failure!", json_bike_details.getString(TAG_MESSAGE));
						return json_bike_details;
						
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;

		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(JSONObject file_url) {
			pDialog.dismiss();
			if (file_url != null){
				try {
					// success 0 shows the server's message and success 1 fills the screen. Any
					// other value only dismisses the dialog.
					if (file_url.getInt(TAG_SUCCESS) == 0) {
						Toast.makeText(Bike_details.this, file_url.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
					} else if(file_url.getInt(TAG_SUCCESS) == 1) {
						// "-" replaces a "null" personal code or description; the other fields are
						// passed through unchanged.
						String codice_personale  = "-";
						String descrizione  = "-";
						
						// Overwrites the shared fields so later message or abuse actions target
						// this fetched bike. ID_BIKE comes from "id_bike", while SERIAL and the
						// displayed id come from "id".
						TYPE = "search_id";
						ID_BIKE = file_url.getString("id_bike");
						SERIAL = file_url.getString("id");
						BIKE_FROM = "";
						PRIVACY = file_url.getString("privacy");
						
						if (!file_url.getString("codice_personale").equals("null")) {
							codice_personale = file_url.getString("codice_personale");
						}
						if (!file_url.getString("descrizione").equals("null")) {
							descrizione = file_url.getString("descrizione");
						}
						goBikeDetails("search_id", file_url.getString("id"), codice_personale, file_url.getString("comune"),
								file_url.getString("stato_vis"), descrizione, file_url.getString("foto01"),
								file_url.getString("foto02"), file_url.getString("foto03"),
								file_url.getString("foto04"), file_url.getString("foto05"));
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(Bike_details.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
			}

		}
	}
	
	/**
	 * Request code 2000 is what onActivityResult matches.
	 */
	public void goMessage(View v) {
    	Intent intent = new Intent(Bike_details.this, Chooser_dialog.class);
    	intent.putExtra("from", "bike_details");
		startActivityForResult(intent, 2000);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.e("onActivityResult", "dentro:" + requestCode);
	    if(requestCode == 2000) {
	    	// Only result code 102 is handled; its RESULT_CHOICE is compared with "message" and
	    	// "abuse".
	    	if (resultCode == 102) {
	    		String choose = data.getStringExtra(Chooser_dialog.RESULT_CHOICE);
	    		if (choose.equals("message")){
	    			// Messaging needs a logged-in user and PRIVACY "0"; each refusal shows its own
	    			// toast.
	    			if(global.is_logged()){
	    				if(PRIVACY.equals("0")){
			    			Intent intent = new Intent(Bike_details.this, Send_email.class);
							intent.putExtra("type", TYPE);
							intent.putExtra("id_bike", ID_BIKE);
							intent.putExtra("serial", SERIAL);
							intent.putExtra("bike_from", BIKE_FROM);
							startActivity(intent);
	    				} else if(PRIVACY.equals("1")){
	    					Toast.makeText(Bike_details.this, getString(R.string.send_message_text_no_privacy), Toast.LENGTH_LONG).show();
	    				}
	    			} else {
	    				Toast.makeText(Bike_details.this, getString(R.string.send_message_text_no_login), Toast.LENGTH_LONG).show();
	    			}
	    		} else if (choose.equals("abuse")){
	    			// Abuse reports check connectivity before login and send type "abuse" without
	    			// bike_from.
	    			if(isConnected()) {
	    				if(global.is_logged()){
	    					Intent intent = new Intent(Bike_details.this, Send_email.class);
	    					intent.putExtra("type", "abuse");
	    					intent.putExtra("id_bike", ID_BIKE);
	    					intent.putExtra("serial", SERIAL);
	    					startActivity(intent);
	    				} else {
	    					Toast.makeText(Bike_details.this, getString(R.string.send_abuse_message_text_no_login), Toast.LENGTH_LONG).show();
	    				}
	    			} else {
	    				Toast.makeText(Bike_details.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	}
	    }
	}
	
	public void goLogin(View v) {
		Intent i = new Intent(Bike_details.this, Login.class);
		startActivity(i);
	}
	
	public void goLogout(View v) {
		global.logout();
		Intent i = new Intent(Bike_details.this, Home.class);
		i.putExtra("logout", "esci");
		// finish() removes this screen from the back stack before Home opens with the "logout"
		// extra.
		finish();
		startActivity(i);
	}	
	
    /**
     * Same extra as goLogout, but the session stays and this screen remains on the stack.
     */
    public void goHome(View v){
    	Intent i = new Intent(Bike_details.this, Home.class);
    	i.putExtra("logout", "esci");
    	startActivity(i);

    }
    
    public void goBike(View v){
    	Intent i = new Intent(Bike_details.this, Bike.class);
    	startActivity(i);
    }
    
    public void goDealer(View v){
    	Intent i = new Intent(Bike_details.this, Dealer.class);
    	startActivity(i);
    }
    
    /**
     * True only when an active network exists and reports connected; in this screen it guards the
     * abuse path.
     */
    public boolean isConnected() {
    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }
}
