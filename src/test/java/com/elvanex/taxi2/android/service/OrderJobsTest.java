/*
 * Places orders through MainActivity against a StubServer started for each test, then follows them
 * through the alarms, notifications and status screens that OrderStatusCheckerService and
 * OrderStatusReceiver drive. startDispatch points the app's client at that server, stores a
 * confirmed phone number and resets the static state of GetOrderStatusRequest. The tests also move
 * that state by hand to get past the 20 s during which a car is hidden. form builds the order
 * screen, order presses its button and waits for the status screen's intent, and check runs the
 * service once from the intent its scheduled alarm carries.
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
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.activity.MainActivity;
import com.elvanex.taxi2.android.activity.OrderStatusActivity;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.api.request.GetOrderStatusRequest;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.fragment.OrderFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import stubserver.StubServer;

/** Placing an order from the order form and following it to the end against the dispatch stand-in. */
public class OrderJobsTest extends AppTestCase {

	private static final String PHONE = "0501234567";

	private StubServer server;
	private MainActivity main;

	@Before
	public void startDispatch() throws Exception {
		// Port 0 lets the server take a free port, which getPort reads back. A car delay of 0
		// makes the server assign a car at once.
		server = new StubServer(0, new File("stubs/geodata.json"));
		server.setCarDelayMillis(0);
		server.start();
		app().getClient().setBaseUrl("http://127.0.0.1:" + server.getPort() + "/api/");
		// The number is stored both as the app's phone and in the "sms" preferences with result 1,
		// which is what makes it confirmed for the form.
		app().savePhoneNumber(PHONE);
		app().getSharedPreferences("sms", Context.MODE_PRIVATE).edit()
				.putString("phonenumber", PHONE).putInt("result", 1).commit();
		// These static fields outlive a test in the same JVM, so each test starts from zero.
		GetOrderStatusRequest.wasOrdered = false;
		GetOrderStatusRequest.startTime = 0;
	}

	@After
	public void stopDispatch() {
		server.stop();
	}

