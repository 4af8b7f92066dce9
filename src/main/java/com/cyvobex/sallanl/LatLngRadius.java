package com.cyvobex.sallanl;

import com.google.android.gms.maps.model.LatLng;

/**
 * LatLngRadius contains latitude, longitude and radius in meters
 */
public class LatLngRadius {
	private LatLng point;
	/**
	 * Radius in meters
	 */
	private Double radius;

	public LatLngRadius(LatLng point_, Double radius_) {
		point = point_;
		// Radius to meters
		radius = radius_ * 1000;
	}

	public LatLng getLatLng() {
		return point;
	}

	public Double getRadius() {
		return radius;
	}

}
