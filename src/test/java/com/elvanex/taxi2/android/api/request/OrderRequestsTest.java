/*
 * Checks the JSON bodies that the cost and order requests write, and how the status request reads
 * a server answer. One helper builds an order with a phone, a time some minutes ahead, a comment,
 * one place per street and the premium service. Another helper serializes a request through
 * writePost and parses it back. The status tests set the static fields wasOrdered and startTime of
 * GetOrderStatusRequest before each parse, because those fields carry over between calls and
 * between tests. The repost test also clears PostOrderRequest.newUid and starts a stub server for
 * the client to reach.
 */
package com.elvanex.taxi2.android.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.Client;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;
import com.oblezo.api.AbstractRequest;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.StubServer;

/** The order JSON of the cost and order requests, and the status parsing with its repost rule. */
public class OrderRequestsTest extends AppTestCase {

	/**
	 * Writes the POST body into memory and parses it as UTF-8 JSON, so the assertions see the
	 * fields as a server would receive them.
	 */
	private static JSONObject body(AbstractRequest<?> request) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.writePost(out);
		return new JSONObject(out.toString("UTF-8"));
	}

	private Order order(String phone, int minutesAhead, String comment, String... streets) {
		final Order order = new Order();
		order.setUserPhone(phone);
		order.setComment(comment);
		// The order time is minutesAhead minutes from now; for 27 that is 27 * 60 * 1000 =
		// 1,620,000 ms ahead, and the 1000L keeps the product in long arithmetic.
		order.setDateTime(new Date(System.currentTimeMillis() + minutesAhead * 60 * 1000L));
		for (String street : streets) {
			final Place place = new Place(50.45f, 30.52f, null, street, street, false);
			place.setNumber("1");
			order.getPlaces().add(place);
		}
		// Only the first place gets entrance "2", and at least one street must be passed, since
		// get(0) fails on an empty list.
		order.getPlaces().get(0).setEntrance("2");
		// Each service titled premium is added, which the cost body is expected to report as
		// premium true.
		for (Service service : app().getAllServices()) {
			if (service.getTitleResId() == R.string.service_premium) {
				order.getServices().add(service);
			}
		}
		return order;
	}

	@Test
	public void costAndOrderBodiesCarryTheOrderRules() throws Exception {
		// A two-place route 27 minutes ahead: a ten-digit phone is expected back as 050-123-45-67,
		// with reservation true and no route_undefined key.
		final Order route = order("0501234567", 27, "Звонить", "ул. Крещатик", "пр. Победы");
		final JSONObject cost = body(new GetCostRequest(route));
		assertEquals("050-123-45-67", cost.getString("user_phone"));
		assertTrue(cost.getBoolean("reservation"));
		assertTrue(cost.getBoolean("premium"));
		assertFalse(cost.has("route_undefined"));
		assertEquals(2, cost.getJSONArray("route").length());
		assertEquals("ул. Крещатик", cost.getJSONArray("route").getJSONObject(0).getString("name"));
		assertEquals("Звонить", cost.getString("comment"));

		// The order body is expected to carry the pickup entrance as its own field and to put
		// "Парадное №2. " before the user's comment.
		final JSONObject post = body(new PostOrderRequest(route));
		assertEquals("050-123-45-67", post.getString("user_phone"));
		assertEquals("2", post.getString("route_address_entrance_from"));
		assertEquals("Парадное №2. Звонить", post.getString("comment"));

		// 25 minutes ahead gives reservation false, unlike 27. A +380 phone is kept as typed, a
		// single place sets route_undefined in both bodies, and a null comment leaves only the
		// entrance text, with no separator.
		final Order pickupOnly = order("+380501234567", 25, null, "ул. Крещатик");
		final JSONObject post2 = body(new PostOrderRequest(pickupOnly));
		assertEquals("+380501234567", post2.getString("user_phone"));
		assertFalse(post2.getBoolean("reservation"));
		assertTrue(post2.getBoolean("route_undefined"));
		assertEquals("Парадное №2", post2.getString("comment"));
		assertTrue(body(new GetCostRequest(pickupOnly)).getBoolean("route_undefined"));
	}

	/**
	 * A null carInfo becomes JSON null rather than a quoted string, so the parser sees the field
	 * as absent.
	 */
	private static String status(String carInfo, String requiredTime, int closeReason) {
		return "{\"dispatching_order_uid\":\"u1\",\"order_cost\":\"85\",\"currency\":\"грн\",\"order_car_info\":"
				+ (carInfo == null ? "null" : "\"" + carInfo + "\"") + ",\"required_time\":\"" + requiredTime
				+ "\",\"close_reason\":" + closeReason + ",\"order_is_archive\":false}";
	}

	@Test
	public void statusHidesANewCarForTwentySecondsAndMovesAPastTime() throws Exception {
		// Resets the shared static state so that no earlier test leaves an order marked as made.
		GetOrderStatusRequest.wasOrdered = false;
		GetOrderStatusRequest.startTime = 0;
		final Order order = order("0501234567", 0, null, "ул. Крещатик");
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		final long past = System.currentTimeMillis() - 60 * 1000L;

		// A required time one minute in the past, with no car, is expected to be moved to ten
		// minutes after it: past = now − 60 s gives now + 9 min.
		OrderStatusResponse response = new GetOrderStatusRequest("u1", order, null).parseResponse(status(null, format.format(new Date(past)), -1));
		assertNull(response.getCarInfo());
		assertEquals(-1, response.getCloseReason());
		assertEquals(format.format(new Date(past + 10 * 60 * 1000L)), format.format(response.getCarTime()));

		// The first answer that names a car while wasOrdered is false hides the car and marks the
		// order as made.
		response = new GetOrderStatusRequest("u1", order, null).parseResponse(status("Skoda", "", -1));
		assertNull(response.getCarInfo());
		assertTrue(GetOrderStatusRequest.wasOrdered);

		// Moving the start back 21 s puts it past the twenty-second window, so the same answer now
		// shows the car.
		GetOrderStatusRequest.startTime = System.currentTimeMillis() - 21 * 1000L;
		response = new GetOrderStatusRequest("u1", order, null).parseResponse(status("Skoda", "", -1));
		assertEquals("Skoda", response.getCarInfo());
	}

	@Test
	public void aCarLostWithinTwentySecondsRepostsTheOrder() throws Exception {
		// Port 0 takes any free port, which getPort reads back for the client URL.
		final StubServer server = new StubServer(0, new File("stubs/geodata.json"));
		server.start();
		try {
			final Client client = new Client("http://127.0.0.1:" + server.getPort() + "/api/");
			final Order order = order("0501234567", 0, null, "ул. Крещатик");
			order.setUid("u1");
			// An order made 5 s ago whose car is lost (close reason 2) is expected to clear its
			// uid, to be posted again with a 32-character new uid, to report close reason -1 and
			// to reset wasOrdered.
			GetOrderStatusRequest.wasOrdered = true;
			GetOrderStatusRequest.startTime = System.currentTimeMillis() - 5 * 1000L;
			PostOrderRequest.newUid = null;

			final OrderStatusResponse response = new GetOrderStatusRequest("u1", order, client).parseResponse(status(null, "", 2));
			assertEquals("", order.getUid());
			assertEquals(32, PostOrderRequest.newUid.length());
			assertEquals(-1, response.getCloseReason());
			assertFalse(GetOrderStatusRequest.wasOrdered);
		} finally {
			// The server is stopped in finally, so its port is freed even when an assertion fails.
			server.stop();
		}
	}
}
