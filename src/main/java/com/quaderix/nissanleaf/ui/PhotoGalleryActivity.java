/*
 * Hosts a thumbnail grid of one location's photos under a toolbar titled with the location name,
 * both taken from the launching intent's extras. PhotoGalleryFragment reports taps back through
 * photoSelected, which opens BigPhotoActivity on the full list at the tapped position with a
 * shared-element animation from the thumbnail.
 */
package com.quaderix.nissanleaf.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.model.PSPhoto;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class PhotoGalleryActivity extends AppCompatActivity {
    public static final String EXTRA_PHOTOS = "photos";
    public static final String EXTRA_LOCATION_NAME = "location_name";

    private ArrayList<PSPhoto> photos;
    private String locationName;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity_basic_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The built-in title is blanked so only the custom title view inside the toolbar shows the
        // location name.
        toolbar.setTitle("");

        TextView titleTextView = toolbar.findViewById(R.id.title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        locationName = extras.getString(EXTRA_LOCATION_NAME);

        titleTextView.setText(locationName);

        photos = getIntent().getExtras().getParcelableArrayList(EXTRA_PHOTOS);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second grid.
        if (savedInstanceState == null) {
            PhotoGalleryFragment fragment = PhotoGalleryFragment.newInstance(photos);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, returning to whatever screen launched the gallery.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Called by the grid fragment with the tapped thumbnail view and its index in photos.
     */
    public void photoSelected(View thumb, int position) {
        Intent intent = new Intent(this, BigPhotoActivity.class);

        intent.putExtra(BigPhotoActivity.EXTRA_PSPHOTO_ARRAYLIST, photos);
        intent.putExtra(BigPhotoActivity.EXTRA_STARTING_POSITION, position);
        intent.putExtra(BigPhotoActivity.EXTRA_LOCATION_NAME, locationName);

        // The shared element name is the photo URL, the same transition name the grid adapter sets
        // on each thumbnail, so the animation pairs the two views.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                this,
                thumb,
                photos.get(position).getUrl());

        ContextCompat.startActivity(this, intent, options.toBundle());
    }
}
