/*
 * Result of a cost query: order uid, cost and currency as strings from the server, or an error
 * title and message via the second constructor.
 */
package com.elvanex.taxi2.android.api.request;

import com.elvanex.taxi2.android.api.Taxi2Response;

public final class CostResponse extends Taxi2Response {

    private String uid;
    private String cost;
    private String currency;

    public CostResponse(String uid, String cost, String currency) {
        this.uid = uid;
        this.cost = cost;
        this.currency = currency;
    }

    /**
     * Error form leaves uid, cost and currency null.
     */
    public CostResponse(String errorTitle, String errorMessage) {
        super(errorTitle, errorMessage);
    }

    public String getUid() {
        return (this.uid);
    }

    public String getCost() {
        return (this.cost);
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCurrency() {
        return (this.currency);
    }
}
