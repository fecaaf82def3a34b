/*
 * Runs UpdateGeoDataService against a Parse SDK whose HTTP requests are all answered in process by
 * a network interceptor, then checks how the service pages through streets and places for each
 * city and which sync dates it saves. answer builds each page from the request's where clause,
 * skip and limit. It records the query in asked, and it fails a query once when that query is
 * listed in failing. Each test must call startParse first, which copies the database from assets
 * and re-initialises Parse with the interceptor. sync then starts the service and waits for it to
 * stop itself.
 */
package com.elvanex.taxi2.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.parse.Parse;
import com.parse.ParseReset;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** The paging and the sync dates of UpdateGeoDataService, against a Parse server faked by an interceptor. */
public class GeoDataSyncTest extends AppTestCase {

	/**
	 * The base of the fake updatedAt values: Kiev's row i is BASE plus i seconds, and any other
	 * city's row is one second before BASE.
	 */
	private static final long BASE = 1767225600000L;
	/**
	 * Each query the fake server saw, as class, city and skip, plus " after " and the date when
	 * the query had an updatedAt filter.
	 */
	private final List<String> asked = new ArrayList<String>();
	/** Queries answered with an error, once: as in asked, or "houses " and the street's id. */
	private final Set<String> failing = new HashSet<String>();

