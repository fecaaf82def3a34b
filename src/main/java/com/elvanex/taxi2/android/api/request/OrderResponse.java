/*
 * Result of placing an order: the server uid with searchTime and searchDelay, a cost set later
 * through setCost, or an error title and message. Its static codes are the close-reason values
 * that the status request compares against, notably ORDER_IN_PROCESS and
 * ORDER_CANCELLED_BY_DRIVER.
 */
package com.elvanex.taxi2.android.api.request;

import com.elvanex.taxi2.android.api.Taxi2Response;

public final class OrderResponse extends Taxi2Response {

    /**
     * Three codes are processed values (0, 8 and 9), so a test for a processed order has all three
     * to cover.
     */
    public static final int ORDER_PROCESSED = 0;
    public static final int ORDER_PROCESSED_1 = 8;
    public static final int ORDER_PROCESSED_2 = 9;
    public static final int ORDER_CANCELLED_BY_USER = 1;
    public static final int ORDER_CANCELLED_BY_DRIVER = 2;
    public static final int ORDER_CANCELLED_BY_TAXI = 3;
    public static final int ORDER_NO_CAR = 4;
    public static final int ORDER_RECHECK = 5;
    public static final int ORDER_CANCELLED_BY_USER_MONEY = 6;
    public static final int ORDER_CANCELLED_BY_USER_TIME = 7;
    /**
     * -1 is the close reason used when a status reply has none, and the value forced after an
     * order is reposted.
     */
    public static final int ORDER_IN_PROCESS = -1;

    private String uid;
    private int searchTime;
    private int searchDelay;
    private String cost;

    public OrderResponse(String uid, int searchTime, int searchDelay) {
        this.uid = uid;
        this.searchTime = searchTime;
        this.searchDelay = searchDelay;
    }

    public OrderResponse(String errorTitle, String errorMessage) {
        super(errorTitle, errorMessage);
    }

    /**
     * Starts null; the constructors never set it, only setCost does.
     */
    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public int getSearchDelay() {
        return (this.searchDelay);
    }

    public String getUid() {
        return (this.uid);
    }

    public int getSearchTime() {
        return (this.searchTime);
    }
}
