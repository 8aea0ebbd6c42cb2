/*
 * Describes one charging outlet by a connector code and a power code, parcelled as two ints.
 * getDescriptor turns those codes into a display id with a long and a short label. The display ids
 * follow the connector codes up to 6 and then shift by one, because the high-power Tesla S case
 * takes id 7.
 */
package com.quaderix.nissanleaf.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Outlet implements Parcelable {

    /**
     * Zero means unknown for both the connector and the power field.
     */
    public static final int CONNECTOR_UNKNOWN = 0,
                            POWER_UNKNOWN = 0;

    /**
     * Connector codes and POWER_HIGH share numeric values, but each constant is compared only
     * against its own field.
     */
    public static final int CONNECTOR_WALL = 1,
                            CONNECTOR_JPLUG = 2,
                            CONNECTOR_CHADEMO = 3,
                            CONNECTOR_TESLA = 4,
                            CONNECTOR_NEMA = 5,
                            CONNECTOR_TESLA_S = 6,
                            CONNECTOR_TYPE2 = 7,
                            CONNECTOR_TYPE3 = 8,
                            CONNECTOR_BS1363 = 9,
                            CONNECTOR_EUROPLUG = 10,
                            CONNECTOR_COMMANDO = 11,
                            CONNECTOR_TYPE3112 = 12,
                            CONNECTOR_SAECOMBO = 13,
                            CONNECTOR_THREE_PHASE_32A = 14,
                            POWER_HIGH = 1;

    public static final Creator<Outlet> CREATOR = new Creator<Outlet>() {
        @Override
        public Outlet createFromParcel(Parcel in) {
            return new Outlet(in);
        }

        @Override
        public Outlet[] newArray(int size) {
            return new Outlet[size];
        }
    };

    /**
     * Both codes come from deserialization or a parcel; nothing here validates them.
     */
    int connector, power;

    protected Outlet(Parcel in) {
        connector = in.readInt();
        power = in.readInt();
    }

    public int getConnector() {
        return connector;
    }

    /**
     * Builds a new descriptor on every call. The returned id is a display id, not the connector
     * code: CONNECTOR_TYPE2 (7) yields id 8, and an unrecognised code such as 20 yields id 99
     * "Other outlet types". Several wall outlets share the short label "Wall" but keep distinct
     * ids.
     */
    public OutletDescriptor getDescriptor() {
        switch (connector) {
            case CONNECTOR_UNKNOWN:
                return new OutletDescriptor(0, "Unknown", "Unknown");
            case CONNECTOR_WALL:
                return new OutletDescriptor(1, "Wall Outlet (120V)", "Wall");
            case CONNECTOR_JPLUG:
                return new OutletDescriptor(2, "L2", "L2");
            case CONNECTOR_CHADEMO:
                return new OutletDescriptor(3, "DC Charging", "DC Charging");
            case CONNECTOR_TESLA:
                return new OutletDescriptor(4, "Tesla (Roadster)", "Tesla (Rdstr)");
            case CONNECTOR_NEMA:
                return new OutletDescriptor(5, "Nema 14-50", "Nema 14-50");
            case CONNECTOR_TESLA_S:
                // Only Tesla S uses power. POWER_HIGH gives the SuperCharger descriptor (id 7),
                // and any other value, including POWER_UNKNOWN, gives id 6.
                if (power == POWER_HIGH) {
                    return new OutletDescriptor(7, "Tesla SuperCharger", "SuperCharger");
                } else {
                    return new OutletDescriptor(6, "Tesla (Model S)", "Tesla (S)");
                }
            case CONNECTOR_TYPE2:
                return new OutletDescriptor(8, "Mennekes (Type 2)", "Type 2");
            case CONNECTOR_TYPE3:
                return new OutletDescriptor(9, "EV Plug (Type 3)", "Type 3");
            case CONNECTOR_BS1363:
                return new OutletDescriptor(10, "Wall Outlet (BS1363)", "Wall");
            case CONNECTOR_EUROPLUG:
                return new OutletDescriptor(11, "Wall Outlet (Euro)", "Wall");
            case CONNECTOR_COMMANDO:
                return new OutletDescriptor(12, "Blue Commando", "Commando");
            case CONNECTOR_TYPE3112:
                return new OutletDescriptor(13, "Wall Outlet (3112)", "Wall");
            case CONNECTOR_SAECOMBO:
                return new OutletDescriptor(14, "Quick Charge (SAE Combo)", "SAE Combo");
            case CONNECTOR_THREE_PHASE_32A:
                return new OutletDescriptor(15, "Three Phase 32A", "Three Phase 32A");
            default:
                return new OutletDescriptor(99, "Other outlet types", "Other");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: connector, then power.
        dest.writeInt(connector);
        dest.writeInt(power);
    }

    /**
     * Value holder produced by getDescriptor. PSLocation removes duplicates by id, not by label.
     */
    public static class OutletDescriptor {

        int id;
        String description,
                shortDescription;

        public OutletDescriptor(int id, String description, String shortDescription) {
            this.id = id;
            this.description = description;
            this.shortDescription = shortDescription;
        }

        public String getDescription() {
            return description;
        }

        public int getId() {
            return id;
        }

        public String getShortDescription() {
            return shortDescription;
        }
    }
}
