/*
 * Reads the last known position once, in the constructor, preferring GPS and falling back to the
 * network provider. The getters then answer from that snapshot.
 */
package com.alrevia.app.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The last location that the GPS or the network provider knows, if any. Nothing is requested.
 */
public class GetLocation {

	private Location location;

	public GetLocation(Context context) {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (Exception e) {
			AppLog.error("GetLocation", "No location: " + e.getMessage());
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		return location != null ? location.getLatitude() : 0.0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0.0;
	}
}
