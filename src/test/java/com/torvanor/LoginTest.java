/*
 * Exercises Login against the test server: a user's data landing in Global, the saved credentials
 * prefilled on the next Login, its register, recovery and logout buttons, and the server's refusal
 * of a wrong password.
 */
package com.torvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LoginTest extends AppTest {

	// job 2: a login fills Global, remembers the credentials and prefills them next time
	@Test
	public void loginFillsGlobalAndRemembersCredentials() throws Exception {
		String email = newUser("FR", "6");
		logIn(email);

		assertEquals(email, global().get_email());
		assertEquals("Anna", global().get_nome());
		assertEquals("Rossi", global().get_cognome());
		assertEquals("FR", global().get_id_stato());
		assertEquals("France", global().get_stato());
		assertEquals("6", global().get_id_comune());
		assertEquals("Paris", global().get_comune());
		assertEquals("0", global().get_privacy());

		// A fresh Login screen must show the email and password of the last successful login.
		Login again = open(Login.class);
		assertEquals(email, text(again, R.id.email));
		assertEquals("secret", text(again, R.id.password));

		click(again, R.id.register_button);
		next(again, Register.class);
		click(again, R.id.recovery_button);
		assertEquals(Functions.RECOVERY_PASSWORD_URL, next(again, Webview.class).getStringExtra("page"));

		// every screen's header logs out
		click(again, R.id.topLogout);
		assertEquals("esci", next(again, Home.class).getStringExtra("logout"));
		assertFalse(global().is_logged());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		Login login = open(Login.class);
		type(login, R.id.email, newUser("IT", "1"));
		// The user exists, so only the password is wrong and the toast is the server's message for
		// that case.
		type(login, R.id.password, "wrong");
		click(login, R.id.login_button);
		assertToast("Wrong email or password");
		assertFalse(global().is_logged());
	}
}
