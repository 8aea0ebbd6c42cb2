/*
 * Runs the check-in flow for the location passed in the intent. On a fresh start it shows either
 * the requested form or, when no positive form type is given, the animated button overlay. The
 * overlay's buttons call the click handlers here, which replace the container with a
 * CheckInFormFragment of the matching type. A location client is connected between onStart and
 * onStop; once connected, it caches the last known position, which forms can read through
 * getCurrentUserLocation.
 */
package com.quaderix.nissanleaf.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.model.PSLocation;

public class CheckInActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks {

    static final String GA_CATEGORY = "Review";

    static final String GA_LABEL_SUCCESS = "Success";
    static final String GA_LABEL_FAILURE = "Failure";

    static final String GA_LABEL_WAITING = "Waiting";
    static final String GA_LABEL_TIP = "Tip";
    static final String GA_LABEL_CHARGING = "Charging";

    static final String GA_ACTION_CHECK_IN = "Check In";
    static final String GA_ACTION_UPDATE = "Update";
    static final String GA_ACTION_CHECK_OUT = "Check Out";

    /**
     * Private keys; callers should build intents with the newIntent factories rather than set
     * these themselves.
     */
    private static final String EXTRA_LOCATION = "location";
    private static final String EXTRA_FORM_TYPE = "form_type";

    private static final String TAG = CheckInActivity.class.getSimpleName();

    private GoogleApiClient googleApiClient;
    /**
     * Stays null until the client connects with permission granted, and stays null if no last
     * location is known.
     */
    private Location currentUserLocation;
    private PSLocation location;

    private boolean isLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static Intent newIntent(Context context, PSLocation location) {
        Intent intent = new Intent(context, CheckInActivity.class);
        intent.putExtra(CheckInActivity.EXTRA_LOCATION, location);
        return intent;
    }

    /**
     * Adds a form type so the activity opens that form directly and skips the overlay.
     */
    public static Intent newIntent(Context context, int formType, PSLocation location) {
        Intent intent = newIntent(context, location);
        intent.putExtra(CheckInActivity.EXTRA_FORM_TYPE, formType);
        return intent;
    }

    public void couldNotChargeClicked(View view) {
        Log.d(TAG, "couldNotCharge");
        showCheckInFormFragment(CheckInFormFragment.FORM_TYPE_COULD_NOT_CHARGE);
    }

    public Location getCurrentUserLocation() {
        return currentUserLocation;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (isLocationPermissionGranted()) {
            // getLastLocation returns the fused provider's cached fix, which can be null when none
            // is known.
            currentUserLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();

        // Read on every creation, since the restored overlay's options still need it.
        location = getIntent().getParcelableExtra(EXTRA_LOCATION);
        // Only on a fresh start; after recreation, the FragmentManager restores the fragment it
        // already showed, so adding one here would stack a duplicate.
        if (savedInstanceState == null) {
            int formType = getIntent().getIntExtra(EXTRA_FORM_TYPE, -1);
            // A missing extra gives -1, and 0 is also treated as "no form", so both show the
            // overlay.
            if (formType > 0) {
                showCheckInFormFragment(formType);
            } else {
                CheckInFABOverlayFragment fragment = CheckInFABOverlayFragment.newInstance();

                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected here and disconnected in onStop, so the location client is active only while
        // the activity is visible.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();

        super.onStop();
    }

    public void successfulChargeClicked(View view) {
        Log.d(TAG, "successfulCharge");

        showCheckInFormFragment(CheckInFormFragment.FORM_TYPE_SUCCESSFUL_CHARGE);
    }

    public void tipClicked(View view) {
        Log.d(TAG, "tip");
        showCheckInFormFragment(CheckInFormFragment.FORM_TYPE_TIP);
    }

    /**
     * replace swaps out whatever is in the container, so the overlay is removed when a form opens.
     */
    private void showCheckInFormFragment(int formType) {
        CheckInFormFragment fragment = CheckInFormFragment.newInstance(formType, location);

        getSupportFragmentManager().
                beginTransaction().
                replace(R.id.fragment_container, fragment).
                commit();
    }
}
