/*
 * Robolectric tests of the bike screens against the backend, built on AppTest's helpers. Each test
 * creates users and bikes over HTTP, opens screens, and types and clicks in their views. It then
 * checks the next started screen, the toasts and the bike's record as the backend returns it. A
 * screen started by another is opened from the captured Intent, and results are handed back with
 * receiveResult, because the tests drive each screen on its own.
 */
package com.torvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

// Bike, Bike_my, Bike_my_update and Bike_my_update_status
public class BikeTest extends AppTest {

	// job 7: the bike menu
	@Test
	public void bikeMenuOpensItsScreens() throws Exception {
		// No user logs in here. next consumes each started Intent, so after every click the Intent
		// it reads is the screen that button started.
		Bike bike = open(Bike.class);
		int[] buttons = { R.id.my_bike_button, R.id.search_id_menu_button, R.id.bike_stolen_button, R.id.bike_found_button };
		Class<?>[] screens = { Bike_my.class, Bike_search_id.class, Bike_stolen.class, Bike_found.class };
		for (int i = 0; i < buttons.length; i++) {
			click(bike, buttons[i]);
			next(bike, screens[i]);
		}
	}

	// job 8: an empty list, then a bike added and listed
	@Test
	public void addABikeToMyBikes() throws Exception {
		// A new user has no bikes, so My bikes shows the empty-list toast before the add button is
		// pressed.
		logIn(newUser("IT", "1"));
		Bike_my my = open(Bike_my.class);
		assertToast("You have no bikes yet");
		click(my, R.id.add_bike_button);
		// Adding a bike starts Bike_my again, and the list is checked on that new screen, whose
		// first row is the only bike.
		Bike_my reloaded = follow(my, Bike_my.class);
		assertTrue(text(row(reloaded, R.id.listview_my_bike, 0).findViewById(R.id.id_bike)).contains("TV#"));
	}

	static String text(android.view.View view) {
		return ((android.widget.TextView) view).getText().toString();
	}

	// the bike's page, opened from the first row of My bikes
	Bike_my_update openMyBike() throws Exception {
		Bike_my my = open(Bike_my.class);
		row(my, R.id.listview_my_bike, 0).performClick();
		return follow(my, Bike_my_update.class);
	}

	// a logged-in user of Milano with one new bike; returns its serial
	String logInWithABike() throws Exception {
		String email = newUser("IT", "1");
		String serial = newBike(email);
		logIn(email);
		return serial;
	}

	// the gallery's answer for a picked image: its file path, or no path column (null)
	static BaseCursor gallery(final String path) {
		// Answers only what the app asks of a query result: every column has index 0 and holds the
		// path. With a null path the column lookups fail, either by returning -1 or by throwing
		// IllegalArgumentException.
		return new BaseCursor() {
			public int getColumnIndex(String column) {
				return path == null ? -1 : 0;
			}

			public int getColumnIndexOrThrow(String column) {
				if (path == null) {
					throw new IllegalArgumentException("no column " + column);
				}
				return 0;
			}

			public boolean moveToFirst() {
				return true;
			}

			public String getString(int column) {
				return path;
			}

			public void close() {
			}
		};
	}

