package com.torvanor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Dealer_result extends FragmentActivity implements
		GoogleMap.OnInfoWindowClickListener {

	// Riferimento al pulsante-testo del login
	TextView login_button;

	// Riferimento alla globale
	Global global;

	ArrayList<HashMap<String, String>> arraylist;

	LatLngBounds.Builder builder;

	// Riferimento alla mappa
	private GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dealer_result_activity);

		// Reference alla globale
		global = (Global) getApplicationContext();

		// Reference al pulsante-testo del login
		login_button = (TextView) findViewById(R.id.topLogin);

		// Mi configuro il builder che mi calcola la zoommatura
		builder = new LatLngBounds.Builder();

		// Se non sono loggato
		if (global.is_logged() == false) {

			// Setto il testo del pulsante
			login_button.setText(R.string.top_login_name);

			// Setto il listener del click
			login_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Lancio la funzione che manda al login
					goLogin(v);
				}
			});
		}

		else
			// Altrimenti se sono loggato
			// Cancello il testo del tastino
			login_button.setText("");

		if (getIntent() != null) {

			Intent intent = getIntent();

			arraylist = (ArrayList<HashMap<String, String>>) intent
					.getSerializableExtra("arrayList");

			// Recupero lo stato della connessione di Google Play
			int status = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(getBaseContext());

			if (status == ConnectionResult.SUCCESS) {
				// Questo mi dice se è andata a buon fine
				// Recupero la mappa
				map = ((SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map)).getMap();

				// MyLocation attivo
				map.setMyLocationEnabled(true);

				// Abilito l'infoWindow per le segnalazioni
				map.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater()));

				// Listener per il clickSnippet
				map.setOnInfoWindowClickListener(this);

				// Ciclo i dealer
				for (int d = 0; d < arraylist.size(); d++) {

					double lat = Double.parseDouble(arraylist.get(d).get(
							"latitudine_officina"));

					double lon = Double.parseDouble(arraylist.get(d).get(
							"longitudine_officina"));

					String title = arraylist.get(d).get("nome_officina");

					String commento = arraylist.get(d).get("via_officina")
							+ "<br>"
							+ arraylist.get(d).get("tipologia_officina")
							+ "<br>" + arraylist.get(d).get("costo") + "<br>"
							+ arraylist.get(d).get("email") + "<br>" + "<u>"
							+ arraylist.get(d).get("telefono") + "</u>";

					generaMappa(title, commento, new LatLng(lat, lon));
				}

				// Salvo la dimensione dei bounds
				LatLngBounds bounds = builder.build();

				// Sposto la mappa con i dealer
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
						100, 100, 0);

				// Animo lo spostamento
				map.animateCamera(cu, 2000, null);

			}

			else {

				// Mostro il dialogo d'errore di Google Play
				GooglePlayServicesUtil.getErrorDialog(status, this, 10).show();
			}

		}

		else
			// Altrimenti non ho la lista dei dealer
			finish();
	}

	/**
	 * Questa è la funzione che mi genera la mappa
	 * 
	 * @param titolo
	 * @param commento
	 * @param coordinate
	 */
	public void generaMappa(String titolo, String commento, LatLng coordinate) {

		// Aggiungo il marker
		map.addMarker(new MarkerOptions()
				.position(coordinate)
				.title(titolo)
				.snippet(commento)
				.icon(BitmapDescriptorFactory
						.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

		// Riempo una matrice per poi calcolare il building
		builder.include(coordinate);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

		// Estraggo il numero di telefono sottolineato dallo snippet
		Pattern p = Pattern.compile("<u>(.+?)</u>");
		Matcher m = p.matcher(marker.getSnippet());
		if (!m.find())
			return;
		String number = m.group(1);
		Log.e("NUMBER", number);

		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + number));

		startActivity(callIntent);

	}

	/**
	 * Metodo che lancia la pagina del login
	 * 
	 * @param v
	 */
	public void goLogin(View v) {

		// Lancio la pagina del login
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
	}

	/**
	 * Metodo che esegue il logout
	 * 
	 * @param v
	 */
	public void goLogout(View v) {

		// Invalido il globale
		global.logout();

		// Lancio la pagina della home
		Intent intent = new Intent(this, Home.class);
		intent.putExtra("logout", "esci");
		startActivity(intent);
	}

	public void goHome(View v) {

		Intent intent = new Intent(this, Home.class);
		intent.putExtra("logout", "esci");
		startActivity(intent);
	}

	public void goBike(View v) {

		// Lancio la pagina delle bici
		Intent intent = new Intent(this, Bike.class);
		startActivity(intent);
	}

	public void goDealer(View v) {

		// Lancio la pagina dei dealer
		Intent intent = new Intent(this, Dealer.class);
		startActivity(intent);
	}

}
