package com.cyvobex.sallanl;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
