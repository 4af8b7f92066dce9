/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a renderer that no
 * registry here serves: a map that draws nothing and keeps the markers
 * added and the camera moved to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	/** The markers added, in order. */
	public final List<Marker> markers = new ArrayList<Marker>();
	/** The last camera update moved to, or null. */
	public CameraUpdate camera;

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public final void moveCamera(CameraUpdate update) {
		camera = update;
	}
}
