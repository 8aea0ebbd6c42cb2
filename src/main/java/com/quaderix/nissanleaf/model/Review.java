/*
 * Gson builds this from server JSON, or the setters fill it before posting, and it moves between
 * screens as a Parcelable. writeToParcel and the parcel constructor must keep the same field
 * order, because a Parcel has no keys and any mismatch shifts every later read.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A check-in. Rating is 1 for a successful charge, -1 for could not charge and 0 for a tip.
 * The position fields stay null unless set, so Gson leaves them out of a posted review.
 */
public class Review implements Parcelable {

    /**
     * In an instance made with the no-arg constructor, id stays 0 and rating stays 0 until set.
     */
    int id, rating;
    String comment;
    Date createdAt;
    PSUser user;
    /**
     * Boxed so "not set" differs from 0.0, which is a real coordinate and would otherwise be
     * posted.
     */
    Double latitude, longitude;
    Float geoAccuracy;

    public Review() {
    }

    /**
     * Read in writeToParcel's order. -1 stands for a null date, and a byte flag before each
     * position field tells whether a value follows.
     */
    protected Review(Parcel in) {
        id = in.readInt();
        rating = in.readInt();
        comment = in.readString();
        long time = in.readLong();
        createdAt = time != -1 ? new Date(time) : null;
        // readParcelable needs PSUser's class loader to find its CREATOR, and it returns null when
        // writeParcelable was given null.
        user = in.readParcelable(PSUser.class.getClassLoader());
        latitude = in.readByte() != 0 ? in.readDouble() : null;
        longitude = in.readByte() != 0 ? in.readDouble() : null;
        geoAccuracy = in.readByte() != 0 ? in.readFloat() : null;
    }

    public String getComment() {
        return comment;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public PSUser getUser() {
        return user;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setGeoAccuracy(float geoAccuracy) {
        this.geoAccuracy = geoAccuracy;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(rating);
        dest.writeString(comment);
        // A null date is written as -1, which is the marker the parcel constructor checks for.
        dest.writeLong(createdAt != null ? createdAt.getTime() : -1);
        dest.writeParcelable(user, flags);
        // Either a flag of 1 and then the value, or a flag of 0 alone. For example, latitude 48.85
        // writes 1 then 48.85, and a null writes only 0.
        dest.writeByte((byte) (latitude != null ? 1 : 0));
        if (latitude != null) {
            dest.writeDouble(latitude);
        }
        dest.writeByte((byte) (longitude != null ? 1 : 0));
        if (longitude != null) {
            dest.writeDouble(longitude);
        }
        dest.writeByte((byte) (geoAccuracy != null ? 1 : 0));
        if (geoAccuracy != null) {
            dest.writeFloat(geoAccuracy);
        }
    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };
}
