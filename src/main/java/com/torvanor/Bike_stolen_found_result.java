/*
 * Shows a list of bike records handed over by the screen that started it. onCreate reads the list
 * of string maps stored under the "arrayList" extra and binds it to the list view through
 * Bike_stolen_found_ListViewAdapter. The go methods take a View so the layout can wire them as
 * click handlers, and each one starts another screen; goLogout first calls global.logout().
 * isConnected reports whether the device has a connected network.
 */
package com.torvanor;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class Bike_stolen_found_result extends Activity {
	
	Global global;
	TextView login_button;
	// Declare Variable
	ListView listview;
	ArrayList<HashMap<String, String>> arraylist;
	Bike_stolen_found_ListViewAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bike_stolen_found_result_activity);
		
		// The application object is cast to Global, so the manifest must declare Global as the
		// application class or this cast fails.
		global = ((Global) getApplicationContext());
		
		if(getIntent() != null) {
			arraylist = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("arrayList");
			// Locate the listview in the layout
			listview = (ListView) findViewById(R.id.listview_stolen_bike);
			// Pass the results into the adapter
			adapter = new Bike_stolen_found_ListViewAdapter(this, arraylist);
			// Binds the Adapter to the ListView
			listview.setAdapter(adapter);
		}else{
			// Without a starting intent the screen closes at once and shows nothing.
			finish();
		}
		
	}
	
	public void goLogin(View v){
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);	
	}
	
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
	 * Returns true only when an active network exists and is connected; if there is no active
	 * network, the result is false.
	 */
	public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) 
        	return true;
        else 
        	return false;   
    }

}
