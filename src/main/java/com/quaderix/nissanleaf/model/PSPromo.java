/*
 * Carries one int id as a Parcelable. Gson fills the field from JSON. The parcel constructor and
 * writeToParcel copy it as a single int, so it can travel in Intents and Bundles.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A program a location or station belongs to, known only by its id.
 */
public class PSPromo implements Parcelable {

    /**
     * Has no setter; the value comes only from Gson or from a Parcel.
     */
    int id;

    protected PSPromo(Parcel in) {
        id = in.readInt();
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    public static final Creator<PSPromo> CREATOR = new Creator<PSPromo>() {
        @Override
        public PSPromo createFromParcel(Parcel in) {
            return new PSPromo(in);
        }

        @Override
        public PSPromo[] newArray(int size) {
            return new PSPromo[size];
        }
    };
}
