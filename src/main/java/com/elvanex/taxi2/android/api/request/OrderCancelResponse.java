/*
 * Outcome of cancelling an order: the uid and a numeric result code, or an error title and message
 * via the second constructor.
 */
package com.elvanex.taxi2.android.api.request;

import com.elvanex.taxi2.android.api.Taxi2Response;

public final class OrderCancelResponse extends Taxi2Response {

    /**
     * Values that result takes, read from the server's order_client_cancel_result field.
     */
    public static final int NOT_CANCELED = 0;
    public static final int CANCELED = 1;
    public static final int NEED_APROVE = 2;

    private String uid;
    private int result;

    public OrderCancelResponse(String uid, int result) {
        this.uid = uid;
        this.result = result;
    }

    /**
     * Error form leaves uid null and result 0.
     */
    public OrderCancelResponse(String errorTitle, String errorMessage) {
        super(errorTitle, errorMessage);
    }

    public String getUid() {
        return (this.uid);
    }

    public int getResult() {
        return (this.result);
    }
}
