/*
 * Shows the detail screen for one charging location. It first fills the header, address, phone,
 * description and hours/cost cards from the partial location passed in its arguments. In onResume
 * it fetches the full location, then adds the program, hero photo, stations, check-ins and photos
 * sections once the data arrives. A Google API client connected in onStart reads the last known
 * device position and uses it for a directions request that fills the header's driving estimate.
 * Scroll callbacks fade the toolbar title and move the hero photo. The isLocationLoaded flag,
 * together with the retained instance, decides when the full data must be fetched again.
 */
package com.quaderix.nissanleaf.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.data.PlugShareDataSource;
import com.quaderix.nissanleaf.data.ServiceCallback;
import com.quaderix.nissanleaf.model.GoogleDirection;
import com.quaderix.nissanleaf.model.Outlet;
import com.quaderix.nissanleaf.model.OutletSummary;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.model.PSNetwork;
import com.quaderix.nissanleaf.model.PSPhoto;
import com.quaderix.nissanleaf.model.PSUser;
import com.quaderix.nissanleaf.model.Review;
import com.quaderix.nissanleaf.model.SearchResult;
import com.quaderix.nissanleaf.model.Station;
import com.quaderix.nissanleaf.ui.widget.ObservableScrollView;
import com.quaderix.nissanleaf.utils.Utils;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Implements ObservableScrollView.Callback so that onScrollChanged runs on every scroll of the
 * registered scroll view; the same method is also called directly after each layout pass.
 */
public class PublicLocationFragment extends Fragment implements ObservableScrollView.Callback {
    /**
     * Check-in rows drawn in the card; with more reviews than this, the check-ins header becomes a
     * link to the full list.
     */
    private static final int MAX_CHECKINS_SHOWN = 4;
    /**
     * Descriptions longer than this many laid-out lines are collapsed, and the full text is then
     * offered in a dialog.
     */
    private static final int MAX_DESCRIPTION_LINES = 5;
    /**
     * Thumbnail slots in the photos row; addPhotosSection sizes each thumbnail as one third of the
     * screen width, so this value and that layout math go together.
     */
    private static final int MAX_THUMBNAILS = 3;
    /**
     * Request code that identifies the check-in activity's result in onActivityResult.
     */
    private static final int REQUEST_CHECK_IN = 746;

    /**
     * Starts as the partial object from the arguments and is replaced by the full object from
     * getLocation; every UI method and click handler reads whichever object is current at that
     * moment.
     */
    private PSLocation location;

    // The following are used for the fading toolbar title and the hero photo parallax
    private ObservableScrollView scrollView;
    /**
     * Translated by onScrollChanged for the parallax effect, and loaded with the first photo or a
     * default image in onFullLocationLoaded.
     */
    private ImageView heroPhotoView;
    /**
     * Its top and measured height set the scroll range over which the toolbar title fades in.
     */
    private View headerContainer;
    /**
     * Its alpha runs from 0 to 1 as the page scrolls; its text is the location name.
     */
    private TextView toolbarFadingTitle;

    // To calculate distance from a current location
    private GoogleApiClient googleApiClient;

    // This is shared between the driving estimate, and the network request for full location data when we check
    // if the location is loaded on onResume()
    private Location currentLocation;

    /**
     * Taken from the application-wide instance in onCreate; it serves both the directions request
     * and the full-location request.
     */
    private PlugShareDataSource plugShareDataSource;

    /**
     * Runs after every layout pass, because a TextView's line count is only known once it has been
     * laid out; setting the max lines here takes effect on the next pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Update the fading title for the current layout
                    onScrollChanged(0, 0);
                    // Example: an 8-line description is cut to 5 lines, the "more" hint appears,
                    // and a tap on the container opens a dialog with the full name and
                    // description.
                    if (descriptionTextView.getLineCount() > MAX_DESCRIPTION_LINES) {
                        // Collapse the text down to the max number of lines
                        descriptionTextView.setMaxLines(MAX_DESCRIPTION_LINES);
                        // There is more text that is cut off, so show the 'tap for more' text below the text
                        descriptionMoreTextView.setVisibility(View.VISIBLE);
                        // The text view is not clickable by default, but if it's clicked then show the full text
                        // dialog
                        descriptionContainer.setClickable(true);
                        descriptionContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LocationDescriptionDialogFragment dialog =
                                        LocationDescriptionDialogFragment.newInstance(location.getName(), location
                                                .getDescription());
                                // Uses the parent fragment manager, so the dialog belongs to the
                                // host rather than to this fragment's children.
                                dialog.show(getParentFragmentManager(), null);
                            }
                        });
                    } else if (descriptionTextView.getLineCount() == 1) {
                        // If there is just one line, center it
                        descriptionTextView.setGravity(Gravity.CENTER);
                    }
                }
            };

    /**
     * False until a full-location fetch succeeds, and set back to false after a successful
     * check-in so that the next onResume fetches again. The flag is kept on the retained instance,
     * so a new view created after a configuration change can be filled without a new request.
     */
    private boolean isLocationLoaded = false;

