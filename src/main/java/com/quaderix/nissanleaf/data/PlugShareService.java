/*
 * Declares the remote HTTP endpoints as a Retrofit interface, so Retrofit generates the
 * implementation and each method returns a Call that only hits the network once it is executed or
 * enqueued. Path values are substituted into the URL, query values are appended, and the filter
 * maps add any extra key/value pairs to the query string. Request bodies and responses go through
 * whatever converter the Retrofit instance is built with.
 */
package com.quaderix.nissanleaf.data;

import com.quaderix.nissanleaf.model.NissanMarketStat;
import com.quaderix.nissanleaf.model.PSActivity;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.model.Review;
import com.quaderix.nissanleaf.model.StationUsage;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface PlugShareService {

    /**
     * The Void type means any response body is discarded, so the caller learns only whether the
     * request succeeded.
     */
    @POST("flag/review/{id}")
    Call<Void> flagReview(@Path("id") int id);

    @GET("stations/{station_id}/availability")
    Call<StationUsage[]> getStationUsage(
            @Path("station_id") int stationId,
            @Query("tz") String timezone
    );

    /**
     * Latitude and longitude are boxed so a caller can pass null, and Retrofit then omits that
     * query parameter.
     */
    @GET("locations/{id}")
    Call<PSLocation> getLocation(
            @Path("id") int id,
            @Query("latitude") Double lat,
            @Query("longitude") Double lng
    );

    /**
     * The polyline request is sent as the serialized body, while the filters still travel as query
     * parameters.
     */
    @POST("locations/polyline")
    Call<PSLocation[]> getLocationsAlongPolyline(
            @Body LocationsForPolylineRequest request,
            @QueryMap Map<String, String> filters
    );

    /**
     * Primitive doubles and the count are always sent, so each call must supply real values for
     * all of them.
     */
    @GET("locations/region")
    Call<PSLocation[]> getLocationsInRegion(
            @Query("latitude") double latitude,
            @Query("longitude") double longitude,
            @Query("spanLat") double spanLat,
            @Query("spanLng") double spanLng,
            @Query("count") int count,
            @QueryMap Map<String, String> filters
    );

    @GET("locations/search")
    Call<List<PSLocation>> getLocationsFromQuery(
            @Query("query") String query,
            @Query("count") int count,
            @QueryMap Map<String, String> filters
    );

    @GET("nissan_market_stats")
    Call<NissanMarketStat> getMarketStats(
            @Query("zip_code") String zipCode
    );

    /**
     * The afterDate string is sent exactly as passed, so its format is up to the caller.
     */
    @GET("activity/nearby")
    Call<List<PSActivity>> getNearbyActivities(
            @Query("count") int count,
            @Query("radius") int radius,
            @Query("latitude") double latitude,
            @Query("longitude") double longitude,
            @Query("after_date") String afterDate
    );

    /**
     * The review is serialized as the body, and the server's reply is parsed back into a Review.
     */
    @POST("locations/{location_id}/reviews")
    Call<Review> postReview(
            @Path("location_id") int locationId,
            @Body Review review
    );
}
