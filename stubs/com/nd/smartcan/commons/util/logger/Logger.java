/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.commons.util.logger;

import android.util.Log;

public final class Logger {
	private Logger() {
	}

	private static String tag(Class<?> cls) {
		if (cls == null) {
			return "Logger";
		}
		String name = cls.getSimpleName();
		return name.isEmpty() ? cls.getName() : name;
	}

	public static void i(Class<?> cls, String msg) {
		Log.i(tag(cls), String.valueOf(msg));
	}

	public static void d(Class<?> cls, String msg) {
		Log.d(tag(cls), String.valueOf(msg));
	}

	public static void w(Class<?> cls, String msg) {
		Log.w(tag(cls), String.valueOf(msg));
	}

	public static void e(Class<?> cls, String msg) {
		Log.e(tag(cls), String.valueOf(msg));
	}
}
