/*
 * Drives the order form through OrderFormCase. launch opens the splash and then the main screen,
 * pick answers a place row, waitCost waits for the cost loader, and dialogs are set on their
 * wheels and closed by back or by an outside touch. The main test sets each field in turn and
 * checks the button text and cost after every step. With the stub servers, one place costs 40 and
 * each of the three tablet services adds 20. Other tests cover the tablet services dialog, shifted
 * clocks for today and tomorrow, the default delay, the extra-cost wheel and minimum cost,
 * services lists, entrances above 10, the phone dialog after recreation, premium exclusions and
 * the comment.
 */
package com.elvanex.taxi2.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.activity.PreferencesActivity;
import com.elvanex.taxi2.android.activity.ServicesActivity;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

/** The order form: places, services, time, extra cost, comment, entrance and phone, with the cost. */
public class OrderFormTest extends OrderFormCase {

	/**
	 * Two houses on one street and one on another avenue; the route to POBEDY_1 is expected to
	 * cost more than the shorter one to KRESHCHATYK_36.
	 */
	private static final Place KRESHCHATYK_1 = house("ул. Крещатик", "1", 50.4536f, 30.5263f);
	private static final Place KRESHCHATYK_36 = house("ул. Крещатик", "36", 50.4458f, 30.5208f);
	private static final Place POBEDY_1 = house("просп. Победы", "1", 50.4505f, 30.489f);