    /**
     * Called asynchronously after googleApiClient.connect() in onStart; by then onViewCreated has
     * already assigned headerDrivingEstimate, which this callback updates or hides.
     */
    private GoogleApiClient.ConnectionCallbacks googleApiConnectionCallbacks = new GoogleApiClient
            .ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Location defaultLocation = new Location("plugshare");
            defaultLocation.setLatitude(location.getLatitude());
            defaultLocation.setLongitude(location.getLongitude());

            // Get the current location now the Google API is connected
           if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Needs the fine-location permission; the fused provider can still return null
                // when no recent fix exists, and that null case takes the branch that hides the
                // estimate.
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            } else {
                // Without permission there is no device position, so the driving estimate row is
                // hidden below instead of showing a distance.
                currentLocation = null;
            }

            // Calculate distance to location using android location data
            if (currentLocation != null) {
                // The route's source is the device coordinates, labelled with the "current
                // location" string; the destination is this location with its name and address.
                LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                SearchResult sourceLocation = new SearchResult(latLng, getString(R.string.current_location), null);
                SearchResult destinationLocation = new SearchResult(location, location.getName(), location
                        .getAddress());
                // The response can arrive after the fragment is detached, so both callbacks check
                // isAdded() before touching views or resources.
                plugShareDataSource.getGoogleDirections(sourceLocation, destinationLocation, new
                        ServiceCallback<GoogleDirection>() {
                            @Override
                            public void onFailure(String errorMessage) {
                                if (!isAdded()) {
                                    return;
                                }
                                headerDrivingEstimate.setVisibility(View.GONE);
                            }

                            @Override
                            public void onSuccess(GoogleDirection googleDirection) {
                                if (!isAdded()) {
                                    return;
                                }
                                // A response with no route hides the row instead of leaving the
                                // "calculating" placeholder.
                                if (googleDirection.getRoute() != null) {
                                    // The text is the prefix string followed by the route's
                                    // readable distance, a comma and its readable duration.
                                    headerDrivingEstimate.setText(getString(R.string.driving_estimate_prefix) +
                                            googleDirection.getRoute().getReadableDistance() + ", " + googleDirection
                                            .getRoute().getReadableDuration());
                                } else {
                                    headerDrivingEstimate.setVisibility(View.GONE);
                                }
                            }
                        });
            } else {
                // With no device position, the placeholder set in loadTruncatedLocationUI is
                // hidden instead of staying as "calculating".
                headerDrivingEstimate.setVisibility(View.GONE);
            }
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };

    private View descriptionContainer;
    private TextView headerDrivingEstimate;
    private TextView descriptionTextView;
    private TextView descriptionMoreTextView;
    /**
     * Created once in onCreate with the context, then used by formatPhoneNumber for parsing and
     * formatting.
     */
    private PhoneNumberUtil phoneUtil;


    /**
     * Stores the location under the "location" key, which onCreate reads back, so this factory has
     * to be used to create the fragment.
     */
    public static PublicLocationFragment newInstance(PSLocation location) {
        PublicLocationFragment f = new PublicLocationFragment();
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, including location and isLocationLoaded, across activity
        // recreation, so onViewCreated can rebuild the full UI from the data it already holds.
        setRetainInstance(true);

        // Reads the parcel stored by newInstance; this is the partial location that
        // loadTruncatedLocationUI draws from before the full fetch completes.
        location = getArguments().getParcelable("location");
        plugShareDataSource = NissanApp.plugShareDataSource;
        phoneUtil = PhoneNumberUtil.createInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework adds the returned
        // view itself.
        View v = inflater.inflate(R.layout.fragment_public_location, null, false);
        toolbarFadingTitle = v.findViewById(R.id.toolbar_fading_title);

        scrollView = v.findViewById(R.id.scrollview);
        // Registers this fragment so that onScrollChanged drives the title fade and parallax.
        scrollView.addCallback(this);

        heroPhotoView = v.findViewById(R.id.location_photo);
        headerContainer = v.findViewById(R.id.header_container);
        // Use the card background drawable on pre-lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Pre-Lollipop devices use a drawable background for the card look.
            v.findViewById(R.id.details_card).setBackgroundResource(R.drawable.bg_card);
        }

        descriptionContainer = v.findViewById(R.id.description_container);
        descriptionTextView = v.findViewById(R.id.description);
        descriptionMoreTextView = v.findViewById(R.id.description_more_hint);

        Button postReviewButton = v.findViewById(R.id.post_review_button);
        postReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postReviewButtonPressed();
            }
        });

        // The listener is removed again in onDestroyView, to prevent leakage.
        ViewTreeObserver vto = v.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(globalLayoutListener);
        }

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here so that it exists before onStart calls connect(); the connection callbacks
        // compute the driving estimate.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(googleApiConnectionCallbacks)
                .build();

        // Reports the screen name "Location" to the app's analytics instance.
        NissanApp.firebaseAnalytics.setCurrentScreen(requireActivity(), "Location", null);
    }

    @Override
    public void onDestroyView() {
        // The view is still attached at this point, so getView() returns the view whose observer
        // received the listener.
        ViewTreeObserver vto = getView().getViewTreeObserver();
        if (vto.isAlive()) {
            //noinspection deprecation
            vto.removeGlobalOnLayoutListener(globalLayoutListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reconnects, so onConnected runs again and the driving estimate is recomputed
        // after the fragment returns to the foreground.
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        // Disconnects before the superclass call, releasing the location connection while the
        // fragment is not visible.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume while the full data is missing, including after a failed fetch or
        // after a successful check-in has reset the flag.
        if (!isLocationLoaded) {
            // The truncated location UI is already loaded (since some data is needed to make the network request)
            // Load the rest of the info now
            plugShareDataSource.getLocation(location.getId(), currentLocation, new ServiceCallback<PSLocation>() {
                @Override
                public void onSuccess(PSLocation newLocation) {
                    // The flag is set and location replaced before the UI update;
                    // onFullLocationLoaded returns early if the view is already gone, and the data
                    // is then drawn the next time a view is created.
                    isLocationLoaded = true;
                    location = newLocation;
                    onFullLocationLoaded();
                }

                @Override
                public void onFailure(String errorMessage) {
                    // The toast needs the activity, which is gone if the user has left the screen.
                    if (!isAdded()) {
                        return;
                    }
                    // On failure the flag stays false, so the next onResume tries again.
                    Toast.makeText(getActivity(), R.string.general_error_network_request, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the check-in request is handled; a cancelled check-in leaves the loaded state as it
        // was.
        if (requestCode == REQUEST_CHECK_IN) {
            if (resultCode == Activity.RESULT_OK) {
                // Reload the location, because there is probably a new review, etc. Represent this by setting
                // isLocationLoaded = false
                isLocationLoaded = false;
            }
        }
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The map is a child fragment from the layout; setupMap runs whenever the map becomes
        // ready, which may be after the rest of the view is filled.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setupMap(googleMap);
            }
        });

        // Always fills the header and description cards from the current location object, whether
        // it is still partial or already full.
        loadTruncatedLocationUI();

        // If the full location UI is loaded, populate it
        if (isLocationLoaded) {
            onFullLocationLoaded();
        }
    }

    /**
     * The arguments are ignored; the method reads scrollView.getScrollY() itself, which is why
     * onGlobalLayout can call it with zeros.
     */
    @Override
    public void onScrollChanged(int scrollX, int scrollY) {
        // This method will be called quite often, as long as the ScrollView is being scrolled.
        // The alpha increases from 0.0 to 1.0 as the user scrolls from the top of the location UI to the top of
        // the header section. If the header section ends above the top, the alpha is 0.0
        float alpha;
        // headerBottom being positive means part of the header still lies below the top of the
        // scroll content, so the fade ratio is computed from the header's top.
        int headerBottom = headerContainer.getTop() + headerContainer.getMeasuredHeight();
        if (headerBottom > 0) {
            float headerTop = headerContainer.getTop();
            // Example: with the header top at 600 px, a scroll of 300 gives alpha 0.5, and a
            // scroll of 900 gives 1.5, which is clamped to 1.0 below.
            alpha = scrollView.getScrollY() / headerTop;
            if (alpha > 1.0f) alpha = 1.0f;
        } else {
            alpha = 0.0f;
        }
        toolbarFadingTitle.setAlpha(alpha);
        // The hero photo moves down by half the scroll distance, so it appears to scroll at half
        // speed; a 200 px scroll shifts it by 100 px.
        heroPhotoView.setTranslationY(scrollView.getScrollY() * 0.5f);
    }

    /**
     * Clears old rows first so that a reload does not stack duplicates, then adds the first
     * reviews in array order. Example: 6 reviews give rows for indices 0 to 3 only.
     */
    private void addCheckinsSection(LinearLayout cardContainer, Review[] reviews) {
        cardContainer.removeAllViews();
        for (int i = 0; i < reviews.length && i < MAX_CHECKINS_SHOWN; i++) {
            cardContainer.addView(makeCheckinSummaryView(cardContainer, reviews[i]));
        }
    }

    /**
     * The returned array always has MAX_THUMBNAILS slots; with fewer photos the trailing slots
     * stay null. The caller only uses the pairs for the gallery transition when there are more
     * photos than slots, so in that case all three are filled.
     */
    private Pair<View, String>[] addPhotosSection(PSPhoto[] photos) {
        final Pair<View, String>[] thumbnails = new Pair[MAX_THUMBNAILS];
        LinearLayout thumbnailContainer = getView().findViewById(R.id.thumbnail_container);
        // Old thumbnails are removed first, so repopulating after a reload does not duplicate them.
        thumbnailContainer.removeAllViews();
        Resources r = getResources();

        // The size of each thumbnail
        DisplayMetrics metrics = r.getDisplayMetrics();
        int photoSpacing = r.getDimensionPixelSize(R.dimen.photo_spacing);
        // Screen width minus the two gaps, split into three squares. Example: 1080 px wide with 16
        // px spacing gives (1080 - 32) / 3 = 349 px per side.
        int width = (metrics.widthPixels - (photoSpacing * 2)) / 3;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        // The right margin is used only by the first two thumbnails, so the row of three is 3 ×
        // 349 + 2 × 16 = 1079 px in the example above, fitting inside the screen width.
        params.setMargins(0, 0, photoSpacing, 0);

        for (int i = 0; i < photos.length && i < MAX_THUMBNAILS; i++) {
            PSPhoto photo = photos[i];
            final ImageView thumbnail = new ImageView(getActivity());
            thumbnail.setClickable(true);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The index is stored as the tag so that the click handler can open the big-photo
            // screen at this photo.
            thumbnail.setTag(i);
            if (i < 2) {
                // The shared params object is reused for the first two views; the third gets its
                // own params with no margin.
                thumbnail.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams lastThumbParams = new LinearLayout.LayoutParams(width, width);
                lastThumbParams.setMargins(0, 0, 0, 0);
                thumbnail.setLayoutParams(lastThumbParams);
            }
            // Prefers the smaller thumbnail URL and falls back to the full image URL when the
            // thumbnail is null.
            String imageUrl = photo.getThumbnail() != null ? photo.getThumbnail() : photo.getUrl();
            Picasso.with(getActivity())
                    .load(imageUrl)
                    .error(R.drawable.ic_image_black_48dp)
                    .into(thumbnail);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get the position in the gallery, and start a gallery activity from there
                    startBigPhotoActivity(thumbnail, (int) thumbnail.getTag());
                }
            });

            // The full image URL is the transition name; startBigPhotoActivity uses the same URL
            // for the photo at that position, so the shared-element names match.
            thumbnails[i] = new Pair<>(thumbnail, photo.getUrl());

            thumbnailContainer.addView(thumbnail);
        }

        return thumbnails;
    }

    /**
     * Merges the outlets of all stations into one row per outlet descriptor id. Each outlet adds
     * one to its row's total and, depending on its station's availability, to the available or
     * offline count. Example: two stations that each have an outlet with descriptor 5, one
     * available and one offline, produce one row with total 2, available 1 and offline 1.
     */
    private void addStationsSection(LinearLayout cardContainer, Station[] stations) {
        // Variables to keep state, for condensing a list of stations down into a list of outlets with increasing
        // number available and total
        HashSet<Integer> outletIds = new HashSet<>();
        HashMap<Integer, OutletSummary> outletSummaries = new HashMap<>();

        for (Station s : stations) {
            for (Outlet o : s.getOutlets()) {
                OutletSummary summary = outletSummaries.get(o.getDescriptor().getId());
                if (summary == null) {
                    summary = new OutletSummary();
                    summary.outlet = o;
                    outletSummaries.put(o.getDescriptor().getId(), summary);
                    outletIds.add(summary.outlet.getDescriptor().getId());
                }
                // Availability values other than the three listed here are still counted in
                // numTotal below, but in neither the available nor the offline count.
                switch (s.getAvailable()) {
                    case Station.AVAILABLE_YES:
                        summary.numAvailable++;
                        break;
                    case Station.AVAILABLE_OFFLINE:
                        summary.numOffline++;
                        break;
                    case Station.AVAILABLE_UNKNOWN:
                        // One of the stations has unknown availability. Assume at least one of the outlets is
                        // unknown, and treat all outlets as if they are unknown
                        summary.hasUnknownStatusOutlet = true;
                        break;
                }
                summary.numTotal++;

                // Network names, and the EZ-Charge and NCTC flags, are collected per descriptor,
                // so a row lists every network of any station that offers that outlet type.
                PSNetwork network = s.getNetwork();
                if (network != null) {
                    summary.networkNames.add(network.getName());
                }
                if (s.isEzCharge()) {
                    summary.hasEZCharge = true;
                }
                if (s.isNissanNCTC()) {
                    summary.hasNCTC = true;
                }
            }
        }

        // Removes the previous rows so that a reload redraws the card from scratch.
        cardContainer.removeAllViews();
        Integer[] outletIdsArray = new Integer[outletIds.size()];
        outletIds.toArray(outletIdsArray);
        // The thickness of the dividers under the outlet rows
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils
                .dipsToPx(getActivity(), 1));
        // Every row is followed by a divider, including the last one.
        for (int i = 0; i < outletIdsArray.length; i++) {
            Integer id = outletIdsArray[i];
            cardContainer.addView(makeOutletSummaryView(cardContainer, outletSummaries.get(id)));
            // Add the divider between rows
            View divider = new View(getActivity());
            divider.setBackgroundColor(getResources().getColor(R.color.divider_color));
            divider.setLayoutParams(dividerParams);
            cardContainer.addView(divider);
        }
    }

    /**
     * Dials the raw stored number, not the formatted display text, and does nothing when no app
     * handles ACTION_DIAL.
     */
    private void dialPhoneNumber() {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + location.getPhone()));
        if (dialIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(dialIntent);
        }
    }

    /**
     * Gets a country code by reverse-geocoding the location's coordinates, then formats the
     * location's phone number in that country's national style. When no country is found, or
     * parsing fails, the input string is returned unchanged.
     */
    private String formatPhoneNumber(String phone) {
        String countryCode;
        Geocoder geocoder = new Geocoder(getActivity());
        try {
            // Asks for a single result; an empty list and an IOException both leave the country
            // code null.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() > 0) {
                countryCode = addresses.get(0).getCountryCode();
            } else {
                countryCode = null;
            }
        } catch (IOException e) {
            countryCode = null;
            e.printStackTrace();
        }

        if (countryCode == null) {
            // Just return this guy if we can't figure out country code
            return phone;
        }

        String formatted;
        try {
            // The country code is the default region for numbers written without a leading "+"
            // international prefix.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(location.getPhone(), countryCode);
            // NATIONAL format is the local dialling form, without the international country
            // prefix.
            formatted = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            formatted = phone;
        }

        return formatted;
    }

    /**
     * Uses only fields present in the partial location passed in the arguments, and runs each time
     * a view is created. Sections hidden here stay hidden for the life of this view.
     */
    private void loadTruncatedLocationUI() {
        View v = getView();

        // Set the title in the action bar
        toolbarFadingTitle.setText(location.getName());

        /* Header */

        // Remove the restricted view unless the location has restricted access
        if (location.getAccess() != PSLocation.Access.RESTRICTED) {
            v.findViewById(R.id.restricted).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.restricted).setVisibility(View.VISIBLE);
        }

        ((TextView) v.findViewById(R.id.header_title)).setText(location.getName());
        TextView poiName = v.findViewById(R.id.header_location_category);
        if (location.getPoiName() != null) {
            poiName.setText(location.getPoiName());
        } else {
            poiName.setVisibility(View.GONE);
        }

        // The driving estimate is calculated once the Google API is connected
        headerDrivingEstimate = v.findViewById(R.id.header_driving_estimate);
        // Placeholder text until onConnected replaces it with a distance and duration or hides the
        // row.
        headerDrivingEstimate.setText(getString(R.string.driving_estimate_prefix) + getString(R.string.calculating));

        ImageView programLogo = v.findViewById(R.id.promo_logo);
        // When a location belongs to both programs, the NCTC logo wins, because that branch is
        // checked first.
        if (location.isNissanNctc()) {
            programLogo.setImageResource(R.drawable.nctc_logo_48dp);
            programLogo.setVisibility(View.VISIBLE);
        } else if (location.isEZCharge()) {
            programLogo.setImageResource(R.drawable.ez_charge_logo_48dp);
            programLogo.setVisibility(View.VISIBLE);
        } else {
            programLogo.setVisibility(View.GONE);
        }

        ((TextView) v.findViewById(R.id.header_outlet_types)).setText(location.getOutletTypesString());

        /* Description */

        // Tapping the address opens the location in a maps app
        v.findViewById(R.id.address_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationInMap();
            }
        });
        ((TextView) v.findViewById(R.id.address)).setText(location.getAddress());

        View phoneContainer = v.findViewById(R.id.phone_container);
        TextView phone = v.findViewById(R.id.phone_number);

        // A null or empty number hides the whole phone row, so no dial handler is attached.
        if (location.getPhone() == null || location.getPhone().isEmpty()) {
            // No phone number - don't show the phone section
            phoneContainer.setVisibility(View.GONE);
        } else {
            // formatPhoneNumber may reverse-geocode here while the view is being built.
            phone.setText(formatPhoneNumber(location.getPhone()));
            phoneContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialPhoneNumber();
                }
            });
        }

        // Set the click listener for the StreetView
        v.findViewById(R.id.street_view_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStreetViewActivity();
            }
        });

        // Only the text is set here; the global layout listener later decides whether to collapse
        // it or centre it.
        if (location.getDescription() == null || location.getDescription().isEmpty()) {
            // Don't show the description section if it is empty
            descriptionContainer.setVisibility(View.GONE);
        } else {
            descriptionTextView.setText(location.getDescription());
        }

        // Set the values for the 'parking, hours, and cost' card
        if ((location.getHours() == null || location.getHours().isEmpty())
                && !location.getCost()
                && location.getParkingTypeName() == null) {
            // If all elements are not valid, then don't show the section
            v.findViewById(R.id.hours_cost_container).setVisibility(View.GONE);
        } else {
            // If at least one element is valid, then continue with the work
            // Parking
            if (location.getParkingTypeName() != null) {
                ((TextView) v.findViewById(R.id.parking)).setText(location.getParkingTypeName());
            } else {
                v.findViewById(R.id.parking_container).setVisibility(View.GONE);
            }
            // Hours
            if (location.getHours() == null || location.getHours().isEmpty()) {
                v.findViewById(R.id.hours_container).setVisibility(View.GONE);
            } else {
                ((TextView) v.findViewById(R.id.hours)).setText(location.getHours());
            }
            // Cost
            if (location.getCost()) {
                ((TextView) v.findViewById(R.id.cost)).setText(location.getCostDescription());
            } else {
                v.findViewById(R.id.cost_container).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates with the parent for its layout params but without attaching; addCheckinsSection
     * adds the returned row.
     */
    private View makeCheckinSummaryView(ViewGroup parent, final Review review) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View result = inflater.inflate(R.layout.checkin_summary, parent, false);

        PSUser u = review.getUser();

        ImageView resultIcon = result.findViewById(R.id.checkin_result_icon);
        TextView userName = result.findViewById(R.id.user_name);
        TextView date = result.findViewById(R.id.checkin_date);
        TextView textContent = result.findViewById(R.id.checkin_text);

        // Shows the creation time relative to now, such as a number of days ago, using the
        // platform formatter.
        date.setText(DateUtils.getRelativeTimeSpanString(review.getCreatedAt().getTime()));

        // Determine the user info to use for the summary
        if (u != null) {
            // Use this user object to pull the username
            if (u.getFirstName() != null && !u.getFirstName().trim().isEmpty()) {
                userName.setText(u.getFirstName());
            } else {
                userName.setText(getString(R.string.anonymous_user_name));
            }
        } else {
            // There is no user object. Use the anonymous name
            userName.setText(getString(R.string.anonymous_user_name));
        }

        // Determine the image resource to use: 1 is positive, -1 is negative, anything else is a tip
        if (review.getRating() == 1) {
            resultIcon.setImageResource(R.drawable.ic_checkin_positive_48px);
        } else if (review.getRating() == -1) {
            resultIcon.setImageResource(R.drawable.ic_checkin_neg_48px);
        } else {
            resultIcon.setImageResource(R.drawable.ic_checkin_tip_48px);
        }

        // If they wrote a review, and it isn't just an empty string, use that. Otherwise hide the text view
        if (review.getComment() != null && !review.getComment().trim().isEmpty()) {
            textContent.setText(review.getComment().trim());
        } else {
            textContent.setVisibility(View.GONE);
        }

        // The row opens the detail screen for this one review.
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCheckinDetailActivity(review);
            }
        });

        return result;
    }

    /**
     * Builds one row from a summary made by addStationsSection; connector types other than J1772
     * and CHAdeMO keep the layout's default image.
     */
    private View makeOutletSummaryView(ViewGroup parent, OutletSummary summary) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View result = inflater.inflate(R.layout.outlet_summary, parent, false);

        // Populate the outlet summary view
        ImageView connectorImage = result.findViewById(R.id.connector_image);
        if (summary.outlet.getConnector() == Outlet.CONNECTOR_JPLUG) {
            connectorImage.setImageResource(R.drawable.ic_connector_j1772);
        } else if (summary.outlet.getConnector() == Outlet.CONNECTOR_CHADEMO) {
            connectorImage.setImageResource(R.drawable.ic_connector_chademo);
        }
        ((TextView) result.findViewById(R.id.connector_name)).setText(summary.outlet.getDescriptor().getDescription());

        // Availability (x of y available)
        ImageView availabilityIndicator = result.findViewById(R.id.availability_indicator);
        TextView availability = result.findViewById(R.id.availability);
        String availabilityString;
        // Any unknown-status station makes the whole row read as unknown. Example: total 3 gives
        // the unknown format string with 3, and the availability indicator is hidden.
        if (summary.hasUnknownStatusOutlet) {
            // Show unknown
            if (summary.numTotal == 1) {
                availabilityString = getString(R.string.station_unknown_availability_single);
            } else {
                availabilityString = getString(R.string.station_unknown_availability_format, summary.numTotal);
            }
            availabilityIndicator.setVisibility(View.GONE);
        } else {
            // Show x of y available
            availabilityString = getString(R.string.station_availability_format, summary.numAvailable, summary
                    .numTotal);
            // Example: total 3, 0 available and 1 offline shows the busy icon; the offline icon
            // appears only when all 3 are offline.
            if (summary.numAvailable > 0) {
                // Some are available - show that icon
                availabilityIndicator.setImageResource(R.drawable.availability_indicator_available);
            } else if (summary.numOffline == summary.numTotal) {
                // All are offline - show that icon
                availabilityIndicator.setImageResource(R.drawable.availability_indicator_offline);
            } else {
                // None are available - show the busy icon
                availabilityIndicator.setImageResource(R.drawable.availability_indicator_busy);
            }
        }
        availability.setText(availabilityString);

        // Networks
        // Show which networks are available at this station. If there are none, don't show this section
        if (summary.networkNames.size() > 0 || summary.hasEZCharge || summary.hasNCTC) {
            // There are some networks to show
            TextView networks = result.findViewById(R.id.networks);
            StringBuilder networkStringBuilder = new StringBuilder();
            // The order is NCTC first, then EZ-Charge, then the network names, each followed by ",
            // ".
            if (summary.hasNCTC) {
                networkStringBuilder.append(getString(R.string.no_charge_to_charge) + ", ");
            }
            if (summary.hasEZCharge) {
                networkStringBuilder.append(getString(R.string.ez_charge_sm) + ", ");
            }
            for (String networkName : summary.networkNames) {
                networkStringBuilder.append(networkName);
                networkStringBuilder.append(", ");
            }
            // Trim off the ', ' on the last one
            // Set the networks string
            networks.setText(networkStringBuilder.substring(0, networkStringBuilder.length() - 2));
        } else {
            // There are no networks to show, replace this section with nothing
            result.findViewById(R.id.networks_container).setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Draws the sections that need the full location. It is called from the fetch callback, which
     * can run after the view is destroyed, hence the null check, and from onViewCreated when the
     * data is already loaded.
     */
    private void onFullLocationLoaded() {
        View v = getView();
        if (v == null)
            return;
        // Make the full location UI elements visible in the next 6 steps

        // 1. Hide the progress spinner, since we got the complete info
        v.findViewById(R.id.load_location_progress_spinner).setVisibility(View.GONE);

        // 2. NCTC
        View nctcContainer = v.findViewById(R.id.nctc_availability_container);
        // For NCTC locations, the availability text opens the all-stations list and the disclaimer
        // text opens a dialog.
        if (location.isNissanNctc()) {
            v.findViewById(R.id.nctc_available).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch a new activity
                    startAllStationsActivity();
                }
            });
            v.findViewById(R.id.nctc_disclaimer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the activity's fragment manager, unlike the description dialog, which
                    // uses the parent fragment manager.
                    new DisclaimerDialogFragment().show(getActivity().getSupportFragmentManager(), null);
                }
            });
            nctcContainer.setVisibility(View.VISIBLE);
        } else {
            nctcContainer.setVisibility(View.GONE);
        }

        /* Photos */

        // 3. The hero photo, behind the header cards at the top
        if (location.getPhotos() != null && location.getPhotos().length > 0) {
            PSPhoto photo = location.getPhotos()[0];
            Picasso.with(getActivity())
                    .load(photo.getUrl())
                    .resize(getResources().getDimensionPixelSize(R.dimen.location_photo_height), 0)
                    .into(heroPhotoView);
            heroPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position 0 matches the first photo used as the hero image.
                    startBigPhotoActivity(heroPhotoView, 0);
                }
            });
        } else {
            // Locations without photos show a bundled default image.
            Picasso.with(getActivity())
                    .load(R.drawable.location_hero_default)
                    .into(heroPhotoView);
        }

        /* Stations */

        // 4. Station info, if there are any stations at this location
        LinearLayout stationsContainer = v.findViewById(R.id.stations_container);

        Station[] stations = location.getStations();

        // The header and the card both open the full station list; the card itself shows the
        // grouped outlet summary.
        if (stations.length > 0) {
            LinearLayout stationsCard = v.findViewById(R.id.station_cards);
            View stationsHeader = v.findViewById(R.id.stations_header);
            View stationsHeaderDetails = v.findViewById(R.id.stations_header_details);

            stationsHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAllStationsActivity();
                }
            });

            stationsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAllStationsActivity();
                }
            });

            stationsHeaderDetails.setVisibility(View.VISIBLE);
            addStationsSection(stationsCard, stations);

            stationsContainer.setVisibility(View.VISIBLE);
        } else {
            stationsContainer.setVisibility(View.GONE);
        }

        /* Checkins */

        // 5. Checkin info, if there are any checkins for this location
        LinearLayout checkinsContainer = v.findViewById(R.id.checkins_container);
        Review[] reviews = location.getReviews();
        // With no reviews, the check-ins container keeps the visibility set in the layout.
        if (reviews.length > 0) {
            LinearLayout reviewCard = v.findViewById(R.id.checkin_cards);
            View checkinsHeader = v.findViewById(R.id.checkins_header);

            // Example: 6 reviews draw 4 rows and the header opens the full list; with 4 reviews,
            // all are drawn and the "more" link is removed.
            if (reviews.length > MAX_CHECKINS_SHOWN) {
                checkinsHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAllCheckinsActivity();
                    }
                });
            } else {
                // If there are no more checkins than shown, just remove the "More" text, and make it so that
                // you can't even click on it
                checkinsHeader.setClickable(false);
                v.findViewById(R.id.more_checkins_text).setVisibility(View.GONE);
            }

            addCheckinsSection(reviewCard, reviews);
            checkinsContainer.setVisibility(View.VISIBLE);
        }

        /* Photos */

        // 6. Photo thumbnail info, if there are any photos for this location
        LinearLayout photosContainer = v.findViewById(R.id.photos_container);
        PSPhoto[] photos = location.getPhotos();
        // With more photos than thumbnail slots, the header shows the count and opens the gallery.
        // With fewer or equal, the count is hidden and the header does nothing.
        if (photos.length > 0) {
            View photosHeader = v.findViewById(R.id.photos_header);
            // Fill the photos array, and get pairs to the transition views, which the target activity will need to
            // animate the transition
            Pair<View, String>[] sharedViews = addPhotosSection(photos);

            if (photos.length > MAX_THUMBNAILS) {
                ((TextView) v.findViewById(R.id.num_photos)).setText(photos.length + " " + getString(R.string
                        .suffix_photos));
                photosHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is built at click time from the current location, so it
                        // reflects the latest loaded data.
                        ArrayList<PSPhoto> photos = new ArrayList<>(Arrays.asList(location.getPhotos()));
                        Intent gallery = new Intent(getActivity(), PhotoGalleryActivity.class);
                        gallery.putExtra(PhotoGalleryActivity.EXTRA_LOCATION_NAME, location.getName());
                        gallery.putExtra(PhotoGalleryActivity.EXTRA_PHOTOS, photos);
                        ActivityOptionsCompat opts =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), sharedViews);
                        ContextCompat.startActivity(getActivity(), gallery, opts.toBundle());
                    }
                });
            } else {
                v.findViewById(R.id.num_photos_container).setVisibility(View.GONE);
                // If there are not enough photos to use the gallery, remove the "View All Photos" text and touch target
                photosHeader.setClickable(false);
                // INVISIBLE keeps the text's space in the header, whereas GONE, used for the
                // count, removes it from the layout.
                v.findViewById(R.id.photos_view_all_text).setVisibility(View.INVISIBLE);
            }
            photosContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the location in an external maps app. The coordinates are formatted with Locale.US so
     * that the decimal separator is always a dot; with %f, latitude 37.5 and longitude -122.25
     * become "geo:0,0?q=37.500000,-122.250000".
     */
    private void openLocationInMap() {
        String uriFormat = "geo:0,0?q=%f,%f";
        String uriString = String.format(Locale.US, uriFormat, location.getLatitude(), location.getLongitude());
        // A non-blank name is URL-encoded and appended in parentheses as the pin label.
        if (location.getName() != null && !location.getName().trim().isEmpty()) {
            uriString = uriString.concat("(" + Uri.encode(location.getName()) + ")");
        }
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);

        // Fall back to the browser if no geo intent receivers are available
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            // Show the location web page
            String webLinkFormat = "http://maps.google.com/maps?f=q&q=%f,%f";
            String webLink = String.format(Locale.US, webLinkFormat, location.getLatitude(), location.getLongitude());
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
            startActivity(webIntent);
        }
    }

    /**
     * The result returns through onActivityResult with REQUEST_CHECK_IN, where a successful
     * check-in marks the location for reload.
     */
    private void postReviewButtonPressed() {
        Intent checkinIntent = CheckInActivity.newIntent(getActivity(), location);
        startActivityForResult(checkinIntent, REQUEST_CHECK_IN);
    }

    /**
     * Clears earlier markers so that repeated map-ready callbacks do not stack pins, then centres
     * the map on the location without changing the zoom.
     */
    private void setupMap(GoogleMap map) {
        map.clear();
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                openLocationInMap();
            }
        });
        // Returning true consumes the marker tap, so the map's default marker behaviour does not
        // run and the tap only opens the external map.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                openLocationInMap();
                return true;
            }
        });

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

        // The marker icon comes from the location's own icon resource id.
        map.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(location.getIconResId(getActivity()))));
    }

    /**
     * Passes the whole review array, not only the rows drawn in the card.
     */
    private void startAllCheckinsActivity() {
        Intent intent = new Intent(getActivity(), AllCheckinsActivity.class);
        intent.putExtra(AllCheckinsActivity.EXTRA_CHECKINS_ARRAY, location.getReviews());
        intent.putExtra(AllCheckinsActivity.EXTRA_LOCATION_NAME, location.getName());
        startActivity(intent);
    }

    /**
     * Passes every station at this location, not the grouped outlet summary shown in the card.
     */
    private void startAllStationsActivity() {
        Intent intent = new Intent(getActivity(), AllStationsActivity.class);
        intent.putExtra(AllStationsActivity.EXTRA_STATIONS_ARRAY, location.getStations());
        startActivity(intent);
    }

    /**
     * The position must be a valid index into the location's photos. The transition name is that
     * photo's full URL, matching the names built in addPhotosSection, so the tapped view animates
     * into the big-photo screen.
     */
    private void startBigPhotoActivity(View sharedView, int position) {
        ArrayList<PSPhoto> photos = new ArrayList<>(Arrays.asList(location.getPhotos()));
        Intent intent = new Intent(getActivity(), BigPhotoActivity.class);
        intent.putExtra(BigPhotoActivity.EXTRA_LOCATION_NAME, location.getName());
        intent.putExtra(BigPhotoActivity.EXTRA_PSPHOTO_ARRAYLIST, photos);
        // Start at the clicked image
        intent.putExtra(BigPhotoActivity.EXTRA_STARTING_POSITION, position);
        String sharedTransitionName = photos.get(position).getUrl();
        ActivityOptionsCompat opts =
                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), sharedView, sharedTransitionName);
        ContextCompat.startActivity(getActivity(), intent, opts.toBundle());
    }

    private void startCheckinDetailActivity(Review review) {
        Intent intent = new Intent(getActivity(), CheckinDetailActivity.class);
        intent.putExtra(CheckinDetailActivity.EXTRA_LOCATION_NAME, location.getName());
        intent.putExtra(CheckinDetailActivity.EXTRA_REVIEW, review);
        startActivity(intent);
    }

    /**
     * The street view screen receives the coordinates under the "lat" and "lng" extra keys.
     */
    private void startStreetViewActivity() {
        Intent intent = new Intent(getActivity(), StreetViewActivity.class);
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lng", location.getLongitude());
        startActivity(intent);
    }
}
