/*
 * Connects an HttpURLConnection to the abort machinery of AbstractClientRequest. The base class
 * receives the executor, and the abort task built here disconnects the connection it was created
 * with.
 */
package com.oblezo.api.javanet;

import com.oblezo.api.AbstractClientRequest;

import java.net.HttpURLConnection;
import java.util.concurrent.ThreadPoolExecutor;

public final class JavanetRequest extends AbstractClientRequest<HttpURLConnection> {
	
	public JavanetRequest(ThreadPoolExecutor executor) {
		super(executor);
	}

	@Override
	protected Runnable createAbortRunnable(HttpURLConnection connection) {
		return new AbortRunnable(connection);
	}

	private static final class AbortRunnable implements Runnable {
		private final HttpURLConnection mConnection;

		public AbortRunnable(HttpURLConnection connection) {
			mConnection = connection;
		}

		public void run() {
			// Guards against a null connection being passed in.
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
	}
}
