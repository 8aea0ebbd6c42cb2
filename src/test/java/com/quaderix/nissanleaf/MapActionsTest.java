/*
 * Robolectric tests of map actions on MainActivity against the stub server: the NC highlight
 * button, search for locations and places, the filters drawer, and the rule that at least one
 * connector and one network stay on. startMain waits for two known markers, so later checks on
 * alpha and presence have targets. The NC button is found by its text among the map view's
 * siblings, and preference rows are clicked by key in a platform preference fragment's list.
 */
package com.quaderix.nissanleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.quaderix.nissanleaf.model.SearchResult;
import com.quaderix.nissanleaf.ui.FiltersActivity;
import com.quaderix.nissanleaf.ui.MainActivity;
import com.quaderix.nissanleaf.ui.SearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class MapActionsTest extends AppTest {

    /**
     * Scans the map view's siblings for the TextView whose text is "NC", and throws if there is
     * none.
     */
    private static View nc(MainActivity main) {
        ViewGroup root = (ViewGroup) mapView(main).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView
                    && "NC".contentEquals(((TextView) root.getChildAt(i)).getText())) {
                return root.getChildAt(i);
            }
        }
        throw new AssertionError("no NC button");
    }

    private static MainActivity startMain() {
        MainActivity main = start(MainActivity.class, null);
        // Both markers are needed: 37.7822 and 37.7793 are the ones whose alpha or presence the
        // tests check.
        await(() -> marker(main, 37.7822) != null && marker(main, 37.7793) != null);
        return main;
    }

    private static void action(MainActivity main, int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the item was found and handled, so a
        // missing action fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    private static void tap(android.app.Fragment fragment, String key) {
        // Idles the main looper first, so the preference list is filled before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // performItemClick needs a row view, so one is built from the adapter for that
                // position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private boolean pref(String key) {
        // Defaults to true, so a key that was never written reads as on.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, true);
    }

    /** The NC button appears for a market with NCTC locations and toggles fading the others. */
    @Test
    public void highlightButtonFadesNonNctcMarkers() {
        MainActivity main = startMain();
        View nc = nc(main);
        // The button becomes visible only once the market's data is back.
        await(() -> nc.getVisibility() == View.VISIBLE);

        nc.performClick();
        // Idles for a second, so the info dialog and the alpha changes can take effect before they
        // are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView())
                .contains(main.getString(R.string.highlight_nctc_info_title)));
        assertEquals(1f, marker(main, 37.7822).getAlpha(), 0);
        assertEquals(1f, marker(main, 37.7735).getAlpha(), 0);
        // Markers at 37.7822 and 37.7735 stay fully opaque, while 37.7793 fades to 0.25.
        assertEquals(0.25f, marker(main, 37.7793).getAlpha(), 0);

        dialog.dismiss();
        nc.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, marker(main, 37.7793).getAlpha(), 0);
        // The second toggle restores full alpha, and only one dialog has been shown overall, so
        // the info dialog did not show again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** A market without NCTC locations keeps the NC button hidden. */
    @Test
    public void highlightButtonHiddenWithoutNctcLocations() {
        // Gives the geocoded address a postal code whose market has no NCTC locations. The wait
        // confirms that market was queried before visibility is checked.
        HostGeocoder.addresses.get(0).setPostalCode("94015");
        MainActivity main = startMain();
        await(() -> server.requests().contains("/api/nissan_market_stats?zip_code=94015"));
        settle();
        // INVISIBLE, not GONE, is the hidden state expected here.
        assertEquals(View.INVISIBLE, nc(main).getVisibility());
    }

    /** A charging location found by name moves the map there with its marker's info window. */
    @Test
    public void searchedLocationIsShownOnTheMap() {
        MainActivity main = startMain();
        action(main, R.id.action_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The search activity is started with the exact intent the main screen sent, so the result
        // can be routed back through receiveResult.
        SearchActivity search = start(SearchActivity.class, intent);
        ((EditText) search.findViewById(R.id.search_text)).setText("Marina");
        ListView list = search.findViewById(R.id.list_view);
        await(() -> texts(list).contains("Marina Safeway"));
        shadowOf(list).performItemClick(0);

        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent data = shadowOf(search).getResultIntent();
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, data);
        // The returned result must load the location's marker, center the camera exactly on it and
        // open its info window.
        await(() -> marker(main, 37.8035) != null);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .getMapAsync(m -> map[0] = m);
        assertEquals(new LatLng(37.8035, -122.441), map[0].getCameraPosition().target);
        assertTrue(marker(main, 37.8035).isInfoWindowShown());
        assertTrue(texts(mapView(main).findViewWithTag(GoogleMap.INFO_WINDOW_TAG))
                .contains("Marina Safeway"));
    }

    /** Places are found by text and come back with their LatLng; an empty query asks nothing. */
    @Test
    public void searchedPlaceReturnsItsLatLng() {
        SearchActivity search = start(SearchActivity.class, new Intent());
        EditText text = search.findViewById(R.id.search_text);
        // A whitespace-only query must send no request at all.
        text.setText(" ");
        settle();
        assertTrue(server.requests().toString(), server.requests().isEmpty());

        text.setText("Moscone");
        ListView list = search.findViewById(R.id.list_view);
        await(() -> texts(list).contains("Moscone Center"));
        shadowOf(list).performItemClick(0);
        await(() -> shadowOf(search).getResultIntent() != null);

        // The chosen place comes back as a SearchResult under the "location data" extra.
        SearchResult result = shadowOf(search).getResultIntent().getParcelableExtra("location data");
        assertEquals(new LatLng(37.7841, -122.4010), result.getLatLng());
    }

    /** The filters drawer turns a network off and closing it reloads the map without it. */
    @Test
    public void filtersDrawerReloadsMapWithoutNetwork() {
        MainActivity main = startMain();
        settle();
        action(main, R.id.action_filters);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // After the drawer's animation time, computeScroll and another idle let the drawer reach
        // its open state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));

        tap(main.getFragmentManager().findFragmentById(R.id.right_drawer), "pref_network_evgo");
        // Counts the requests so far, so the wait below only looks at requests made after the
        // drawer closes.
        int before = server.requests().size();
        drawer.closeDrawer(GravityCompat.END, false);
        // Closing without animation must trigger a region request whose networks list still starts
        // with av but no longer contains evgo, and the marker at 37.7793 must load again.
        await(() -> server.requests().stream().skip(before).anyMatch(r -> r.startsWith(
                "/api/locations/region?") && r.contains("networks=av") && !r.contains("evgo"))
                && marker(main, 37.7793) != null);
        // The marker at 37.7822 must be gone after the reload.
        assertNull(marker(main, 37.7822));
    }

    /** FiltersActivity keeps at least one connector and one network on. */
    @Test
    public void filtersKeepOneConnectorAndOneNetworkOn() {
        // Turns off CHAdeMO and eight of the networks before the screen starts, leaving J1772 as
        // the only connector and other_free as the only network on.
        var editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_connector_chademo", false);
        for (String network : List.of("av", "blink", "car_charging_group", "chargepoint",
                "evgo", "greenlots", "semacharge", "ge_watt")) {
            editor.putBoolean("pref_network_" + network, false);
        }
        editor.commit();
        FiltersActivity filters = start(FiltersActivity.class, new Intent());
        assertEquals("Filters", ((TextView) filters.findViewById(R.id.title)).getText().toString());
        android.app.Fragment fragment = filters.getFragmentManager().findFragmentById(R.id.content);
        await(() -> texts(fragment.getView()).containsAll(List.of("J1772 (L2)", "CHAdeMO", "Blink")));

        // Turning off the last connector or the last network is refused with a toast, and the
        // preference stays true.
        tap(fragment, "pref_connector_j1772");
        assertEquals(app.getString(R.string.warning_one_connector_on), ShadowToast.getTextOfLatestToast());
        assertTrue(pref("pref_connector_j1772"));
        tap(fragment, "pref_network_other_free");
        assertEquals(app.getString(R.string.warning_one_network_on), ShadowToast.getTextOfLatestToast());
        assertTrue(pref("pref_network_other_free"));

        // Turning items on is always allowed, and after that either of the earlier last items
        // could be turned off.
        tap(fragment, "pref_connector_chademo");
        tap(fragment, "pref_network_evgo");
        assertTrue(pref("pref_connector_chademo"));
        assertTrue(pref("pref_network_evgo"));
    }
}
