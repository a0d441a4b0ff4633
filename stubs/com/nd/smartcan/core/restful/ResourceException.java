/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.core.restful;

public class ResourceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final Status mStatus;

	public ResourceException(Status status) {
		super(String.valueOf(status));
		mStatus = status;
	}
}