	private AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	private NotificationManager notices() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The order form with a pickup, ready to post: the phone number is confirmed. */
	private MainActivity form() {
		// An order in the app's current city with one pickup that has a house number, passed
		// through EXTRA_ORDER to fill the form.
		final Order order = new Order();
		order.setCityPort(app().getCity().getPort());
		final Place pickup = new Place(50.45f, 30.52f, null, "ул. Крещатик", "ул. Крещатик", false);
		pickup.setNumber("1");
		order.getPlaces().add(pickup);
		main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app(), MainActivity.class).putExtra(MainActivity.EXTRA_ORDER, order)).setup().get();
		return main;
	}

	/** Presses the order button and waits (up to 10 s) for the status screen it starts. */
	private Intent order() throws InterruptedException {
		// Posting is asynchronous, so the looper is idled and the started activity polled every 50
		// ms, up to 200 times.
		main.findViewById(R.id.btn_order).performClick();
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no status screen");
	}

	/**
	 * The status-check alarm is the service alarm whose intent has no action. This sets it apart
	 * from alarms that carry an action, such as the car-time one. Returns null when none is
	 * scheduled.
	 */
	private ScheduledAlarm checkAlarm() {
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).isServiceIntent() && shadowOf(alarm.operation).getSavedIntent().getAction() == null) {
				return alarm;
			}
		}
		return null;
	}

	/** The status check that the service's alarm starts, run as the service runs it. */
	private void check() {
		// Builds the service from the intent the alarm would deliver, so an alarm must be
		// scheduled.
		Robolectric.buildIntentService(OrderStatusCheckerService.class,
				shadowOf(checkAlarm().operation).getSavedIntent()).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(OrderStatusActivity status, int id) {
		return ((TextView) status.findViewById(id)).getText().toString();
	}

	@Test
	public void theOrderButtonPostsSavesAndOpensTheOrder() throws Exception {
		form();
		final Intent next = order();
		assertEquals(OrderStatusActivity.class.getName(), next.getComponent().getClassName());
		final Order placed = next.getParcelableExtra(OrderStatusActivity.EXTRA_ORDER);

		final Order saved = DatabaseManager.getInstance().getOrderById(placed.getId());
		// The uid given at posting is 32 characters long and is the same in the parcel and in the
		// database.
		assertEquals(32, saved.getUid().length());
		assertEquals(placed.getUid(), saved.getUid());
		assertTrue(saved.isActive());
		assertEquals("ул. Крещатик", saved.getPlaces().get(0).getAddress());
		// The first check is due within 5 s of placing the order.
		final long firstCheck = checkAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(firstCheck > 0 && firstCheck <= 5000);
		// Notifications are posted under the order's id.
		assertEquals(app().getString(R.string.notification_order_text), shadowOf(notices())
				.getNotification(placed.getId()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		final OrderStatusActivity status = Robolectric.buildActivity(OrderStatusActivity.class, next).setup().get();
		assertTrue(text(status, R.id.title_status).startsWith("Поиск машины: "));
		assertEquals(View.VISIBLE, status.findViewById(R.id.btn_cancel).getVisibility());
	}

	@Test
	public void aReservationIsFirstCheckedWhenItsSearchBegins() throws Exception {
		final Calendar time = Calendar.getInstance();
		// Two hours ahead makes the order a reservation.
		time.add(Calendar.HOUR_OF_DAY, 2);
		((OrderFragment) form().getSupportFragmentManager().findFragmentById(R.id.fr_order))
				.onTimeSet(null, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		final Order placed = order().getParcelableExtra(OrderStatusActivity.EXTRA_ORDER);
		assertTrue(placed.isReservation());
		// The first check is due 30 minutes before the order's time, within 1 s. For an order at
		// 14:00 the alarm is at 13:30.
		assertEquals(placed.getDateTime().getTime() - 30 * 60 * 1000, checkAlarm().triggerAtTime, 1000);
	}

	/** The status screen of an order placed from the form, once the checks have found its car. */
	private OrderStatusActivity carFound() throws Exception {
		form();
		final OrderStatusActivity status = Robolectric.buildActivity(OrderStatusActivity.class, order()).setup().get();
		check(); // the car is assigned at once, but hidden for its first 20 s
		assertNull(DatabaseManager.getInstance().getOrders().get(0).getCarInfo());
		// Moving the start back 21 s makes the next check treat the car as past its hidden first
		// 20 s.
		GetOrderStatusRequest.startTime -= 21 * 1000L;
		check(); // the car is saved and its alarm set
		check(); // the car is announced to the screen and by a notification
		// Gives the announcements posted to the main looper time to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return status;
	}

	@Test
	public void theCheckerShowsTheCarAndItsAlarmClosesTheOrder() throws Exception {
		final OrderStatusActivity status = carFound();

		final Order order = DatabaseManager.getInstance().getOrders().get(0);
		assertEquals(order.getCarInfo(), text(status, R.id.title_car));
		assertTrue(text(status, R.id.title_status).startsWith("Машина приедет через "));
		final Notification found = shadowOf(notices()).getNotification(order.getId());
		assertEquals(app().getString(R.string.order_car_format_soon), found.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		ScheduledAlarm carAlarm = null;
		// The loop keeps the last car-time alarm it finds.
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			if (OrderStatusReceiver.ACTION_CAR_TIME.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				carAlarm = alarm;
			}
		}
		// The car alarm fires exactly at the saved car time.
		assertEquals(order.getCarTime().getTime(), carAlarm.triggerAtTime);
		// Clearing both lets the notice and the started service checked next come only from the
		// car alarm.
		notices().cancelAll();
		shadowOf(app()).clearStartedServices();
		// Sending the alarm's PendingIntent makes the receiver start the checker service, which is
		// then run here by hand.
		carAlarm.operation.send();
		final Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(OrderStatusCheckerService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(OrderStatusCheckerService.class, started).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		final Order closed = DatabaseManager.getInstance().getOrderById(order.getId());
		assertFalse(closed.isActive());
		assertEquals(app().getString(R.string.notification_car_time), closed.getStatus());
		final Notification carTime = shadowOf(notices()).getNotification(order.getId());
		assertEquals(app().getString(R.string.notification_car_time), carTime.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notice's content intent opens a status screen that still shows the car.
		final Intent open = shadowOf(carTime.contentIntent).getSavedIntent();
		final OrderStatusActivity opened = Robolectric.buildActivity(OrderStatusActivity.class, open).setup().get();
		assertEquals(order.getCarInfo(), text(opened, R.id.title_car));
	}

	@Test
	public void tappingThePhoneInTheCarLineCallsTheDriver() throws Exception {
		final OrderStatusActivity status = carFound();
		final TextView car = (TextView) status.findViewById(R.id.title_car);
		final String carInfo = car.getText().toString();
		// The driver's phone is taken as the last word of the car line.
		final String phone = carInfo.substring(carInfo.lastIndexOf(' ') + 1);
		final Layout layout = car.getLayout();
		// One character into the phone number, so that the tap lands inside it.
		final int offset = carInfo.indexOf(phone) + 1;
		final float x = car.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
		// Two pixels above the line's baseline, so the point falls on the glyphs of that line.
		final float y = car.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(offset)) - 2;
		// A down and an up at the same point make a tap on the phone's link.
		car.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		car.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));

		final Intent call = shadowOf(status).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call drops the dashes and adds the +38 prefix, so "050-123" would dial
		// tel:+38050123.
		assertEquals("tel:+38" + phone.replace("-", ""), call.getDataString());
	}

	@Test
	public void theExtraCostRowOfTheNextOrderWaitsForItsCost() throws Exception {
		form();
		order();
		// Right after ordering, a click on the extra-cost row opens no add-cost dialog among the
		// form's child fragments.
		main.findViewById(R.id.pref_add_cost).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fr_order)
				.getChildFragmentManager().findFragmentByTag("add_cost_dialog"));
	}

	@Test
	public void aFailedPostLeavesEachServiceTitleOnceInTheComment() throws Exception {
		final OrderFragment form = (OrderFragment) form().getSupportFragmentManager().findFragmentById(R.id.fr_order);
		// Keeps only the services titled service_greet.
		final ArrayList<Service> greet = new ArrayList<Service>();
		for (Service service : app().getAllServices()) {
			if (service.getTitleResId() == R.string.service_greet) {
				greet.add(service);
			}
		}
		form.updateServices(greet);
		app().getClient().setBaseUrl("http://127.0.0.1:1/api/"); // the dispatch cannot be reached
		// Two failed posts must still leave the service's title in the comment only once.
		for (int i = 0; i < 2; i++) {
			main.findViewById(R.id.btn_order).performClick();
			OrderStatusRulesTest.waitForLoaders(form);
		}
		assertEquals(app().getString(R.string.service_greet), form.getOrder().getComment());
	}

	@Test
	public void cancellingClosesTheOrderAndStopsTheChecks() throws Exception {
		form();
		final OrderStatusActivity status = Robolectric.buildActivity(OrderStatusActivity.class, order()).setup().get();
		// The intent is kept before cancelling, because cancelling removes the alarm.
		final Intent checkIntent = shadowOf(checkAlarm().operation).getSavedIntent();
		status.findViewById(R.id.btn_cancel).performClick();
		// The cancel runs as a loader of the order fragment inside the status screen.
		OrderStatusRulesTest.waitForLoaders(status.getSupportFragmentManager().findFragmentById(R.id.fr_order));
		assertEquals(app().getString(R.string.order_cancel_success), text(status, R.id.title_status));
		assertEquals(View.GONE, status.findViewById(R.id.btn_cancel).getVisibility());
		assertFalse(DatabaseManager.getInstance().getOrders().get(0).isActive());
		assertNull(checkAlarm());

		// a check already on its way ends there
		Robolectric.buildIntentService(OrderStatusCheckerService.class, checkIntent).create().handleIntent();
		assertNull(checkAlarm());
	}
}
