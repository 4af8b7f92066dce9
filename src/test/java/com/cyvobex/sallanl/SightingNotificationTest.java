/*
 * Tests the push path end to end. A sighting is stored on the server, a receive intent carrying
 * its coordinates is handled by GCMIntentService, and the one notification it posts is opened into
 * MapViewActivity. The tests then give or withhold a fix and check the markers, the thumb buttons,
 * the review posted to the server, the camera request with its media scans, and the settings
 * request when GPS is off. openNotification sets map, which the later checks read, and locate
 * waits for the location search to end. A last test checks that a registration error reaches the
 * main screen as a toast.
 */
package com.cyvobex.sallanl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Get a sighting notification, open it on the map and answer it. */
public class SightingNotificationTest extends AppTestSupport {

	/** Plays the device's media store: records the paths it is asked to scan. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so the test can read what the provider instance recorded.
		 */
		static final List<String> scans = new ArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Each call's arg is kept as a scanned path, in order.
			scans.add(arg);
			return new Bundle();
		}

		@Override
		public boolean onCreate() {
			// Returns true so the provider counts as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The remaining operations do nothing; the test reads only what call records.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private GoogleMap map;

	/** Delivers a push for a stored sighting and opens the notification it posts. */
	private MapViewActivity openNotification() throws Exception {
		// Stores one sighting as another device, so it becomes sighting 0, which the thumb tests
		// read back.
		assertEquals(200, post("/alertserver", "devicetoken=other"));
		assertEquals(200, post("/sallanlserver/sendobservation", "latitude=66.76&longitude=28.15&devicetoken=other"));
		// A receive push with its values as string extras, the way a push delivers them.
		final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("latitude", "66.76");
		push.putExtra("longitude", "28.15");
		// aikey 1 matches the one sighting stored above; the thumb-up test later finds that
		// sighting liked.
		push.putExtra("aikey", "1");
		// handleIntent runs the service's work on this thread, so the notification exists when the
		// next line reads it.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		final List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, posted.size());
		final Notification notification = posted.get(0);
		assertEquals(R.drawable.notification_img, notification.icon);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
		assertEquals(app.getString(R.string.notification_message), shadowOf(notification).getContentText().toString());
		// Builds the map page from the notification's saved intent, as tapping the notification
		// would.
		final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		final MapViewActivity mapPage = Robolectric.buildActivity(MapViewActivity.class, open).setup().get();
		map = ((SupportMapFragment) mapPage.getSupportFragmentManager().findFragmentById(R.id.notificationmapid)).getMap();
		final LatLng sighting = new LatLng(66.76, 28.15);
		assertEquals(sighting, map.camera.target);
		// The notification map uses zoom 12, where the recent map uses 15.
		assertEquals(12f, map.camera.zoom, 0f);
		assertEquals(sighting, map.markers.get(0).getPosition());
		assertEquals(R.drawable.observationimg, map.markers.get(0).getIcon().resourceId);
		assertTrue(map.markers.get(0).isInfoWindowShown());
		return mapPage;
	}

	/** Gives a fix and waits until the search has ended. */
	private void locate(MapViewActivity mapPage, double lat, double lon) throws Exception {
		// A latitude of 0 means no fix is given.
		if (lat != 0) {
			giveFix(LocationManager.GPS_PROVIDER, lat, lon);
		}
		// The progress layout goes GONE when the search ends, whether or not it found a fix. The
		// 40 s limit covers the retry path.
		waitFor(() -> mapPage.findViewById(R.id.progresslayout).getVisibility() == View.GONE, 40000);
	}

	@Test
	public void thumbUpInSallaCountsLikeAndScansPhoto() throws Exception {
		final MapViewActivity mapPage = openNotification();
		locate(mapPage, 66.77, 28.16);
		// The fix adds a second marker, with the yourlocationpin icon, for the user's own
		// position.
		assertEquals(2, map.markers.size());
		final Marker me = map.markers.get(1);
		assertEquals(new LatLng(66.77, 28.16), me.getPosition());
		assertEquals(R.drawable.yourlocationpin, me.getIcon().resourceId);
		assertTrue(mapPage.findViewById(R.id.thumbupButton).isEnabled());
		assertTrue(mapPage.findViewById(R.id.thumbdownButton).isEnabled());

		mapPage.findViewById(R.id.thumbupButton).performClick();
		// Waits on the server's like count, because the review is posted off the main thread.
		waitFor(() -> server.sightings.get(0).likes == 1, 10000);
		assertEquals(mapPage.getString(R.string.cameratext),
				((TextView) mapPage.findViewById(R.id.doyouseetextview)).getText().toString());
		final LinearLayout buttons = (LinearLayout) mapPage.findViewById(R.id.linearlayout_map_activity);
		// After the answer, the button row holds a single child, the camera button.
		assertEquals(1, buttons.getChildCount());

		// The provider must be registered before the click so the first scan is recorded.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		buttons.getChildAt(0).performClick();
		final ShadowActivity.IntentForResult camera = shadowOf(mapPage).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Request code 2 is the camera; the settings request later uses 3.
		assertEquals(2, camera.requestCode);
		// Android itself scans the photo's file once when the camera is started for it.
		assertEquals(1, MediaStoreProvider.scans.size());
		final String photo = MediaStoreProvider.scans.get(0);
		// The photo path sits under DCIM/Salla_Northern_Lights.
		assertTrue(photo, photo.contains("DCIM/Salla_Northern_Lights"));
		shadowOf(mapPage).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// After RESULT_OK the same path is scanned a second time, which makes the photo show in
		// the gallery.
		waitFor(() -> MediaStoreProvider.scans.size() == 2, 10000);
		assertEquals(photo, MediaStoreProvider.scans.get(1));
	}

	@Test
	public void thumbDownPostsReviewWithoutLike() throws Exception {
		final MapViewActivity mapPage = openNotification();
		locate(mapPage, 66.77, 28.16);
		mapPage.findViewById(R.id.thumbdownButton).performClick();
		final LinearLayout buttons = (LinearLayout) mapPage.findViewById(R.id.linearlayout_map_activity);
		assertEquals(mapPage.getString(R.string.auroras_not_seen), ((TextView) buttons.getChildAt(0)).getText().toString());
		// Gives any worker 500 ms to reach the server before checking that thumb down added no
		// like.
		Thread.sleep(500);
		assertEquals(0, server.sightings.get(0).likes);
	}

	@Test
	public void fixOutsideSallaKeepsButtonsOff() throws Exception {
		final MapViewActivity mapPage = openNotification();
		locate(mapPage, CommonUtilities.ROVANIEMI_LATITUDE, CommonUtilities.ROVANIEMI_LONGITUDE);
		// Outside Salla the own-position marker is still added, but both buttons stay off and the
		// question stays hidden.
		assertEquals(2, map.markers.size());
		assertFalse(mapPage.findViewById(R.id.thumbupButton).isEnabled());
		assertFalse(mapPage.findViewById(R.id.thumbdownButton).isEnabled());
		assertEquals(View.INVISIBLE, mapPage.findViewById(R.id.doyouseetextview).getVisibility());
	}

	/** Goes past the step where the search asks the coarse provider, from its worker thread. */
	@Test
	public void noFixTellsYourLocationNotFound() throws Exception {
		final MapViewActivity mapPage = openNotification();
		locate(mapPage, 0, 0);
		// With no fix, a toast tells so, the map keeps only the sighting marker, and the buttons
		// stay off.
		assertEquals(mapPage.getString(R.string.your_location_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(1, map.markers.size());
		assertFalse(mapPage.findViewById(R.id.thumbupButton).isEnabled());
	}

	@Test
	public void providerOffOffersSettingsAndSearchesOnReturn() throws Exception {
		// GPS is off before the page opens, so the page asks about settings as it starts.
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		final MapViewActivity mapPage = openNotification();
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(mapPage.getString(R.string.gps_settings_question), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ShadowActivity.IntentForResult settings = shadowOf(mapPage).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// Request code 3 marks the settings request, so its result restarts the search.
		assertEquals(3, settings.requestCode);
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Even a cancelled result restarts the search, since GPS is now on, and the progress bar
		// shows at once.
		shadowOf(mapPage).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, mapPage.findViewById(R.id.searchingProgressBar1).getVisibility());
		locate(mapPage, 66.77, 28.16);
		assertTrue(mapPage.findViewById(R.id.thumbupButton).isEnabled());
	}

	@Test
	public void gcmErrorReachesMainScreenAsToast() throws Exception {
		final MainActivity main = startRegistered();
		final Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		// The ACCOUNT_MISSING error must come out as the google_account_missing text.
		error.putExtra("error", CommonUtilities.ACCOUNT_MISSING);
		Robolectric.buildIntentService(GCMIntentService.class, error).create().handleIntent();
		// Runs the main looper so the toast that the service posted is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.google_account_missing), ShadowToast.getTextOfLatestToast());
	}
}
