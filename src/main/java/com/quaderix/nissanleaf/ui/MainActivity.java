package com.quaderix.nissanleaf.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.quaderix.nissanleaf.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen. The left drawer switches between the map (section 101) and local updates
 * (section 102); the right drawer holds the filter preferences. It also owns the device location:
 * the first fix after connecting goes to listeners through onLocationFound, later fixes through
 * onLocationUpdate.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, com.google.android.gms.location.LocationListener {

    /**
     * Implemented by the section fragments, which register between onResume and onPause.
     */
    public interface LocationListener {
        void onLocationFound(Location location);

        void onLocationUpdate(Location location);
    }

    static final int SECTION_MAP = 101;
    static final int SECTION_LOCAL_UPDATES = 102;

    /** MapFragment asks with its own code 606; both are handled the same way. */
    private static final int PERMISSION_LOCATION = 605;
    private static final int PERMISSION_LOCATION_FOR_MAP_BUTTON = 606;

    private static final long LOCATION_UPDATE_INTERVAL = 60 * 1000;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private CharSequence title;

    private GoogleApiClient googleApiClient;
    private Location lastLocation;
    private final List<LocationListener> locationListeners = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A section restored with the activity may have set the title before the toolbar existed.
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                // MapFragment reloads its markers if the filters changed while the drawer was open.
                if (drawerView.getId() == R.id.right_drawer) {
                    LocalBroadcastManager.getInstance(MainActivity.this)
                            .sendBroadcast(new Intent("right_drawer_closed"));
                }
            }
        });

        ListView sections = findViewById(R.id.left_drawer);
        sections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.title_section_map),
                        getString(R.string.title_section_local_updates)}));
        sections.setOnItemClickListener((parent, view, position, id) -> {
            showSection(position == 0 ? SECTION_MAP : SECTION_LOCAL_UPDATES);
            drawerLayout.closeDrawer(GravityCompat.START);
        });

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();

        if (savedInstanceState == null) {
            showSection(SECTION_MAP);
            if (!isLocationPermissionGranted()) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION);
            }
            showMapLegendOnce();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Called by the section fragments from onAttach, possibly before onCreate has set the toolbar.
     */
    public void onSectionAttached(int number) {
        title = getString(number == SECTION_MAP ? R.string.title_section_map
                : R.string.title_section_local_updates);
        if (toolbar != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * The filter screen is a platform PreferenceFragment, so it goes through getFragmentManager().
     * It is added once, however often the map section is recreated.
     */
    public void addFilterPreferenceFragmentToRightDrawer() {
        if (getFragmentManager().findFragmentById(R.id.right_drawer) == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.right_drawer, new FiltersActivity.FiltersPreferenceFragment())
                    .commit();
        }
    }

    public void openRightDrawer() {
        drawerLayout.openDrawer(GravityCompat.END);
    }

    /**
     * A map section made after the first fix (the user switched sections) is still moved to the
     * device once.
     */
    public void addLocationListener(LocationListener listener) {
        locationListeners.add(listener);
        if (listener instanceof MapFragment && lastLocation != null
                && !((MapFragment) listener).hasUserLocationBeenShown()) {
            listener.onLocationFound(lastLocation);
        }
    }

    public void removeLocationListener(LocationListener listener) {
        locationListeners.remove(listener);
    }

    /**
     * Null until a location is known with the permission granted.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * The first fix after none was known counts as found, so listeners that wait for a location
     * get one.
     */
    @Override
    public void onLocationChanged(Location location) {
        boolean isFirstFix = lastLocation == null;
        lastLocation = location;
        for (LocationListener listener : new ArrayList<>(locationListeners)) {
            if (isFirstFix) {
                listener.onLocationFound(location);
            } else {
                listener.onLocationUpdate(location);
            }
        }
    }

    /**
     * Hands the map to the map section, which also turns on the my-location layer when permitted.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof MapFragment) {
            ((MapFragment) fragment).setupMap(map);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode == PERMISSION_LOCATION || requestCode == PERMISSION_LOCATION_FOR_MAP_BUTTON)
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (googleApiClient.isConnected()) {
                startLocationUpdates();
            }
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof MapFragment) {
                ((MapFragment) fragment).getMapAsync(this);
            }
        }
    }

    private boolean isLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without the permission nothing happens; onRequestPermissionsResult calls this again once it
     * is granted.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (!isLocationPermissionGranted()) {
            return;
        }
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            lastLocation = location;
            for (LocationListener listener : new ArrayList<>(locationListeners)) {
                listener.onLocationFound(location);
            }
        }
        LocationRequest request = LocationRequest.create();
        request.setInterval(LOCATION_UPDATE_INTERVAL);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
    }

    private void showMapLegendOnce() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.getBoolean(MapFragment.PREF_MAP_LEGEND_SHOWN, false)) {
            new MapLegendDialogFragment().show(getSupportFragmentManager(), null);
            preferences.edit().putBoolean(MapFragment.PREF_MAP_LEGEND_SHOWN, true).apply();
        }
    }

    /**
     * Replaces the content with a new section fragment unless that section is already shown.
     */
    private void showSection(int section) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (section == SECTION_MAP ? current instanceof MapFragment
                : current instanceof LocalUpdatesFragment) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, section == SECTION_MAP ? new MapFragment()
                        : new LocalUpdatesFragment())
                .commit();
    }
}
