/*
 * Pairs a location with the time something happened there. The location is parcelled as a nested
 * Parcelable and the time as epoch milliseconds.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PSActivity implements Parcelable {

    PSLocation location;
    Date happenedAt;

    protected PSActivity(Parcel in) {
        // PSLocation's class loader is passed so the nested object's CREATOR can be resolved. A
        // null location round-trips as null.
        location = in.readParcelable(PSLocation.class.getClassLoader());
        long time = in.readLong();
        // -1 stands for a missing date, so a Date of exactly -1 ms would also come back as null.
        happenedAt = time != -1 ? new Date(time) : null;
    }

    public Date getHappenedAt() {
        return happenedAt;
    }

    public PSLocation getLocation() {
        return location;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(location, flags);
        // Writes -1 for a null date to match the constructor's check.
        dest.writeLong(happenedAt != null ? happenedAt.getTime() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PSActivity> CREATOR = new Creator<PSActivity>() {
        @Override
        public PSActivity createFromParcel(Parcel in) {
            return new PSActivity(in);
        }

        @Override
        public PSActivity[] newArray(int size) {
            return new PSActivity[size];
        }
    };
}
