/*
 * Turns an order broadcast into a status notification for that order, and drops the broadcast if
 * it carries no Order extra. The title comes from PlaceFactory, with the route_undefined string
 * passed as the fallback. The branch is chosen by the car info: when it is present the text shows
 * the status and the notification stays after a tap; otherwise it shows the cancel info and is
 * auto-cancelled. A tap opens the tablet main screen or the order status screen, with
 * MainActivity's parent stack behind it. Both the notification id and the pending-intent request
 * code are the order id, so each order keeps a single notification that later updates replace.
 */
package com.elvanex.taxi2.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.activity.MainActivity;
import com.elvanex.taxi2.android.activity.MainTabletActivity;
import com.elvanex.taxi2.android.activity.OrderStatusActivity;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.util.PlaceFactory;

public final class OrderStatusReceiver extends BroadcastReceiver {

    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_STATUS = "status";
    /**
     * Key for the Parcelable Order that the sender must supply; onReceive reads only this extra.
     */
    public static final String EXTRA_ORDER = "order";
    public static final String ACTION_CAR_TIME = "com.elvanex.taxi2.android.CAR_TIME";

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no order extra the method falls through and no notification is posted.
        Order order = intent.getParcelableExtra(EXTRA_ORDER);
        if (order != null) {
            String cancelInfo = order.getCancelInfo();
            String carInfo = order.getCarInfo();
            NotificationManager mNotificationManager;
            NotificationCompat.Builder mBuilder;
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            Intent resultIntent;
            // The branch turns on car info alone: an order with car info shows getStatus() as its
            // text, while one whose car info is null or empty shows getCancelInfo() instead.
            if (!TextUtils.isEmpty(carInfo)) {
                mBuilder.setContentTitle(PlaceFactory.createOrderNotificationTitle(order,
                            context.getString(R.string.route_undefined)))
                        .setContentText(order.getStatus())
                        .setTicker(order.getStatus())
                        .setVibrate(Taxi2App.NOTIFICATION_VIBRATE_PATTERN)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                // The same device check picks the target in both branches, so on a tablet the tap
                // lands on MainTabletActivity rather than OrderStatusActivity.
                resultIntent = new Intent(context, Taxi2App.isTablet(context) ?
                        MainTabletActivity.class : OrderStatusActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // The parent stack declared for MainActivity is placed under the target screen, so
                // Back from the opened screen returns into the app instead of leaving it.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                resultIntent.putExtra("order_status", order);
                // The request code is the order id, and FLAG_UPDATE_CURRENT refreshes the extras
                // of an existing pending intent for that id, so a tap on order 7's notification
                // carries the Order from its latest broadcast.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                        order.getId(), PendingIntent.FLAG_UPDATE_CURRENT
                );
                mBuilder.setContentIntent(resultPendingIntent);
            } else {
                mBuilder.setContentTitle(PlaceFactory.createOrderNotificationTitle(order,
                        context.getString(R.string.route_undefined)))
                        .setContentText(cancelInfo)
                        .setTicker(order.getStatus())
                        .setAutoCancel(true)
                        .setVibrate(Taxi2App.NOTIFICATION_VIBRATE_PATTERN)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                resultIntent = new Intent(context, Taxi2App.isTablet(context) ?
                        MainTabletActivity.class : OrderStatusActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                resultIntent.putExtra("order_status", order);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                        order.getId(), PendingIntent.FLAG_UPDATE_CURRENT
                );
                mBuilder.setContentIntent(resultPendingIntent);
            }

            // Posting under the order id means a later broadcast for order 7 replaces notification
            // 7 rather than adding a second one.
            mNotificationManager.notify(order.getId(), mBuilder.build());
        }
    }
}
