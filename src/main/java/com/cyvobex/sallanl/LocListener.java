package com.cyvobex.sallanl;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last location fix. Written on the main thread and read by worker threads; 0 means no
 * fix yet.
 */
public class LocListener implements LocationListener {
	private volatile double lat = 0;
	private volatile double lon = 0;

	public void init() {
		lat = 0;
		lon = 0;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	@Override
	public void onLocationChanged(Location location) {
		lat = location.getLatitude();
		lon = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
