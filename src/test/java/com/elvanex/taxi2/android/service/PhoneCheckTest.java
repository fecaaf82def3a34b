/*
 * Exercises the phone-number check service under Robolectric. A check is requested, the earliest
 * scheduled alarm is fired, and the service intent it starts is run until the service stops
 * itself. The tests recover the PIN from the texts the local SMS endpoint recorded for the number.
 * They confirm it through the PIN dialog, a direct checkPin call or a built SMS_RECEIVED
 * broadcast. Gateway replies are replaced by pointing the JVM's HTTP proxy properties at an
 * in-process HttpServer that answers every request with one fixed body. Each test asserts the
 * isPhoneWait/Ready/Failed/Checked states and the text of notification 101.
 */
package com.elvanex.taxi2.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.fragment.OrderFormCase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Random;
import java.util.Scanner;

/** The phone check: an SMS with a PIN through the gateway stand-in, confirmed by the dialog or the SMS. */
public class PhoneCheckTest extends OrderFormCase {

	/**
	 * Gives ten characters: "067" and a seven-digit value. nextInt(9000000) yields 0 to 8999999,
	 * so the suffix runs from 1000000 to 9999999 and numbers rarely repeat between tests.
	 */
	private static String newNumber() {
		return "067" + (1000000 + new Random().nextInt(9000000));
	}

	/**
	 * Robolectric's view of the app's AlarmManager, listing the alarms the service has scheduled.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Runs the service as the next alarm starts it; waits for it (10 s at most). Returns its action. */
	private String runNextAlarm() throws Exception {
		// getNextScheduledAlarm removes the earliest alarm, so the next call reaches the one after
		// it. Sending its PendingIntent only records a started service, which
		// getNextStartedService then takes off the queue.
		alarms().getNextScheduledAlarm().operation.send();
		final Intent intent = shadowOf(app()).getNextStartedService();
		run(intent);
		return intent.getAction();
	}

	private String nextAlarm() {
		// Uses peek, so the alarm stays scheduled for a later runNextAlarm; the action comes from
		// the intent saved in its PendingIntent.
		return shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getAction();
	}

	private void run(Intent intent) throws InterruptedException {
		// Builds the service with the intent, then runs onCreate and onStartCommand with flags 0
		// and start id 1.
		final PhoneNumberCheckService service = Robolectric.buildService(PhoneNumberCheckService.class, intent)
				.create().startCommand(0, 1).get();
		// Polls every 50 ms, at most 200 times (10 s), for stopSelf; if the service never stops,
		// the loop just ends and the asserts decide.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		// Runs what the service posted to the main looper, such as toasts, before the test
		// asserts.
		idle();
	}

	private String notificationText() {
		final Notification notification = shadowOf((NotificationManager) app()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
		// Each call sees only the latest notification posted under id 101, whatever step of the
		// check posted it.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The texts the gateway stand-in sent to number. */
	private static JSONArray sent(String number) throws Exception {
		// The query string carries the number as given; the body is the JSON list of texts sent to
		// it, each with a "text" field.
		final Scanner in = new Scanner(new URL("http://127.0.0.1:8089/sms/messages?phone=" + number).openStream(), "UTF-8");
		try {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body; an empty body makes next() throw NoSuchElementException.
			return new JSONArray(in.useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	/** An SMS_RECEIVED broadcast of text: one GSM SMS-DELIVER pdu, UCS-2 body. */
	private static Intent smsReceived(String text) throws Exception {
		// UTF-16BE gives two bytes per character for the UCS-2 body. The single length byte at the
		// end of the header limits the body to 255 bytes, so at most 127 such characters.
		final byte[] body = text.getBytes("UTF-16BE");
		final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] {0, 4, 12, (byte) 0x91, (byte) 0x83, 0x60, 0x21, 0x43, 0x65, (byte) 0x87, // from +380612345678
				0, 8, 0x62, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) body.length});
		pdu.write(body);
		// Receivers of this action read the raw pdus from the "pdus" extra as an Object array, one
		// byte array per part.
		return new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu.toByteArray()});
	}

