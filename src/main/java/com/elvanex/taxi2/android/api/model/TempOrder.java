/*
 * Records, per order uid, the last update time, a time until which the entry is waited on, and the
 * kind of update, as an ORMLite row with dates saved as long milliseconds. isActive checks the
 * clock against waitTime, so waitTime must be set first. Equality and hash use only orderUid and
 * updateTime.
 */
package com.elvanex.taxi2.android.api.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public final class TempOrder {
	
	/**
	 * Values for updateType; UPDATE_PROCESS is what a new record starts with.
	 */
	public static final int UPDATE_PROCESS = -1;
	public static final int UPDATE_CAR_SEARCHED = 0;
	public static final int UPDATE_CAR_CHANGED = 1;
	public static final int UPDATE_TIME_CHANGED = 2;

	@DatabaseField(id = true)
    private String orderUid;
    
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date updateTime;
    
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date waitTime;

    @DatabaseField
    private int updateType = UPDATE_PROCESS;
	
	public TempOrder() {
    }
	
	public TempOrder(String orderUid, Date updateTime) {
        this.orderUid = orderUid;
        this.updateTime = updateTime;
    }
	
	public void setOrderUid(String orderUid) {
        this.orderUid = orderUid;
    }
    
    public String getOrderUid() {
        return (this.orderUid);
    }
	
	public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
    
    public Date getUpdateTime() {
        return (this.updateTime);
    }
    
    public Date getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(Date waitTime) {
		this.waitTime = waitTime;
	}
	
	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}
	
	/**
	 * True while now is before waitTime; a null waitTime, as the two-argument constructor leaves
	 * it, makes compareTo throw NullPointerException.
	 */
	public boolean isActive() {
		Date now = new Date();
		return now.compareTo(waitTime) < 0;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TempOrder tempOrder = (TempOrder) o;

        // Both fields are dereferenced directly, so a record missing either throws here instead of
        // returning false.
        if (!orderUid.equals(tempOrder.orderUid)) return false;
        if (!updateTime.equals(tempOrder.updateTime)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Same two fields as equals, so equal records hash alike; a null in either throws.
        int result = orderUid.hashCode();
        return 31 * result + updateTime.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TempOrder{");
        sb.append("orderUid='").append(orderUid).append('\'');
        sb.append(", updateTime=").append(updateTime);
        sb.append(", waitTime=").append(waitTime);
        sb.append(", updateType=").append(updateType);
        sb.append('}');
        return sb.toString();
    }
}
