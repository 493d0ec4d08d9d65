/*
 * Drives the dealer search end to end. Dealer reads the city from a faked GPS fix, or takes a
 * radius from its seek bar, and hands the search to Dealer_result. The tests then inspect that
 * screen's map markers, info windows and camera bounds. Each test sets the position with gps
 * before opening Dealer, because the city field is filled from it. The no-result cases expect the
 * server's message as a toast, including when the screen is destroyed while a search is still
 * running.
 */
package com.torvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Dealer and Dealer_result
public class DealerTest extends AppTest {

	/**
	 * Looks the map fragment up by R.id.map in the result screen's fragment manager; if the
	 * fragment is missing, the cast gives null and getMap fails with a NullPointerException rather
	 * than an assertion.
	 */
	static GoogleMap map(Dealer_result result) {
		return ((SupportMapFragment) result.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	// job 15: the dealers of the position's city on the map; a tap on the info window calls the dealer
	@Test
	public void dealersOfTheCityOnTheMap() throws Exception {
		gps(45.47, 9.18); // Milano
		Dealer dealer = open(Dealer.class);
		// The city field fills in asynchronously from the position, so the test polls it before
		// pressing the search button.
		waitUntil(() -> text(dealer, R.id.city).equals("Milano"));
		click(dealer, R.id.dealer_button);
		Dealer_result result = follow(dealer, Dealer_result.class);

		GoogleMap map = map(result);
		assertEquals(2, map.markers.size());
		Marker navigli = map.markers.get(0);
		assertEquals("Ciclofficina Navigli", navigli.getTitle());
		View popup = map.infoWindowAdapter.getInfoContents(navigli);
		assertEquals("Via Vigevano 12\nRepairs\n20 EUR\nnavigli@dealer.example\n0258101234",
				((TextView) popup.findViewById(R.id.snippet)).getText().toString());
		assertEquals(45.4535, map.camera.bounds.southwest.latitude, 1e-9);
		assertEquals(45.4855, map.camera.bounds.northeast.latitude, 1e-9);

		// Tapping the info window must start a call intent whose tel: URI holds the same number
		// that ends the snippet checked above.
		map.onInfoWindowClickListener.onInfoWindowClick(navigli);
		Intent call = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0258101234", call.getDataString());

		// The info and sign-up buttons belong to Dealer, not to the result screen, so they are
		// clicked on dealer even after the result screen has been followed.
		click(dealer, R.id.dealer_info_button);
		assertEquals(Functions.DEALER_INFO_URL, next(dealer, Webview.class).getStringExtra("page"));
		click(dealer, R.id.dealer_signup_button);
		Intent signUp = shadowOf(dealer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, signUp.getAction());
		assertEquals(Functions.DEALER_SIGNUP_URL, signUp.getDataString());
	}

	@Test
	public void dealersWithinTheRadius() throws Exception {
		gps(45.47, 9.18);
		Dealer dealer = open(Dealer.class);
		((SeekBar) dealer.findViewById(R.id.seekBar1)).setProgress(20);
		click(dealer, R.id.dealer_button2);
		Dealer_result result = follow(dealer, Dealer_result.class);
		assertEquals(3, map(result).markers.size());
		assertEquals("Monza Cicli", map(result).markers.get(2).getTitle());

		((SeekBar) dealer.findViewById(R.id.seekBar1)).setProgress(1);
		click(dealer, R.id.dealer_button2);
		assertToast("No dealer found");
	}

	@Test
	public void cityWithoutDealersShowsTheServersMessage() throws Exception {
		gps(41.9, 12.5); // Roma
		ActivityController<Dealer> screen = Robolectric.buildActivity(Dealer.class).setup();
		Dealer dealer = screen.get();
		waitUntil(() -> text(dealer, R.id.city).equals("Roma"));
		click(dealer, R.id.dealer_button);
		assertToast("No dealer found");

		// closed while searching: its progress dialog goes with it
		ShadowToast.reset();
		click(dealer, R.id.dealer_button);
		screen.pause().stop().destroy();
		// Destroying the activity must also dismiss the progress dialog it showed, while the
		// search's answer still arrives as a toast.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertToast("No dealer found");
	}
}
