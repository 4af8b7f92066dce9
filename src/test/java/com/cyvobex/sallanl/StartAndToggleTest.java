/*
 * Tests that the first launch registers the device token on the server and then a notification
 * registration stored under that token, and that the toggle unregisters and re-registers. The
 * tests share the `app` context, whose preferences hold both the toggle state and the GCM state,
 * and the `server` object, whose `tokens` and `registrations` maps the assertions read. A toggle
 * click only queues a service start, so each click is followed by waiting for that start and
 * running it before any assertion.
 */
package com.cyvobex.sallanl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvobex.sallanl.tokenregistrar.DeviceTokenRegistrar;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The first start registers the device; the toggle turns notifications off and on. */
public class StartAndToggleTest extends AppTestSupport {

	/**
	 * The default is true, so a preference that was never written also reads as on; only the false
	 * results prove the app saved something.
	 */
	private boolean savedToggle() {
		return app.getSharedPreferences(CommonUtilities.PREFS_NAME, 0).getBoolean(CommonUtilities.TOGGLE_BUTTON_STATE, true);
	}

	@Test
	public void firstStartRegistersTokenAndNotifications() throws Exception {
		final MainActivity main = startRegistered();
		assertEquals(main.getString(R.string.app_name), ((TextView) main.findViewById(R.id.app_name_textView)).getText().toString());
		final String token = DeviceTokenRegistrar.getToken(app);
		assertTrue(DeviceTokenRegistrar.isRegisteredOnServer(app));
		assertTrue(server.tokens.containsKey(token));
		// Both maps are keyed by the device token, and the registration's clientnotificationid
		// must equal the stored GCM id, which ties the two registrations together.
		assertEquals(GCMRegistrar.getRegistrationId(app), server.registrations.get(token).get("clientnotificationid"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		assertTrue(((ToggleButton) main.findViewById(R.id.ToggleButton01)).isChecked());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBarLinearlayout).getVisibility());
		assertTrue(savedToggle());
	}

	@Test
	public void firstStartWithServerDownTurnsToggleOff() throws Exception {
		serverUp(false);
		final MainActivity main = launch();
		// The failure shows only as a toast, so the test polls for one before checking the toggle.
		waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals(main.getString(R.string.initializing_error), ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) main.findViewById(R.id.ToggleButton01)).isChecked());
		assertFalse(DeviceTokenRegistrar.isRegisteredOnServer(app));
		// No GCM registration id is stored, so GCM registration was either never started or was
		// undone.
		assertFalse(GCMRegistrar.isRegistered(app));
	}

	@Test
	public void toggleOffUnregistersAndOnRegistersAnew() throws Exception {
		final MainActivity main = startRegistered();
		final ToggleButton toggle = (ToggleButton) main.findViewById(R.id.ToggleButton01);
		final String token = DeviceTokenRegistrar.getToken(app);
		// Kept so the re-registration can be shown to produce a different id.
		final String firstId = GCMRegistrar.getRegistrationId(app);

		toggle.performClick();
		// Robolectric only records services started by the click and does not run them, so the
		// unregistration reaches the server only after runStartedServices.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10000);
		runStartedServices();
		assertFalse(toggle.isChecked());
		assertFalse(server.registrations.containsKey(token));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertFalse(savedToggle());

		toggle.performClick();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10000);
		runStartedServices();
		assertTrue(toggle.isChecked());
		final String newId = server.registrations.get(token).get("clientnotificationid");
		assertEquals(GCMRegistrar.getRegistrationId(app), newId);
		// The ids differ because each GCMRegistrar.register call makes a new random id.
		assertFalse(firstId.equals(newId));
		assertTrue(savedToggle());
	}

	@Test
	public void toggleWithoutConnectionTellsNoInternet() throws Exception {
		final MainActivity main = startRegistered();
		final ShadowConnectivityManager networks = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Both network types and the active network are cleared, so any connectivity check the app
		// makes sees no connection.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			networks.setNetworkInfo(type, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, type, 0, false, State.DISCONNECTED));
		}
		networks.setActiveNetworkInfo(null);
		main.findViewById(R.id.ToggleButton01).performClick();
		assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		// The registration is unchanged because the click was refused before any request was sent.
		assertTrue(server.registrations.containsKey(DeviceTokenRegistrar.getToken(app)));
	}

	/** The server has lost the token: it refuses the registration and the device leaves GCM. */
	@Test
	public void registrationRefusedByServerUndoesGcmRegistration() throws Exception {
		final MainActivity main = launch();
		// The queued service start follows the token registration, so clearing the tokens here
		// means the server no longer knows the token when the GCM registration is sent.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10000);
		server.tokens.clear();
		runStartedServices();
		assertEquals(main.getString(R.string.task_not_completed), ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) main.findViewById(R.id.ToggleButton01)).isChecked());
		assertFalse(GCMRegistrar.isRegistered(app));
		assertTrue(server.registrations.isEmpty());
	}
}
