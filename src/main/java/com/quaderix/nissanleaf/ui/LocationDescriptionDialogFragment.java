/*
 * Shows a location's name and description in a dialog with an OK button that closes it. The text
 * travels in the argument bundle set by newInstance, so it survives the fragment being recreated.
 */
package com.quaderix.nissanleaf.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quaderix.nissanleaf.R;

public class LocationDescriptionDialogFragment extends DialogFragment {

    /**
     * Keys here must match the ones read in onCreateView.
     */
    public static LocationDescriptionDialogFragment newInstance(String title, String description) {
        LocationDescriptionDialogFragment f = new LocationDescriptionDialogFragment();

        Bundle args = new Bundle();
        args.putString("location_name", title);
        args.putString("description", description);
        f.setArguments(args);

        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with a scale-animation style; onCreateView fills its content.
        return new Dialog(getActivity(), R.style.ScaleAnimationTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_location_description, container);

        ((TextView) rootView.findViewById(R.id.title)).setText(getArguments().getString("location_name"));
        ((TextView) rootView.findViewById(R.id.description_text)).setText(getArguments().getString("description"));
        // Dismissing is the only action; the text is never edited.
        rootView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
