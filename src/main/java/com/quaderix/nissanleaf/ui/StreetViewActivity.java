/*
 * Shows a Street View panorama at the point taken from the intent's "lat" and "lng" extras. It
 * sets up a toolbar with an Up button that closes the screen.
 */
package com.quaderix.nissanleaf.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.quaderix.nissanleaf.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Street View at the point given by the double extras "lat" and "lng".
 */
public class StreetViewActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that view inflation for this activity passes
        // through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_street_view);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra reads as 0, so an intent without either extra points the panorama at
        // latitude 0, longitude 0.
        final LatLng position = new LatLng(getIntent().getDoubleExtra("lat", 0),
                getIntent().getDoubleExtra("lng", 0));
        SupportStreetViewPanoramaFragment panoramaFragment = (SupportStreetViewPanoramaFragment)
                getSupportFragmentManager().findFragmentById(R.id.street_view_panorama);
        // The panorama is handed over asynchronously, so the position is applied only once it is
        // ready; it is final so the lambda can capture it.
        panoramaFragment.getStreetViewPanoramaAsync(panorama -> panorama.setPosition(position));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
