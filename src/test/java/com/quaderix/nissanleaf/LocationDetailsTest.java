/*
 * Robolectric tests of the location details screen and the all-stations screen, run against the
 * stub server through the app's own data source. `location` asks the data source for one region
 * and picks a location by id. `details` opens PublicLocationActivity with that location as a
 * parcel extra and waits until the load spinner is gone, so most assertions run on a loaded
 * screen. The static helpers read what is rendered: texts, drawable resource ids, showing dialogs,
 * station cards, the outlet summary rows and the 24 hourly usage rows. formatsUsageHours changes
 * the JVM default time zone and restores it in a finally block.
 */
package com.quaderix.nissanleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;
import com.quaderix.nissanleaf.data.ServiceCallback;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.model.Station;
import com.quaderix.nissanleaf.ui.AllStationsActivity;
import com.quaderix.nissanleaf.ui.DisclaimerDialogFragment;
import com.quaderix.nissanleaf.ui.LocationDescriptionDialogFragment;
import com.quaderix.nissanleaf.ui.NetworkInfoFragment;
import com.quaderix.nissanleaf.ui.PublicLocationActivity;
import com.quaderix.nissanleaf.ui.StreetViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class LocationDetailsTest extends AppTest {

    /** The details of a location, then its full reply; 1003 is restricted. */
    @Test
    public void showsLocationDetails() throws Exception {
        // Registers an activity from another package that accepts VIEW geo: and DIAL tel: intents,
        // so the address and phone clicks below have a matching handler in the shadow package
        // manager.
        handle(Intent.ACTION_VIEW, "geo");
        handle(Intent.ACTION_DIAL, "tel");
        PublicLocationActivity a = details(1001);
        View v = a.getWindow().getDecorView();
        assertEquals("Mission Street Garage", text(v, R.id.header_title));
        assertEquals("Parking Garage", text(v, R.id.header_location_category));
        assertEquals("DC Charging, L2", text(v, R.id.header_outlet_types));
        assertEquals(R.drawable.nctc_logo_48dp, image(a.findViewById(R.id.promo_logo)));
        assertEquals(View.GONE, a.findViewById(R.id.restricted).getVisibility());
        // The driving estimate arrives after a directions request, so the test waits for it. The
        // pattern accepts both "min" and "mins".
        await(() -> text(v, R.id.header_driving_estimate).matches("Driving: [\\d.]+ mi, \\d+ mins?"));
        // Only the start of the origin is checked, which ties the request to the coordinates
        // without fixing their exact digits.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/directions/json?origin=37.78")));
        assertEquals("833 Mission St, San Francisco, CA 94103", text(v, R.id.address));
        a.findViewById(R.id.address_container).performClick();
        Intent geo = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The query holds the location's coordinates with six decimals. startsWith leaves anything
        // after them in the URI unchecked.
        assertTrue(geo.getDataString().startsWith("geo:0,0?q=37.782200,-122.407500"));
        a.findViewById(R.id.phone_container).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(415) 555-0134", dial.getDataString());
        // The description is clamped to five lines with a visible hint. Clicking it opens the full
        // text in a dialog, and settle lets that fragment transaction run before dialog() looks
        // for it.
        assertEquals(5, ((TextView) a.findViewById(R.id.description)).getMaxLines());
        assertEquals(View.VISIBLE, a.findViewById(R.id.description_more_hint).getVisibility());
        a.findViewById(R.id.description_container).performClick();
        settle();
        DialogFragment dialog = dialog(a, LocationDescriptionDialogFragment.class);
        assertTrue(text(dialog.getDialog().getWindow().getDecorView(), R.id.description_text).endsWith("6 feet 8 inches."));
        assertEquals(Arrays.asList("Garage", "24/7", "$0.35/kWh plus parking"),
                Arrays.asList(text(v, R.id.parking), text(v, R.id.hours), text(v, R.id.cost)));
        assertTrue(texts(a.findViewById(R.id.station_cards)).containsAll(Arrays.asList("DC Charging", "1 of 1 available")));
        // Four check-in cards are shown, and the "more" text below them is visible.
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.checkin_cards)).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.more_checkins_text).getVisibility());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.thumbnail_container)).getChildCount());
        // The map is the child map fragment of the first fragment. Each marker is a child view
        // with the Marker as its tag, so one child means one marker at the location's longitude.
        ViewGroup map = (ViewGroup) a.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals(1, map.getChildCount());
        assertEquals(-122.4075, ((Marker) map.getChildAt(0).getTag()).getPosition().longitude, 1e-9);

        // Location 1003 shows the restricted banner and still shows its phone number.
        PublicLocationActivity restricted = details(1003);
        assertEquals(View.VISIBLE, restricted.findViewById(R.id.restricted).getVisibility());
        assertEquals("(415) 555-0188", text(restricted.getWindow().getDecorView(), R.id.phone_number));

        // Left before its full reply fails, the screen drops the failure.
        server.stop();
        // With the server stopped, a second screen built from the same intent is created and
        // closed at once, so its full-reply request fails after the screen is gone. settle runs
        // that failure, and the test passes only if nothing throws.
        Robolectric.buildActivity(PublicLocationActivity.class, a.getIntent()).create().start().resume().close();
        settle();
    }

    /** Street View of the location from the details, closed with up. */
    @Test
    public void showsStreetView() {
        PublicLocationActivity a = details(1001);
        a.findViewById(R.id.street_view_container).performClick();
        // Peeks rather than pops, so startNext can still take the same intent and launch
        // StreetViewActivity from it.
        Intent intent = shadowOf(a).peekNextStartedActivity();
        assertEquals(37.7822, intent.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-122.4075, intent.getDoubleExtra("lng", 0), 1e-9);
        StreetViewActivity sv = startNext(a, StreetViewActivity.class);
        assertTrue(texts(sv.findViewById(R.id.street_view_panorama)).contains("Street View at 37.7822, -122.4075"));
        // The up button is the home menu item, and it must finish the Street View screen.
        shadowOf(sv).clickMenuItem(android.R.id.home);
        assertTrue(sv.isFinishing());
    }

    /** All stations from the details: usage dialog, NCTC disclaimer, network info. */
    @Test
    public void showsAllStations() {
        PublicLocationActivity a = details(1001);
        // Clicking the stations header starts AllStationsActivity with the location's stations,
        // listed here by name in their sorted order.
        a.findViewById(R.id.stations_header).performClick();
        AllStationsActivity s = startNext(a, AllStationsActivity.class);
        settle();
        assertEquals(Arrays.asList("DC Fast 1", "L2 Bay A"), names(s));
        View disclaimer = s.findViewById(R.id.nctc_disclaimer);
        assertEquals(View.VISIBLE, disclaimer.getVisibility());
        disclaimer.performClick();
        settle();
        // dialog() throws unless a DisclaimerDialogFragment is both added and showing.
        dialog(s, DisclaimerDialogFragment.class);
        // usageRows opens the first card's usage dialog and waits until all 24 hourly rows are
        // shown.
        ViewGroup rows = usageRows(s);
        assertEquals("90% available", text(rows.getChildAt(0), R.id.availability));
        // Dismissed before its usage comes back, the dialog drops it.
        card(s, 0).findViewById(R.id.availability_container).performClick();
        // Commits the dialog's fragment transaction first, so the loop below can find the fragment
        // and dismiss it while its request is still pending.
        s.getSupportFragmentManager().executePendingTransactions();
        for (Object f : s.getSupportFragmentManager().getFragments()) {
            if (f instanceof AllStationsActivity.StationAvailabilityDialogFragment) {
                ((DialogFragment) f).dismiss();
            }
        }
        s.getSupportFragmentManager().executePendingTransactions();
        // Two station requests in total: one from usageRows and one from the dismissed dialog.
        // Waiting for the second, then settling, lets its reply land after the dismissal.
        await(() -> server.requests().stream().filter(r -> r.startsWith("/api/stations/")).count() == 2);
        settle();
        card(s, 0).findViewById(R.id.network_container).performClick();
        settle();
        // The network click replaces the content container with NetworkInfoFragment, whose texts
        // include the network's description, site, phone and plan links.
        NetworkInfoFragment info = (NetworkInfoFragment) s.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(texts(info.getView()).containsAll(Arrays.asList("Fast charging network with DC stations in metro areas.",
                "https://www.evgo.com", "877-494-3833", "Find a plan", "https://www.evgo.com/pricing")));
    }

    /** Rule: stations sort by availability 1, 2, 0, 3, then other codes; no network and no NCTC. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void sortsStationsByAvailability() {
        // Builds five stations from hand-written parcels, so the values must be written in the
        // order Station.CREATOR reads them. Each station gets its index as id, "s" plus its code
        // as name, and its code as the last of five ints. The null string, null parcelable and
        // trailing zero leave the station without a network. Because of the Config qualifier the
        // screen is 2000dp tall, so all five cards are laid out and getChildAt can reach them.
        Station[] stations = new Station[5];
        int[] codes = {7, 3, 0, 2, 1};
        for (int i = 0; i < 5; i++) {
            Parcel p = Parcel.obtain();
            p.writeInt(i);
            p.writeString("s" + codes[i]);
            for (int x : new int[] {1, 1, 2, 0, codes[i]}) {
                p.writeInt(x);
            }
            p.writeString(null);
            p.writeParcelable(null, 0);
            p.writeInt(0);
            // Rewinds the parcel so createFromParcel reads from the first value written.
            p.setDataPosition(0);
            stations[i] = Station.CREATOR.createFromParcel(p);
        }
        AllStationsActivity s = start(AllStationsActivity.class,
                new Intent(app, AllStationsActivity.class).putExtra("stations_array", stations));
        settle();
        // Input codes 7, 3, 0, 2, 1 must come out as 1, 2, 0, 3, then 7, which has no rank of its
        // own and goes last.
        assertEquals(Arrays.asList("s1", "s2", "s0", "s3", "s7"), names(s));
        assertEquals(View.GONE, s.findViewById(R.id.nctc_disclaimer).getVisibility());
        assertEquals("No network", text(card(s, 0), R.id.network_text));
        card(s, 0).findViewById(R.id.network_container).performClick();
        settle();
        // Without a network, clicking the network row must not open the network info fragment.
        assertFalse(s.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NetworkInfoFragment);
    }

    /** Rule: the outlet summary counts, indicators and network names on the details. */
    @Test
    public void summarizesOutlets() {
        PublicLocationActivity a = details(1001);
        // Location 1001 has one DC row and one L2 row. The busy indicator goes with zero of one
        // available.
        assertSummary(a, "DC Charging", "1 of 1 available", R.drawable.availability_indicator_available, "No Charge to Charge, EVgo");
        assertSummary(a, "L2", "0 of 1 available", R.drawable.availability_indicator_busy, "EZ-Charge, EVgo");
        assertSummary(details(1002), "L2", "2 of 2 available", R.drawable.availability_indicator_available, "EZ-Charge, ChargePoint");
        PublicLocationActivity b = details(1003);
        // The offline indicator shows when the only DC outlet is not available.
        assertSummary(b, "DC Charging", "0 of 1 available", R.drawable.availability_indicator_offline, "No Charge to Charge");
        // An indicator of 0 means the indicator view is hidden, and a null network means the
        // networks row is hidden.
        assertSummary(b, "L2", "1 station", 0, null);
    }

    /**
     * Rule: usage hours in 12-hour form, and only the current hour's row is bold: at 3 pm, and at
     * 11 pm the day's last row, which ends at 0.
     */
    @Test
    public void formatsUsageHours() {
        // Saved so the finally block can restore the default zone for every later test.
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int hour : new int[] {15, 23}) {
                // Picks a GMT offset that makes the local hour equal the target hour. For example,
                // at 10 UTC the target 15 gives (15 + 24 - 10) % 24 = 5, so GMT+5 is 15:00
                // locally; the target 23 gives GMT+13.
                int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
                TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (hour + 24 - utcHour) % 24));
                // A new screen is started for each zone, so its rows are built under the new
                // default.
                AllStationsActivity s = start(AllStationsActivity.class,
                        new Intent(app, AllStationsActivity.class).putExtra("stations_array", location(1001).getStations()));
                settle();
                ViewGroup rows = usageRows(s);
                List<String> hours = new ArrayList<>();
                // Samples midnight, the switch to noon, the afternoon, and the last row, whose end
                // wraps to 12:00a.
                for (int i : new int[] {0, 11, 12, 15, 23}) {
                    hours.add(text(rows.getChildAt(i), R.id.hours));
                }
                assertEquals(Arrays.asList("12:00a - 1:00a", "11:00a - 12:00p", "12:00p - 1:00p", "3:00p - 4:00p",
                        "11:00p - 12:00a"), hours);
                // Exactly one row may be bold, and it must be the one whose index equals the local
                // hour.
                for (int i = 0; i < 24; i++) {
                    assertEquals("row " + i + " at " + hour + "h", i == hour, bold(rows.getChildAt(i)));
                }
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Collects the region's locations through the callback and waits until the list is non-empty.
     * onFailure turns a data error into a test failure, and get() throws if no location has the
     * id.
     */
    private PSLocation location(int id) {
        List<PSLocation> found = new ArrayList<>();
        NissanApp.plugShareDataSource.getLocationsInRegion(37.75, -122.42, 1, 1, 100, new HashMap<>(),
                new ServiceCallback<PSLocation[]>() {
                    public void onSuccess(PSLocation[] locations) {
                        found.addAll(Arrays.asList(locations));
                    }

                    public void onFailure(String error) {
                        throw new AssertionError(error);
                    }
                });
        await(() -> !found.isEmpty());
        return found.stream().filter(l -> l.getId() == id).findFirst().get();
    }

    /**
     * A hidden spinner is what marks the full location reply as handled.
     */
    private PublicLocationActivity details(int id) {
        PublicLocationActivity a = start(PublicLocationActivity.class,
                new Intent(app, PublicLocationActivity.class).putExtra("location", location(id)));
        await(() -> a.findViewById(R.id.load_location_progress_spinner).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Each scheme gets its own component, named after the scheme, with a DEFAULT-category filter
     * for the action and scheme.
     */
    private void handle(String action, String scheme) throws Exception {
        ComponentName c = new ComponentName("other.app", scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id that Robolectric recorded as the source of the view's drawable.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns the first fragment of the type whose dialog is showing. A matching fragment whose
     * dialog is already dismissed is passed over.
     */
    private static DialogFragment dialog(androidx.fragment.app.FragmentActivity a, Class<? extends DialogFragment> type) {
        for (Object f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The RecyclerView holds only laid-out cards, so the position counts attached children from
     * the top.
     */
    private static View card(AllStationsActivity s, int position) {
        return ((RecyclerView) s.findViewById(R.id.recycler_view)).getChildAt(position);
    }

    /**
     * Reads the name of each attached card in display order.
     */
    private static List<String> names(AllStationsActivity s) {
        RecyclerView list = s.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.name));
        }
        return names;
    }

    /**
     * The rows container becomes visible only once usage has been filled in, so the wait covers
     * the usage request. Exactly 24 rows are required, one per hour.
     */
    private static ViewGroup usageRows(AllStationsActivity s) {
        card(s, 0).findViewById(R.id.availability_container).performClick();
        settle();
        View root = dialog(s, AllStationsActivity.StationAvailabilityDialogFragment.class).getDialog()
                .getWindow().getDecorView();
        LinearLayout rows = root.findViewById(R.id.availability_container);
        await(() -> rows.getVisibility() == View.VISIBLE);
        assertEquals(24, rows.getChildCount());
        return rows;
    }

    /**
     * A null typeface counts as not bold, and only plain BOLD counts, so bold-italic would read as
     * false.
     */
    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.hours)).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    /**
     * Checks the first card whose connector name matches and skips children that lack a connector
     * name view. Hidden parts are compared as 0 for the indicator and null for the networks, so
     * one call covers both shown and hidden cases. It throws if no card matches.
     */
    private static void assertSummary(PublicLocationActivity a, String connector, String availability, int indicator,
                                      String networks) {
        ViewGroup cards = a.findViewById(R.id.station_cards);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View row = cards.getChildAt(i);
            if (row.findViewById(R.id.connector_name) != null && text(row, R.id.connector_name).equals(connector)) {
                assertEquals(availability, text(row, R.id.availability));
                ImageView view = row.findViewById(R.id.availability_indicator);
                assertEquals(indicator, view.getVisibility() == View.VISIBLE ? image(view) : 0);
                assertEquals(networks, row.findViewById(R.id.networks_container).getVisibility() == View.VISIBLE
                        ? text(row, R.id.networks) : null);
                return;
            }
        }
        throw new AssertionError("no row " + connector);
    }
}
