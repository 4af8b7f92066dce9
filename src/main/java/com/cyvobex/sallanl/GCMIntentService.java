package com.cyvobex.sallanl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	private static final String PREFS_NAME = CommonUtilities.PREFS_NAME;
	private static final String TOGGLE_BUTTON_STATE = CommonUtilities.TOGGLE_BUTTON_STATE;
	public static final String INTENT_LATITUDE = "latitude";
	public static final String INTENT_LONGITUDE = "longitude";
	public static final String INTENT_AIKEY = "aikey";

	public GCMIntentService() {
		// The sender id passed to the base class selects the GCM project that registrations are
		// made for.
		super(CommonUtilities.SENDER_ID);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered on GCM: regId = " + registrationId);
		// register using own server
		if (ServerUtils.register(context, registrationId)) {
			CommonUtilities.informToggleButton(context, true);
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(TOGGLE_BUTTON_STATE, true);
			// commit() writes synchronously, which is acceptable because these callbacks run on
			// the service worker thread.
			editor.commit();
			Log.i(TAG, "Device successfully registered on own server!");
		} else {
			// At this point all attempts to register with the app server
			// failed, so we need to unregister the device from GCM.
			Log.e(TAG, "Could not register device on own server!");
			// The guard skips the unregister request when GCM holds no registration id.
			if (GCMRegistrar.isRegistered(context)) {
				CommonUtilities.displayMessage(context, context.getString(R.string.task_not_completed));
				GCMRegistrar.unregister(context);
			}
		}
	}

	/**
	 * Method called on device unregistered
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered from GCM");
		CommonUtilities.informToggleButton(context, false);
		// Saving activity state
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(TOGGLE_BUTTON_STATE, false);
		editor.commit();
		// Verify if it is registered on the server side and unregister from it.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtils.unregister(context, registrationId);
		} else {
			// This callback results from the call to unregister made in
			// onRegistered when the registration to the server failed.
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		String latitude = intent.getStringExtra(INTENT_LATITUDE);
		String longitude = intent.getStringExtra(INTENT_LONGITUDE);
		String aikeyString = intent.getStringExtra(INTENT_AIKEY);
		Log.i(TAG, "Latitude: " + latitude + ", longitude: " + longitude);
		// A missing or malformed extra throws here (parseDouble and parseInt both fail on null or
		// bad text), so no notification is shown for that message.
		double lat = Double.parseDouble(latitude);
		double lon = Double.parseDouble(longitude);
		int aikey = Integer.parseInt(aikeyString);
		generateNotification(context, lat, lon, aikey);
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		// 0 marks "no known error id matched", because 0 is never a valid resource id.
		int resId = 0;
		if (errorId.equals(CommonUtilities.ACCOUNT_MISSING)) {
			resId = R.string.google_account_missing;
		}
		if (errorId.equals(CommonUtilities.AUTHENTICATION_FAILED)) {
			resId = R.string.google_account_password_missing;
		}
		if (errorId.equals(CommonUtilities.PHONE_REGISTRATION_ERROR)) {
			resId = R.string.registration_error;
		}
		// Other error ids have no message to show
		if (resId != 0) {
			CommonUtilities.displayMessage(context, context.getString(resId));
		}
	}

	/**
	 * Method called on recoverable error
	 * */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Delegating keeps the library's own decision on whether to retry.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, double lat, double lon, int aikey) {
		// Keeps the low 28 bits of the clock, so the value is a non-negative int that differs per
		// message. Its maximum is 268435455 ms, which wraps about every 74.6 hours.
		final int UNIQUE_ID = (int) (System.currentTimeMillis() & 0xFFFFFFFL);
		String message = context.getString(R.string.notification_message);
		int icon = R.drawable.notification_img;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		// Play default notification sound, vibration and lights
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		String title = context.getString(R.string.app_name);
		Intent notificationIntent = new Intent(context, MapViewActivity.class);
		// These extras are stored as double and int, unlike the string extras that came in, so
		// MapViewActivity must read them with the typed getters.
		notificationIntent.putExtra(INTENT_LATITUDE, lat);
		notificationIntent.putExtra(INTENT_LONGITUDE, lon);
		notificationIntent.putExtra(INTENT_AIKEY, aikey);
		// Start in a new task, clearing activities above the map view
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The per-message request code keeps PendingIntents distinct, and FLAG_UPDATE_CURRENT
		// replaces the extras when a code repeats.
		PendingIntent intent = PendingIntent.getActivity(context, UNIQUE_ID, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message, intent);
		// With FLAG_AUTO_CANCEL, tapping the notification removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Only one notification is displayed at one time
		notificationManager.notify(0, notification);
	}

}
