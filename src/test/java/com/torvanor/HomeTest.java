/*
 * Checks that the manifest's launcher intent resolves to Home and that the listed Home buttons
 * start their screens. It also covers the info pages, opened as a Webview given the page URL, the
 * support mail form and logout.
 */
package com.torvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppTest {

	// job 1: the manifest's launcher opens Home, and every screen is reachable from it
	@Test
	public void launcherReachesEveryScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.torvanor");
		assertEquals(Home.class.getName(), launch.getComponent().getClassName());
		Home home = open(Home.class, launch);

		int[] buttons = { R.id.home_bike, R.id.home_dealer, R.id.home_notice, R.id.home_user, R.id.home_login };
		Class<?>[] screens = { Bike.class, Dealer.class, Notice.class, User.class, Login.class };
		// buttons and screens are parallel arrays, so the i-th button must start the i-th screen;
		// a new button needs its class at the same index, and the same holds for infos and pages.
		for (int i = 0; i < buttons.length; i++) {
			click(home, buttons[i]);
			next(home, screens[i]);
		}

		int[] infos = { R.id.home_info_bike, R.id.home_info_register, R.id.home_info_dealer };
		String[] pages = { Functions.HOME_INFOBIKE_URL, Functions.HOME_INFOREGISTER_URL, Functions.HOME_INFODEALER_URL };
		for (int i = 0; i < infos.length; i++) {
			click(home, infos[i]);
			assertEquals(pages[i], next(home, Webview.class).getStringExtra("page"));
		}

		click(home, R.id.home_support);
		Send_email support = open(Send_email.class, next(home, Send_email.class));
		assertEquals("Support request", text(support, R.id.send_email_page_title));

		// Logging in first lets the test see that logout both clears the logged-in flag and
		// restarts Home with the logout extra.
		global().set_logged(true);
		click(home, R.id.home_logout);
		assertEquals("esci", next(home, Home.class).getStringExtra("logout"));
		assertFalse(global().is_logged());
	}
}
