package com.elvanex.taxi2.android.api;

import com.oblezo.api.javanet.JavanetClient;

/**
 * The client of the taxi dispatch API; request urls are appended to the base url.
 */
public final class Client extends JavanetClient {

	/**
	 * Taxi2App.getClient passes in the base url from resources.
	 */
	public Client(String baseUrl) {
		super(baseUrl);
	}
}
