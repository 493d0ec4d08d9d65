/*
 * Tests the bike searches. By serial, the serial is typed or returned from a scanner app. By
 * place, Bike_stolen and Bike_found take the city from a faked GPS fix, or collect the cities
 * within the seek bar's radius, and hand the list to Bike_stolen_found_result. lostBike prepares
 * bikes on the server by posting status changes, and rows reads the list that the result screen
 * received as its arrayList extra. The negative cases expect the server's messages as toasts, and
 * the last test checks the prompt shown when no location provider is enabled.
 */
package com.torvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.SeekBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Bike_search_id, Bike_stolen, Bike_found and their results
public class SearchTest extends AppTest {

	// job 11: a serial typed, then one read from a QR scan, opens the bike's details
	@Test
	public void searchBySerialTypedOrScanned() throws Exception {
		String serial = newBike(newUser("IT", "2"));
		Bike_search_id search = open(Bike_search_id.class);
		type(search, R.id.search_id, serial);
		click(search, R.id.search_id_button);
		Intent found = next(search, Bike_details.class);
		// The typed search passes the serial as the id extra, while the scanned one below passes
		// it as serial.
		assertEquals(serial, found.getStringExtra("id"));
		Bike_details details = open(Bike_details.class, found);
		assertTrue(text(details, R.id.id_bike).contains(serial));
		assertTrue(text(details, R.id.city).contains("Monza"));

		// the scanner app's part
		type(search, R.id.search_id, "");
		click(search, R.id.search_id_qr_button);
		Intent scan = shadowOf(search).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(search).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", serial));
		assertEquals(serial, next(search, Bike_details.class).getStringExtra("serial"));
	}

	@Test
	public void unknownSerialShowsTheServersMessage() throws Exception {
		Bike_search_id search = open(Bike_search_id.class);
		type(search, R.id.search_id, "TV#999999");
		click(search, R.id.search_id_button);
		assertToast("No bike with serial TV#999999");
	}

	// a bike of a new user of the city, reported stolen on 2/4/2026 (and found on 9/4/2026)
	static String lostBike(String city, boolean found) throws Exception {
		// city is the city id given to newUser, so the bike is listed under its owner's city. The
		// bike is set to status 2 with the theft date, and, when found is true, then to status 4
		// with the finding date.
		String serial = newBike(newUser("IT", city));
		String id = bike(serial).getString("id_bike");
		post("app_modify_bike.php", "modify_bike_status", "true", "id_bike", id, "id_stato", "2", "data", "2/4/2026");
		if (found) {
			post("app_modify_bike.php", "modify_bike_status", "true", "id_bike", id, "id_stato", "4", "data", "9/4/2026");
		}
		return serial;
	}

	@SuppressWarnings("unchecked")
	static ArrayList<HashMap<String, String>> rows(Intent result) {
		// The cast is unchecked; a missing extra gives null, and callers then fail on size or
		// toString.
		Serializable list = result.getSerializableExtra("arrayList");
		return (ArrayList<HashMap<String, String>>) list;
	}

	// job 12: the city from GPS, the stolen bikes there, one of them opened
	@Test
	public void stolenBikesInTheCityOfThePosition() throws Exception {
		String serial = lostBike("3", false);
		gps(45.69, 9.67); // Bergamo
		Bike_stolen stolen = open(Bike_stolen.class);
		waitUntil(() -> text(stolen, R.id.city).equals("Bergamo"));
		assertEquals("Italia", text(stolen, R.id.nation));
		click(stolen, R.id.stolen_bike_button);
		Bike_stolen_found_result result = follow(stolen, Bike_stolen_found_result.class);

		// The test takes its own bike to be the last row, since bikes reported stolen by other
		// tests in the same city can come before it.
		int last = rows(result.getIntent()).size() - 1;
		row(result, R.id.listview_stolen_bike, last).performClick();
		Intent details = next(result, Bike_details.class);
		assertEquals(serial, details.getStringExtra("serial"));
		assertEquals("stolen", details.getStringExtra("bike_from"));
		// The details page opened from the list must show the theft date that lostBike posted.
		assertTrue(text(open(Bike_details.class, details), R.id.status_bike).contains("2/4/2026"));
	}

	// job 12: the found bikes in the cities within the seek bar's radius
	@Test
	public void foundBikesWithinTheRadius() throws Exception {
		String monza = lostBike("2", true);
		String turin = lostBike("4", true);
		gps(45.4642, 9.19); // Milano, 15 km from Monza, 125 km from Torino
		Bike_found found = open(Bike_found.class);
		((SeekBar) found.findViewById(R.id.seekBar1)).setProgress(30);
		assertEquals("Radius: 30 Km", text(found, R.id.radius));
		click(found, R.id.stolen_bike_button2);

		// The rows are checked as one string, so contains matches a serial or date anywhere in any
		// row.
		String list = rows(next(found, Bike_stolen_found_result.class)).toString();
		assertTrue(list.contains(monza));
		assertTrue(list.contains("9/4/2026"));
		assertTrue(!list.contains(turin));
	}

	@Test
	public void radiusReachingNoCityShowsTheServersMessage() throws Exception {
		gps(45.0, 11.0); // between cities
		Bike_stolen stolen = open(Bike_stolen.class);
		// Pressing the radius search without moving the seek bar searches with radius 0, which
		// reaches no city, as the toast states.
		click(stolen, R.id.stolen_bike_button2);
		assertToast("No city within 0 km");
		Bike_found found = open(Bike_found.class);
		// Bike_found is searched only after its city field has been filled.
		waitUntil(() -> !text(found, R.id.city).isEmpty());
		// Clearing toasts keeps the second assertion from passing on the toast of the first
		// screen.
		ShadowToast.reset();
		click(found, R.id.stolen_bike_button2);
		assertToast("No city within 0 km");
	}

	@Test
	public void cityWithoutBikesShowsTheServersMessage() throws Exception {
		gps(41.9, 12.5); // Roma
		Bike_stolen stolen = open(Bike_stolen.class);
		waitUntil(() -> text(stolen, R.id.city).equals("Roma"));
		click(stolen, R.id.stolen_bike_button);
		assertToast("No stolen bike here");
		Bike_found found = open(Bike_found.class);
		waitUntil(() -> text(found, R.id.city).equals("Roma"));
		click(found, R.id.stolen_bike_button);
		assertToast("No found bike here");
	}

	@Test
	public void noGpsProviderAsksForTheSettings() throws Exception {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With both the GPS and network providers off, opening Bike_found must show an alert whose
		// positive button opens the system location settings; the main looper is idled so the
		// click's work runs before the started activity is read.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Bike_found found = open(Bike_found.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(found).getNextStartedActivity().getAction());
	}
}
