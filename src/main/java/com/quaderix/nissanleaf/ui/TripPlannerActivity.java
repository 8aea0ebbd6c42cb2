/*
 * Lets the user pick a trip origin and destination through SearchActivity, asks the plug-share
 * data source for driving directions between them, and returns the route to the caller as an
 * activity result. The origin and destination fields are the shared state: onCreate seeds them,
 * onActivityResult and the swap button change them, onSaveInstanceState keeps them across
 * recreation, and onResume copies their titles into the two text fields. The search button is
 * shown only once both are set. A search hides it behind the progress bar until the reply either
 * finishes the screen or brings the button back.
 */
package com.quaderix.nissanleaf.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.maps.model.LatLng;
import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.data.ServiceCallback;
import com.quaderix.nissanleaf.model.GoogleDirection;
import com.quaderix.nissanleaf.model.SearchResult;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class TripPlannerActivity extends AppCompatActivity {

    /**
     * Intent extra keys. The caller may pass the current location or both search results in. The
     * successful directions reply sends back the names, polyline, bounds, distance and both search
     * results under these keys.
     */
    public static final String EXTRA_CURRENT_LOCATION = "current_location";

    public static final String EXTRA_ORIGIN_NAME = "origin_name";
    public static final String EXTRA_DESTINATION_NAME = "destination_name";
    public static final String EXTRA_DIRECTIONS_RESULT_ENCODED_POLYLINE = "directions_polyline";
    public static final String EXTRA_DIRECTIONS_RESULT_POLYLINE_BOUNDS = "directions_polyline_bounds";
    public static final String EXTRA_ORIGIN_SEARCH_RESULT = "origin_search_result";
    public static final String EXTRA_DESTINATION_SEARCH_RESULT = "destination_search_result";
    public static final String EXTRA_DISTANCE_STRING = "distance";

    /**
     * Request codes that onActivityResult uses to tell which field a SearchActivity result should
     * fill.
     */
    private static final int REQUEST_FIND_ORIGIN = 1015;
    private static final int REQUEST_FIND_DESTINATION = 1016;

    /**
     * True from onStart until onDestroy. The directions callbacks check it so that a reply
     * arriving after the screen is destroyed neither touches its views nor finishes it; a reply
     * for a stopped screen is still taken, so the route or the search button waits for the user.
     */
    private boolean activityActive;

    private TextView originTextView;
    private TextView destinationTextView;
    private Button searchButton;
    private ImageButton rightButton;
    private ProgressBar progressBar;

    /**
     * Both stay null until they are chosen, restored or seeded. Any code that reads their titles
     * needs them to be non-null.
     */
    private SearchResult origin;
    private SearchResult destination;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that layout inflation for this screen passes
        // through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled search leaves the current value and its text unchanged. The result extra
        // "location data" must match the key that SearchActivity uses.
        switch (requestCode) {
            case REQUEST_FIND_ORIGIN:
                if (resultCode == RESULT_OK) {
                    origin = intent.getParcelableExtra("location data");
                    originTextView.setText(origin.getSingleLineTitle());
                }
                break;

            case REQUEST_FIND_DESTINATION:
                if (resultCode == RESULT_OK) {
                    destination = intent.getParcelableExtra("location data");
                    destinationTextView.setText(destination.getSingleLineTitle());
                }
                break;
        }

        // This can only turn the search button on. After a swap or a cancel, a button that is
        // already visible stays visible.
        if (requestCode == REQUEST_FIND_ORIGIN || requestCode == REQUEST_FIND_DESTINATION) {
            if (origin != null && destination != null) {
                searchButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_planner);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView toolbarTitle = toolbar.findViewById(R.id.title);
        toolbarTitle.setText(R.string.title_route_search);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        originTextView = findViewById(R.id.origin);
        originTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchForOrigin();
            }
        });
        destinationTextView = findViewById(R.id.destination);
        destinationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchForDestination();
            }
        });

        rightButton = findViewById(R.id.origin_destination_right_button);
        rightButton.setVisibility(View.INVISIBLE);
        rightButton.setImageResource(R.drawable.ic_swap_vert_24dp);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapOriginDestination();
            }
        });
        progressBar = findViewById(R.id.progress_bar);
        searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchForRoute();
            }
        });

        // A recreated screen uses only the saved pair and ignores the launch intent, so any
        // choices made since launch are kept.
        if (savedInstanceState != null) {
            origin = savedInstanceState.getParcelable("origin");
            destination = savedInstanceState.getParcelable("destination");
            if (origin != null && destination != null) {
                searchButton.setVisibility(View.VISIBLE);
            }
        } else {
            //check if we were passed in anything
            origin = getIntent().getParcelableExtra(EXTRA_ORIGIN_SEARCH_RESULT);
            destination = getIntent().getParcelableExtra(EXTRA_DESTINATION_SEARCH_RESULT);
            // With a full pair from the caller, a search can run at once. Otherwise the current
            // location becomes the origin. For example, if only EXTRA_CURRENT_LOCATION is passed,
            // origin gets the current-location label and destination stays null, so the button
            // keeps its layout visibility until a destination is picked.
            if (origin != null && destination != null) {
                searchButton.setVisibility(View.VISIBLE);
            } else {
                //looks like we weren't
                Location currentLocation = getIntent().getParcelableExtra(EXTRA_CURRENT_LOCATION);
                if (currentLocation != null) {
                    LatLng currentLocationLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    origin = new SearchResult(currentLocationLatLng, getString(R.string.current_location), null);
                }
            }
        }

        NissanApp.firebaseAnalytics.setCurrentScreen(this, "RouteSearch", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is paired with activateApp in onResume, so the Facebook app-event session follows
        // the screen's foreground time.
        AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The titles are reapplied on every resume, so values seeded in onCreate or restored from
        // state appear in the text fields.
        if (origin != null) {
            originTextView.setText(origin.getSingleLineTitle());
        }
        if (destination != null) {
            destinationTextView.setText(destination.getSingleLineTitle());
        }

        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values may be null. The restore in onCreate handles a null in either one.
        outState.putParcelable("origin", origin);
        outState.putParcelable("destination", destination);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityActive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityActive = false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() runs first, so pressing up always closes this screen without setting a result,
        // whatever super then does.
        finish();
        return super.onSupportNavigateUp();
    }

    private void searchForRoute() {
        // The button is hidden while the request runs so that a second request cannot start. Each
        // reply path except "OK" shows it again.
        searchButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The callback is anonymous, so it holds this activity. It checks activityActive before
        // touching any views.
        NissanApp.plugShareDataSource.getGoogleDirections(origin, destination, new ServiceCallback<GoogleDirection>() {
            @Override
            public void onFailure(String errorString) {
                // A reply for a destroyed screen is dropped.
                if (!activityActive) return;

                Toast.makeText(TripPlannerActivity.this, R.string.route_request_problem, Toast.LENGTH_SHORT).show();
                searchButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onSuccess(GoogleDirection googleDirection) {
                if (!activityActive) return;

                // Only "OK" returns a route. "ZERO_RESULTS" gets its own message, and every other
                // status is treated like a failed request.
                if (googleDirection.getStatus().equals("OK")) {
                    Intent resultIntent = new Intent();
                    // The route's overview polyline is sent still encoded as points, together with
                    // its bounds and a readable distance, so the caller can draw and frame it.
                    resultIntent.putExtra(EXTRA_DIRECTIONS_RESULT_ENCODED_POLYLINE, googleDirection.getRoute().getOverviewPolyline().getPoints());
                    resultIntent.putExtra(EXTRA_DIRECTIONS_RESULT_POLYLINE_BOUNDS, googleDirection.getRoute().getBounds());
                    resultIntent.putExtra(EXTRA_ORIGIN_NAME, origin.getTitle());
                    resultIntent.putExtra(EXTRA_DESTINATION_NAME, destination.getTitle());
                    resultIntent.putExtra(EXTRA_DISTANCE_STRING, googleDirection.getRoute().getReadableDistance());
                    resultIntent.putExtra(EXTRA_ORIGIN_SEARCH_RESULT, origin);
                    resultIntent.putExtra(EXTRA_DESTINATION_SEARCH_RESULT, destination);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else if (googleDirection.getStatus().equals("ZERO_RESULTS")) {
                    //Directions not found.
                    Toast.makeText(TripPlannerActivity.this, R.string.no_route_found, Toast.LENGTH_SHORT).show();
                    searchButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Any status other than "OK" or "ZERO_RESULTS" gives the same toast and UI
                    // reset as onFailure.
                    Toast.makeText(TripPlannerActivity.this, R.string.route_request_problem, Toast.LENGTH_SHORT).show();
                    searchButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void startSearchForDestination() {
        Intent searchIntent = new Intent(TripPlannerActivity.this, SearchActivity.class);
        // The show_current_location flag is set unless the origin field's text equals the
        // current-location label. It is also set when the text is null.
        if (originTextView.getText() == null || !originTextView.getText().equals(getString(R.string.current_location))) {
            searchIntent.putExtra("show_current_location", true);
        }

        startActivityForResult(searchIntent, REQUEST_FIND_DESTINATION);
    }

    private void startSearchForOrigin() {
        Intent searchIntent = new Intent(TripPlannerActivity.this, SearchActivity.class);
        // This mirrors the destination search: the flag is withheld only when the destination
        // field already shows the current-location label.
        if (destinationTextView.getText() == null || !destinationTextView.getText().equals(getString(R.string.current_location))) {
            searchIntent.putExtra("show_current_location", true);
        }

        startActivityForResult(searchIntent, REQUEST_FIND_ORIGIN);
    }

    private void swapOriginDestination() {
        float originY = originTextView.getY();
        float destinationY = destinationTextView.getY();

        // Each field animates its y to the other's position, as read before either moves.
        ObjectAnimator originAnimator = ObjectAnimator.ofFloat(originTextView, "y", destinationY);
        ObjectAnimator destinationAnimator = ObjectAnimator.ofFloat(destinationTextView, "y", originY);

        AnimatorSet animatorSet = new AnimatorSet();
        // Both animators run together. The listener disables the swap button for the length of the
        // animation, so a second tap cannot start an overlapping swap.
        animatorSet.play(originAnimator).with(destinationAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                rightButton.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                rightButton.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                rightButton.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();

        // The stored values are swapped at once rather than when the animation ends. The text
        // views are moved but their text is not rewritten here.
        SearchResult oldDestination = destination;
        destination = origin;
        origin = oldDestination;
    }
}
