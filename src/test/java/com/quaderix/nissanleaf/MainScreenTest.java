/*
 * Robolectric tests of the main map screen against the stub server. They cover the starting
 * section, toolbar and drawers, region requests turned into markers, pruning past 200 markers, the
 * my-location button, marker info windows and the map legend. `open` stores the new MainActivity
 * in `activity`, and `section`, `map` and `legend` read from that field, so they must be called
 * after open; a second open switches them to the new screen. prunesOffScreenMarkersPast200
 * restarts the stub server on the app's port with generated data.
 */
package com.quaderix.nissanleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.ui.FiltersActivity;
import com.quaderix.nissanleaf.ui.MainActivity;
import com.quaderix.nissanleaf.ui.MapFragment;
import com.quaderix.nissanleaf.ui.MapLegendDialogFragment;
import com.quaderix.nissanleaf.ui.PublicLocationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

public class MainScreenTest extends AppTest {

    private MainActivity activity;

    /**
     * Each call replaces the field, so the helpers always act on the most recently opened screen.
     */
    private MainActivity open() {
        activity = start(MainActivity.class, null);
        return activity;
    }

    private Fragment section() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The one-slot array lets the callback hand the map out. The result is non-null only if
     * getMapAsync calls back before it returns.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) section()).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /**
     * Returns the newest region request seen by the server, and throws if there has been none.
     */
    private String lastRegionRequest() {
        List<String> requests = new ArrayList<>(server.requests());
        requests.removeIf(r -> !r.startsWith("/api/locations/region"));
        return requests.get(requests.size() - 1);
    }

    /**
     * Read from the app's base URL, so the test can fetch the same replies and restart the server
     * where the app already points.
     */
    private int port() {
        return Uri.parse(app.getString(R.string.plugshare_base_url)).getPort();
    }

    /**
     * Moves at zoom 13 without animation, so the move takes effect immediately.
     */
    private void moveCamera(double latitude, double longitude) {
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));
    }

    private DialogFragment legend() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MapLegendDialogFragment) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /** The app object, the map section with toolbar and actions, and both drawers; prints the screen. */
    @Test
    public void startsOnTheMap() {
        open();
        assertTrue(app instanceof NissanApp);
        assertTrue(section() instanceof MapFragment);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu is filled later than the activity starts, so the test waits for both
        // actions.
        await(() -> toolbar.getMenu().size() == 2);
        assertEquals("Map", toolbar.getTitle().toString());
        assertEquals("Search", toolbar.getMenu().findItem(R.id.action_search).getTitle().toString());
        assertEquals("Filters", toolbar.getMenu().findItem(R.id.action_filters).getTitle().toString());
        ListView sections = activity.findViewById(R.id.left_drawer);
        assertEquals(2, sections.getAdapter().getCount());
        assertEquals("Map", sections.getAdapter().getItem(0));
        assertEquals("Local Updates", sections.getAdapter().getItem(1));
        // The right drawer holds a platform fragment, so it is found through getFragmentManager
        // and not the support manager.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.right_drawer)
                instanceof FiltersActivity.FiltersPreferenceFragment);
        await(() -> !markers(activity).isEmpty());
        // These prints only log the screen; they assert nothing.
        System.out.println("Screen: " + texts(activity.getWindow().getDecorView()));
        System.out.println("Markers on the map: " + markers(activity).size());
    }

    /** The region's locations appear as markers, requested with the filters; a camera move loads more. */
    @Test
    public void showsTheRegionsLocationsAndLoadsMoreAsTheCameraMoves() throws Exception {
        open();
        await(() -> marker(activity, 37.7822) != null);
        String region = lastRegionRequest();
        // Filter values are sent comma-joined, with each comma URL-encoded as %2C.
        assertTrue(region, region.contains("connectors=2%2C3"));
        assertTrue(region, region.contains("networks=av%2Cblink%2Ccar_charging_group%2Cchargepoint"
                + "%2Cevgo%2Cgreenlots%2Csemacharge%2Cge_watt%2Cother_free"));
        // Fetches the same region URL directly and parses the reply as a JSON list. Its size must
        // equal the marker count, one marker per returned location.
        try (InputStreamReader in = new InputStreamReader(
                new URL("http://localhost:" + port() + region).openStream())) {
            assertEquals(new Gson().fromJson(in, List.class).size(), markers(activity).size());
        }
        // This location lies outside the first region and appears only after the camera moves
        // there and a different region request is sent.
        assertNull(marker(activity, 37.8035));
        moveCamera(37.80, -122.44);
        await(() -> marker(activity, 37.8035) != null);
        assertNotEquals(region, lastRegionRequest());
    }

    /** Past 200 markers the off-screen ones are pruned, all of them. */
    @Test
    public void prunesOffScreenMarkersPast200() throws Exception {
        // Generates 205 locations: 100 near LAT, 100 near LAT + 1 and 5 near LAT + 2. Integer
        // division i / 100 picks the block, i % 10 the latitude step and i / 10 % 10 the longitude
        // step. For example, i = 153 gives LAT + 1.003 and LNG + 0.005. Locale.US keeps the
        // decimal point a dot in the JSON.
        StringBuilder json = new StringBuilder("{\"markets\": {}, \"networks\": {}, \"locations\": [");
        for (int i = 0; i < 205; i++) {
            json.append(String.format(Locale.US, "%s{\"id\": %d, \"name\": \"L%d\", \"latitude\": %.4f,"
                    + " \"longitude\": %.4f, \"address\": \"A\", \"icon\": \"map_pin_other_regular\","
                    + " \"cost\": false, \"stations\": [{\"id\": %d, \"outlets\": [{\"connector\": 2}],"
                    + " \"available\": 1, \"promos\": [], \"network\": {\"id\": \"evgo\", \"name\": \"EVgo\"}}]}",
                    i == 0 ? "" : ",", 10000 + i, i, LAT + i / 100 + (i % 10) * 0.001,
                    LNG + (i / 10 % 10) * 0.001, 20000 + i));
        }
        Path data = Files.createTempFile("locations", ".json");
        Files.write(data, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        // The data file is passed to the restarted server through this property, and the finally
        // block clears it so later starts don't read it.
        System.setProperty("stubserver.data", data.toString());
        try {
            server.stop();
            server = StubServer.start(port());
        } finally {
            System.clearProperty("stubserver.data");
        }
        open();
        // The first region holds 100 markers, and moving to the second raises the total to exactly
        // 200 without any pruning.
        await(() -> markers(activity).size() == 100);
        moveCamera(LAT + 1, LNG);
        await(() -> markers(activity).size() == 200);
        moveCamera(LAT + 2, LNG);
        // The third region's 5 markers push the total past 200. Every marker left must then be
        // inside the visible bounds, and exactly those 5 remain.
        await(() -> marker(activity, LAT + 2) != null);
        LatLngBounds bounds = map().getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : markers(activity)) {
            assertTrue(marker.getPosition().toString(), bounds.contains(marker.getPosition()));
        }
        assertEquals(5, markers(activity).size());
    }

    /** The my-location button moves to the device, asks for the permission, or says none is known. */
    @Test
    public void myLocationButtonMovesToTheDeviceOrAsks() {
        open();
        await(() -> !markers(activity).isEmpty());
        // Moving away first shows that the button itself brings the camera back to LAT, LNG.
        moveCamera(37.70, -122.30);
        activity.findViewById(R.id.my_location_button).performClick();
        settle();
        assertEquals(LAT, map().getCameraPosition().target.latitude, 1e-9);
        assertEquals(LNG, map().getCameraPosition().target.longitude, 1e-9);

        // With the permission denied, the click must request fine location with request code 606.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.my_location_button).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(606, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granted but with no last known GPS location, the reopened screen must show the
        // disabled-location toast.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        open();
        settle();
        activity.findViewById(R.id.my_location_button).performClick();
        assertEquals(app.getString(R.string.device_location_disabled_message),
                ShadowToast.getTextOfLatestToast());
    }

    /** A marker's info window shows name, outlet types and logo; a tap opens the location. */
    @Test
    public void markerInfoWindowOpensTheLocation() {
        open();
        await(() -> marker(activity, 37.7822) != null);
        // Each marker's view is tagged with its Marker, and the open info window is tagged
        // INFO_WINDOW_TAG.
        mapView(activity).findViewWithTag(marker(activity, 37.7822)).performClick();
        View window = mapView(activity).findViewWithTag(GoogleMap.INFO_WINDOW_TAG);
        // The info window holds exactly these two texts, in this order.
        assertEquals(List.of("Mission Street Garage", "DC Charging, L2"), texts(window));
        assertEquals(View.VISIBLE, window.findViewById(R.id.icon).getVisibility());
        window.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicLocationActivity.class.getName(), next.getComponent().getClassName());
        // The tap starts PublicLocationActivity with the tapped location as the "location" extra.
        assertEquals(1001, ((PSLocation) next.getParcelableExtra("location")).getId());
    }

    /** The legend button shows the map legend; on a first start it opens by itself once. */
    @Test
    public void mapLegendFromItsButtonAndOnFirstStart() {
        open();
        settle();
        // At this first start no legend has opened, so the one checked next comes from the button.
        assertNull(legend());
        activity.findViewById(R.id.map_legend_button).performClick();
        settle();
        assertTrue(legend().getDialog().isShowing());

        // Removing the shown flag makes the next open behave as a first start. The legend then
        // opens by itself and sets the flag back to true.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .remove(MapFragment.PREF_MAP_LEGEND_SHOWN).commit();
        open();
        settle();
        assertTrue(legend().getDialog().isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(MapFragment.PREF_MAP_LEGEND_SHOWN, false));
    }
}
