/*
 * Robolectric tests that drive MainActivity through the trip planner, destination search, route
 * display and the Local Updates drawer section. They use AppTest's helpers and the test server,
 * whose request log is filtered by path prefix. Tests wait for server calls and view states with
 * await, and pass activity results by hand between screens with shadowOf. The tests also pause,
 * stop and restart screens, and stop the server, to check pending and failed requests.
 */
package com.quaderix.nissanleaf;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.model.SearchResult;
import com.quaderix.nissanleaf.ui.MainActivity;
import com.quaderix.nissanleaf.ui.PublicLocationActivity;
import com.quaderix.nissanleaf.ui.SearchActivity;
import com.quaderix.nissanleaf.ui.TripPlannerActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TripAndUpdatesTest extends AppTest {

    /**
     * Set by launch; tests use it to pause, stop, restart and resume the main screen.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Returns only after the map has sent at least one region request, so every test starts with
     * the map loaded.
     */
    private MainActivity launch() {
        controller = setup(MainActivity.class, null);
        await(() -> count("/api/locations/region") > 0);
        return controller.get();
    }

    /**
     * Logged requests are paths with their query strings, so a prefix counts all calls to an
     * endpoint whatever their parameters.
     */
    private List<String> requests(String prefix) {
        return server.requests().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }

    private int count(String prefix) {
        return requests(prefix).size();
    }

    /**
     * Finds the map fragment's ImageButton that is laid out above another view, using the
     * RelativeLayout ABOVE rule, which reads 0 when the rule is not set.
     */
    private static ImageButton plannerButton(MainActivity main) {
        ViewGroup root = (ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        for (int i = 0; ; i++) {
            View v = root.getChildAt(i);
            if (v instanceof ImageButton && ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRule(RelativeLayout.ABOVE) != 0) {
                return (ImageButton) v;
            }
        }
    }

    /**
     * Sorted so the comparison does not depend on the order in which markers were added.
     */
    private static List<Double> markerLatitudes(MainActivity main) {
        List<Double> latitudes = new ArrayList<>();
        for (Marker marker : markers(main)) {
            latitudes.add(marker.getPosition().latitude);
        }
        Collections.sort(latitudes);
        return latitudes;
    }

    /** Planner from the map button, destination by search, route drawn with summary and markers, endpoints kept, close returns to the region. */
    @Test
    public void tripPlannerDrawsRoute() {
        MainActivity main = launch();
        plannerButton(main).performClick();
        // Main goes to the background as the planner opens, as on a device; it is restarted later
        // to receive the planner's result.
        controller.pause().stop();
        // Kept so the planner's result can be delivered to main later with receiveResult.
        Intent plannerIntent = shadowOf(main).peekNextStartedActivity();
        TripPlannerActivity planner = startNext(main, TripPlannerActivity.class);
        assertEquals(planner.getString(R.string.current_location), ((TextView) planner.findViewById(R.id.origin)).getText().toString());
        planner.findViewById(R.id.destination).performClick();
        // Kept so the search result can be delivered back to the planner.
        Intent searchIntent = shadowOf(planner).peekNextStartedActivity();
        SearchActivity search = startNext(planner, SearchActivity.class);
        ((EditText) search.findViewById(R.id.search_text)).setText("embarcadero");
        ListView results = search.findViewById(R.id.list_view);
        await(() -> results.getCount() > 0);
        // Picks the first result; the search screen's result intent is then passed to the planner
        // by hand.
        results.performItemClick(null, 0, 0);
        shadowOf(planner).receiveResult(searchIntent, RESULT_OK, shadowOf(search).getResultIntent());
        View searchButton = planner.findViewById(R.id.search_button);
        assertEquals(View.VISIBLE, searchButton.getVisibility());
        searchButton.performClick();
        // The planner must still finish with RESULT_OK even though it is stopped while the
        // directions request is pending.
        controller(planner).pause().stop(); // the user looks away while the route is found
        await(planner::isFinishing);
        // The origin 37.78,-122.41 is the test's current location and the destination is the
        // chosen result's coordinates; on failure the message lists every logged request.
        assertTrue(server.requests().toString(), server.requests().contains("/directions/json?origin=37.78%2C-122.41&destination=37.7946%2C-122.399"));
        assertEquals(RESULT_OK, shadowOf(planner).getResultCode());

        // Taken before the route is shown, so that closing the route can later be checked to send
        // a new region request.
        int regions = count("/api/locations/region");
        shadowOf(main).receiveResult(plannerIntent, RESULT_OK, shadowOf(planner).getResultIntent());
        controller.restart().resume();
        View summary = main.findViewById(R.id.route_summary);
        // Exactly one polyline request is expected for the route, and its markers must be on the
        // map before the checks.
        await(() -> count("/api/locations/polyline") == 1 && !markerLatitudes(main).isEmpty());
        assertEquals(View.VISIBLE, summary.getVisibility());
        assertEquals(List.of("From", main.getString(R.string.current_location), "To", "Embarcadero Center", "1.2 mi"), texts(summary));
        // Five stations along the route, listed by latitude.
        assertEquals(List.of(37.768, 37.7735, 37.7793, 37.7822, 37.7946), markerLatitudes(main));

        // Reopening the planner must show the last origin and destination.
        plannerButton(main).performClick();
        TripPlannerActivity again = startNext(main, TripPlannerActivity.class);
        assertEquals(planner.getString(R.string.current_location), ((TextView) again.findViewById(R.id.origin)).getText().toString());
        assertEquals("Embarcadero Center", ((TextView) again.findViewById(R.id.destination)).getText().toString());

        // Closing the route hides the summary, and the map goes back to region loading.
        summary.findViewById(R.id.origin_destination_right_button).performClick();
        assertEquals(View.GONE, summary.getVisibility());
        await(() -> count("/api/locations/region") > regions);
    }

    /** A destination the directions service cannot place gives "no route found" and the search button back. */
    @Test
    public void unplaceableDestinationShowsNoRoute() {
        MainActivity main = launch();
        plannerButton(main).performClick();
        TripPlannerActivity planner = startNext(main, TripPlannerActivity.class);
        planner.findViewById(R.id.destination).performClick();
        // A place with only an id and no coordinates, so the planner must ask for directions by
        // place_id.
        Intent data = new Intent().putExtra("location data",
                new SearchResult(new AutocompletePrediction("nowhere", "Nowhere", "")));
        shadowOf(planner).receiveResult(shadowOf(planner).getNextStartedActivity(), RESULT_OK, data);
        View searchButton = planner.findViewById(R.id.search_button);
        searchButton.performClick();
        // The button is hidden at once while the request is in flight.
        assertEquals(View.GONE, searchButton.getVisibility());
        await(() -> searchButton.getVisibility() == View.VISIBLE);
        assertEquals(planner.getString(R.string.no_route_found), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().contains("/directions/json?origin=37.78%2C-122.41&destination=place_id%3Anowhere"));
        assertFalse(planner.isFinishing());

        // A search that fails while the screen is stopped gives the button back on return.
        server.stop();
        // The server is down, so this request fails while the screen is stopped below.
        searchButton.performClick();
        controller(planner).pause().stop();
        await(() -> planner.getString(R.string.route_request_problem).equals(ShadowToast.getTextOfLatestToast()));
        // The button must be visible again once the stopped screen comes back.
        controller(planner).restart().resume();
        assertEquals(View.VISIBLE, searchButton.getVisibility());
    }

    /**
     * Opens drawer item 1 and waits until one nearby request has run, the list has more than two
     * rows and the stats panel shows.
     */
    private ListView openLocalUpdates(MainActivity main) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        await(() -> count("/api/activity/nearby") == 1 && ((ListView) main.findViewById(R.id.list_view)).getCount() > 2
                && main.findViewById(R.id.stats_container).getVisibility() == View.VISIBLE);
        return main.findViewById(R.id.list_view);
    }

    /**
     * Selects the second-to-last row, idles the main looper, then calls the list's scroll
     * listener, taken by reflection, with SCROLL_STATE_IDLE, so the end-of-list paging check runs.
     */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Local updates section: newest nearby check-ins under the market stats, paging by date, pull to refresh, a row opens its location. */
    @Test
    public void localUpdatesListsCheckIns() {
        MainActivity main = launch();
        ListView list = openLocalUpdates(main);
        // Read from HostGeocoder's counter: no geocoding ran on the main thread while the section
        // loaded.
        assertEquals(0, HostGeocoder.onMainThread);
        assertEquals("Local Updates", main.getSupportActionBar().getTitle().toString());
        // Market name, then each label with its count, then the first check-in's location name.
        assertEquals(List.of("San Francisco", "No Charge to Charge", "2", "EZ-Charge", "1", "DC fast charge", "2",
                "Total", "2", "Mission Street Garage"), texts(list).subList(0, 10));

        scrollToEnd(list);
        // The scroll loads a second page, and with nothing left to load the loading footer is
        // removed.
        await(() -> count("/api/activity/nearby") == 2 && list.getFooterViewsCount() == 0);

        SwipeRefreshLayout swipe = main.findViewById(R.id.list_view_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The refresh is the third request and reloads the list to 16 rows.
        await(() -> count("/api/activity/nearby") == 3 && list.getCount() == 16 && !swipe.isRefreshing());
        String first = "/api/activity/nearby?count=20&radius=20&latitude=37.78&longitude=-122.41";
        // The page request adds after_date, URL-encoded; the refresh starts again without it.
        assertEquals(List.of(first, first + "&after_date=2026-11-15T10%3A30%3A00Z", first), requests("/api/activity/nearby"));

        // Position 1 is the row for Mission Street Garage, as the extra checked below shows.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PublicLocationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Mission Street Garage", ((PSLocation) intent.getParcelableExtra("location")).getName());

        // A refresh that fails shows the list again, for another pull.
        server.stop();
        // Set by hand, since calling the listener directly does not start the spinner; the wait
        // below needs it to go back to false.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        await(() -> !swipe.isRefreshing());
        // After a failed refresh the list stays shown, so the user can pull again.
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** A list that comes back after the user went back to the map is dropped. */
    @Test
    public void leavingBeforeTheListComesBack() {
        MainActivity main = launch();
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 1, 1);
        // Runs the fragment switch now, so the user is back on the map before the nearby response
        // arrives.
        main.getSupportFragmentManager().executePendingTransactions();
        drawer.performItemClick(null, 0, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        await(() -> count("/api/activity/nearby") == 1);
        // Lets the late response be handled; the title must still read Map.
        settle();
        assertEquals("Map", main.getSupportActionBar().getTitle().toString());
    }

    /** A short page ends paging: the loading footer goes and later scrolls request nothing. */
    @Test
    public void shortPageStopsPaging() {
        MainActivity main = launch();
        ListView list = openLocalUpdates(main);
        // The first scroll gets a short page and the footer goes.
        scrollToEnd(list);
        await(() -> list.getFooterViewsCount() == 0);
        scrollToEnd(list);
        settle();
        // The second scroll sent nothing, so only the opening request and one page were made.
        assertEquals(2, count("/api/activity/nearby"));
    }
}
