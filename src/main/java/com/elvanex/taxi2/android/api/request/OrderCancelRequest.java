/*
 * Sends a PUT to "weborders/cancel/<uid>" for the order's uid and reads back the uid and a numeric
 * result, whose values are the constants in OrderCancelResponse. Failures become an
 * OrderCancelResponse with an error title and message.
 */
package com.elvanex.taxi2.android.api.request;

import com.oblezo.api.AbstractRequest;
import com.elvanex.taxi2.android.api.model.Order;

import org.json.JSONObject;

public final class OrderCancelRequest extends AbstractRequest<OrderCancelResponse> {

    public OrderCancelRequest(Order order) {
        super("weborders/cancel/" + order.getUid(), PUT);
    }

    @Override
    public OrderCancelResponse parseResponse(String content) throws Exception {
        JSONObject jsonObject = new JSONObject(content);
        String uid = jsonObject.optString("dispatching_order_uid");
        // A missing result reads as 0, the same value as NOT_CANCELED.
        int result = jsonObject.optInt("order_client_cancel_result");
        return new OrderCancelResponse(uid, result);
    }

    @Override
    public OrderCancelResponse createErrorResponse(String errorTitle, String errorMessage) {
        return new OrderCancelResponse(errorTitle, errorMessage);
    }
}
