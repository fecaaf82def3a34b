/*
 * Describes a pickup or destination point with coordinates, a display title and address, a
 * server-side address, a house number, an entrance and a favorite flag, stored by ORMLite with an
 * optional link to its order. It is written and read in two forms, Parcelable and Externalizable,
 * and each form keeps its own fixed field order. The two query methods and getFormattedTitle fill
 * lazily cached strings (titleLowCase, addressLowCase, formattedTitle) on first use. Equality
 * depends only on serverAddress and number.
 */
package com.elvanex.taxi2.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

@DatabaseTable
public final class Place implements Parcelable, Externalizable {

    @DatabaseField(generatedId = true)
    private int _id = -1;

    @DatabaseField
    private float latitude;
    @DatabaseField
    private float longitude;
    @DatabaseField
    private String title;
    @DatabaseField
    private String address;

    @DatabaseField
    private String serverAddress;

    @DatabaseField
    private boolean isFavorite;

    @DatabaseField
    private String number;

    /**
     * Nullable foreign key in column order_id, so a place such as a favorite can exist without an
     * order.
     */
    @DatabaseField(canBeNull = true, columnName = "order_id", foreign = true)
    private Order order;

    @DatabaseField
    private int cityPort;

    @DatabaseField
    private String entrance;

    /**
     * Cached result of getFormattedTitle; it is not saved to the database or to either serialized
     * form.
     */
    private String formattedTitle;

    /**
     * Lower-cased copies of title and address, built on the first isOnQueryLowCase call and then
     * reused.
     */
    private String titleLowCase;

    private String addressLowCase;

    public Place() {}

    public Place(float latitude, float longitude, String title, String address, String serverAddress, boolean isFavorite) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.address = address;
        this.serverAddress = serverAddress;
        this.isFavorite = isFavorite;
    }

    /**
     * for making a copy and copy serializable parameters in it
     */
    public Place(Place place) {
        // Copies every field except _id and order, so the copy counts as a new row with no order
        // attached.
        this.latitude = place.latitude;
        this.longitude = place.longitude;
        this.title = place.title;
        this.address = place.address;
        this.serverAddress = place.serverAddress;
        this.number = place.number;
        this.isFavorite = place.isFavorite;
        this.cityPort = place.cityPort;
        this.entrance = place.entrance;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public int getCityPort() {
        return cityPort;
    }

    public void setCityPort(int cityPort) {
        this.cityPort = cityPort;
    }

    /**
     * The query must already be lower case, because only the place's strings are lowered here. It
     * is a substring match on title first, then address; e.g. title "Airport" and query "port"
     * give "airport".contains("port") and true. Once computed, the cached lower-case strings are
     * not rebuilt, even if the title changes later.
     */
    public boolean isOnQueryLowCase(String query_LowCase) {
        if (titleLowCase != null) {
            if (this.titleLowCase.contains(query_LowCase))
                return true;
        } else if (title != null) {
            titleLowCase = title.toLowerCase();
            Log.d("placeQuery", query_LowCase);
            Log.d("placeTitleLowCase", titleLowCase);
            if (titleLowCase.contains(query_LowCase))
                return true;
        }

        if (addressLowCase != null) {
            if (this.addressLowCase.contains(query_LowCase))
                return true;
        } else if (address != null) {
            addressLowCase = this.address.toLowerCase();
            if (addressLowCase.contains(query_LowCase))
                return true;
        }
        return false;
    }

    /**
     * Unlike isOnQueryLowCase, this is a prefix match on a freshly lowered serverAddress; e.g.
     * "Main st 5" matches "main" but not "st". A null serverAddress always gives false.
     */
    public boolean isOnQueryServerAddress(String queryLowCase) {
        if (serverAddress != null) {
            final String serverAddressLowCase = serverAddress.toLowerCase();
            if (serverAddressLowCase.startsWith(queryLowCase)) {
                Log.d("Place",serverAddress+" " +  queryLowCase +" true");
                return true;
            }
        }
        Log.d("Place",serverAddress+" " +  queryLowCase +" false");
        return false;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * Computed on the first call and then kept, so a later setTitle or setNumber does not change
     * the value returned here.
     */
    public String getFormattedTitle() {
        if (formattedTitle == null) {
            // Favorites always show their title, even if it is empty.
            if (isFavorite)
                formattedTitle = title;
            else if (TextUtils.isEmpty(title)) {
                // A non-favorite with no title falls back to the address, with the number appended
                // when present; e.g. address "Main st" and number "5" give "Main st 5".
                if (number != null)
                    formattedTitle = String.format("%s %s", address, number);
                else
                    formattedTitle = address;
            } else
                formattedTitle = title;
        }
        return formattedTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Place place = (Place) o;

        // Two places with the same serverAddress and number are equal even when their coordinates,
        // titles or ids differ.
        if (serverAddress != null ? !serverAddress.equals(place.serverAddress) : place.serverAddress != null)
            return false;
        if (number != null ? !number.equals(place.number) : place.number != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hash uses exactly the fields that equals compares, keeping the two consistent.
        int result = serverAddress != null ? serverAddress.hashCode() : 0;
        result = 31 * result + (number != null ? number.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Place{");
        sb.append("title='").append(title).append('\'');
        sb.append(", address='").append(address).append('\'');
        sb.append(", isFavorite=").append(isFavorite);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Place> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Place>() {
        @Override
        public Place createFromParcel(Parcel parcel, ClassLoader classLoader) {
            // Java evaluates arguments left to right, so the reads happen in the same order that
            // writeToParcel writes latitude, longitude, title, address, serverAddress and the
            // favorite flag.
            final Place p = new Place(parcel.readFloat(), parcel.readFloat(),
                    parcel.readString(), parcel.readString(), parcel.readString(),
                    parcel.readInt() == 1);
            p.setNumber(parcel.readString());
            // _id, cityPort and entrance come after number here, matching their position in
            // writeToParcel.
            p._id = parcel.readInt();
            p.cityPort=parcel.readInt();
            p.entrance=parcel.readString();
            return p;
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    });

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
        dest.writeString(title);
        dest.writeString(address);
        dest.writeString(serverAddress);
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeString(number);
        dest.writeInt(_id);
        dest.writeInt(cityPort);
        dest.writeString(entrance);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads follow writeExternal field for field; the order here is different from the Parcel
        // order, so each pair must be changed together.
        _id = in.readInt();
        latitude = in.readFloat();
        longitude = in.readFloat();
        // Strings go through readObject/writeObject, which keeps null values as null; the boolean
        // is stored as an int 1 or 0.
        isFavorite = in.readInt() == 1;
        title = (String) in.readObject();
        address = (String) in.readObject();
        serverAddress = (String) in.readObject();
        number = (String) in.readObject();
        cityPort=in.readInt();
        entrance=(String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(_id);
        out.writeFloat(latitude);
        out.writeFloat(longitude);
        out.writeInt(isFavorite ? 1 : 0);
        out.writeObject(title);
        out.writeObject(address);
        out.writeObject(serverAddress);
        out.writeObject(number);
        out.writeInt(cityPort);
        out.writeObject(entrance);
    }
}
