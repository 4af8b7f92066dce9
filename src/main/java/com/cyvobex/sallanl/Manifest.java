/*
 * Holds the app's custom permission names for cloud-to-device messages and map data.
 */
package com.cyvobex.sallanl;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cyvobex.sallanl.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.cyvobex.sallanl.permission.MAPS_RECEIVE";
	}
}
