package com.elvanex.taxi2.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.activity.MainActivity;
import com.elvanex.taxi2.android.activity.MainTabletActivity;
import com.elvanex.taxi2.android.activity.PlaceSelectActivity;
import com.elvanex.taxi2.android.activity.SplashActivity;
import com.elvanex.taxi2.android.api.model.Place;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import kankan.wheel.widget.WheelView;

/** The order form as the start opens it, with the user's steps on it (the servers of stubs/ up). */
public abstract class OrderFormCase extends AppTestCase {

	protected ActivityController<? extends MainActivity> controller;
	protected MainActivity main;
	protected OrderFragment form;

	/** Splash, then the main screen it opens. */
	protected void launch() throws ClassNotFoundException {
		// The splash decides between the phone and tablet main screens. The class named in its
		// next intent is built, and asSubclass makes it a MainActivity.
		final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		final Intent next = shadowOf(splash).getNextStartedActivity();
		shadowOf(app()).clearStartedServices(); // the geo data sync is not run here
		controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(MainActivity.class), next).setup();
		main = controller.get();
		form = (OrderFragment) main.getSupportFragmentManager().findFragmentById(R.id.fr_order);
	}

	protected static void idle() {
		// Runs the tasks posted to the main looper, such as loader results and dialog callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (at most 20 s) until the cost loader has answered: its progress is gone again. */
	protected void waitCost() throws InterruptedException {
		final View progress = main.findViewById(R.id.btn_order_progress);
		idle();
		// At most 400 × 50 ms = 20 s. The looper is idled on each pass because the cost answer
		// arrives off the main thread and is delivered through it.
		for (int i = 0; i < 400 && progress.getVisibility() != View.GONE; i++) {
			Thread.sleep(50);
			idle();
		}
		// Fails if the progress is still shown after 20 s.
		assertEquals(View.GONE, progress.getVisibility());
	}

	/** A house as the place search gives it (street name as the server knows it). */
	protected static Place house(String street, String number, float lat, float lng) {
		final Place place = new Place(lat, lng, null, street, street, false);
		place.setNumber(number);
		return place;
	}

	/** The row of the place at index, or the empty row after the places. */
	protected View row(int index) {
		final ViewGroup rows = (ViewGroup) main.findViewById(R.id.layout_places);
		for (int i = 0; i < rows.getChildCount(); i++) {
			final Object tag = rows.getChildAt(i).getTag();
			// The empty row is tagged with its Integer index. Place rows are tagged with the Place
			// and matched by its index in the order.
			if (Integer.valueOf(index).equals(tag)
					|| (tag instanceof Place && form.getOrder().getPlaces().indexOf(tag) == index)) {
				return rows.getChildAt(i);
			}
		}
		// Callers chain on the result, so an index without a row ends in a NullPointerException.
		return null;
	}

	/** Taps the row at index and answers with place: from the place search screen, or on a tablet its list. */
	protected void pick(int index, Place place) throws InterruptedException {
		row(index).findViewById(R.id.btn_place).performClick();
		idle();
		// On a tablet the place goes straight to the activity; no place search screen is started.
		if (main instanceof MainTabletActivity) {
			((MainTabletActivity) main).onPlaceSelected(place);
			waitCost();
			return;
		}
		final Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaceSelectActivity.class.getName(), request.getComponent().getClassName());
		// The index is echoed from the request so the result fills the row that asked. It is -1 if
		// the request carried none.
		final Intent result = new Intent().putExtra("index", request.getIntExtra("index", -1))
				.putExtra("place", (Parcelable) place);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		waitCost();
	}

	/** The cost of the order form, without the currency. */
	protected int cost() {
		// Expects "number currency"; parseInt throws if the part before the first space is not an
		// integer.
		return Integer.parseInt(form.getOrder().getCost().split(" ")[0]);
	}

	protected String price(int cost) {
		return main.getString(R.string.format_price, String.valueOf(cost));
	}

	protected String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	protected String buttonText() {
		return text(R.id.btn_order_title);
	}

	/** The form's dialog of that tag, after a tap on the view that opens it. */
	protected DialogFragment open(int viewId, String tag) {
		main.findViewById(viewId).performClick();
		idle();
		return dialog(tag);
	}

	protected DialogFragment dialog(String tag) {
		return (DialogFragment) form.getChildFragmentManager().findFragmentByTag(tag);
	}

	protected static WheelView wheel(DialogFragment dialog, int id) {
		return (WheelView) dialog.getDialog().findViewById(id);
	}

	protected static String shown(WheelView wheel) {
		// Reads the text of the wheel's first child view, trimmed of padding spaces.
		return ((TextView) wheel.getChildAt(0)).getText().toString().trim();
	}

	/** Closes the dialog with a touch outside it, which applies a wheel dialog's value. */
	protected static void touchOutside(DialogFragment dialog) {
		final long now = android.os.SystemClock.uptimeMillis();
		// (-50, -50) lies outside the dialog window. DOWN followed by UP at the same time counts
		// as a touch outside.
		dialog.getDialog().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -50, -50, 0));
		dialog.getDialog().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -50, -50, 0));
		idle();
	}

	/** Closes the dialog with the back key, which applies a wheel dialog's value. */
	protected static void back(DialogFragment dialog) {
		dialog.getDialog().onBackPressed();
		idle();
	}
}
