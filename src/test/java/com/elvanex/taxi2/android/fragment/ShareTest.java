/*
 * Drives the share entry of PreferencesActivity through the list dialog of ShareDialogFragment,
 * which is found by its "share_dialog" tag, and checks the intent that each item starts. The first
 * test expects six items in a fixed order. Each is started as ACTION_VIEW with a URI that begins
 * with mail, SMS or a web share address carrying the URL-encoded app address. The second test
 * registers the framework chooser and turns on activity checks, then expects the mail item to
 * start an ACTION_CHOOSER that wraps ACTION_SEND with the share text.
 */
package com.elvanex.taxi2.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import com.elvanex.taxi2.android.AppTestCase;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.activity.PreferencesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

/** Sharing the app: the share list of the preferences opens each target with the app's address. */
public class ShareTest extends AppTestCase {

	@Test
	public void eachShareTargetOpensItsIntent() throws Exception {
		final PreferencesActivity prefs = Robolectric.setupActivity(PreferencesActivity.class);
		// The share text is txt_share formatted with the app URL. The mail body and the SMS extra
		// carry it whole, while the web targets get only the encoded URL.
		final String text = prefs.getString(R.string.txt_share, prefs.getString(R.string.app_url));
		final String url = URLEncoder.encode(prefs.getString(R.string.app_url), "utf-8");
		// The order of this array is the order of the dialog's items.
		final String[] expected = {"mailto:?body=" + text, "sms:", "http://twitter.com/share?url=" + url,
				"http://www.facebook.com/sharer.php?s=100&p[url]=" + url, "http://m.vk.com/share.php?url=" + url,
				"http://www.odnoklassniki.ru/dk?st.cmd=addShare&st.s=1&st._surl=" + url};
		for (int i = 0; i < expected.length; i++) {
			// The dialog is opened afresh for every item.
			prefs.findViewById(R.id.pref_share_app).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			final ListView list = ((AlertDialog) ((ShareDialogFragment) prefs.getSupportFragmentManager()
					.findFragmentByTag("share_dialog")).getDialog()).getListView();
			assertEquals(expected.length, list.getCount());
			// No view is passed; the position and the id are both i.
			list.performItemClick(null, i, i);
			shadowOf(Looper.getMainLooper()).idle();
			final Intent intent = shadowOf(prefs).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			// Only the prefix is compared, so the targets may add more to the URI. On failure the
			// message is the actual data string.
			assertTrue(intent.getDataString(), intent.getDataString().startsWith(expected[i]));
			// Only the first two targets, mail and SMS, also carry the text as an extra:
			// EXTRA_TEXT for mail and "sms_body" for SMS.
			if (i < 2) {
				assertEquals(text, intent.getStringExtra(i == 0 ? Intent.EXTRA_TEXT : "sms_body"));
			}
		}
	}

	/** On a device with no mail app, the mail target sends the text through the system chooser. */
	@Test
	public void theMailTargetWithNoMailAppSendsTheTextThroughTheChooser() throws Exception {
		final PreferencesActivity prefs = Robolectric.setupActivity(PreferencesActivity.class);
		final ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		final IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The chooser is registered with a filter for ACTION_CHOOSER in the default category, so a
		// chooser intent resolves to it.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(chooser);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(chooser, filter);
		// With activity checks on, starting an intent that no registered activity takes fails,
		// which is what sends the mail item to the chooser.
		shadowOf(app()).checkActivities(true);
		prefs.findViewById(R.id.pref_share_app).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ((ShareDialogFragment) prefs.getSupportFragmentManager().findFragmentByTag("share_dialog"))
				.getDialog()).getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		final Intent intent = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT.
		final Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(prefs.getString(R.string.txt_share, prefs.getString(R.string.app_url)), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
