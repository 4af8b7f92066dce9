/*
 * Tests sending a sighting from MainActivity: tap the send text, confirm the dialog, give a GPS
 * fix, and read the outcome from the latest toast. The tests cover one send per waiting span, two
 * dialogs confirmed together, a point outside Salla, the server down, no fix, a location provider
 * switched off, and LocationChecker's area test called directly. send is the shared sequence.
 */
package com.cyvobex.sallanl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Send a sighting, from MainActivity's send text. */
public class SendSightingTest extends AppTestSupport {

	/**
	 * Set by each test before it calls send.
	 */
	private MainActivity main;

	/** Taps the send text and confirms; returns the toast that tells the outcome. */
	private String send(double lat, double lon, long waitMillis) throws Exception {
		// Clears the earlier toast so the wait below ends only on this send's outcome.
		ShadowToast.reset();
		main.findViewById(R.id.button1).performClick();
		final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the confirm posted before the fix is given.
		shadowOf(Looper.getMainLooper()).idle();
		// A latitude of 0 means no fix is given, the same meaning 0 has in LocListener.
		if (lat != 0) {
			giveFix(LocationManager.GPS_PROVIDER, lat, lon);
		}
		waitFor(() -> ShadowToast.getLatestToast() != null, waitMillis);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void sightingInSallaIsSentOnceInTheWaitingSpan() throws Exception {
		main = startRegistered();
		// A point at 66.77, 28.16 is accepted. A second send from the same place within the span
		// is refused with already_sent, and the server still holds only the one sighting.
		assertEquals(main.getString(R.string.notification_sent), send(66.7700, 28.1600, 10000));
		assertEquals(1, server.sightings.size());
		assertEquals(66.77, server.sightings.get(0).latitude, 1e-9);
		assertEquals(28.16, server.sightings.get(0).longitude, 1e-9);
		assertEquals(main.getString(R.string.already_sent), send(66.7700, 28.1600, 10000));
		assertEquals(1, server.sightings.size());
	}

	/** Two taps open two dialogs before either is confirmed; confirming both sends once. */
	@Test
	public void confirmingTwoOpenDialogsSendsOnce() throws Exception {
		main = startRegistered();
		ShadowToast.reset();
		main.findViewById(R.id.button1).performClick();
		final AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		main.findViewById(R.id.button1).performClick();
		final AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Both dialogs are confirmed before the looper runs and one fix follows, yet the server
		// must end up with one sighting.
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		giveFix(LocationManager.GPS_PROVIDER, 66.7700, 28.1600);
		waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals(main.getString(R.string.notification_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.sightings.size());
	}

	@Test
	public void sightingOutsideSallaIsNotSent() throws Exception {
		main = startRegistered();
		// This point is outside every Salla circle, so the outcome is you_are_not_in_salla and
		// nothing reaches the server.
		assertEquals(main.getString(R.string.you_are_not_in_salla), send(66.495638, 25.717664, 10000));
		assertTrue(server.sightings.isEmpty());
	}

	@Test
	public void serverDownTellsNotSent() throws Exception {
		main = startRegistered();
		// The server goes down after registration, so only the send fails.
		serverUp(false);
		assertEquals(main.getString(R.string.notification_not_sent), send(66.7700, 28.1600, 10000));
	}

	/** Goes past the step where the search asks the provider again, from its worker thread. */
	@Test
	public void noFixTellsLocationNotFound() throws Exception {
		main = startRegistered();
		// The 40 s limit leaves time for the search to ask the provider again before it gives up.
		assertEquals(main.getString(R.string.location_not_found), send(0, 0, 40000));
		assertTrue(server.sightings.isEmpty());
	}

	@Test
	public void providerOffOffersLocationSettings() throws Exception {
		main = startRegistered();
		// Switching off only the network provider, with GPS still on, is enough to bring up the
		// settings dialog.
		locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		main.findViewById(R.id.button1).performClick();
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.gps_settings_title), shadowOf(dialog).getTitle().toString());
		// The positive button opens the system location source settings.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
	}

	/** The Salla area is the seven 11 km circles; the edge of the northernmost is 0.0988 degrees north. */
	@Test
	public void locationCheckerAcceptsOnlyPointsInsideASallaCircle() {
		// 0.098 degrees north lies just inside the 0.0988 edge and 0.1 just outside, so the
		// boundary is checked to within 0.002 degrees.
		assertTrue(LocationChecker.checkLocation(CommonUtilities.SALLA_KURSU_LATITUDE, CommonUtilities.SALLA_KURSU_LONGITUDE));
		assertTrue(LocationChecker.checkLocation(67.136394 + 0.098, 29.161491));
		assertFalse(LocationChecker.checkLocation(67.136394 + 0.1, 29.161491));
		assertFalse(LocationChecker.checkLocation(CommonUtilities.ROVANIEMI_LATITUDE, CommonUtilities.ROVANIEMI_LONGITUDE));
	}
}
