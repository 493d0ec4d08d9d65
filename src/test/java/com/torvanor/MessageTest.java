/*
 * Covers the messaging paths around a bike: the owner's notices; Bike_details with its photos and
 * its message button, where Chooser_dialog picks between a message and an abuse report; and
 * Send_email for each kind of mail. The helpers prepare state through the server and open a bike's
 * page until its serial shows. They also replay the chooser's result into Bike_details by hand,
 * because Robolectric only records started activities and does not run them. Several tests then
 * read the server's answers back with post to check what a send stored.
 */
package com.torvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Test;

// Notice, Bike_details (with Chooser_dialog and Gallery_dialog) and Send_email
public class MessageTest extends AppTest {

	// a photo uploaded into the bike's slot through the app's MultipartEntity
	static void upload(String serial, int slot) throws Exception {
		// Builds a 640 by 480 JPEG in memory and posts it as a multipart form through the app's
		// own MultipartEntity; slot is sent as foto and names the photo position.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("upload_bike", "true");
		entity.addPart("id_bike", serial);
		entity.addPart("foto", "" + slot);
		entity.addPart("foto_upload", "photo.jpg", new ByteArrayInputStream(jpeg.toByteArray()));
		HttpPost post = new HttpPost(Functions.BYKE_UPLOAD_URL);
		post.setEntity(entity);
		// The response is not read, so a failed upload shows only later, when the page's image
		// width is checked.
		new DefaultHttpClient().execute(post);
	}

	static Bike_details details(String serial) throws Exception {
		Bike_details details = open(Bike_details.class, new Intent().putExtra("serial", serial).putExtra("from", "search_id"));
		// Polls until the bike's page shows the serial, so callers can read the page's other
		// fields right away.
		waitUntil(() -> text(details, R.id.id_bike).contains(serial));
		return details;
	}

