/*
 * Holds one taxi order and moves it between three forms: an ORMLite row whose places and services
 * sit in eager foreign collections, an Android Parcel, and a Bundle. The plain lists placesList
 * and servicesList are what the getters, setters, copy constructor, Parcel code and Bundle code
 * all use. After ORMLite loads an order, initLists must copy the foreign collections into those
 * lists. writeToParcel and CREATOR use the same field order, and writeToBundle and readFromBundle
 * use the same keys. Equality rests on the generated _id and uid together.
 */
package com.elvanex.taxi2.android.api.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;

@DatabaseTable
public final class Order implements Parcelable {

    /**
     * Stays -1 until ORMLite assigns a generated id, so -1 marks an order that has not been stored
     * yet.
     */
    @DatabaseField(generatedId = true)
    private int _id = -1;

    @DatabaseField
    private String uid;

    @DatabaseField
    private String userName = "GuestA1";

    @DatabaseField
    private String userPhone;

    /**
     * Filled by ORMLite when an order is loaded; the rest of the class reads placesList instead,
     * which initLists fills from here.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Place> placesCollection;

    /**
     * Working list of places used by every accessor and by both Parcel and Bundle code; it is not
     * itself a database column.
     */
    private ArrayList<Place> placesList = new ArrayList<Place>(2);

    @ForeignCollectionField(eager = true)
    private ForeignCollection<Service> servicesCollection;

    private ArrayList<Service> servicesList = new ArrayList<Service>(2);

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dateTime;

    @DatabaseField
    private String status;

    @DatabaseField
    private boolean isActive;

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date carTime;

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date orderTime;

    @DatabaseField
    private String carInfo;

    @DatabaseField
    private String comment;

    @DatabaseField
    private String cost;

    @DatabaseField
    private String cancelInfo;

    @DatabaseField
    private int additionalCost;

    @DatabaseField
    private int cityPort;

    public Order() {
        // needed by ormlite
    }

    /**
     * @param order order to copy
     */
    public Order(Order order) {
        // Only the user details, comment, city port, places and services are carried over; _id
        // stays -1 and uid, status and all times stay null, so the copy is a new, unsaved order.
        this.userName = order.userName;
        this.userPhone = order.userPhone;
        this.comment = order.comment;
        this.cityPort = order.cityPort;

        // Favorite places are shared by reference, while other places go through Place(Place),
        // which leaves _id at -1 and order unset, so saving the copy creates new place rows.
        for (Place p : order.placesList) {
            if (p.isFavorite()) // favorites are shared, other places are copied
                placesList.add(p);
            else
                placesList.add(new Place(p));
        }

        // The list is new but the Service objects are the same instances as in the source order.
        servicesList.addAll(order.servicesList);
    }

    public boolean isReservation() {
        // Both times must be set, and the requested time must be at least 26 minutes (26 * 60 *
        // 1000 ms) after the order was made; e.g. ordered at 12:00 for 12:30 gives 30 minutes and
        // true, for 12:20 gives 20 minutes and false.
        return dateTime != null && orderTime != null && dateTime.getTime() - orderTime.getTime() >= 26 * 60 * 1000;
    }

    public void setCityPort(int cityPort) {
        this.cityPort = cityPort;
    }

    public int getCityPort() {
        return cityPort;
    }