	// job 9: code and description saved, a photo picked, scaled and uploaded, the QR code shown, the print link
	@Test
	public void editABike() throws Exception {
		String serial = logInWithABike();
		Bike_my_update update = openMyBike();
		assertEquals(200, imageWidth((ImageView) update.findViewById(R.id.imageview6)));

		type(update, R.id.id_bike2, "RED-42");
		type(update, R.id.descrizione_bike, "Red city bike");
		click(update, R.id.modify_bike_button);
		assertToast("Bike saved");
		assertEquals("RED-42", bike(serial).getString("codice_personale"));

		// the gallery's part: a picked image of 1600 x 1200
		File photo = File.createTempFile("photo", ".jpg");
		// A real JPEG file, so the app can open and decode it from the path the cursor returns.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		final String path = photo.getPath();
		Uri picked = Uri.parse("content://gallery/images/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(picked, gallery(path));
		click(update, R.id.imageview2);
		// Clicking the image slot starts a picker. Its Intent is taken and answered with RESULT_OK
		// and the picked URI, as the gallery would answer.
		Intent chooser = shadowOf(update).getNextStartedActivity();
		shadowOf(update).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// The upload runs in the background, so the record is polled until foto02 is no longer the
		// text "null". waitUntil does not fail on timeout, so this line only waits.
		waitUntil(() -> !bike(serial).getString("foto02").equals("null"));

		// a provider with no file path: the picture is read through it
		Uri noPath = Uri.parse("content://cloud/images/8");
		// With no path column, the picture can come only through the input stream registered for
		// the same URI.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(noPath, gallery(null));
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(noPath,
				new FileInputStream(photo));
		click(update, R.id.imageview3);
		shadowOf(update).receiveResult(shadowOf(update).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(noPath));
		waitUntil(() -> !bike(serial).getString("foto03").equals("null"));
		assertNotEquals("null", bike(serial).getString("foto03"));

		// the photo, scaled to 800 x 600, is stored; its thumbnail shows in My bikes
		String name = bike(serial).getString("foto02");
		Bike_my my = open(Bike_my.class);
		assertEquals(200, imageWidth((ImageView) row(my, R.id.listview_my_bike, 0).findViewById(R.id.flag)));
		ImageView full = (ImageView) open(Gallery_dialog.class, new Intent().putExtra("foto_show",
				Functions.BYKE_IMAGE_URL + name)).findViewById(R.id.foto_show);
		// Scaling 1600 x 1200 down to width 800 keeps the 4:3 ratio, so the stored file must be
		// 600 pixels high.
		assertEquals(800, imageWidth(full));
		assertEquals(600, ((android.graphics.drawable.BitmapDrawable) full.getDrawable()).getBitmap().getHeight());

		// print: the red label
		click(update, R.id.pdf_button);
		Intent print = next(update, Chooser_dialog.class);
		Chooser_dialog colours = open(Chooser_dialog.class, print);
		assertEquals(5, colours.getListAdapter().getCount());
		// Position 2 is the choice whose URL below carries color=red. The chooser's result code
		// and Intent are then handed back to the bike page as its result.
		shadowOf(colours.getListView()).performItemClick(2);
		shadowOf(update).receiveResult(print, shadowOf(colours).getResultCode(), shadowOf(colours).getResultIntent());
		Intent view = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The serial goes into the URL with its "#" removed, so "TV#12" would become "TV12".
		assertEquals("https://www.app-backend.example/app/pdf.php?type=code&color=red&serial=" + serial.replace("#", ""),
				view.getDataString());
	}

	// the status page of the user's first bike, with its radio buttons
	Bike_my_update_status openStatus(Bike_my_update update) throws Exception {
		// The status choices are radio buttons built at run time from the server's answer, so the
		// page is ready once radioLayout has a child.
		click(update, R.id.status_bike);
		Bike_my_update_status status = follow(update, Bike_my_update_status.class);
		final RelativeLayout radios = (RelativeLayout) status.findViewById(R.id.radioLayout);
		waitUntil(() -> radios.getChildCount() > 0);
		return status;
	}

	static RadioGroup radios(Activity status) {
		return (RadioGroup) ((RelativeLayout) status.findViewById(R.id.radioLayout)).getChildAt(0);
	}

	static RadioButton radio(Activity status, int index) {
		return (RadioButton) radios(status).getChildAt(index);
	}

	static void pickDate(Activity status, int year, int month, int day) {
		click(status, R.id.datePicker);
		// The date dialog is driven directly. updateDate takes a zero-based month, so month 2
		// shows as 3, and idling the main looper lets the label update before it is read.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	// job 10: statuses from the server, a date picked, the new status back to the bike's page
	@Test
	public void reportABikeStolenThenFound() throws Exception {
		String serial = logInWithABike();
		Bike_my_update update = openMyBike();
		Bike_my_update_status status = openStatus(update);
		assertEquals("Stolen", radio(status, 0).getText().toString());
		assertEquals("Passed to a new owner", radio(status, 1).getText().toString());
		radio(status, 0).performClick();
		pickDate(status, 2026, 2, 5);
		assertEquals("5/3/2026", text(status, R.id.datePicker));
		click(status, R.id.modify_status_button);
		// Saving finishes the screen with result code 101 and an Intent. The test passes them to
		// the bike page itself, because the two screens were opened separately.
		waitUntil(() -> status.isFinishing());
		assertEquals(101, shadowOf(status).getResultCode());
		shadowOf(update).receiveResult(new Intent(update, Bike_my_update_status.class), 101, shadowOf(status).getResultIntent());
		assertEquals("Stolen on 5/3/2026", text(update, R.id.status_bike));
		assertEquals("Stolen", bike(serial).getString("stato_vis"));

		// a stolen bike can only be found
		Bike_my_update_status again = openStatus(update);
		// A stolen bike is offered a single status, Found.
		assertEquals(1, radios(again).getChildCount());
		assertEquals("Found", radio(again, 0).getText().toString());
		pickDate(again, 2026, 3, 1);
		click(again, R.id.modify_status_button);
		waitUntil(() -> again.isFinishing());
		assertEquals("Found", bike(serial).getString("stato_vis"));
	}

	@Test
	public void passABikeToANewOwner() throws Exception {
		// The buyer lives in another city ("4"), which is why the bike's comune changes once the
		// bike has passed to them.
		String email = newUser("IT", "1");
		String serial = newBike(email);
		String buyer = newUser("IT", "4");
		logIn(email);
		Bike_my_update_status status = openStatus(openMyBike());
		radio(status, 1).performClick();
		assertEquals(android.view.View.VISIBLE, status.findViewById(R.id.emailNuovoProprietario).getVisibility());
		pickDate(status, 2026, 0, 10);

		// An address that belongs to no user is refused with a toast and the screen stays open, so
		// the same screen then retries with the buyer's address.
		type(status, R.id.emailNuovoProprietario, "nobody@mail.example");
		click(status, R.id.modify_status_button);
		assertToast("The new owner's email is not registered");

		type(status, R.id.emailNuovoProprietario, buyer);
		click(status, R.id.modify_status_button);
		waitUntil(() -> status.isFinishing());
		assertEquals("Torino", bike(serial).getString("comune"));
		assertEquals("Passed to a new owner", bike(serial).getString("stato_vis"));
	}

	@Test
	public void statusChangeWithoutADateIsRefused() throws Exception {
		// No date is picked before saving, so the screen refuses with a toast and does not return
		// 101.
		logInWithABike();
		Bike_my_update_status status = openStatus(openMyBike());
		radio(status, 0).performClick();
		click(status, R.id.modify_status_button);
		assertToast("Choose the date");
		assertNotEquals(101, shadowOf(status).getResultCode());
	}
}
