/*
 * Shows a pull-to-refresh list of charging activity near the device's location, read from the
 * PlugShare data source in pages, with a header of local market counts looked up from the device's
 * postal code. onResume either loads the first page or waits for MainActivity to report a
 * location, and onLocationFound then starts the load. Scrolling to the last row asks for the next
 * page, which continues from the time of the last loaded item, until a short page ends paging. The
 * fragment is retained, so the loaded rows, the stats and the flags outlive view recreation and
 * are rebuilt into fresh views in onCreateView.
 */
package com.quaderix.nissanleaf.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.data.PlugShareDataSource;
import com.quaderix.nissanleaf.data.ServiceCallback;
import com.quaderix.nissanleaf.model.NissanMarketStat;
import com.quaderix.nissanleaf.model.PSActivity;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class LocalUpdatesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MainActivity.LocationListener, AbsListView.OnScrollListener {

    private static final String TAG = LocalUpdatesFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ActivityListAdapter adapter;
    /**
     * Backs the adapter and is the paging cursor; it keeps its contents across view recreation
     * because the instance is retained.
     */
    private ArrayList<PSActivity> activityItems = new ArrayList<>();
    /**
     * Set by the stats callbacks and saved under the "stats" key; populateHeaderView reads it and
     * needs it non-null.
     */
    private NissanMarketStat marketStats;

    private PlugShareDataSource plugShareDataSource;

    private View headerView;
    private LinearLayout loadingFooterView;
    private View statsContainer;
    private View findLocationView;

    private static final int LOCAL_SEARCH_RADIUS = 20;
    /**
     * Page size; a reply smaller than this also marks the end of the results.
     */
    private static final int SEARCH_COUNT = 20;

    private Location currentLocation;

    /**
     * Cleared once a page comes back short, and set again whenever the first page reloads.
     */
    private boolean shouldPaginate = true;
    /**
     * Stops repeated scroll events from sending a second page request while one is pending.
     */
    private boolean isLoadingRequest;
    /**
     * Set when the list is empty and no location is known yet; it lets onLocationFound start the
     * first load.
     */
    private boolean isWaitingForLocation;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        NissanApp.firebaseAnalytics.setCurrentScreen(requireActivity(), "Activity", null);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be MainActivity.
        super.onAttach(activity);
        ((MainActivity) getActivity()).onSectionAttached(MainActivity.SECTION_LOCAL_UPDATES);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the fields alive across configuration changes; onResume then finds items already
        // loaded and skips the reload.
        setRetainInstance(true);

        plugShareDataSource = NissanApp.plugShareDataSource;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_local_updates, container, false);

        swipeRefreshLayout = rootView.findViewById(R.id.list_view_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        swipeRefreshLayout.setOnRefreshListener(this);

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        // Pushes the refresh spinner below the action bar, whose height comes from the theme
        // attribute.
        swipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typedValue.resourceId));

        adapter = new ActivityListAdapter();

        listView = rootView.findViewById(R.id.list_view);

        headerView = getActivity().getLayoutInflater().inflate(R.layout.local_updates_list_header, listView, false);
        statsContainer = headerView.findViewById(R.id.stats_container);

        // The header is not selectable and takes list position 0, which shifts every item position
        // by one.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(adapter);
        listView.setOnScrollListener(this);

        // Only the stats come back from the bundle; the rows come back through the retained fields
        // instead.
        if (savedInstanceState != null) {
            NissanMarketStat nissanMarketStat = savedInstanceState.getParcelable("stats");
            if (nissanMarketStat != null) {
                this.marketStats = nissanMarketStat;
                populateHeaderView();
            }
        }

        findLocationView = rootView.findViewById(R.id.finding_location_view);

        // New views have no footer, so the loading spinner is put back if rows exist and more
        // pages may follow.
        if (shouldPaginate && !activityItems.isEmpty()) {
            loadingFooterView = makeFooterView();
            listView.addFooterView(loadingFooterView, null, false);
        }

        return rootView;
    }

    @Override
    public void onLocationFound(Location location) {
        currentLocation = location;

        // Loads only if onResume found nothing to show for lack of a location; later fixes just
        // update the location used for paging.
        if (isWaitingForLocation)
            loadInitialPage();
    }

    @Override
    public void onLocationUpdate(Location location) {

    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).removeLocationListener(this);
    }

    @Override
    public void onRefresh() {
        activityItems.clear();
        adapter.notifyDataSetChanged();
        // With the footer gone, the first-page success sees a footer count of zero and adds a
        // fresh one.
        listView.removeFooterView(loadingFooterView);
        loadInitialPage();
    }

    @Override
    public void onResume() {
        super.onResume();

        currentLocation = ((MainActivity) getActivity()).getLastLocation();
        ((MainActivity) getActivity()).addLocationListener(this);

        // With rows already loaded, neither branch runs and the list is shown as it was.
        if (currentLocation != null && activityItems.isEmpty()) {
            swipeRefreshLayout.setRefreshing(true);
            loadInitialPage();
        } else if (activityItems.isEmpty()) {
            swipeRefreshLayout.setRefreshing(true);
            isWaitingForLocation = true;
            findLocationView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (marketStats != null)
            outState.putParcelable("stats", marketStats);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // List positions count the header, so item i sits at position i+1; with 20 items the last
        // one is at position 20, and 20 > 19 asks for the next page, while position 19 does not.
        if (view.getLastVisiblePosition() > activityItems.size() - 1)
            loadNextPage();
    }

    /**
     * Needs currentLocation to be set; callers reach it only after a location is known.
     */
    private void loadInitialPage() {
        findLocationView.setVisibility(View.GONE);
        // Hidden but still laid out, so the list keeps its size for the reveal on success.
        listView.setVisibility(View.INVISIBLE);
        plugShareDataSource.getNearbyActivities(SEARCH_COUNT,
                LOCAL_SEARCH_RADIUS,
                currentLocation.getLatitude(),
                currentLocation.getLongitude(),
                null,
                new ServiceCallback<List<PSActivity>>() {
            @Override
            public void onFailure(String error) {
                swipeRefreshLayout.setRefreshing(false);
                shouldPaginate = true;
                isWaitingForLocation = false;
                // The list was hidden for the reveal; it comes back, empty, for another pull.
                listView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(List<PSActivity> object) {
                // The user may have gone back to the map before the reply; the footer and the
                // reveal need an attached screen.
                if (!isAdded()) {
                    return;
                }
                // The first page replaces the rows, so a refresh never appends onto old ones.
                activityItems.clear();
                activityItems.addAll(object);
                if (listView.getFooterViewsCount() == 0) {
                    loadingFooterView = makeFooterView();
                    listView.addFooterView(loadingFooterView, null, false);
                }
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                shouldPaginate = true;
                isWaitingForLocation = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The reveal grows from the centre of the list to its larger side; on a 1080
                    // by 1920 list the final radius is 1920.
                    int cx = (listView.getLeft() + listView.getRight()) / 2;
                    int cy = (listView.getTop() + listView.getBottom()) / 2;

                    int finalRadius = Math.max(listView.getWidth(), listView.getHeight());

                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(listView, cx, cy, 0, finalRadius);

                    listView.setVisibility(View.VISIBLE);
                    anim.start();
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Runs beside the activity request, so the header and the rows can arrive in either order.
        loadMarketStats();
    }

    private void loadMarketStats() {
        // The header stays hidden until populateHeaderView shows new stats; on every failure path
        // it stays hidden.
        statsContainer.setVisibility(View.GONE);
        Geocoder geocoder = new Geocoder(getActivity());

        // The lookup can wait on the network, so it runs off the main thread. The stats reply
        // still comes back on the main thread.
        new Thread(() -> {
            try {
                // Asks for one address and uses only its postal code.
                List<Address> addresses = geocoder.getFromLocation(
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude(),
                        1
                );

                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    if (address.getPostalCode() != null) {
                        plugShareDataSource.getNissanMarketStats(address.getPostalCode(), new ServiceCallback<NissanMarketStat>() {
                            @Override
                            public void onFailure(String error) {
                                marketStats = null;
                            }

                            @Override
                            public void onSuccess(NissanMarketStat object) {
                                marketStats = object;
                                populateHeaderView();
                            }
                        });
                    } else {
                        Log.d(TAG, "No zip code " + address.toString());
                        marketStats = null;
                    }
                } else {
                    Log.d(TAG, "No gecoder result");
                    marketStats = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                NissanApp.firebaseCrashlytics.log("E/" + TAG + ": Geocode failed" + "\n" + e.toString());
                marketStats = null;
            }
        }).start();
    }

    /**
     * Shared by every next-page request, since isLoadingRequest allows only one at a time.
     */
    private ServiceCallback<List<PSActivity>> pagedRequestListener = new ServiceCallback<List<PSActivity>>() {
        @Override
        public void onFailure(String error) {
            isLoadingRequest = false;
        }

        @Override
        public void onSuccess(List<PSActivity> object) {
            activityItems.addAll(object);
            adapter.notifyDataSetChanged();
            // For example, 13 rows against a page size of 20 ends paging and drops the spinner; a
            // last page of exactly 20 is followed by one more request that returns fewer.
            if (object.size() < SEARCH_COUNT) {
                shouldPaginate = false;
                listView.removeFooterView(loadingFooterView);
            }
            isLoadingRequest = false;
        }
    };

    private void loadNextPage() {
        // Paging continues from the last loaded item, so nothing to do without one
        if (isLoadingRequest || !shouldPaginate || activityItems.isEmpty())
            return;

        isLoadingRequest = true;

        // The last item's time is the cursor for the next page.
        PSActivity lastActivity = activityItems.get(activityItems.size() - 1);

        plugShareDataSource.getNearbyActivities(SEARCH_COUNT,
                LOCAL_SEARCH_RADIUS,
                currentLocation.getLatitude(),
                currentLocation.getLongitude(),
                lastActivity.getHappenedAt(),
                pagedRequestListener
        );
    }

    private class ActivityListAdapter extends BaseAdapter implements ListView.OnItemClickListener {

        @Override
        public int getCount() {
            return activityItems.size();
        }

        @Override
        public Object getItem(int position) {
            return activityItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then recycled, with their child views cached in the tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.psactivity_list_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            PSActivity act = activityItems.get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();

            holder.icon.setImageResource(act.getLocation().getIconResId(getActivity()));
            holder.date.setText(DateUtils.getRelativeTimeSpanString(act.getHappenedAt().getTime()));
            holder.locationName.setText(act.getLocation().getName());
            holder.locationAddress.setText(act.getLocation().getAddress());
            // An NCTC location shows only the NCTC badge even if it is also EZ-Charge.
            if (act.getLocation().isNissanNctc()) {
                holder.imageView.setImageResource(R.drawable.nctc_logo_48dp);
                holder.imageView.setVisibility(View.VISIBLE);
            } else if (act.getLocation().isEZCharge()) {
                holder.imageView.setImageResource(R.drawable.ez_charge_logo_48dp);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                // Recycled rows may still show an old badge, so it is reset here; INVISIBLE keeps
                // the badge's space so the text lines up across rows.
                holder.imageView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position includes the single list header
            PSActivity activity = activityItems.get(position - 1);
            Intent intent = new Intent(getActivity(), PublicLocationActivity.class);
            intent.putExtra(PublicLocationActivity.EXTRA_LOCATION, activity.getLocation());
            startActivity(intent);
        }

        private class ViewHolder {
            ImageView icon;
            TextView date;
            TextView locationName;
            TextView locationAddress;
            ImageView imageView;

            public ViewHolder(View view) {
                icon = view.findViewById(R.id.icon);
                date = view.findViewById(R.id.date);
                locationName = view.findViewById(R.id.location_name);
                locationAddress = view.findViewById(R.id.location_address);
                imageView = view.findViewById(R.id.imageview);
            }
        }
    }

    /**
     * Built in code as a centred, indeterminate spinner; ListView rows take
     * AbsListView.LayoutParams.
     */
    private LinearLayout makeFooterView() {
        LinearLayout footer = new LinearLayout(getActivity());
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        int padding = getResources().getDimensionPixelSize(R.dimen.keyline_1);
        progressBar.setPadding(padding, padding, padding, padding);

        footer.addView(progressBar);

        return footer;
    }

    /**
     * Reads marketStats, so callers must have set it; it runs after a bundle restore and after a
     * stats success.
     */
    private void populateHeaderView() {
        TextView marketNameTextView = headerView.findViewById(R.id.market_name);
        TableRow nctcRow = headerView.findViewById(R.id.nctc_row);
        TextView nctcCountTextView = headerView.findViewById(R.id.nctc_count);
        TextView ezChargeCountTextView = headerView.findViewById(R.id.ez_charge_count);
        TextView chademoCountTextView = headerView.findViewById(R.id.fast_charge_count);
        TextView totalCountTextView = headerView.findViewById(R.id.total_count);

        if (marketStats.getMarketName() == null)
            marketNameTextView.setVisibility(View.GONE);
        else {
            marketNameTextView.setText(marketStats.getMarketName());
            marketNameTextView.setVisibility(View.VISIBLE);
        }

        // The NCTC row is hidden when the count is zero, while the other counts always show, zero
        // included.
        if (marketStats.getNctcLocationCount() == 0) {
            nctcRow.setVisibility(View.GONE);
        } else {
            // Formats for the default locale, so 1234 shows as "1,234" in a US locale.
            nctcCountTextView.setText(NumberFormat.getInstance().format(marketStats.getNctcLocationCount()));
            nctcRow.setVisibility(View.VISIBLE);
        }

        ezChargeCountTextView.setText(NumberFormat.getInstance().format(marketStats.getEzchargeLocationCount()));
        chademoCountTextView.setText(NumberFormat.getInstance().format(marketStats.getChademoLocationCount()));
        totalCountTextView.setText(NumberFormat.getInstance().format(marketStats.getTotalLocationCount()));

        statsContainer.setVisibility(View.VISIBLE);
    }

}