	// the bike's page's message button, and the choice at the position in Chooser_dialog
	static void choose(Activity details, int position) throws Exception {
		// Clicking message records a started Chooser_dialog. The helper opens that dialog with the
		// same intent, clicks the row at position and passes the dialog's result code and data
		// back to details as an activity result. In the tests below, position 0 leads to a message
		// and position 1 to an abuse report.
		click(details, R.id.message);
		Intent asked = next(details, Chooser_dialog.class);
		Chooser_dialog chooser = open(Chooser_dialog.class, asked);
		shadowOf(chooser.getListView()).performItemClick(position);
		shadowOf(details).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	// job 6: a message about the user's bike is a notice that opens the bike, from which a message goes back
	@Test
	public void noticeOpensTheBikeAndAMessageFollows() throws Exception {
		String owner = newUser("IT", "1");
		String serial = newBike(owner);
		logIn(owner);
		open(Notice.class);
		// The first open, with no message yet, expects the empty-list toast; the message is then
		// posted straight to the server, and Notice is opened again so it loads the new notice.
		assertToast("No notices");
		post("app_send_email.php", "message", "true", "email_mittente", "finder@mail.example", "serial", serial,
				"messaggio", "I saw it at the station");
		Notice notice = open(Notice.class);
		android.view.View row = row(notice, R.id.listview_notice, 0);
		assertTrue(((android.widget.TextView) row.findViewById(R.id.message)).getText().toString().contains("I saw it at the station"));
		row.performClick();
		Intent opened = next(notice, Bike_details.class);
		assertEquals(serial, opened.getStringExtra("serial"));

		Bike_details details = open(Bike_details.class, opened);
		waitUntil(() -> text(details, R.id.id_bike).contains(serial));
		// Choice 0 must lead to Send_email of type search_id, carrying the same serial that opened
		// the page.
		choose(details, 0);
		Intent mail = next(details, Send_email.class);
		assertEquals("search_id", mail.getStringExtra("type"));
		assertEquals(serial, mail.getStringExtra("serial"));
		assertEquals("Message about the searched bike", text(open(Send_email.class, mail), R.id.send_email_page_title));
	}

	// job 13: data and photos, a photo opened, an abuse report from a logged-in user
	@Test
	public void bikeDetailsShowPhotosAndReportAnAbuse() throws Exception {
		String serial = newBike(newUser("IT", "5"));
		upload(serial, 3);
		logIn(newUser("IT", "1"));
		Bike_details details = details(serial);
		assertTrue(text(details, R.id.city).contains("Roma"));
		assertTrue(text(details, R.id.status_bike).contains("Registered"));
		// The page's first image view must hold the uploaded photo's thumbnail, 200 pixels wide,
		// and clicking it opens Gallery_dialog with the full 640 pixel image.
		assertEquals(200, imageWidth((ImageView) details.findViewById(R.id.imageview1)));
		click(details, R.id.imageview1);
		Intent photo = next(details, Gallery_dialog.class);
		assertEquals(640, imageWidth((ImageView) open(Gallery_dialog.class, photo).findViewById(R.id.foto_show)));

		choose(details, 1);
		Intent abuse = next(details, Send_email.class);
		assertEquals("abuse", abuse.getStringExtra("type"));
		// The abuse report carries the server's id_bike for the serial, looked up through bike,
		// rather than the serial itself.
		assertEquals(bike(serial).getString("id_bike"), abuse.getStringExtra("id_bike"));
	}

	@Test
	public void messageNeedsALoginAndAnOwnerWhoAcceptsIt() throws Exception {
		String owner = newUser("IT", "1");
		String serial = newBike(owner);
		// With nobody logged in, the message choice ends in a toast asking for a login.
		choose(details(serial), 0);
		assertToast("Log in to send a message");

		// The owner's profile is saved again with privacy 1; after that, the message choice from
		// another logged-in user reports that the owner refuses messages.
		post("app_user.php", "email", owner, "nome", "Anna", "cognome", "Rossi", "id_stato", "IT", "id_comune", "1",
				"privacy", "1");
		logIn(newUser("IT", "1"));
		choose(details(serial), 0);
		assertToast("The owner does not accept messages");
	}

	// job 14: a message about a found bike reaches its owner's notices
	@Test
	public void sendAMessageAboutAFoundBike() throws Exception {
		String owner = newUser("IT", "1");
		String serial = newBike(owner);
		String sender = newUser("IT", "2");
		logIn(sender);
		// type stolen together with bike_from found selects the found-bike variant of the form, as
		// its title shows.
		Send_email mail = open(Send_email.class, new Intent().putExtra("type", "stolen").putExtra("bike_from", "found")
				.putExtra("id_bike", bike(serial).getString("id_bike")).putExtra("serial", serial));
		assertEquals("Message about a found bike", text(mail, R.id.send_email_page_title));
		type(mail, R.id.testo_messaggio, "It is at my shop");
		click(mail, R.id.send_button);
		assertToast("Message sent");
		assertTrue(mail.isFinishing());

		// The owner's first notice must hold the sender's address, the serial and the text in the
		// server's message format, with type 0.
		JSONObject notice = post("app_notice.php", "notice", "true", "email", owner).getJSONArray("notice").getJSONObject(0);
		assertEquals("Message from " + sender + " about " + serial + ": It is at my shop", notice.getString("messaggio"));
		assertEquals("0", notice.getString("type"));

		// the header's Bike button
		click(mail, R.id.topBike);
		next(mail, Bike.class);
	}

	@Test
	public void abuseReportAndSupportRequestNeedAText() throws Exception {
		String owner = newUser("IT", "1");
		String serial = newBike(owner);
		Send_email abuse = open(Send_email.class, new Intent().putExtra("type", "abuse")
				.putExtra("id_bike", bike(serial).getString("id_bike")).putExtra("serial", serial));
		// The empty send is refused with a toast; the second send, with text, raises the owner's
		// report counter to 1, which a login post reads back.
		click(abuse, R.id.send_button);
		assertToast("Write a message");
		type(abuse, R.id.testo_messaggio, "Fake bike");
		click(abuse, R.id.send_button);
		assertToast("Message sent");
		assertEquals("1", post("app_login.php", "email", owner, "password", "secret").getString("contatore_segnalazioni"));

		// A support request needs no bike, so id_bike and serial are empty; success shows as the
		// screen finishing, polled with waitUntil because the send completes in the background.
		Send_email support = open(Send_email.class, new Intent().putExtra("type", "support").putExtra("id_bike", "")
				.putExtra("serial", ""));
		type(support, R.id.testo_messaggio, "How do I print a label?");
		click(support, R.id.send_button);
		waitUntil(() -> support.isFinishing());
		assertTrue(support.isFinishing());
	}
}
