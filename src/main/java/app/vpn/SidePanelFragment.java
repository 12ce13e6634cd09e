/*
 * setNodeDetails turns a node's links into ListItems of the opposite node type, sorts them by
 * count and refills the adapter; setPanelListener routes taps on those items back out as node
 * clicks.
 */
package app.vpn;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telteno.clp.protlog.CLPNodeDetails;
import com.telteno.clp.protlog.CLPNodeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bottom sheet of the tracker map for the selected node: its name is the sheet title and its
 * links, busiest first, fill the sheet's list. A tap on a link goes to the panel listener.
 */
public class SidePanelFragment extends SheetFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        inflateViews(inflater, group, R.layout.fragment_side_panel);
        return this.container;
    }

    /**
     * listView is used at once, so call this only after onCreateView has inflated the views.
     */
    public final void setPanelListener(final ListAdapters.DetailsListener detailsListener) {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListAdapters.ListItem item = (ListAdapters.ListItem) listView.getAdapter().getItem(position);
                // Items without a name are not passed on.
                if (item.name != null) {
                    detailsListener.onNodeClicked(item.type, item.name, false);
                }
            }
        });
    }

    /**
     * Shows the node's links: trackers for a site and sites for a tracker. An unsafe node shows
     * none.
     */
    public final void setNodeDetails(CLPNodeDetails details) {
        this.titleView.setText(details.name);
        List<ListAdapters.ListItem> items = new ArrayList<>();
        // Only a site node lists trackers; a tracker, and any other type including the unsafe one,
        // lists sites.
        CLPNodeType linkType = details.type == CLPNodeType.NodeSite ? CLPNodeType.NodeTracker : CLPNodeType.NodeSite;
        for (Pair<String, Integer> link : details.links) {
            items.add(new ListAdapters.ListItem(linkType, link.first, link.second.intValue()));
        }
        // Example: counts 3, 10, 7 come out as 10, 7, 3. Collections.sort is stable, so equal
        // counts keep the order of details.links.
        Collections.sort(items, new Comparator<ListAdapters.ListItem>() {
            @Override
            public final int compare(ListAdapters.ListItem first, ListAdapters.ListItem second) {
                return second.count - first.count;
            }
        });
        this.adapter.clear();
        // The adapter is cleared in every case, so an unsafe node replaces the old links with an
        // empty list rather than leaving them shown.
        if (details.type != CLPNodeType.NodeUnsafe) {
            this.adapter.addAll(items);
        }
        this.adapter.notifyDataSetChanged();
    }
}
