/*
 * Application subclass kept as a single in-memory session for the logged-in user. Activities get
 * it by casting getApplicationContext(), as Dealer_result does, read is_logged to choose what to
 * show, and call logout to clear it. Every profile field is a String that stays null until set and
 * goes back to null on logout. Nothing here persists it, so the state lasts only as long as the
 * process.
 */
package com.torvanor;

import android.app.Application;

// Utilizzo un oggetto globale
public class Global extends Application {

	// Tengo un flag per sapere se sono loggato
	private Boolean _logged = false;
	/**
	 * Profile fields are filled only through the setters below, and each getter returns null for a
	 * logged-out session.
	 */
	private String _id_utente = null;
	private String _email = null;
	private String _nome = null;
	private String _cognome = null;
	private String _id_stato = null;
	private String _stato = null;
	private String _id_provincia = null;
	private String _id_comune = null;
	private String _comune = null;
	private String _livello = null;
	private String _data_registrazione = null;
	private String _data_attivazione = null;
	private String _contatore_segnalazioni = null;
	private String _privacy = null;

	// Recupero il logged/unlogged
	public Boolean is_logged() {
		return _logged;
	}

	/**
	 * Resets the flag and each of the fourteen profile fields through their setters; a field added
	 * to the class must also be cleared here, or it survives logout.
	 */
	public void logout() {
		set_logged(false);
		set_id_utente(null);
		set_email(null);
		set_nome(null);
		set_cognome(null);
		set_id_stato(null);
		set_stato(null);
		set_id_provincia(null);
		set_id_comune(null);
		set_comune(null);
		set_livello(null);
		set_data_registrazione(null);
		set_data_attivazione(null);
		set_contatore_segnalazioni(null);
		set_privacy(null);
	}

	// Recupero l'id
	public String get_id_utente() {
		return _id_utente;
	}

	// Recupero l'email
	public String get_email() {
		return _email;
	}

	// Recupero il nome
	public String get_nome() {
		return _nome;
	}

	// Recupero il cognome
	public String get_cognome() {
		return _cognome;
	}

	// Recupero l'id_stato
	public String get_id_stato() {
		return _id_stato;
	}

	// Recupero lo stato
	public String get_stato() {
		return _stato;
	}

	// Recupero l'id_provincia
	public String get_id_provincia() {
		return _id_provincia;
	}

	public String get_id_comune() {
		return _id_comune;
	}

	// Recupero il comune
	public String get_comune() {
		return _comune;
	}

	// Recupero il livello
	public String get_livello() {
		return _livello;
	}

	public String get_data_registrazione() {
		return _data_registrazione;
	}

	public String get_data_attivazione() {
		return _data_attivazione;
	}

	public String get_contatore_segnalazioni() {
		return _contatore_segnalazioni;
	}

	public String get_privacy() {
		return _privacy;
	}

	// Setto il logged/unlogged
	public void set_logged(Boolean _logged) {
		// Takes a boxed Boolean: passing null makes is_logged return null, and callers that
		// compare it with false, as Dealer_result does, would then throw NullPointerException on
		// unboxing.
		this._logged = _logged;
	}

	// Metto l'id
	public void set_id_utente(String _id_utente) {
		this._id_utente = _id_utente;
	}

	// Metto l'email
	public void set_email(String email) {
		this._email = email;
	}

	// Metto il nome
	public void set_nome(String nome) {
		this._nome = nome;
	}

	// Metto il cognome
	public void set_cognome(String cognome) {
		this._cognome = cognome;
	}

	public void set_id_stato(String id_stato) {
		this._id_stato = id_stato;
	}

	public void set_stato(String stato) {
		this._stato = stato;
	}

	public void set_id_provincia(String id_provincia) {
		this._id_provincia = id_provincia;
	}

	public void set_id_comune(String id_comune) {
		this._id_comune = id_comune;
	}

	public void set_comune(String comune) {
		this._comune = comune;
	}

	public void set_livello(String livello) {
		this._livello = livello;
	}

	public void set_data_registrazione(String data_registrazione) {
		this._data_registrazione = data_registrazione;
	}

	public void set_data_attivazione(String data_attivazione) {
		this._data_attivazione = data_attivazione;
	}

	public void set_contatore_segnalazioni(String contatore_segnalazioni) {
		// Stored as text like every other field, with no conversion or check, so callers that
		// parse it as a number must handle null or non-numeric values.
		this._contatore_segnalazioni = contatore_segnalazioni;
	}

	public void set_privacy(String privacy) {
		this._privacy = privacy;
	}

}
