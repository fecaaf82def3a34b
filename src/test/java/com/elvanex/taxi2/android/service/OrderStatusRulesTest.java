/*
 * Checks the rules of OrderStatusCheckerService in two ways. Some tests call handleOrderClosed and
 * handleOrderProcess directly with responses parsed from JSON built by status. Others run whole
 * checks and cancels against Answer, an in-process HTTP server that returns one settable code and
 * body. saved writes an active order and its TempOrder with times relative to now, so each test
 * chooses whether the search is still on or over and whether the order is a reservation. The
 * static state of GetOrderStatusRequest is reset before each test, and parse moves its start time
 * back so cars are shown. Answer's server is stopped after any test that started one.
 */
package com.elvanex.taxi2.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.activity.OrderStatusActivity;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.TempOrder;
import com.elvanex.taxi2.android.api.request.GetOrderStatusRequest;
import com.elvanex.taxi2.android.api.request.OrderStatusResponse;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules the order status checks rest on: close reasons, status changes, delays, notices. */
public class OrderStatusRulesTest extends AppTestCase {

	/** A dispatch server of one fixed answer, for the answers the stand-in does not give. */
	static final class Answer implements HttpHandler {
		/**
		 * Volatile because the server's thread reads these while the test thread sets them.
		 */
		volatile int code = 200;
		volatile String body = "{}";
		/**
		 * The method and path of each request, for example "PUT /api/weborders/cancel/" followed
		 * by the uid.
		 */
		final List<String> requests = new ArrayList<String>();
		HttpServer server;

		Answer start(Context context) throws IOException {
			// Port 0 takes a free port, which is read back for the client's base URL. The context
			// must be the Taxi2App.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this);
			server.start();
			((Taxi2App) context).getClient()
					.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
			return this;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			// Recorded before answering, so a request is counted even if writing the response
			// fails.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			final byte[] bytes = body.getBytes("UTF-8");
			// The length is known, so the body is sent with a fixed length.
			exchange.sendResponseHeaders(code, bytes.length);
			final OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	/**
	 * close_reason -1 marks an open order, so order_is_archive is true for any other reason. A
	 * null car becomes JSON null. A missing car time becomes an empty required_time, and any other
	 * is a local time without a zone. For example, status(null, null, 2, null) is an archived
	 * order cancelled with reason 2.
	 */
	static String status(String car, Date carTime, int closeReason, String comment) {
		return "{\"dispatching_order_uid\":\"u1\",\"order_cost\":\"45\",\"currency\":\"грн\",\"order_car_info\":"
				+ (car == null ? "null" : "\"" + car + "\"") + ",\"required_time\":\""
				+ (carTime == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(carTime))
				+ "\",\"close_reason\":" + closeReason + ",\"order_is_archive\":" + (closeReason != -1)
				+ ",\"cancel_reason_comment\":" + (comment == null ? "null" : "\"" + comment + "\"") + "}";
	}

	private Answer answer;

	@Before
	public void resetStatusState() {
		GetOrderStatusRequest.wasOrdered = false;
		GetOrderStatusRequest.startTime = 0;
	}

	@After
	public void stopAnswer() {
		if (answer != null) {
			answer.server.stop(0);
		}
	}

	/** An order saved as placed: active, searched for until orderTime, with its temp order. */
	static Order saved(long dateTimeIn, long orderTimeIn, long waitTimeIn) {
		// The arguments are offsets from now in milliseconds for dateTime, orderTime and the temp
		// order's wait time, and a negative one puts that time in the past. The uid comes from
		// nanoTime so each order's differs.
		final Order order = new Order();
		final Place place = new Place(50.45f, 30.52f, null, "ул. Крещатик", "ул. Крещатик", false);
		place.setNumber("1");
		order.getPlaces().add(place);
		order.setCityPort(7201);
		order.setUid("u" + System.nanoTime());
		order.setCost("40 грн");
		order.setStatus("Идёт поиск машины");
		order.setDateTime(new Date(System.currentTimeMillis() + dateTimeIn));
		order.setOrderTime(new Date(System.currentTimeMillis() + orderTimeIn));
		order.setActive(true);
		DatabaseManager.getInstance().saveOrder(order);
		final TempOrder tempOrder = new TempOrder(order.getUid(), null);
		tempOrder.setWaitTime(new Date(System.currentTimeMillis() + waitTimeIn));
		DatabaseManager.getInstance().updateTempOrder(tempOrder);
		return order;
	}

	/** Parsed past the first 20 s of a car, when GetOrderStatusRequest no longer hides it. */
	private static OrderStatusResponse parse(String json) throws Exception {
		// The parsed request uses uid "u1", the one status puts in the JSON, and a blank Order.
		GetOrderStatusRequest.startTime = System.currentTimeMillis() - 21 * 1000L;
		return new GetOrderStatusRequest("u1", new Order(), null).parseResponse(json);
	}

	private OrderStatusCheckerService service() {
		// Created without handling an intent, so its handle methods can be called directly.
		return Robolectric.buildIntentService(OrderStatusCheckerService.class).create().get();
	}

	/** Milliseconds until the status check of the order is due, or -1 when none is set. */
	private long checkIn(Order order) {
		final AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Matches the order by EXTRA_ORDER_ID among the service alarms.
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			final Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (shadowOf(alarm.operation).isServiceIntent()
					&& intent.getIntExtra(OrderStatusCheckerService.EXTRA_ORDER_ID, -1) == order.getId()) {
				return alarm.triggerAtTime - System.currentTimeMillis();
			}
		}
		return -1;
	}