    /**
     * Call once after ORMLite has loaded the order; each call appends the collections' contents
     * again, so a second call duplicates every place and service.
     */
    public void initLists() {
        if (placesCollection != null)
            placesList.addAll(placesCollection);
        if (servicesCollection != null)
            servicesList.addAll(servicesCollection);
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public int getAdditionalCost() {
        return additionalCost;
    }

    public void setAdditionalCost(int additionalCost) {
        this.additionalCost = additionalCost;
    }

    public int getId() {
        return _id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public ArrayList<Place> getPlaces() {
        return placesList;
    }

    /**
     * The contents are copied into the existing list, so the caller's list can be changed
     * afterwards without affecting this order. The live list passed back in is kept as it is.
     */
    public void setPlaces(ArrayList<Place> placesList) {
        // The identity check matters: passing back the list from getPlaces would otherwise clear
        // it before it is copied, leaving the order with no places.
        if (placesList != this.placesList) {
            this.placesList.clear();
            for (Place p : placesList)
                this.placesList.add(p);
        }
    }

    public ArrayList<Service> getServices() {
        return servicesList;
    }

    public void setServices(ArrayList<Service> servicesList) {
        // Same guard as in setPlaces, so setServices(getServices()) does not clear the list it is
        // about to copy from.
        if (servicesList != this.servicesList) {
            this.servicesList.clear();
            this.servicesList.addAll(servicesList);
        }
    }


    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCarTime() {
        return carTime;
    }

    public void setCarTime(Date carTime) {
        this.carTime = carTime;
    }

    public String getCarInfo() {
        return carInfo;
    }

    public void setCarInfo(String carInfo) {
        this.carInfo = carInfo;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    public String getCancelInfo() {
        return cancelInfo;
    }

    public void setCancelInfo(String cancelInfo) {
        this.cancelInfo = cancelInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared rather than instanceof, so only exact Order instances can be
        // equal.
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        // Two unsaved orders (_id -1) with the same uid, or both with null uid, count as equal.
        if (_id != order._id) return false;
        if (uid != null ? !uid.equals(order.uid) : order.uid != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal orders always get equal hash codes.
        int result = _id;
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        return result;
    }

    public static final Parcelable.Creator<Order> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Order>() {

        @Override
        public Order createFromParcel(Parcel parcel, ClassLoader classLoader) {
            final Order order = new Order();

            // Reads must follow the exact order of writeToParcel; _id is set directly because it
            // has no setter.
            order._id = parcel.readInt();
            order.setUid(parcel.readString());
            order.setUserName(parcel.readString());
            order.setUserPhone(parcel.readString());
            order.setStatus(parcel.readString());
            order.setComment(parcel.readString());
            order.setCost(parcel.readString());
            order.setCarInfo(parcel.readString());
            order.setCancelInfo(parcel.readString());
            order.setAdditionalCost(parcel.readInt());


            // The Place class loader lets the Parcel rebuild Place objects through Place.CREATOR.
            final Parcelable parcelables[] = parcel.readParcelableArray(Place.class.getClassLoader());

            final ArrayList<Place> placesList = new ArrayList<Place>();
            // Each element is cast back to Place; with an empty array the order simply gets no
            // places.
            for (Parcelable p : parcelables) {
                placesList.add((Place) p);
            }

            // setPlaces copies into the order's own list, so the temporary list built here is not
            // kept.
            order.setPlaces(placesList);

            final Parcelable servicesParcelables[] = parcel.readParcelableArray(Service.class.getClassLoader());

            final ArrayList<Service> servicesList = new ArrayList<Service>();
            for (Parcelable p : servicesParcelables) {
                servicesList.add((Service) p);
            }

            order.setServices(servicesList);

            // Dates travel as Serializable; a null Date written by writeToParcel comes back as
            // null.
            order.setDateTime((Date) parcel.readSerializable());
            order.setCarTime((Date) parcel.readSerializable());
            order.setOrderTime((Date) parcel.readSerializable());

            order.setCityPort(parcel.readInt());

            return order;
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    });

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromBundle(Bundle in) {
        // Keys must match those in writeToBundle; isActive and the ORMLite collections are not
        // part of the Bundle, so they keep their current values.
        _id = in.getInt("_id");
        uid = in.getString("uid");
        userName = in.getString("userName");
        userPhone = in.getString("userPhone");
        status = in.getString("status");
        comment = in.getString("comment");
        cost = in.getString("cost");
        carInfo = in.getString("carInfo");
        cancelInfo = in.getString("cancelInfo");
        additionalCost = in.getInt("additionalCost");
        dateTime = (Date) in.getSerializable("dateTime");
        carTime = (Date) in.getSerializable("carTime");
        orderTime = (Date) in.getSerializable("orderTime");
        // Unlike setPlaces, the Bundle's list objects replace the order's lists outright, so any
        // list earlier returned by getPlaces or getServices is no longer the order's list.
        placesList = (ArrayList<Place>) in.getSerializable("places");
        servicesList = (ArrayList<Service>) in.getSerializable("services");
        cityPort = in.getInt("cityPort");
    }

    public void writeToBundle(Bundle b) {
        b.putInt("_id", _id);
        b.putString("uid", uid);
        b.putString("userName", userName);
        b.putString("userPhone", userPhone);
        b.putString("status", status);
        b.putString("comment", comment);
        b.putString("cost", cost);
        b.putString("carInfo", carInfo);
        b.putString("cancelInfo", cancelInfo);
        b.putInt("additionalCost", additionalCost);
        b.putSerializable("dateTime", dateTime);
        b.putSerializable("carTime", carTime);
        b.putSerializable("orderTime", orderTime);
        // The lists go in as Serializable ArrayLists; their elements are written through Place's
        // and Service's Externalizable methods.
        b.putSerializable("places", placesList);
        b.putSerializable("services", servicesList);
        b.putInt("cityPort", cityPort);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here is the read order in CREATOR; adding a field means adding it at the
        // same position in both places.
        dest.writeInt(_id);
        dest.writeString(uid);
        dest.writeString(userName);
        dest.writeString(userPhone);
        dest.writeString(status);
        dest.writeString(comment);
        dest.writeString(cost);
        dest.writeString(carInfo);
        dest.writeString(cancelInfo);
        dest.writeInt(additionalCost);
        // Lists are turned into typed arrays because Parcel.writeParcelableArray takes an array,
        // not a List.
        dest.writeParcelableArray(placesList.toArray(new Place[placesList.size()]), flags);
        dest.writeParcelableArray(servicesList.toArray(new Service[servicesList.size()]), flags);
        dest.writeSerializable(dateTime);
        dest.writeSerializable(carTime);
        dest.writeSerializable(orderTime);
        dest.writeInt(cityPort);
    }

    public boolean isDriver() {
        // True when any service carries the tag "driver"; with no services it returns false.
        for (Service service : getServices()) {
            if (service.getTag().equals("driver")) return true;
        }
        return false;
    }
}
