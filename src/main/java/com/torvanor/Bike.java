/*
 * Bike menu screen whose public methods take a View so the layout can bind them as click handlers.
 * Each one starts another screen with an Intent. goLogout first clears the session through Global.
 */
package com.torvanor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Bike extends Activity {

	/**
	 * Application object cast to Global in onCreate; the cast assumes the app's application class
	 * is Global.
	 */
	Global global;
	TextView login_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bike_activity);
		
		global = (Global) getApplicationContext();

	}

	public void goMy_bike(View v) {
		Intent i = new Intent(Bike.this, Bike_my.class);
		startActivity(i);
	}

	public void goSearch_id(View v) {
		Intent i = new Intent(Bike.this, Bike_search_id.class);
		startActivity(i);
	}

	public void goBike_stolen(View v) {
		Intent i = new Intent(Bike.this, Bike_stolen.class);
		startActivity(i);
	}

	public void goBike_found(View v) {
		Intent i = new Intent(Bike.this, Bike_found.class);
		startActivity(i);
	}


	public void goLogin(View v) {
		Intent i = new Intent(Bike.this, Login.class);
		startActivity(i);
	}

	/**
	 * The session is cleared before Home is started, and Home gets the "logout" extra.
	 */
	public void goLogout(View v) {
		global.logout();
		Intent i = new Intent(Bike.this, Home.class);
		i.putExtra("logout", "esci");
		startActivity(i);
	}	

	       
	/**
	 * Sends the same "logout" extra as goLogout but leaves the session untouched.
	 */
	public void goHome(View v) {
    	Intent i = new Intent(Bike.this, Home.class);
    	i.putExtra("logout", "esci");
    	startActivity(i);

    }
    /**
     * Starts a fresh instance of this same screen on top of the current one.
     */
    public void goBike(View v){
    	Intent i = new Intent(Bike.this, Bike.class);
    	startActivity(i);

    }
    public void goDealer(View v){
    	Intent i = new Intent(Bike.this, Dealer.class);
    	startActivity(i);

    }
}
