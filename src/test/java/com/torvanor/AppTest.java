package com.torvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowToast;

// Drives the app's screens as a user would, against the backend stand-in (started by surefire, see stubs/backend)
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

	// org.apache.http comes whole from httpclient: android-all's few classes of it (its SSLSocketFactory among them)
	// don't fit httpclient's, and the backend is reached over HTTPS
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	static int users = 0;

	Global global() {
		return (Global) RuntimeEnvironment.getApplication();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	// runs the main looper until the condition holds, or 10 s have passed (AsyncTask work runs on background threads)
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// the next screen the activity starts, which must be of the given class
	static Intent next(final Activity activity, Class<?> screen) throws Exception {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static <T extends Activity> T follow(Activity activity, Class<T> screen) throws Exception {
		return open(screen, next(activity, screen));
	}

	static void assertToast(String expected) throws Exception {
		waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	static View row(Activity activity, int listId, int position) throws Exception {
		final ListView list = (ListView) activity.findViewById(listId);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		return list.getAdapter().getView(position, null, list);
	}

	// the width of the image the view shows, once it is loaded
	static int imageWidth(final ImageView view) throws Exception {
		waitUntil(() -> view.getDrawable() instanceof BitmapDrawable);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	static void gps(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	// a call to the backend through the app's JSONParser, to set up what a test starts from
	static JSONObject post(String script, String... keysAndValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
		}
		return new JSONParser().makeHttpRequest("https://" + Functions.HOST + "/app/" + script, "POST", params);
	}

	// a new registered user of the city (password "secret"); returns the email
	static String newUser(String nation, String city) throws Exception {
		String email = "user" + (++users) + "." + System.nanoTime() + "@mail.example";
		JSONObject answer = post("app_register.php", "email", email, "email2", email, "password", "secret",
				"password2", "secret", "nome", "Anna", "cognome", "Rossi", "id_stato", nation, "id_comune", city);
		assertEquals(1, answer.getInt("success"));
		return email;
	}

	// logs in through the Login screen
	void logIn(String email) throws Exception {
		Login login = open(Login.class);
		type(login, R.id.email, email);
		type(login, R.id.password, "secret");
		click(login, R.id.login_button);
		next(login, Home.class);
		assertTrue(global().is_logged());
	}

	// a new bike of the user, added through the backend; returns its serial
	static String newBike(String email) throws Exception {
		String id = post("app_login.php", "email", email, "password", "secret").getString("id_utente");
		return post("app_add_bike.php", "add_bike", "true", "id_user", id).getString("id");
	}

	static JSONObject bike(String serial) throws Exception {
		return post("app_bike.php", "cerca_id", "true", "id_bike", serial);
	}
}
