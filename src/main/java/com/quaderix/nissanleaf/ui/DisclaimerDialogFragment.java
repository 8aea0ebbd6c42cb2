/*
 * Shows the disclaimer layout as a dialog with no title bar and closes it when the OK button in
 * that layout is tapped.
 */
package com.quaderix.nissanleaf.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.quaderix.nissanleaf.R;

/**
 * Shows a disclaimer dialog without a title. Hitting OK dismisses the dialog.
 */
public class DisclaimerDialogFragment extends DialogFragment {

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature has to be requested on the dialog's window before any content is set;
        // DialogFragment puts the inflated view into the dialog only after this method returns.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_disclaimer, container, false);

        // Set the OK button to dismiss the dialog
        Button okButton = view.findViewById(R.id.ok_button);
        // Dismissing through the fragment rather than the dialog itself lets the fragment manager
        // remove the fragment as well.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
