/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), which
 * no registry here serves. It answers as on a device without Google Play services.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/** Null: Google Play services is not on this device, so there is no licence text. */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return null;
	}
}
