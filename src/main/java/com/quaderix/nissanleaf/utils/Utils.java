package com.quaderix.nissanleaf.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utils {

    /**
     * Network keys, each stored as a preference named "pref_network_" + key.
     */
    private static final String[] NETWORKS = {"av", "blink", "car_charging_group", "chargepoint",
            "evgo", "greenlots", "semacharge", "ge_watt", "other_free"};

    /**
     * Converts density-independent pixels to pixels, rounded.
     */
    public static int dipsToPx(Context context, int dips) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Query parameters for the filter settings: "connectors" lists the enabled connector codes
     * (J1772 is 2, CHAdeMO 3) and "networks" the enabled network keys, comma separated. A
     * preference never stored counts as on.
     */
    public static HashMap<String, String> makeRequestParamsForFilters(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> connectors = new ArrayList<>(), networks = new ArrayList<>();
        if (preferences.getBoolean("pref_connector_j1772", true)) {
            connectors.add("2");
        }
        if (preferences.getBoolean("pref_connector_chademo", true)) {
            connectors.add("3");
        }
        for (String network : NETWORKS) {
            if (preferences.getBoolean("pref_network_" + network, true)) {
                networks.add(network);
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("connectors", TextUtils.join(",", connectors));
        params.put("networks", TextUtils.join(",", networks));
        return params;
    }
}
