// Stand-in for Google Play services / Maps (not served in a compatible version): only what the app calls.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
