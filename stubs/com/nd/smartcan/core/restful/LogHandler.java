/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.core.restful;

import android.util.Log;

public final class LogHandler {
	private LogHandler() {
	}

	public static void w(String tag, String msg) {
		Log.w(String.valueOf(tag), String.valueOf(msg));
	}
}
