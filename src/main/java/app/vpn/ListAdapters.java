/*
 * Groups the pieces a log list needs: a click callback, an immutable row value and an adapter that
 * draws rows. ItemAdapter builds each row once as a horizontal LinearLayout holding a stretching
 * name TextView and a right-aligned count TextView. When the list hands back a recycled row, the
 * adapter finds those two views again by child position.
 */
package app.vpn;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.clp.protlog.CLPNodeType;

import java.util.List;

/**
 * The lists of the protection log (top trackers, tracking sites, the links of a node): their rows,
 * their adapter and the listener of clicks on them.
 */
final class ListAdapters
{
    /**
     * Private, so this holder of nested types cannot be created.
     */
    private ListAdapters() {
    }

    /**
     * A click on a node of a list, or on the name of the shown node.
     */
    interface DetailsListener
    {
        void onNodeClicked(CLPNodeType type, String id, boolean unknownNode);

        void onNodeNameClicked(String name);
    }

    /**
     * One row: a node and its event count. A placeholder row has no name and the count -1.
     */
    static final class ListItem
    {
        final CLPNodeType type;
        final String name;
        /**
         * Any negative value shows as blank text, while 0 still shows as "0".
         */
        final int count;

        ListItem(CLPNodeType type, String name, int count) {
            this.type = type;
            this.name = name;
            this.count = count;
        }
    }

    /**
     * Shows each row as its name with its count at the end; a placeholder row stays empty.
     */
    static final class ItemAdapter extends ArrayAdapter<ListItem>
    {
        ItemAdapter(Context context, List<ListItem> items) {
            // The resource id is 0 because getView is overridden and builds its own rows, so
            // ArrayAdapter never needs to inflate a layout.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuse relies on every recycled view having come from this method: child 0 must be
            // the name and child 1 the count, or the casts below fail.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView name = new TextView(parent.getContext());
                // Width 0 with weight 1 gives the name all the space the count leaves free. A long
                // name then wraps instead of pushing the count off the row.
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                TextView count = new TextView(parent.getContext());
                count.setGravity(Gravity.END);
                row.addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // getItem reads the list given to the constructor at this position. A null name shows
            // as empty text and a negative count as no number, so a row with a null name and count
            // -1 renders blank.
            ListItem item = getItem(position);
            ((TextView) row.getChildAt(0)).setText(item.name != null ? item.name : "");
            ((TextView) row.getChildAt(1)).setText(item.count >= 0 ? String.valueOf(item.count) : "");
            return row;
        }
    }
}
