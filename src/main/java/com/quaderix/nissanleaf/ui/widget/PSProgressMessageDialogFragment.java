/*
 * A dialog fragment that shows a message from a string resource in a progress layout. Cancelling
 * it also finishes the activity that hosts it.
 */
package com.quaderix.nissanleaf.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quaderix.nissanleaf.R;

public class PSProgressMessageDialogFragment extends DialogFragment {

    private int stringRes;

    /**
     * The resource id goes in the arguments bundle, so it is still there when the system recreates
     * the fragment.
     */
    public static PSProgressMessageDialogFragment newInstance(int stringRes) {
        PSProgressMessageDialogFragment fragment = new PSProgressMessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt("stringRes", stringRes);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the dialog, for example with back, also closes the host activity, so the user
        // is not left on a screen whose work was abandoned.
        getActivity().finish();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_message, null);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, stringRes keeps its current value, which is 0 on a new instance.
            stringRes = args.getInt("stringRes");
        }
        TextView textView = view.findViewById(R.id.message);
        textView.setText(stringRes);

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog)
                .setView(view)
                .create();
        // Only touches outside the dialog are ignored. A back press can still cancel it and so
        // trigger onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