	/** Taps the services of these titles in a services list. */
	private static void tap(ListView list, int... titles) {
		// Each title is checked against every row, and a title with no row is skipped without a
		// failure.
		for (int title : titles) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (((Service) list.getItemAtPosition(i)).getTitleResId() == title) {
					// Idling after each click lets the list apply the change before the next row
					// is compared.
					shadowOf(list).performItemClick(i);
					idle();
				}
			}
		}
	}

	@Test
	public void theFormTakesEachFieldAndShowsTheCostOfTheApi() throws Exception {
		launch();
		// Ordering stays disabled until a place is set.
		assertFalse(main.findViewById(R.id.btn_order).isEnabled());
		// With one place the button uses the city format, at the base price of 40.
		pick(0, KRESHCHATYK_1);
		assertEquals(main.getString(R.string.btn_order_city_format, price(40)), buttonText());
		pick(1, POBEDY_1);
		final int far = cost();
		assertEquals(main.getString(R.string.btn_order_format, price(far)), buttonText());
		// Replacing the second place with a nearer house must give a cost between the base and the
		// far route.
		pick(1, KRESHCHATYK_36);
		final int near = cost();
		assertTrue(40 < near && near < far);

		// The services screen is built from the intent the form started, and its result is handed
		// back as an activity result.
		main.findViewById(R.id.pref_services).performClick();
		final Intent request = shadowOf(main).getNextStartedActivity();
		final ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class, request).setup().get();
		tap((ListView) services.findViewById(R.id.list), R.string.service_greet);
		services.findViewById(R.id.btn_ok).performClick();
		assertTrue(services.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(services).getResultCode(), shadowOf(services).getResultIntent());
		waitCost();
		assertEquals(main.getString(R.string.service_greet), text(R.id.title_services));
		// With the greeting checked the cost is expected to rise by 20 + 10 over the near route.
		assertEquals(near + 20 + 10, cost());

		// The trailing space typed in the comment is expected to be trimmed in both the title and
		// the order.
		DialogFragment dialog = open(R.id.pref_comment, "comment_dialog");
		((TextView) dialog.getDialog().findViewById(R.id.edit_comment)).setText("Звонить ");
		dialog.getDialog().findViewById(R.id.btn_ok).performClick();
		idle();
		assertEquals("Звонить", text(R.id.title_comment));
		assertEquals("Звонить", form.getOrder().getComment());

		((View) main.findViewById(R.id.title_entrance).getParent()).performClick();
		// The entrance row is opened through the title's parent view, item 2 is chosen, and back
		// applies it.
		idle();
		dialog = dialog("entrance_dialog");
		wheel(dialog, R.id.wheel).setCurrentItem(2);
		back(dialog);
		assertEquals(main.getString(R.string.title_entrance, "2"), text(R.id.title_entrance));

		dialog = open(R.id.pref_time, "time_dialog");
		// The hour moves one ahead and wraps with % 24, so 23 becomes 0 and the title ends with
		// "00:mm"; the minute is kept.
		final int hour = (wheel(dialog, R.id.wheel_hour).getCurrentItem() + 1) % 24;
		final int minute = wheel(dialog, R.id.wheel_minute).getCurrentItem();
		wheel(dialog, R.id.wheel_hour).setCurrentItem(hour);
		touchOutside(dialog);
		waitCost();
		assertTrue(text(R.id.title_time).endsWith(String.format("%02d:%02d", hour, minute)));

		dialog = open(R.id.pref_add_cost, "add_cost_dialog");
		final WheelView wheel = wheel(dialog, R.id.wheel);
		// Moving five items from where the wheel opens is expected to give an extra of 5 in the
		// title and in the cost.
		wheel.setCurrentItem(wheel.getCurrentItem() + 5);
		back(dialog);
		waitCost();
		assertEquals(main.getString(R.string.title_add_cost_format, 5), text(R.id.title_add_cost));
		assertEquals(near + 20 + 10 + 5, cost());

		row(1).findViewById(R.id.btn_delete).performClick();
		// Runs the main looper's tasks due within the next second, so that work the delete posts
		// ahead is done before the cost is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitCost();
		assertEquals(1, form.getOrder().getPlaces().size());
		// Back to one place, the city format shows the base price plus the greeting and the extra:
		// 40 + 20 + 10 + 5 = 75.
		assertEquals(main.getString(R.string.btn_order_city_format, price(40 + 20 + 10 + 5)), buttonText());

		// No phone is saved in this test, so ordering is expected to ask for it.
		main.findViewById(R.id.btn_order).performClick();
		idle();
		assertNotNull(dialog("phone_dialog"));
	}

	/** Each service's tag is a flag of the cost request, and some add their price to the extra. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void servicePricesAndTagsOnTheTabletDialog() throws Exception {
		launch();
		pick(0, KRESHCHATYK_1);
		main.findViewById(R.id.pref_services).performClick();
		idle();
		// On a tablet the services open as a dialog in the activity's fragment manager, with one
		// service fewer listed than the app knows.
		final DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_services");
		final ListView list = (ListView) dialog.getDialog().findViewById(R.id.list);
		assertEquals(app().getAllServices().size() - 1, list.getCount());
		// premium and wagon exclude each other; driver +100 and cheque +1 go to the extra
		tap(list, R.string.service_premium, R.string.service_wagon, R.string.service_driver, R.string.service_cheque);
		back(dialog);
		waitCost();
		final HashSet<String> tags = new HashSet<String>();
		for (Service service : form.getOrder().getServices()) {
			tags.add(service.getTag());
		}
		// Premium is dropped once wagon is tapped, so three tags remain.
		assertEquals(new HashSet<String>(Arrays.asList("wagon", "driver", "check_out")), tags);
		// The extra is 101 from driver and cheque alone; the title then shows no number, and the
		// cost is 40 + 60 + 101 = 201.
		assertEquals(101, form.getOrder().getAdditionalCost());
		assertEquals(main.getString(R.string.title_add_cost), text(R.id.title_add_cost));
		assertEquals(40 + 3 * 20 + 101, cost());
	}

	/**
	 * A picked hour before the current one is tomorrow's; the default delay of the preferences
	 * (TimeDelayDialogFragment) sets a new order's time.
	 */
	@Test
	public void timeRules() throws Exception {
		// The default zone is changed for the test and restored in finally, so later tests keep
		// the real clock zone.
		final TimeZone zone = TimeZone.getDefault();
		// a local clock at 12 o'clock, so that an earlier and a later hour exist today
		final int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// For example, utcHour 3 gives "GMT+9" and utcHour 20 gives "GMT-8"; each value from -11
		// to +12 is a valid GMT offset.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
		try {
			launch();
			pick(0, KRESHCHATYK_1);
			// Each row holds hour, minute and days ahead: 11:30 lies before the local 12 o'clock
			// and so is tomorrow, while 13:05 is today.
			final int[][] picks = {{11, 30, 1}, {13, 5, 0}};
			for (int[] pick : picks) {
				final DialogFragment dialog = open(R.id.pref_time, "time_dialog");
				wheel(dialog, R.id.wheel_hour).setCurrentItem(pick[0]);
				wheel(dialog, R.id.wheel_minute).setCurrentItem(pick[1]);
				touchOutside(dialog);
				waitCost();
				final String time = String.format("%02d:%02d", pick[0], pick[1]);
				assertEquals(pick[2] == 1 ? main.getString(R.string.format_tomorrow, time) : time, text(R.id.title_time));
				final Calendar day = Calendar.getInstance();
				day.add(Calendar.DAY_OF_MONTH, pick[2]);
				final Calendar picked = Calendar.getInstance();
				picked.setTime(form.getOrder().getDateTime());
				assertEquals(day.get(Calendar.DAY_OF_MONTH), picked.get(Calendar.DAY_OF_MONTH));
			}

			main.findViewById(R.id.settings).performClick();
			final Intent request = shadowOf(main).getNextStartedActivity();
			// The main screen is paused as it would be while the preferences screen is in front.
			controller.pause();
			final PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, request)
					.setup().get();
			preferences.findViewById(R.id.pref_time).performClick();
			idle();
			final DialogFragment delays = (DialogFragment) preferences.getSupportFragmentManager()
					.findFragmentById(R.id.fr_preferences).getChildFragmentManager().findFragmentByTag("time_dialog");
			// Item 3 of the delay list is chosen, and the preferences title is expected to show
			// the matching entry of time_titles.
			shadowOf(((android.app.AlertDialog) delays.getDialog()).getListView()).performItemClick(3);
			idle();
			assertEquals(main.getResources().getStringArray(R.array.time_titles)[3], ((TextView) preferences
					.findViewById(R.id.fr_preferences).findViewById(R.id.title_time)).getText().toString());
			preferences.onBackPressed();
			shadowOf(main).receiveResult(request, shadowOf(preferences).getResultCode(), null);
			// The expected time, now plus 30 minutes, is formatted before and after the resume, so
			// crossing a minute boundary still passes.
			final SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			final String before = format.format(new Date(System.currentTimeMillis() + 30 * 60000));
			controller.resume();
			final String after = format.format(new Date(System.currentTimeMillis() + 30 * 60000));
			assertTrue(text(R.id.title_time).equals(before) || text(R.id.title_time).equals(after));

			launch();
			// A fresh launch takes the same delay: the order time is more than 29 and at most 30
			// minutes ahead.
			final long ahead = form.getOrder().getDateTime().getTime() - System.currentTimeMillis();
			assertTrue(ahead > 29 * 60000 && ahead <= 30 * 60000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * The extra-cost wheel names its tiers and starts at -10, at the extra already added less 10,
	 * or at 0 with premium; an order under the minimum cost with an extra is refused by a toast.
	 */
	@Test
	public void theCostWheelAndTheMinimumCost() throws Exception {
		launch();
		pick(0, KRESHCHATYK_1);
		DialogFragment dialog = open(R.id.pref_add_cost, "add_cost_dialog");
		WheelView wheel = wheel(dialog, R.id.wheel);
		// the lowest value of each tier
		final int[] values = {-10, -5, 0, 6, 11, 21, 31};
		final int[] tiers = {R.string.cost_student, R.string.cost_econom, R.string.cost_tips, R.string.cost_fast,
				R.string.cost_fast2x, R.string.cost_urgent, R.string.cost_urgent2x};
		for (int i = 0; i < values.length; i++) {
			// Wheel item index is value + 10 here, so item 0 is -10 and item 41 is 31.
			wheel.setCurrentItem(values[i] + 10);
			assertEquals(main.getString(R.string.format_price_active, String.valueOf(values[i]),
					main.getString(tiers[i])), shown(wheel));
		}
		// Item 15 means +5, so the cost is expected to be 40 + 5 = 45.
		wheel.setCurrentItem(15);
		back(dialog);
		waitCost();
		assertEquals(45, cost());
		dialog = open(R.id.pref_add_cost, "add_cost_dialog");
		wheel = wheel(dialog, R.id.wheel);
		// Reopened after an extra of 5, item 0 now shows -5: the wheel starts at the extra less
		// 10.
		wheel.setCurrentItem(0);
		assertEquals(main.getString(R.string.format_price_active, "-5", main.getString(R.string.cost_econom)), shown(wheel));
		// Item 5 is 0 on this wheel, and the title goes back to its plain text.
		wheel.setCurrentItem(5);
		back(dialog);
		waitCost();
		assertEquals(main.getString(R.string.title_add_cost), text(R.id.title_add_cost));

		final ArrayList<Service> premium = new ArrayList<Service>();
		for (Service service : app().getAllServices()) {
			if (service.getTitleResId() == R.string.service_premium) {
				premium.add(service);
			}
		}
		form.updateServices(premium);
		waitCost();
		dialog = open(R.id.pref_add_cost, "add_cost_dialog");
		wheel = wheel(dialog, R.id.wheel);
		// With premium the wheel starts at 0, so one item lower stays at item 0 and still shows a
		// price of 0.
		wheel.setCurrentItem(wheel.getCurrentItem() - 1);
		assertEquals(0, wheel.getCurrentItem());
		assertTrue(shown(wheel).startsWith(price(0)));
		back(dialog);

		form.updateServices(new ArrayList<Service>());
		waitCost();
		dialog = open(R.id.pref_add_cost, "add_cost_dialog");
		// Without services, item 0 is -10 again, which gives a cost of 30, below the minimum.
		wheel(dialog, R.id.wheel).setCurrentItem(0);
		back(dialog);
		waitCost();
		assertEquals(30, cost());
		// A saved phone and an sms record with result 1 let the order tap go past the phone step
		// to the minimum cost check, which names 40.
		app().savePhoneNumber("0501234567");
		app().getSharedPreferences("sms", Context.MODE_PRIVATE).edit()
				.putString("phonenumber", "0501234567").putInt("result", 1).commit();
		main.findViewById(R.id.btn_order).performClick();
		idle();
		assertEquals(main.getString(R.string.toast_min_cost, 40), ShadowToast.getTextOfLatestToast());
	}

	/** Checks set on the services list, or a tap on a service, redraw the rows and keep them counted. */
	@Test
	public void theServicesListKeepsItsRowsWhenChecksChange() {
		// The services screen opens without an order intent, and neither setChecked nor a row tap
		// may change the number of rows.
		final ServicesActivity services = Robolectric.setupActivity(ServicesActivity.class);
		final ListView list = (ListView) services.findViewById(R.id.list);
		final int rows = list.getAdapter().getCount();
		((ServicesListFragment) services.getSupportFragmentManager().findFragmentById(android.R.id.content))
				.setChecked(new ArrayList<Service>(Arrays.asList((Service) list.getItemAtPosition(0))));
		assertEquals(rows, list.getCount());
		shadowOf(list).performItemClick(1);
		assertEquals(rows, list.getCount());
	}

	private ArrayList<Service> only(int title) {
		final ArrayList<Service> result = new ArrayList<Service>();
		for (Service service : app().getAllServices()) {
			if (service.getTitleResId() == title) {
				result.add(service);
			}
		}
		return result;
	}

	@Test
	public void anEntranceAbove10StaysWhenItsDialogIsClosedUnchanged() throws Exception {
		launch();
		pick(0, KRESHCHATYK_1);
		// A value of -1 opens the dialog and closes it without touching the wheel, so the 15 set
		// first is expected to stay.
		for (int item : new int[] {15, -1}) {
			((View) main.findViewById(R.id.title_entrance).getParent()).performClick();
			idle();
			final DialogFragment dialog = dialog("entrance_dialog");
			if (item >= 0) {
				wheel(dialog, R.id.wheel).setCurrentItem(item);
			}
			back(dialog);
		}
		assertEquals(main.getString(R.string.title_entrance, "15"), text(R.id.title_entrance));
	}

	@Test
	public void thePhoneDialogOfAnOrderKeepsItsOrderButtonWhenMadeAgain() throws Exception {
		launch();
		pick(0, KRESHCHATYK_1);
		main.findViewById(R.id.btn_order).performClick();
		idle();
		// Recreating replaces the activity and its fragments, so main and form are fetched again
		// before the phone dialog is looked up.
		controller.recreate();
		main = controller.get();
		form = (OrderFragment) main.getSupportFragmentManager().findFragmentById(R.id.fr_order);
		assertEquals(main.getString(R.string.btn_order),
				((TextView) dialog("phone_dialog").getDialog().findViewById(R.id.btn_order)).getText().toString());
	}

	@Test
	public void servicesThatAPremiumOfTheOrderExcludesCannotBeChecked() throws Exception {
		launch();
		form.updateServices(only(R.string.service_premium));
		main.findViewById(R.id.pref_services).performClick();
		final Intent request = shadowOf(main).getNextStartedActivity();
		final ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class, request).setup().get();
		// The result intent already holds the checks without OK; driver is expected to be refused
		// under premium while cheque is kept.
		tap((ListView) services.findViewById(R.id.list), R.string.service_driver, R.string.service_cheque);
		final ArrayList<Service> checked = shadowOf(services).getResultIntent().getParcelableArrayListExtra("services");
		final HashSet<Integer> titles = new HashSet<Integer>();
		for (Service service : checked) {
			titles.add(service.getTitleResId());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(R.string.service_premium, R.string.service_cheque)), titles);
	}

	@Test
	public void aCommentTypedWithTheDriverOptionIsKept() throws Exception {
		launch();
		// With the driver option on, the saved comment is expected to end with ", Драйвер" after
		// the typed text.
		form.updateCheckDriver(true);
		final DialogFragment dialog = open(R.id.pref_comment, "comment_dialog");
		((TextView) dialog.getDialog().findViewById(R.id.edit_comment)).setText("Звонить");
		dialog.getDialog().findViewById(R.id.btn_ok).performClick();
		idle();
		assertEquals("Звонить, Драйвер", form.getOrder().getComment());
	}

	/** A screen that takes the edited comment itself. */
	public static class CommentScreen extends FragmentActivity implements EditCommentDialogFragment.OnCommentEditedListener {
		/**
		 * Set only by onCommentEdited, so it stays null until the dialog reports.
		 */
		String comment;

		@Override
		public void onCommentEdited(String msg) {
			comment = msg;
		}
	}

	@Test
	public void theCommentDialogHandsItsTextToTheScreenThatTakesIt() {
		final CommentScreen screen = Robolectric.setupActivity(CommentScreen.class);
		EditCommentDialogFragment.newInstance("").show(screen.getSupportFragmentManager(), "comment_dialog");
		idle();
		final DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("comment_dialog");
		((TextView) dialog.getDialog().findViewById(R.id.edit_comment)).setText("Звонить");
		// No idle follows the click, so the text must reach the screen during the click itself.
		dialog.getDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals("Звонить", screen.comment);
	}
}
