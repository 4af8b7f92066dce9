package com.cyvobex.sallanl;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared constants and broadcast helpers used by both the activities and the GCM service.
 */
public final class CommonUtilities {

	// give your server registration url here
	public static final String SERVER_URL = "https://notify.example:8080/alertserver";
	// Google project id
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = "SallaNLApp";
	public static final String DISPLAY_MESSAGE_ACTION = "com.cyvobex.sallanl.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";
	// Boolean extra to set toggle button state with
	public static final String BOOLEAN = "com.cyvobex.sallanl.BOOLEAN";
	/**
	 * The extra key is the same string as the BOOLEAN action, and receivers must read the toggle
	 * state under BOOLEAN_EXTRA.
	 */
	public static final String BOOLEAN_EXTRA = "com.cyvobex.sallanl.BOOLEAN";
	// JSON extra
	public static final String INTENT_JSON_EXTRA = "json";
	// Saved state name
	public static final String PREFS_NAME = "SallaAppState";
	public static final String TOGGLE_BUTTON_STATE = "toggleButtonState";
	// Success phrases from server
	public static final String SUCCESS_OK = "ok";
	public static final String SUCCESS_ERROR = "error";
	public static final String SUCCESS_ALREADY = "already";
	// Error strings for GCM
	public static final String AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public static final String ACCOUNT_MISSING = "ACCOUNT_MISSING";
	public static final String PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	// Response codes
	public static final int RESPONSE_OK = 1111;
	public static final int RESPONSE_ERROR = 2222;
	public static final int RESPONSE_WAITING = 3333;
	public static final int RESPONSE_DEFAULT = 1234;
	// Threads bundle ID's
	public static final int REGISTRATION_THREAD = 0;
	public static final int SENDING_THREAD = 1;
	public static final int OBSERVATION_LOADING_THREAD = 2;
	public static final int TOKEN_REGISTRATION_THREAD = 3;
	public static final int TIME_FOR_SEARCH = 30;
	// Rovaniemi center point
	public static final Double ROVANIEMI_LATITUDE = 66.495638;
	public static final Double ROVANIEMI_LONGITUDE = 25.717664;
	// Static point of Rovaniemi city and radius in km
	public static LatLngRadius ROVANIEMI_POINT = new LatLngRadius(new LatLng(ROVANIEMI_LATITUDE, ROVANIEMI_LONGITUDE), 11.0);
	// Salla center point
	public static final Double SALLA_LATITUDE = 66.83349;
	public static final Double SALLA_LONGITUDE = 28.666817;
	// Salla notification sending area DESC
	public static LatLngRadius SALLA_POINT = new LatLngRadius(new LatLng(SALLA_LATITUDE, SALLA_LONGITUDE), 11.0);
	// Salla notification sending points DESC
	// Hautajärvi
	public static final Double SALLA_HAUTAJARVI_LATITUDE = 66.515055;
	public static final Double SALLA_HAUTAJARVI_LONGITUDE = 29.040127;
	public static LatLngRadius SALLA_HAUTAJARVI_POINT = new LatLngRadius(new LatLng(SALLA_HAUTAJARVI_LATITUDE,
			SALLA_HAUTAJARVI_LONGITUDE), 11.0);
	// Kursu
	public static final Double SALLA_KURSU_LATITUDE = 66.763784;
	public static final Double SALLA_KURSU_LONGITUDE = 28.150749;
	public static LatLngRadius SALLA_KURSU_POINT = new LatLngRadius(new LatLng(SALLA_KURSU_LATITUDE, SALLA_KURSU_LONGITUDE),
			11.0);
	// Pilkkavaarantie
	public static final Double SALLA_PILKKAVAARANTIE_LATITUDE = 66.796322;
	public static final Double SALLA_PILKKAVAARANTIE_LONGITUDE = 28.30164;
	public static LatLngRadius SALLA_PILKKAVAARANTIE_POINT = new LatLngRadius(new LatLng(SALLA_PILKKAVAARANTIE_LATITUDE,
			SALLA_PILKKAVAARANTIE_LONGITUDE), 11.0);
	// Salla Kallunkijärvi
	public static final Double SALLA_KALLUNKIJARVI_LATITUDE = 66.668547;
	public static final Double SALLA_KALLUNKIJARVI_LONGITUDE = 28.89473;
	public static LatLngRadius SALLA_KALLUNKIJARVI_POINT = new LatLngRadius(new LatLng(SALLA_KALLUNKIJARVI_LATITUDE,
			SALLA_KALLUNKIJARVI_LONGITUDE), 11.0);
	// Salla Saijantie
	public static final Double SALLA_SAIJANTIE_LATITUDE = 66.967763;
	public static final Double SALLA_SAIJANTIE_LONGITUDE = 28.940735;
	public static LatLngRadius SALLA_SAIJANTIE_POINT = new LatLngRadius(new LatLng(SALLA_SAIJANTIE_LATITUDE,
			SALLA_SAIJANTIE_LONGITUDE), 11.0);
	// Salla Naruska
	public static final Double SALLA_NARUSKA_LATITUDE = 67.136394;
	public static final Double SALLA_NARUSKA_LONGITUDE = 29.161491;
	public static LatLngRadius SALLA_NARUSKA_POINT = new LatLngRadius(new LatLng(SALLA_NARUSKA_LATITUDE,
			SALLA_NARUSKA_LONGITUDE), 11.0);
	// Salla points array
	public static List<LatLngRadius> pointarray = new ArrayList<LatLngRadius>();

	/**
	 * Notifies UI to display a message.
	 * <p>
	 * This method is defined in the common helper because it's used both by the
	 * UI and the background service.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		// The broadcast reaches only receivers registered for DISPLAY_MESSAGE_ACTION at that
		// moment; with none registered, the message is dropped.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	/**
	 * Notifies UI to set toggle button state accordingly.
	 * 
	 * @param context
	 *            application's context.
	 * @param isRegistered
	 *            state to set the toggle button to.
	 */
	static void informToggleButton(Context context, boolean isRegistered) {
		Intent intent = new Intent(BOOLEAN);
		intent.putExtra(BOOLEAN_EXTRA, isRegistered);
		context.sendBroadcast(intent);
	}

	/**
	 * Creates points array with the Salla city area points
	 */
	static void createPointArray() {
		// Appends without clearing, so a second call would duplicate every point; callers call it
		// only when the list is empty. Order only decides which point is tested first, not the
		// result.
		CommonUtilities.pointarray.add(SALLA_POINT);
		CommonUtilities.pointarray.add(SALLA_HAUTAJARVI_POINT);
		CommonUtilities.pointarray.add(SALLA_KALLUNKIJARVI_POINT);
		CommonUtilities.pointarray.add(SALLA_KURSU_POINT);
		CommonUtilities.pointarray.add(SALLA_NARUSKA_POINT);
		CommonUtilities.pointarray.add(SALLA_PILKKAVAARANTIE_POINT);
		CommonUtilities.pointarray.add(SALLA_SAIJANTIE_POINT);
	}
}
