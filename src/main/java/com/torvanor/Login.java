/*
 * Login screen: the email and password fields are filled in from saved preferences, and the
 * sign-in button runs AttemptLogin when a network is connected. That task shows a progress dialog
 * and posts the language, email and password to the login URL off the main thread. Back on the
 * main thread it does one of two things. It either copies the user's profile fields into the
 * shared Global object, saves the credentials and moves to Home, or it shows the server's message.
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
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

	JSONParser jsonParser = new JSONParser();
	/**
	 * Created by each AttemptLogin before it runs, and dismissed both when the task ends and in
	 * onDestroy.
	 */
	private ProgressDialog pDialog;
	Global global;
	EditText _email;
	EditText _password;

	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		global = (Global) getApplicationContext();

		_email = (EditText) findViewById(R.id.email);
		_password = (EditText) findViewById(R.id.password);
		// Empty strings are the default when nothing has been saved yet, for example before the
		// first successful login.
		_email.setText(Functions.getFromPrefs(this, Functions.PREFS_LOGIN_USERNAME_KEY, ""));
		_password.setText(Functions.getFromPrefs(this, Functions.PREFS_LOGIN_PASSWORD_KEY, ""));
	}

	public void goSignIn(View v) {
		if (isConnected()) {
			new AttemptLogin().execute();
		} else {
			Toast.makeText(this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
		}
	}

	public void goRegister(View v) {
		Intent i = new Intent(Login.this, Register.class);
		startActivity(i);
	}

	public void goRecovery(View v) {
		Intent i = new Intent(Login.this, Webview.class);
		i.putExtra("page", Functions.RECOVERY_PASSWORD_URL);
		startActivity(i);
	}

	public void goLogin(View v) {
		Intent i = new Intent(Login.this, Login.class);
		startActivity(i);
	}

	public void goLogout(View v) {
		global.logout();
		Intent i = new Intent(Login.this, Home.class);
		i.putExtra("logout", "esci");
		startActivity(i);
	}

	/**
	 * goHome sends the same "logout" extra as goLogout but leaves the session in Global untouched.
	 */
	public void goHome(View v) {
		Intent i = new Intent(Login.this, Home.class);
		i.putExtra("logout", "esci");
		startActivity(i);
	}

	public void goBike(View v) {
		Intent i = new Intent(Login.this, Bike.class);
		startActivity(i);
	}

	public void goDealer(View v) {
		Intent i = new Intent(Login.this, Dealer.class);
		startActivity(i);
	}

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
	 * The field initializers run when the task is constructed on the main thread, so email and
	 * password are read from the views there and not on the background thread.
	 */
	class AttemptLogin extends AsyncTask<JSONObject, JSONObject, JSONObject> {

		String email = _email.getText().toString();
		String password = _password.getText().toString();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Login.this);
			pDialog.setMessage("waiting for connection...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The device's language code, such as "it" or "en", is sent along with the
			// credentials.
			params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("password", password));

			Log.d("request!", "starting");
			return jsonParser.makeHttpRequest(Functions.LOGIN_URL, "POST", params);
		}

		/**
		 * Runs on the main thread after doInBackground. A null json means the request or its
		 * parsing failed, and it is reported as a server that does not answer.
		 */
		protected void onPostExecute(JSONObject json) {
			pDialog.dismiss();
			if (json != null) {
				try {
					// A success value of 1 marks a valid login, and any other value shows the
					// server's message. A missing key throws JSONException, which is only printed,
					// and the screen stays as it is.
					if (json.getInt(TAG_SUCCESS) == 1) {
						global.set_logged(true);
						global.set_id_utente(json.getString("id_utente"));
						global.set_email(json.getString("email"));
						global.set_nome(json.getString("nome"));
						global.set_cognome(json.getString("cognome"));
						global.set_id_stato(json.getString("id_stato"));
						global.set_stato(json.getString("stato"));
						global.set_id_provincia(json.getString("id_provincia"));
						global.set_id_comune(json.getString("id_comune"));
						global.set_comune(json.getString("comune"));
						global.set_livello(json.getString("livello"));
						global.set_data_registrazione(json.getString("data_registrazione"));
						global.set_data_attivazione(json.getString("data_attivazione"));
						global.set_contatore_segnalazioni(json.getString("contatore_segnalazioni"));
						global.set_privacy(json.getString("privacy"));

						// The credentials are saved only after a successful login, and they are
						// what fills the fields next time.
						Functions.saveToPrefs(Login.this, Functions.PREFS_LOGIN_USERNAME_KEY, email);
						Functions.saveToPrefs(Login.this, Functions.PREFS_LOGIN_PASSWORD_KEY, password);

						Intent i = new Intent(Login.this, Home.class);
						startActivity(i);
						// finish removes Login from the back stack, so pressing Back on Home does
						// not return to it.
						finish();
					} else {
						Toast.makeText(Login.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(Login.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
			}
		}
	}
}
