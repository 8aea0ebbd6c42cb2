/*
 * Shows one network's details: an image, a description and up to three tappable rows for a web
 * link, a phone number and a named action. newInstance stores the network in the argument bundle,
 * and onActivityCreated reads it back with the same key and fills the views inflated in
 * onCreateView. Each row is hidden when its value is absent, and each tap builds an intent that is
 * started only when some installed app can handle it.
 */
package com.quaderix.nissanleaf.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.model.PSNetwork;

public class NetworkInfoFragment extends Fragment {
    /**
     * Set from the arguments in onActivityCreated; the click listeners read it later, when a row
     * is tapped.
     */
    private PSNetwork network;

    public static NetworkInfoFragment newInstance(PSNetwork network) {
        NetworkInfoFragment fragment = new NetworkInfoFragment();
        Bundle args = new Bundle();
        // Passed through arguments rather than a constructor so the framework can recreate the
        // fragment with the same network after a restart.
        args.putParcelable("network", network);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_network_info, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        network = getArguments().getParcelable("network");
        // onActivityCreated runs after onCreateView, so getView returns the root inflated there.
        View root = getView();

        ImageView image = root.findViewById(R.id.image);
        // Picasso loads the image asynchronously and sets it on the view when it arrives.
        Picasso.with(getActivity())
                .load(network.getImage())
                .into(image);

        TextView description = root.findViewById(R.id.description);
        description.setText(network.getDescription());

        View urlContainer = root.findViewById(R.id.url_container);
        if (network.getUrl() != null) {
            urlContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(network.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Without this check startActivity would throw ActivityNotFoundException when
                    // no app handles the link; here the tap simply does nothing.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });

            TextView url = root.findViewById(R.id.url);
            url.setText(network.getUrl());
        } else {
            urlContainer.setVisibility(View.GONE);
        }

        View callContainer = root.findViewById(R.id.call_container);
        if (network.getPhone() != null) {
            callContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed.
                    intent.setData(Uri.parse("tel:" + network.getPhone()));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });

            TextView call = root.findViewById(R.id.call);
            // Only the displayed text is formatted; the dial intent uses the raw number.
            call.setText(PhoneNumberUtils.formatNumber(network.getPhone()));
        } else {
            callContainer.setVisibility(View.GONE);
        }

        View actionContainer = root.findViewById(R.id.action_container);
        // Unlike the link and phone rows, an empty action name also hides this row.
        if (network.getActionName() != null && !network.getActionName().isEmpty()) {
            actionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(network.getActionUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });

            TextView actionName = root.findViewById(R.id.action_name);
            actionName.setText(network.getActionName());

            TextView actionUrl = root.findViewById(R.id.action_url);
            actionUrl.setText(network.getActionUrl());
        } else {
            actionContainer.setVisibility(View.GONE);
        }
    }
}
