/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a renderer that no
 * registry here serves: nothing needs initializing here.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