	private void check(Order order) {
		final Intent intent = new Intent(app(), OrderStatusCheckerService.class);
		intent.putExtra(OrderStatusCheckerService.EXTRA_ORDER_ID, order.getId());
		// Runs one check for the order, as its alarm would.
		Robolectric.buildIntentService(OrderStatusCheckerService.class, intent).create().handleIntent();
	}

	private Notification notice(Order order) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(order.getId());
	}

	@Test
	public void aClosedOrderEndsWithTheStatusOfItsCloseReason() throws Exception {
		final OrderStatusCheckerService service = service();
		// Each case is a close reason, the dispatcher's comment and the expected status. Reason 0
		// takes the comment as the status, and reason 9 keeps the status the order was saved with.
		final Object[][] cases = {
				{0, "Клиент не вышел", "Клиент не вышел"},
				{2, null, app().getString(R.string.order_canceled_2)},
				{1, null, app().getString(R.string.order_cancel_success)},
				{4, null, app().getString(R.string.order_canceled)},
				{9, null, "Идёт поиск машины"}};
		for (Object[] c : cases) {
			final Order order = saved(600000, 600000, 600000);
			final OrderStatusResponse response = parse(status(null, null, (Integer) c[0], (String) c[1]));
			assertTrue(response.isArchived());
			// False means no further check is scheduled.
			assertFalse(service.handleOrderClosed(response, order, DatabaseManager.getInstance().getTempOrder(order)));
			final Order stored = DatabaseManager.getInstance().getOrderById(order.getId());
			assertEquals("reason " + c[0], c[2], stored.getStatus());
			assertEquals(c[2], stored.getCancelInfo());
			assertFalse(stored.isActive());
			// The temp order is deleted with the closing.
			assertNull(DatabaseManager.getInstance().getTempOrder(order));
		}
		// The first broadcast of the service is the ORDER_CHECK action.
		assertEquals("com.elvanex.taxi2.android.ORDER_CHECK",
				shadowOf(app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aCarFoundChangedOrLostIsSavedAndAnnounced() throws Exception {
		final OrderStatusCheckerService service = service();
		final Order order = saved(600000, 600000, 600000);
		// Seven minutes ahead, cut to whole seconds because status sends no milliseconds:
		// 12:00:00.750 becomes 12:07:00.000.
		final Date carTime = new Date((System.currentTimeMillis() / 1000 + 420) * 1000);
		// A new car or car time is saved by the first check that sees it and announced only by the
		// second. Skoda is saved and then notified as soon, the switch to Lanos as a changed car,
		// and the 60 s shift as a changed time.
		final String[][] steps = {
				// car, car time shift, notice title after the step (null: none)
				{null, "0", null},
				{"Skoda", "0", null},
				{"Skoda", "0", app().getString(R.string.order_car_format_soon)},
				{"Lanos", "0", null},
				{"Lanos", "0", app().getString(R.string.order_change_car)},
				{"Lanos", "60", null},
				{"Lanos", "60", app().getString(R.string.order_change_time)}};
		for (String[] step : steps) {
			final Date time = new Date(carTime.getTime() + Long.parseLong(step[1]) * 1000);
			final TempOrder tempOrder = DatabaseManager.getInstance().getTempOrder(order);
			((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			// True means the checks go on.
			assertTrue(service.handleOrderProcess(parse(status(step[0], time, -1, null)), order, tempOrder));
			final Notification notice = notice(order);
			assertEquals(step[2], notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			if (notice != null) {
				assertEquals(step[0], notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			}
			// After every step with a car, the car is saved and the earliest scheduled alarm is
			// the car-time alarm at that car's time.
			if (step[0] != null) {
				assertEquals(step[0], DatabaseManager.getInstance().getOrderById(order.getId()).getCarInfo());
				final AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
				final ScheduledAlarm carAlarm = shadowOf(alarmManager).peekNextScheduledAlarm();
				assertEquals(OrderStatusReceiver.ACTION_CAR_TIME, shadowOf(carAlarm.operation).getSavedIntent().getAction());
				assertEquals(time.getTime(), carAlarm.triggerAtTime);
			}
		}
		// The answer's cost "45" and currency are joined without a space and replace the saved "40
		// грн".
		assertEquals("45грн", DatabaseManager.getInstance().getOrderById(order.getId()).getCost());
		final List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
		// The cost update is broadcast first, and the last broadcast is ORDER_CHECK_SECURE.
		assertEquals("com.elvanex.taxi2.android.ORDER_COST_UPDATED", broadcasts.get(0).getAction());
		assertEquals("com.elvanex.taxi2.android.ORDER_CHECK_SECURE", broadcasts.get(broadcasts.size() - 1).getAction());

		// the car is gone: the dispatcher cancelled the order
		assertFalse(service.handleOrderProcess(parse(status(null, null, -1, null)), order,
				DatabaseManager.getInstance().getTempOrder(order)));
		assertEquals(app().getString(R.string.order_canceled_2), DatabaseManager.getInstance().getOrderById(order.getId()).getStatus());
		// The passed Order object is closed too, not only the stored copy.
		assertFalse(order.isActive());

		// no car when the search time is over: the order is cancelled on the server
		answer = new Answer().start(app());
		answer.body = "{\"order_client_cancel_result\":1}";
		// The wait time passed a second ago.
		final Order late = saved(600000, 600000, -1000);
		assertFalse(service.handleOrderProcess(parse(status(null, null, -1, null)), late,
				DatabaseManager.getInstance().getTempOrder(late)));
		// The cancel is a single PUT to weborders/cancel with the order's uid.
		assertEquals("PUT /api/weborders/cancel/" + late.getUid(), answer.requests.get(0));
		assertEquals(app().getString(R.string.order_canceled), DatabaseManager.getInstance().getOrderById(late.getId()).getStatus());
	}

	@Test
	public void aDispatcherCancelIsNoticedAtTheNextCheckWhileTheStatusScreenIsClosed() throws Exception {
		answer = new Answer().start(app());
		// Every request is answered as closed with reason 2.
		answer.body = status(null, null, 2, null);
		final Order order = saved(600000, 600000, 600000);
		// A whole check run through the service's intent, as the alarm would start it.
		check(order);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.order_canceled_2),
				notice(order).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void checksComeEveryFiveSecondsAndForAReservationFromItsTimeEvery45() throws Exception {
		answer = new Answer().start(app());
		// An open order with no car.
		answer.body = status(null, null, -1, null);

		final Order now = saved(600000, 600000, 600000);
		OrderStatusCheckerService.requestOrderStatusCheck(app(), now);
		// The check is due in more than 4 s and at most 5 s, both after the request and after a
		// check.
		assertTrue(checkIn(now) > 4000 && checkIn(now) <= 5000);
		check(now);
		assertTrue(checkIn(now) > 4000 && checkIn(now) <= 5000);

		// The order is two hours ahead and its orderTime is 30 minutes earlier, at 1.5 h.
		final Order reservation = saved(2 * 3600000, 3600000 + 1800000, 2 * 3600000);
		assertTrue(reservation.isReservation());
		OrderStatusCheckerService.requestOrderStatusCheck(app(), reservation);
		// The first check of a reservation is due at its orderTime, within 50 ms.
		assertEquals(reservation.getOrderTime().getTime() - System.currentTimeMillis(), checkIn(reservation), 50);
		check(reservation);
		// After that the checks come every 45 s.
		assertTrue(checkIn(reservation) > 44000 && checkIn(reservation) <= 45000);

		// the search time is over: checking stops
		final Order over = saved(600000, -1000, 600000);
		OrderStatusCheckerService.requestOrderStatusCheck(app(), over);
		check(over);
		assertEquals(-1, checkIn(over));
		assertFalse(DatabaseManager.getInstance().getOrderById(over.getId()).isActive());
		// One server request for each of the three checks: now, reservation and over.
		assertEquals(3, answer.requests.size());
	}

	@Test
	public void everyCancelAnswerEndsTheOrderOnScreenButANetworkError() throws Exception {
		answer = new Answer().start(app());
		// Results 0 and 2 are server answers. For null the server is stopped first, so the cancel
		// fails on the network and its body is never read.
		for (String result : new String[] {"0", "2", null}) {
			if (result == null) {
				answer.server.stop(0);
			}
			answer.body = "{\"order_client_cancel_result\":" + result + "}";
			final Order order = saved(600000, 600000, 600000);
			OrderStatusCheckerService.requestOrderStatusCheck(app(), order);
			final OrderStatusActivity status = Robolectric.buildActivity(OrderStatusActivity.class,
					new Intent(app(), OrderStatusActivity.class).putExtra(OrderStatusActivity.EXTRA_ORDER, order)).setup().get();
			final String searching = ((TextView) status.findViewById(R.id.title_status)).getText().toString();
			status.findViewById(R.id.btn_cancel).performClick();
			waitForLoaders(status.getSupportFragmentManager().findFragmentById(R.id.fr_order));

			final String shown = ((TextView) status.findViewById(R.id.title_status)).getText().toString();
			// A network error keeps the searching status, the cancel button, the check alarm and
			// the active flag. Any answer ends all four.
			assertEquals(result == null ? searching : app().getString(R.string.order_cancel_success), shown);
			assertEquals(result == null, status.findViewById(R.id.btn_cancel).getVisibility() == View.VISIBLE);
			assertEquals(result == null, checkIn(order) > 0);
			assertEquals(result == null, DatabaseManager.getInstance().getOrderById(order.getId()).isActive());
		}
		// The third cancel never reached the stopped server.
		assertEquals(2, answer.requests.size());
	}

	private ActivityController<OrderStatusActivity> statusScreen(Order order) {
		return Robolectric.buildActivity(OrderStatusActivity.class,
				new Intent(app(), OrderStatusActivity.class).putExtra(OrderStatusActivity.EXTRA_ORDER, order)).setup();
	}

	@Test
	public void aReservationShowsTheSameTimeWhenItsStatusScreenIsMadeAgain() throws Exception {
		final Order order = saved(2 * 3600000, 3600000 + 1800000, 2 * 3600000);
		// The status screen shows the order's time plus 5 minutes. For a 14:00 order it shows
		// "14:05".
		final String time = new SimpleDateFormat("HH:mm").format(new Date(order.getDateTime().getTime() + 5 * 60 * 1000));
		final ActivityController<OrderStatusActivity> controller = statusScreen(order);
		// recreate rebuilds the screen so the time is checked again after it is remade.
		controller.recreate();
		assertEquals(time, ((TextView) controller.get().findViewById(R.id.title_time)).getText().toString());
	}

	@Test
	public void aCarWithoutItsTimeYetIsShownOnTheStatusScreen() throws Exception {
		final Order order = saved(600000, 600000, 600000);
		// The car is set only on the order passed to the screen, without a car time, and is not
		// saved.
		order.setCarInfo("Skoda");
		final OrderStatusActivity status = statusScreen(order).get();
		assertEquals("Skoda", ((TextView) status.findViewById(R.id.title_car)).getText().toString());
	}

	static void waitForLoaders(Fragment fragment) throws InterruptedException {
		// Idles the looper and polls every 50 ms, up to 200 times (10 s), until the fragment has
		// no running loader, and fails otherwise. OrderJobsTest uses it too.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!fragment.getLoaderManager().hasRunningLoaders()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("loader still running");
	}
}
