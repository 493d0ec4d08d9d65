/*
 * Holds the app's server endpoints as static strings, all https URLs on one host, some with a lang
 * query taken from the device locale. It also offers two static helpers that write and read string
 * values in the app's default SharedPreferences. Nothing is instantiated: callers read the
 * constants and call the helpers directly with a Context.
 */
package com.torvanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Functions {

	/**
	 * HOST is a literal constant, so each URL built from it is also a compile-time constant;
	 * changing it moves every endpoint at once.
	 */
	static final String HOST = "www.appsite.example";

	static final String APP_LOCALIZZATION_URL = "https://" + Functions.HOST
			+ "/app/app_localizzation.php";
	static final String APP_LOCALIZZATION_RADIUS_URL = "https://"
			+ Functions.HOST + "/app/app_localizzation_radius.php";

	static final String LOGIN_URL = "https://" + Functions.HOST
			+ "/app/app_login.php";
	static final String HOME_URL = "https://" + Functions.HOST
			+ "/app/app_home.php";
	static final String BYKE_URL = "https://" + Functions.HOST
			+ "/app/app_bike.php";
	static final String BYKE_MY_URL = "https://" + Functions.HOST
			+ "/app/app_my_bike.php";
	static final String BYKE_STATI_URL = "https://" + Functions.HOST
			+ "/app/app_stati.php";
	static final String BYKE_FOUND_URL = "https://" + Functions.HOST
			+ "/app/app_found_bike.php";
	static final String BYKE_STOLEN_URL = "https://" + Functions.HOST
			+ "/app/app_stolen_bike.php";
	static final String BYKE_MODIFY_URL = "https://" + Functions.HOST
			+ "/app/app_modify_bike.php";
	static final String BYKE_UPLOAD_URL = "https://" + Functions.HOST
			+ "/app/app_upload_bike.php";
	static final String BYKE_ADD_URL = "https://" + Functions.HOST
			+ "/app/app_add_bike.php";
	/**
	 * The thumbnail and image bases end in a slash, so callers append a file name directly;
	 * BYKE_QR_URL works the same way.
	 */
	static final String BYKE_IMAGE_THUMB_URL = "https://" + Functions.HOST
			+ "/uploads_t/";
	static final String BYKE_IMAGE_URL = "https://" + Functions.HOST
			+ "/uploads/";
	static final String BYKE_QR_URL = "https://" + Functions.HOST + "/app/qr/";
	static final String BYKE_PDF_URL = "https://" + Functions.HOST
			+ "/app/pdf.php";
	static final String DEALER_URL = "https://" + Functions.HOST
			+ "/app/app_dealer.php";
	static final String DEALER_RADIUS_URL = "https://" + Functions.HOST
			+ "/app/app_dealer_radius.php";
	static final String REGISTER_URL = "https://" + Functions.HOST
			+ "/app/app_register.php";
	static final String USER_MODIFY_URL = "https://" + Functions.HOST
			+ "/app/app_user.php";
	static final String SEND_EMAIL_URL = "https://" + Functions.HOST
			+ "/app/app_send_email.php";
	static final String NOTICE_URL = "https://" + Functions.HOST
			+ "/app/app_notice.php";
	static final String NATION_CITY_URL = "https://" + Functions.HOST
			+ "/app/app_nation_city.php";

	/**
	 * Read once, when the class initializes, from the default locale at that moment; later locale
	 * changes do not update it or the URLs below. It must stay declared above them, because the
	 * qualified forward reference Functions.LANG still compiles but would read null and produce
	 * "lang=null".
	 */
	static final String LANG = Locale.getDefault().getLanguage();

	static final String RECOVERY_PASSWORD_URL = "https://" + Functions.HOST
			+ "/appdemo/recupera_password1.php?lang=" + Functions.LANG;
	static final String HOME_INFOBIKE_URL = "https://" + Functions.HOST
			+ "/appdemo/demoregister.php?lang=" + Functions.LANG;
	static final String HOME_INFOREGISTER_URL = "https://" + Functions.HOST
			+ "/appdemo/demobike.php?lang=" + Functions.LANG;
	static final String HOME_INFODEALER_URL = "https://" + Functions.HOST
			+ "/appdemo/demodealer.php?lang=" + Functions.LANG;
	static final String DEALER_INFO_URL = "https://" + Functions.HOST
			+ "/appdemo/demodealer.php?lang=" + Functions.LANG;

	static final String DEALER_SIGNUP_URL = "https://" + Functions.HOST
			+ "/appdemo/dealer_login.php?lang=" + Functions.LANG;

	/**
	 * Keys under which the login credentials are stored through saveToPrefs and read back through
	 * getFromPrefs.
	 */
	public static final String PREFS_LOGIN_USERNAME_KEY = "__USERNAME__";
	public static final String PREFS_LOGIN_PASSWORD_KEY = "__PASSWORD__";

	public static void saveToPrefs(Context context, String key, String value) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(key, value);

		// commit writes synchronously and returns a boolean that is ignored here, so the caller
		// never learns of a failed write.
		editor.commit();
	}

	public static String getFromPrefs(Context context, String key,

	String defaultValue) {

		SharedPreferences sharedPrefs = PreferenceManager

		.getDefaultSharedPreferences(context);

		// getString throws ClassCastException when the key holds a non-String value; that case is
		// logged and the default is returned instead.
		try {

			return sharedPrefs.getString(key, defaultValue);

		}

		catch (Exception e) {

			e.printStackTrace();

			return defaultValue;
		}
	}

}
