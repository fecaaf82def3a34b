/*
 * Tests JavanetClient against a loopback HttpServer that is started before each test and stopped
 * after it. The server's handler counts every request in mHits and echoes back the method, the raw
 * query and the body, joined by "|". TextRequest sends its body as UTF-8, and TextResponse keeps
 * the whole answer text, so the assertions can read exactly what went over the wire. The cache
 * tests attach a DefaultCacher and use the hit count to prove whether the network was reached.
 */
package com.oblezo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oblezo.api.cache.DefaultCacher;
import com.oblezo.api.javanet.JavanetClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

/** The API client library: JavanetClient against a local server, and the DefaultCacher path. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JavanetClientTest {
	private HttpServer mServer;
	private String mBaseUrl;
	/**
	 * JUnit 4 creates a new test-class instance for each test method, so this count starts at zero
	 * in every test.
	 */
	private final AtomicInteger mHits = new AtomicInteger();

	/** Answers with the method, the raw query and the body; /missing answers 404. */
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				mHits.incrementAndGet();
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				// The body is read to its end so that a POST echoes all of it; a GET has an empty
				// stream, so the body text is "".
				while ((n = in.read(buf)) > 0)
					body.write(buf, 0, n);
				boolean missing = exchange.getRequestURI().getPath().equals("/missing");
				// getRawQuery keeps the percent-encoding the client sent; a request with no query
				// concatenates as the text "null".
				String text = missing ? "no such thing" : exchange.getRequestMethod() + "|"
						+ exchange.getRequestURI().getRawQuery() + "|" + body.toString("utf-8");
				byte[] answer = text.getBytes("utf-8");
				exchange.sendResponseHeaders(missing ? 404 : 200, answer.length);
				OutputStream os = exchange.getResponseBody();
				os.write(answer);
				os.close();
			}
		});
		mServer.start();
		// The base URL ends with a slash, and the requests pass paths without a leading one.
		mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	static class TextResponse extends AbstractResponse {
		/**
		 * This is null for responses built by createErrorResponse, which test 180 relies on.
		 */
		final String text;

		TextResponse(String text) {
			this.text = text;
		}

		TextResponse(String title, String message) {
			super(title, message);
			text = null;
		}
	}

	static class TextRequest extends AbstractRequest<TextResponse> {
		private final String mBody;

		TextRequest(String url, int type, String body) {
			super(url, type);
			mBody = body;
		}

		@Override
		public void writePost(OutputStream os) throws IOException {
			// The handler decodes the body as UTF-8, so the echo gives back exactly this string.
			os.write(mBody.getBytes("utf-8"));
		}

		@Override
		public TextResponse createErrorResponse(String title, String message) {
			return new TextResponse(title, message);
		}

		@Override
		public TextResponse parseResponse(String responseText) throws Exception {
			return new TextResponse(responseText);
		}
	}

	@Test
	public void postSendsEncodedQueryAndBodyAndParsesTheAnswer() {
		TextRequest request = new TextRequest("weborders", AbstractRequest.POST, "{\"a\":1}");
		// The Cyrillic letters must arrive as UTF-8 percent escapes, the space as '+' and '&' as
		// %26; pairs are joined with '&' in the order they were added, and the int 140 becomes
		// "140".
		request.addNameValuePair("q", "Хрещатик 1&2");
		request.addNameValuePair("r", 140);
		TextResponse response = new JavanetClient(mBaseUrl).execute(request);
		assertTrue(response.isSuccess());
		assertEquals("POST|q=%D0%A5%D1%80%D0%B5%D1%89%D0%B0%D1%82%D0%B8%D0%BA+1%262&r=140|{\"a\":1}", response.text);
	}

	@Test
	public void errorsCarryTheirCodeOrServerFailed() throws IOException {
		TextResponse notFound = new JavanetClient(mBaseUrl).execute(new TextRequest("missing", AbstractRequest.GET, null));
		assertTrue(notFound.isError());
		assertEquals(404, notFound.getHttpResponseCode());
		assertEquals(AbstractResponse.SERVER_FAILED, notFound.getErrorTitle());
		assertEquals("no such thing", notFound.getErrorMessage());

		// Binding port 0 and then closing the socket yields a port where nothing listens, so the
		// connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		TextResponse unreachable = new JavanetClient("http://127.0.0.1:" + closedPort + "/")
				.execute(new TextRequest("x", AbstractRequest.GET, null));
		assertTrue(unreachable.isError());
		assertEquals(AbstractResponse.SERVER_FAILED, unreachable.getErrorTitle());
	}

	@Test
	public void goodAnswerIsCachedAndServedFromCacheNextTime() {
		JavanetClient client = new JavanetClient(mBaseUrl);
		TextRequest first = new TextRequest("list", AbstractRequest.GET, null);
		first.enableCacher(new DefaultCacher(RuntimeEnvironment.getApplication(), "list.json"));
		TextResponse fresh = client.execute(first);
		assertFalse(fresh.isFromCache());

		// A second request with its own cacher on the same file name gets the first answer back,
		// and the single hit proves the server was not asked again.
		TextRequest second = new TextRequest("list", AbstractRequest.GET, null);
		second.enableCacher(new DefaultCacher(RuntimeEnvironment.getApplication(), "list.json"));
		TextResponse cached = client.execute(second);
		assertTrue(cached.isFromCache());
		assertEquals(fresh.text, cached.text);
		assertEquals(1, mHits.get());
	}

	@Test
	public void bundledAssetIsTheFallback() {
		// The cacher already has content for this name before any request, so the answer comes
		// from it and the server sees no hits.
		TextRequest request = new TextRequest("cities", AbstractRequest.GET, null);
		request.enableCacher(new DefaultCacher(RuntimeEnvironment.getApplication(), "cached/cities.json"));
		TextResponse response = new JavanetClient(mBaseUrl).execute(request);
		assertTrue(response.isFromCache());
		assertEquals("[\"Киев\",\"Одесса\"]", response.text);
		assertEquals(0, mHits.get());
	}

	@Test
	public void abortedReadLeavesNoCacheFile() {
		// Throwing at the first line read aborts the transfer mid-read; the test checks that the
		// exception class is kept and no partial cache file remains.
		JavanetClient client = new JavanetClient(mBaseUrl) {
			@Override
			protected void onReadStep(AbstractClientRequest<java.net.HttpURLConnection> clientRequest, String line) {
				throw new IllegalStateException("aborted");
			}
		};
		TextRequest request = new TextRequest("list", AbstractRequest.GET, null);
		request.enableCacher(new DefaultCacher(RuntimeEnvironment.getApplication(), "aborted.json"));
		TextResponse response = client.execute(request);
		assertTrue(response.isError());
		assertEquals(AbstractResponse.SERVER_FAILED, response.getErrorTitle());
		assertEquals(IllegalStateException.class, response.getErrorClass());
		assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "aborted.json").exists());
		assertNull(response.text);
	}

	@Test
	public void stopRunsTheQueuedAbortAndEndsTheAbortThreads() {
		JavanetClient client = new JavanetClient(mBaseUrl);
		// Stopping a client request queues its abort on the abort executor; client.stop must run
		// that abort and end the executor, which isTerminated checks straight after.
		client.createClientRequest(new TextRequest("list", AbstractRequest.GET, null)).stop();
		client.stop();
		assertTrue(client.getAbortExecutor().isTerminated());
	}
}
