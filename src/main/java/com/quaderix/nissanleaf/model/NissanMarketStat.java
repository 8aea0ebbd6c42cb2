/*
 * Carries a market name and four location counts across Android parcels. The Parcel constructor
 * and writeToParcel must handle the five fields in the same order, and getMarketName turns a
 * sentinel name into null.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NissanMarketStat implements Parcelable {

    public static final Creator<NissanMarketStat> CREATOR = new Creator<NissanMarketStat>() {
        @Override
        public NissanMarketStat createFromParcel(Parcel in) {
            return new NissanMarketStat(in);
        }

        @Override
        public NissanMarketStat[] newArray(int size) {
            return new NissanMarketStat[size];
        }
    };

    /**
     * Fields have no setters, so their values come from deserialization or from a parcel.
     */
    String marketName;
    int nctcLocationCount,
            ezchargeLocationCount,
            chademoLocationCount,
            totalLocationCount;

    /**
     * Read order is name, nctc, ezcharge, chademo, total, which must match writeToParcel exactly
     * or the ints land in the wrong fields.
     */
    protected NissanMarketStat(Parcel in) {
        marketName = in.readString();
        nctcLocationCount = in.readInt();
        ezchargeLocationCount = in.readInt();
        chademoLocationCount = in.readInt();
        totalLocationCount = in.readInt();
    }

    public int getChademoLocationCount() {
        return chademoLocationCount;
    }

    public int getEzchargeLocationCount() {
        return ezchargeLocationCount;
    }

    /**
     * Maps the literal "NULL MARKET" to null so callers test a single absent case. marketName
     * itself must be non-null here, or equals throws.
     */
    public String getMarketName() {
        if (marketName.equals("NULL MARKET")) {
            return null;
        }

        return marketName;
    }

    public int getNctcLocationCount() {
        return nctcLocationCount;
    }

    /**
     * Returns the stored total as delivered; it is not summed from the other three counts.
     */
    public int getTotalLocationCount() {
        return totalLocationCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order mirrors the Parcel constructor.
        dest.writeString(marketName);
        dest.writeInt(nctcLocationCount);
        dest.writeInt(ezchargeLocationCount);
        dest.writeInt(chademoLocationCount);
        dest.writeInt(totalLocationCount);
    }
}
