package com.quaderix.nissanleaf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.quaderix.nissanleaf.ui.MainActivity;
import com.quaderix.nissanleaf.ui.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stub server runs on the port the app's base URLs name, and the
 * device has location permission, a last known location and an address for it (postal code
 * 94103, in the United States).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.HostGeocoder.class)
public abstract class AppTest {

    protected static final double LAT = 37.7800, LNG = -122.4100;

    protected StubServer server;
    protected Application app;

    @Before
    public void setUpDevice() throws IOException {
        server = StubServer.start(8931);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        Address address = new Address(Locale.US);
        address.setFeatureName("Moscone Center");
        address.setAddressLine(0, "747 Howard St, San Francisco, CA 94103");
        address.setPostalCode("94103");
        address.setCountryCode("US");
        address.setLatitude(37.7841);
        address.setLongitude(-122.4010);
        HostGeocoder.addresses.clear();
        HostGeocoder.onMainThread = 0;
        HostGeocoder.addresses.add(address);

        // The legend opens by itself on the first start; the legend's own test clears this.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(MapFragment.PREF_MAP_LEGEND_SHOWN, true).commit();
    }

    /** The activities a test started, ended after it so that none answers a later test's broadcasts. */
    private static final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void stopServerAndEndActivities() {
        server.stop();
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).close(); // pause, stop and destroy, from whatever state it is in
        }
        controllers.clear();
    }

    /**
     * Runs the main looper until the condition holds: replies come in on OkHttp's threads and are
     * posted to the main looper.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a short while, for replies that are expected to change nothing. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static <T extends Activity> ActivityController<T> setup(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller;
    }

    /** The controller of an activity the test started, to leave or turn it as the user would. */
    protected static ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return setup(activityClass, intent).get();
    }

    /** Starts the activity the given one asked for, as the system would. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null || !activityClass.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + activityClass.getSimpleName() + ", but " + intent);
        }
        return start(activityClass, intent);
    }

    /** The map view of the main screen's map section. */
    protected static ViewGroup mapView(MainActivity main) {
        return (ViewGroup) ((ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getView()).getChildAt(0);
    }

    /** The markers shown on the main screen's map. */
    protected static List<Marker> markers(MainActivity main) {
        List<Marker> markers = new ArrayList<>();
        ViewGroup map = mapView(main);
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker) {
                markers.add((Marker) map.getChildAt(i).getTag());
            }
        }
        return markers;
    }

    /** The marker at the given latitude, or null. */
    protected static Marker marker(MainActivity main, double latitude) {
        for (Marker marker : markers(main)) {
            if (Math.abs(marker.getPosition().latitude - latitude) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /** The texts of the visible text views under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The host's geocoder, answering every Geocoder instance from the same addresses (Robolectric's
     * own shadow keeps them per instance): by location, and by name for the addresses whose lines
     * hold the name.
     */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        static final List<Address> addresses = new ArrayList<>();
        /** Lookups made on the main thread, where a slow one would freeze the screen. */
        static int onMainThread;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                onMainThread++;
            }
            return new ArrayList<>(addresses);
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            for (Address address : addresses) {
                String line = address.getFeatureName() + " " + address.getAddressLine(0);
                if (line.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) {
                    found.add(address);
                }
            }
            listener.onGeocode(found);
        }
    }
}
