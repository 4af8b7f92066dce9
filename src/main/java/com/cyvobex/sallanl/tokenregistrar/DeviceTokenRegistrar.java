/*
 * Keeps one random token per install in private shared preferences, with a flag for whether the
 * server has accepted it, and posts that token with the platform and the device language as a form
 * to CommonUtilities.SERVER_URL. getToken creates and stores the token on its first call, and
 * registerTokenToServer calls it, so a token always exists before any post. registerTokenToServer
 * never writes the registered flag. Setting it from the returned answer through
 * setRegisteredToServer is left to the caller.
 */
package com.cyvobex.sallanl.tokenregistrar;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyvobex.sallanl.CommonUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

/**
 * Keeps this install's device token and registers it with the alert server
 * (CommonUtilities.SERVER_URL).
 */
public final class DeviceTokenRegistrar {

	private static final String TAG = "DeviceTokenRegistrar";
	/**
	 * Renaming the file or either key hides the stored values, so the next getToken makes a new
	 * token and isRegisteredOnServer reads false.
	 */
	private static final String PREFS_NAME = "DeviceTokenRegistrar";
	private static final String PROPERTY_TOKEN = "deviceToken";
	private static final String PROPERTY_ON_SERVER = "isRegisteredOnServer";
	/**
	 * Form field names that the server reads from the posted body.
	 */
	private static final String PARAMETER_DEVICETOKEN = "devicetoken";
	private static final String PARAMETER_PLATFORM = "platform";
	private static final String PARAMETER_LANG = "lang";
	private static final String VALUE_PLATFORM = "android";
	private static final String VALUE_CONTENT_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";
	/**
	 * Charset used to decode the server's one-line answer.
	 */
	private static final String ISO = "iso-8859-1";

	/**
	 * The token is made on first use and kept for the life of the install.
	 */
	public static synchronized String getToken(Context context) {
		// The method is synchronized on the class, so two threads calling it on first use cannot
		// each create and store a different token.
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String token = prefs.getString(PROPERTY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			// commit writes synchronously, so the token is on disk before it is returned and
			// posted.
			prefs.edit().putString(PROPERTY_TOKEN, token).commit();
		}
		return token;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean isRegisteredOnServer(Context context) {
		// Reads false when the flag has never been written.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredToServer(Context context, boolean flag) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/**
	 * Posts the token to the alert server and returns its answer: SUCCESS_OK, SUCCESS_ALREADY, or
	 * SUCCESS_ERROR for any other answer and for a failed exchange.
	 */
	public static String registerTokenToServer(Context context) {
		// Values are joined without URL encoding. A UUID string holds only hex digits and hyphens,
		// so a body reads like devicetoken=<uuid>&platform=android&lang=en.
		final String body = PARAMETER_DEVICETOKEN + "=" + getToken(context) + "&" + PARAMETER_PLATFORM + "="
				+ VALUE_PLATFORM + "&" + PARAMETER_LANG + "=" + getLanguage();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(CommonUtilities.SERVER_URL).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", VALUE_CONTENT_TYPE);
			final OutputStream out = conn.getOutputStream();
			out.write(body.getBytes());
			out.close();
			// Any status other than 200, including redirects, maps to SUCCESS_ERROR without
			// reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return CommonUtilities.SUCCESS_ERROR;
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), ISO));
			// Only the first line counts. For an empty body readLine gives null, String.valueOf
			// turns that into "null", and "null" matches neither success answer, so the method
			// returns SUCCESS_ERROR instead of throwing.
			final String answer = String.valueOf(reader.readLine()).trim();
			reader.close();
			Log.i(TAG, "Token registration answer: " + answer);
			if (answer.equals(CommonUtilities.SUCCESS_OK) || answer.equals(CommonUtilities.SUCCESS_ALREADY)) {
				return answer;
			}
			return CommonUtilities.SUCCESS_ERROR;
		} catch (IOException e) {
			Log.e(TAG, "Token registration failed", e);
			return CommonUtilities.SUCCESS_ERROR;
		} finally {
			// conn stays null only when building the URL or opening the connection threw.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
