package com.cyvobex.sallanl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvobex.sallanl.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does, with the server stand-in up, and plays Android's part where
 * Robolectric leaves it to the test: running started services and waiting for worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	/** One server for the whole run; tests clear its data. */
	static ServerStandIn server;
	static boolean serverUp;

	Application app;

	@Before
	public void startServer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		serverUp(true);
		// Location is on, with both providers, as the app expects of the device.
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	ShadowLocationManager locations() {
		return shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
	}

	@After
	public void clearServer() throws IOException {
		serverUp(true);
		synchronized (server) {
			server.tokens.clear();
			server.registrations.clear();
			server.sightings.clear();
		}
	}

	static void serverUp(boolean up) throws IOException {
		if (server == null) {
			server = new ServerStandIn();
		}
		if (up && !serverUp) {
			server.start();
		} else if (!up && serverUp) {
			server.stop();
		}
		serverUp = up;
	}

	/** Starts the launcher activity that the manifest names, with the launcher intent. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T launch() throws Exception {
		final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the app on a fresh install and lets its first start register it, as StartApp shows. */
	MainActivity startRegistered() throws Exception {
		final MainActivity main = launch();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10000);
		runStartedServices();
		return main;
	}

	/** Starts the activity that the given activity started last. */
	<T extends Activity> T follow(Activity from, Class<T> cls) {
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("started " + intent, intent != null && cls.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Runs the intents that the app started for GCMIntentService, as Android would. */
	void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the location manager a fix from the given provider. */
	void giveFix(String provider, double lat, double lon) {
		final Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locations().simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts a form to the server stand-in, as another device would; returns its answer code. */
	static int post(String path, String body) throws IOException {
		final HttpURLConnection conn = (HttpURLConnection) new URL("https://server.example:8080" + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		final OutputStream out = conn.getOutputStream();
		out.write(body.getBytes());
		out.close();
		final int status = conn.getResponseCode();
		conn.disconnect();
		return status;
	}
}
