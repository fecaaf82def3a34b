/*
 * Maps an Order into a JSON body for a POST to weborders, writes it to the connection and parses
 * the reply into an OrderResponse. The constructor does all the mapping once and keeps the result
 * in jsonObject. getPostLength and writePost each serialize that object again. parseResponse also
 * stores the returned order uid in the static newUid.
 */
package com.elvanex.taxi2.android.api.request;

import android.text.TextUtils;
import android.util.Log;

import com.oblezo.api.AbstractRequest;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.model.Order;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PostOrderRequest extends AbstractRequest<OrderResponse> {
	private static final String TAG = "com.elvanex.taxi2.android.api.request.PostOrderRequest";
    
    private JSONObject jsonObject;

    public PostOrderRequest(Order order) {
        super("weborders", POST);
        HashMap<String, Object> map = new HashMap<String, Object>();

        StringBuilder phone = new StringBuilder();
        phone.append(order.getUserPhone());
        // A 10-character phone gets dashes inserted from the right so earlier offsets stay valid,
        // e.g. 0501234567 becomes 05012345-67, then 050123-45-67, then 050-123-45-67; any other
        // length is sent unchanged.
        if (phone.length() == 10) {
            phone.insert(8, "-");
            phone.insert(6, "-");
            phone.insert(3, "-");
        }
        map.put("user_phone", phone.toString());

        map.put("user_full_name", order.getUserName());
        
        Date reservationDate = order.getDateTime();
        // A missing date means now, which is under the 26-minute threshold and so is sent as a
        // non-reservation.
        if (reservationDate == null) reservationDate = new Date();

        // orders at least 26 minutes ahead are sent as reservations
        if (reservationDate.getTime() - System.currentTimeMillis() >= 26 * 60 * 1000) {
            // The threshold is 1,560,000 ms: a time 30 minutes ahead is a reservation, one 10
            // minutes ahead is not.
            map.put("reservation", true);
        } else {
            map.put("reservation", false);
        }
        
        map.put("add_cost", order.getAdditionalCost());
        
        // The pattern carries no zone, so required_time is the device's local time with
        // milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        map.put("required_time", format.format(reservationDate));

        JSONArray route = new JSONArray();
        boolean isFirst = true;
        String entrance = null;
        // Every place adds its server address and number to route, in order. Only the first
        // place's entrance is kept, and only if it is non-empty.
        for (Place p : order.getPlaces()) {
            if (isFirst) {
                if(!TextUtils.isEmpty(p.getEntrance())) entrance = p.getEntrance();
                isFirst = false;
            }
            HashMap<String, String> placemap = new HashMap<String, String>();
            placemap.put("name", p.getServerAddress());
            placemap.put("number", p.getNumber());
            route.put(new JSONObject(placemap));
        }
        // route_undefined is added only for exactly one place; with more places the key is omitted
        // rather than sent as false.
        if (order.getPlaces().size() == 1) {
            map.put("route_undefined", true);
        }
        map.put("route", route);
        
        // Each service with a non-empty tag becomes a top-level key set to true; a repeated tag
        // just sets the same key again.
        for (Service service : order.getServices()) {
            if(!TextUtils.isEmpty(service.getTag())) {
                map.put(service.getTag(), true);
            }
        }
        
        // With an entrance, the comment starts with a localized entrance label and the entrance
        // number, followed by the user's comment when there is one.
        if(entrance != null) {
            map.put("route_address_entrance_from", entrance);
            if(!TextUtils.isEmpty(order.getComment())) {
                map.put("comment", String.format("Парадное №%s. %s", entrance, order.getComment()));
            } else {
                map.put("comment", String.format("Парадное №%s", entrance));
            }
        } else if(!TextUtils.isEmpty(order.getComment())) {
            map.put("comment", order.getComment());
        }
        
        jsonObject = new JSONObject(map);
        Taxi2App.log("POST ORDER " + jsonObject.toString());
        Log.d(TAG,"jsonObject: "+jsonObject.toString());
    }

	@Override
    public int getPostLength() {
        // Counts bytes in the default charset, the same one the writer in writePost uses.
        // Multibyte text such as the Cyrillic comment label is therefore counted by its encoded
        // size.
        return jsonObject.toString().getBytes().length;
    }

    @Override
    public void writePost(OutputStream out) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(out);
        writer.write(jsonObject.toString());
        writer.flush();
        // Closing the writer also closes the underlying output stream.
        writer.close();
        Log.d(TAG,"writePost finish");

    }

    /**
     * Static, so it holds the uid from the most recently parsed reply across all instances.
     */
    public static String newUid;
    
    @Override
    public OrderResponse parseResponse(String response) throws Exception {
        JSONObject object = new JSONObject(response);
        // optString gives an empty string when the key is missing; timeout and delay default to 0
        // the same way.
        String uid = object.optString("dispatching_order_uid");
        Log.d(TAG,"parseResponse.uid"+uid);

        newUid = uid;
        
        int timeout = object.optInt("find_car_timeout", 0);
        int delay = object.optInt("find_car_delay", 0);
        return new OrderResponse(uid, timeout, delay);
    }

    @Override
    public OrderResponse createErrorResponse(String errorTitle, String errorMessage) {
        return new OrderResponse(errorTitle, errorMessage);
    }

}