	/** Runs intent with the gateway's requests going through a proxy that gives reply. */
	private void runThroughGateway(Intent intent, String reply) throws Exception {
		final byte[] body = reply.getBytes("UTF-8");
		// Port 0 lets the OS pick a free port, read back below for the proxy setting.
		final HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The "/" context matches every path, so any request, whatever URL it names, gets the same
		// 200 reply.
		gateway.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		gateway.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.getAddress().getPort()));
		// The JVM's default nonProxyHosts exempts localhost addresses; clearing it sends local
		// requests through the proxy as well.
		System.setProperty("http.nonProxyHosts", "");
		try {
			run(intent);
		} finally {
			// These properties are JVM-wide; clearing them and stopping the server lets later
			// requests, including sent(), go direct again.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
			gateway.stop(0);
		}
	}

	/** Asks the stand-in gateway to send the PIN to a new number; returns the number, now waiting. */
	private String sendPin() throws Exception {
		final String number = newNumber();
		// Schedules an alarm; running it performs the start action that sends the PIN.
		PhoneNumberCheckService.requestPhoneNumberCheck(app(), number);
		runNextAlarm();
		assertTrue(PhoneNumberCheckService.isPhoneWait(app(), number));
		return number;
	}

	private void enterPin(String pin) {
		final DialogFragment dialog = dialog("pin_dialog");
		((TextView) dialog.getView().findViewById(R.id.edit_pin)).setText(pin);
		// Tapping OK checks the typed PIN; idle lets the toast and any dismissal happen before the
		// caller asserts.
		dialog.getView().findViewById(R.id.btn_ok).performClick();
		idle();
	}

	@Test
	public void aNewNumberIsConfirmedByThePinOfItsSms() throws Exception {
		// Opens the order form and picks a house as the first place, so the order button shows the
		// phone dialog.
		launch();
		pick(0, house("ул. Крещатик", "1", 50.4536f, 30.5263f));
		main.findViewById(R.id.btn_order).performClick();
		idle();
		final DialogFragment phone = dialog("phone_dialog");
		final String number = newNumber();
		// Taps the key tagged with each of the first nine of the ten characters.
		for (char digit : number.substring(0, 9).toCharArray()) {
			phone.getView().findViewWithTag(String.valueOf(digit)).performClick();
		}
		phone.getView().findViewById(R.id.btn_order).performClick();
		idle();
		// Ordering with nine digits stores no number.
		assertEquals("", app().getPhoneNumber());
		// The tenth digit completes it; ordering now stores it and opens the PIN dialog.
		phone.getView().findViewWithTag(number.substring(9)).performClick();
		phone.getView().findViewById(R.id.btn_order).performClick();
		idle();
		assertEquals(number, app().getPhoneNumber());
		assertNotNull(dialog("pin_dialog"));

		// The first alarm is the start action; after it the number is waiting.
		assertEquals(PhoneNumberCheckService.ACTION_CHECK_START, runNextAlarm());
		assertTrue(PhoneNumberCheckService.isPhoneWait(main, number));
		// the status is asked again until the gateway reports the SMS delivered
		for (int i = 0; i < 40 && nextAlarm().equals(PhoneNumberCheckService.ACTION_CHECK_STATUS); i++) {
			Thread.sleep(500);
			runNextAlarm();
		}
		// The loop allows 40 rounds of 500 ms (20 s). Once delivery is reported, the next alarm is
		// the wait action rather than another status check.
		assertEquals(PhoneNumberCheckService.ACTION_CHECK_WAIT, nextAlarm());
		final String text = sent(number).getJSONObject(0).getString("text");

		// The PIN is whatever follows the sms_body prefix in the first text sent.
		final String pin = text.substring(main.getString(R.string.sms_body).length());
		// An extra digit makes the PIN wrong: a toast, the dialog stays open and the number stays
		// unchecked.
		enterPin(pin + "0");
		assertEquals(main.getString(R.string.toast_sms_check_wrong_pin), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog("pin_dialog").getDialog().isShowing());
		assertFalse(PhoneNumberCheckService.isPhoneChecked(main, number));
		// The right PIN shows the success toast, marks the number checked and removes the dialog.
		enterPin(pin);
		assertEquals(main.getString(R.string.sms_check_notif_success), ShadowToast.getTextOfLatestToast());
		assertTrue(PhoneNumberCheckService.isPhoneChecked(main, number));
		assertNull(dialog("pin_dialog"));
	}

	/**
	 * A sent PIN waits (the same PIN on a resend); the gateway's failure fails it and its one-try
	 * answer lets the number order unconfirmed, each with its notification; the SMS itself confirms.
	 */
	@Test
	public void pinStates() throws Exception {
		final String number = newNumber();
		// Never requested, so it stays failed and never ready; it shows the state is kept per
		// number.
		final String other = newNumber();
		PhoneNumberCheckService.requestPhoneNumberCheck(app(), number);
		runNextAlarm();
		// A second request while waiting still runs as a start action.
		PhoneNumberCheckService.requestPhoneNumberCheck(app(), number);
		assertEquals(PhoneNumberCheckService.ACTION_CHECK_START, runNextAlarm());
		final JSONArray sent = sent(number);
		// Two texts with one body, so the resend carries the same PIN.
		assertEquals(2, sent.length());
		assertEquals(sent.getJSONObject(0).getString("text"), sent.getJSONObject(1).getString("text"));
		final String text = sent.getJSONObject(1).getString("text");
		final String pin = text.substring(app().getString(R.string.sms_body).length());
		assertTrue(PhoneNumberCheckService.isPhoneWait(app(), number));
		assertFalse(PhoneNumberCheckService.isPhoneReady(app(), number));
		assertFalse(PhoneNumberCheckService.isPhoneFailed(app(), number));
		assertTrue(PhoneNumberCheckService.isPhoneFailed(app(), other));
		// A wrong PIN through checkPin returns false and leaves the wait state as it was.
		assertFalse(PhoneNumberCheckService.checkPin(app(), pin + "0"));
		assertTrue(PhoneNumberCheckService.isPhoneWait(app(), number));

		final Intent status = new Intent(app(), PhoneNumberCheckService.class)
				.setAction(PhoneNumberCheckService.ACTION_CHECK_STATUS)
				.putExtra("phone", number).putExtra("campaign_id", "none");
		// Run without the proxy, this status check for campaign "none" fails the number and posts
		// the fail notification.
		run(status);
		assertTrue(PhoneNumberCheckService.isPhoneFailed(app(), number));
		assertEquals(app().getString(R.string.sms_check_notif_fail), notificationText());

		// the gateway's address is a setting: its requests go through a proxy that answers STOPED
		runThroughGateway(status, "<?xml version=\"1.0\"?>\n<message><state status=\"STOPED\" /></message>");
		// A STOPED state makes the number ready to order although unchecked, with the one-try
		// notification.
		assertTrue(PhoneNumberCheckService.isPhoneReady(app(), number));
		assertFalse(PhoneNumberCheckService.isPhoneChecked(app(), number));
		assertEquals(app().getString(R.string.sms_check_notif_onetry), notificationText());

		// The SMS with the exact text sent confirms the number even after it became ready.
		app().sendBroadcast(smsReceived(text));
		idle();
		assertTrue(PhoneNumberCheckService.isPhoneChecked(app(), number));
		assertEquals(app().getString(R.string.sms_check_notif_success), notificationText());
		assertFalse(PhoneNumberCheckService.isPhoneReady(app(), other));
	}

	@Test
	public void aSendReplyWithoutStateEndsTheCheckWithItsNotice() throws Exception {
		// A send reply with no state element ends the check with the netoff notification.
		runThroughGateway(new Intent(app(), PhoneNumberCheckService.class).setAction(PhoneNumberCheckService.ACTION_CHECK_START)
				.putExtra("phone", newNumber()), "<?xml version=\"1.0\"?>\n<message />");
		assertEquals(app().getString(R.string.sms_check_notif_netoff), notificationText());
	}

	@Test
	public void aStatusReplyWithoutStateFailsTheCheck() throws Exception {
		final String number = sendPin();
		// A status reply with no state element fails the waiting number, as the gateway's failure
		// does.
		runThroughGateway(new Intent(app(), PhoneNumberCheckService.class).setAction(PhoneNumberCheckService.ACTION_CHECK_STATUS)
				.putExtra("phone", number).putExtra("campaign_id", "none"), "<?xml version=\"1.0\"?>\n<message />");
		assertTrue(PhoneNumberCheckService.isPhoneFailed(app(), number));
		assertEquals(app().getString(R.string.sms_check_notif_fail), notificationText());
	}

	@Test
	public void aCancelledCheckStopsWaitingForThePin() throws Exception {
		final String number = sendPin();
		// Cancelling before the wait action runs means the wait must not reschedule itself.
		PhoneNumberCheckService.cancelCheck(app());
		run(new Intent(app(), PhoneNumberCheckService.class).setAction(PhoneNumberCheckService.ACTION_CHECK_WAIT)
				.putExtra("phone", number));
		// Checks every remaining alarm, so any wait alarm, new or left over, fails the test.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			assertFalse(PhoneNumberCheckService.ACTION_CHECK_WAIT.equals(shadowOf(alarm.operation).getSavedIntent().getAction()));
		}
	}
}
