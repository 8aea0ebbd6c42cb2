package com.quaderix.nissanleaf.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quaderix.nissanleaf.R;

/**
 * Explains the map pin and the program logos shown in info windows and lists.
 */
public class MapLegendDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.map_legend_title)
                .setView(R.layout.dialog_map_legend)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
