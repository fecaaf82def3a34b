/*
 * Polls the taxi server for the state of active orders, using alarms that start this
 * IntentService, and turns each answer into stored order changes, broadcasts and notifications.
 * Static helpers schedule or cancel the alarms with PendingIntents that carry the order id and a
 * bundled copy of the order. Each run loads the order, sends a GetOrderStatusRequest and hands the
 * response to the closed or in-process handler; their boolean result decides whether another check
 * is scheduled. A second alarm, with the CAR_TIME action, fires at the car's arrival time. Pending
 * changes are kept in the TempOrder's update type and shown on a later poll.
 */
package com.elvanex.taxi2.android.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.activity.MainActivity;
import com.elvanex.taxi2.android.activity.MainTabletActivity;
import com.elvanex.taxi2.android.activity.OrderStatusActivity;
import com.elvanex.taxi2.android.api.Client;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.TempOrder;
import com.elvanex.taxi2.android.api.request.GetOrderStatusRequest;
import com.elvanex.taxi2.android.api.request.OrderCancelRequest;
import com.elvanex.taxi2.android.api.request.OrderCancelResponse;
import com.elvanex.taxi2.android.api.request.OrderResponse;
import com.elvanex.taxi2.android.api.request.OrderStatusResponse;
import com.elvanex.taxi2.android.api.request.PostOrderRequest;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.util.PlaceFactory;

import java.util.Date;

/**
 * Work arrives only through intents, which IntentService handles one at a time on its worker
 * thread, so the handlers below never run concurrently with each other within one process.
 */
public final class OrderStatusCheckerService extends IntentService {

	/**
	 * Key for a Bundle written by Order.writeToBundle; it is read back only when the intent has no
	 * order id.
	 */
	protected static final String EXTRA_ORDER = "order";
	/**
	 * Key for the database id of the order; a missing value reads as -1 and switches the handlers
	 * to the bundled copy.
	 */
	public static final String EXTRA_ORDER_ID = "order_id";
	/**
	 * Holds the order most recently checked; it is assigned just before each status request is
	 * sent.
	 */
	public static Order newOrder=null;
	/**
	 * One fixed request code for every car-time alarm, so scheduling a new one replaces the
	 * previous one whatever order it belonged to.
	 */
	private static final int REQUEST_CODE_CAR_ALARM = 100;

	// the "car ready" notification is shown only once per process
	private static boolean isFirstAlarm = false;

	/**
	 * Tag for Log.d calls.
	 */
	private static final String TAG = "com.elvanex.taxi2.android.service.OrderStatusCheckerService";
	/**
	 * Gap between polls for an immediate order, and the delay before its first poll.
	 */
	private static final int DELAY_ORDER_TIMEOUT = 5 * 1000; // 5 s
	/**
	 * Gap between polls for a reservation once its order time has been reached.
	 */
	private static final int DELAY_RESERVATION_TIMEOUT = 45 * 1000; // 45 s

	/**
	 * Rebuilds the intent used by the scheduling method, with the same class and the order id as
	 * request code, so the alarm for this order is matched; extras are not part of intent
	 * matching. It also removes the notification posted under the order id.
	 */
	public static void cancelOrderStatusCheck(Context context, Order order) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Log.d(TAG, "cancelOrderStatusCheck");

		Intent intent = new Intent(context, OrderStatusCheckerService.class);
		intent.putExtra(EXTRA_ORDER_ID, order.getId());
		Bundle bundle = new Bundle(12);
		order.writeToBundle(bundle);
		intent.putExtra(EXTRA_ORDER, bundle);

		PendingIntent pendingIntent = PendingIntent.getService(context, order.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent);

