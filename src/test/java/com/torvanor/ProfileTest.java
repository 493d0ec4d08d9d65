/*
 * Tests the profile forms. Register and User pick nation and city by starting Search_combo, and
 * the pick helper fakes its answer. Search_combo is also tested on its own list, its filter and
 * the extras it returns. What Register and User save is read back from the server with a login
 * post, and User's values also from Global. fill picks the nation first, and the city request is
 * then checked to carry that nation's code in _nation_sigla.
 */
package com.torvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Register, Search_combo and User
public class ProfileTest extends AppTest {

	// what Search_combo gives back for a nation (result 10) or a city (result 20)
	static void pick(Activity screen, String nation, String sigla, String city, String id_comune) {
		// Pops the intent the screen has just started, checks that it targets Search_combo and
		// answers it with result code 10 for a nation or 20 for a city, chosen by whether city is
		// null. It must follow the click that starts Search_combo, or there is no started intent
		// to answer.
		Intent data = new Intent();
		if (city == null) {
			data.putExtra("result_nazione", nation).putExtra("result_nazione_sigla", sigla);
		} else {
			data.putExtra("result_city", city).putExtra("result_city_sigla", id_comune);
		}
		Intent asked = shadowOf(screen).getNextStartedActivity();
		assertEquals(Search_combo.class.getName(), asked.getComponent().getClassName());
		shadowOf(screen).receiveResult(asked, city == null ? 10 : 20, data);
	}

	static void fill(Register register, String email, String email2) {
		// Fills the Register form with fixed values except the two emails, so tests can make those
		// match or differ; the two passwords are the same.
		type(register, R.id.email, email);
		type(register, R.id.email_repaet, email2);
		type(register, R.id.password, "secret");
		type(register, R.id.password_repaet, "secret");
		type(register, R.id.name, "Luca");
		type(register, R.id.surname, "Bianchi");
		click(register, R.id.nation);
		pick(register, "Italia", "IT", null, null);
		click(register, R.id.city);
		// peek leaves the city request in place for pick to consume, after checking it carries the
		// nation picked just before.
		assertEquals("IT", shadowOf(register).peekNextStartedActivity().getStringExtra("_nation_sigla"));
		pick(register, null, null, "Bergamo", "3");
	}

	// job 3: nation and city picked through Search_combo, the server registers the user
	@Test
	public void registerThroughTheForm() throws Exception {
		Register register = open(Register.class);
		// nanoTime makes the address new on each run, so no earlier registration on the same
		// server can clash with it.
		String email = "new" + System.nanoTime() + "@mail.example";
		fill(register, email, email);
		assertEquals("Bergamo", text(register, R.id.city));
		click(register, R.id.register_button);
		// A successful registration moves on to Login and shows the server's message as a toast.
		next(register, Login.class);
		assertToast("Registration done: you can log in");

		JSONObject user = post("app_login.php", "email", email, "password", "secret");
		assertEquals("Bergamo", user.getString("comune"));
		assertEquals("Luca", user.getString("nome"));
	}

	@Test
	public void registerRefusesTwoDifferentEmails() throws Exception {
		Register register = open(Register.class);
		fill(register, "a" + System.nanoTime() + "@mail.example", "other@mail.example");
		click(register, R.id.register_button);
		assertToast("The two emails differ");
	}

	// job 4: the list comes from the server, is filtered as the user types, and the choice goes back
	@Test
	public void searchComboFiltersAndReturnsTheChoice() throws Exception {
		Search_combo nations = open(Search_combo.class, new Intent().putExtra("type", "nation").putExtra("nation", ""));
		ListView list = (ListView) nations.findViewById(R.id.listview);
		// The unfiltered nation list must reach a third row before the filter is typed; after
		// typing FRA, the adapter holds a single match.
		row(nations, R.id.listview, 2);
		type(nations, R.id.search, "FRA");
		assertEquals(1, list.getAdapter().getCount());
		// Clicking the only row finishes the screen with result code 10 and the nation's name and
		// code as extras.
		list.getAdapter().getView(0, null, list).performClick();
		assertTrue(nations.isFinishing());
		assertEquals(10, shadowOf(nations).getResultCode());
		assertEquals("France", shadowOf(nations).getResultIntent().getStringExtra("result_nazione"));
		assertEquals("FR", shadowOf(nations).getResultIntent().getStringExtra("result_nazione_sigla"));

		Search_combo cities = open(Search_combo.class,
				new Intent().putExtra("type", "city").putExtra("city", "mon").putExtra("_nation_sigla", "IT"));
		row(cities, R.id.listview, 0).performClick();
		Intent city = shadowOf(cities).getResultIntent();
		assertEquals(20, shadowOf(cities).getResultCode());
		assertEquals("Monza", city.getStringExtra("result_city"));
		assertEquals("2", city.getStringExtra("result_city_sigla"));
		assertEquals(45.5845, city.getDoubleExtra("latitudine_city", 0), 1e-6);

		// closed while the list loads: its progress dialog goes with it
		ActivityController<Search_combo> closed = Robolectric.buildActivity(Search_combo.class,
				new Intent().putExtra("type", "nation").putExtra("nation", "")).setup();
		// Destroying right after setup closes the screen while its list loads; the dialog must be
		// gone, and the list is still expected to give a first row afterwards.
		closed.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		row(closed.get(), R.id.listview, 0);
	}

	// job 5: the profile's changes reach the server and Global
	@Test
	public void editProfile() throws Exception {
		String email = newUser("IT", "1");
		logIn(email);
		User user = open(User.class);
		assertEquals(email, text(user, R.id.email));
		// The profile opens with the logged-in user's values; the user made with city id 1 shows
		// Milano.
		assertEquals("Milano", text(user, R.id.city));

		type(user, R.id.name, "Giulia");
		click(user, R.id.nation);
		pick(user, "Deutschland", "DE", null, null);
		click(user, R.id.city);
		pick(user, null, null, "Berlin", "9");
		((CheckBox) user.findViewById(R.id.checkBox1)).setChecked(true);
		click(user, R.id.user_modify_button);
		assertToast("Profile saved");

		assertEquals("Giulia", global().get_nome());
		assertEquals("Berlin", global().get_comune());
		assertEquals("1", global().get_privacy());
		JSONObject saved = post("app_login.php", "email", email, "password", "secret");
		assertEquals("Giulia", saved.getString("nome"));
		assertEquals("9", saved.getString("id_comune"));
		assertEquals("1", saved.getString("privacy"));

		// closed while saving: its progress dialog goes with it
		ActivityController<User> closed = Robolectric.buildActivity(User.class).setup();
		// Toasts are cleared so the check below sees the toast of the save started just before the
		// screen is destroyed.
		ShadowToast.reset();
		click(closed.get(), R.id.user_modify_button);
		closed.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertToast("Profile saved");
	}
}
