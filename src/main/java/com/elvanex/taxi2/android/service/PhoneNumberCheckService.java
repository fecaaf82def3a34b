/*
 * Checks a phone number by sending a four-digit PIN through an SMS gateway and waiting for that
 * SMS to arrive on the device. requestPhoneNumberCheck schedules a START intent, which posts a
 * SENDSMS request. On ACCEPT, START stores the number, the PIN and a waiting result, then polls
 * the message status every five seconds. The STATUS step maps the reported status to further
 * polling, to a one-try result or to a failure. DELIVERED starts WAIT polling, which runs until
 * PhoneNumberSmsReceiver's call to checkPin has marked the number as checked. All state lives in
 * the private "sms" preferences, which the static isPhone* methods read for callers. Failures hide
 * the PIN dialog through a local broadcast and post notification 101.
 */
package com.elvanex.taxi2.android.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.mobileapptracker.MobileAppTracker;
import com.elvanex.taxi2.android.BackupHelper;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.activity.MainActivity;
import com.elvanex.taxi2.android.activity.MainTabletActivity;

import java.io.IOException;
import java.security.SecureRandom;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class PhoneNumberCheckService extends IntentService {

    private static final String TAG = "PhoneNumberCheckService";

    /**
     * Values stored under PREF_RESULT. Most readers treat a missing value as RESULT_WAIT, but
     * isPhoneWait and isPhoneFailed use -1.
     */
    private static final int RESULT_WAIT = 0;
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAIL = 2;
    private static final int RESULT_ONETRY = 3;

    private static final String PREF_RESULT = "result";
    private static final String PREF_PIN = "pin";
    private static final String PREF_PHONENUMBER = "phonenumber";

    /**
     * Five seconds, in milliseconds, between STATUS polls and between WAIT polls.
     */
    private static final int DELAY = 5 * 1000;

    public static final String ACTION_CHECK_START = PhoneNumberCheckService.class.getPackage().getName()
            + ".CHECK";
    public static final String ACTION_CHECK_WAIT = PhoneNumberCheckService.class.getPackage().getName()
            + ".WAIT";
    public static final String ACTION_CHECK_STATUS = PhoneNumberCheckService.class.getPackage().getName()
            + ".STATUS";
    /**
     * PhoneNumberSmsReceiver is in the same package as this class, so this action shares the
     * prefix of the three above and differs only in ".HIDE".
     */
    public static final String ACTION_HIDE_PIN_DIALOG = PhoneNumberSmsReceiver.class.getPackage().
            getName() + ".HIDE";

    private static final String EXTRA_CAMPAIGN_ID = "campaign_id";
    private static final String EXTRA_PHONE = "phone";

    /**
     * The placeholders are, in order, the campaign id returned by SENDSMS and the recipient
     * number.
     */
    private static final String FORMAT_STATUS_SMS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<request>\n" +
            "<operation>GETMESSAGESTATUS</operation>\n" +
            "<message campaignID='%s' recipient='%s' />\n" +
            "</request>";


    /**
     * The placeholders are desc, body and recipient; START passes the prefixed phone number as
     * both desc and recipient.
     */
    private static final String FORMAT_SEND_SMS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<request>\n" +
            "<operation>SENDSMS</operation>\n" +
            "<message start_time=\"AUTO\" end_time=\"AUTO\" livetime=\"1\" rate=\"30\" "
            + "desc=\"%s\" source=\"SMS\">\n" +
            "<body>%s</body>\n" +
            "<recipient>%s</recipient>\n" +
            "</message>\n" +
            "</request>";

    /**
     * Ignores which number was checked and returns true whenever the stored result is
     * RESULT_SUCCESS; the SMS receiver uses it to skip work once any check has succeeded.
     */
    public static final boolean isPhoneChecked(Context context) {
        SharedPreferences p = context.getSharedPreferences("sms", Context.MODE_PRIVATE);
        int result = p.getInt(PREF_RESULT, RESULT_WAIT);
        return result == RESULT_SUCCESS;
    }

    /**
     * True only when the given number equals the stored one and the stored result is
     * RESULT_SUCCESS; a check saved for another number gives false.
     */
    public static final boolean isPhoneChecked(Context context, String phone) {
        SharedPreferences p = context.getSharedPreferences("sms", Context.MODE_PRIVATE);
        final String phoneInPref = p.getString(PREF_PHONENUMBER, null);
        boolean isChecked = false;
        if (TextUtils.equals(phone, phoneInPref)) {
            int result = p.getInt(PREF_RESULT, RESULT_WAIT);
            isChecked = result == RESULT_SUCCESS;
        }
        return isChecked;
    }

    /**
     * A missing result defaults to -1 here, so a matching number with no stored result is not
     * reported as waiting.
     */
    public static final boolean isPhoneWait(Context context, String phone) {
        SharedPreferences p = context.getSharedPreferences("sms", Context.MODE_PRIVATE);
        final String phoneInPref = p.getString(PREF_PHONENUMBER, null);
        boolean isWaiting = false;
        if (TextUtils.equals(phone, phoneInPref)) {
            int result = p.getInt(PREF_RESULT, -1);
            isWaiting = result == RESULT_WAIT;
        }
        return isWaiting;
    }

    /**
     * Both RESULT_SUCCESS and RESULT_ONETRY count as ready; a missing result defaults to WAIT and
     * gives false.
     */
    public static final boolean isPhoneReady(Context context, String phone) {
        SharedPreferences p = context.getSharedPreferences("sms", Context.MODE_PRIVATE);
        final String phoneInPref = p.getString(PREF_PHONENUMBER, null);
        boolean isReady = false;
        if (TextUtils.equals(phone, phoneInPref)) {
            int result = p.getInt(PREF_RESULT, RESULT_WAIT);
            isReady = result == RESULT_SUCCESS || result == RESULT_ONETRY;
        }
        return isReady;
    }

    /**
     * Unlike the other queries, a different or absent stored number counts as failed; for a
     * matching number only a stored RESULT_FAIL does.
     */
    public static final boolean isPhoneFailed(Context context, String phone) {
        boolean failed = false;
        SharedPreferences p = context.getSharedPreferences("sms", Context.MODE_PRIVATE);
        final String phoneInPref = p.getString(PREF_PHONENUMBER, null);
        if (TextUtils.equals(phone, phoneInPref)) {
            int result = p.getInt(PREF_RESULT, -1);
            failed = result == RESULT_FAIL;
        } else {
            failed = true;
        }
        return failed;
    }

    /**
     * The PIN kept under the phone number's own key is not removed, so a later START for the same
     * number sends the same PIN again.
     */
    public static final void cancelCheck(Context context) {
        SharedPreferences p = context.getSharedPreferences("sms", Context.MODE_PRIVATE);
        p.edit().remove(PREF_RESULT).remove(PREF_PHONENUMBER).remove(PREF_PIN).commit();
        BackupHelper.backup(context);
    }

    /**
     * A match records SUCCESS, logs a tracker action and triggers a backup, while a mismatch
     * leaves the preferences untouched. Callers learn the outcome only from the boolean.
     */
    public static final boolean checkPin(Context context, String pin) {
        SharedPreferences p = context.getSharedPreferences("sms", Context.MODE_PRIVATE);
        final String pinInPref = p.getString(PREF_PIN, null);
        if (TextUtils.equals(pin, pinInPref)) {
            MobileAppTracker.getInstance().measureAction("Phone Confirmation");
            //result is successful
            p.edit().putInt(PREF_RESULT, RESULT_SUCCESS).commit();
            BackupHelper.backup(context);

            return true;
        }

        return false;
    }

    /**
     * Fires at the current time, so START runs as soon as the service's worker thread takes it. A
     * repeated request replaces the extras of an alarm that is still pending, because the request
     * code and action are the same.
     */
    public static final void requestPhoneNumberCheck(Context context, String phone) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PhoneNumberCheckService.class);
        intent.setAction(ACTION_CHECK_START);
        intent.putExtra(EXTRA_PHONE, phone);
        PendingIntent pi = PendingIntent.getService(
                context,
                100,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
    }

    /**
     * The campaign id travels in the intent, so each STATUS poll can pass it on to the next one.
     */
    private static final void requestPhoneNumberStatus(Context context, String phone,
                                                       String campaignId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PhoneNumberCheckService.class);
        intent.setAction(ACTION_CHECK_STATUS);
        intent.putExtra(EXTRA_CAMPAIGN_ID, campaignId);
        intent.putExtra(EXTRA_PHONE, phone);
        PendingIntent pi = PendingIntent.getService(
                context,
                100,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY, pi);
    }

    /**
     * Schedules the next WAIT tick. Each tick reschedules itself only while the number is still in
     * the waiting state.
     */
    private static final void requestPhoneNumberWait(Context context, String phone) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PhoneNumberCheckService.class);
        intent.setAction(ACTION_CHECK_WAIT);
        intent.putExtra(EXTRA_PHONE, phone);
        PendingIntent pi = PendingIntent.getService(
                context,
                100,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY, pi);
    }

    public PhoneNumberCheckService() {
        super("PhoneNumberCheckService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this off the main thread, one intent at a time, so the blocking HTTP
        // calls below are allowed here.
        SharedPreferences p = getSharedPreferences("sms", Context.MODE_PRIVATE);
        String phone = intent.getStringExtra(EXTRA_PHONE);

        if (ACTION_CHECK_START.equals(intent.getAction())) {
            // The PIN is cached under the phone number itself, so a retry for the same number
            // reuses the first PIN; a new one is generated only when none is stored.
            String pin = p.getString(phone, "");
            if (TextUtils.isEmpty(pin)) {
                pin = generatePin();
                p.edit().putString(phone, pin).commit();
            }
            final String body = getString(R.string.sms_body) + pin;

            HttpRequest request;
            Document dom = null;
            try {
                // The number gets the "38" prefix before it is sent, in both the desc attribute
                // and the recipient element.
                request = getSmsFlyRequest(this).send(
                        String.format(FORMAT_SEND_SMS, "38" + phone, body, "38" + phone));
                // the pin is masked so it never reaches the log
                Log.d(TAG, String.format(FORMAT_SEND_SMS, "38" + phone, "****", "38" + phone));
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setValidating(false);
                // The reply is parsed without validation and without expanding entity references.
                dbf.setExpandEntityReferences(false);

                Log.d(TAG, request.toString());
                // A non-OK reply or a parse error leaves dom null, which ends in the fail
                // notification of the final else.
                if (request.ok()) {
                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        dom = db.parse(request.stream());
                        Log.d(TAG, dom.toString());
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent(ACTION_HIDE_PIN_DIALOG));
                showNetProblemAlarm(this);
                return;
            }

            String campaignId = null;

            if (dom != null) {
                // Only the first state element is read. Its code and campaignID attributes may
                // appear in any order, and the loop stops early once both are non-empty.
                NodeList codes = dom.getElementsByTagName("state");
                if (codes != null && codes.getLength() > 0) {
                    String code = null;
                    NamedNodeMap nnm = codes.item(0).getAttributes();
                    final int length = nnm.getLength();
                    for (int n = 0; n < length; n++) {
                        Node item = nnm.item(n);
                        String name = item.getNodeName();
                        if ("code".equals(name)) {
                            code = item.getNodeValue();
                            if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(campaignId)) {
                                break;
                            }
                        } else if ("campaignID".equals(name)) {
                            campaignId = item.getNodeValue();
                            if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(campaignId)) {
                                break;
                            }
                        }
                    }

                    Taxi2App.log("SEND STATUS: " + code);
                    // Only an ACCEPT reply saves the number, PIN and waiting result that the
                    // isPhone* queries and checkPin read, and only then does polling start.
                    if ("ACCEPT".equals(code)) {
                        p.edit().putString(PREF_PHONENUMBER, phone)
                                .putString(PREF_PIN, pin)
                                .putInt(PREF_RESULT, RESULT_WAIT).commit();
                        requestPhoneNumberStatus(getApplicationContext(), phone, campaignId);
                    } else {
                        LocalBroadcastManager.getInstance(this)
                                .sendBroadcast(new Intent(ACTION_HIDE_PIN_DIALOG));
                        showFailAlarm(this);
                    }

                } else {
                    // A reply that parses but has no state element is reported as a network
                    // problem rather than a failure.
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(new Intent(ACTION_HIDE_PIN_DIALOG));
                    showNetProblemAlarm(this);
                }
            } else {
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent(ACTION_HIDE_PIN_DIALOG));
                showFailAlarm(this);
            }
        } else if (ACTION_CHECK_STATUS.equals(intent.getAction())) {
            String campaignId = intent.getStringExtra(EXTRA_CAMPAIGN_ID);
            Document dom = null;
            try {
                HttpRequest request = getSmsFlyRequest(this).send(
                        String.format(FORMAT_STATUS_SMS, campaignId, "38" + phone));
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setValidating(false);
                dbf.setExpandEntityReferences(false);
                if (request.ok()) {
                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        dom = db.parse(request.stream());
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (HttpRequest.HttpRequestException e) {
                // Unlike START, a network error while polling records RESULT_FAIL, so
                // isPhoneFailed turns true for this number.
                p.edit().putInt(PREF_RESULT, RESULT_FAIL).commit();
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent(ACTION_HIDE_PIN_DIALOG));
                showNetProblemAlarm(this);
                return;
            }

            String code = null;
            // A reply that is not OK, not XML or without a state element leaves the code null,
            // which fails the check below.
            Node state = dom != null ? dom.getElementsByTagName("state").item(0) : null;
            NamedNodeMap nnm = state != null ? state.getAttributes() : null;
            final int length = nnm != null ? nnm.getLength() : 0;
            for (int n = 0; n < length; n++) {
                Node item = nnm.item(n);
                String name = item.getNodeName();
                // Because campaignId comes from the intent, a non-empty id makes the loop stop at
                // the first non-empty status attribute.
                if ("status".equals(name)) {
                    code = item.getNodeValue();
                    if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(campaignId)) {
                        break;
                    }
                }
            }

            Taxi2App.log("CHECK STATUS: " + code);
            // DELIVERED switches to WAIT polling for the incoming SMS, while SENT and PENDING poll
            // again after five seconds. STOPED and ALFANAMELIMITED record a one-try result and
            // show that notification. Any other code, including null, records a failure.
            if ("DELIVERED".equals(code)) {
                requestPhoneNumberWait(this, phone);
            } else if ("SENT".equals(code)) {
                requestPhoneNumberStatus(getApplicationContext(), phone, campaignId);
            } else if ("STOPED".equals(code)) {
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent(ACTION_HIDE_PIN_DIALOG));
                p.edit().putInt(PREF_RESULT, RESULT_ONETRY).commit();
                showOneTryAlarm(this);
            } else if ("ALFANAMELIMITED".equals(code)) {
                p.edit().putInt(PREF_RESULT, RESULT_ONETRY).commit();
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent(ACTION_HIDE_PIN_DIALOG));
                showOneTryAlarm(this);
            } else if ("PENDING".equals(code)) {
                requestPhoneNumberStatus(getApplicationContext(), phone, campaignId);
            } else {
                // This branch also covers a null code, which comes from a missing reply, an
                // unparsable reply or a reply without a status attribute.
                p.edit().putInt(PREF_RESULT, RESULT_FAIL).commit();
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent(ACTION_HIDE_PIN_DIALOG));
                showFailAlarm(this);
            }
        } else {
            if (ACTION_CHECK_WAIT.equals(intent.getAction())) {
                // This checks for success under any number. The dialog is hidden as soon as the
                // SMS receiver has accepted the PIN, and the tick then stops without rescheduling.
                if (isPhoneChecked(this)) {
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(new Intent(ACTION_HIDE_PIN_DIALOG));
                } else if (isPhoneWait(this, phone)) {
                    // the poll ends once the check of this number is cancelled or replaced
                    requestPhoneNumberWait(this, phone);
                }
            }
        }
    }

    public static final void showNetProblemAlarm(Context context) {
        showPhoneCheckNotification(context, R.string.sms_check_notif_netoff);
    }

    public static final void showFailAlarm(Context context) {
        showPhoneCheckNotification(context, R.string.sms_check_notif_fail);
    }

    public static final void showOneTryAlarm(Context context) {
        showPhoneCheckNotification(context, R.string.sms_check_notif_onetry);
    }

    public static final void showSuccessAlarm(Context context) {
        showPhoneCheckNotification(context, R.string.sms_check_notif_success);
    }

    /**
     * Every phone-check message uses the fixed id 101 and request code 101, so each new one
     * replaces the previous. A tap opens the main screen for the device type and dismisses the
     * notification.
     */
    private static final void showPhoneCheckNotification(Context context, int textResId) {
        NotificationManager mNotificationManager;
        NotificationCompat.Builder mBuilder;
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textResId))
                .setTicker(context.getString(textResId))
                .setAutoCancel(true)
                .setVibrate(Taxi2App.ALARM_VIBRATE_PATTERN)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Intent resultIntent = new Intent(context, Taxi2App.isTablet(context) ?
                MainTabletActivity.class : MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                101, PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(101, mBuilder.build());
    }

    /**
     * Builds a POST to the gateway URL with basic authentication, taking the user name and
     * password from string resources; callers add the XML body with send().
     */
    private static final HttpRequest getSmsFlyRequest(Context context) {
        return HttpRequest.post(context.getString(R.string.sms_gateway_url)).
                basic(context.getString(R.string.app_smsfly_username),
                        context.getString(R.string.app_smsfly_password));
    }

    /**
     * Builds a string of four independent digits from 0 to 9 each, so leading zeros are kept. For
     * example, draws of 0, 7, 3 and 0 give "0730", one of 10,000 possible PINs.
     */
    private static final String generatePin() {
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder(4);
        sb.append(r.nextInt(10));
        sb.append(r.nextInt(10));
        sb.append(r.nextInt(10));
        sb.append(r.nextInt(10));
        return sb.toString();
    }
}
