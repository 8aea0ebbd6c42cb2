/*
 * Shows the charging stations passed in by the launching intent as a list sorted by availability,
 * with drill-down into network details and hourly availability. The activity copies the intent's
 * parcelable array into a Station array and hands it to AllStationsFragment through fragment
 * arguments. The fragment re-reads that array in onActivityCreated, flags whether any station has
 * a promo with id 1, sorts the array and binds it to a RecyclerView through StationsAdapter.
 * Tapping a card's network row calls back into the activity, which puts a network info fragment on
 * the back stack. Tapping the availability row opens StationAvailabilityDialogFragment, which
 * fetches usage for that station id on each start and fills its rows when the reply arrives.
 */
package com.quaderix.nissanleaf.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.quaderix.nissanleaf.NissanApp;
import com.quaderix.nissanleaf.R;
import com.quaderix.nissanleaf.data.ServiceCallback;
import com.quaderix.nissanleaf.model.Outlet;
import com.quaderix.nissanleaf.model.PSNetwork;
import com.quaderix.nissanleaf.model.PSPromo;
import com.quaderix.nissanleaf.model.Station;
import com.quaderix.nissanleaf.model.StationUsage;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class AllStationsActivity extends AppCompatActivity
{
    /**
     * Key used both for the intent extra the activity reads and for the fragment's argument
     * bundle, so the same array travels under one name in both places.
     */
    public static final String EXTRA_STATIONS_ARRAY = "stations_array";

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context sends layout inflation that uses this activity's context
        // through ViewPump's interceptors, including inflation done by the fragments and dialogs
        // below.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void networkInfoClicked(PSNetwork network)
    {
        NetworkInfoFragment networkInfoFragment = NetworkInfoFragment.newInstance(network);
        // Replacing R.id.content hides the station list. The back-stack entry, named after the
        // network, lets Back or the toolbar's up arrow pop the info fragment and return to the
        // list with its state.
        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.content, networkInfoFragment)
                                   .addToBackStack(network.getName())
                                   .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                   .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity_basic_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The built-in title is blanked so that only the custom title view inside the toolbar
        // shows the heading.
        toolbar.setTitle("");

        TextView toolbarTitle = toolbar.findViewById(R.id.title);
        toolbarTitle.setText(R.string.heading_stations);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the existing fragment with its state, so the
        // list is built from the intent only on a first start.
        if (savedInstanceState == null)
        {
            // The extra comes back as Parcelable[], and that array cannot be cast to Station[] as
            // a whole, so each element is cast into a new Station array. If the extra is missing,
            // no fragment is added and the content area stays empty.
            Parcelable[] extra = getIntent().getParcelableArrayExtra(EXTRA_STATIONS_ARRAY);
            if (extra != null)
            {
                Station[] stations = new Station[extra.length];
                for (int i = 0; i < extra.length; i++)
                {
                    stations[i] = (Station)extra[i];
                }

                AllStationsFragment allStationsFragment = AllStationsFragment.newInstance(stations);
                getSupportFragmentManager().beginTransaction()
                                           .replace(R.id.content, allStationsFragment)
                                           .commit();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Paired with activateApp in onResume, so the app-events logger sees when this screen
        // leaves the foreground. The app id is read from string resources.
        AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The toolbar's up arrow acts as Back. It pops a network info fragment if one is on the
        // back stack and otherwise finishes the activity. Returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    /**
     * Lists the stations as cards. The order of the lifecycle steps matters: views are found in
     * onCreateView, data is read and sorted in onActivityCreated, which runs after it, and the
     * disclaimer visibility is set in onStart, once the promo flag is known.
     */
    public static class AllStationsFragment extends Fragment
    {
        private RecyclerView recyclerView;
        private Station[] stations;
        private GoogleApiClient googleApiClient;
        private Button nctcDisclaimer;
        /**
         * Set in onActivityCreated when any station has a promo whose id is 1. When it stays
         * false, onStart hides the disclaimer button.
         */
        private boolean hasNCTCStation;

        /**
         * The stations go into the argument bundle so that they come back when the fragment is
         * recreated from saved state.
         */
        public static AllStationsFragment newInstance(Station[] stations)
        {
            AllStationsFragment fragment = new AllStationsFragment();

            Bundle arguments = new Bundle();
            arguments.putParcelableArray(EXTRA_STATIONS_ARRAY, stations);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // Built here, connected in onStart and disconnected in onStop, so the client is
            // connected only while the fragment is started. The callbacks field is already set at
            // this point, because field initializers run when the fragment object is constructed.
            googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API)
                                                                        .addConnectionCallbacks(googleApiConnectionCallbacks)
                                                                        .build();

            // This is the same element-by-element copy the activity does, because the bundle also
            // returns Parcelable[].
            Parcelable[] extra = getArguments().getParcelableArray(EXTRA_STATIONS_ARRAY);
            if (extra != null)
            {
                stations = new Station[extra.length];
                for (int i = 0; i < extra.length; i++)
                {
                    stations[i] = (Station)extra[i];

                    // getPromos may return null, so it is checked before the loop. The flag is
                    // only ever set to true here and never cleared.
                    if (stations[i].getPromos() != null)
                    {
                        for (PSPromo promo : stations[i].getPromos())
                        {
                            if (promo.getId() == 1)
                            {
                                hasNCTCStation = true;
                            }
                        }
                    }
                }

                // Arrays.sort on objects is stable, so stations with the same availability rank
                // keep the order they arrived in. Example: [offline A, yes B, unknown C, yes D]
                // ranks as 4,1,3,1 and sorts to B, D, C, A.
                Arrays.sort(stations, new Comparator<Station>()
                {
                    @Override
                    public int compare(Station lhs, Station rhs)
                    {
                        int lhsAvailability = convertAvailability(lhs.getAvailable());
                        int rhsAvailability = convertAvailability(rhs.getAvailable());

                        if (lhsAvailability > rhsAvailability) return 1;
                        else if (lhsAvailability < rhsAvailability) return -1;
                        else return 0;
                    }

                    // Maps each availability code to a sort rank. Available comes first, then
                    // busy, then unknown, then offline, and any other code goes last with 9000.
                    private int convertAvailability(int availability)
                    {
                        switch (availability)
                        {
                            case Station.AVAILABLE_YES:
                                return 1;
                            case Station.AVAILABLE_NO:
                                return 2;
                            case Station.AVAILABLE_UNKNOWN: // cannot get availability
                                return 3;
                            case Station.AVAILABLE_OFFLINE: // offline
                                return 4;
                            default:
                                return 9000;
                        }
                    }
                });
            }

            // recyclerView was found in onCreateView, which runs before onActivityCreated, so it
            // is already set here.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(new StationsAdapter(stations));

            // Reports the screen name to analytics each time the fragment's activity is created.
            // requireActivity throws if the fragment is not attached.
            NissanApp.firebaseAnalytics.setCurrentScreen(requireActivity(), "Stations", null);
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_all_stations, container, false);

            recyclerView = rootView.findViewById(R.id.recycler_view);

            nctcDisclaimer = rootView.findViewById(R.id.nctc_disclaimer);
            nctcDisclaimer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The disclaimer dialog is shown on the activity's fragment manager, with no
                    // tag.
                    new DisclaimerDialogFragment().show(getActivity().getSupportFragmentManager(), null);
                }
            });

            return rootView;
        }

        @Override
        public void onStart()
        {
            super.onStart();
            googleApiClient.connect();

            // hasNCTCStation is settled by now, since onActivityCreated runs before onStart. The
            // button is only ever hidden here, never shown, so its visible state comes from the
            // layout.
            if (!hasNCTCStation)
            {
                nctcDisclaimer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onStop()
        {
            // The client is disconnected before super.onStop, mirroring the connect call made
            // after super.onStart.
            googleApiClient.disconnect();
            super.onStop();
        }

        private GoogleApiClient.ConnectionCallbacks googleApiConnectionCallbacks =
                new GoogleApiClient.ConnectionCallbacks()
                {
                    @Override
                    public void onConnected(Bundle bundle)
                    {
                    }

                    @Override
                    public void onConnectionSuspended(int i)
                    {
                    }
                };

        /**
         * Binds one card per station. The array is the fragment's sorted array, so its order is
         * the display order.
         */
        private class StationsAdapter extends RecyclerView.Adapter<StationsAdapter.StationCardViewHolder>
        {
            private Station[] stations;

            public StationsAdapter(Station[] stations)
            {
                this.stations = stations;
            }

            @Override
            public int getItemCount()
            {
                return stations.length;
            }

            @Override
            public void onBindViewHolder(StationCardViewHolder holder, int position)
            {
                // Card views are recycled, so the steps below set both content and visibility.
                // Otherwise a card could keep what an earlier station left on the holder.
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                final Station station = stations[position];

                // Unknown availability hides the whole availability row, and with it the tap
                // target that opens the hourly dialog.
                if (station.getAvailable() == Station.AVAILABLE_UNKNOWN)
                {
                    // no availability
                    holder.availabilityContainer.setVisibility(View.GONE);
                }
                else
                {
                    if (station.getAvailable() == Station.AVAILABLE_YES)
                    {
                        // available
                        holder.availabilityIndicator.setImageResource(R.drawable.availability_indicator_available);
                        holder.availabilityText.setText(R.string.availability_available);
                    }
                    else if (station.getAvailable() == Station.AVAILABLE_NO)
                    {
                        // busy
                        holder.availabilityIndicator.setImageResource(R.drawable.availability_indicator_busy);
                        holder.availabilityText.setText(R.string.availability_unavailable);
                    }
                    else if (station.getAvailable() == Station.AVAILABLE_OFFLINE)
                    {
                        // offline
                        holder.availabilityIndicator.setImageResource(R.drawable.availability_indicator_offline);
                        holder.availabilityText.setText(R.string.availability_offline);
                    }

                    holder.availabilityContainer.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The dialog gets only the station id and fetches the usage itself. It
                            // is shown on the parent fragment manager, which is the one holding
                            // this fragment.
                            StationAvailabilityDialogFragment.newInstance(station.getId())
                                                             .show(getParentFragmentManager(), null);
                        }
                    });

                    holder.availabilityContainer.setVisibility(View.VISIBLE);
                }

                // A null or empty name hides the name view rather than leaving a blank line on the
                // card.
                if (station.getName() == null || station.getName().isEmpty())
                {
                    holder.name.setVisibility(View.GONE);
                }
                else
                {
                    holder.name.setText(station.getName());
                    holder.name.setVisibility(View.VISIBLE);
                }

                if (station.getNetwork() == null)
                {
                    holder.networkText.setText(R.string.no_network);
                    // Clearing the listener stops a recycled card from opening the network of the
                    // station it showed before.
                    holder.networkContainer.setOnClickListener(null);
                }
                else
                {
                    holder.networkText.setText(station.getNetwork().getName());
                    holder.networkContainer.setVisibility(View.VISIBLE);
                    // The listener casts the host to AllStationsActivity, so this fragment has to
                    // live inside that activity.
                    holder.networkContainer.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            ((AllStationsActivity) getActivity()).networkInfoClicked(station.getNetwork());
                        }
                    });
                }

                // The first check wins when both flags are true. With neither flag set, the logo
                // is cleared so that a recycled card shows no logo.
                if (station.isNissanNCTC())
                {
                    holder.promoLogo.setImageResource(R.drawable.nctc_logo_48dp);
                }
                else if (station.isEzCharge())
                {
                    holder.promoLogo.setImageResource(R.drawable.ez_charge_logo_48dp);
                }
                else
                {
                    holder.promoLogo.setImageDrawable(null);
                }

                if (station.getCostDescription() == null || station.getCostDescription().isEmpty())
                {
                    holder.costDescription.setVisibility(View.GONE);
                }
                else
                {
                    holder.costDescription.setText(station.getCostDescription());
                    holder.costDescription.setVisibility(View.VISIBLE);
                }

                // Rows from the station bound before are removed first, and then one row is
                // inflated per outlet. getOutlets is iterated directly, so it must not be null. A
                // connector that is neither CONNECTOR_JPLUG nor CONNECTOR_CHADEMO keeps the
                // layout's default image.
                holder.outletsContainer.removeAllViews();
                for (Outlet outlet : station.getOutlets())
                {
                    // The row is inflated with no parent, so addView on the container gives it its
                    // layout params.
                    View outletRow = inflater.inflate(R.layout.station_outlet_item, null);

                    ImageView connectorImage = outletRow.findViewById(R.id.connector_image);
                    if (outlet.getConnector() == Outlet.CONNECTOR_JPLUG)
                    {
                        connectorImage.setImageResource(R.drawable.ic_connector_j1772);
                    }
                    else if (outlet.getConnector() == Outlet.CONNECTOR_CHADEMO)
                    {
                        connectorImage.setImageResource(R.drawable.ic_connector_chademo);
                    }

                    TextView connectorName = outletRow.findViewById(R.id.connector_name);
                    connectorName.setText(outlet.getDescriptor().getDescription());

                    holder.outletsContainer.addView(outletRow);
                }
            }

            @Override
            public StationCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // The card is inflated against the parent but not attached, because RecyclerView
                // attaches each holder's view itself.
                View v = inflater.inflate(R.layout.station_card_view, parent, false);

                return new StationCardViewHolder(v);
            }

            /**
             * Looks up the card's child views once per inflated card, so binding does not repeat
             * the findViewById calls.
             */
            public class StationCardViewHolder extends RecyclerView.ViewHolder
            {
                View availabilityContainer;
                ImageView availabilityIndicator;
                TextView availabilityText;
                View stationDescriptionContainer;
                TextView name;
                View networkContainer;
                TextView networkText;
                ImageView promoLogo;
                TextView costDescription;
                LinearLayout outletsContainer;

                public StationCardViewHolder(View view)
                {
                    super(view);
                    availabilityContainer = view.findViewById(R.id.availability_container);
                    availabilityIndicator = view.findViewById(R.id.availability_indicator);
                    availabilityText = view.findViewById(R.id.availability);
                    stationDescriptionContainer = view.findViewById(R.id.station_description_container);
                    name = view.findViewById(R.id.name);
                    networkContainer = view.findViewById(R.id.network_container);
                    networkText = view.findViewById(R.id.network_text);
                    promoLogo = view.findViewById(R.id.promo_logo);
                    costDescription = view.findViewById(R.id.cost_description);
                    outletsContainer = view.findViewById(R.id.outlets_container);
                }
            }
        }
    }

    /**
     * Shows hourly usage for one station. The view is built in onCreateDialog. Each onStart shows
     * the spinner, requests the usage and replaces the spinner with rows when the reply arrives.
     */
    public static class StationAvailabilityDialogFragment extends DialogFragment
    {
        private ProgressBar progressBar;
        private LinearLayout availabilityContainer;

        public static StationAvailabilityDialogFragment newInstance(int stationId)
        {
            StationAvailabilityDialogFragment fragment = new StationAvailabilityDialogFragment();

            Bundle args = new Bundle();
            // onStart reads the id back under the same key.
            args.putInt("station_id", stationId);
            fragment.setArguments(args);

            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Inflated with no parent because the AlertDialog supplies the container through
            // setView.
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_station_availability, null);

            progressBar = rootView.findViewById(R.id.progress_spinner);
            availabilityContainer = rootView.findViewById(R.id.availability_container);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setView(rootView)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                   {
                       @Override
                       public void onClick(DialogInterface dialogInterface, int i)
                       {
                           dialogInterface.dismiss();
                       }
                   });

            return builder.create();
        }

        @Override
        public void onStart()
        {
            super.onStart();

            // These are reset on every start, so a dialog that comes back to the foreground shows
            // the spinner until the new request answers.
            progressBar.setVisibility(View.VISIBLE);
            availabilityContainer.setVisibility(View.GONE);

            //noinspection Convert2Lambda
            NissanApp.plugShareDataSource.getStationUsage(getArguments().getInt("station_id"), new ServiceCallback<StationUsage[]>()
            {
                @Override
                public void onSuccess(StationUsage[] stationUsage)
                {
                    // The dialog can be dismissed before the reply arrives; it then has no
                    // activity for its rows and strings.
                    if (!isAdded())
                    {
                        return;
                    }

                    // Clearing first stops rows from an earlier reply from piling up when onStart
                    // has run more than once.
                    availabilityContainer.removeAllViews();

                    // The time is read once, so every row is compared against the same hour.
                    Calendar nowCalendar = Calendar.getInstance();

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    for (StationUsage usage : stationUsage)
                    {
                        View row = inflater.inflate(R.layout.dialog_station_availability_row, null);

                        TextView hours = row.findViewById(R.id.hours);
                        hours.setText(String.format("%s - %s", usage.getStartString(), usage.getEndString()));

                        TextView availability = row.findViewById(R.id.availability);
                        // The percentage is formatted into a string resource, so the surrounding
                        // text comes from the app's resources.
                        availability.setText(String.format(getString(R.string.availability_string_format),
                                                           usage.getAvailabilityPercentage()));

                        // Start hour is inclusive and end hour exclusive, so each clock hour
                        // matches at most one row when rows don't overlap. At 14:30 HOUR_OF_DAY is
                        // 14, so a 14–15 row is bold and a 13–14 row is not. An end of 0 is
                        // midnight, the end of the day.
                        if (nowCalendar.get(Calendar.HOUR_OF_DAY) >= usage.getStart() &&
                            nowCalendar.get(Calendar.HOUR_OF_DAY) < (usage.getEnd() == 0 ? 24 : usage.getEnd()))
                        {
                            // this is the current hour = bold text
                            hours.setTypeface(hours.getTypeface(), Typeface.BOLD);
                            // The availability text takes the hours view's typeface, which the
                            // line above has just made bold.
                            availability.setTypeface(hours.getTypeface(), Typeface.BOLD);
                        }

                        availabilityContainer.addView(row);
                    }

                    // The spinner is replaced by the list only after all the rows have been added.
                    progressBar.setVisibility(View.GONE);
                    availabilityContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(String error)
                {
                    if (!isAdded())
                    {
                        return;
                    }
                    // On failure the spinner stays up and the rows stay hidden. Only a short toast
                    // reports the network error.
                    Toast.makeText(getActivity(), R.string.general_error_network_request, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
