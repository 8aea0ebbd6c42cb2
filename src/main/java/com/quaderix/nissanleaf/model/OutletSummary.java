/*
 * Tallies status counts, network flags and network names for one outlet type, using public fields
 * that the caller fills directly. networkNames is a HashSet, so a repeated network name is kept
 * once.
 */
package com.quaderix.nissanleaf.model;

import java.util.HashSet;

public class OutletSummary {

    public boolean hasUnknownStatusOutlet, hasNCTC, hasEZCharge;

    public HashSet<String> networkNames = new HashSet<>();

    public int numAvailable, numOffline, numTotal;

    public Outlet outlet;

    /**
     * Requires outlet to be set, or getDescriptor throws. numOffline, hasNCTC and hasEZCharge are
     * left out of the text.
     */
    @Override
    public String toString() {
        return "Descriptor - " +
                outlet.getDescriptor().getDescription() + "\n" +
                "Available - " + numAvailable + "\n" +
                "Total - " + numTotal + "\n" +
                "HasUnknownStatus - " + hasUnknownStatusOutlet + "\n" +
                "Networks - " + networkNames.toString();
    }
}
