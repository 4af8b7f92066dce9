/*
 * Builds the About screen: onCreate first reads the bundled NOTICE.txt asset into a string through
 * readTxt, then shows it in one text view, shows the Google Play services open-source license text
 * in another, and makes two developer link views respond to taps. When the license call returns
 * null, a fallback string resource is shown instead.
 */
package com.cyvobex.sallanl;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The AboutActivity class handles the display for the About page.
 *
 */
public class AboutActivity extends Activity {
	// About textview details
	TextView notice;
	TextView textViewMapLicence;
	String mapLicense = null;
	String noticetxt;
	InputStream is;

	/**
	 * onCreate sets main layout for the about page.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		noticetxt = readTxt();
		textViewMapLicence = (TextView) findViewById(R.id.aboutTextView);
		notice = (TextView) findViewById(R.id.noticeTextView);
		notice.setText(noticetxt);
		mapLicense = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this);
		if (mapLicense != null)
			textViewMapLicence.setText(mapLicense);
		else
			textViewMapLicence.setText(getString(R.string.gp_not_available));
		// Make the first developer link clickable
		final TextView t1 = (TextView) findViewById(R.id.aboutDeveloperNameLinkTextView);
		// LinkMovementMethod makes links inside the view's text clickable; without it they are
		// drawn but do nothing on tap.
		t1.setMovementMethod(LinkMovementMethod.getInstance());
		// Make the second developer link clickable
		final TextView t2 = (TextView) findViewById(R.id.aboutDeveloper2NameLinkTextView);
		t2.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// Gets text file from assets directory
	private String readTxt() {
		final AssetManager assets = getApplicationContext().getAssets();
		try {
			is = assets.open("NOTICE.txt");
		} catch (final IOException e1) {
			e1.printStackTrace();
		}
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			int i = is.read();
			// read returns one byte as a value from 0 to 255, or -1 at end of stream, which ends
			// the copy.
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = is.read();
			}
			is.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		// The collected bytes are decoded with the platform default charset.
		return byteArrayOutputStream.toString();
	}
}
