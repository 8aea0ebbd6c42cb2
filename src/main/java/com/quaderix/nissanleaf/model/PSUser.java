/*
 * Carries one string as a Parcelable. Gson fills it from the key first_name through the snake_case
 * naming policy. readString and writeString both accept null, so a missing name survives
 * parceling.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The author of a review. The first name may be null or blank.
 */
public class PSUser implements Parcelable {

    String firstName;

    protected PSUser(Parcel in) {
        firstName = in.readString();
    }

    public String getFirstName() {
        return firstName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
    }

    public static final Creator<PSUser> CREATOR = new Creator<PSUser>() {
        @Override
        public PSUser createFromParcel(Parcel in) {
            return new PSUser(in);
        }

        @Override
        public PSUser[] newArray(int size) {
            return new PSUser[size];
        }
    };
}
