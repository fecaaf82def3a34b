/*
 * Sends requests over HttpURLConnection for the AbstractClient framework. createClientRequest
 * builds a connection from the request's URI, sets the timeouts and the HTTP method, and wraps it
 * in a JavanetRequest. executeInner then connects, writes a POST body and turns the status code
 * and stream into a response object. Status 200 is parsed by read; any other status becomes a
 * SERVER_FAILED error that carries the body text and the code. Cookies are not kept: getCookies
 * returns an empty list and setCookies ignores its argument.
 */
package com.oblezo.api.javanet;

import android.annotation.SuppressLint;
import android.os.Build;

import com.oblezo.api.AbstractClient;
import com.oblezo.api.AbstractClientRequest;
import com.oblezo.api.AbstractRequest;
import com.oblezo.api.AbstractResponse;
import com.oblezo.api.ClientCookie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Отправляет запросы используя HttpURLConnection
 * 
 */
public class JavanetClient extends AbstractClient<HttpURLConnection> {
	/**
	 * Milliseconds, so 10 000 is ten seconds; used for both the read and the connect timeout.
	 */
	public static final int TIMEOUT = 1000 * 10;
	public static final int SO_TIMEOUT = 1000 * 10;
	public static final int MAX_TOTAL_CONNECTIONS = 8;

	public JavanetClient(String host) {
		super(host);
		// Below Froyo, keep-alive is switched off through a system property, which affects every
		// HttpURLConnection in the process.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	

	@Override
	public List<ClientCookie> getCookies() {
		// A new empty list on each call, since this client stores no cookies.
		return new LinkedList<ClientCookie>();
	}

	@Override
	public void setCookies(List<ClientCookie> cookies) {

	}


	@Override
	@SuppressLint("NewApi")
	public AbstractClientRequest<HttpURLConnection> createClientRequest(AbstractRequest<? extends AbstractResponse> request) {
		JavanetRequest clientRequest = new JavanetRequest(getAbortExecutor());
		URL url = null;
		try {
			url = new URL(createHttpUri(request));
		} catch (MalformedURLException e) {			
			// Returns null when the URI does not form a valid URL or the connection cannot be
			// opened, so the caller gets no request object at all.
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {

			return null;
		}
		conn.setReadTimeout(TIMEOUT);
		conn.setConnectTimeout(TIMEOUT);

		// request types: 0 - POST, 2 - PUT, 3 - DELETE, anything else - GET
		String method = "GET";
		switch (request.getType()) {
		// Only POST enables output, because executeInner writes a body only for POST.
		case AbstractRequest.POST:
			method = "POST";
			conn.setDoOutput(true);
			break;
		case AbstractRequest.PUT:
			method = "PUT";
			break;
		case AbstractRequest.DELETE:
			method = "DELETE";
			break;
		// GET needs no change, because method already holds it.
		default:

			break;
		}

		try {
			// A ProtocolException is dropped, which leaves the connection on its default method.
			conn.setRequestMethod(method);
		} catch (ProtocolException e) {			
		}
		clientRequest.setRequestObject(conn);
		return clientRequest;
	}

	@Override
	public <T extends AbstractResponse> T executeInner(AbstractRequest<? extends AbstractResponse> request, AbstractClientRequest<HttpURLConnection> clientRequest) {
		AbstractResponse response;
		HttpURLConnection con = clientRequest.getRequestObject();

		// A request object that holds no connection yields SERVER_FAILED with no message.
		if (con == null) {
			response = request.createErrorResponse(AbstractResponse.SERVER_FAILED, null);
		} else {
			int responseCode;

			try {
				
					con.connect();
					// The body must be written after connect and before getResponseCode, which
					// completes the request.
					if (request.getType() == AbstractRequest.POST) {
						OutputStream os = con.getOutputStream();
						request.writePost(os);
					}
					responseCode = con.getResponseCode();
					
				

			} catch (IOException e) {
				// On a connect or write failure, the connection is dropped and the exception text
				// becomes the error message.
				con.disconnect();
				response = request.createErrorResponse(AbstractResponse.SERVER_FAILED, e.getMessage());
				return (T) response;
			}
			
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = null;
				try {
					in = con.getInputStream();
					// read parses the body. IO and state errors map to SERVER_FAILED and any other
					// exception maps to PARSING_FAILED; each case also records the exception
					// class.
					response = read(request,clientRequest,in);
					
				} catch (IllegalStateException e) {
					response = request.createErrorResponse(AbstractResponse.SERVER_FAILED, e.getMessage());
					response.setErrorClass(e.getClass());
					e.printStackTrace();
				} catch (IOException e) {
					response = request.createErrorResponse(AbstractResponse.SERVER_FAILED, e.getMessage());
					response.setErrorClass(e.getClass());
					e.printStackTrace();
				} catch (Exception e) {
					response = request.createErrorResponse(AbstractResponse.PARSING_FAILED, e.getMessage());
					response.setErrorClass(e.getClass());
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Runs whether parsing succeeded or not, so the stream is always closed and
					// the connection released.
					con.disconnect();
				}
			} else {

				InputStream in = null;
				StringBuilder sb = new StringBuilder();
				try {
					// Codes of 400 and above deliver their body on the error stream, where
					// getInputStream would throw. Other non-200 codes read the normal stream.
					if (responseCode >= 400) {
						in = con.getErrorStream();
					} else {
						in = con.getInputStream();
					}
					// the error stream is null when the server sent no body
					if (in != null) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "utf-8"));
						String line = null;
						// readLine strips line breaks, so a body of "a", newline, "b" is stored as
						// "ab".
						while ((line = bufferedReader.readLine()) != null) {
							sb.append(line);
						}
					}
				} catch (IOException e) {							
							// A read failure keeps whatever text was read so far as the message.
							e.printStackTrace();
				}
				 finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					con.disconnect();
				}
				// Every status other than 200, 201 included, ends as SERVER_FAILED with the body
				// text, and the code is attached for the caller.
				response = request.createErrorResponse(AbstractResponse.SERVER_FAILED, sb.toString());
				response.setHttpResponseCode(responseCode);
			}
		}
		
		return (T) response;
	}
}
