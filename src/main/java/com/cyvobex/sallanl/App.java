package com.cyvobex.sallanl;

import android.app.Application;
import android.content.Context;

/**
 * The Application; gives the application context to code that has no context of its own.
 */
public class App extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
