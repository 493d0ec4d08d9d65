/*
 * Runs the edit screen for one bike. onCreate fills the form, five photo thumbnails and a QR image
 * from the launching Intent's extras. onActivityResult is the hub for every sub-screen, told apart
 * by request code: picked pictures are scaled to 800 px wide, shown in their slot and uploaded by
 * UploadTask; the status screen returns a new state; the chooser result opens a PDF link in the
 * browser. AttemptModifyBike posts the edited personal code and description. Both tasks and
 * onDestroy share pDialog, and the upload reads the slot from foto_position, which must be set
 * before the task starts.
 */
package com.torvanor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.torvanor.image.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Bike_my_update extends Activity{
	
	Global global;
	TextView  login_button;
	ImageView imageView1, imageView2, imageView3, imageView4, imageView5, imageView6;
	/**
	 * Slot number of the picture being uploaded, as text ("1" to "5"). onActivityResult sets it
	 * and UploadTask.doInBackground sends it as the "foto" part.
	 */
	String foto_position = null;
	private String TAG = "UPLOAD";

	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	/**
	 * Shared by both AsyncTasks: each onPreExecute replaces it, so it holds the dialog of
	 * whichever task started last.
	 */
	private ProgressDialog pDialog;
	
	EditText id,personal_code,description,status;
	
	/**
	 * Copied from Intent extras in onCreate and updated by the status screen result; they decide
	 * whether the status field can be tapped and what it passes on.
	 */
	String id_tipo_aggiornamento = null;
	String id_stato = null;
	String stato = null;
	String id_bike = null;
	String stato_vis2 = null;
	String scrittura = null;
	String scrittura_message = null;
	
	/**
	 * Used only by AttemptModifyBike to post the edit form and parse the JSON reply.
	 */
	JSONParser jsonParser = new JSONParser();	
	
	/**
	 * The "id" extra with every '#' removed, e.g. "#A12" becomes "A12". It names the QR image file
	 * on the server.
	 */
	String serial = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bike_my_update_activity);
		
		global = (Global) getApplicationContext();
		
		// All setup depends on the "id" extra. Without it no view is bound and every field stays
		// null.
		if(getIntent().hasExtra("id")){	
			
			//recupero scrittura
			scrittura = getIntent().getExtras().getString("scrittura");
			scrittura_message = getIntent().getExtras().getString("scrittura_message");
			
			//recupero id_bike
			id_bike =getIntent().getExtras().getString("id_bike");
			
			id = (EditText) findViewById(R.id.id_bike);	
			id.setEnabled(false);
			
			personal_code = (EditText) findViewById(R.id.id_bike2);
			status = (EditText) findViewById(R.id.status_bike);
			
			description = (EditText) findViewById(R.id.descrizione_bike);
			String cp = "";	
			
			// The extra is expected to be present. The literal text "null" means no value and
			// leaves the field empty instead of showing the word.
			if(!getIntent().getExtras().getString("codice_personale").equals("null")){
				cp = getIntent().getExtras().getString("codice_personale");
			}
			
			String desc = "";
			
			if(!getIntent().getExtras().getString("descrizione").equals("null")){
				desc = getIntent().getExtras().getString("descrizione");
			}
			
			id.setText(getIntent().getExtras().getString("id"));
			personal_code.setText(cp);
			status.setText(getIntent().getExtras().getString("stato_vis"));
			description.setText(desc);
			
			// Kept in fields because the status click listener and onActivityResult read them
			// later.
			id_tipo_aggiornamento = getIntent().getExtras().getString("id_tipo_aggiornamento");
			id_stato = getIntent().getExtras().getString("id_stato");
			stato = getIntent().getExtras().getString("stato_vis");
			
			Log.e("", "id_tipo_aggiornamento:" + id_tipo_aggiornamento);
			Log.e("", "id_stato:" + id_stato);	
			
			
			// When the update type is "3", no listener is attached and the status field cannot
			// open the status screen.
			if(!id_tipo_aggiornamento.equals("3")){
				status.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v){			
					// Only the write flag "1" opens the status screen. Any other value shows the
					// message supplied with the flag.
					if(scrittura.equals("1")){
						Intent intent = new Intent(Bike_my_update.this,Bike_my_update_status.class);						
						intent.putExtra("stato_vis",stato);
						intent.putExtra("id_stato",id_tipo_aggiornamento);
						intent.putExtra("id_bike",id_bike);									
						// Request code 100 routes the reply to the status branch of
						// onActivityResult, which expects result code 101.
						startActivityForResult(intent, 100);
					}else{
						Toast.makeText(Bike_my_update.this, scrittura_message, Toast.LENGTH_LONG).show();
					}
				}
			});				
			}
			
										
			// A photo name stays null when its extra holds the text "null". Null later selects the
			// placeholder drawable instead of a download.
			String foto1 = null;
			String foto2 = null;
			String foto3 = null;
			String foto4 = null;
			String foto5 = null;	
						
			if(!getIntent().getExtras().getString("foto1").equals("null")){
				foto1 = getIntent().getExtras().getString("foto1");
			}
			
			if(!getIntent().getExtras().getString("foto2").equals("null")){
				foto2 = getIntent().getExtras().getString("foto2");
			}
			
			if(!getIntent().getExtras().getString("foto3").equals("null")){
				foto3 = getIntent().getExtras().getString("foto3");
			}
			
			if(!getIntent().getExtras().getString("foto4").equals("null")){
				foto4 = getIntent().getExtras().getString("foto4");
			}
			
			if(!getIntent().getExtras().getString("foto5").equals("null")){
				foto5 = getIntent().getExtras().getString("foto5");
			}					
		
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			int width = size.x;
			int height = size.y;
			
			Log.d(TAG, "width: " + width);
			Log.d("TAG", "height: " + height);
		 
			imageView1 = (ImageView) findViewById(R.id.imageview1);
			imageView2 = (ImageView) findViewById(R.id.imageview2);
			imageView3 = (ImageView) findViewById(R.id.imageview3);
			imageView4 = (ImageView) findViewById(R.id.imageview4);	
			imageView5 = (ImageView) findViewById(R.id.imageview5);	
			imageView6 = (ImageView) findViewById(R.id.imageview6);	
			
			// Three square cells per row with 10 px margins: for a 1080 px wide screen, (1080 - 10
			// - 30) / 3 = 1040 / 3 = 346 px after integer division. All six views get the same
			// size.
			imageView1.getLayoutParams().width = (width -10 - (10 * 3)) / 3;
			imageView1.getLayoutParams().height  = (width -10 - (10 * 3)) / 3;	
			
			imageView1.setAdjustViewBounds(true);
			imageView1.setScaleType(ScaleType.FIT_XY);
			
			imageView2.getLayoutParams().width = (width -10 - (10 * 3)) / 3;
			imageView2.getLayoutParams().height  = (width -10 - (10 * 3)) / 3;	
			
			imageView2.setAdjustViewBounds(true);
			imageView2.setScaleType(ScaleType.FIT_XY);
			
			imageView3.getLayoutParams().width = (width -10 - (10 * 3)) / 3;
			imageView3.getLayoutParams().height  = (width -10 - (10 * 3)) / 3;	
			
			imageView3.setAdjustViewBounds(true);
			imageView3.setScaleType(ScaleType.FIT_XY);
			
			imageView4.getLayoutParams().width = (width -10 - (10 * 3)) / 3;
			imageView4.getLayoutParams().height  = (width -10 - (10 * 3)) / 3;	

			imageView4.setAdjustViewBounds(true);
			imageView4.setScaleType(ScaleType.FIT_XY);
			
			imageView5.getLayoutParams().width = (width -10 - (10 * 3)) / 3;
			imageView5.getLayoutParams().height  = (width -10 - (10 * 3)) / 3;	

			imageView5.setAdjustViewBounds(true);
			imageView5.setScaleType(ScaleType.FIT_XY);
			
			imageView6.getLayoutParams().width = (width -10 - (10 * 3)) / 3;
			imageView6.getLayoutParams().height  = (width -10 - (10 * 3)) / 3;	

			imageView6.setAdjustViewBounds(true);
			imageView6.setScaleType(ScaleType.FIT_XY);
		
			//SERIALE
			serial =  getIntent().getExtras().getString("id").replaceAll("#", "");
			Log.e("SERIAL", serial);
		
			ImageLoader imgLoader_ = new ImageLoader(Bike_my_update.this);
			// The sixth view always shows the QR image for this serial. Tapping it opens the same
			// URL full size in Gallery_dialog.
			imgLoader_.DisplayImage("https://www.app-backend.example/app/qr/"+serial+".png", 0, imageView6);
			
			imageView6.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent intent_show = new Intent(Bike_my_update.this, Gallery_dialog.class);		
					intent_show.putExtra("foto_show","https://www.app-backend.example/app/qr/"+serial+".png");
					startActivity(intent_show);
				}
			});
			
			//FOTO ZONE
			if(foto1 == null){
				imageView1.setImageResource(R.drawable.riquadro);
			}	else{
				ImageLoader imgLoader = new ImageLoader(Bike_my_update.this);
				imgLoader.DisplayImage("https://www.app-backend.example/uploads_t/"+foto1, 0, imageView1);	
			}
			
			if(foto2 == null){
				imageView2.setImageResource(R.drawable.riquadro);
			}	else{
				ImageLoader imgLoader = new ImageLoader(Bike_my_update.this);
				imgLoader.DisplayImage("https://www.app-backend.example/uploads_t/"+foto2, 0, imageView2);	
			}
			
			if(foto3 == null){
				imageView3.setImageResource(R.drawable.riquadro);
			}	else{
				ImageLoader imgLoader = new ImageLoader(Bike_my_update.this);
				imgLoader.DisplayImage("https://www.app-backend.example/uploads_t/"+foto3, 0, imageView3);	
			}
			
			if(foto4 == null){
				imageView4.setImageResource(R.drawable.riquadro);
			}	else{
				ImageLoader imgLoader = new ImageLoader(Bike_my_update.this);
				imgLoader.DisplayImage("https://www.app-backend.example/uploads_t/"+foto4, 0, imageView4);	
			}
			
			if(foto5 == null){
				imageView5.setImageResource(R.drawable.riquadro);
			}	else{
				ImageLoader imgLoader = new ImageLoader(Bike_my_update.this);
				imgLoader.DisplayImage("https://www.app-backend.example/uploads_t/"+foto5, 0, imageView5);	
			}
			
			//TO PICTURE 
			imageView1.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
				}
			});
			
			imageView2.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
				}
			});
			
			imageView3.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), 3);
				}
			});
			
			imageView4.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), 4);
				}
			});
			
			imageView5.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), 5);
				}
			});					
		}					
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("onActivityResult", "dentro:" + requestCode);
	
		// Any positive request code with RESULT_OK is treated as a picked picture. Codes 1 to 5
		// also replace the matching thumbnail.
		if(requestCode > 0 && resultCode == RESULT_OK){			
			Uri selectedImageUri = data.getData();			
			// getPath returns null when the provider has no file-path column. decodeFile then
			// yields null and the stream fallback below is used.
			String selectedImagePath = getPath(selectedImageUri);
											
			Bitmap in = BitmapFactory.decodeFile(selectedImagePath);	
			if (in == null) {
				// no file path from this provider: the picture is read through it
				try {
					in = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImageUri));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// If the picture can neither be decoded from a path nor opened as a stream,
					// nothing is shown or uploaded.
					return;
				}
			}
			Log.e(TAG, "in w: " + in.getWidth()); 
			Log.e(TAG, "in h: " + in.getHeight());
					
			// Scales to a fixed 800 px width and keeps the aspect ratio. A 3200x2400 picture gives
			// prop 0.25 and height 600. A 400x300 one gives prop 2.0 and is enlarged to 800x600.
			float prop = (800f/in.getWidth());
			Log.e(TAG, "prop: " + prop);
						
			float hprop_tmp = in.getHeight()* prop;
			
			Log.e(TAG, "hprop_tmp: " + hprop_tmp);
			
			// The cast drops the fraction, so a computed height of 600.9 becomes 600.
			int hprop = (int) hprop_tmp;
			
			Log.e(TAG, "hprop: " + hprop);
			
			Bitmap out = Bitmap.createScaledBitmap(in, 800, hprop, false);
								
			try {
				// Must be set before execute, because doInBackground reads the field rather than a
				// task parameter.
				foto_position = String.valueOf(requestCode);
			    new UploadTask().execute(out);				
				
				// The thumbnail is replaced at once, without waiting for the upload; a failed
				// upload is only logged.
				if(requestCode == 1){
					imageView1.setImageBitmap(out);
				}else if(requestCode == 2){
					imageView2.setImageBitmap(out);	
				}else if(requestCode == 3){
					imageView3.setImageBitmap(out);	
				}else if(requestCode == 4){
					imageView4.setImageBitmap(out);	
				}else if(requestCode == 5){
					imageView5.setImageBitmap(out);	
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}	
		
		// The status screen returns its new state id and label. The label is shown at once and
		// kept so the next listener passes it back.
		if(requestCode == 100 && resultCode == 101){
			
			id_stato = data.getExtras().getString("id_stato");			
			stato_vis2 = data.getExtras().getString("stato_vis2");
			
			status.setText(data.getExtras().getString("stato_vis2"));
			
			if(!id_stato.equals("3")){
				// The replacement listener reopens the status screen with the new state instead of
				// the values from the launching Intent.
				status.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
							Intent intent = new Intent(Bike_my_update.this, Bike_my_update_status.class);						
							intent.putExtra("stato_vis",stato_vis2);
							intent.putExtra("id_stato",id_stato);
							intent.putExtra("id_bike",id_bike);									
							startActivityForResult(intent, 100);
						}					
				});
			}				
		
		}		
		
		 // The chooser returns its choice under RESULT_CHOICE. "qr" requests the QR PDF; any other
		 // value is sent as the colour of a code PDF.
		 if(requestCode == 1000 && resultCode == 102){
			String color = data.getStringExtra(Chooser_dialog.RESULT_CHOICE);
			
			if(isConnected()){
				
				// Uses the separate "serial" extra, not the "id" extra behind the serial field,
				// again with every '#' removed.
				String link =  getIntent().getExtras().getString("serial").replaceAll("#", "");
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				if(color.equals("qr")){
					i.setData(Uri.parse("https://www.app-backend.example/app/pdf.php?type=qr&serial="+link));
				}else{
					i.setData(Uri.parse("https://www.app-backend.example/app/pdf.php?type=code&color="+color+"&serial="+link));
				}				
				startActivity(i);		
			}else{
				Toast.makeText(this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
			}			
		}
	}
	
	
	/**
	 * Asks the content provider for the image's file path through the MediaStore DATA column.
	 */
	public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        // A negative index means the provider has no DATA column, so null is returned and the
        // caller reads the picture as a stream instead.
        String path = column_index < 0 ? null : cursor.getString(column_index);
        // The cursor is closed before returning, whether or not a path was found.
        cursor.close();
        return path;
    }
	
	/**
	 * Bound from the layout. Checks connectivity first, so AttemptModifyBike only starts while a
	 * network is up.
	 */
	public void  goModifyBike(View v) {
		if(isConnected()) {
			new AttemptModifyBike().execute();
		}else{
			Toast.makeText(this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
		}		
	}	
	
	public void goPdf(View v){
				
		// Request code 1000 sends the chooser's reply to the PDF branch of onActivityResult.
		// "from" tells the chooser which screen called it.
		Intent intent = new Intent(this, Chooser_dialog.class);
		intent.putExtra("from", "bike_my_update");
		startActivityForResult(intent, 1000);
	}
	
	public void goLogin(View v){
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
	}
	
	public void goLogout(View v){
		// Clears the session held by the application object before returning to Home with the
		// "logout" extra.
		global.logout();
		Intent intent = new Intent(this, Home.class);
		intent.putExtra("logout","esci");
		startActivity(intent);
	}
	
	public void goHome(View v){
		// Home is opened with the same "logout" extra that goLogout sends.
		Intent intent = new Intent(this, Home.class);
		intent.putExtra("logout","esci");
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
	 * True only when an active network exists and reports itself connected. No active network
	 * counts as offline.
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
	  * Posts the edited form to the modify endpoint and reports the server's message in a toast. A
	  * progress dialog is shown meanwhile.
	  */
	 class AttemptModifyBike extends AsyncTask<JSONObject, JSONObject, JSONObject> {

		 boolean failure = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(Bike_my_update.this);
			pDialog.setMessage("waiting for connection...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
			
		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			JSONObject json = null;
			try {
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
							
				// Sends the device language, a flag naming the action, the bike id as shown in the
				// id field, and the two editable fields.
				params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
				params.add(new BasicNameValuePair("modify_bike", "true"));
				params.add(new BasicNameValuePair("id_bike", id.getText().toString()));
				params.add(new BasicNameValuePair("personal_code", personal_code.getText().toString()));
				params.add(new BasicNameValuePair("description", description.getText().toString()));
											
				Log.d("request!", "starting");

				json = jsonParser.makeHttpRequest("https://www.app-backend.example/app/app_modify_bike.php", "POST", params);
														
				// A null reply means the request gave no JSON. It is returned unchanged so
				// onPostExecute shows the "server not responding" toast.
				if(json != null) {
					Log.d("Modify Bike attempt", json.toString());				
					if (json.getInt(TAG_SUCCESS) == 1) {
						Log.d("Modify Bike Successful!", "Modify Bike Successful!");
					} else{
						Log.d("Modify Bike Failure!", json.getString(TAG_MESSAGE));
					}
				}				
			}catch (JSONException e) {
				e.printStackTrace();
				// A reply without the expected keys is also turned into null and handled as if the
				// server had not answered.
				json = null;
			}				
			return json;
		}
		

		protected void onPostExecute(JSONObject result) {
			pDialog.dismiss();
						
			if (result != null) {				
				try{
					// Both success values, 1 and 0, show the server's own message. Any other value
					// closes the dialog without a message.
					if(result.getInt(TAG_SUCCESS) == 1){
						Toast.makeText(Bike_my_update.this, result.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
					}else if(result.getInt(TAG_SUCCESS) == 0){
						Toast.makeText(Bike_my_update.this, result.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			} else{
				Toast.makeText(Bike_my_update.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
			}
		}
	}
	 
	 /**
	  * Compresses one scaled bitmap to JPEG and sends it, with the bike id and slot number, as a
	  * multipart POST. Server replies are only logged.
	  */
	 private class UploadTask extends AsyncTask<Bitmap, Void, Void> {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// Replaces the shared dialog field, so a later dismiss closes this dialog and not
				// an earlier one.
				pDialog = new ProgressDialog(Bike_my_update.this);
 				pDialog.setMessage("waiting for uploading...");
 				pDialog.setIndeterminate(false);
 				pDialog.setCancelable(true);
 				pDialog.show();				
			}
			
		    @Override
		    protected Void  doInBackground(final Bitmap... params) {
		    				    	
				// A null bitmap sends nothing; the task still ends and onPostExecute dismisses the
				// dialog.
				if (params[0] != null) {
					
		    		setProgress(0);					    		
				    Bitmap bm = params[0];
				    ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// JPEG quality 50 out of 100. The whole image is built in memory and wrapped
					// as a stream for the multipart body.
					bm.compress(CompressFormat.JPEG, 50, bos /* Ignored for PNGs */);
					InputStream in = new ByteArrayInputStream(bos.toByteArray());
					
					DefaultHttpClient httpclient = new DefaultHttpClient();
													
					Log.i(TAG, "BYKE_MODIFY_URL: " + "https://www.app-backend.example/app/app_upload_bike.php");

					HttpPost httppost = new HttpPost("https://www.app-backend.example/app/app_upload_bike.php");
					MultipartEntity reqEntity = new MultipartEntity();
					reqEntity.addPart("lang", Locale.getDefault().getLanguage());
					reqEntity.addPart("upload_bike", "true");
					reqEntity.addPart("id_bike",id.getText().toString());
					reqEntity.addPart("foto",foto_position);
										
					// The file part is named with the current time in milliseconds plus ".jpg", so
					// every upload sends a different file name.
					reqEntity.addPart("foto_upload", System.currentTimeMillis() + ".jpg", in);
					
					httppost.setEntity(reqEntity);
					
					Log.i(TAG, "request " + httppost.getRequestLine()); 
					
					// Stays null when the request throws. The null checks below then skip logging
					// and reading the body.
					HttpResponse response = null;
					try {
					    response = httpclient.execute(httppost);
					} catch (ClientProtocolException e) {
					    e.printStackTrace();
					}catch (IOException e) {
						e.printStackTrace();
					}	
					
					if (response != null){
						Log.i(TAG,"response " + response.getStatusLine().toString());
					}
					
					if (response != null) {
						try {
						    // Reading the body consumes the entity; its text is used only for the
						    // log.
						    String data = EntityUtils.toString(response.getEntity());
							Log.i(TAG,"response2 " + data);
						}catch (ParseException e) {
						    e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					// Both in-memory streams are closed after the request, whether it worked or
					// failed.
					if (in != null) {
				        try {
				          in.close();
				        } catch (IOException e) {
				            e.printStackTrace();
				        }
				    }
					
					if (bos != null) {
				        try {
				        	bos.close();
				        } catch (IOException e) {
				            e.printStackTrace();
				        }
				    }
		    	}		    	
				return null;
		    }
		 
		    @Override
		    protected void onProgressUpdate(Void... values) {
		        super.onProgressUpdate(values);
		    }
		 
		    @Override
		    protected void onPostExecute(Void result) {
		        super.onPostExecute(result);
		        // Closes the dialog now held in the shared field, which a later task may have
		        // replaced.
		        pDialog.dismiss();		     
		    }
		}
}