	/**
	 * The asked strings embed the date taken from the request, so this format, in UTC with
	 * milliseconds, must match it exactly.
	 */
	private static String iso(long time) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	/**
	 * Kiev has 301 streets and 301 places, a second apart; Odessa one of each, older; none is newer than a given date.
	 * Null for a failing query.
	 */
	private byte[] answer(String className, JSONObject query) throws JSONException, IOException {
		final JSONObject where = new JSONObject(query.getString("where"));
		final JSONArray results = new JSONArray();
		// Queries without $relatedTo are street or place pages filtered by cityId. A $relatedTo
		// query asks for a street's houses and gets no rows unless it fails.
		if (!where.has("$relatedTo")) {
			final int city = where.getInt("cityId");
			final int skip = query.optInt("skip", 0);
			final boolean since = where.has("updatedAt");
			asked.add(className + " " + city + " " + skip + (since ? " after " + where.getJSONObject("updatedAt").getJSONObject("$gt").getString("iso") : ""));
			// remove makes each failure happen once, so a retried query succeeds.
			if (failing.remove(className + " " + city + " " + skip)) {
				return null;
			}
			// Under an updatedAt filter nothing is newer, so the page is empty. Otherwise Kiev has
			// 301 rows and any other city has 1.
			final int count = since ? 0 : city == City.KIEV.getPort() ? 301 : 1;
			// Returns rows from skip up to skip + limit, capped at count. With a limit of 300,
			// skip 300 yields only row 300 and skip 301 yields none.
			for (int i = skip; i < Math.min(count, skip + query.getInt("limit")); i++) {
				// The objectId is class, city, "_" and the index, for example Street7201_5, which
				// is the street whose houses the third test fails.
				results.put(new JSONObject().put("objectId", className + city + "_" + i).put("name", "ул. " + city + "_" + i)
						.put("updatedAt", iso(city == City.KIEV.getPort() ? BASE + i * 1000L : BASE - 1000L))
						.put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 50.4).put("longitude", 30.5)));
			}
		} else if (failing.remove("houses " + where.getJSONObject("$relatedTo").getJSONObject("object").getString("objectId"))) {
			return null;
		}
		return new JSONObject().put("results", results).toString().getBytes("UTF-8");
	}

	private void sync() throws Exception {
		// Flags 0 and start id 1.
		final Service service = Robolectric.buildService(UpdateGeoDataService.class, new Intent(app(), UpdateGeoDataService.class)).create().startCommand(0, 1).get();
		// Polls every 100 ms, up to 600 times (60 s), for stopSelf, since the service's work is
		// not driven by idling the looper.
		for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(100);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private void startParse() {
		DatabaseManager.getInstance().copyDbFromAssets(app());
		// Clears the earlier Parse setup so that initialize accepts the new configuration and
		// interceptor.
		ParseReset.destroy();
		// The interceptor returns a response without proceeding down the chain, so the server
		// address is never contacted.
		Parse.initialize(new Parse.Configuration.Builder(app()).applicationId("a").clientKey("k").server("http://127.0.0.1:9/parse/")
				.addNetworkInterceptor(new ParseNetworkInterceptor() {
					@Override
					public ParseHttpResponse intercept(Chain chain) throws IOException {
						final String url = chain.getRequest().getUrl();
						final ByteArrayOutputStream query = new ByteArrayOutputStream();
						chain.getRequest().getBody().writeTo(query);
						try {
							// The class name is the last path segment of the URL, for example
							// Street or GeoObject.
							byte[] body = answer(url.substring(url.lastIndexOf('/') + 1), new JSONObject(query.toString("UTF-8")));
							// A null answer becomes a 400 response carrying a Parse error body.
							final int status = body == null ? 400 : 200;
							if (body == null) {
								body = "{\"code\":1,\"error\":\"failed\"}".getBytes("UTF-8");
							}
							return new ParseHttpResponse.Builder().setStatusCode(status).setContent(new ByteArrayInputStream(body)).setTotalSize(body.length).build();
						} catch (JSONException e) {
							// intercept may throw only IOException, so JSON errors are wrapped in
							// one.
							throw new IOException(e);
						}
					}
				}).build());
	}

	@Test
	public void pagesAreReadToTheEndAndTheNextSyncAsksOnlyForNewerRows() throws Exception {
		startParse();
		sync();
		// streets are read until an empty page, places until a short one
		assertEquals(Arrays.asList("Street 7201 0", "Street 7201 300", "Street 7201 301", "GeoObject 7201 0", "GeoObject 7201 300",
				"Street 7202 0", "Street 7202 1", "GeoObject 7202 0"), asked);
		assertEquals(301, DatabaseManager.getInstance().getStreetsDao().countOf());
		assertEquals(301, DatabaseManager.getInstance().getObjectsDao().countOf());
		// the saved dates are the newest of all cities: Kiev's last row
		assertEquals(BASE + 300000L, app().getStreetsUpdateDate().getTime());
		assertEquals(BASE + 300000L, app().getObjectsUpdateDate().getTime());

		// Cleared so that only the second sync's queries are compared.
		asked.clear();
		sync();
		// The second sync sends the saved date as updatedAt $gt and gets empty pages, so it makes
		// one query per class and city and leaves the dates as they were.
		final String after = " after " + iso(BASE + 300000L);
		assertEquals(Arrays.asList("Street 7201 0" + after, "GeoObject 7201 0" + after, "Street 7202 0" + after, "GeoObject 7202 0" + after), asked);
		assertEquals(BASE + 300000L, app().getStreetsUpdateDate().getTime());
		assertEquals(BASE + 300000L, app().getObjectsUpdateDate().getTime());
	}

	@Test
	public void aFailedStreetsPageKeepsTheDateSoTheNextSyncReadsIt() throws Exception {
		startParse();
		// The second Kiev street page fails once.
		failing.add("Street 7201 300");
		sync();
		// With a page missing, no street date is saved, so the next sync reads every street again
		// and reaches all 301.
		assertNull(app().getStreetsUpdateDate());
		sync();
		assertEquals(301, DatabaseManager.getInstance().getStreetsDao().countOf());
	}

	@Test
	public void failedHousesKeepTheStreetsDate() throws Exception {
		startParse();
		// Fails the houses query of Kiev's street 5, once.
		failing.add("houses Street7201_5");
		sync();
		assertNull(app().getStreetsUpdateDate());
	}

	@Test
	public void aFailedPlacesPageKeepsTheDate() throws Exception {
		startParse();
		failing.add("GeoObject 7201 300");
		sync();
		assertNull(app().getObjectsUpdateDate());
	}
}
