/*
 * Completes the phone check when an incoming SMS carries the expected PIN, and does nothing once a
 * success has already been stored. Each PDU in the broadcast is decoded separately. A body that
 * starts with the sms_body text has the rest taken as the PIN and passed to checkPin. On the first
 * accepted PIN it hides the PIN dialog, shows the success notification and stops.
 */
package com.elvanex.taxi2.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.elvanex.taxi2.android.R;

public final class PhoneNumberSmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Once any number has been checked, incoming messages are not inspected at all.
        if (!PhoneNumberCheckService.isPhoneChecked(context)) {
            final Bundle bundle = intent.getExtras();
            String body;
            String pin;
            if (bundle != null && bundle.containsKey("pdus")) {
                Object pdu = bundle.get("pdus");
                if (pdu instanceof Object[]) {
                    SmsMessage sms;
                    final Object[] pdus = (Object[]) pdu;
                    final String bodyTemplate = context.getString(R.string.sms_body);
                    final int length = pdus.length;
                    for (int n = 0; n < length; n++) {
                        // Each element of the pdus array is expected to be a raw byte[] PDU. Parts
                        // of a split message are checked one by one, not joined.
                        sms = SmsMessage.createFromPdu((byte[]) pdus[n]);
                        body = sms.getMessageBody();
                        if (!TextUtils.isEmpty(body) && body.startsWith(bodyTemplate)) {
                            // The PIN is everything after the template, trimmed, so a body made of
                            // the template followed by " 0730 " yields "0730" for checkPin.
                            pin = body.substring(bodyTemplate.length()).trim();
                            // A wrong PIN does not stop the loop, so later PDUs in the same
                            // broadcast are still tried.
                            if (PhoneNumberCheckService.checkPin(context, pin)) {
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(
                                                new Intent(
                                                        PhoneNumberCheckService.ACTION_HIDE_PIN_DIALOG
                                                )
                                        );
                                PhoneNumberCheckService.showSuccessAlarm(context);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
}
