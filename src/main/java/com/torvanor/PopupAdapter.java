/*
 * Supplies the contents of a map marker's info window. getInfoWindow returns null so the default
 * frame is kept, and getInfoContents fills a popup layout with the marker's title and its snippet
 * rendered from HTML.
 */
package com.torvanor;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.model.Marker;

// The info window of a dealer's marker: its name and its snippet as HTML
class PopupAdapter implements InfoWindowAdapter {

	private final LayoutInflater inflater;

	PopupAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View popup = inflater.inflate(R.layout.popup, null);
		((TextView) popup.findViewById(R.id.title)).setText(marker.getTitle());
		((TextView) popup.findViewById(R.id.snippet)).setText(Html.fromHtml(marker.getSnippet()));
		return popup;
	}
}
