/*
 * Each text change reruns search. search resets the rows, records the new query and starts two
 * asynchronous lookups. Each reply appends to its own list and redraws through showResults, but
 * only if the query field still matches the text that started it. Tapping a row goes through
 * resultPicked, which returns the row at once or first fetches its coordinates. All list state is
 * touched on the main thread, since both lookups deliver their replies there.
 */
package com.quaderix.nissanleaf.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.data.ServiceCallback;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.model.SearchResult;
import com.quaderix.nissanleaf.utils.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds charging locations by name and places by text as the user types. The picked result goes
 * back with RESULT_OK under the extra "location data"; a place gets its LatLng looked up first.
 * With the boolean extra "show_current_location" the device's location is offered as the first
 * row.
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * Passed as the count to getLocationsFromQuery. The place predictions have no such cap here.
     */
    private static final int SEARCH_COUNT = 10;

    /**
     * Places.createClient throws unless Places.initialize was called earlier in this process.
     */
    private PlacesClient placesClient;
    private ArrayAdapter<SearchResult> adapter;

    /**
     * Stays null when the extra is absent or there is no fix. Once set, the row survives every
     * search, because search clears only the other two lists.
     */
    private SearchResult currentLocationResult;
    /**
     * Each source has its own list, so one reply adding rows never removes the other source's
     * rows.
     */
    private final List<SearchResult> locationResults = new ArrayList<>();
    private final List<SearchResult> placeResults = new ArrayList<>();

    /**
     * Replies for any other query are dropped, so a slow answer cannot replace newer rows.
     */
    private String query = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        placesClient = Places.createClient(this);

        // simple_list_item_2 has both text1 and text2. super.getView first puts toString() into
        // text1, and the two lines below then overwrite both fields.
        adapter = new ArrayAdapter<SearchResult>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                SearchResult result = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(result.getSingleLineTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(result.getLine2());
                return view;
            }
        };
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // Positions match the order that showResults adds rows, so getItem returns the tapped
        // result.
        listView.setOnItemClickListener((parent, view, position, id) ->
                resultPicked(adapter.getItem(position)));

        // The location is read once at creation and does not change while the user types.
        if (getIntent().getBooleanExtra("show_current_location", false)) {
            Location location = getLastKnownLocation();
            if (location != null) {
                currentLocationResult = new SearchResult(
                        new LatLng(location.getLatitude(), location.getLongitude()),
                        getString(R.string.current_location), null);
            }
        }
        // Shows the current-location row, if any, before anything has been typed.
        showResults();

        EditText searchText = findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes blank text count as empty. Any change still reruns search, so
                // adding a trailing space to "abc" clears the rows and restarts both lookups for
                // "abc".
                search(s.toString().trim());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The newest of the providers' last fixes, or null without the permission or a fix.
     */
    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location newest = null;
        // Picks the fix with the latest getTime. For example, a fix at time 1000 and one at 2000
        // keep the second; equal times keep the one seen first.
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * A place carries only its id until fetchPlace supplies the LatLng; other results return at
     * once.
     */
    private void resultPicked(final SearchResult result) {
        // A result that already has coordinates, or has no place id to look up, is returned
        // without a network call.
        if (result.getLatLng() != null || result.getPlaceId() == null) {
            returnResult(result);
            return;
        }
        placesClient.fetchPlace(FetchPlaceRequest.newInstance(result.getPlaceId(),
                Collections.singletonList(Place.Field.LAT_LNG)))
                .addOnSuccessListener(response -> {
                    // This changes the adapter's own item, so a second tap on the same row would
                    // return without fetching again.
                    result.setLatLng(response.getPlace().getLatLng());
                    returnResult(result);
                })
                .addOnFailureListener(e -> Toast.makeText(this,
                        R.string.general_error_network_request, Toast.LENGTH_SHORT).show());
    }

    private void returnResult(SearchResult result) {
        Intent intent = new Intent();
        intent.putExtra("location data", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Asks the charging-location server and the places client in parallel; each fills its own rows.
     * An empty query only clears the rows.
     */
    private void search(final String newQuery) {
        // query is set before the lists are cleared, so any reply still in flight for the old text
        // sees a mismatch and is dropped.
        query = newQuery;
        locationResults.clear();
        placeResults.clear();
        showResults();
        if (newQuery.isEmpty()) {
            return;
        }

        NissanApp.plugShareDataSource.getLocationsFromQuery(newQuery, SEARCH_COUNT,
                Utils.makeRequestParamsForFilters(this), new ServiceCallback<List<PSLocation>>() {
                    @Override
                    public void onSuccess(List<PSLocation> locations) {
                        // This runs on the main thread through the data source's callback
                        // executor, so the lists and query need no locking.
                        if (!newQuery.equals(query)) {
                            return;
                        }
                        for (PSLocation location : locations) {
                            locationResults.add(new SearchResult(location, location.getName(),
                                    location.getAddress()));
                        }
                        showResults();
                    }

                    // On failure no charging-location rows are added, and the place rows still
                    // appear.
                    @Override
                    public void onFailure(String errorMessage) {
                    }
                });

        // Without an executor, Task listeners run on the main thread. No failure listener is
        // attached, so an error leaves the place rows empty.
        placesClient.findAutocompletePredictions(FindAutocompletePredictionsRequest.builder()
                .setQuery(newQuery)
                .build())
                .addOnSuccessListener(response -> {
                    if (!newQuery.equals(query)) {
                        return;
                    }
                    for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                        placeResults.add(new SearchResult(prediction));
                    }
                    showResults();
                });
    }

    /**
     * Rows in order: current location, charging locations, places.
     */
    private void showResults() {
        // The rows are rebuilt from scratch each time. ArrayAdapter notifies the list after each
        // clear and add by default.
        adapter.clear();
        if (currentLocationResult != null) {
            adapter.add(currentLocationResult);
        }
        adapter.addAll(locationResults);
        adapter.addAll(placeResults);
    }
}
