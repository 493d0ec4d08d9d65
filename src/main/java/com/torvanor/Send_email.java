/*
 * Lets the user type a message and send it to the server as a note about a bike (types "stolen"
 * and "search_id"), an abuse report or a support request. onCreate reads the launching intent's
 * "type" extra to set the title, and closes the screen at once when that extra is absent.
 * goSendMessage later re-reads the same extra to pick one of three AsyncTasks. Each task shows the
 * shared progress dialog, posts form fields from a worker thread through JSONParser, and back on
 * the UI thread shows the server's message, closing the screen only on success. The remaining go*
 * methods are click handlers for navigation.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Send_email extends Activity {

    /**
     * Application-wide object holding the logged-in user's data; the sender address for every
     * email comes from here.
     */
    Global global;
    TextView title;
    EditText testo_messaggio;
    /**
     * One dialog field shared by all three tasks. Each task's onPreExecute replaces it, and
     * onDestroy dismisses whichever one is current.
     */
    private ProgressDialog pDialog;
    JSONParser jsonParser = new JSONParser();

    /**
     * Keys read from the server's JSON reply: an integer success flag, where 1 means success and 0
     * failure, and a message shown to the user.
     */
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";

    /**
     * Both are copied from the intent's id_bike and serial extras and sent with abuse and bike
     * emails. They stay null until onCreate sets them.
     */
    private String ID_BIKE  = null;
    private String SERIAL   = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_email_activity);

        global=(Global) getApplicationContext();

        testo_messaggio = (EditText) findViewById(R.id.testo_messaggio) ;

        // Without a "type" extra the screen has nothing to send, so it closes. Everything below
        // assumes the extra is present.
        if (getIntent() != null){
            final Intent intent = getIntent();
            if (intent.hasExtra("type")){
                Log.e("id_bike", intent.getExtras().getString("id_bike"));
                Log.e("serial",intent.getExtras().getString("serial"));
                ID_BIKE = (intent.getExtras().getString("id_bike"));
                SERIAL = (intent.getExtras().getString("serial"));


                // The type only selects the title. bike_from is read just for "stolen", where it
                // chooses between the stolen and found wording; any other bike_from value leaves
                // the title as the layout sets it.
                if (intent.getExtras().getString("type").equals("stolen")){
                    title = (TextView) findViewById(R.id.send_email_page_title) ;

                    if (intent.getExtras().getString("bike_from").equals("stolen")){
                        title.setText(getString(R.string.bike_stolen_send_email_page_title));
                    } else if (intent.getExtras().getString("bike_from").equals("found")) {
                        title.setText(getString(R.string.bike_found_send_email_page_title));
                    }
                } else if (intent.getExtras().getString("type").equals("search_id")){
                    title = (TextView) findViewById(R.id.send_email_page_title) ;
                    title.setText(getString(R.string.bike_search_id_send_email_page_title));
                } else if (intent.getExtras().getString("type").equals("abuse")){
                    title = (TextView) findViewById(R.id.send_email_page_title) ;
                    title.setText(getString(R.string.send_abuse_page_title));
                } else if (intent.getExtras().getString("type").equals("support")){
                    title = (TextView) findViewById(R.id.send_email_page_title) ;
                    title.setText(R.string.send_support_page_title);
                }
            } else {
                finish();
            }
        }

    }

    /**
     * The connection is checked first so no task starts offline. "abuse" and "support" have their
     * own tasks. Every other type, such as "stolen" or "search_id", sends the bike email with
     * ID_BIKE and SERIAL.
     */
    public void goSendMessage(View v){

        if (isConnected()) {

            if (getIntent().getExtras().getString("type").equals("abuse")){
            // Send abuse email
                new AttempSendAbuseEmail().execute();
            } else if (getIntent().getExtras().getString("type").equals("support")){
                // Send support email
                new AttempSendSupportEmail().execute();
            } else {
            // Send email about the bike
                new AttempSendEmail().execute();
            }
        } else {
            Toast.makeText(this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the screen without posting anything.
     */
    public void goCancel(View v){
        finish();
    }

    public void goLogin(View v){
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
    }
    /**
     * Clears the session in Global before opening Home, passing the same "logout" extra that
     * goHome sends.
     */
    public void goLogout(View v){

        global.logout();

        Intent intent = new Intent(this, Home.class);
        intent.putExtra("logout", "esci");
        startActivity(intent);
    }

    /**
     * Sends Home the same "logout" extra as goLogout but leaves the Global session as it is.
     */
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
     * True only when an active network exists and reports itself connected. No active network
     * gives false, not an exception.
     */
    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    // Send Abuse Email
    // the progress dialog goes with the screen, not left to a task that ends after it
    @Override
    protected void onDestroy() {
        // Checked against null because the dialog exists only once a task has started.
        if (pDialog != null)
            pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Reports abuse about a bike by posting abuse=true with the sender, ID_BIKE, SERIAL and the
     * typed message. Its steps run in AsyncTask order: onPreExecute on the UI thread,
     * doInBackground on a worker thread, then onPostExecute on the UI thread with its result.
     */
    class AttempSendAbuseEmail extends AsyncTask<JSONObject, JSONObject, JSONObject> {
        boolean failure = false;

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setCancelable(true) lets the back key close the dialog, but that does not stop the
            // task, which still delivers its result to onPostExecute.
            pDialog = new ProgressDialog(Send_email.this);
            pDialog.setMessage("waiting for connection...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Attempting to send the abuse report to server
         * */
        @Override
        protected JSONObject doInBackground(JSONObject... args) {
            int success;
            // Sender and text are read when the background step runs, so they reflect the form at
            // that moment.
            String email_mittente = global.get_email();
            String messaggio = testo_messaggio.getText().toString();

            try {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<>();
                // The device language, e.g. "it" or "en", goes with every request. Next to it is a
                // flag parameter that tells the shared server script which kind of email this is.
                params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
                params.add(new BasicNameValuePair("abuse", "true"));
                params.add(new BasicNameValuePair("email_mittente", email_mittente));
                params.add(new BasicNameValuePair("id_bike", ID_BIKE));
                params.add(new BasicNameValuePair("serial", SERIAL));
                params.add(new BasicNameValuePair("messaggio", messaggio));

                Log.d("request!", "starting");
                //Posting user data to script
                JSONObject json = jsonParser.makeHttpRequest("https://www.cyclelog.example/app/app_send_email.php", "POST", params);

                // full json response
                if (json != null) {

                    Log.d("Send Email attempt", json.toString());

                    // json success element
                    success = json.getInt(TAG_SUCCESS);
                    // Both branches return the reply so onPostExecute can show the server's
                    // message. Null is returned only when no reply arrives, or when reading its
                    // success field (or, on failure, its message field) throws a JSONException.
                    if (success == 1) {
                        Log.d("Send Email Successful!", "Send Email Successful!");
                        return json;
                    } else {
                        Log.d("Send Email Failure!", json.getString(TAG_MESSAGE));
                        return json;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;

        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(JSONObject json) {
            // dismiss the dialog
            pDialog.dismiss();
            // Success 1 shows the message and closes the screen. Success 0 shows it and keeps the
            // text, so the user can retry. Any other success value shows nothing. A null result
            // gets the no-response warning.
            if (json != null){
                try {
                    if (json.getInt(TAG_SUCCESS) == 1) {
                        Toast.makeText(Send_email.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (json.getInt(TAG_SUCCESS) == 0) {
                        Toast.makeText(Send_email.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(Send_email.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Send email about the bike
    class AttempSendEmail extends AsyncTask<JSONObject, JSONObject, JSONObject> {
        boolean failure = false;

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Send_email.this);
            pDialog.setMessage("waiting for connection...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Attempting to send bike Data to server
         * */
        @Override
        protected JSONObject doInBackground(JSONObject... args) {
            int success;
            String email_mittente = global.get_email();
            String messaggio = testo_messaggio.getText().toString();

            try {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
                // message=true is this task's flag for the server script.
                params.add(new BasicNameValuePair("message", "true"));
                params.add(new BasicNameValuePair("email_mittente", email_mittente));
                params.add(new BasicNameValuePair("id_bike", ID_BIKE));
                params.add(new BasicNameValuePair("serial", SERIAL));
                params.add(new BasicNameValuePair("messaggio", messaggio));

                Log.d("request!", "starting");
                //Posting user data to script
                JSONObject json = jsonParser.makeHttpRequest("https://www.cyclelog.example/app/app_send_email.php", "POST", params);

                // full json response
                if (json != null) {

                    Log.d("Send Email attempt", json.toString());

                    // json success element
                    success = json.getInt(TAG_SUCCESS);
                    // As in the abuse task, the reply is returned either way; onPostExecute
                    // decides what the user sees.
                    if (success == 1) {
                        Log.d("Send Email Successful!", "Send Email Successful!");
                        return json;
                    } else {
                        Log.d("Send Email Failure!", json.getString(TAG_MESSAGE));
                        return json;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;

        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(JSONObject json) {
            // dismiss the dialog
            pDialog.dismiss();
            // Same outcome handling as the abuse task: the screen closes only on success 1.
            if (json != null){
                try {
                    if (json.getInt(TAG_SUCCESS) == 1) {
                        Toast.makeText(Send_email.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (json.getInt(TAG_SUCCESS) == 0) {
                        Toast.makeText(Send_email.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(Send_email.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Send Support Email
    class AttempSendSupportEmail extends AsyncTask<JSONObject, JSONObject, JSONObject> {
        boolean failure = false;

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Send_email.this);
            pDialog.setMessage("waiting for connection...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Attempting to send the support request to server
         * */
        @Override
        protected JSONObject doInBackground(JSONObject... args) {
            int success;
            // global.get_email() supplies the sender, since the form has no address field.
            String email_mittente = global.get_email();
            String messaggio = testo_messaggio.getText().toString();

            try {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
                params.add(new BasicNameValuePair("support", "true"));
                params.add(new BasicNameValuePair("email_mittente", email_mittente));
                params.add(new BasicNameValuePair("messaggio", messaggio));

                Log.d("request!", "starting");
                //Posting user data to script
                JSONObject json = jsonParser.makeHttpRequest("https://www.cyclelog.example/app/app_send_email.php", "POST", params);

                // full json response
                if (json != null) {

                    Log.d("Send Email attempt", json.toString());

                    // json success element
                    success = json.getInt(TAG_SUCCESS);
                    // A success value other than 1 still returns the reply, so the server's reason
                    // reaches the user.
                    if (success == 1) {
                        Log.d("Send Email Successful!", "Send Email Successful!");
                        return json;
                    } else {
                        Log.d("Send Email Failure!", json.getString(TAG_MESSAGE));
                        return json;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;

        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(JSONObject json) {
            // dismiss the dialog
            pDialog.dismiss();
            // Success 1 closes the screen; a failure or a null reply keeps the typed request for
            // another attempt.
            if (json != null){
                try {
                    if (json.getInt(TAG_SUCCESS) == 1) {
                        Toast.makeText(Send_email.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (json.getInt(TAG_SUCCESS) == 0) {
                        Toast.makeText(Send_email.this, json.getString(TAG_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(Send_email.this, "Attenzione! Il server non risponde...", Toast.LENGTH_LONG).show();
            }
        }
    }
}
