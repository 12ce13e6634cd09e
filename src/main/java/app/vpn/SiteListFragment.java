/*
 * Builds its own list, or a two-column grid, in code rather than from a layout, backed by one
 * adapter over the sites field. refresh copies the servers from the app core into that field and
 * then, when highlighting is on, checks the row whose id equals the default server's id. Clicks go
 * through SiteItemClickListener, which receives the fragment.
 */
package app.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of sites (VPN locations) to choose from. A click on a site is passed to the selection
 * listener; the current site is highlighted when highlightSelection is set.
 */
public class SiteListFragment extends Fragment
{
    public interface SiteSelectionListener
    {
        void onSiteSelected(Events.ServerDetails site, boolean automatic);
    }

    /**
     * Read in refresh: when set, the checked site is also scrolled into view.
     */
    protected boolean singlePane;
    /**
     * Read once in onCreateView to pick the choice mode, so it has to be set before the view is
     * created; refresh also skips marking when it is false.
     */
    protected boolean highlightSelection;
    private AbsListView listView;
    private SiteSelectionListener selectionListener;
    /**
     * Owned by the fragment and refilled in place by refresh, so the adapter always reads the same
     * list.
     */
    private final List<Events.ServerDetails> sites = new ArrayList<>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return sites.size();
        }

        @Override
        public Object getItem(int position) {
            return sites.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when refresh reorders or drops sites.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are and only the text is set again, so every row
            // must come from this same layout.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
            ((TextView) view.findViewById(android.R.id.text1)).setText(sites.get(position).getDisplayName());
            return view;
        }
    };

    /**
     * Static accessors that give code holding only the fragment its private list view and
     * listener; they return null before onCreateView and before setSelectionListener.
     */
    static AbsListView access$000(SiteListFragment fragment) {
        return fragment.listView;
    }

    static SiteSelectionListener access$100(SiteListFragment fragment) {
        return fragment.selectionListener;
    }

    public final void setSelectionListener(SiteSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Whether the sites are shown in a grid instead of a list.
     */
    protected boolean useGridLayout() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (useGridLayout()) {
            GridView grid = new GridView(inflater.getContext());
            // Two columns is fixed; subclasses choose between grid and list only through
            // useGridLayout.
            grid.setNumColumns(2);
            listView = grid;
        } else {
            listView = new ListView(inflater.getContext());
        }
        listView.setChoiceMode(highlightSelection ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SiteItemClickListener(this));
        // Filling here gives the list data at once, and because listView is already set, the
        // current site is also marked.
        refresh();
        return listView;
    }

    /**
     * Reloads the sites and marks the chosen one (the stored choice); in a single pane it is
     * scrolled into view.
     */
    public final void refresh() {
        Events appCore = AppContext.appCore;
        if (appCore == null) {
            // Without the app core nothing can be listed, so this throws instead of showing an
            // empty list.
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        sites.clear();
        sites.addAll(appCore.getServers());
        adapter.notifyDataSetChanged();
        // Called before onCreateView, listView is null and only the data is reloaded; the mark is
        // set on the next refresh.
        if (listView == null || !highlightSelection) {
            return;
        }
        Events.ServerDetails current = appCore.getDefaultServer();
        for (int i = 0; i < sites.size(); i++) {
            // Matched by id equality; with no default server nothing matches.
            if (current != null && sites.get(i).getId().equals(current.getId())) {
                listView.setItemChecked(i, true);
                if (singlePane) {
                    listView.setSelection(i);
                }
                // The first match returns, so clearChoices below runs only when no site matched.
                return;
            }
        }
        listView.clearChoices();
    }
}
