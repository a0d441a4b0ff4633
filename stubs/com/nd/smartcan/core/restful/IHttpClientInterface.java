/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.core.restful;

public interface IHttpClientInterface {
	/** Sends the request; true when it succeeded. */
	boolean sendRequest();

	boolean isError();

	String getFinalUrl();

	/** The HTTP method name, e.g. "GET" or "POST". */
	String getMethodString();

	/** The post fields as JSON object text (PendingRequest stores it and reads it back with Json2Std). */
	String getPostFields();
}
