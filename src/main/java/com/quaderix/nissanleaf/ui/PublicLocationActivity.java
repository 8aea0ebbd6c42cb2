/*
 * Shows a single location passed in the launching intent by placing a PublicLocationFragment under
 * a transparent, untitled toolbar. It records the viewed location's id in the crash log and
 * reports activate and deactivate app events as the screen resumes and pauses.
 */
package com.quaderix.nissanleaf.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;
import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.model.PSLocation;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class PublicLocationActivity extends AppCompatActivity {
    private static final String TAG = PublicLocationActivity.class.getSimpleName();

    public static final String EXTRA_LOCATION = "location";

    private PSLocation location;

    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_public_location);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // The toolbar keeps only the Up arrow, with no title and no background of its own.
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        location = getIntent().getParcelableExtra(PublicLocationActivity.EXTRA_LOCATION);

        // Adds the location id as a breadcrumb to crash reports, so a crash on this screen can be
        // tied to the location being viewed.
        NissanApp.firebaseCrashlytics.log(TAG + " - Viewing location - " + location.getId());

        // Only on first creation; after recreation the fragment manager has already restored the
        // fragment.
        if (inState == null) {
            PublicLocationFragment fragment = PublicLocationFragment.newInstance(location);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, fragment)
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
        // Up closes this screen directly, and returning true marks the navigation as handled.
        finish();
        return true;
    }
}
