/*
 * Hosts the site picker screen: a globe view showing a server, a child site list fragment, and an
 * info button that opens help. When the list reports a choice through onSiteSelected, the choice
 * is saved as the AutoSelectSite preference, shown on the globe and passed to the host's
 * OnSiteSelectedListener. onCreateView and onAttach must both have run before a choice arrives,
 * because it uses mapView, listFragment and listener. A layout listener on the parent container
 * hides this view while the container has zero width and refreshes the list when it widens again.
 */
package app.vpn;

import android.content.Context;
import android.os.Bundle;
import android.text.AndroidCharacter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class SiteMapFragment extends Fragment implements SiteListFragment.SiteSelectionListener {
    private static char keyPart0;
    private static char keyPart1;
    private static char keyPart2;
    private static char keyPart3;
    private static int pendingSeed = 1;
    private static int stateCount = 0;
    private ImageButton infoButton;
    private GlobeView mapView;
    /**
     * Host callback, set in onAttach only when hasDualPane is false; onSiteSelected calls it
     * without a null check.
     */
    private OnSiteSelectedListener listener;
    /**
     * Created anew in each onCreateView: the grid variant when hasDualPane is true, otherwise the
     * single-pane list.
     */
    private SiteListFragment listFragment;
    private ViewGroup layoutContainer;
    private View.OnLayoutChangeListener layoutListener;

    public interface OnSiteSelectedListener {
        void onSiteIdSelected(String str);
    }

    static void initKeys() {
        keyPart3 = '\u5449';
        keyPart0 = '\ucfb6';
        keyPart2 = '\u2abf';
        keyPart1 = '\u2fb2';
    }

    static {
        initKeys();
        AndroidCharacter.getMirror('0');
        int i = pendingSeed + 15;
        stateCount = i % 128;
        int i2 = i % 2;
    }

    /**
     * Accessor that lets the anonymous layout listener reach listFragment.
     */
    static SiteListFragment access$000(SiteMapFragment siteMapFragment) {
        int i = pendingSeed + 57;
        stateCount = i % 128;
        int i2 = i % 2;
        SiteListFragment siteListFragment = siteMapFragment.listFragment;
        int i3 = pendingSeed + 93;
        stateCount = i3 % 128;
        if (i3 % 2 != 0) {
            ((Object) null).hashCode();
        }
        return siteListFragment;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        int i = pendingSeed + 113;
        stateCount = i % 128;
        int i2 = i % 2;
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View inflate = layoutInflater.inflate(R.layout.fragment_site_map, viewGroup, false);
        SiteListFragment siteListFragment;
        if (hasDualPane()) {
            siteListFragment = new DualPaneSiteMapFragment();
            int i3 = pendingSeed + 7;
            stateCount = i3 % 128;
            int i4 = i3 % 2;
        } else {
            siteListFragment = new SingleSiteListFragment();
        }
        this.listFragment = siteListFragment;
        siteListFragment.setSelectionListener(this);
        FragmentManager x = getChildFragmentManager();
        FragmentTransaction transaction = x.beginTransaction();
        // replace rather than add keeps a single list fragment in site_flyout when the view is
        // created again.
        transaction.replace(R.id.site_flyout, this.listFragment, null);
        transaction.commit();
        this.infoButton = (ImageButton) inflate.findViewById(R.id.info_button);
        this.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                new InfoDialogFragment().withTitle().withText(R.string.webpage_help_siteselect).show(SiteMapFragment.this.getActivity());
            }
        });
        // Runs after listFragment is set; the showSite call it may make passes false for refresh,
        // so the list is not touched here.
        addMapView((ViewGroup) inflate.findViewById(R.id.map_view_container));
        // The layout listener is installed only when there is a parent container, and
        // onDestroyView removes it again.
        if (viewGroup != null) {
            this.layoutContainer = viewGroup;
            this.layoutListener = new View.OnLayoutChangeListener() {
                @Override // android.view.View.OnLayoutChangeListener
                public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A container of zero width (left == right) hides the view; when the width
                    // goes from zero to non-zero, for example from 0 wide to left 0, right 480,
                    // the view reappears and the list refreshes.
                    if (left == right) {
                        inflate.setVisibility(View.GONE);
                    } else if (oldLeft == oldRight) {
                        inflate.setVisibility(View.VISIBLE);
                        SiteMapFragment.access$000(SiteMapFragment.this).refresh();
                    }
                }
            };
            viewGroup.addOnLayoutChangeListener(this.layoutListener);
        }
        return inflate;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        // Removes the listener added in onCreateView and drops both references.
        if (this.layoutContainer != null) {
            this.layoutContainer.removeOnLayoutChangeListener(this.layoutListener);
            this.layoutContainer = null;
            this.layoutListener = null;
        }
        super.onDestroyView();
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        // Single-pane hosts must implement OnSiteSelectedListener; a failed cast is rethrown with
        // a message naming the context.
        if (!hasDualPane()) {
            int i = stateCount + 107;
            pendingSeed = i % 128;
            try {
                this.listener = (OnSiteSelectedListener) context;
            } catch (ClassCastException unused) {
                StringBuilder sb = new StringBuilder();
                sb.append(context);
                sb.append(" must implement OnSiteSelectedListener");
                throw new ClassCastException(sb.toString());
            }
            if (i % 2 == 0) {
                ((Object) null).hashCode();
            }
            int i2 = pendingSeed + 7;
            stateCount = i2 % 128;
            if (i2 % 2 != 0) {
                int length = ((Object[]) null).length;
            }
        }
    }

    private void addMapView(ViewGroup viewGroup) {
        this.mapView = new GlobeView(viewGroup.getContext());
        viewGroup.addView(this.mapView);
        // The globe stays hidden until EolBaseActivity reports that it is initialised.
        if (!EolBaseActivity.isInitialized()) {
            this.mapView.setVisibility(View.GONE);
        }
        Events appCore = AppContext.appCore;
        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int i = stateCount + 9;
        pendingSeed = i % 128;
        int i2 = i % 2;
        int i3 = pendingSeed + 93;
        stateCount = i3 % 128;
        Events.ServerDetails defaultServer = appCore.getDefaultServer();
        if (i3 % 2 != 0) {
            int i4 = 45 / 0;
        }
        // With a default server, the globe is placed on it without animation and the list is not
        // refreshed; with none, the globe is left as created.
        if (defaultServer != null) {
            showSite(defaultServer, false, false);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        // In dual-pane mode the info button is left out of focus navigation.
        if (hasDualPane()) {
            int i = stateCount + 29;
            pendingSeed = i % 128;
            int i2 = i % 2;
            this.infoButton.setFocusable(false);
            int i3 = pendingSeed + 101;
            stateCount = i3 % 128;
            int i4 = i3 % 2;
        }
    }

    /**
     * Subclasses may override this; the base version reports single pane, which picks the list
     * type and makes onAttach require the host listener.
     */
    protected boolean hasDualPane() {
        int i = stateCount + 19;
        pendingSeed = i % 128;
        int i2 = i % 2;
        int i3 = stateCount + 107;
        pendingSeed = i3 % 128;
        int i4 = i3 % 2;
        return false;
    }

    /**
     * z picks globeView.applyNode(site) over setNode with the site's tag, protocol and
     * coordinates, and z2 asks the list fragment to refresh. A null site skips the globe but still
     * honours z2.
     */
    public final void showSite(Events.ServerDetails site, boolean z, boolean z2) {
        int i = stateCount + 71;
        pendingSeed = i % 128;
        int i2 = i % 2;
        if (site != null) {
            int i3 = stateCount + 45;
            pendingSeed = i3 % 128;
            GlobeView globeView = this.mapView;
            if (i3 % 2 == 0) {
                ((Object) null).hashCode();
            }
            if (globeView != null) {
                if (z) {
                    int i4 = pendingSeed + 35;
                    stateCount = i4 % 128;
                    globeView.applyNode(site);
                    if (i4 % 2 != 0) {
                        int i5 = 53 / 0;
                    }
                } else {
                    // Longitude and latitude arrive as doubles and are narrowed to float for the
                    // globe.
                    globeView.setNode(site.getTag(), site.getProtocol(), (float) site.getLongitude(), (float) site.getLatitude(), 0L, false);
                }
            }
        }
        if (z2) {
            SiteListFragment siteListFragment = this.listFragment;
            if (siteListFragment != null) {
                int i6 = pendingSeed + 15;
                stateCount = i6 % 128;
                int i7 = i6 % 2;
                siteListFragment.refresh();
            }
        }
    }

    @Override // app.vpn.SiteListFragment.SiteSelectionListener
    public final void onSiteSelected(Events.ServerDetails site, boolean z) {
        int i = stateCount + 39;
        pendingSeed = i % 128;
        int i2 = i % 2;
        if (site != null) {
            // apply() writes the preference asynchronously, so the call returns before it is
            // stored.
            AppController.getSettingsEditor().putBoolean("AutoSelectSite", z).apply();
            Events appCore = AppContext.appCore;
            if (appCore == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int i3 = pendingSeed + 117;
            stateCount = i3 % 128;
            int i4 = i3 % 2;
            appCore.hasServer(site.getTag());
            showSite(site, true, false);
            // The host receives only the tag, not the ServerDetails object.
            this.listener.onSiteIdSelected(site.getTag());
            AnalyticsCore.reportFlag(z, site.getTag());
            int i5 = pendingSeed + 35;
            stateCount = i5 % 128;
            if (i5 % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            return;
        }
        this.listFragment.refresh();
        int i6 = stateCount + 61;
        pendingSeed = i6 % 128;
        int i7 = i6 % 2;
    }

    /**
     * Grid variant of the single-pane list, used when hasDualPane is true; it keeps the flags set
     * by its parent constructor.
     */
    public static class DualPaneSiteMapFragment extends SingleSiteListFragment {
        @Override // app.vpn.SiteListFragment
        protected final boolean useGridLayout() {
            return true;
        }
    }

    public static class SingleSiteListFragment extends SiteListFragment {
        /**
         * Marks the list as single-pane with highlighted selection; the base class holds both
         * fields.
         */
        public SingleSiteListFragment() {
            this.singlePane = true;
            this.highlightSelection = true;
        }
    }
}
