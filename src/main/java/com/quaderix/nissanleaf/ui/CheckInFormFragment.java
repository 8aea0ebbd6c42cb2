package com.quaderix.nissanleaf.ui;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.data.ServiceCallback;
import com.quaderix.nissanleaf.model.PSLocation;
import com.quaderix.nissanleaf.model.Review;
import com.quaderix.nissanleaf.ui.widget.PSProgressMessageDialogFragment;

/**
 * CheckInFormFragment asks a user for information about the check-in
 * details. This class handles view construction, form validation,
 * and POSTing the data to plugshare.
 */
public class CheckInFormFragment extends Fragment {

    /**
     * These values are stored under "type" in the arguments, pick the label and icon in loadUI,
     * and set the rating sent in submitClicked.
     */
    public static final int FORM_TYPE_SUCCESSFUL_CHARGE = 103;
    public static final int FORM_TYPE_COULD_NOT_CHARGE = 104;
    public static final int FORM_TYPE_TIP = 105;
    private static final String TAG = CheckInFormFragment.class.getSimpleName();

    private PSLocation location;
    private int formType;
    private Button submitButton;
    private PSProgressMessageDialogFragment progressDialog;
    private TextInputLayout commentTextInputLayout;

    /**
     * Needs location and formType, which onCreate fills from the arguments. Any other type value
     * shows the literal text "ERROR" and hides the result icon.
     */
    private void loadUI(View view) {
        ImageView locationIcon = view.findViewById(R.id.location_icon);
        TextView locationName = view.findViewById(R.id.location_name);

        // Set Location icon and information

        locationIcon.setImageResource(location.getIconResId(getActivity()));
        locationName.setText(location.getName());


        ImageView resultIcon = view.findViewById(R.id.checkin_result_icon);
        TextView checkinType = view.findViewById(R.id.checkin_type);

        switch (formType) {
            case FORM_TYPE_SUCCESSFUL_CHARGE: // Successfully charged.
                checkinType.setText(R.string.checkin_type_successfully_charged);
                resultIcon.setImageResource(R.drawable.ic_checkin_positive_24dp);
                break;
            case FORM_TYPE_COULD_NOT_CHARGE: // Couldn't charge.
                checkinType.setText(R.string.checkin_type_could_not_charge);
                resultIcon.setImageResource(R.drawable.ic_checkin_neg_24dp);
                break;
            case FORM_TYPE_TIP: // Tip
                checkinType.setText(R.string.checkin_type_tip);
                resultIcon.setImageResource(R.drawable.ic_checkin_tip_24dp);
                break;
            // This case also catches a missing "type" argument, because getInt then returns 0.
            default:
                checkinType.setText("ERROR");
                // Hide the result icon
                resultIcon.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Create a new instance of CheckInFormFragment, providing the location
     * and type as an argument.
     *
     * @param type a FORM_TYPE from CheckInFormFragment
     * @param location the PSLocation for the check-in
     *                 form.
     */
    public static CheckInFormFragment newInstance(int type, PSLocation location) {
        // Both values go into the arguments bundle so they survive when the framework recreates
        // the fragment. Create this fragment only through newInstance, since onCreate reads these
        // keys.
        CheckInFormFragment fragment = new CheckInFormFragment();
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This assumes newInstance set the arguments; if it did not, getArguments() is null and
        // this throws.
        location = getArguments().getParcelable("location");
        formType = getArguments().getInt("type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_check_in_form, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the Toolbar and location name
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(location.getName());
        // Set Back icon
        toolbar.setNavigationIcon(R.drawable.ic_action_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        submitButton = view.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitClicked();
            }
        });

        // Set up comment text input layout
        commentTextInputLayout = view.findViewById(R.id.comment_text_input);
        commentTextInputLayout.setErrorEnabled(false);

        loadUI(view);
    }

    /**
     * Set the location of the current user in the review,
     * if the hosting CheckInActivity has one.
     * @param review the review object to set user location in
     */
    private void setUserLocation(Review review) {
        try {
            double latitude, longitude;
            float accuracy = 0;
            // Cast the activity to a CheckInActivity so
            // we can grab the current user location
            CheckInActivity checkInActivity = (CheckInActivity) getActivity();

            Location currentUserLocation = checkInActivity.getCurrentUserLocation();

            if (currentUserLocation != null) {
                latitude = currentUserLocation.getLatitude();
                longitude = currentUserLocation.getLongitude();
                accuracy = currentUserLocation.getAccuracy();
            } else {
                // No location available, mark it as unset
                latitude = -1;
                longitude = -1;
            }

            if (latitude != -1 && longitude != -1) {
                // If the user's location was collected, set it to the review
                review.setLatitude(latitude);
                review.setLongitude(longitude);
                // Location.getAccuracy() returns 0 when the fix has no accuracy, so only a
                // positive value is sent.
                if (accuracy > 0) {
                    review.setGeoAccuracy(accuracy);
                }
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing if validation fails. Otherwise the submit button is hidden while the request
     * runs, so a second tap cannot post the same check-in twice.
     */
    private void submitClicked() {
        if (validateFields()) {
            submitButton.setVisibility(View.GONE);
            // Show progress dialog
            progressDialog = PSProgressMessageDialogFragment.newInstance(R.string.submitting_checkin);
            progressDialog.show(getParentFragmentManager(), null);
            // Form was validated successfully - send request to plugshare

            // Build up the Review object for the POST
            final Review review = new Review();
            // Couldn't charge maps to -1 and a tip to 0. Every other form type, including an
            // unknown one, maps to 1.
            if (formType == FORM_TYPE_COULD_NOT_CHARGE) {
                review.setRating(-1);
            } else if (formType == FORM_TYPE_TIP) {
                review.setRating(0);
            } else {
                // It must be 1, the scale is from -1 to 1
                // for user checkins.
                review.setRating(1);
            }

            // This may be empty only for a successful charge, because validateFields requires text
            // for the other two types.
            review.setComment(commentTextInputLayout.getEditText().getText().toString());
            setUserLocation(review);

            Log.d(TAG, "Posting review to " + location.getId());
            NissanApp.plugShareDataSource.postReview(location, review, new ServiceCallback<Review>() {
                @Override
                public void onFailure(String errorMessage) {
                    // The reply can arrive after the user has left the form, when there is no
                    // activity to use.
                    if (!isAdded()) {
                        return;
                    }
                    // Bring the button back and close the dialog so the user can try again with
                    // the same input.
                    submitButton.setVisibility(View.VISIBLE);
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), R.string.general_error_network_request, Toast.LENGTH_SHORT).show();
                }

                // On success the activity finishes with RESULT_OK. The submit button stays hidden.
                @Override
                public void onSuccess(Review review) {
                    if (!isAdded()) {
                        return;
                    }
                    // Send the result back to whoever started the current activity
                    getActivity().setResult(Activity.RESULT_OK);
                    // The POST was successful, close the form
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * A successful charge is always valid. The other two types need a non-empty comment, and text
     * made only of spaces passes because it is not trimmed.
     */
    private boolean validateFields() {
        if (formType == FORM_TYPE_COULD_NOT_CHARGE || formType == FORM_TYPE_TIP) {
            // User must enter a comment for these two form types
            if (commentTextInputLayout.getEditText().getText().toString().isEmpty()) {
                // Error with comment, show error
                if (formType == FORM_TYPE_COULD_NOT_CHARGE) {
                    // User must enter a comment if they could not charge
                    commentTextInputLayout.setError(getString(R.string.error_could_not_charge_comment_required));
                } else {
                    commentTextInputLayout.setError(getString(R.string.error_comment_required));
                }
                // Form is invalid
                return false;
            } else {
                // No error
                commentTextInputLayout.setError("");
            }
        }
        // Form is valid
        return true;
    }
}
