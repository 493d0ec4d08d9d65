/*
 * Home menu screen: each go* method is an onClick handler that starts another screen with an
 * explicit Intent. The three info pages open in Webview only when a network is connected, and a
 * toast is shown otherwise. Logging out clears the session in the shared Global application object
 * and starts Home again with the "logout" extra.
 */
package com.torvanor;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class Home extends Activity {

	Global global;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		global = (Global) getApplicationContext();
	}

	public void goBike(View v) {
		Intent i = new Intent(Home.this, Bike.class);
		startActivity(i);
	}

	public void goDealer(View v) {
		Intent i = new Intent(Home.this, Dealer.class);
		startActivity(i);
	}

	public void goNotice(View v) {
		Intent i = new Intent(Home.this, Notice.class);
		startActivity(i);
	}

	public void goUser(View v) {
		Intent i = new Intent(Home.this, User.class);
		startActivity(i);
	}

	/**
	 * Send_email gets the type "support" and an empty bike id and serial, because no bike is
	 * involved.
	 */
	public void goSupport(View v) {
		Intent i = new Intent(Home.this, Send_email.class);
		i.putExtra("type", "support");
		i.putExtra("id_bike", "");
		i.putExtra("serial", "");
		startActivity(i);
	}

	public void goLogin(View v) {
		Intent i = new Intent(Home.this, Login.class);
		startActivity(i);
	}

	public void goLogout(View v) {
		global.logout();
		// A new Home is started over the current one and carries the "logout" extra.
		Intent i = new Intent(Home.this, Home.class);
		i.putExtra("logout", "esci");
		startActivity(i);
	}

	public void goInfoBike(View v) {
		goPage(Functions.HOME_INFOBIKE_URL);
	}

	public void goInfoRegister(View v) {
		goPage(Functions.HOME_INFOREGISTER_URL);
	}

	public void goInfoDealer(View v) {
		goPage(Functions.HOME_INFODEALER_URL);
	}

	private void goPage(String page) {
		if (isConnected()) {
			Intent i = new Intent(Home.this, Webview.class);
			i.putExtra("page", page);
			startActivity(i);
		} else {
			Toast.makeText(Home.this, "Attenzione! Controllare la connessione internet!", Toast.LENGTH_LONG).show();
		}
	}

	public boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so that case counts as not
		// connected.
		return networkInfo != null && networkInfo.isConnected();
	}
}
