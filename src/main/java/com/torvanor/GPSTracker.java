/*
 * Reads a position once, in the constructor, from the last fix the system has kept. The GPS
 * provider is tried first, then the network provider, and the search stops at the first enabled
 * provider that has a fix. The result is held in fields that the getters return, and no location
 * updates are requested afterwards. showSettingsAlert offers the location settings screen to the
 * user.
 */
package com.torvanor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

// The last known position from the GPS or the network provider
public class GPSTracker {

	private final Context mContext;
	/**
	 * Set to true once either provider is enabled, even if neither has a last fix; in that case
	 * latitude and longitude stay 0.
	 */
	private boolean canGetLocation = false;
	private double latitude = 0;
	private double longitude = 0;

	public GPSTracker(Context context) {
		mContext = context;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				canGetLocation = true;
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					break;
				}
			}
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	// Asks the user to turn the location on in the settings
	public void showSettingsAlert() {
		new AlertDialog.Builder(mContext)
				.setTitle("GPS")
				.setMessage("GPS is not enabled. Do you want to go to the settings?")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
	}
}
