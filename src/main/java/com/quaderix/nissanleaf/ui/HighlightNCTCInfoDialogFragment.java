/*
 * Shows a one-button alert and marks it as seen in the default shared preferences while the dialog
 * is being built. Because the flag is written in onCreateDialog, it is saved even if the user
 * never taps OK. If the dialog is recreated, for example on rotation, the same true value is
 * simply written again. apply saves it in the background.
 */
package com.quaderix.nissanleaf.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quaderix.nissanleaf.R;

/**
 * Tells what the NC button does. Creating it records MapFragment.PREF_HIGHLIGHT_NCTC_INFO_SHOWN,
 * so the map shows it only the first time.
 */
public class HighlightNCTCInfoDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
                .putBoolean(MapFragment.PREF_HIGHLIGHT_NCTC_INFO_SHOWN, true)
                .apply();

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.highlight_nctc_info_title)
                .setMessage(R.string.highlight_nctc_info_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
