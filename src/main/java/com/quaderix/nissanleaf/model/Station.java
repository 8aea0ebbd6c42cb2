/*
 * Parcelable record of a station holding its id, name, outlets, an availability code, cost text,
 * network and promos. Instances come from a Parcel through CREATOR, whose constructor reads the
 * fields in the same order that writeToParcel writes them. getOutlets returns a filtered copy of
 * the outlets, and the two promo checks share one lookup by promo id.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Station implements Parcelable {
    /**
     * Codes meant for the available field that getAvailable returns.
     */
    public static final int AVAILABLE_UNKNOWN = 0;
    public static final int AVAILABLE_YES = 1;
    public static final int AVAILABLE_NO = 2;
    public static final int AVAILABLE_OFFLINE = 3;

    int id;
    String name;
    private Outlet[] outlets;
    int available;
    String costDescription;
    PSNetwork network;
    PSPromo[] promos;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field in one method but not the other shifts every later read.
     */
    protected Station(Parcel in) {
        id = in.readInt();
        name = in.readString();
        outlets = in.createTypedArray(Outlet.CREATOR);
        available = in.readInt();
        costDescription = in.readString();
        network = in.readParcelable(PSNetwork.class.getClassLoader());
        promos = in.createTypedArray(PSPromo.CREATOR);
    }

    /**
     * Scans promos in order and stops at the first id that matches. An empty array gives false.
     */
    private boolean isMemberOfPromo(int promoId) {
        for (PSPromo promo : promos)
            if (promo.getId() == promoId)
                return true;
        return false;
    }

    public int getAvailable() {
        return available;
    }

    public String getCostDescription() {
        return costDescription;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PSNetwork getNetwork() {
        return network;
    }

    public Outlet[] getOutlets() {
        // Only outlets with connector type 2 or 3 are returned
        ArrayList<Outlet> matchingOutlets = new ArrayList<>();
        // Builds a new array on each call and keeps the original outlet order. The result is empty
        // when no outlet matches.
        for (Outlet outlet : outlets)
            if (outlet.connector == Outlet.CONNECTOR_JPLUG || outlet.connector == Outlet.CONNECTOR_CHADEMO)
                matchingOutlets.add(outlet);

        Outlet[] matchingOutletsArray = new Outlet[matchingOutlets.size()];
        matchingOutlets.toArray(matchingOutletsArray);
        return matchingOutletsArray;
    }

    public PSPromo[] getPromos() {
        return promos;
    }

    public boolean isEzCharge() {
        // The two promo checks differ only in the promo id they pass to isMemberOfPromo.
        return isMemberOfPromo(2);
    }

    public boolean isNissanNCTC() {
        return isMemberOfPromo(1);
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeTypedArray(outlets, flags);
        dest.writeInt(available);
        dest.writeString(costDescription);
        dest.writeParcelable(network, flags);
        dest.writeTypedArray(promos, flags);
    }
}
