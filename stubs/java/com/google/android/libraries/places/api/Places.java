/*
 * Stand-in for the Places SDK (a Google server): a client answered from the platform Geocoder.
 * Searches use Geocoder.getFromLocationName(String, int, GeocodeListener) (API 33), the variant
 * Robolectric's ShadowGeocoder answers. A place id is the place's coordinates, "<latitude>,<longitude>"
 * (Double.toString of each), so fetchPlace (and the directions stand-in, given "place_id:<id>") can
 * resolve it; any other id fails the task.
 */
package com.google.android.libraries.places.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Places {

    private static final int MAX_RESULTS = 5;

    private Places() {}

    /**
     * The SDK's createClient throws IllegalStateException until Places.initialize has been called,
     * but this stub builds a client with no such check.
     */
    public static PlacesClient createClient(Context context) {
        final Geocoder geocoder = new Geocoder(context);
        return new PlacesClient() {
            @Override
            public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
                    FindAutocompletePredictionsRequest request) {
                TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
                geocoder.getFromLocationName(request.getQuery(), MAX_RESULTS, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        List<AutocompletePrediction> predictions = new ArrayList<>();
                        for (Address address : addresses) {
                            if (address.hasLatitude() && address.hasLongitude()) {
                                predictions.add(prediction(address));
                            }
                        }
                        source.setResult(FindAutocompletePredictionsResponse.newInstance(predictions));
                    }

                    @Override
                    public void onError(String errorMessage) {
                        source.setException(new IOException(errorMessage));
                    }
                });
                return source.getTask();
            }

            @Override
            public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
                // The returned task is already complete. An id such as "1.5,2.5" gives a Place at
                // 1.5, 2.5. An id without a comma, or with parts that are not numbers, fails with
                // IllegalArgumentException, whereas the SDK's failed tasks carry an ApiException.
                try {
                    String[] parts = request.getPlaceId().split(",");
                    LatLng latLng = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                    return Tasks.forResult(FetchPlaceResponse.newInstance(new Place(latLng)));
                } catch (RuntimeException e) {
                    return Tasks.forException(new IllegalArgumentException(
                            "Unknown place id: " + request.getPlaceId()));
                }
            }
        };
    }

    /** Primary text: the feature name (else the first address line); secondary: the other lines. */
    private static AutocompletePrediction prediction(Address address) {
        String primary = address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
        StringBuilder secondary = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line != null && !line.equals(primary)) {
                secondary.append(secondary.length() > 0 ? ", " : "").append(line);
            }
        }
        return new AutocompletePrediction(address.getLatitude() + "," + address.getLongitude(),
                primary == null ? "" : primary, secondary.toString());
    }
}
