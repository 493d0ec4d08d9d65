package com.torvanor;

// A nation (key: its sigla) or a city (key: id_comune, with its position)
public class Combo {
	private String key;
	private String name;
	private double lat;
	private double lng;

	public Combo(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public Combo(String key, String name, double lat, double lng) {
		this(key, name);
		this.lat = lat;
		this.lng = lng;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
