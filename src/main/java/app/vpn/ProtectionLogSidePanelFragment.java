/*
 * Drives the tablet side panel of the protection log. It inflates the layout, hosts a chart
 * fragment and a node-details fragment, and passes clicks from its buttons and both child
 * fragments on to the host context, which must implement the nested listener interface. The host
 * pushes data in through updateStatistics, setDateRange and showNodeDetails. updateStatistics
 * reads the manager's data cache, sets which buttons are enabled, feeds the chart its JSON and
 * decides whether the statistics block and the date range appear. The child fragments get their
 * listeners in onResume, after onViewCreated has created them, and a one-shot flag ties a click in
 * the details fragment to the next showNodeDetails call.
 */
package app.vpn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.telteno.clp.protlog.CLPNodeDetails;
import com.telteno.clp.protlog.CLPNodeType;
import com.telteno.clp.protlog.TrackingDataContainer;
import com.telteno.clp.protlog.TrackingDataStatisticsContainer;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class ProtectionLogSidePanelFragment extends Fragment {
    /**
     * Callbacks the host context must provide; onAttach casts the context to this type and throws
     * if it does not implement it.
     */
    public interface ProtectionLogSidePanelFragmentListener {
        void onNodeSelected(CLPNodeType type, String id);
        void onNodeNameSelected(String name);
        void onToggleClicked(Button button);
        void onChartItemSelected(TrackersFragment.TrackersListType type);
        void onClearClicked();
        void openTrackerSites();
        void openTrackingEvents();
        void openStatistics();
    }

    /**
     * The three icons are loaded once per view and given bounds there, so they can be reused by
     * setCompoundDrawables and setImageDrawable.
     */
    private Drawable safeIcon;
    private Drawable activeIcon;
    private Drawable unsafeIcon;
    private Button toggleButton;
    private Button eventsButton;
    private Button clearButton;
    private Button statisticsButton;
    private Button sitesButton;
    private ImageView statusIcon;
    TextView statusText;
    private TextView dateRangeText;
    private ViewGroup legendContainer;
    private ViewGroup statisticsContainer;
    private ViewGroup chartContainer;
    private TextView eventsCountText;
    private TextView eventsLabel;
    private TextView sitesCountText;
    private TextView sitesCountLabel;
    private TextView unsafeSitesText;
    private TextView unsafeSitesCountText;
    private ViewGroup nodeBackground;

    // Receives the callbacks when user clicks the controls
    private ProtectionLogSidePanelFragmentListener listener;

    // The fragments displaying the chart and the details
    TrackersFragment chartFragment;
    private NodeDetailsFragment nodeFragment;

    /**
     * Reused holders for the shown range; setDateRange copies the caller's times into them, so
     * clamping the end to now never changes the caller's Date objects.
     */
    private final Date lastDate = new Date();
    private final Date firstDate = new Date();

    /**
     * Used only by setDateRange to read the day of year of both ends of the range.
     */
    private final Calendar calendar = Calendar.getInstance();
    // Defines locale correct date time formats
    private final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Set by a click on a known node in the details fragment; the next showNodeDetails call only
     * clears it and leaves the shown details as they are.
     */
    private boolean suppressNextNodeUpdate = false;
    /**
     * The state last applied by updateState; both start false, so a first call with false/false
     * leaves the layout's own defaults in place.
     */
    private boolean activeState = false, unsafeState = false;
    /**
     * Read from a boolean resource in onViewCreated; when true, updateStatistics hides the chart
     * container.
     */
    private boolean hideChartWhenDataPresent = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.protection_log_side_panel_tablet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        safeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.tabs_white_protected, null);
        activeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.tabs_white_off, null);
        unsafeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.tabs_white_unsafe, null);
        // setCompoundDrawables draws with the drawable's existing bounds, so each icon gets bounds
        // equal to its intrinsic size here.
        safeIcon.setBounds(0, 0, safeIcon.getIntrinsicWidth(), safeIcon.getIntrinsicHeight());
        activeIcon.setBounds(0, 0, activeIcon.getIntrinsicWidth(), activeIcon.getIntrinsicHeight());
        unsafeIcon.setBounds(0, 0, unsafeIcon.getIntrinsicWidth(), unsafeIcon.getIntrinsicHeight());
        toggleButton = (Button)view.findViewById(R.id.log_toggle_button);
        eventsButton = (Button)view.findViewById(R.id.go_to_events_button);
        clearButton = (Button)view.findViewById(R.id.clear_button);
        statisticsButton = (Button)view.findViewById(R.id.statistics_button);
        sitesButton = (Button)view.findViewById(R.id.go_to_sites_button);

        statusIcon = (ImageView)view.findViewById(R.id.filter_state_icon);
        statusText = (TextView)view.findViewById(R.id.filter_state_and_date_range_text);
        dateRangeText = (TextView)view.findViewById(R.id.date_range_text);

        legendContainer = (ViewGroup)view.findViewById(R.id.legend_container);
        statisticsContainer = (ViewGroup)view.findViewById(R.id.statistics_container);
        chartContainer = (ViewGroup)view.findViewById(R.id.chart_container);

        eventsCountText = (TextView)view.findViewById(R.id.events_count);
        eventsLabel = (TextView)view.findViewById(R.id.events_label);
        sitesCountText = (TextView)view.findViewById(R.id.sites_count);
        sitesCountLabel = (TextView)view.findViewById(R.id.sites_label);
        unsafeSitesText = (TextView)view.findViewById(R.id.unsafe_sites);
        unsafeSitesCountText = (TextView)view.findViewById(R.id.unsafe_sites_count);
        nodeBackground = (ViewGroup)view.findViewById(R.id.details_container);

        // Each button click goes straight to the host listener, which onAttach sets before the
        // view is created.
        toggleButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        listener.onToggleClicked(toggleButton);

                    }
                }
        );
        eventsButton.setOnClickListener(
                    new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        listener.onClearClicked();

                    }
                }
        );
        statisticsButton.setOnClickListener(
                    new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        listener.openStatistics();

                    }
                }
        );
        clearButton.setOnClickListener(
                    new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        listener.openTrackerSites();

                    }
                }
        );
        sitesButton.setOnClickListener(
                    new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        listener.openTrackingEvents();

                    }
                }
        );

        // Set the title of the top bar
        TextView topBarOptions = view.findViewById(R.id.top_bar_options_title);
        topBarOptions.setTextColor(Color.WHITE);
        topBarOptions.setText("Tracker Mapper");

        //Hide the button to switch to statistic
        ((ImageButton)view.findViewById(R.id.statistic_button)).setVisibility(View.GONE);

        // Setup the fragments

        hideChartWhenDataPresent = getResources().getBoolean(R.bool.hide_chart_when_stats_present);

        // New child fragments are created each time the view is created, both under the same tag;
        // they replace any restored ones in their containers.
        chartFragment = new TrackersFragment();
        nodeFragment = new NodeDetailsFragment();

        // The child fragment manager ties both children to this fragment's lifecycle rather than
        // the activity's.
        FragmentManager fragmentManager = getChildFragmentManager();
        // Both replace operations go into one transaction, so the chart and the details fragment
        // are attached together on commit.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.chart_fragment_container, chartFragment, "ProtectionLogSidePanel");
        fragmentTransaction.replace(R.id.details_container, nodeFragment, "ProtectionLogSidePanel");
        fragmentTransaction.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context receives the callbacks of this panel
        if(listener == null) {
            try {
                listener = (ProtectionLogSidePanelFragmentListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context + " must implement ProtectionLogSidePanelFragmentListener");
            }
        }
    }

    /**
     * A null container hides the block; otherwise it fills three counters, each formatted with the
     * LocaleProvider locale and paired with a plural label. getQuantityString takes an int, so
     * each long count is cast, and a count of 1 selects whatever form the plurals resource defines
     * for that quantity in the current locale.
     */
    private void showStatistics(TrackingDataContainer container) {
        statisticsContainer.setVisibility(container != null ? View.VISIBLE : View.GONE);
        if(container != null) {
            TrackingDataStatisticsContainer stats = container.getStatistics(0L);
            long events = container.getStatistics(0L).totalTrackingEvents();

            eventsCountText.setText(String.format(LocaleProvider.instance.getLocale(false), "%d", events));
            eventsLabel.setText(getResources().getQuantityString(R.plurals.events, (int)events));

            long tracker_sites = stats.totalTrackerSites();
            sitesCountText.setText(String.format(LocaleProvider.instance.getLocale(false), "%d", tracker_sites));
            sitesCountLabel.setText(getResources().getQuantityString(R.plurals.tracker_sites, (int)tracker_sites));

            long unsafe = container.getStatistics(0L).totalUnsafeSites();
            unsafeSitesText.setText(String.format(LocaleProvider.instance.getLocale(false), "%d", unsafe));
            unsafeSitesCountText.setText(getResources().getQuantityString(R.plurals.unsafe_sites, (int)unsafe));
        }
    }

    @Override
    public void onResume() {
        // Listeners are set again on every resume, on the fragment instances created in the latest
        // onViewCreated.
        super.onResume();
        chartFragment.setOnTrackerClick(
                new ListAdapters.DetailsListener() {
                    @Override
                    public void onNodeClicked(CLPNodeType type, String id, boolean unknownNode) {
                        listener.onNodeSelected(type, id);
                    }

                    // Name clicks in the chart are ignored; only node clicks reach the host.
                    @Override
                    public void onNodeNameClicked(String name) {
                    }
                });

        chartFragment.setListener(new TrackersFragment.TrackersListener() {
            @Override
            public void onListTypeSelected(TrackersFragment.TrackersListType type) {
                listener.onChartItemSelected(type);
            }
        });

        nodeFragment.setListener(new ListAdapters.DetailsListener() {
            @Override
            public void onNodeClicked(CLPNodeType type, String id, boolean unknownNode) {
                // Clicks on unknown nodes leave the flag unset, so the host's next showNodeDetails
                // call still updates the panel.
                if(!unknownNode) {
                    suppressNextNodeUpdate = true;
                }
                listener.onNodeSelected(type, id);
            }

            @Override
            public void onNodeNameClicked(String name) {
                listener.onNodeNameSelected(name);
            }
        });
    }

    /**
     * Views change only when a value differs from the stored one, so repeated calls with the same
     * state do no work. The stored values are then overwritten in every case.
     */
    private void updateState(boolean activeState, boolean unsafeState) {
        if(this.activeState != activeState) {
            if(activeState) {
                toggleButton.setCompoundDrawables(null, activeIcon, null,  null);
                toggleButton.setText(R.string.status_tap_to_enable_protection);
                legendContainer.setVisibility(View.VISIBLE);
            } else {
                toggleButton.setCompoundDrawables(null, safeIcon, null, null);
                toggleButton.setText(R.string.status_tap_to_pause_protection);
                legendContainer.setVisibility(View.GONE);
            }
        }
        if(this.unsafeState != unsafeState) {
            if(unsafeState) {
                statusIcon.setImageDrawable(unsafeIcon);
            } else {
                statusIcon.setImageDrawable(safeIcon);
            }
        }
        this.activeState = activeState;
        this.unsafeState = unsafeState;
    }

    /**
     * With either date null only the no-data text is set; the view's visibility is left unchanged.
     * Otherwise the range is shown as "first - last", with last clamped to now.
     */
    public final void setDateRange(Date first, Date last) {
        if(first == null || last == null) {
            dateRangeText.setText(R.string.filter_state_no_data);
        } else {
            dateRangeText.setVisibility(View.VISIBLE);
            firstDate.setTime(first.getTime());
            lastDate.setTime(last.getTime());
            Date now = new Date();

            if(last.after(now)) {
                // Clamp the end date to the current time
                lastDate.setTime(now.getTime());
            }

            // If both dates are on the same day of the year only show the time of the last one
            // Otherwise show both as date time
            calendar.setTime(firstDate);
            // Only the day of year is compared. For example, 09:00 and 17:30 on the same day give
            // a medium date and short time for the start and just the short time for the end,
            // while ends on different days both get date and time.
            int startDay = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTime(lastDate);
            int endDay = calendar.get(Calendar.DAY_OF_YEAR);
            DateFormat lastFormat = endDay == startDay ? timeFormat: dateTimeFormat;
            dateRangeText.setText(String.format("%s - %s",  dateTimeFormat.format(firstDate), lastFormat.format(lastDate)));
        }
    }

    /**
     * A pending suppress flag swallows exactly one call, whatever details it carries, and is then
     * cleared.
     */
    public final void showNodeDetails(CLPNodeDetails details) {
        if(suppressNextNodeUpdate) {
            suppressNextNodeUpdate = false;
        } else {
            if(details == null) {
                // No node selected: the container falls back to the graph fill color, and the
                // details fragment is cleared.
                nodeBackground.setBackgroundColor(requireContext().getColor(R.color.cyber_graph_fill_display));
                nodeFragment.setNodeDetails((CLPNodeDetails)null);
            } else {
                // The node color is stored as RGBA, convert it to ARGB
                int color = details.color;
                int argb = Color.argb(color & 0xFF, (color & 0xFF000000) >> 24, (color & 0x00FF0000) >> 16, (color >> 8) & 0xFF);

                // Keeps the low 24 colour bits and forces alpha to 0xCC (204 of 255, about 80%
                // opacity); for example, an argb of 0xFF336699 becomes 0xCC336699.
                nodeBackground.setBackgroundColor((argb & 0x00FFFFFF) | 0xCC000000);
                nodeFragment.setNodeDetails(details);
            }
        }
    }

    /**
     * enabled gates the events, clear and sites buttons together, while the statistics button is
     * always enabled. The chart is fed on every call, before the choice between hiding the
     * statistics block and showing it with its date range.
     */
    public final void updateStatistics(boolean enabled, ProtectionLogManager manager) {
        boolean active = manager.isActive();

        if(hideChartWhenDataPresent) {
            chartContainer.setVisibility(View.GONE);
        }

        TrackingDataStatisticsContainer stats = manager.getDataCache().getStatistics(5L);
        // Either count being positive is enough: 0 tracking events and 3 unsafe-site events still
        // give true.
        boolean hasTrackers = stats.totalTrackingEvents() > 0 || stats.totalUnsafeSiteEvents() > 0;
        // Only enable the buttons when enabled and there's at least 1 tracking or unsafe site event
        eventsButton.setEnabled(enabled && hasTrackers);
        // Disabled buttons are dimmed to half opacity, and enabled ones are restored to full.
        eventsButton.setAlpha(enabled && hasTrackers ? 1.0f : 0.5f);

        clearButton.setEnabled(enabled && hasTrackers);
        clearButton.setAlpha(enabled && hasTrackers? 1.0f : 0.5f);

        sitesButton.setEnabled(enabled && hasTrackers);
        sitesButton.setAlpha(enabled && hasTrackers ? 1.0f : 0.5f);
        statisticsButton.setEnabled(true);
        statisticsButton.setAlpha(1.0f);
        JSONObject jsonData = stats.getData();
        // The chart gets the same JSON whatever the active state, so it stays current even while
        // the statistics block is hidden.
        chartFragment.updateFromJson(jsonData, 5);

        // The statistics block and date range are shown only when the manager is not active and
        // there is at least one event. Otherwise the block is hidden, and the date range text
        // keeps its previous content.
        if(active || !hasTrackers) {
            showStatistics(null);
        } else {
            showStatistics(manager.getDataCache());
            setDateRange(manager.getStartDate(), manager.getEndDate());
        }

        // Runs last, after the buttons and statistics are set, so the toggle button, legend and
        // status icon match the manager's current state.
        updateState(active, ProtectionLogManager.isEnabled());
    }
}
