/*
 * Shows and edits the logged-in user's profile. onCreate branches on the login state in Global. A
 * logged-out user only gets a login link. A logged-in user gets the form filled from Global, where
 * nation and city are picked through Search_combo for a result rather than typed. onActivityResult
 * stores each pick's display name in its field and its key in _nation_sigla or _city_sigla.
 * AttempUserModify then posts the form from a worker thread and copies the new values into Global
 * only after the server reports success.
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
import android.widget.CheckBox;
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

public class User extends Activity {

    /**
     * Created by each AttempUserModify run, and dismissed when that run finishes or in onDestroy.
     */
    private ProgressDialog pDialog;
    JSONParser jsonParser = new JSONParser();

    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";

    /**
     * EditTexts used as buttons: a tap opens the picker, and the text holds the chosen display
     * name while the key is kept separately.
     */
    EditText button_nation;
    EditText button_city;

    Global global;
    TextView login_button;

    EditText _email;
    EditText _nome;
    EditText _cognome;

    /**
     * Keys of the chosen nation and city as returned by the picker. These keys, not the displayed
     * names, are sent to the server.
     */
    String _nation_sigla = null;
    String _city_sigla = null;

    CheckBox privacy1;
    CheckBox privacy2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity);

        global=(Global) getApplicationContext();
        login_button = (TextView) findViewById(R.id.topLogin);

        // Every form field is looked up only in this branch. For a logged-out user they stay null
        // and the profile form is never wired up.
        if (global.is_logged()) {
            login_button.setText(R.string.top_logout_name);
            login_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goLogout(v);
                }
            });

            _email = (EditText)findViewById(R.id.email);
            _nome = (EditText)findViewById(R.id.name);
            _cognome = (EditText)findViewById(R.id.surname);
            button_nation = (EditText)findViewById(R.id.nation);
            button_city = (EditText)findViewById(R.id.city);

            privacy1 = (CheckBox) findViewById(R.id.checkBox1);
            privacy2 = (CheckBox) findViewById(R.id.checkBox2);

            _email.setText(global.get_email());
            // The email is shown but disabled, so each update sends back the stored address
            // unchanged.
            _email.setEnabled(false);
            _nome.setText(global.get_nome());
            _cognome.setText(global.get_cognome());
            button_nation.setText(global.get_stato());
            button_city.setText(global.get_comune());
            _nation_sigla = global.get_id_stato();
            _city_sigla = global.get_id_comune();

            // The stored privacy level maps to the checkboxes: "1" ticks the first, "2" ticks
            // both, and anything else leaves both clear.
            if (global.get_privacy().equals("1")) {
                privacy1.setChecked(true);
            }
            if (global.get_privacy().equals("2")) {
                privacy1.setChecked(true);
                privacy2.setChecked(true);
            }

            button_nation.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(User.this, Search_combo.class);
                    intent.putExtra("type", "nation");
                    intent.putExtra("nation", button_nation.getText().toString());
                    // Request code 1 pairs with result code 10 in onActivityResult.
                    startActivityForResult(intent, 1);
                }});
            button_city.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(User.this, Search_combo.class);
                    intent.putExtra("type", "city");
                    intent.putExtra("city", button_city.getText().toString());
                    intent.putExtra("_nation_sigla", _nation_sigla);
                    // Request code 2 pairs with result code 20. The current nation key travels
                    // with the typed city text so the picker receives both.
                    startActivityForResult(intent, 2);
                }});

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            Button user_modify = (Button) findViewById(R.id.user_modify_button);
            user_modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked before the task starts, so an offline tap only shows a warning.
                    if (isConnected()) {
                        // Attempt to update the user profile
                        new AttempUserModify().execute();
                    } else {
                        Toast.makeText(User.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {

            login_button.setText(R.string.top_login_name);
            login_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goLogin(v);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both codes must match: the picker returns 10 for a nation, answering request 1. A
        // cancelled picker returns 0, so neither branch runs and data, which may then be null, is
        // never read. Picking a nation clears only the city text; _city_sigla keeps its value
        // until a city is picked.
        if (resultCode==10 && requestCode==1) {
            if (data.hasExtra("result_nazione") && data.hasExtra("result_nazione_sigla")){
                button_nation.setText(data.getExtras().getString("result_nazione"));
                _nation_sigla = (data.getExtras().getString("result_nazione_sigla"));
                button_city = (EditText) findViewById(R.id.city) ;
                button_city.setText("");
            }
        }

        // Result 20 for request 2 carries a city: its name goes into the field and its key into
        // _city_sigla.
        if (resultCode==20 && requestCode==2) {
            if (data.hasExtra("result_city") && data.hasExtra("result_city_sigla")){
                button_city.setText(data.getExtras().getString("result_city"));
                _city_sigla = data.getExtras().getString("result_city_sigla");
                button_city = (EditText) findViewById(R.id.city) ;
            }
        }
    }


    public void goLogin(View v){
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
    }
    /**
     * Clears the session in Global before returning Home with the "logout" extra.
     */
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
     * True only with an active network that reports itself connected.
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
        // Null until the first update attempt creates the dialog.
        if (pDialog != null)
            pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Sends the profile update. The worker thread reads the form and posts it, and on success
     * copies the values into Global so other screens read the new profile from there.
     */
    class AttempUserModify extends AsyncTask<JSONObject, JSONObject, JSONObject> {
        boolean failure = false;

        /**
         * Before starting background thread
         * Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(User.this);
            pDialog.setMessage("waiting for connection...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Attempting to update the user profile
         * */
        @Override
        protected JSONObject doInBackground(JSONObject... args) {
            int success;
            String email = _email.getText().toString();
            String nome = _nome.getText().toString();
            String cognome = _cognome.getText().toString();
            String stato = button_nation.getText().toString();
            String id_stato = _nation_sigla;
            String id_comune = _city_sigla;
            String comune = button_city.getText().toString();
            // The privacy level is the highest box ticked. The second box gives "2" whether or not
            // the first is ticked, the first alone gives "1", and neither gives "0". This reverses
            // the mapping applied in onCreate.
            String privacy = "0";

            if (privacy2.isChecked()){
                privacy = "2";
            } else if (privacy1.isChecked()){
                privacy = "1";
            }

            try {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
                params.add(new BasicNameValuePair("email", email));
                params.add(new BasicNameValuePair("nome", nome));
                params.add(new BasicNameValuePair("cognome", cognome));
                // Only the nation and city keys are sent; their display names are kept just for
                // Global.
                params.add(new BasicNameValuePair("id_stato", id_stato));
                params.add(new BasicNameValuePair("id_comune", id_comune));
                params.add(new BasicNameValuePair("privacy", privacy));

                Log.d("request!", "starting");
                //Posting user data to script
                JSONObject json = jsonParser.makeHttpRequest("https://www.cyclelog.example/app/app_user.php", "POST", params);

                // full json response
                if (json != null) {
                    Log.d("User Modify attempt", json.toString());
                    // json success element
                    success = json.getInt(TAG_SUCCESS);
                    // Global is written only on success 1, so a rejected update leaves the stored
                    // profile untouched. The email is not written back because the form never lets
                    // it change.
                    if (success == 1) {
                        Log.d("User Modify Successful!", "User Modify Successful!");
                        global.set_nome(nome);
                        global.set_cognome(cognome);
                        global.set_id_stato(id_stato);
                        global.set_stato(stato);
                        global.set_id_comune(id_comune);
                        global.set_comune(comune);
                        global.set_privacy(privacy);

                        return json;
                    } else {
                        Log.d("Login Failure!", json.getString(TAG_MESSAGE));
                        return json;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Null means no reply, or a reply whose success field (or, on failure, message field)
            // could not be read.
            return null;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(JSONObject json) {
            // dismiss the dialog
            pDialog.dismiss();
            if (json != null){
                try {
                    // Unlike the email screen, success does not close this screen. Both outcomes
                    // only show the server's message, and any other success value shows nothing.
                    if (json.getInt(TAG_SUCCESS) == 1) {
                        Toast.makeText(User.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
                    } else if (json.getInt(TAG_SUCCESS) == 0) {
                        Toast.makeText(User.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(User.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
            }
        }
    }
}
