package com.cyvobex.sallanl;

import android.util.Log;

import java.util.List;

/**
 * Defines methods for checking whether a location is near the predefined
 * points.
 *
 */
public final class LocationChecker {

	private static String TAG = "YllasLocationChecker";

	/**
	 * Check location against predefined points in CommonUtilities
	 *
	 * @param sender_latitude
	 *            latitude of the sender coordinate
	 * @param sender_longitude
	 *            longitude of the sender coordinate
	 */
	public static boolean checkLocation(Double sender_latitude, Double sender_longitude) {
		boolean isinsalla = false;
		// The shared point list is built on first use, and later calls reuse it.
		if (CommonUtilities.pointarray.isEmpty())
			CommonUtilities.createPointArray();
		List<LatLngRadius> arr = CommonUtilities.pointarray;
		for (LatLngRadius p : arr) {
			// Stops at the first circle that contains the sender; the result is true if any point
			// is within range.
			isinsalla = check(sender_latitude, sender_longitude, p.getLatLng().latitude, p.getLatLng().longitude,
					p.getRadius());
			if (isinsalla)
				break;
		}
		return isinsalla;
	}

	/**
	 * Check whether a location is within the given radius of a destination
	 * point
	 *
	 * @param lat
	 *            sender latitude
	 * @param lon
	 *            sender longitude
	 * @param dest_lat
	 *            destination latitude
	 * @param dest_lon
	 *            destination longitude
	 * @param radius
	 *            allowed radius in meters
	 */
	public static boolean check(Double lat, Double lon, Double dest_lat, Double dest_lon, Double radius) {
		Log.i(TAG, "Latitude -" + lat);
		Log.i(TAG, "Longitude -" + lon);
		// Haversine distance with an equatorial radius in metres. A latitude difference of 0.1
		// degrees gives 0.0017453 × 6378100 ≈ 11132 m, just outside an 11000 m radius.
		final int earthRadius = 6378100; // Earth radius constant
		Double sender_lat_lenght = Math.toRadians(lat - dest_lat);
		Double sender_lon_lenght = Math.toRadians(lon - dest_lon);
		Double h = Math.sin(sender_lat_lenght / 2) * Math.sin(sender_lat_lenght / 2)
				+ Math.sin(sender_lon_lenght / 2) * Math.sin(sender_lon_lenght / 2) * Math.cos(Math.toRadians(dest_lat))
				* Math.cos(Math.toRadians(lat));
		Double a = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
		Double distance = earthRadius * a;
		boolean inside = false;
		// The boundary is inclusive, so a distance equal to the radius counts as inside.
		if (distance <= radius) {
			Log.i(TAG, "Distance " + distance);
			inside = true;
		} else
			Log.e(TAG, "Distance " + distance);
		return inside;
	}
}