		// clear notification
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(order.getId());

	}

	/**
	 * Per-order request code means each order has its own polling alarm; FLAG_UPDATE_CURRENT
	 * refreshes the bundled order in an existing PendingIntent. RTC_WAKEUP takes wall-clock
	 * milliseconds and wakes the device.
	 */
	private static void requestOrderStatusCheck(Context context, Order order, long requestTime) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, OrderStatusCheckerService.class);
		intent.putExtra(EXTRA_ORDER_ID, order.getId());
		Bundle bundle = new Bundle(12);
		order.writeToBundle(bundle);
		intent.putExtra(EXTRA_ORDER, bundle);

		PendingIntent pendingIntent = PendingIntent.getService(context, order.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, requestTime, pendingIntent);
	}

	/**
	 * Starts polling for a newly placed order: a reservation is first checked at its order time,
	 * any other order 5000 ms after now, e.g. now = 1,000,000 gives 1,005,000.
	 */
	public static void requestOrderStatusCheck(Context context, Order order) {
		long requestTime;
		if (order.isReservation()){
			requestTime=order.getOrderTime().getTime();
		}else {
			requestTime = System.currentTimeMillis() + DELAY_ORDER_TIMEOUT;
		}
		requestOrderStatusCheck(context, order, requestTime);
	}

	/**
	 * Schedules the car-ready alarm at the car time; it does nothing when the order or its car
	 * time is null.
	 */
	public static void requestOrderCarAlarm(Context context, Order order) {
		if (order != null && order.getCarTime() != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("com.elvanex.taxi2.android.CAR_TIME");
			intent.putExtra(EXTRA_ORDER_ID, order.getId());
			Bundle bundle = new Bundle(12);
			order.writeToBundle(bundle);
			intent.putExtra(EXTRA_ORDER, bundle);
			// The action is set in the constructor and the class here, so the run is routed by
			// action in onHandleIntent while still starting this service.
			intent.setClass(context, OrderStatusCheckerService.class);
			PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_CODE_CAR_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, order.getCarTime().getTime(), pendingIntent);
		}
	}

	/**
	 * Builds the same action, class and request code as requestOrderCarAlarm so that AlarmManager
	 * matches and drops that alarm.
	 */
	public static void cancelOrderCarAlarm(Context context, Order order) {
		if (order != null && order.getCarTime() != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("com.elvanex.taxi2.android.CAR_TIME");
			intent.putExtra(EXTRA_ORDER_ID, order.getId());
			Bundle bundle = new Bundle(12);
			order.writeToBundle(bundle);
			intent.putExtra(EXTRA_ORDER, bundle);
			intent.setClass(context, OrderStatusCheckerService.class);
			PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_CODE_CAR_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * The name passed to IntentService is used for its worker thread.
	 */
	public OrderStatusCheckerService() {
		super("OrderStatusCheckerService");
	}

	/**
	 * Car-time alarms carry the CAR_TIME action; every other intent, including the polling alarms
	 * that have no action, is treated as a status check.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// handle action
		if ("com.elvanex.taxi2.android.CAR_TIME".equals(intent.getAction())) {
			onHandleCarReadyIntent(intent);
		} else {
			onHandleOrderStatusIntent(intent);
		}
	}

	/**
	 * Marks the order canceled, deactivates it, drops its temp order, stops its polling and posts
	 * a cancel notification under the order id. Unlike the other notifications here, the
	 * MainActivity parent stack is added on tablets too. A null order does nothing.
	 */
	public static void handleCarNotFound(Context context, Order order) {
		if (order != null) {
			cancelOrderStatusCheck(context, order);
			order.setActive(false);
			order.setStatus(context.getString(R.string.order_canceled));
			DatabaseManager.getInstance().removeTempOrder(order);
			DatabaseManager.getInstance().saveOrder(order);
			cancelOrderStatusCheck(context, order);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher);

			builder.setContentTitle(PlaceFactory.createOrderNotificationTitle(order, context.getString(R.string.route_undefined))).setContentText(context.getString(R.string.order_canceled)).setTicker(context.getString(R.string.order_canceled)).setAutoCancel(true).setVibrate(Taxi2App.NOTIFICATION_VIBRATE_PATTERN).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			Intent resultIntent = new Intent(context, Taxi2App.isTablet(context) ? MainTabletActivity.class : OrderStatusActivity.class);

			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
			taskStackBuilder.addParentStack(MainActivity.class);
			taskStackBuilder.addNextIntent(resultIntent);
			// Putting the extra after addNextIntent still reaches the PendingIntent, because the
			// stack is only turned into intents when getPendingIntent is called.
			resultIntent.putExtra("order_status", order);
			PendingIntent resultPendingIntent = taskStackBuilder.getPendingIntent(order.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(resultPendingIntent);

			mNotificationManager.notify(order.getId(), builder.build());
		}
	}

	/**
	 * Does two separate things: the first block posts a car-time notification once per process,
	 * guarded by isFirstAlarm, which is never set back to false here. The second block, only for
	 * an active order, stops polling, stores the car-time status as final and posts a notification
	 * under the same id, which replaces the first one.
	 */
	public static void handleCarReady(Context context, Order order) {

		if (!isFirstAlarm && order != null) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentTitle(PlaceFactory.createOrderNotificationTitle(order, context.getString(R.string.notification_car_time))).setContentText(context.getString(R.string.notification_car_time)).setTicker(context.getString(R.string.notification_car_time)).setAutoCancel(true).setVibrate(Taxi2App.ALARM_VIBRATE_PATTERN).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			Intent resultIntent = new Intent(context, Taxi2App.isTablet(context) ? MainTabletActivity.class : OrderStatusActivity.class);
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
			if (!Taxi2App.isTablet(context)) {
				taskStackBuilder.addParentStack(MainActivity.class);
			}
			taskStackBuilder.addNextIntent(resultIntent);
			resultIntent.putExtra("order_status", order);
			PendingIntent resultPendingIntent = taskStackBuilder.getPendingIntent(order.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(resultPendingIntent);
			mNotificationManager.notify(order.getId(), builder.build());
			isFirstAlarm = true;
		}
		if (order != null && order.isActive()) {
			Log.d(TAG, "handleCarReady");

			cancelOrderStatusCheck(context, order);
			order.setStatus(context.getString(R.string.notification_car_time));
			order.setActive(false);
			DatabaseManager.getInstance().removeTempOrder(order);
			DatabaseManager.getInstance().saveOrder(order);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher);

			builder.setContentTitle(PlaceFactory.createOrderNotificationTitle(order, context.getString(R.string.route_undefined))).setContentText(order.getStatus()).setTicker(order.getStatus()).setAutoCancel(true).setVibrate(Taxi2App.ALARM_VIBRATE_PATTERN).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			Intent resultIntent = new Intent(context, Taxi2App.isTablet(context) ? MainTabletActivity.class : OrderStatusActivity.class);
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
			if (!Taxi2App.isTablet(context)) {
				taskStackBuilder.addParentStack(MainActivity.class);
			}
			taskStackBuilder.addNextIntent(resultIntent);
			resultIntent.putExtra("order_status", order);
			PendingIntent resultPendingIntent = taskStackBuilder.getPendingIntent(order.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(resultPendingIntent);

			mNotificationManager.notify(order.getId(), builder.build());
		} else {
			Log.d(TAG, "handleCarReady.return");
		}
	}

	/**
	 * Finds the order for a car-time alarm, by database id or from the bundled copy, and passes it
	 * on; the order may still be null when neither source gives one.
	 */
	protected void onHandleCarReadyIntent(Intent intent) {

		int orderId = intent.getIntExtra(EXTRA_ORDER_ID, -1);

		Order order = null;
		if (orderId == -1) {
			Bundle bundle = intent.getBundleExtra(EXTRA_ORDER);
			if (bundle != null) {
				order = new Order();
				order.readFromBundle(bundle);
			}
		} else {
			order = DatabaseManager.getInstance().getOrderById(orderId);
		}

		handleCarReady(this, order);
	}

	/**
	 * A run with no order, or with an inactive order, ends without scheduling anything, so polling
	 * stops.
	 */
	protected void onHandleOrderStatusIntent(Intent intent) {

		// get order
		int orderId = intent.getIntExtra(EXTRA_ORDER_ID, -1);
		Order order = null;
		if (orderId == -1) {
			Bundle bundle = intent.getBundleExtra(EXTRA_ORDER);
			if (bundle != null) {
				order = new Order();
				order.readFromBundle(bundle);
			}
		} else {
			order = DatabaseManager.getInstance().getOrderById(orderId);
		}

		if (order != null && order.isActive()) {

			// The temp order can be null; the handlers rely on it on some paths.
			TempOrder tempOrder = DatabaseManager.getInstance().getTempOrder(order);

			Taxi2App.log("CHECK UPDATE FOR " + order.getUid());

			Taxi2App app = (Taxi2App) getApplication();
			Client client = app.getClient();
			boolean repeatTimer = true;

			Log.d(TAG, "orderid: "+PostOrderRequest.newUid);
			newOrder=order;
			// The request takes the uid kept statically in PostOrderRequest together with the
			// order.
			OrderStatusResponse response = client.execute(new GetOrderStatusRequest(PostOrderRequest.newUid,order,client));
			Log.d(TAG, "Отправка заказа");
			// Once a car has been assigned and its arrival time is in the past, the order is
			// closed locally and the server response is ignored, with no further poll.
			if (order.getCarInfo() != null && order.getCarTime() != null && (new Date()).compareTo(order.getCarTime()) > 0) {
				order.setActive(false);
				DatabaseManager.getInstance().removeTempOrder(order);
				DatabaseManager.getInstance().saveOrder(order);
			} else {
				// A failed request leaves repeatTimer true, so the check is simply retried on the
				// next schedule.
				if (response.isSuccess()) {
					// check close reason
					if (response.getCloseReason() != OrderResponse.ORDER_IN_PROCESS) {
						repeatTimer = handleOrderClosed(response, order, tempOrder);
					} else {
						repeatTimer = handleOrderProcess(response, order, tempOrder);
					}
				}

				// Example: an immediate order whose time was 10:00 and is polled at 10:00:03 gives
				// a non-positive difference and is deactivated; polled at 09:59:50 it is checked
				// again 5 s later. Reservations keep polling every 45 s.
				if (repeatTimer) {
					if (order.isReservation()) {
						requestOrderStatusCheck(this, order, System.currentTimeMillis() + DELAY_RESERVATION_TIMEOUT);
					} else if (order.getOrderTime().getTime() - System.currentTimeMillis() <= 0) {
						order.setActive(false);
						DatabaseManager.getInstance().saveOrder(order);
						cancelOrderStatusCheck(this, order);
					} else {
						requestOrderStatusCheck(this, order, System.currentTimeMillis() + DELAY_ORDER_TIMEOUT);
					}
				}
			}
		}
	}

	/**
	 * Handles an order the server still reports as in process. It syncs the cost, then reacts to
	 * the car assignment: a lost car or a confirmed server-side cancel ends polling; a first car,
	 * a changed car or a changed time is staged in the temp order; an unchanged car and time lets
	 * pending notices be shown. Returns false only when the order was canceled here.
	 */
	protected boolean handleOrderProcess(OrderStatusResponse response, Order order, TempOrder tempOrder) {

		Taxi2App.log("(handleOrderProcess) " + tempOrder);

		boolean repeatTimer = true;
		// The stored cost is the concatenation of amount and currency, e.g. 150 with currency C
		// gives "150C"; any difference from the stored text triggers a save and an ordered
		// broadcast.
		String cost = response.getCost() + response.getCurrency();

		// check cost
		if (!TextUtils.equals(cost, order.getCost())) {
			order.setCost(cost);
			DatabaseManager.getInstance().saveOrder(order);

			// broadcast
			Intent intent = new Intent("com.elvanex.taxi2.android.ORDER_COST_UPDATED");
			intent.putExtra("order", order);
			sendOrderedBroadcast(intent, null);
		}

		// check car id
		if (TextUtils.isEmpty(response.getCarInfo())) {
			Taxi2App.log("(handleOrderProcess) empty orderStatusResponse.getCarInfo");

			// The order had a car and the server now reports none, so the order is treated as
			// canceled with the second cancel status.
			if (!TextUtils.isEmpty(order.getCarInfo())) { // cancel current order

				cancelOrderStatusCheck(this, order);
				order.setCarInfo(null);
				order.setCarTime(null);
				order.setStatus(getString(R.string.order_canceled_2));
				order.setActive(false);
				order.setCancelInfo(order.getStatus());
				DatabaseManager.getInstance().saveOrder(order);

				// broadcast
				Intent intent = new Intent("com.elvanex.taxi2.android.ORDER_CHECK");
				intent.putExtra("order", order);
				sendOrderedBroadcast(intent, null);
				repeatTimer = false;
			} else {

				// No car has been found yet and the temp order was made inactive, so a cancel
				// request is sent; the order is closed locally only when the server answers
				// CANCELED, otherwise polling continues.
				if (tempOrder != null && !tempOrder.isActive()) {
					Taxi2App app = (Taxi2App) getApplication();
					Client client = app.getClient();
					OrderCancelResponse cancelResponse = client.execute(new OrderCancelRequest(order));

					if (cancelResponse.isSuccess()) {
						if (cancelResponse.getResult() == OrderCancelResponse.CANCELED) {
							cancelOrderStatusCheck(this, order);
							order.setCarInfo(null);
							order.setCarTime(null);
							order.setStatus(getString(R.string.order_canceled));
							order.setActive(false);
							order.setCancelInfo(order.getStatus());
							DatabaseManager.getInstance().saveOrder(order);

							// broadcast
							Intent intent = new Intent("com.elvanex.taxi2.android.ORDER_CHECK");
							intent.putExtra("order", order);
							sendOrderedBroadcast(intent, null);
							repeatTimer = false;
						}
					}
				}
			}
		} else {
			Taxi2App.log("(handleOrderProcess) not empty orderStatusResponse.getCarInfo");

			// check car info
			boolean becomeSearched = TextUtils.isEmpty(order.getCarInfo());
			boolean isCarEquals = order.getCarInfo() != null && TextUtils.equals(order.getCarInfo(), response.getCarInfo());

			// check car time
			boolean isTimeEquals = true;
			if (order.getCarTime() != null && response.getCarInfo() != null) {
				isTimeEquals = order.getCarTime().equals(response.getCarTime());
			}

			// save car info
			order.setCarInfo(response.getCarInfo());
			order.setCarTime(response.getCarTime());
			order.setCancelInfo(response.getCancelComment());
			DatabaseManager.getInstance().saveOrder(order);

			// handle
			if (becomeSearched && !isCarEquals) {
				requestOrderCarAlarm(this, order);
				handleOrderCarSearched(order, tempOrder);
			} else if (isCarEquals && isTimeEquals) {
				handleTempOrderProcess(order, tempOrder);
			} else {
				requestOrderCarAlarm(this, order);
				handleOrderChange(order, tempOrder, !isCarEquals);
			}
		}
		return repeatTimer;
	}

	/**
	 * Handles an order the server reports as closed. It drops the temp order, copies the car data
	 * and, for any cancel comment or any reason other than the three processed codes, stops
	 * polling and picks a status. Priority: the comment (also dropping the car alarm), then driver
	 * cancel, then the three user-cancel codes, then a generic cancel. The order always ends
	 * inactive and the method always returns false.
	 */
	protected boolean handleOrderClosed(OrderStatusResponse response, Order order, TempOrder tempOrder) {

		Taxi2App.log("(handleOrderClosed) " + tempOrder);

		boolean repeatTimer = true;
		int closeReason = response.getCloseReason();
		boolean partialyClosedOrder = closeReason == OrderResponse.ORDER_CANCELLED_BY_USER || closeReason == OrderResponse.ORDER_CANCELLED_BY_USER_MONEY || closeReason == OrderResponse.ORDER_CANCELLED_BY_USER_TIME;
		boolean successClosed = closeReason == OrderResponse.ORDER_PROCESSED || closeReason == OrderResponse.ORDER_PROCESSED_1 || closeReason == OrderResponse.ORDER_PROCESSED_2;

		// remove temp order
		DatabaseManager.getInstance().removeTempOrder(order);

		// save car info
		order.setCarInfo(response.getCarInfo());
		order.setCarTime(response.getCarTime());
		order.setCancelInfo(response.getCancelComment());

		// canceled
		if (!TextUtils.isEmpty(response.getCancelComment()) || !successClosed) {
			cancelOrderStatusCheck(this, order);

			if (!TextUtils.isEmpty(response.getCancelComment())) {
				cancelOrderCarAlarm(this, order);
				order.setStatus(response.getCancelComment());
			} else if (closeReason == OrderResponse.ORDER_CANCELLED_BY_DRIVER) {
				order.setStatus(getString(R.string.order_canceled_2));
			} else if (partialyClosedOrder) {
				order.setStatus(getString(R.string.order_cancel_success));
			} else {
				order.setStatus(getString(R.string.order_canceled));
			}
		}
		// A successful close without a comment keeps its previous status; cancel info is
		// overwritten with the status, replacing the comment set above.
		order.setActive(false);
		order.setCancelInfo(order.getStatus());
		// save order
		DatabaseManager.getInstance().saveOrder(order);
		repeatTimer = false;

		// broadcast
		Intent intent = new Intent("com.elvanex.taxi2.android.ORDER_CHECK");
		intent.putExtra("order", order);
		// Unlike the other updates here, this one goes out as a normal, unordered broadcast.
		sendBroadcast(intent);

		return repeatTimer;
	}

	/**
	 * Stages the "car found" notice for a later poll; tempOrder must not be null.
	 */
	protected void handleOrderCarSearched(Order order, TempOrder tempOrder) {

		Taxi2App.log("(handleOrderCarSearched) " + tempOrder);

		tempOrder.setUpdateTime(new Date());
		tempOrder.setUpdateType(TempOrder.UPDATE_CAR_SEARCHED);
		DatabaseManager.getInstance().updateTempOrder(tempOrder);
	}

	/**
	 * Stages a car or time change for a later poll; isCarChanged picks UPDATE_CAR_CHANGED,
	 * otherwise UPDATE_TIME_CHANGED. tempOrder must not be null.
	 */
	protected void handleOrderChange(Order order, TempOrder tempOrder, boolean isCarChanged) {

		Taxi2App.log("(handleOrderChange) " + tempOrder);
		tempOrder.setUpdateTime(new Date());
		// a pending "new car" update keeps its type
		if (tempOrder.getUpdateType() != TempOrder.UPDATE_CAR_SEARCHED) {
			tempOrder.setUpdateType(isCarChanged ? TempOrder.UPDATE_CAR_CHANGED : TempOrder.UPDATE_TIME_CHANGED);
		}
		DatabaseManager.getInstance().updateTempOrder(tempOrder);
	}

	/**
	 * Shows the staged notice once the car and time have stayed the same for a poll. It runs only
	 * when the update time is unset or not in the future. Each shown notice replaces the previous
	 * one under the order id.
	 */
	protected void handleTempOrderProcess(Order order, TempOrder tempOrder) {

		if (tempOrder.getUpdateTime() == null || new Date().getTime() - tempOrder.getUpdateTime().getTime() >= 0) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Taxi2App.log("(handleTempOrderProcess) " + tempOrder);

			int type = tempOrder.getUpdateType();
			boolean isTablet = Taxi2App.isTablet(this);

			switch (type) {
				case TempOrder.UPDATE_CAR_SEARCHED: // new car searched

					// Set up the actions
					NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
					builder.setSmallIcon(R.drawable.ic_launcher);
					builder.setContentText(order.getCarInfo()).setContentTitle(getString(R.string.order_car_format_soon)).setTicker(getString(R.string.order_car_format_soon)).setVibrate(Taxi2App.NOTIFICATION_VIBRATE_PATTERN).setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

					// Set up intent
					Intent resultIntent = new Intent(this, isTablet ? MainTabletActivity.class : OrderStatusActivity.class);
					TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
					if (!isTablet) {
						taskStackBuilder.addParentStack(MainActivity.class);
					}
					taskStackBuilder.addNextIntent(resultIntent);
					resultIntent.putExtra("order_status", order);
					PendingIntent resultPendingIntent = taskStackBuilder.getPendingIntent(order.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(resultPendingIntent);
					mNotificationManager.notify(order.getId(), builder.build());

					break;
				case TempOrder.UPDATE_CAR_CHANGED: // car was changed
				case TempOrder.UPDATE_TIME_CHANGED: // car time was changed

					// Set up the actions
					boolean carWasUpdated = type == TempOrder.UPDATE_CAR_CHANGED;
					builder = new NotificationCompat.Builder(this);
					builder.setSmallIcon(R.drawable.ic_launcher);
					String title = carWasUpdated ? getString(R.string.order_change_car) : getString(R.string.order_change_time);
					builder.setContentText(order.getCarInfo()).setContentTitle(title).setTicker(title).setVibrate(Taxi2App.NOTIFICATION_VIBRATE_PATTERN).setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

					// Set up intent
					resultIntent = new Intent(this, isTablet ? MainTabletActivity.class : OrderStatusActivity.class);
					taskStackBuilder = TaskStackBuilder.create(this);
					if (!isTablet) {
						taskStackBuilder.addParentStack(MainActivity.class);
					}
					taskStackBuilder.addNextIntent(resultIntent);
					resultIntent.putExtra("order_status", order);
					resultPendingIntent = taskStackBuilder.getPendingIntent(order.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(resultPendingIntent);
					mNotificationManager.notify(order.getId(), builder.build());

					break;
				default:
					break;
			}

			// clear
			if (type != TempOrder.UPDATE_PROCESS) {
				tempOrder.setUpdateType(TempOrder.UPDATE_PROCESS);
				DatabaseManager.getInstance().updateTempOrder(tempOrder);

				// broadcast
				Intent intent = new Intent("com.elvanex.taxi2.android.ORDER_CHECK_SECURE");
				intent.putExtra("order", order);
				sendOrderedBroadcast(intent, null);
			}
		}
	}

	/**
	 * Sends the order to the server again, after a server-side cancel when cancelCurrent is true;
	 * a failed cancel stops before anything is posted. On success the car data and status are
	 * cleared, the new uid is stored, and the temp order is pointed at that uid and reset to
	 * UPDATE_PROCESS with the current time. A failed post only logs.
	 */
	protected void restartOrder(Order order, TempOrder tempOrder, boolean cancelCurrent) {

		Taxi2App.log("(restartOrder) " + tempOrder);

		Taxi2App app = (Taxi2App) getApplication();
		Client client = app.getClient();

		if (cancelCurrent) {
			// cancel
			OrderCancelResponse cancelResponse = client.execute(new OrderCancelRequest(order));
			Taxi2App.log("(restartOrder) cancel " + cancelResponse.isSuccess() + " code=" + cancelResponse.getErrorCode() + " description=" + cancelResponse.getErrorDescription());

			if (!cancelResponse.isSuccess()) {
				return;
			}
		}

		// restore to server
		OrderResponse orderResponse = client.execute(new PostOrderRequest(order));

		if (orderResponse.isSuccess()) {
			Taxi2App.log("(restartOrder) success " + orderResponse.getUid());

			// clear current order
			DatabaseManager manager = DatabaseManager.getInstance();
			manager.removeTempOrder(order);
			order.setCarInfo(null);
			order.setCarTime(null);
			order.setStatus(null);
			order.setUid(orderResponse.getUid());
			manager.saveOrder(order);

			// update temp order
			tempOrder.setOrderUid(order.getUid());
			tempOrder.setUpdateType(TempOrder.UPDATE_PROCESS);
			tempOrder.setUpdateTime(new Date());
			manager.updateTempOrder(tempOrder);
		} else {
			Taxi2App.log("(restartOrder) fail " + orderResponse.isServerError() + " code=" + orderResponse.getErrorCode() + " description=" + orderResponse.getErrorDescription());
		}
	}

}
