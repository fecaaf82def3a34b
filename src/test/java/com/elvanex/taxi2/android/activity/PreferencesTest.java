/*
 * Drives each kind of preference change and checks it on a freshly built PreferencesActivity, then
 * follows city and language changes back to MainActivity. Each dialog opens from a row tap and is
 * found by tag in the child fragment manager of the preferences fragment, after idling the main
 * looper so the transaction has committed. A language change can put a new fragment tagged "prefs"
 * in place of the layout's one, so every lookup goes through preferences(). The helpers open() and
 * text() also read views through that fragment, so they reach the one currently shown.
 */
package com.elvanex.taxi2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.api.model.City;
import com.elvanex.taxi2.android.api.model.Service;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.fragment.OrderHistoryTest;
import com.elvanex.taxi2.android.service.PhoneNumberCheckService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The preferences: each change is shown, kept after a restart and backed up; the language. */
public class PreferencesTest extends AppTestCase {

	/**
	 * Runs every task due on the main looper; dialogs and replaced fragments exist only after
	 * this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment preferences(Activity activity) {
		// the one of the layout, or the one put in its place when the language changed
		final Fragment replaced = ((PreferencesActivity) activity).getSupportFragmentManager().findFragmentByTag("prefs");
		return replaced != null ? replaced : ((PreferencesActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fr_preferences);
	}

	/** Taps the row and returns the dialog it opened in the preferences' own fragment manager. */
	private static DialogFragment open(Activity activity, int rowId, String tag) {
		// The row is looked up in the fragment's own view, so after a language change the row of
		// the current fragment is tapped, not one in the view left below it.
		preferences(activity).getView().findViewById(rowId).performClick();
		idle();
		// Null when the tap opened no dialog with that tag; the cast lets null through.
		return (DialogFragment) preferences(activity).getChildFragmentManager().findFragmentByTag(tag);
	}

	private static String text(Activity activity, int id) {
		// the view of the preferences shown: a replaced one leaves its view under the new one
		final View root = activity instanceof PreferencesActivity ? preferences(activity).getView() : activity.getWindow().getDecorView();
		// The id must name a TextView, or the cast throws.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void changesAreShownKeptAfterARestartAndBackedUp() {
		// Reassigned near the end to a second instance, which has to show every change made here.
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

		// the default time
		final View timeRow = prefs.findViewById(R.id.pref_time);
		assertEquals(View.VISIBLE, timeRow.getVisibility());
		timeRow.performClick();
		idle();
		// Position 2 of the time list is chosen; after the restart the time title must read the
		// third entry of time_titles.
		final DialogFragment time = (DialogFragment) preferences(prefs).getChildFragmentManager().findFragmentByTag("time_dialog");
		((AlertDialog) time.getDialog()).getListView().performItemClick(null, 2, 2);
		idle();

		// the favourite services, checked in ServicesActivity
		prefs.findViewById(R.id.pref_services).performClick();
		final Intent servicesIntent = shadowOf(prefs).getNextStartedActivity();
		final ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class, servicesIntent).setup().get();
		final ListView list = (ListView) services.findViewById(R.id.list);
		// Every row is cast to Service, so the list must hold no other kind of row; only the
		// baggage row is clicked, once.
		for (int i = 0; i < list.getCount(); i++) {
			if (((Service) list.getItemAtPosition(i)).getTitleResId() == R.string.service_baggage) {
				list.performItemClick(null, i, i);
			}
		}
		services.findViewById(R.id.btn_ok).performClick();
		// The services screen's result goes back to prefs by hand with the intent that started it.
		shadowOf(prefs).receiveResult(servicesIntent, Activity.RESULT_OK, shadowOf(services).getResultIntent());

