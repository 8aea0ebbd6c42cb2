package com.quaderix.nissanleaf.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment whose view is a RelativeLayout holding the map, so subclasses can add their own
 * buttons over the map.
 */
public class TouchableSupportMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout rootView = new RelativeLayout(getActivity());
        rootView.addView(mapView, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return rootView;
    }
}
