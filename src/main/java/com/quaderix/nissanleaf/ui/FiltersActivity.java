package com.quaderix.nissanleaf.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;
import com.quaderix.nissanleaf.R;

import java.util.ArrayList;

/**
 * The filter screen uses the platform PreferenceFragment, so the fragment is added through
 * getFragmentManager() instead of the support manager.
 */
public class FiltersActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Clear defined title and set custom one below
        toolbar.setTitle("");
        // Set custom title
        TextView toolbarTitle = toolbar.findViewById(R.id.title);
        toolbarTitle.setText(R.string.activity_label_filters);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Show the Filter Preferences Fragment
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new FiltersPreferenceFragment())
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Inform Facebook that the activity is no longer in use
        AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Inform Facebook that the activity is being used
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    /**
     * A preference fragment for filtering users charging options.
     * The user can filter by the outlets and networks in the
     * settings.
     */
    public static class FiltersPreferenceFragment extends PreferenceFragment {
        /**
         * Filled by setupPreferenceListeners. All entries share networkPreferenceChangeListener,
         * which tells them apart by key.
         */
        private ArrayList<Preference> networkPreferences = new ArrayList<>();

        /**
         * Keeps at least one network on. Turning a network on is always allowed. Returning false
         * cancels the change, so the stored value and checkbox stay as they were. A non-Boolean
         * value is always rejected.
         */
        private Preference.OnPreferenceChangeListener networkPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This runs before the new value is saved, so the shared preferences still hold
                // the old value for this key. That is why its own key is skipped.
                if (newValue instanceof Boolean) {
                    // The user has changed a network to newValue
                    boolean newBooleanValue = (boolean) newValue;
                    if (!newBooleanValue) {
                        // If the user is turning a network setting off,
                        // check to make sure there is at least one other
                        // network that is on.
                        boolean hasOneNetworkOn = false;
                        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

                        // Loop through the other network preferences to check
                        for (Preference networkPreference : networkPreferences) {
                            // Don't check against this preference
                            if (networkPreference.getKey().equals(preference.getKey())) {
                                continue;
                            }
                            // Grab the value of the preference assuming the default value is true
                            boolean networkPreferenceValue = preferences.getBoolean(networkPreference.getKey(), true);

                            if (networkPreferenceValue) {
                                // Found another network preference that is on, set flag
                                hasOneNetworkOn = true;
                                break;
                            }
                        }

                        if (!hasOneNetworkOn) {
                            // This is the last network, show a warning and cancel the change
                            showNoNetworksWarning();
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };

        /**
         * The two connectors guard each other: either one can be turned off only while the other
         * is on, which is also assumed when it was never stored.
         */
        private void setupPreferenceListeners() {
            Preference connectorPreference = findPreference("pref_connector_j1772");
            connectorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        // The user has changed a connector preference to newValue
                        boolean newBooleanValue = (boolean) newValue;
                        if (!newBooleanValue) {
                            // If the user is turning a connector setting off,
                            // check to make sure there is at least one other
                            // outlet that is on.
                            boolean hasOneOutlet = getPreferenceManager().getSharedPreferences().getBoolean("pref_connector_chademo", true);
                                    if (!hasOneOutlet) {
                                // This is the last outlet, show a warning and cancel the change
                                showNoOutletsWarning();
                                return false;
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            connectorPreference = findPreference("pref_connector_chademo");
            connectorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        // The user has changed a connector preference to newValue
                        boolean newBooleanValue = (boolean) newValue;
                        if (!newBooleanValue) {
                            // If the user is turning a connector setting off,
                            // check to make sure there is at least one other
                            // outlet that is on.
                            boolean hasOneOutlet = getPreferenceManager().getSharedPreferences().getBoolean("pref_connector_j1772", true);
                            if (!hasOneOutlet) {
                                // This is the last outlet, show a warning and cancel the change
                                showNoOutletsWarning();
                                return false;
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // Set up network preferences
            networkPreferences.add(findPreference("pref_network_av"));
            // These keys must match the ones in filter_preferences. A missing key makes
            // findPreference return null, and the listener loop below then throws.
            networkPreferences.add(findPreference("pref_network_blink"));
            networkPreferences.add(findPreference("pref_network_car_charging_group"));
            networkPreferences.add(findPreference("pref_network_chargepoint"));
            networkPreferences.add(findPreference("pref_network_evgo"));
            networkPreferences.add(findPreference("pref_network_greenlots"));
            networkPreferences.add(findPreference("pref_network_semacharge"));
            networkPreferences.add(findPreference("pref_network_ge_watt"));
            networkPreferences.add(findPreference("pref_network_other_free"));

            for (Preference preference : networkPreferences) {
                preference.setOnPreferenceChangeListener(networkPreferenceChangeListener);
            }
        }

        private void showNoNetworksWarning() {
            Toast.makeText(getActivity(), R.string.warning_one_network_on, Toast.LENGTH_SHORT).show();
        }

        private void showNoOutletsWarning() {
            Toast.makeText(getActivity(), R.string.warning_one_connector_on, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The preferences must be loaded before setupPreferenceListeners, or findPreference
            // finds nothing.
            super.onCreate(savedInstanceState);
            // The contents come from an xml resource
            addPreferencesFromResource(R.xml.filter_preferences);
            // Set change listeners
            setupPreferenceListeners();
        }

        /**
         * Painting the list white hides the window's background drawable behind the preferences.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Set the background to white to hide the window
            // background drawable
            view.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }
}
