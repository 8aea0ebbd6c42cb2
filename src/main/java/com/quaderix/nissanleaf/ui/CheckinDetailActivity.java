/*
 * Shows one check-in or review in a toolbar screen, taking the review and the location name from
 * the starting intent, and lets the user flag that review. The activity sets the toolbar title,
 * then hosts a nested fragment built from the review extra. The fragment fills in user name,
 * relative date, result icon and comment, then sends a flag request through the shared data
 * source. A spinner and the flag button take turns while that request runs.
 */
package com.quaderix.nissanleaf.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.data.ServiceCallback;
import com.quaderix.nissanleaf.model.PSUser;
import com.quaderix.nissanleaf.model.Review;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * CheckinDetailActivity shows information about a check in or
 * review of a location and lets the user flag the review.
 */
public class CheckinDetailActivity extends AppCompatActivity {
    public static final String EXTRA_REVIEW = "review";
    public static final String EXTRA_LOCATION_NAME = "location_name";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity uses it, so that layout inflation in this
        // screen goes through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity_basic_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Clear defined title and set custom one below
        toolbar.setTitle("");
        // Set custom title
        TextView toolbarTitle = toolbar.findViewById(R.id.title);
        // A missing extra gives null, which the TextView shows as empty text.
        toolbarTitle.setText(getIntent().getStringExtra(EXTRA_LOCATION_NAME));

        setSupportActionBar(toolbar);
        // Safe to dereference here because setSupportActionBar has just installed the toolbar as
        // the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the existing fragment with its saved
        // arguments, so a new one is only built and added on first creation.
        if (savedInstanceState == null) {
            CheckinDetailFragment fragment = CheckinDetailFragment.newInstance(getIntent().getParcelableExtra(EXTRA_REVIEW));
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow act like the back button; the method then returns whatever
        // the superclass reports.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onPause() {
        // Paired with activateApp in onResume, so each span while the screen is in the foreground
        // is reported.
        super.onPause();

        // Inform Facebook that the activity is no longer in use
        AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Inform Facebook that the activity is being used
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    /**
     * Static, so the system can recreate the fragment on its own without an enclosing activity
     * instance.
     */
    public static class CheckinDetailFragment extends Fragment {
        /**
         * Read from the arguments in onCreate; onViewCreated expects it to be set.
         */
        private Review review;
        /**
         * Shared between the click handler and the request callbacks, which toggle its visibility.
         */
        private View flagButton;
        private ProgressBar progressSpinner;

        public static CheckinDetailFragment newInstance(Review review) {
            CheckinDetailFragment fragment = new CheckinDetailFragment();
            Bundle arguments = new Bundle();
            // Uses the same key as the activity extra; arguments persist across recreation, so the
            // review comes back after a configuration change.
            arguments.putParcelable(EXTRA_REVIEW, review);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Sets the analytics screen name; the fragment is attached at this point, so
            // requireActivity returns the host.
            NissanApp.firebaseAnalytics.setCurrentScreen(requireActivity(), "ReviewDetail", null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            review = getArguments().getParcelable(EXTRA_REVIEW);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_checkin_detail, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            PSUser user = review.getUser();

            TextView userName = view.findViewById(R.id.user_name);
            ImageView resultIcon = view.findViewById(R.id.checkin_result_icon);
            TextView checkinDate = view.findViewById(R.id.checkin_date);
            View commentContainer = view.findViewById(R.id.comment_container);
            TextView checkinText = view.findViewById(R.id.checkin_text);

            // Relative date
            checkinDate.setText(DateUtils.getRelativeTimeSpanString(review.getCreatedAt().getTime()));

            // Set the user's name if available
            if (user != null) {
                // A blank or whitespace-only first name, such as "  ", falls through to the
                // anonymous name.
                if (user.getFirstName() != null && !user.getFirstName().trim().isEmpty()) {
                    userName.setText(user.getFirstName());
                } else {
                    // User has no first name
                    userName.setText(getString(R.string.anonymous_user_name));
                }
            } else {
                // No user set
                userName.setText(getString(R.string.anonymous_user_name));
            }

            // A rating of 1 shows the positive icon and -1 the negative one; every other value,
            // including 0, shows the tip icon.
            if (review.getRating() == 1) {
                resultIcon.setImageResource(R.drawable.ic_checkin_positive_48px);
            } else if (review.getRating() == -1) {
                resultIcon.setImageResource(R.drawable.ic_checkin_neg_48px);
            } else {
                // Review is a tip
                resultIcon.setImageResource(R.drawable.ic_checkin_tip_48px);
            }

            // Comments
            if (review.getComment() != null && !review.getComment().trim().isEmpty()) {
                // The comment is shown trimmed; one made only of spaces hides the whole container
                // instead.
                checkinText.setText(review.getComment().trim());
            } else {
                // No comment, hide the container
                commentContainer.setVisibility(View.GONE);
            }

            progressSpinner = view.findViewById(R.id.progress_spinner);
            // Hidden until a flag request is in progress.
            progressSpinner.setVisibility(View.GONE);

            flagButton = view.findViewById(R.id.flag);
            flagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the button with the spinner, so the review cannot be flagged a
                    // second time while the request is pending.
                    progressSpinner.setVisibility(View.VISIBLE);
                    flagButton.setVisibility(View.GONE);
                    // The call returns at once; the result arrives later through one of the
                    // callback methods.
                    NissanApp.plugShareDataSource.flagReview(review.getId(), new ServiceCallback<Void>() {
                        @Override
                        public void onFailure(String errorMessage) {
                            // The reply can arrive after the user has left the screen, when the
                            // toast has no activity to use.
                            if (!isAdded()) {
                                return;
                            }
                            Toast.makeText(getActivity(),
                                           R.string.general_error_network_request,
                                           Toast.LENGTH_SHORT).show();
                            // On failure the button comes back so the user can try again.
                            progressSpinner.setVisibility(View.GONE);
                            flagButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(Void aVoid) {
                            // Same guard as in onFailure: when the fragment is detached there is
                            // no activity for the toast.
                            if (!isAdded()) {
                                return;
                            }
                            Toast.makeText(getActivity(),
                                           R.string.flag_success,
                                           Toast.LENGTH_SHORT).show();
                            // Only the spinner is hidden; the flag button stays gone, so this
                            // screen offers no second flag after success.
                            progressSpinner.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }
}
