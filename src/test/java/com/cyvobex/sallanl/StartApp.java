package com.cyvobex.sallanl;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvobex.sallanl.tokenregistrar.DeviceTokenRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric from the manifest's launcher intent, with the server stand-in
 * up, and prints what the main screen shows. Run it with the README's start command.
 */
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		final MainActivity main = launch();
		waitFor(() -> DeviceTokenRegistrar.isRegisteredOnServer(app) || ShadowToast.getLatestToast() != null, 10000);
		// The toggle is on at first start: the GCM registration follows the token registration.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null || ShadowToast.getLatestToast() != null, 10000);
		runStartedServices();
		System.out.println("Screen: " + main.getClass().getSimpleName() + " (" + main.getTitle() + ")");
		for (int id : new int[] { R.id.app_name_textView, R.id.button1, R.id.button2, R.id.button3 }) {
			System.out.println("  text: " + ((TextView) main.findViewById(id)).getText());
		}
		final ToggleButton toggle = (ToggleButton) main.findViewById(R.id.ToggleButton01);
		System.out.println("  toggle: " + toggle.getText() + " (checked " + toggle.isChecked() + ")");
		System.out.println("  progress bar visible: "
				+ (main.findViewById(R.id.progressBarLinearlayout).getVisibility() == View.VISIBLE));
		System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("  server holds tokens " + server.tokens.keySet() + ", registrations " + server.registrations);
	}

	private static org.robolectric.shadows.ShadowApplication shadowOf(android.app.Application a) {
		return org.robolectric.Shadows.shadowOf(a);
	}
}
