/*
 * Shows a list of check-in reviews for one location, taking the location name and a Parcelable
 * array of reviews from the launching Intent. The activity hands both to a nested fragment through
 * its arguments Bundle. The fragment inflates a RecyclerView in onCreateView, then attaches an
 * adapter in onActivityCreated, which must run afterwards. Tapping a row opens
 * CheckinDetailActivity with that review and the location name. App event logging is switched on
 * in onResume and off in onPause.
 */
package com.quaderix.nissanleaf.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.model.PSUser;
import com.quaderix.nissanleaf.model.Review;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AllCheckinsActivity extends AppCompatActivity {
    public static final String EXTRA_LOCATION_NAME = "location_name";
    public static final String EXTRA_CHECKINS_ARRAY = "checkins";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump step into view inflation for the whole activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Static so the framework can recreate it with no arguments. Its data comes only from the
     * arguments Bundle.
     */
    public static class AllCheckinsFragment extends Fragment {
        private RecyclerView recyclerView;
        private String locationName;

        /**
         * Non-static so it can call the fragment's getString, getActivity and
         * startCheckinDetailActivity.
         */
        private class CheckinsAdapter extends RecyclerView.Adapter<CheckinsAdapter.ViewHolder> {
            public class ViewHolder extends RecyclerView.ViewHolder {
                ImageView checkinIcon;
                TextView userName;
                TextView timestamp;
                TextView comment;

                /**
                 * Views are looked up once per holder and reused each time the holder is rebound.
                 */
                public ViewHolder(View itemView) {
                    super(itemView);
                    checkinIcon = itemView.findViewById(R.id.checkin_result_icon);
                    userName = itemView.findViewById(R.id.user_name);
                    timestamp = itemView.findViewById(R.id.checkin_date);
                    comment = itemView.findViewById(R.id.checkin_text);
                }
            }

            private Review[] reviews;

            public CheckinsAdapter(Review[] reviews) {
                this.reviews = reviews;
            }

            @Override
            public int getItemCount() {
                return reviews.length;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                // Declared final so the click listener created below can capture it.
                final Review review = reviews[position];

                // Formats the time relative to now. getCreatedAt must not be null.
                holder.timestamp.setText(DateUtils.getRelativeTimeSpanString(review.getCreatedAt().getTime()));

                PSUser user = review.getUser();
                // Uses the anonymous name when there is no user or the first name is null or only
                // whitespace.
                if (user != null) {
                    if (user.getFirstName() == null || user.getFirstName().trim().isEmpty())
                        holder.userName.setText(getString(R.string.anonymous_user_name));
                    else
                        holder.userName.setText(user.getFirstName());
                } else
                    holder.userName.setText(getString(R.string.anonymous_user_name));

                // A rating of 1 shows the positive icon and -1 the negative icon. Any other value
                // shows the tip icon.
                if (review.getRating() == 1)
                    holder.checkinIcon.setImageResource(R.drawable.ic_checkin_positive_48px);
                else if (review.getRating() == -1)
                    holder.checkinIcon.setImageResource(R.drawable.ic_checkin_neg_48px);
                else
                    holder.checkinIcon.setImageResource(R.drawable.ic_checkin_tip_48px);

                // Holders are recycled, so visibility is set in both branches. Otherwise a row
                // could keep the hidden or shown state of an earlier row.
                if (review.getComment() == null || review.getComment().trim().isEmpty())
                    holder.comment.setVisibility(View.GONE);
                else {
                    holder.comment.setText(review.getComment().trim());
                    holder.comment.setVisibility(View.VISIBLE);
                }

                // The listener is replaced on each bind so it always refers to the review of the
                // current row.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCheckinDetailActivity(review);
                    }
                });
            }

            @Override
            public CheckinsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The parent is passed only for layout parameters. attachToRoot is false because
                // RecyclerView adds the view itself.
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.checkin_summary, parent, false);
                ViewHolder vh = new ViewHolder(v);
                return vh;
            }
        }

        /**
         * The arguments Bundle survives fragment recreation, which plain fields set here would
         * not.
         */
        public static AllCheckinsFragment newInstance(Review[] reviews, String locationName) {
            AllCheckinsFragment fragment = new AllCheckinsFragment();

            Bundle extras = new Bundle();
            extras.putParcelableArray(EXTRA_CHECKINS_ARRAY, reviews);
            extras.putString(EXTRA_LOCATION_NAME, locationName);
            fragment.setArguments(extras);
            return fragment;
        }

        /**
         * locationName is set in onActivityCreated, which runs before any row can be tapped.
         */
        private void startCheckinDetailActivity(Review review) {
            Intent intent = new Intent(getActivity(), CheckinDetailActivity.class);
            intent.putExtra(CheckinDetailActivity.EXTRA_LOCATION_NAME, locationName);
            intent.putExtra(CheckinDetailActivity.EXTRA_REVIEW, review);
            startActivity(intent);
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Each element is cast one by one, so this works whatever the runtime type of the
            // returned array is. With no array, the list stays without an adapter.
            Parcelable[] parcelables = getArguments().getParcelableArray(EXTRA_CHECKINS_ARRAY);
            if (parcelables != null) {
                Review[] reviews = new Review[parcelables.length];
                for (int i = 0; i < parcelables.length; i++)
                    reviews[i] = (Review) parcelables[i];

                // recyclerView was assigned in onCreateView, which runs before this method.
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(new CheckinsAdapter(reviews));
            }
            locationName = getArguments().getString(EXTRA_LOCATION_NAME);

            NissanApp.firebaseAnalytics.setCurrentScreen(requireActivity(), "Reviews", null);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The layout's root must itself be a RecyclerView, or this cast fails.
            recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_all_checkins, container, false);
            return recyclerView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity_basic_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The default title is blanked so that only the custom title view inside the toolbar shows
        // text.
        toolbar.setTitle("");

        TextView titleView = toolbar.findViewById(R.id.title);
        titleView.setText(R.string.activity_all_checkins_title);

        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed, so the call is non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on first creation. On recreation the fragment manager restores the fragment,
        // so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            String locationName = getIntent().getStringExtra(EXTRA_LOCATION_NAME);
            Parcelable[] parcelables = getIntent().getParcelableArrayExtra(EXTRA_CHECKINS_ARRAY);
            if (parcelables != null) {
                Review[] reviews = new Review[parcelables.length];
                for (int i = 0; i < parcelables.length; i++)
                    reviews[i] = (Review) parcelables[i];

                AllCheckinsFragment checkinsFragment = AllCheckinsFragment.newInstance(reviews, locationName);
                // replace swaps out whatever fragment is in the content container.
                getSupportFragmentManager().beginTransaction().replace(R.id.content, checkinsFragment).commit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with activateApp in onResume, so logging stays active only while the activity is
        // in the foreground.
        AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply finishes, which returns to whichever screen launched this one.
        finish();
        return true;
    }
}
