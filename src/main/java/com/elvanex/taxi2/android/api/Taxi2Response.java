package com.elvanex.taxi2.android.api;

import com.oblezo.api.AbstractResponse;

/**
 * A dispatch API response. An error is a server error when the server answered with an HTTP
 * code other than 200; its body is the error description.
 */
public abstract class Taxi2Response extends AbstractResponse {

	public Taxi2Response() {
		super();
	}

	public Taxi2Response(String errorTitle, String errorMessage) {
		super(errorTitle, errorMessage);
	}

	/**
	 * An error with response code -1 is not a server error; an error with any other code is.
	 */
	public boolean isServerError() {
		return isError() && getHttpResponseCode() != -1;
	}

	public int getErrorCode() {
		return getHttpResponseCode();
	}

	public String getErrorDescription() {
		return getErrorMessage();
	}
}
