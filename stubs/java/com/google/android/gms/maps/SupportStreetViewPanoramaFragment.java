/*
 * Stand-in for the Google Maps SDK's Street View fragment (needs Google Play services): shows a
 * TextView (see StreetViewPanorama). getStreetViewPanoramaAsync answers at once when the view
 * exists; earlier calls are answered at the end of onCreateView.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportStreetViewPanoramaFragment extends Fragment {

    private StreetViewPanorama panorama;
    private final List<OnStreetViewPanoramaReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        panorama = new StreetViewPanorama(view);
        List<OnStreetViewPanoramaReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (OnStreetViewPanoramaReadyCallback callback : callbacks) {
            callback.onStreetViewPanoramaReady(panorama);
        }
        return view;
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (panorama != null) {
            callback.onStreetViewPanoramaReady(panorama);
        } else {
            waiting.add(callback);
        }
    }
}
