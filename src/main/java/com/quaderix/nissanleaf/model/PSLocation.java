/*
 * Models a charging location with its stations, photos, reviews and promos. It derives display
 * data from them: the set of outlet types, promo membership and the map icon. Every field,
 * including the cached outlet-type string, is parcelled in one fixed order that the constructor
 * and writeToParcel must share.
 */
package com.quaderix.nissanleaf.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quaderix.nissanleaf.R;

import java.util.ArrayList;
import java.util.List;

public class PSLocation implements Parcelable {

    public static final Creator<PSLocation> CREATOR = new Creator<PSLocation>() {
        @Override
        public PSLocation createFromParcel(Parcel in) {
            return new PSLocation(in);
        }

        @Override
        public PSLocation[] newArray(int size) {
            return new PSLocation[size];
        }
    };

    String address, name, icon, phone, poiName, parkingTypeName;

    PSPhoto[] photos;
    private Station[] stations;
    Review[] reviews;
    PSPromo[] promos;

    double latitude, longitude;
    int id;

    String description, hours, costDescription;
    int access;
    /**
     * Boxed so the value has three states: true, false, or null for unknown.
     */
    Boolean cost;

    /**
     * Holds getOutletTypesString's result once it is non-empty. Because it is parcelled too, a
     * restored copy skips the recomputation.
     */
    private String outletDescriptorString;

    protected PSLocation(Parcel in) {
        icon = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        address = in.readString();
        id = in.readInt();
        name = in.readString();
        phone = in.readString();
        poiName = in.readString();
        parkingTypeName = in.readString();
        description = in.readString();
        access = in.readInt();
        hours = in.readString();
        byte b = in.readByte();
        // Byte 2 decodes to null, 0 to false, and any other value to true, mirroring the encoding
        // in writeToParcel.
        cost = b == 2 ? null : b != 0;
        costDescription = in.readString();
        // Typed arrays are read in the same order they are written: stations, then the cache
        // string, photos, reviews, promos.
        stations = in.createTypedArray(Station.CREATOR);
        outletDescriptorString = in.readString();
        photos = in.createTypedArray(PSPhoto.CREATOR);
        reviews = in.createTypedArray(Review.CREATOR);
        promos = in.createTypedArray(PSPromo.CREATOR);
    }

    /**
     * Checks the location's own promos first and then each station's promos, returning on the
     * first id match. Location promos may be null and a station with null promos is skipped, but
     * stations must be non-null.
     */
    private boolean isMemberOfPromo(int promoId) {
        if (promos != null) {
            for (PSPromo promo : promos) {
                if (promo.getId() == promoId) {
                    return true;
                }
            }
        }

        for (Station station : stations) {
            if (station.getPromos() == null) {
                continue;
            }

            for (PSPromo promo : station.getPromos()) {
                if (promo.getId() == promoId) {
                    return true;
                }
            }
        }

        return false;
    }

    public int getAccess() {
        return access;
    }

    public String getAddress() {
        return address;
    }

    public Boolean getCost() {
        return cost;
    }

    public String getCostDescription() {
        return costDescription;
    }

    public String getDescription() {
        return description;
    }

    public String getHours() {
        return hours;
    }

    /**
     * Looks up a drawable whose name is the lowercased icon string. getIdentifier returns 0 when
     * no resource matches, and that case falls back to the generic pin. icon must be non-null.
     */
    public int getIconResId(Context context) {
        int resId = context.getResources().getIdentifier(
                icon.toLowerCase(), "drawable", context.getPackageName());

        if (resId == 0) {
            return R.drawable.map_pin_other_regular;
        }

        return resId;
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    /**
     * Walks the stations that have outlets, keeps one descriptor per display id in first-seen
     * order, and joins their short labels with ", ". For example, outlets CHADEMO, JPLUG, CHADEMO
     * give "DC Charging, L2". An empty result returns "" without caching, so it is recomputed on
     * the next call.
     */
    public String getOutletTypesString() {
        if (outletDescriptorString != null) {
            return outletDescriptorString;
        }

        List<Outlet.OutletDescriptor> outletDescriptors = new ArrayList<>();
        for (Station station : getStations()) {
            for (Outlet outlet : station.getOutlets()) {
                boolean alreadyIn = false;
                for (Outlet.OutletDescriptor descriptor : outletDescriptors) {
                    // getDescriptor returns a new object each call, so duplicates are detected by
                    // id rather than by reference.
                    if (descriptor.getId() == outlet.getDescriptor().getId()) {
                        // already added
                        alreadyIn = true;
                        break;
                    }
                }

                if (!alreadyIn) {
                    // add new outlet descriptor
                    outletDescriptors.add(outlet.getDescriptor());
                }
            }
        }

        if (outletDescriptors.size() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (Outlet.OutletDescriptor descriptor : outletDescriptors) {
            builder.append(descriptor.getShortDescription());
            builder.append(", ");
        }

        // Drops the trailing ", " from the last label before caching.
        outletDescriptorString = builder.substring(0, builder.length() - 2);
        return outletDescriptorString;
    }

    public String getParkingTypeName() {
        return parkingTypeName;
    }

    public String getPhone() {
        return phone;
    }

    public PSPhoto[] getPhotos() {
        return photos;
    }

    public String getPoiName() {
        return poiName;
    }

    public Review[] getReviews() {
        return reviews;
    }

    /**
     * Builds a new array on each call that leaves out stations with zero outlets. Both stations
     * and each station's outlets must be non-null.
     */
    public Station[] getStations() {
        List<Station> displayStations = new ArrayList<>();

        for (Station station : stations) {
            if (station.getOutlets().length > 0) {
                displayStations.add(station);
            }
        }

        Station[] returnSet = new Station[displayStations.size()];
        displayStations.toArray(returnSet);

        return returnSet;
    }

    /**
     * True when the location or any of its stations carries promo id 2.
     */
    public boolean isEZCharge() {
        return isMemberOfPromo(2);
    }

    /**
     * True when the location or any of its stations carries promo id 1.
     */
    public boolean isNissanNctc() {
        return isMemberOfPromo(1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(poiName);
        dest.writeString(parkingTypeName);
        dest.writeString(description);
        dest.writeInt(access);
        dest.writeString(hours);
        // Encodes the Boolean's three states as bytes 2, 1 and 0 for the constructor to decode.
        if (cost == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (cost ? 1 : 0));
        }
        dest.writeString(costDescription);
        dest.writeTypedArray(stations, flags);
        dest.writeString(outletDescriptorString);
        dest.writeTypedArray(photos, flags);
        dest.writeTypedArray(reviews, flags);
        dest.writeTypedArray(promos, flags);
    }

    /**
     * Values to compare with getAccess().
     */
    public class Access {
        public static final int
            PUBLIC = 1,
            RESTRICTED = 2,
            PRIVATE = 3;
    }
}