		// the phone number, which then gets checked by SMS
		final DialogFragment phone = open(prefs, R.id.edit_phone, "phone_dialog");
		// Each keypad digit button carries its digit as its tag, which findViewWithTag uses to
		// press the ten digits in order.
		for (char digit : "0501234567".toCharArray()) {
			phone.getView().findViewWithTag(String.valueOf(digit)).performClick();
		}
		phone.getView().findViewById(R.id.btn_order).performClick();
		idle();
		// Sending the number schedules an alarm whose pending intent targets
		// PhoneNumberCheckService, and the PIN dialog opens in the same fragment manager.
		assertEquals(PhoneNumberCheckService.class.getName(), shadowOf(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		assertNotNull(preferences(prefs).getChildFragmentManager().findFragmentByTag("pin_dialog"));

		// check location on start, on by default
		prefs.findViewById(R.id.pref_autogeo).performClick();

		// the version history, and the rating on the store's page
		assertNotNull(open(prefs, R.id.pref_version_history, "version_history").getDialog());
		// The rating row starts a view of the store page; only its data string is compared.
		prefs.findViewById(R.id.pref_rate_app).performClick();
		assertEquals("http://play.google.com/store/apps/details?id=com.elvanex.taxi2.android",
				shadowOf(prefs).getNextStartedActivity().getDataString());

		// After leaving by back, the BackupManager shadow must report changed data.
		prefs.onBackPressed();
		assertTrue(shadowOf(new BackupManager(app())).isDataChanged());

		prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(prefs.getResources().getStringArray(R.array.time_titles)[2], text(prefs, R.id.title_time));
		assertEquals(prefs.getString(R.string.service_baggage), text(prefs, R.id.title_services));
		assertEquals(prefs.getString(R.string.phone_code) + "0501234567", text(prefs, R.id.edit_phone));
		// The location check starts on, so the single tap above leaves it off, shown here and in
		// the app's setting.
		assertEquals(prefs.getString(R.string.state_off), text(prefs, R.id.state_autogeo));
		assertFalse(app().shouldCheckLocationOnStart());
	}

	@Test
	public void cityAndLanguageChangeTheMainScreen() {
		// With a saved order the orders layout is visible; after the city and language change the
		// restarted screen hides it.
		OrderHistoryTest.saveOrder("Khreshchatyk", false);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_orders).getVisibility());
		main.findViewById(R.id.settings).performClick();
		final Intent prefsIntent = shadowOf(main).getNextStartedActivity();
		final PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, prefsIntent).setup().get();
		// The preferences start in Russian, so titles are compared in Russian until the language
		// changes.
		assertEquals("Язык: Русский", text(prefs, R.id.title_language));

		// the city: picked in its list, applied when the dialog closes; its database follows
		final DialogFragment city = open(prefs, R.id.pref_city, "city_dialog");
		((ListView) city.getDialog().findViewById(R.id.list)).performItemClick(null, 1, 1);
		// The city picked in the list applies only once the dialog closes, and cancel closes it;
		// idle then lets the change reach the title and the database.
		city.getDialog().cancel();
		idle();
		assertEquals(City.ODESSA, DatabaseManager.getInstance().getCity());
		assertEquals("Город: Одесса", text(prefs, R.id.title_city));

		// each language choice redraws the preferences in it
		final String[] titles = {"Мова: Українська", "Language: English"};
		// A new dialog is opened each round, since every choice redraws the preferences; position
		// 0 gives Ukrainian, position 1 English.
		for (int i = 0; i < titles.length; i++) {
			final AlertDialog language = (AlertDialog) open(prefs, R.id.pref_language, "lang_dialog").getDialog();
			language.getListView().performItemClick(null, i, i);
			idle();
			assertEquals(titles[i], text(prefs, R.id.title_language));
		}

		// back on the main screen, the app starts again in English, in Odessa
		prefs.onBackPressed();
		// The result is delivered as canceled with no data, yet the main screen finishes and
		// starts itself again.
		shadowOf(main).receiveResult(prefsIntent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		final MainActivity restarted = Robolectric.buildActivity(MainActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The restarted main screen shows its order title in English.
		assertEquals("Order", text(restarted, R.id.btn_order_title));
		assertEquals(View.GONE, restarted.findViewById(R.id.layout_orders).getVisibility());
	}
}
