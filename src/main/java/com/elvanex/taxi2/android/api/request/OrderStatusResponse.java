/*
 * Holds an order's status as read-only values. It is built either from the full set of status
 * fields or, through the superclass, from an error title and message. In the error case the status
 * fields stay null, closeReason stays -1 and isArchived stays false. A separate raw response
 * string can be set and read independently of either constructor.
 */
package com.elvanex.taxi2.android.api.request;

import com.elvanex.taxi2.android.api.Taxi2Response;

import java.util.Date;

public final class OrderStatusResponse extends Taxi2Response {
    
    private String uid;
    private String cost;
    private String currency;
    private String carInfo;
    private Date date;
    
    public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	private String cancelComment;
    
    /**
     * -1 is the value left in place when no close reason is supplied, as happens in the error
     * constructor.
     */
    private int closeReason = -1;
    
    private boolean isArchived = false;

	/**
	 * Only written through setResponse; neither constructor touches it, so it is null until set.
	 */
	private String response;

    public OrderStatusResponse(String uid, String cost, String currency, String carInfo, Date carTime, String cancelComment, int closeReason, boolean isArchived) {
        this.uid = uid;
        this.cost = cost;
        this.currency = currency;
        this.carInfo = carInfo;
        // The car time is kept in the date field, and getCarTime returns it.
        this.date = carTime;
        this.closeReason = closeReason;
        this.cancelComment = cancelComment;
        this.isArchived = isArchived;
    }
    
    public OrderStatusResponse(String errorTitle, String errorMessage) {
        super(errorTitle, errorMessage);
    }

    public boolean isArchived() {
        return isArchived;
    }

    public int getCloseReason() {
        return closeReason;
    }

    public String getUid() {
        return uid;
    }

    public String getCost() {
        return cost;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCarInfo() {
        return carInfo;
    }

    public Date getCarTime() {
        return date;
    }

    public String getCancelComment() {
        return cancelComment;
    }
    
}
