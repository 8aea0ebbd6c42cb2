/*
 * Puts two Retrofit services behind one object. Each public method turns its arguments into a
 * request, enqueues it, and passes the reply to the caller's ServiceCallback through the shared
 * callback adapter. Both services share one Gson and one callback executor. The Gson maps
 * snake_case JSON keys to camelCase fields and reads and writes dates in one UTC pattern. The
 * executor posts to the main looper. Building both Retrofit clients happens in the constructor, so
 * one long-lived instance is meant to be reused.
 */
package com.quaderix.nissanleaf.data;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.maps.android.PolyUtil;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.model.GoogleDirection;
import com.quaderix.nissanleaf.model.NissanMarketStat;
import com.quaderix.nissanleaf.model.PSActivity;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.model.Review;
import com.quaderix.nissanleaf.model.SearchResult;
import com.quaderix.nissanleaf.model.StationUsage;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Asynchronous access to the charging-location server and the directions service. Every callback runs
 * on the main thread, with the reply's body on success or a message on failure.
 */
public class PlugShareDataSource {

    /**
     * The directions web service, on its own base URL.
     */
    interface DirectionsService {
        /**
         * The relative path "json" is resolved against directions_base_url. Retrofit rejects a
         * base URL that does not end in a slash, so that resource must end with one.
         */
        @GET("json")
        Call<GoogleDirection> getDirections(
                @Query("origin") String origin,
                @Query("destination") String destination
        );
    }

    private final PlugShareService service;
    private final DirectionsService directionsService;

    /**
     * Reads the base URLs from the plugshare_base_url and directions_base_url strings.
     */
    public PlugShareDataSource(Context context) {
        // With this naming policy a field named createdAt is read from and written to the key
        // created_at, and geoAccuracy maps to geo_accuracy.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                    @Override
                    public void write(JsonWriter out, Date value) throws IOException {
                        out.value(dateFormat().format(value));
                    }

                    @Override
                    public Date read(JsonReader in) throws IOException {
                        try {
                            return dateFormat().parse(in.nextString());
                        } catch (ParseException e) {
                            // A date in any other pattern fails the whole response parse. Retrofit
                            // then reports it through onFailure with this exception's message.
                            throw new JsonParseException(e);
                        }
                    }
                }.nullSafe())
                .create();
        // The same builder is reused for two base URLs. Each build() captures the base URL set at
        // that moment, so the first service keeps its URL after baseUrl is called again.
        Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post);
        service = builder.baseUrl(context.getString(R.string.plugshare_base_url)).build()
                .create(PlugShareService.class);
        directionsService = builder.baseUrl(context.getString(R.string.directions_base_url)).build()
                .create(DirectionsService.class);
    }

    /**
     * The server's date format, in UTC. A new instance each time, as SimpleDateFormat is not
     * thread safe.
     */
    private static DateFormat dateFormat() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The 'Z' in the pattern is only a literal character. Setting UTC here is what makes the
        // times correct; without it, times would be read and written in the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Passes a successful reply's body to onSuccess, and an HTTP error or a failed call to
     * onFailure.
     */
    private static <T> Callback<T> callback(final ServiceCallback<T> cb) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Success means a status from 200 to 299. A 404 becomes "HTTP 404 " followed by
                // the reason phrase. For a Void call the body passed on is null.
                if (response.isSuccessful()) {
                    cb.onSuccess(response.body());
                } else {
                    cb.onFailure("HTTP " + response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // String.valueOf turns a null exception message into the text "null", so onFailure
                // always gets a non-null string.
                cb.onFailure(String.valueOf(t.getMessage()));
            }
        };
    }

    /**
     * "lat,lng" of a location result or of known coordinates, else "place_id:" and the place id.
     */
    private static String directionsEnd(SearchResult result) {
        // The order of preference is a charging location's coordinates, then a known LatLng, then
        // the place id. For example, latitude 37.5 and longitude -122.1 become "37.5,-122.1".
        PSLocation location = result.getLocation();
        if (location != null) {
            return location.getLatitude() + "," + location.getLongitude();
        }
        LatLng latLng = result.getLatLng();
        return latLng != null ? latLng.latitude + "," + latLng.longitude
                : "place_id:" + result.getPlaceId();
    }

    public void flagReview(int reviewId, ServiceCallback<Void> cb) {
        service.flagReview(reviewId).enqueue(callback(cb));
    }

    public void getGoogleDirections(SearchResult origin, SearchResult destination,
                                    ServiceCallback<GoogleDirection> cb) {
        directionsService.getDirections(directionsEnd(origin), directionsEnd(destination))
                .enqueue(callback(cb));
    }

    /**
     * A null location leaves the coordinates out of the request.
     */
    public void getLocation(int id, Location location, ServiceCallback<PSLocation> cb) {
        service.getLocation(id,
                location != null ? location.getLatitude() : null,
                location != null ? location.getLongitude() : null).enqueue(callback(cb));
    }

    public void getLocationsAlongPolyline(List<LatLng> points, Map<String, String> filters,
                                          ServiceCallback<PSLocation[]> cb) {
        // PolyUtil.encode packs the point list into one encoded-polyline string. The converter
        // sends it as JSON under the key polyline, which the naming policy leaves unchanged.
        service.getLocationsAlongPolyline(new LocationsForPolylineRequest(PolyUtil.encode(points)),
                filters).enqueue(callback(cb));
    }

    public void getLocationsFromQuery(String query, int count, Map<String, String> filters,
                                      ServiceCallback<List<PSLocation>> cb) {
        service.getLocationsFromQuery(query, count, filters).enqueue(callback(cb));
    }

    public void getLocationsInRegion(double latitude, double longitude, double spanLat,
                                     double spanLng, int count, Map<String, String> filters,
                                     ServiceCallback<PSLocation[]> cb) {
        service.getLocationsInRegion(latitude, longitude, spanLat, spanLng, count, filters)
                .enqueue(callback(cb));
    }

    /**
     * With afterDate, only activities older than it; without, the newest.
     */
    public void getNearbyActivities(int count, int radius, double latitude, double longitude,
                                    Date afterDate, ServiceCallback<List<PSActivity>> cb) {
        // afterDate uses the same UTC pattern as the Gson date adapter, so the server sees the
        // form it sends back.
        service.getNearbyActivities(count, radius, latitude, longitude,
                afterDate != null ? dateFormat().format(afterDate) : null).enqueue(callback(cb));
    }

    public void getNissanMarketStats(String zipCode, ServiceCallback<NissanMarketStat> cb) {
        service.getMarketStats(zipCode).enqueue(callback(cb));
    }

    /**
     * Hours are in the device's time zone.
     */
    public void getStationUsage(int stationId, ServiceCallback<StationUsage[]> cb) {
        // Sends the zone ID, for example "America/New_York", rather than an offset, so daylight
        // saving is left to the server.
        service.getStationUsage(stationId, TimeZone.getDefault().getID()).enqueue(callback(cb));
    }

    public void postReview(PSLocation location, Review review, ServiceCallback<Review> cb) {
        // Only the location's id goes into the path, and location must not be null. Gson omits
        // null fields by default here, so a review's unset position fields are not sent.
        service.postReview(location.getId(), review).enqueue(callback(cb));
    }
}
