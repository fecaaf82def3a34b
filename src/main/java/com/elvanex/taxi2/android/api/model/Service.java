/*
 * Describes an extra service that can be attached to an order, with icon and title resource ids
 * and a tag string, stored by ORMLite under a manually set id. Like Place, it has Parcelable and
 * Externalizable forms, each with its own field order. Equality and the hash code rest on id
 * alone.
 */
package com.elvanex.taxi2.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

@DatabaseTable
public final class Service implements Parcelable, Externalizable {

    /**
     * Not generated: the four-argument constructor uses titleResId as the id, and setId can change
     * it.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int iconResId;

    @DatabaseField
    private int iconActResId;

    @DatabaseField
    private int titleResId;

    @DatabaseField
    private String tag;

    /**
     * Foreign link back to the owning order; it is not written to either serialized form.
     */
    @DatabaseField(foreign = true)
    private Order order;

    /**
     * Not a database column and not written by either serialized form, so a service rebuilt from
     * storage, a Parcel or an object stream starts with price 0.
     */
    private int price = 0;

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public Service() {
        // needed by ormlite
    }

    public Service(int iconResId, int iconActResId, int titleResId, String tag) {
        // Defaulting the id to titleResId means two services with the same title resource are
        // equal; e.g. new Service(a, b, 42, t) has id 42.
        this.id = titleResId;
        this.iconResId = iconResId;
        this.iconActResId = iconActResId;
        this.titleResId = titleResId;
        this.tag = tag;
    }

    protected void setId(int id) {
        this.id = id;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getTag() {
        return tag;
    }

    public int getIconActResId() {
        return iconActResId;
    }

    public int getId() {
        return id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Service service = (Service) o;

        // Icons, title, tag and price are ignored, so services with the same id are treated as the
        // same service in lists and sets.
        if (id != service.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Service{");
        sb.append("id=").append(id);
        sb.append('}');
        return sb.toString();
    }

    public static final Creator<Service> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Service>() {
        @Override
        public Service createFromParcel(Parcel parcel, ClassLoader classLoader) {
            // Arguments are read left to right, matching the write order iconResId, iconActResId,
            // titleResId, tag. The id the constructor derives from titleResId is then overwritten
            // by the id that was written last.
            final Service service = new Service(parcel.readInt(), parcel.readInt(),
                    parcel.readInt(), parcel.readString());
            service.setId(parcel.readInt());
            return service;
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    });

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iconResId);
        dest.writeInt(iconActResId);
        dest.writeInt(titleResId);
        dest.writeString(tag);
        dest.writeInt(id);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Here id comes first, unlike the Parcel form where it comes last; each read order must
        // match its own write method.
        id = in.readInt();
        iconResId = in.readInt();
        iconActResId = in.readInt();
        titleResId = in.readInt();
        tag = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(id);
        out.writeInt(iconResId);
        out.writeInt(iconActResId);
        out.writeInt(titleResId);
        out.writeObject(tag);
    }
}
