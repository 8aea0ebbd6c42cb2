/*
 * Shows charging locations from the PlugShare data source as map markers. It fetches them for the
 * visible region each time the camera settles, or along a drawn route while a trip plan is active.
 * The markers array, keyed by location id, and locationsOnMap, mapping each marker back to its
 * location, are filled together by addLocationMarker, emptied together by clearMap and trimmed
 * together by the region listener; the info window adapter and click listener read locationsOnMap.
 * Location events from MainActivity center the map once, then drive a postal-code market lookup
 * that shows or hides the "NC" highlight button. Route state stored by onActivityResult is drawn
 * in onResume, and a local broadcast sent when the filter drawer closes triggers a refetch if any
 * preference changed in between.
 */
package com.quaderix.nissanleaf.ui;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.PolyUtil;
import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.data.PlugShareDataSource;
import com.quaderix.nissanleaf.data.ServiceCallback;
import com.quaderix.nissanleaf.model.NissanMarketStat;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.model.SearchResult;
import com.quaderix.nissanleaf.utils.Utils;

import io.github.inflationx.calligraphy3.CalligraphyUtils;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map screen that listens for camera idle events, location events from its host and shared
 * preference changes. It casts getActivity() to MainActivity throughout, so it only works when
 * hosted by that activity.
 */
