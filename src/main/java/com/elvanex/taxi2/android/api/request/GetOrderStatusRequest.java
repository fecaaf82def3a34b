/*
 * Polls "weborders/<uid>" and maps the reply into an OrderStatusResponse with cost, car info,
 * required time, cancel comment, close reason and archive flag. The static wasOrdered and
 * startTime are shared by every instance, so successive polls remember when a car was first seen.
 * Within 20 seconds of that moment, a car disappearing or a driver cancel makes this request copy
 * the order, post the copy through the given client with PostOrderRequest and reset the shared
 * state. The old order gets an empty uid and the order field switches to the copy.
 */
package com.elvanex.taxi2.android.api.request;

import android.text.TextUtils;
import android.util.Log;

import com.oblezo.api.AbstractRequest;
import com.elvanex.taxi2.android.api.Client;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.fragment.OrderFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public final class GetOrderStatusRequest extends AbstractRequest<OrderStatusResponse> {
	
	private static final String TAG = "com.elvanex.taxi2.android.api.request.GetOrderStatusRequest";
	public static boolean wasOrdered = false;
	public static long startTime = 0;
	private Order order;
	private Client client;
	public static OrderFragment orderFragment;

	public GetOrderStatusRequest(String orderUid, Order order, Client client) {
		super("weborders/" + orderUid, GET);
		this.order = order;
		this.client = client;
		Log.d(TAG, "uid: " + orderUid);
	}

	@Override
	public OrderStatusResponse parseResponse(String content) throws Exception {
		Log.d(TAG, "response: " + content);
		JSONObject jsonObject = new JSONObject(content);
		
		String uid = jsonObject.optString("dispatching_order_uid");
		String cost = jsonObject.optString("order_cost");
		String currency = jsonObject.optString("currency");
		// Both a JSON null and the literal string "null" mean no car.
		String carInfo = jsonObject.isNull("order_car_info") ? null : jsonObject.optString("order_car_info");
		if ("null".equals(carInfo)) {
			carInfo = null;
		}
		// Tries the format with milliseconds, then without; if neither fits, orderTime stays null.
		String timeStr = jsonObject.isNull("required_time") ? null : jsonObject.optString("required_time");
        Date orderTime = null;
        if(!TextUtils.isEmpty(timeStr)) {
            try {
                orderTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(timeStr);
            } catch (ParseException e) {
                try {
                    orderTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timeStr);
                } catch (ParseException de) {
                    // orderTime stays null
                }
            }
        }
        // A required time already past is moved 10 minutes later: 14:00 read at 14:05 becomes
        // 14:10.
        if(orderTime!= null && new Date().compareTo(orderTime) > 0) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(orderTime);
            calendar.add(Calendar.MINUTE, 10);
            orderTime = calendar.getTime();
        }
		Log.d(TAG, "start time: " + String.valueOf(startTime));
		Log.d(TAG, "current time: " + String.valueOf(System.currentTimeMillis()));
		Log.d(TAG, "time form start: " + String.valueOf(System.currentTimeMillis() - startTime));
		Log.d(TAG, String.valueOf(wasOrdered));
		String cancelComment = jsonObject.isNull("cancel_reason_comment")? null : jsonObject.optString("cancel_reason_comment");
		if("null".equals(cancelComment)) cancelComment = null;
		// A missing close_reason counts as ORDER_IN_PROCESS.
		int closeReason =jsonObject.optInt("close_reason", OrderResponse.ORDER_IN_PROCESS);
		boolean isArchive = jsonObject.optBoolean("order_is_archive", false);
		
		// within 20 seconds of a car being assigned, a lost car means the order is posted again
		if (System.currentTimeMillis() - startTime < 20*1000) {
			Log.d(TAG, "startTime < 20000 ");
			// While startTime is 0 the elapsed time equals the whole clock value, so this branch
			// can only run after a car has set startTime. Reposting forces the in-process reason
			// and clears startTime and wasOrdered, so the next car seen starts a new window.
			if (carInfo == null && wasOrdered) {
				Log.d(TAG, "carInfo == null && wasOrdered ");
				Order newOrder = new Order(order);
				order.setUid("");
				order = newOrder;
				PostOrderRequest request = new PostOrderRequest(newOrder);
                client.execute(request);

                closeReason = OrderResponse.ORDER_IN_PROCESS;
                startTime = 0;
                wasOrdered = false;
			}
					
		}
		
		// The first reply with a car sets wasOrdered and, if unset, startTime. For the next 20
		// seconds the car info is withheld from the response, so callers see no car yet: car first
		// seen at t, a poll at t+5s reports none, one at t+25s passes it through. A driver cancel
		// in that window reposts the order.
		if (carInfo != null) {
			Log.d(TAG, "carInfo != null");
			wasOrdered = true;
			Log.d(TAG, "wasOrder, carInfo != 0: " + String.valueOf(wasOrdered));
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
				Log.d(TAG, "start time, carInfo != 0: " + String.valueOf(startTime));
			}
			if ((System.currentTimeMillis() - startTime < 20*1000)) {
				carInfo = null;
				Order newOrder = new Order(order);
				if (closeReason == OrderResponse.ORDER_CANCELLED_BY_DRIVER) {
					order.setUid("");
					order = newOrder;
					PostOrderRequest request = new PostOrderRequest(newOrder);
	                client.execute(request);

	                closeReason = OrderResponse.ORDER_IN_PROCESS;
	                startTime = 0;
	                wasOrdered = false;
				}
			}
		}

		OrderStatusResponse orderStatusResponse = new OrderStatusResponse(uid, cost, currency, carInfo, orderTime, cancelComment, closeReason, isArchive);
		// Keeps the raw reply text alongside the parsed fields.
		orderStatusResponse.setResponse(content);
		return orderStatusResponse;
	}

	@Override
	public OrderStatusResponse createErrorResponse(String errorTitle, String errorMessage) {
		return new OrderStatusResponse(errorTitle, errorMessage);
	}
}
