/*
 * Checks the order history in two layouts: the phone form's LinearLayout of rows and the tablet's
 * ListView. saveOrder writes orders straight into the DatabaseManager database before any activity
 * is built, so each screen finds them when it is set up. The main looper is idled after setup so
 * that the history is loaded before anything is asserted. The phone test follows a row to its
 * status screen, comes back through the reorder intent and then deletes a row. The tablet test
 * removes rows with swipe, a touch sequence replayed on the list.
 */
package com.elvanex.taxi2.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.activity.MainActivity;
import com.elvanex.taxi2.android.activity.MainTabletActivity;
import com.elvanex.taxi2.android.activity.OrderStatusActivity;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.content.DatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Date;

/** The order history: latest orders of the city, active first; status, reorder and delete. */
public class OrderHistoryTest extends AppTestCase {

	/**
	 * Stores a Kiev order dated an hour before now, costed 55, with one place at a fixed point
	 * whose two text fields are both the street. Only inactive orders get car info and a car time,
	 * which the history shows as finished trips.
	 */
	public static Order saveOrder(String street, boolean isActive) {
		final Order order = new Order();
		order.setActive(isActive);
		order.setCityPort(City.KIEV.getPort());
		order.setDateTime(new Date(System.currentTimeMillis() - 3600000L));
		order.setCost("55");
		if (!isActive) {
			// an old order: its car came
			order.setCarInfo("AA 1234");
			order.setCarTime(order.getDateTime());
		}
		// The place carries its own city port, so it is set apart from the order's.
		final Place place = new Place(50.45f, 30.52f, null, street, street, false);
		place.setCityPort(City.KIEV.getPort());
		order.getPlaces().add(place);
		DatabaseManager.getInstance().saveOrder(order);
		return order;
	}

	@Test
	public void historyOnTheOrderFormOpensStatusReordersAndDeletes() {
		final Order active = saveOrder("Khreshchatyk", true);
		saveOrder("Airport", false);
		saveOrder("Station", false); // the newest old order: the third row
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		// Lets the posted work of setup run, so the rows exist before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		final LinearLayout layout = (LinearLayout) main.findViewById(R.id.layout_orders);
		assertEquals(View.VISIBLE, layout.getVisibility());
		// heading, then each row followed by a separator
		assertEquals(7, layout.getChildCount());
		// Child 1 is the first row after the heading, and it holds the active order even though
		// that order was saved first.
		assertEquals(active, layout.getChildAt(1).getTag());

		// A row click starts OrderStatusActivity with the row's order as a parcelable extra, which
		// is compared here by equals.
		layout.getChildAt(1).performClick();
		final Intent status = shadowOf(main).getNextStartedActivity();
		assertEquals(OrderStatusActivity.class.getName(), status.getComponent().getClassName());
		assertEquals(active, status.getParcelableExtra(OrderStatusActivity.EXTRA_ORDER));

		// an old order: its status offers the reorder, which comes back to the form
		layout.getChildAt(3).performClick();
		// The started intent is replayed into a real OrderStatusActivity so that its repeat button
		// can be pressed.
		final OrderStatusActivity statusActivity = Robolectric.buildActivity(OrderStatusActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final View repeat = statusActivity.findViewById(R.id.btn_repeat);
		assertEquals(View.VISIBLE, repeat.getVisibility());
		repeat.performClick();
		final Intent reorder = shadowOf(statusActivity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), reorder.getComponent().getClassName());
		// newIntent hands the reorder intent to the MainActivity that is already running, so the
		// same form is refilled.
		controller.newIntent(reorder);
		assertEquals("Station", ((TextView) main.findViewById(R.id.layout_places).findViewById(R.id.title)).getText().toString());

		layout.getChildAt(3).findViewById(R.id.btn_delete).performClick();
		// Lets delayed main-looper work run before the rows are counted again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The row and its separator both go: 7 - 2 = 5.
		assertEquals(5, layout.getChildCount());
		// Three orders were saved and one was deleted.
		assertEquals(2, DatabaseManager.getInstance().getOrders().size());
	}

	/** A swipe to the right over most of the row, as a finger makes it. */
	public static void swipe(ListView list, int position) {
		// Only visible rows are child views, so the adapter position is shifted by the first
		// visible one, and it must be on screen.
		final View row = list.getChildAt(position - list.getFirstVisiblePosition());
		final float y = row.getTop() + row.getHeight() / 2f;
		final float width = list.getWidth();
		final long time = SystemClock.uptimeMillis();
		// The touch goes down at x = 10, moves to 40% and then 80% of the list width 20 ms apart,
		// and lifts at 80%. On a 1000 px list the finger travels 790 px.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, width * 0.4f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_MOVE, width * 0.8f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, width * 0.8f, y, 0));
		// Gives the list's delayed work, such as a removal, a second to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletListSwipesAwayOldOrdersOnly() {
		final Order active = saveOrder("Khreshchatyk", true);
		final Order old = saveOrder("Airport", false);
		final MainTabletActivity main = Robolectric.buildActivity(MainTabletActivity.class).setup().get();
		// Lets the fragment load the saved orders into the list.
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) main.findViewById(R.id.fr_orders_list).findViewById(R.id.list);
		// two headers, then all orders of the city, newest first
		assertEquals(4, list.getCount());
		assertEquals(old, list.getItemAtPosition(2));
		assertEquals(active, list.getItemAtPosition(3));

		// Swiping the active order keeps all four items: it is not removed.
		swipe(list, 3);
		assertEquals(4, list.getCount());
		// The old order is removed from both the list and the database.
		swipe(list, 2);
		assertEquals(3, list.getCount());
		assertEquals(1, DatabaseManager.getInstance().getOrders().size());

		// After the removal the active order has moved up to position 2. Clicking it shows the
		// order in the centre frame's OrderStatusFragment.
		list.performItemClick(list.getChildAt(2), 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(active, ((OrderStatusFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.frame_center_fragment)).getOrder());
	}
}
