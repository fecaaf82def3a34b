/*
 * Builds a POST to "weborders/cost" from an Order, serialising customer, time, route, services and
 * comment into one JSON body once, in the constructor. getPostLength and writePost both read those
 * same prepared bytes, so the declared length matches what is written. The reply's order uid, cost
 * and currency become a CostResponse; failures become one carrying an error title and message.
 */
package com.elvanex.taxi2.android.api.request;

import android.text.TextUtils;

import com.oblezo.api.AbstractRequest;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetCostRequest extends AbstractRequest<CostResponse> {
    private JSONObject jsonObject;
    private byte[] postData;

    public GetCostRequest(Order order) {
        super("weborders/cost", POST);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user_full_name", order.getUserName());
        // Dashes go into a 10-digit phone from the right so earlier inserts don't shift later
        // positions: "0501234567" becomes "05012345-67", then "050123-45-67", then
        // "050-123-45-67". Other lengths pass unchanged.
        final StringBuilder phoneBuilder = new StringBuilder();
        phoneBuilder.append(order.getUserPhone());
        if(phoneBuilder.length() == 10) {
            phoneBuilder.insert(8, "-");
            phoneBuilder.insert(6, "-");
            phoneBuilder.insert(3, "-");
        }
        params.put("user_phone", phoneBuilder.toString());

        // No order time means now, which is never a reservation.
        Date orderDate = order.getDateTime();
        if (orderDate == null) {
            orderDate = new Date();
        }
        // orders due 26 minutes or more ahead count as reservations
        if(orderDate.getTime() - System.currentTimeMillis() >= 26*60*1000) {
            // 26 minutes is 1560000 ms; an order 30 minutes ahead (1800000 ms) is a reservation,
            // one 20 minutes ahead is not.
            params.put("reservation", true);
        } else {
            params.put("reservation", false);
        }
        params.put("add_cost", order.getAdditionalCost());
        // Formatted in the device's default time zone with milliseconds and no zone suffix.
        params.put("required_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(orderDate));

        // Each place becomes an object with "name" and "number", in route order; a route with a
        // single place is also flagged as undefined.
        JSONArray jsonarray = new JSONArray();
        for (Place place : order.getPlaces()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("name", place.getServerAddress());
            map.put("number", place.getNumber());
            jsonarray.put(new JSONObject(map));
        }
        if(order.getPlaces().size() == 1) {
            params.put("route_undefined", true);
        }
        params.put("route", jsonarray);

        // Each service with a non-empty tag adds a flag of that name set to true; a tag equal to
        // an existing key overwrites that key.
        for (Service service : order.getServices()) {
            if (!TextUtils.isEmpty(service.getTag())) {
                params.put(service.getTag(), true);
            }
        }
        if (!TextUtils.isEmpty(order.getComment())) {
            params.put("comment", order.getComment());
        }

        params.put("dispatcherId", 1);
        params.put("taxiColumnId", 0);

        jsonObject = new JSONObject(params);
        try {
            postData = jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Taxi2App.handle(e);
            postData = jsonObject.toString().getBytes();
        }
    }

    @Override
    public int getPostLength() {
        return postData.length;
    }

    @Override
    public void writePost(OutputStream out) throws IOException {
        out.write(postData, 0, postData.length);
        out.flush();
    }

    @Override
    public CostResponse parseResponse(String content) throws Exception {
        JSONObject jsonObject = new JSONObject(content);
        String uid = jsonObject.optString("dispatching_order_uid");
        String cost = jsonObject.optString("order_cost");
        String currency = jsonObject.optString("currency");
        return new CostResponse(uid, cost, currency);
    }

    @Override
    public CostResponse createErrorResponse(String errorTitle, String errorMessage) {
        return new CostResponse(errorTitle, errorMessage);
    }
}
