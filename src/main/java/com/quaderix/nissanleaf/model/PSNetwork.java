/*
 * Holds a charging network's eight string fields behind read-only getters and moves them across
 * Android parcels. The Parcel constructor and writeToParcel must list the fields in the same
 * order: name, url, id, image, phone, description, actionName, actionUrl.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PSNetwork implements Parcelable {

    /**
     * The id is a String here, unlike the int ids of other models.
     */
    private String name, url, id, image, phone, description, actionName, actionUrl;

    /**
     * Reads fields in exactly the order writeToParcel writes them. A mismatch would silently shift
     * every later value into the wrong field.
     */
    protected PSNetwork(Parcel in) {
        name = in.readString();
        url = in.readString();
        id = in.readString();
        image = in.readString();
        phone = in.readString();
        description = in.readString();
        actionName = in.readString();
        actionUrl = in.readString();
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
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
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(id);
        dest.writeString(image);
        dest.writeString(phone);
        dest.writeString(description);
        dest.writeString(actionName);
        dest.writeString(actionUrl);
    }

    /**
     * Android looks up this static CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<PSNetwork> CREATOR = new Parcelable.Creator<PSNetwork>() {
        @Override
        public PSNetwork createFromParcel(Parcel in) {
            return new PSNetwork(in);
        }

        @Override
        public PSNetwork[] newArray(int size) {
            return new PSNetwork[size];
        }
    };
}
