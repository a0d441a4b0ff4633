/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.core.restful;

public final class Status {
	public static final Status CONNECTOR_ERROR_NETWORK_CONNECTION_FAILED =
			new Status(1001, "The network connection failed");

	private final int mCode;
	private final String mDescription;

	private Status(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	@Override
	public String toString() {
		return "(" + mCode + ") " + mDescription;
	}
}
