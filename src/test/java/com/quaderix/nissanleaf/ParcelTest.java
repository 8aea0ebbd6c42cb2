/*
 * Checks that the app's Parcelable models survive being written to and read back from an Android
 * Parcel. Fixtures come from CheckinsAndPhotosTest.location(), from model constructors, or from
 * server-style JSON parsed by the shared Gson. Every copy passes through roundTrip, which compares
 * original and copy by their Gson JSON before the test checks chosen getters. Each test covers a
 * model with full data and with missing or null fields.
 */
package com.quaderix.nissanleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quaderix.nissanleaf.model.NissanMarketStat;
import com.quaderix.nissanleaf.model.PSActivity;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.model.PSPhoto;
import com.quaderix.nissanleaf.model.Review;
import com.quaderix.nissanleaf.model.SearchResult;

import org.junit.Test;

public class ParcelTest extends AppTest {

    /**
     * Reads server JSON with snake_case keys and UTC timestamps such as 2026-12-15T17:20:00Z;
     * roundTrip also uses it to serialise both objects for the equality check.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * Writes the value, rewinds, rebuilds it with the creator and asserts both give the same JSON.
     * A field that writeToParcel drops, or reads back in the wrong order, fails here, as long as
     * Gson serialises that field.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without this rewind
        // createFromParcel would read from the end of the data instead of the start.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(GSON.toJson(value), GSON.toJson(copy));
        return copy;
    }

    /** PSLocation in full from the server (stations, outlets, network, promos, photos, check-ins), and with no cost. */
    @Test
    public void location() {
        PSLocation full = CheckinsAndPhotosTest.location();
        full.getOutletTypesString();
        PSLocation copy = roundTrip(full, PSLocation.CREATOR);
        assertTrue(copy.getCost());
        assertEquals("EVgo", copy.getStations()[1].getNetwork().getName());
        assertEquals("DC Charging, L2", copy.getOutletTypesString());
        assertEquals(6, copy.getReviews().length);
        assertTrue(copy.isNissanNctc() && copy.isEZCharge());

        // This JSON has no cost key, so getCost() stays null; it checks that a null Boolean comes
        // back as null and not as false.
        copy = roundTrip(GSON.fromJson("{\"id\":7,\"stations\":[],\"hours\":\"24/7\",\"cost_description\":\"Free\"}",
                PSLocation.class), PSLocation.CREATOR);
        assertNull(copy.getCost());
        assertEquals("Free", copy.getCostDescription());
    }

    /** SearchResult of both kinds: a charging location, and a place with id and coordinates. */
    @Test
    public void searchResult() {
        SearchResult copy = roundTrip(new SearchResult(CheckinsAndPhotosTest.location(), "Mission", "833 Mission St"),
                SearchResult.CREATOR);
        assertEquals(1001, copy.getLocation().getId());
        assertEquals("833 Mission St", copy.getLine2());

        // The place kind: built from a prediction, with coordinates set afterwards, and no
        // location object.
        SearchResult place = new SearchResult(new AutocompletePrediction("p1", "Moscone Center", "747 Howard St"));
        place.setLatLng(new LatLng(37.7841, -122.401));
        copy = roundTrip(place, SearchResult.CREATOR);
        assertEquals("p1", copy.getPlaceId());
        assertEquals(new LatLng(37.7841, -122.401), copy.getLatLng());
        // The copy must keep the place kind, and not only its fields.
        assertEquals(SearchResult.TYPE_GEOLOCATION, copy.getSourceType());
    }

    /** PSActivity and PSPhoto with and without dates (a null date travels as -1). */
    @Test
    public void activityAndPhotoDates() {
        String location = "\"location\":{\"id\":1001,\"name\":\"Mission\",\"stations\":[]}";
        // No happened_at key, so the date is null before writing and must still be null after
        // reading.
        assertNull(roundTrip(GSON.fromJson("{" + location + "}", PSActivity.class), PSActivity.CREATOR).getHappenedAt());
        // A date in the Gson format above, so the non-null date branch is also written and read.
        PSActivity dated = roundTrip(GSON.fromJson("{" + location + ",\"happened_at\":\"2026-12-15T17:20:00Z\"}",
                PSActivity.class), PSActivity.CREATOR);
        assertEquals("Mission", dated.getLocation().getName());

        // No created_at key, so the photo's date is null.
        PSPhoto photo = roundTrip(GSON.fromJson("{\"url\":\"u\",\"thumbnail\":\"t\",\"caption\":\"c\"}", PSPhoto.class),
                PSPhoto.CREATOR);
        assertNull(photo.getCreatedAt());
        assertEquals("c", photo.getCaption());
    }

    /** NissanMarketStat: the four counts keep their places. */
    @Test
    public void marketStat() {
        // Counts 1 to 4 are all different, so any two fields read in swapped order change the
        // values asserted below.
        NissanMarketStat copy = roundTrip(GSON.fromJson("{\"market_name\":\"San Francisco\",\"nctc_location_count\":1,"
                + "\"ezcharge_location_count\":2,\"chademo_location_count\":3,\"total_location_count\":4}",
                NissanMarketStat.class), NissanMarketStat.CREATOR);
        assertEquals(3, copy.getChademoLocationCount());
        assertEquals(4, copy.getTotalLocationCount());
    }

    /** Review with its position fields, without them, and an empty one. */
    @Test
    public void review() {
        Review[] reviews = CheckinsAndPhotosTest.location().getReviews();
        // The first fixture review carries position fields; its copy must still serialise
        // geo_accuracy 10.
        assertTrue(GSON.toJson(roundTrip(reviews[0], Review.CREATOR)).contains("\"geo_accuracy\":10"));
        assertEquals("Kenji", roundTrip(reviews[1], Review.CREATOR).getUser().getFirstName());
        // Only latitude is set, so the write and read must cope with every other field being null.
        Review empty = new Review();
        empty.setLatitude(37.78);
        assertNull(roundTrip(empty, Review.CREATOR).getCreatedAt());
    }
}
