// Stand-in for the app's backend (its PHP scripts answering JSON, its uploads and QR codes), which can't be had here:
// a small working server on 127.0.0.1 port 443 (HTTPS, with the self-signed certificate of stubs/backend/backend.p12
// for the app's host names, which the test JVM trusts through -Djavax.net.ssl.trustStore), its state in memory, its
// nations, cities, statuses and dealers read from stubs/data.json. The app's host names reach it through stubs/hosts
// (-Djdk.net.hosts.file). Surefire starts it once before the tests, as a JUnit run listener.
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class Backend extends RunListener implements HttpHandler {

	static class User {
		int id;
		String email, password, nome, cognome, id_comune, privacy = "0", data_registrazione;
		int segnalazioni;
	}

	static class Bike {
		int id;
		String serial, codice_personale, descrizione, data_furto, data_ritrovo;
		String[] foto = new String[5];
		int stato = 1;
		User owner;
	}

	static HttpsServer server;

	final JSONObject data;
	final Map<String, JSONObject> cities = new HashMap<>();
	final List<User> users = new ArrayList<>();
	final List<Bike> bikes = new ArrayList<>();
	final List<JSONObject> notices = new ArrayList<>();
	final List<JSONObject> mails = new ArrayList<>();
	final Map<String, byte[]> files = new HashMap<>();

	public Backend() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
		JSONArray list = data.getJSONArray("cities");
		for (int i = 0; i < list.length(); i++) {
			cities.put(list.getJSONObject(i).getString("id_comune"), list.getJSONObject(i));
		}
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		try {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		} catch (BindException e) {
			return; // another instance serves this run already
		}
		char[] password = "backend".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/backend/backend.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", new Backend());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@Override
	public void testRunStarted(Description description) throws Exception {
		start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] request = exchange.getRequestBody().readAllBytes();
		byte[] body;
		String type = "application/json";
		int status = 200;
		try {
			synchronized (this) {
				if (path.startsWith("/uploads/") || path.startsWith("/uploads_t/") || path.startsWith("/app/qr/")) {
					body = file(path);
					type = path.endsWith(".png") ? "image/png" : "image/jpeg";
				} else {
					String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
					Map<String, Object> params = contentType != null && contentType.startsWith("multipart/form-data")
							? multipart(request, contentType.substring(contentType.indexOf("boundary=") + 9))
							: form(new String(request, StandardCharsets.UTF_8));
					body = answer(path, params).toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
			status = e instanceof IllegalArgumentException ? 404 : 500;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	JSONObject answer(String path, Map<String, Object> p) throws Exception {
		switch (path) {
		case "/app/app_login.php":
			return login(text(p, "email"), text(p, "password"));
		case "/app/app_register.php":
			return register(p);
		case "/app/app_user.php":
			return modifyUser(p);
		case "/app/app_nation_city.php":
			return nationCity(p);
		case "/app/app_localizzation.php":
			return localizzation(number(p, "latitudine"), number(p, "longitudine"));
		case "/app/app_localizzation_radius.php":
			return localizzationRadius(number(p, "latitudine"), number(p, "longitudine"), number(p, "distance"));
		case "/app/app_stolen_bike.php":
			return bikesIn(text(p, "id_comune"), 2, "data_furto");
		case "/app/app_found_bike.php":
			return bikesIn(text(p, "id_comune"), 4, "data_ritrovo");
		case "/app/app_bike.php":
			return bikeBySerial(text(p, "id_bike"));
		case "/app/app_my_bike.php":
			return myBikes(text(p, "id_user"));
		case "/app/app_add_bike.php":
			return addBike(text(p, "id_user"));
		case "/app/app_modify_bike.php":
			return p.containsKey("modify_bike_status") ? modifyStatus(p) : modifyBike(p);
		case "/app/app_upload_bike.php":
			return upload(p);
		case "/app/app_stati.php":
			return stati();
		case "/app/app_send_email.php":
			return sendEmail(p);
		case "/app/app_notice.php":
			return notices(text(p, "email"));
		case "/app/app_dealer.php":
			return dealers("dealer", text(p, "id_comune"), 0, 0, 0);
		case "/app/app_dealer_radius.php":
			return dealers("dealer_radius", null, number(p, "latitudine"), number(p, "longitudine"), number(p, "distance"));
		default:
			throw new IllegalArgumentException("No script " + path);
		}
	}

	// users ------------------------------------------------------------------------------------------------------

	JSONObject login(String email, String password) throws JSONException {
		User user = user(email);
		if (user == null || !user.password.equals(password)) {
			return result(0, "Wrong email or password");
		}
		JSONObject city = cities.get(user.id_comune);
		return result(1, "Welcome " + user.nome).put("id_utente", "" + user.id).put("email", user.email)
				.put("nome", user.nome).put("cognome", user.cognome).put("id_stato", city.getString("sigla"))
				.put("stato", nation(city.getString("sigla")).getString("nome")).put("id_provincia", "null")
				.put("id_comune", user.id_comune).put("comune", city.getString("nome")).put("livello", "1")
				.put("data_registrazione", user.data_registrazione).put("data_attivazione", user.data_registrazione)
				.put("contatore_segnalazioni", "" + user.segnalazioni).put("privacy", user.privacy);
	}

	JSONObject register(Map<String, Object> p) throws JSONException {
		for (String field : new String[] { "email", "email2", "password", "password2", "nome", "cognome" }) {
			if (text(p, field).isEmpty()) {
				return result(0, "Fill in every field");
			}
		}
		if (!text(p, "email").equals(text(p, "email2"))) {
			return result(0, "The two emails differ");
		}
		if (!text(p, "password").equals(text(p, "password2"))) {
			return result(0, "The two passwords differ");
		}
		if (user(text(p, "email")) != null) {
			return result(0, "This email is registered already");
		}
		if (!cityOf(text(p, "id_stato"), text(p, "id_comune"))) {
			return result(0, "Choose your nation and city");
		}
		User user = new User();
		user.id = users.size() + 1;
		user.email = text(p, "email");
		user.password = text(p, "password");
		user.nome = text(p, "nome");
		user.cognome = text(p, "cognome");
		user.id_comune = text(p, "id_comune");
		user.data_registrazione = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		users.add(user);
		return result(1, "Registration done: you can log in");
	}

	JSONObject modifyUser(Map<String, Object> p) throws JSONException {
		User user = user(text(p, "email"));
		if (user == null) {
			return result(0, "Unknown user");
		}
		if (text(p, "nome").isEmpty() || text(p, "cognome").isEmpty()) {
			return result(0, "Fill in every field");
		}
		if (!cityOf(text(p, "id_stato"), text(p, "id_comune"))) {
			return result(0, "Choose your nation and city");
		}
		user.nome = text(p, "nome");
		user.cognome = text(p, "cognome");
		user.id_comune = text(p, "id_comune");
		user.privacy = text(p, "privacy").isEmpty() ? "0" : text(p, "privacy");
		return result(1, "Profile saved");
	}

	User user(String email) {
		for (User user : users) {
			if (user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	// nations and cities -----------------------------------------------------------------------------------------

	JSONObject nation(String sigla) throws JSONException {
		JSONArray nations = data.getJSONArray("nations");
		for (int i = 0; i < nations.length(); i++) {
			if (nations.getJSONObject(i).getString("sigla").equals(sigla)) {
				return nations.getJSONObject(i);
			}
		}
		return null;
	}

	boolean cityOf(String sigla, String id_comune) throws JSONException {
		return cities.containsKey(id_comune) && cities.get(id_comune).getString("sigla").equals(sigla);
	}

	JSONObject nationCity(Map<String, Object> p) throws JSONException {
		if (p.containsKey("city")) {
			JSONArray list = new JSONArray();
			for (JSONObject city : cities.values()) {
				if (city.getString("sigla").equals(text(p, "nation"))) {
					list.put(new JSONObject().put("id_comune", city.getString("id_comune"))
							.put("nome", city.getString("nome")).put("latitudine", city.getString("latitudine"))
							.put("longitudine", city.getString("longitudine")));
				}
			}
			return result(list.length() > 0 ? 1 : 0, list.length() > 0 ? "" : "Choose a nation first").put("city", list);
		}
		return result(1, "").put("nation", data.getJSONArray("nations"));
	}

	// great-circle distance in km
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	double km(JSONObject city, double lat, double lng) throws JSONException {
		return km(city.getDouble("latitudine"), city.getDouble("longitudine"), lat, lng);
	}

	JSONObject localizzation(double lat, double lng) throws JSONException {
		JSONObject nearest = null;
		for (JSONObject city : cities.values()) {
			if (nearest == null || km(city, lat, lng) < km(nearest, lat, lng)) {
				nearest = city;
			}
		}
		String sigla = nearest.getString("sigla");
		return result(1, "").put("stato", nation(sigla).getString("nome")).put("comune", nearest.getString("nome"))
				.put("sigla", sigla).put("id_comune", nearest.getString("id_comune"));
	}

	JSONObject localizzationRadius(double lat, double lng, double distance) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject city : cities.values()) {
			if (km(city, lat, lng) <= distance) {
				found.add(item().put("id_comune", city.getString("id_comune")));
			}
		}
		return list("city_radius", found, "No city within " + (int) distance + " km");
	}

	// bikes ------------------------------------------------------------------------------------------------------

	Bike bike(String serialOrId) {
		for (Bike bike : bikes) {
			if (bike.serial.equals(serialOrId) || ("" + bike.id).equals(serialOrId)) {
				return bike;
			}
		}
		return null;
	}

	JSONObject stato(int id) throws JSONException {
		return data.getJSONArray("stati").getJSONObject(id - 1);
	}

	JSONObject bikeFields(JSONObject item, Bike bike) throws JSONException {
		item.put("id_bike", "" + bike.id).put("id", bike.serial).put("codice_personale", orNull(bike.codice_personale))
				.put("descrizione", orNull(bike.descrizione)).put("stato_vis", stato(bike.stato).getString("stato"))
				.put("comune", cities.get(bike.owner.id_comune).getString("nome")).put("privacy", bike.owner.privacy);
		for (int i = 0; i < 5; i++) {
			item.put("foto0" + (i + 1), orNull(bike.foto[i]));
		}
		return item;
	}

	JSONObject bikesIn(String id_comuni, int stato, String dateField) throws JSONException {
		List<String> wanted = Arrays.asList(id_comuni.split(","));
		List<JSONObject> found = new ArrayList<>();
		for (Bike bike : bikes) {
			if (bike.stato == stato && wanted.contains(bike.owner.id_comune)) {
				found.add(bikeFields(item(), bike).put(dateField, stato == 2 ? bike.data_furto : bike.data_ritrovo));
			}
		}
		return list("bike", found, stato == 2 ? "No stolen bike here" : "No found bike here");
	}

	JSONObject bikeBySerial(String serial) throws JSONException {
		Bike bike = bike(serial);
		if (bike == null || serial.isEmpty()) {
			return result(0, "No bike with serial " + serial);
		}
		return bikeFields(result(1, ""), bike);
	}

	JSONObject myBikes(String id_user) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (Bike bike : bikes) {
			if (("" + bike.owner.id).equals(id_user)) {
				boolean scrittura = bike.stato != 3;
				found.add(bikeFields(item(), bike).put("id_stato", "" + bike.stato)
						.put("id_tipo_aggiornamento", "" + bike.stato).put("scrittura", scrittura ? "1" : "0")
						.put("scrittura_message", scrittura ? "" : "This bike was passed to a new owner"));
			}
		}
		return list("bike", found, "You have no bikes yet");
	}

	JSONObject addBike(String id_user) throws JSONException {
		User owner = null;
		for (User user : users) {
			if (("" + user.id).equals(id_user)) {
				owner = user;
			}
		}
		if (owner == null) {
			return result(0, "Log in to add a bike");
		}
		Bike bike = new Bike();
		bike.id = bikes.size() + 1;
		bike.serial = String.format("TV#%06d", 1000 + bike.id);
		bike.owner = owner;
		bikes.add(bike);
		return result(1, "Bike " + bike.serial + " added").put("id", bike.serial);
	}

	JSONObject modifyBike(Map<String, Object> p) throws JSONException {
		Bike bike = bike(text(p, "id_bike"));
		if (bike == null) {
			return result(0, "No bike with serial " + text(p, "id_bike"));
		}
		bike.codice_personale = text(p, "personal_code");
		bike.descrizione = text(p, "description");
		return result(1, "Bike saved");
	}

	JSONObject modifyStatus(Map<String, Object> p) throws JSONException {
		Bike bike = bike(text(p, "id_bike"));
		String date = text(p, "data");
		String to = text(p, "id_stato");
		if (bike == null) {
			return result(0, "No such bike");
		}
		boolean allowed = (bike.stato == 1 || bike.stato == 4) && (to.equals("2") || to.equals("3"))
				|| bike.stato == 2 && to.equals("4");
		if (!allowed) {
			return result(0, "Choose a new status");
		}
		if (!date.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
			return result(0, "Choose the date");
		}
		if (to.equals("3")) {
			User owner = user(text(p, "email_nuovo_proprietario"));
			if (owner == null || owner == bike.owner) {
				return result(0, "The new owner's email is not registered");
			}
			bike.owner = owner;
		}
		bike.stato = Integer.parseInt(to);
		if (to.equals("2")) {
			bike.data_furto = date;
		} else if (to.equals("4")) {
			bike.data_ritrovo = date;
		}
		return result(1, "Status changed");
	}

	// photos and QR codes ----------------------------------------------------------------------------------------

	JSONObject upload(Map<String, Object> p) throws Exception {
		Bike bike = bike(text(p, "id_bike"));
		int slot = (int) number(p, "foto");
		BufferedImage image = p.get("foto_upload") instanceof byte[]
				? ImageIO.read(new ByteArrayInputStream((byte[]) p.get("foto_upload")))
				: null;
		if (bike == null || slot < 1 || slot > 5 || image == null) {
			return result(0, "Upload refused");
		}
		String name = bike.serial.replaceAll("#", "") + "_" + slot + "_" + System.nanoTime() + ".jpg";
		files.put("/uploads/" + name, (byte[]) p.get("foto_upload"));
		int height = Math.max(1, image.getHeight() * 200 / image.getWidth());
		BufferedImage thumb = new BufferedImage(200, height, BufferedImage.TYPE_INT_RGB);
		thumb.getGraphics().drawImage(image.getScaledInstance(200, height, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
		files.put("/uploads_t/" + name, encode(thumb, "jpg"));
		bike.foto[slot - 1] = name;
		return result(1, "Photo uploaded");
	}

	byte[] file(String path) throws Exception {
		if (files.containsKey(path)) {
			return files.get(path);
		}
		for (Bike bike : bikes) {
			if (path.equals("/app/qr/" + bike.serial.replaceAll("#", "") + ".png")) {
				BitMatrix matrix = new QRCodeWriter().encode(bike.serial, BarcodeFormat.QR_CODE, 200, 200);
				BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 200; x++) {
					for (int y = 0; y < 200; y++) {
						image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
					}
				}
				return encode(image, "png");
			}
		}
		throw new IllegalArgumentException("No file " + path);
	}

	static byte[] encode(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	// statuses, mails and notices --------------------------------------------------------------------------------

	JSONObject stati() throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int id = 1; id <= 4; id++) {
			list.add(new JSONObject(stato(id).toString()).put("success", 1));
		}
		return list("stati", list, "");
	}

	JSONObject sendEmail(Map<String, Object> p) throws JSONException {
		String text = text(p, "messaggio");
		if (text.trim().isEmpty()) {
			return result(0, "Write a message");
		}
		String type = p.containsKey("abuse") ? "abuse" : p.containsKey("message") ? "message" : "support";
		Bike bike = bike(text(p, "serial"));
		if (!type.equals("support") && bike == null) {
			return result(0, "No such bike");
		}
		mails.add(new JSONObject().put("type", type).put("email_mittente", text(p, "email_mittente"))
				.put("serial", text(p, "serial")).put("messaggio", text));
		if (type.equals("message")) {
			notices.add(item().put("email", bike.owner.email)
					.put("data_inserimento", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
					.put("messaggio", "Message from " + text(p, "email_mittente") + " about " + bike.serial + ": " + text)
					.put("type", "0").put("serial", bike.serial).put("id_bike", "" + bike.id));
		} else if (type.equals("abuse")) {
			bike.owner.segnalazioni++;
		}
		return result(1, "Message sent");
	}

	JSONObject notices(String email) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject notice : notices) {
			if (notice.getString("email").equalsIgnoreCase(email)) {
				found.add(notice);
			}
		}
		return list("notice", found, "No notices");
	}

	// dealers: in a city, or within distance km of a position
	JSONObject dealers(String key, String id_comune, double lat, double lng, double distance) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		JSONArray all = data.getJSONArray("dealers");
		for (int i = 0; i < all.length(); i++) {
			JSONObject dealer = all.getJSONObject(i);
			JSONObject city = cities.get(dealer.getString("id_comune_officina"));
			boolean inside = id_comune != null ? dealer.getString("id_comune_officina").equals(id_comune)
					: km(dealer.getDouble("latitudine_officina"), dealer.getDouble("longitudine_officina"), lat, lng) <= distance;
			if (inside) {
				found.add(new JSONObject(dealer.toString()).put("success", 1)
						.put("id_stato_officina", city.getString("sigla")).put("comune_officina", city.getString("nome")));
			}
		}
		return list(key, found, "No dealer found");
	}

	// answers ----------------------------------------------------------------------------------------------------

	static JSONObject result(int success, String message) throws JSONException {
		return new JSONObject().put("success", success).put("message", message);
	}

	static JSONObject item() throws JSONException {
		return new JSONObject().put("success", 1);
	}

	// a list is never empty: nothing found is one element with success 0 and the message
	static JSONObject list(String key, List<JSONObject> found, String message) throws JSONException {
		JSONArray array = new JSONArray(found);
		if (found.isEmpty()) {
			array.put(result(0, message));
		}
		return result(found.isEmpty() ? 0 : 1, found.isEmpty() ? message : "").put(key, array);
	}

	static String orNull(String value) {
		return value == null || value.isEmpty() ? "null" : value;
	}

	// requests ---------------------------------------------------------------------------------------------------

	static String text(Map<String, Object> p, String key) {
		Object value = p.get(key);
		return value instanceof String ? (String) value : "";
	}

	static double number(Map<String, Object> p, String key) {
		try {
			return Double.parseDouble(text(p, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static Map<String, Object> form(String body) throws IOException {
		Map<String, Object> params = new HashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	// fields as strings, files as bytes
	static Map<String, Object> multipart(byte[] body, String boundary) {
		Map<String, Object> params = new HashMap<>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String header = part.substring(0, headerEnd);
			String name = header.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
			String content = part.substring(headerEnd + 4, part.length() - 2);
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			params.put(name, header.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
		}
		return params;
	}
}
