/*
 * Lets the user search for reported stolen bikes either in one chosen city or in every city within
 * a radius of the current GPS position. On start it reads coordinates and, when online, asks the
 * server to turn them into a nation and city that prefill the two fields; a picker screen started
 * for a result can replace either one. The first button sends the selected nation and city code
 * straight to the stolen-bike search, while the second first asks for the cities within the seek
 * bar's distance and then chains the same search with their codes joined by commas. The three
 * background tasks share the activity's fields for codes, coordinates, radius, result list and
 * progress dialog, and a non-empty result list is handed to the results screen.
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

public class Bike_stolen extends Activity {

	Global global;
	TextView title;
	EditText button_nation;
	EditText button_city;
	Button stolen_bike_button;
	Button stolen_bike_button2;
	SeekBar seekBar;
	TextView raggio;
	TextView login_button;
	/**
	 * Nation and city codes sent to the server; they hold whichever of the Global values, the
	 * location lookup or the picker result wrote last.
	 */
	String _nation_sigla = null;
	String _city_sigla = null;
	private ProgressDialog pDialog;

	// JSON parser class
	JSONParser jsonParser = new JSONParser();

	/**
	 * Rows built by AttemptStolenBike in the background, one map per bike holding display-ready
	 * HTML labels and raw fields, passed whole to the results screen.
	 */
	ArrayList<HashMap<String, String>> arraylist;
	// Attempt localizzation url
	private static final String url_Localizzation = "https://www.velotrack.example/app/app_localizzation.php";
	// Attempt localizzation url radius
	private static final String url_Localizzation_Radius = "https://www.velotrack.example/app/app_localizzation_radius.php";
	// JSON Node names
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	// Attempt stolen_bike url
	protected static final String url_stolen_bike = "https://www.velotrack.example/app/app_stolen_bike.php";

	GPSTracker gps;
	/**
	 * Stay 0 until a GPS fix is read; a 0 in either one makes Localizzation skip the server
	 * lookup.
	 */
	double latitude = 0;
	double longitude = 0;

	/**
	 * Seek bar value, sent as the search distance in km by the radius request; it is 0 until the
	 * user moves the bar.
	 */
	int progressChanged = 0;

	/**
	 * City code list sent as id_comune by AttemptStolenBike: a single city code from the first
	 * button, or the comma-joined codes from the radius lookup, e.g. codes 12, 15 and 20 give
	 * "12,15,20".
	 */
	String id_comuni = null;

	final int RQS_GooglePlayServices = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bike_stolen_found_activity);

		// GLOBAL
		global = (Global) getApplicationContext();

		// WIDGETS GET VIEW
		title = (TextView) findViewById(R.id.stolen_found_page_title);
		title.setText(getString(R.string.bike_stolen_page_title));

		button_nation = (EditText) findViewById(R.id.nation);
		button_city = (EditText) findViewById(R.id.city);
		stolen_bike_button = (Button) findViewById(R.id.stolen_bike_button);
		stolen_bike_button2 = (Button) findViewById(R.id.stolen_bike_button2);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		raggio = (TextView) findViewById(R.id.radius);

		// LOCALIZZATION
		Localizzation();

		// SEEKBAR
		raggio.setText(getString(R.string.bike_stolen_found_page_radius_name)
				+ ": " + progressChanged + " Km");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progressChanged = progress;
				raggio.setText(getString(R.string.bike_stolen_found_page_radius_name)
						+ ": " + progressChanged + " Km");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				raggio.setText(getString(R.string.bike_stolen_found_page_radius_name)
						+ ": " + progressChanged + " Km");
			}
		});

		// BUTTON LISTENER
		stolen_bike_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (isConnected()) {
					// The single-city search reuses id_comuni, so it is overwritten here with the
					// chosen city's code in case a radius search left a list in it.
					id_comuni = _city_sigla;
					new AttemptStolenBike().execute();
				} else
					Toast.makeText(Bike_stolen.this,
							"Attenzione! Controllare la connessione internet!",
							Toast.LENGTH_LONG).show();
			}
		});
		// Second Stolen bike Button click event
		stolen_bike_button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (isConnected()) {
					// Sends the current coordinates and radius; the stolen-bike search is started
					// only from this task's onPostExecute, once the city codes are known.
					new AttemptLocalizzationRadius().execute();
				} else
					Toast.makeText(Bike_stolen.this,
							"Attenzione! Controllare la connessione internet!",
							Toast.LENGTH_LONG).show();
			}
		});

		// NATION/CITY BUTTON LISTENER
		if (global.is_logged()) {
			// Only logged-in users can open the city picker right away; otherwise it is wired up
			// in onActivityResult after a nation is chosen, since the picker is given
			// _nation_sigla.
			button_city.setOnClickListener(new View.OnClickListener() {
				public void onClick(View i) {
					Intent i2 = new Intent(Bike_stolen.this,
							Search_combo.class);
					i2.putExtra("type", "city");
					i2.putExtra("city", button_city.getText().toString());
					i2.putExtra("_nation_sigla", _nation_sigla);
					startActivityForResult(i2, 2);
				}
			});
			// Keeps the soft keyboard closed on entry; the two fields are filled by picking, not
			// typing.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			_nation_sigla = global.get_id_stato();
			_city_sigla = global.get_id_comune();
		}

		button_nation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View i) {
				Intent i2 = new Intent(Bike_stolen.this,
						Search_combo.class);
				i2.putExtra("type", "nation");
				i2.putExtra("nation", button_nation.getText().toString());
				startActivityForResult(i2, 1);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request 1 returns the chosen nation, request 2 the chosen city
		if (resultCode == 10 && requestCode == 1) {
			// Both extras must be present or the result is ignored. A new nation clears the city
			// text and installs the city picker, which passes the new nation code along.
			if (data.hasExtra("result_nazione")
					&& data.hasExtra("result_nazione_sigla")) {
				button_nation.setText(data.getExtras().getString(
						"result_nazione"));
				_nation_sigla = data.getExtras().getString(
						"result_nazione_sigla");

				button_city = (EditText) findViewById(R.id.city);
				button_city.setText("");
				button_city.setOnClickListener(new View.OnClickListener() {
					public void onClick(View i) {
						Intent i2 = new Intent(Bike_stolen.this,
								Search_combo.class);
						i2.putExtra("type", "city");
						i2.putExtra("city", button_city.getText().toString());
						i2.putExtra("_nation_sigla", _nation_sigla);
						startActivityForResult(i2, 2);
					}
				});
			}
		}
		// Result code 20 with request 2 carries the picked city name for display and its code in
		// _city_sigla, which the first button sends.
		if (resultCode == 20 && requestCode == 2) {
			if (data.hasExtra("result_city")
					&& data.hasExtra("result_city_sigla")) {
				button_city.setText(data.getExtras().getString("result_city"));
				_city_sigla = data.getExtras().getString("result_city_sigla");
				button_city = (EditText) findViewById(R.id.city);
			}
		}
	}

	// LOCALIZZATION
	public void Localizzation() {
		// Reads a fix once when the screen is created; if none is available the settings alert is
		// shown and the coordinates stay 0.
		gps = new GPSTracker(this);

		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();

			Log.d("TAG", "Latitude:" + latitude + ", Longitude:" + longitude);
		} else {
			gps.showSettingsAlert();
		}

		if (isConnected()) {
			// A 0 latitude or longitude counts as no fix, so nothing is requested and the fields
			// keep whatever they hold; the empty statement is the no-op branch.
			if (latitude == 0 || longitude == 0)
				;
			else
				new AttemptLocalizzation().execute();
		} else {
			// Offline fallback: show and use the nation and city stored in Global.
			button_nation.setText(global.get_stato());
			button_city.setText(global.get_comune());
			_nation_sigla = global.get_id_stato();
			_city_sigla = global.get_id_comune();
		}
	}

	/**
	 * Header onClick action
	 **/
	public void goLogin(View v) {
		Intent i = new Intent(this, Login.class);
		startActivity(i);
	}

	/**
	 * Clears the login in Global, then returns home with the same extra that goHome sends.
	 */
	public void goLogout(View v) {
		global.logout();
		Intent homepage = new Intent(this, Home.class);
		homepage.putExtra("logout", "esci");
		startActivity(homepage);
	}

	public void goHome(View v) {
		Intent homepage = new Intent(this, Home.class);
		homepage.putExtra("logout", "esci");
		startActivity(homepage);
	}

	public void goBike(View v) {
		Intent i = new Intent(this, Bike.class);
		startActivity(i);
	}

	public void goDealer(View v) {
		Intent i = new Intent(this, Dealer.class);
		startActivity(i);
	}

	/**
	 * True only when an active network exists and reports connected; both buttons and the location
	 * lookup check this before starting a task and show a warning toast otherwise.
	 */
	public boolean isConnected() {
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
	 * Posts the coordinates and returns the server's JSON whether success is 1 or not, so
	 * onPostExecute can choose; null means no response or a parse error.
	 */
	class AttemptLocalizzation extends AsyncTask<JSONObject, JSONObject, JSONObject> {

		boolean failure = false;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is shared by all three tasks; each new task replaces it, and each
			// onPostExecute dismisses whichever dialog the field holds at that moment.
			pDialog = new ProgressDialog(Bike_stolen.this);
			pDialog.setMessage("waiting for localizzation...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("lang", Locale.getDefault()
						.getLanguage()));
				params.add(new BasicNameValuePair("coordinate", "true"));
				params.add(new BasicNameValuePair("latitudine", latitude + ""));
				params.add(new BasicNameValuePair("longitudine", longitude + ""));

				Log.d("request!", "starting");

				// Posting user data to script
				JSONObject json = jsonParser.makeHttpRequest(
						url_Localizzation, "POST", params);

				if (json != null) {
					Log.d("Localizzation attempt", json.toString());

					if (json.getInt(TAG_SUCCESS) == 1) {
						Log.e("Localizzation Successful!",
								json.getString("stato"));
						Log.e("Localizzation Successful!",
								json.getString("comune"));
						Log.e("Localizzation Successful!",
								json.getString("sigla"));
						Log.e("Localizzation Successful!",
								json.getString("id_comune"));
						return json;
					} else {
						Log.d("Localizzation Failure!",
								json.getString(TAG_MESSAGE));
						return json;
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
		protected void onPostExecute(JSONObject json) {
			// dismiss the dialog
			pDialog.dismiss();
			// Success 0 shows the server message and falls back to Global's nation and city;
			// success 1 fills the fields and codes from the response; any other value leaves them
			// untouched.
			if (json != null) {

				try {
					if (json.getInt(TAG_SUCCESS) == 0) {
						// NO LOCALIZZATION
						Toast.makeText(Bike_stolen.this,
								json.getString(TAG_MESSAGE), Toast.LENGTH_LONG)
								.show();
						button_nation.setText(global.get_stato());
						button_city.setText(global.get_comune());
						_nation_sigla = global.get_id_stato();
						_city_sigla = global.get_id_comune();
					} else if (json.getInt(TAG_SUCCESS) == 1) {
						button_nation.setText(json.getString("stato"));
						button_city.setText(json.getString("comune"));
						_nation_sigla = json.getString("sigla");
						_city_sigla = json.getString("id_comune");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(Bike_stolen.this,
						"Attenzione! Il server non risponde...",
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Asks the server for the cities within progressChanged km and, in the background, rebuilds
	 * id_comuni from them before chaining the stolen-bike search.
	 */
	class AttemptLocalizzationRadius extends AsyncTask<JSONObject, JSONObject, JSONObject> {

		boolean failure = false;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Bike_stolen.this);
			pDialog.setMessage("waiting for connection...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("lang", Locale.getDefault()
						.getLanguage()));
				params.add(new BasicNameValuePair("coordinate", "true"));
				params.add(new BasicNameValuePair("latitudine", latitude + ""));
				params.add(new BasicNameValuePair("longitudine", longitude + ""));
				params.add(new BasicNameValuePair("distance", progressChanged
						+ ""));

				Log.d("request!", "starting");

				// Posting user data to script
				JSONObject json = jsonParser.makeHttpRequest(
						url_Localizzation_Radius, "POST", params);

				if (json != null) {
					Log.d("Localizzation Radius attempt", json.toString());

					JSONArray city_radius = json.getJSONArray("city_radius");

					Log.d("Localizzation Radius Successful!",
							"Localizzation Radius!");
					// Reset before joining so codes from an earlier search don't carry over.
					id_comuni = "";
					// For city_radius [{id_comune:"4"},{id_comune:"9"}] the first pass appends
					// "4," and the last appends "9", giving "4,9"; a success-0 placeholder is
					// skipped.
					for (int i = 0; i < city_radius.length(); i++) {
						JSONObject c = city_radius.getJSONObject(i);
						if (c.optInt(TAG_SUCCESS, 1) == 0) // nothing found: success and message only
							continue;

						// l'ultimo elemento dell'arraylist non deve avere la
						// virgola
						// cosi le virgole NON devono esserci quando l'array è
						// vuoto e all'ultimo elemento
						if (city_radius.length() == 0
								|| i == city_radius.length() - 1)
							id_comuni = id_comuni + c.getString("id_comune");
						else
							id_comuni = id_comuni + c.getString("id_comune")
									+ ",";
					}
					return json;

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;

		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(JSONObject json) {
			// dismiss the dialog
			pDialog.dismiss();
			if (json != null) {

				try {
					JSONArray city_radius = json.getJSONArray("city_radius");
					// A single success-0 element is the server's nothing-found reply, and only its
					// message is shown; any other array starts AttemptStolenBike, which reads the
					// id_comuni built in doInBackground.
					if (city_radius.length() <= 1
							&& city_radius.getJSONObject(0).getInt(TAG_SUCCESS) == 0)
						Toast.makeText(Bike_stolen.this,
								city_radius.getJSONObject(0).getString(TAG_MESSAGE),
								Toast.LENGTH_LONG).show();
					else {
						new AttemptStolenBike().execute();
						Log.e("ID_COMUNI", id_comuni);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(Bike_stolen.this,
						"Attenzione! Il server non risponde...",
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Searches for stolen bikes in nation _nation_sigla and the city codes in id_comuni, turning
	 * each bike into a map of display strings for the results list.
	 */
	class AttemptStolenBike extends AsyncTask<JSONObject, JSONObject, JSONObject> {

		boolean failure = false;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Bike_stolen.this);
			pDialog.setMessage("waiting for connection...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("lang", Locale.getDefault()
						.getLanguage()));
				params.add(new BasicNameValuePair("stolen_bike", "true"));
				params.add(new BasicNameValuePair("id_stato", _nation_sigla));
				params.add(new BasicNameValuePair("id_comune", id_comuni));

				Log.d("request!", "starting");

				// Posting user data to script
				JSONObject json = jsonParser.makeHttpRequest(url_stolen_bike,
						"POST", params);

				if (json != null) {
					Log.d("My Bike attempt", json.toString());
					// full array list
					arraylist = new ArrayList<HashMap<String, String>>();

					Log.d("Stolen Bike Successful!", "Stolen Bike Successful!");
					JSONArray bike = json.getJSONArray("bike");
					// looping through all bikes
					for (int i = 0; i < bike.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject c = bike.getJSONObject(i);
						if (c.optInt(TAG_SUCCESS, 1) == 0) // nothing found: success and message only
							continue;

						// serial keeps the raw id while id holds the labelled HTML form; the
						// adapter and detail screen read both.
						map.put("id_bike", c.getString("id_bike"));
						map.put("bike_from", "stolen");
						map.put("serial", c.getString("id"));
						map.put("id",
								getString(R.string.bike_stolen_page_result_id)
										+ ": <b>" + c.getString("id") + "</b>");
						// A "null" text from the server is shown as a dash instead.
						if (c.getString("codice_personale").equals("null"))
							map.put("codice_personale",
									getString(R.string.bike_stolen_page_result_personal_code)
											+ ": <b> - </b>");
						else
							map.put("codice_personale",
									getString(R.string.bike_stolen_page_result_personal_code)
											+ ": <b>"
											+ c.getString("codice_personale")
											+ "</b>");

						// The stato entry shows the theft date under the status label.
						map.put("stato",
								getString(R.string.bike_stolen_page_result_status)
										+ ": <b>" + c.getString("data_furto")
										+ "</b>");
						if (c.getString("descrizione").equals("null"))
							map.put("descrizione",
									getString(R.string.bike_stolen_page_result_description)
											+ "<br><b> - </b>");
						else
							map.put("descrizione",
									getString(R.string.bike_stolen_page_result_description)
											+ "<br><b>"
											+ c.getString("descrizione")
											+ "</b>");

						// Photo names are copied as they come, including the text "null"; the list
						// adapter relies on that to pick the first existing photo.
						map.put("foto1", c.getString("foto01"));
						map.put("foto2", c.getString("foto02"));
						map.put("foto3", c.getString("foto03"));
						map.put("foto4", c.getString("foto04"));
						map.put("foto5", c.getString("foto05"));

						map.put("comune",
								getString(R.string.bike_my_bike_page_result_city)
										+ ": <b>" + c.getString("comune")
										+ "</b>");
						map.put("privacy", c.getString("privacy"));

						// adding HashList to ArrayList
						arraylist.add(map);
					}
					return json;

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;

		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(JSONObject json) {

			// dismiss the dialog
			pDialog.dismiss();
			if (json != null) {

				try {
					JSONArray bike = json.getJSONArray("bike");
					// Same nothing-found test as the radius reply; otherwise the whole list goes
					// to the results screen as a Serializable extra, which ArrayList and HashMap
					// both are.
					if (bike.length() <= 1
							&& bike.getJSONObject(0).getInt(TAG_SUCCESS) == 0)
						Toast.makeText(Bike_stolen.this,
								bike.getJSONObject(0).getString(TAG_MESSAGE),
								Toast.LENGTH_LONG).show();
					else {
						Intent i = new Intent(Bike_stolen.this,
								Bike_stolen_found_result.class);

						// add it to intent
						i.putExtra("arrayList", arraylist);

						startActivity(i);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(Bike_stolen.this,
						"Attenzione! Il server non risponde...",
						Toast.LENGTH_LONG).show();
			}

		}
	}

}