public class MapFragment extends TouchableSupportMapFragment implements
        GoogleMap.OnCameraIdleListener, MainActivity.LocationListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Result cap passed with every visible-region request.
     */
    private static final int MAX_LOCATIONS_DL = 100;
    /**
     * Marker count above which a finished fetch removes the markers lying outside the current
     * viewport. Markers inside the view are kept even if the count stays above this.
     */
    private static final int MAX_LOCATIONS_ON_MAP = 200;

    /**
     * Zoom level for every camera move that targets a single point.
     */
    public static final float DEFAULT_ZOOM = 13;

    /**
     * Preference key. When PREF_HIGHLIGHT_NCTC_INFO_SHOWN is true, showHighlightNCTCInfoDialog
     * skips the dialog.
     */
    public static final String PREF_MAP_LEGEND_SHOWN = "legend_shown";
    public static final String PREF_HIGHLIGHT_NCTC_INFO_SHOWN = "highlight_nctc_info_shown";

    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Alpha given to non-NCTC markers while highlighting is on; NCTC markers stay fully opaque.
     */
    private static final float FADE_OUT_ALPHA = 0.25f;

    /**
     * Bundle key that carries hasUserLocationBeenShown across recreation.
     */
    private static final String KEY_USER_LOCATION_SHOWN = "USER_LOCATION_SHOWN";

    /**
     * Request codes. The permission result goes through the activity, because
     * requestLocationPermission asks the activity rather than the fragment.
     */
    private static final int PERMISSION_LOCATION_FOR_MAP_BUTTON = 606;
    private static final int REQUEST_SEARCH = 3992;
    private static final int REQUEST_TRIP_PLAN = 3993;

    /**
     * Metres, because it is compared with the result of Location.distanceTo.
     */
    private static final float DISTANCE_DIFFERENCE_NCTC_CHECK = 1000;

    /**
     * True once the camera has been centered on a device fix, so later fixes do not pull the map
     * away from where the user has panned.
     */
    private boolean hasUserLocationBeenShown = false;

    private PlugShareDataSource plugShareDataSource;

    /**
     * Markers keyed by PSLocation id, used to skip locations that are already drawn.
     */
    SparseArray<Marker> markers;
    /**
     * Reverse lookup from marker to location, used by the info window, by info window clicks and
     * by the highlight loop.
     */
    private HashMap<Marker, PSLocation> locationsOnMap;

    private ProgressBar progressBar;
    /**
     * One listener instance serves both region requests and route requests.
     */
    private PSLocationsInRegionRequestListener locationsInRegionRequestListener;

    private ImageButton myLocationButton;
    private ImageButton mapLegendButton;
    private ImageButton tripPlannerButton;
    private TextView nctcFilterButton;

    private View routeSummary;

    /**
     * Set by any preference change and cleared by filtersClosedReceiver once it has refetched.
     */
    private boolean filtersChanged;
    private BroadcastReceiver filtersClosedReceiver;

    /**
     * Route fields, filled from the trip planner result. The search results are sent back to the
     * planner so it can reopen the same trip.
     */
    private boolean isNCTCHighlighted;
    private boolean isShowingRoute;
    private String encodedPolyline;
    private LatLngBounds tripBounds;
    private Polyline routePolyline;
    private String routeOrigin;
    private String routeDestination;
    private SearchResult originSearchResult;
    private SearchResult destinationSearchResult;
    private String routeDistance;

    /**
     * Collections and the receiver are built once here. Because onCreate retains the instance,
     * they outlive view recreation.
     */
    public MapFragment() {
        locationsInRegionRequestListener = new PSLocationsInRegionRequestListener();
        markers = new SparseArray<>();
        locationsOnMap = new HashMap<>();
        filtersClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refetches only when a preference changed since the last refetch. clearMap also
                // wipes the route polyline, so in route mode the saved points are redrawn and
                // searched again.
                if (filtersChanged) {
                    clearMap();
                    if (isShowingRoute) {
                        addPolylineAndSearch(routePolyline.getPoints());
                    } else {
                        getLocationsInVisibleRegion();
                    }
                    filtersChanged = false;
                }
            }
        };
    }

    /**
     * Adds a marker inside the map-ready callback and registers it in both lookups. The caller
     * checks for duplicates, as onSuccess and addMarkerAndShowInfoWindow do through markers.get.
     */
    final void addLocationMarker(final PSLocation location, final boolean selectMarker) {
        getMapAsync(googleMap -> {
            int icon = location.getIconResId(getActivity());
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromResource(icon)));

            // Keeps a marker created while highlighting is on consistent with the alpha that
            // highlightNCTCLocation sets.
            if (isNCTCHighlighted && !location.isNissanNctc()) {
                marker.setAlpha(FADE_OUT_ALPHA);
            }

            markers.put(location.getId(), marker);
            locationsOnMap.put(marker, location);

            // Only the search path passes true, so the picked location opens its info window at
            // once.
            if (selectMarker) {
                marker.showInfoWindow();
            }
        });
    }

    /**
     * Flies to a searched PlugShare location, then loads the region around it. If the animation is
     * cancelled, the region is still loaded but no marker is forced or selected.
     */
    private void addMarkerAndShowInfoWindow(PSLocation location) {
        getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()),
                DEFAULT_ZOOM), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                getLocationsInVisibleRegion();
            }

            @Override
            public void onFinish() {
                // A location already on the map keeps its existing marker, so no duplicate is
                // added.
                Marker marker = markers.get(location.getId());
                if (marker == null) {
                    addLocationMarker(location, true);
                }
                getLocationsInVisibleRegion();
            }
        }));
    }

    /**
     * Draws the route and stores the Polyline, so getLocationsAlongRoute and the drawer receiver
     * can reuse its points.
     */
    private void addPolylineAndSearch(List<LatLng> points) {
        getMapAsync(googleMap -> {
            PolylineOptions polyLineOptions = new PolylineOptions();
            polyLineOptions.addAll(points);
            polyLineOptions.color(getResources().getColor(R.color.primary));
            routePolyline = googleMap.addPolyline(polyLineOptions);

            // Called inside the callback so that routePolyline is already set when
            // getLocationsAlongRoute checks it.
            getLocationsAlongRoute();
        });
    }

    /**
     * Both outcomes refetch, because even a cancelled animation may have moved the camera.
     */
    private void animateMapToLocation(Location location) {
        getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()),
                DEFAULT_ZOOM), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                getLocationsInVisibleRegion();
            }

            @Override
            public void onFinish() {
                getLocationsInVisibleRegion();
            }
        }));
    }

    /**
     * Requests market stats only when the device has moved more than
     * DISTANCE_DIFFERENCE_NCTC_CHECK from the last point that triggered a request. That point is
     * kept in default SharedPreferences as raw long bits, because preferences have no double type.
     */
    private void checkNctcMarket(Location location) {
        if (null == location) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        double lastLat = Double.longBitsToDouble(preferences.getLong("last_lat", 0));
        double lastLng = Double.longBitsToDouble(preferences.getLong("last_lng", 0));

        Location lastLocation = new Location("ez-charge");
        lastLocation.setLatitude(lastLat);
        lastLocation.setLongitude(lastLng);

        // For example, a fix 1500 m from the stored point triggers a request and moves the stored
        // point; a fix 800 m away does nothing.
        if (location.distanceTo(lastLocation) > DISTANCE_DIFFERENCE_NCTC_CHECK) {
            requestMarketStats(location);

            // The stored point moves only when stats are requested, so small steps between
            // updates add up until they pass 1 km.
            SharedPreferences.Editor prefEdit = preferences.edit();
            prefEdit.putLong("last_lat", Double.doubleToLongBits(location.getLatitude()));
            prefEdit.putLong("last_lng", Double.doubleToLongBits(location.getLongitude()));
            prefEdit.apply();
        }
    }

    /**
     * Empties both lookups and every map overlay, the route polyline included. The routePolyline
     * field is left as it is.
     */
    private void clearMap() {
        getMapAsync(googleMap -> {
            markers.clear();
            locationsOnMap.clear();
            googleMap.clear();
        });
    }

    /**
     * Does nothing outside route mode or before a polyline exists. Current filter preferences are
     * sent with the polyline points.
     */
    private void getLocationsAlongRoute() {
        if (isShowingRoute && routePolyline != null) {
            progressBar.setVisibility(View.VISIBLE);
            plugShareDataSource.getLocationsAlongPolyline(
                    routePolyline.getPoints(),
                    Utils.makeRequestParamsForFilters(getActivity()),
                    locationsInRegionRequestListener);
        }
    }

    /**
     * Returns in route mode so that camera moves do not mix region results into the route results.
     * The isAdded check covers camera callbacks that arrive after detach.
     */
    final void getLocationsInVisibleRegion() {
        if (isShowingRoute || !isAdded()) {
            return;
        }

        Log.d(TAG, "getLocationsInVisibleRegion");

        getMapAsync(googleMap -> {
            VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();

            LatLngBounds bounds = visibleRegion.latLngBounds;
            double northLatitude = bounds.northeast.latitude;
            double southLatitude = bounds.southwest.latitude;
            // Turns the viewport bounds into a center and span. For example, northeast (40.0,
            // -73.0) and southwest (39.8, -73.4) give center (39.9, -73.2), a latitude delta of
            // 0.2 and a longitude delta of 0.4.
            double latitude = (northLatitude + southLatitude) / 2;
            double longitude = (bounds.northeast.longitude + bounds.southwest.longitude) / 2;
            double latitudeDelta = Math.abs(northLatitude - southLatitude);
            double longitudeDelta = Math.abs(bounds.northeast.longitude -
                    bounds.southwest.longitude);

            HashMap<String, String> parameters = Utils.makeRequestParamsForFilters(getActivity());
            plugShareDataSource.getLocationsInRegion(latitude,
                    longitude,
                    latitudeDelta,
                    longitudeDelta,
                    MAX_LOCATIONS_DL,
                    parameters,
                    locationsInRegionRequestListener);

            // Shown after the request starts; both outcomes of PSLocationsInRegionRequestListener
            // hide it again.
            progressBar.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Also turns highlighting off, so no markers stay faded while the button is hidden.
     */
    private void hideHighlightNCTCButton() {
        nctcFilterButton.setVisibility(View.INVISIBLE);
        highlightNCTCLocation(false);
    }

    /**
     * Stores the flag, restyles the button and animates the alpha of every non-NCTC marker. NCTC
     * markers are never touched, so they stay at 1.0 either way.
     */
    private void highlightNCTCLocation(boolean shouldHighlight) {
        isNCTCHighlighted = shouldHighlight;

        if (isNCTCHighlighted) {
            nctcFilterButton.setBackgroundResource(R.drawable.button_stroked_highlighted);
            nctcFilterButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            nctcFilterButton.setBackgroundResource(R.drawable.button_stroked);
            nctcFilterButton.setTextColor(getResources().getColor(R.color.primary));
        }

        // SparseArray is walked by index; valueAt gives the marker and the reverse map gives its
        // location.
        if (markers != null && markers.size() > 0) {
            for (int i = 0; i < markers.size(); i++) {
                Marker marker = markers.valueAt(i);
                PSLocation location = locationsOnMap.get(marker);
                if (!location.isNissanNctc()) {
                    if (isNCTCHighlighted) {
                        // ObjectAnimator drives the marker through its setAlpha setter, so the
                        // fade runs over the default duration instead of jumping.
                        ObjectAnimator.ofFloat(marker, "alpha", FADE_OUT_ALPHA).start();
                    } else {
                        ObjectAnimator.ofFloat(marker, "alpha", 1.0f).start();
                    }
                }
            }
        }
    }

    /**
     * Checks only fine location, the same permission that requestLocationPermission asks for.
     */
    private boolean isLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An instant move with no completion callback. Loading is left to the camera idle listener
     * that setupMap registers.
     */
    private void moveMapToLocation(Location location) {
        getMapAsync(googleMap -> googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()),
                DEFAULT_ZOOM)));
    }

    /**
     * Without permission it asks for it. With permission but no last fix, it explains with a
     * toast; otherwise it animates to the fix.
     */
    private void myLocationButtonClicked() {
        if (isLocationPermissionGranted()) {
            Location lastLocation = ((MainActivity)getActivity()).getLastLocation();
            if (lastLocation == null) {
                Toast.makeText(getActivity(), R.string.device_location_disabled_message,
                        Toast.LENGTH_LONG).show();
            } else {
                animateMapToLocation(lastLocation);
            }
        } else {
            requestLocationPermission();
        }
    }

    /**
     * Opens the detail screen with the location passed as an extra.
     */
    private void openLocation(PSLocation location) {
        Intent intent = new Intent(getActivity(), PublicLocationActivity.class);
        intent.putExtra(PublicLocationActivity.EXTRA_LOCATION, location);
        startActivity(intent);
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_LOCATION_FOR_MAP_BUTTON);
    }

    /**
     * Reverse-geocodes one address and, if it has a postal code, asks for NCTC stats there. An
     * empty result, a missing postal code, an IOException or a failed stats call all leave the
     * button as it was.
     */
    private void requestMarketStats(Location location) {
        Geocoder geocoder = new Geocoder(getActivity());
        // The lookup can wait on the network, so it runs off the main thread. The stats reply
        // still comes back on the main thread.
        new Thread(() -> {
            try {
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                if (null != addressList && !addressList.isEmpty()) {
                    Address address = addressList.get(0);
                    if (null != address.getPostalCode()) {
                        plugShareDataSource.getNissanMarketStats(address.getPostalCode(),
                                new ServiceCallback<NissanMarketStat>() {
                            @Override
                            public void onSuccess(NissanMarketStat result) {
                                // The reply can arrive after the fragment is detached, and the
                                // button methods need its resources.
                                if (!isAdded()) {
                                    return;
                                }
                                // A count of zero hides the button and clears highlighting; any
                                // other count shows it.
                                if (result.getNctcLocationCount() == 0) {
                                    hideHighlightNCTCButton();
                                } else {
                                    showHighlightNCTCButton();
                                }
                            }

                            @Override
                            public void onFailure(String error) {
                            }
                        });
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void showHighlightNCTCButton() {
        nctcFilterButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the info dialog only while the preference is false. This method does not set the
     * preference, so it never suppresses the dialog by itself.
     */
    private void showHighlightNCTCInfoDialog() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean hasShown = preferences.getBoolean(PREF_HIGHLIGHT_NCTC_INFO_SHOWN, false);
        if (hasShown) {
            return;
        }

        new HighlightNCTCInfoDialogFragment().show(getParentFragmentManager(), null);
    }

    /**
     * Opens the map legend dialog.
     */
    private void showMapLegend() {
        new MapLegendDialogFragment().show(getParentFragmentManager(), null);
    }

    /**
     * Clears the map, draws and searches the decoded route, then fits the camera to the route
     * bounds.
     */
    private void showRoute(String encodedPolyline, final LatLngBounds bounds) {
        Log.d(TAG, "Showing route");

        clearMap();

        // Decode the polyline to list of LatLng to be used for displaying route and searching for
        // charge stations along the route
        addPolylineAndSearch(new ArrayList<>(PolyUtil.decode(encodedPolyline)));

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // For example, a screen 1080 px wide gives a padding of 129 px on each edge.
        final int padding = (int)(width * 0.12); // offset from edges of the map 12% of screen

        // Built with explicit screen dimensions, which newLatLngBounds needs when used before the
        // map has been laid out.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                width, height, padding);

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.moveCamera(cameraUpdate);
            }
        });
    }

    /**
     * True fills and shows the summary and moves the trip button above it. False leaves route
     * mode, reloads the visible region and moves the trip button back above the location button.
     * onResume calls it with false outside route mode, so each resume clears the markers and
     * reloads them.
     */
    private void showRouteSummary(final boolean isRouteFound) {
        if (isRouteFound) {
            TextView originFrom = routeSummary.findViewById(R.id.origin);
            // A null value leaves whatever text the view already shows.
            if (routeOrigin != null) {
                originFrom.setText(routeOrigin);
            }

            TextView destinationTo = routeSummary.findViewById(R.id.destination);
            if (routeDestination != null) {
                destinationTo.setText(routeDestination);
            }

            TextView distance = routeSummary.findViewById(R.id.distance);
            if (routeDistance != null) {
                distance.setText(routeDistance);
            }

            routeSummary.setVisibility(View.VISIBLE);

            // Hide myLocationButton and adjust tripPlannerButton to be above routeSummary
            myLocationButton.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)tripPlannerButton.getLayoutParams();
            // addRule overwrites the previous ABOVE anchor instead of adding a second one.
            layoutParams.addRule(RelativeLayout.ABOVE, routeSummary.getId());
            tripPlannerButton.setLayoutParams(layoutParams);
        } else {
            // Must be cleared before getLocationsInVisibleRegion, which returns early while
            // isShowingRoute is true.
            isShowingRoute = false;
            routePolyline = null;
            originSearchResult = null;
            destinationSearchResult = null;

            clearMap();
            getLocationsInVisibleRegion();

            routeSummary.setVisibility(View.GONE);

            // Show myLocationButton and adjust tripPlannerButton to be above myLocationButton
            myLocationButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)tripPlannerButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ABOVE, myLocationButton.getId());
            tripPlannerButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reopens the planner with the previous endpoints when both exist; otherwise it passes the
     * last device location, which may be null.
     */
    private void startTripPlanner() {
        Intent tripPlannerIntent = new Intent(getActivity(), TripPlannerActivity.class);
        if (originSearchResult != null && destinationSearchResult != null) {
            tripPlannerIntent.putExtra(TripPlannerActivity.EXTRA_ORIGIN_SEARCH_RESULT, originSearchResult);
            tripPlannerIntent.putExtra(TripPlannerActivity.EXTRA_DESTINATION_SEARCH_RESULT, destinationSearchResult);
        } else {
            tripPlannerIntent.putExtra(TripPlannerActivity.EXTRA_CURRENT_LOCATION,
                    ((MainActivity)getActivity()).getLastLocation());
        }
        // The planner's result is handled by the REQUEST_TRIP_PLAN case of onActivityResult.
        startActivityForResult(tripPlannerIntent, REQUEST_TRIP_PLAN);
    }

    /**
     * Lets the host know whether the initial centering has already happened.
     */
    public boolean hasUserLocationBeenShown() {
        return hasUserLocationBeenShown;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity serves as the map-ready callback.
        getMapAsync((MainActivity)getActivity());
        ((MainActivity)getActivity()).addFilterPreferenceFragmentToRightDrawer();

        // Reports the screen name to Firebase Analytics.
        NissanApp.firebaseAnalytics.setCurrentScreen(requireActivity(), "Map", null);
    }

    /**
     * A search result first leaves route mode, then flies to a geocoded point or focuses a
     * PlugShare location. A trip result only stores the route state; onResume, which runs after
     * this on return, draws it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case REQUEST_SEARCH:
                if (resultCode == Activity.RESULT_OK) {
                    showRouteSummary(false);
                    // The search screen returns its result under this extra key.
                    SearchResult searchResult = result.getParcelableExtra("location data");
                    if (searchResult.getSourceType() == SearchResult.TYPE_GEOLOCATION) {
                        LatLng ll = searchResult.getLatLng();
                        Location location = new Location("com.quaderix.nissanleaf");
                        location.setLatitude(ll.latitude);
                        location.setLongitude(ll.longitude);
                        animateMapToLocation(location);
                    } else if (searchResult.getSourceType() == SearchResult.TYPE_PSLOCATION) {
                        addMarkerAndShowInfoWindow(searchResult.getLocation());
                    }
                }
                break;
            case REQUEST_TRIP_PLAN:
                if (resultCode == Activity.RESULT_OK) {
                    // Route found
                    isShowingRoute = true;
                    encodedPolyline = result.getStringExtra(TripPlannerActivity.EXTRA_DIRECTIONS_RESULT_ENCODED_POLYLINE);
                    tripBounds = result.getParcelableExtra(TripPlannerActivity.EXTRA_DIRECTIONS_RESULT_POLYLINE_BOUNDS);
                    routeOrigin = result.getStringExtra(TripPlannerActivity.EXTRA_ORIGIN_NAME);
                    routeDestination = result.getStringExtra(TripPlannerActivity.EXTRA_DESTINATION_NAME);
                    routeDistance = result.getStringExtra(TripPlannerActivity.EXTRA_DISTANCE_STRING);
                    originSearchResult = result.getParcelableExtra(TripPlannerActivity.EXTRA_ORIGIN_SEARCH_RESULT);
                    destinationSearchResult = result.getParcelableExtra(TripPlannerActivity.EXTRA_DESTINATION_SEARCH_RESULT);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, result);
                break;
        }
    }

    /**
     * Tells the host which section is now showing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity)getActivity()).onSectionAttached(MainActivity.SECTION_MAP);
    }

    /**
     * Every camera stop triggers a fetch; already-drawn ids are skipped in onSuccess.
     */
    @Override
    public void onCameraIdle() {
        getLocationsInVisibleRegion();
    }

    /**
     * Retaining the instance keeps route, highlight and marker state through configuration
     * changes. The centering flag is also restored from the bundle when the fragment is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        plugShareDataSource = NissanApp.plugShareDataSource;

        if (savedInstanceState != null) {
            hasUserLocationBeenShown = savedInstanceState.getBoolean(KEY_USER_LOCATION_SHOWN, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map, menu);
    }

    /**
     * Overlays the controls on the map's root view, which the cast requires to be a
     * RelativeLayout. Several controls are positioned relative to one another by id.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout)
                super.onCreateView(inflater, container, savedInstanceState);

        /*
            Progress bar
         */
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int keyline = getResources().getDimensionPixelSize(R.dimen.keyline_1);

        progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        progressBar.setPadding(keyline, keyline, 0, 0);
        progressBar.setLayoutParams(progressBarParams);
        // Hidden until a location request starts.
        progressBar.setVisibility(View.INVISIBLE);

        rootView.addView(progressBar);

        /*
            My Location button
         */
        RelativeLayout.LayoutParams myLocationButtonParams = new RelativeLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT);

        myLocationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        myLocationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        myLocationButtonParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.keyline_1),
                getResources().getDimensionPixelSize(R.dimen.keyline_1));

        myLocationButton = new ImageButton(getActivity());
        // Gets an id because the trip planner button is anchored above it.
        myLocationButton.setId(R.id.my_location_button);
        myLocationButton.setImageResource(R.drawable.ic_my_location_24dp);
        myLocationButton.setBackgroundResource(R.drawable.button_stroked);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLocationButtonClicked();
            }
        });
        myLocationButton.setLayoutParams(myLocationButtonParams);
        ViewCompat.setElevation(myLocationButton,
                getResources().getDimension(R.dimen.elevation_1));

        rootView.addView(myLocationButton);

        /*
            Trip planner button
         */
        tripPlannerButton = new ImageButton(getActivity());
        tripPlannerButton.setImageResource(R.drawable.ic_map_route_24dp);
        tripPlannerButton.setBackgroundResource(R.drawable.button_stroked);
        tripPlannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTripPlanner();
            }
        });
        ViewCompat.setElevation(tripPlannerButton,
                getResources().getDimension(R.dimen.elevation_1));

        RelativeLayout.LayoutParams tripPlannerButtonParams = new RelativeLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT);

        // Initial anchor; showRouteSummary swaps it between this button and the route summary.
        tripPlannerButtonParams.addRule(RelativeLayout.ABOVE, myLocationButton.getId());
        tripPlannerButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tripPlannerButtonParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.keyline_1),
                getResources().getDimensionPixelSize(R.dimen.element_spacing_normal));
        tripPlannerButton.setLayoutParams(tripPlannerButtonParams);

        rootView.addView(tripPlannerButton);

        /*
            Map legend button
         */
        RelativeLayout.LayoutParams mapLegendParams = new RelativeLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT);

        mapLegendParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mapLegendParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mapLegendParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.keyline_1),
                getResources().getDimensionPixelSize(R.dimen.keyline_1), 0);

        mapLegendButton = new ImageButton(getActivity());
        // Gets an id so the NC button can be placed below it.
        mapLegendButton.setId(R.id.map_legend_button);
        mapLegendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapLegend();
            }
        });
        mapLegendButton.setImageResource(R.drawable.ic_menu_help_24dp);
        mapLegendButton.setBackgroundResource(R.drawable.button_stroked);
        mapLegendButton.setLayoutParams(mapLegendParams);
        ViewCompat.setElevation(mapLegendButton, getResources().getDimension(R.dimen.elevation_1));

        rootView.addView(mapLegendButton);

        /*
            Highlight NCTC button
         */
        RelativeLayout.LayoutParams nctcButtonParams = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.map_button_size),
                getResources().getDimensionPixelSize(R.dimen.map_button_size));

        nctcButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nctcButtonParams.addRule(RelativeLayout.BELOW, mapLegendButton.getId());
        nctcButtonParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.keyline_1),
                getResources().getDimensionPixelSize(R.dimen.keyline_1), 0);

        // The initial style follows isNCTCHighlighted, because a retained instance can keep
        // highlighting on while the view is rebuilt.
        nctcFilterButton = new TextView(getActivity(), null,
                R.style.TextAppearance_AppCompat_Button);
        Typeface typeface = TypefaceUtils.load(getActivity().getAssets(), "fonts/Verdana.ttf");
        CalligraphyUtils.applyFontToTextView(nctcFilterButton, typeface);
        nctcFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The info dialog is requested before the toggle, so the first highlight also
                // explains it.
                showHighlightNCTCInfoDialog();
                highlightNCTCLocation(!isNCTCHighlighted);
            }
        });
        nctcFilterButton.setGravity(Gravity.CENTER);
        nctcFilterButton.setText("NC");
        if (isNCTCHighlighted) {
            nctcFilterButton.setBackgroundResource(R.drawable.button_stroked_highlighted);
            nctcFilterButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            nctcFilterButton.setBackgroundResource(R.drawable.button_stroked);
            nctcFilterButton.setTextColor(getResources().getColor(R.color.primary));
        }
        nctcFilterButton.setLayoutParams(nctcButtonParams);
        ViewCompat.setElevation(nctcFilterButton, getResources().getDimension(R.dimen.elevation_1));
        rootView.addView(nctcFilterButton);

        // Route summary view
        routeSummary = inflater.inflate(R.layout.map_route_summary, container, false);
        routeSummary.setId(R.id.route_summary);
        RelativeLayout.LayoutParams routeSummaryParams =
                new RelativeLayout.LayoutParams(routeSummary.getLayoutParams());
        routeSummaryParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        routeSummary.setLayoutParams(routeSummaryParams);
        rootView.addView(routeSummary);

        ImageButton closeButton = routeSummary.findViewById(R.id.origin_destination_right_button);
        closeButton.setImageResource(R.drawable.ic_close_24dp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the summary leaves route mode and returns to region browsing.
                showRouteSummary(false);
            }
        });
        // Hidden until onResume decides whether a route is showing.
        routeSummary.setVisibility(View.GONE);

        TextView fromTextView = routeSummary.findViewById(R.id.origin);
        fromTextView.setSingleLine(true);
        fromTextView.setEllipsize(TextUtils.TruncateAt.END);

        TextView toTextView = routeSummary.findViewById(R.id.destination);
        toTextView.setSingleLine(true);
        toTextView.setEllipsize(TextUtils.TruncateAt.END);

        return rootView;
    }

    /**
     * Centers the map only on the first non-null fix. Every non-null fix, even one that arrives
     * while the fragment is detached, goes on to the market check.
     */
    @Override
    public void onLocationFound(Location location) {
        if (isAdded()) {
            if (location != null && !hasUserLocationBeenShown) {
                moveMapToLocation(location);
                hasUserLocationBeenShown = true;
            }
        }

        if (null != location) {
            checkNctcMarket(location);
        }
    }

    /**
     * Later updates never move the camera; they only feed the market check.
     */
    @Override
    public void onLocationUpdate(Location location) {
        if (null != location) {
            checkNctcMarket(location);
        }
    }

    /**
     * Configures the map: shows the location dot if permission exists, uses the custom location
     * button instead of the built-in one and turns off the toolbar. It also installs the idle
     * listener, the custom info windows and the detail screen opened on info window click.
     */
    @SuppressLint("MissingPermission")
    public void setupMap(GoogleMap map) {
        if (isLocationPermissionGranted()) {
            map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnCameraIdleListener(this);
        map.setInfoWindowAdapter(new PSMapInfoWindowAdapter());
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                PSLocation location = locationsOnMap.get(marker);
                openLocation(location);
            }
        });
    }

    /**
     * Search opens SearchActivity for a result; filters opens the host's right drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivityForResult(intent, REQUEST_SEARCH);
                return true;
            case R.id.action_filters:
                ((MainActivity)getActivity()).openRightDrawer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Mirrors the registrations done in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).removeLocationListener(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(filtersClosedReceiver);
    }

    /**
     * Registers for location events, redraws the stored route or returns to region mode, and
     * listens for the drawer-closed broadcast.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).addLocationListener(this);
        if (isShowingRoute) {
            // Check if the route is found
            showRouteSummary(true);
            showRoute(encodedPolyline, tripBounds);
        } else {
            showRouteSummary(false);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(filtersClosedReceiver,
                new IntentFilter("right_drawer_closed"));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_USER_LOCATION_SHOWN, hasUserLocationBeenShown);
    }

    /**
     * Any key marks the filters as changed; the key is not checked.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        filtersChanged = true;
    }

    /**
     * The preference listener is active only between onStart and onStop, so changes made while
     * stopped are not noticed.
     */
    @Override
    public void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Unregistered before the superclass call, the reverse of onStart.
     */
    @Override
    public void onStop() {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    /**
     * Lets the host set or reset the centering flag.
     */
    public void setHasUserLocationBeenShown(boolean hasBeenShown) {
        hasUserLocationBeenShown = hasBeenShown;
    }

    /**
     * Shared result handler for region and route requests. Success adds the new markers and trims
     * the off-screen ones; failure hides the progress bar, shows a toast and logs the error to
     * Crashlytics.
     */
    private class PSLocationsInRegionRequestListener implements
            ServiceCallback<PSLocation[]> {

        @Override
        public void onFailure(String errorMessage) {
            if (!isAdded()) {
                return;
            }

            progressBar.setVisibility(View.INVISIBLE);

            Toast.makeText(getActivity(), R.string.error_retrieving_locations, Toast.LENGTH_LONG).show();
            NissanApp.firebaseCrashlytics.log("E/" + TAG + ": Get locations finished: FAILED \n" + errorMessage);
        }

        @Override
        public void onSuccess(PSLocation[] locations) {
            if (!isAdded()) {
                return;
            }

            Log.d(TAG, "Get locations finished: Success");

            // Markers are added asynchronously, so this check only sees markers whose callbacks
            // have already run.
            for (PSLocation location : locations) {
                if (markers.get(location.getId()) == null) {
                    addLocationMarker(location, false);
                }
            }

            getMapAsync(googleMap -> {
                // For example, with 230 markers, only those outside the viewport are removed; if
                // all 230 are visible, none are removed.
                if (markers.size() > MAX_LOCATIONS_ON_MAP) {
                    LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    // Walks backwards so that removing an entry does not shift the indices still
                    // to be visited.
                    for (int i = markers.size() - 1; i >= 0; i--) {
                        int key = markers.keyAt(i);
                        Marker marker = markers.get(key);
                        if (!bounds.contains(marker.getPosition())) {
                            marker.remove();
                            // Removed from the map and from both lookups together, so they stay in
                            // step.
                            markers.remove(key);
                            locationsOnMap.remove(marker);
                        }
                    }
                }
            });

            // Hidden as soon as the markers are queued, not once they are drawn.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the whole info window, showing the name, outlet types and a brand logo.
     */
    private class PSMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here keeps the frame supplied by getInfoWindow. For a marker with no
            // entry in locationsOnMap, getInfoWindow also returns null, so the map shows its
            // default window.
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            PSLocation location = locationsOnMap.get(marker);
            View infoWindow = null;
            if (null != location) {
                infoWindow = getActivity().getLayoutInflater().inflate(
                        R.layout.map_location_info_window, null);

                TextView title = infoWindow.findViewById(R.id.name);
                TextView connectorType = infoWindow.findViewById(R.id.connectors);
                ImageView icon = infoWindow.findViewById(R.id.icon);

                title.setText(location.getName());
                connectorType.setText(location.getOutletTypesString());

                // A location flagged as both NCTC and EZ-Charge shows the NCTC logo; one flagged
                // as neither shows no icon.
                if (location.isNissanNctc()) {
                    icon.setImageResource(R.drawable.nctc_logo_48dp);
                    icon.setVisibility(View.VISIBLE);
                } else if (location.isEZCharge()) {
                    icon.setImageResource(R.drawable.ez_charge_logo_48dp);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            }

            return infoWindow;
        }
    }
}
