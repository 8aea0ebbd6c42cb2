/*
 * Holds photo metadata and parcels it as two strings, a timestamp and a caption. A null creation
 * date is carried as -1.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PSPhoto implements Parcelable {

    String thumbnail, url, caption;
    Date createdAt;

    protected PSPhoto(Parcel in) {
        thumbnail = in.readString();
        url = in.readString();
        long time = in.readLong();
        // -1 means no date, so a Date of exactly -1 ms would be restored as null.
        createdAt = time != -1 ? new Date(time) : null;
        caption = in.readString();
    }

    public String getCaption() {
        return caption;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is thumbnail, url, time, caption, which must match the constructor.
        dest.writeString(thumbnail);
        dest.writeString(url);
        dest.writeLong(createdAt != null ? createdAt.getTime() : -1);
        dest.writeString(caption);
    }

    public static final Creator<PSPhoto> CREATOR = new Creator<PSPhoto>() {
        @Override
        public PSPhoto createFromParcel(Parcel in) {
            return new PSPhoto(in);
        }

        @Override
        public PSPhoto[] newArray(int size) {
            return new PSPhoto[size];
        }
    };
}
