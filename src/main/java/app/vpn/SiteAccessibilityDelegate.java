/*
 * Builds the spoken description for one site row when accessibility services query it. SiteAdapter
 * attaches a new instance each time it binds a row outside tutorial mode, and the delegate reads
 * that row's ViewHolder at query time.
 */
package app.vpn;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

// Site item accessibility delegate
final class SiteAccessibilityDelegate extends View.AccessibilityDelegate {
    private final SiteAdapter adapter;
    private final SiteChooserView.ViewHolder holder;

    SiteAccessibilityDelegate(SiteAdapter adapter, SiteChooserView.ViewHolder holder) {
        this.adapter = adapter;
        this.holder  = holder;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View convertView, AccessibilityNodeInfo nodeInfo) {
        super.onInitializeAccessibilityNodeInfo(convertView, nodeInfo);

        String noDesc               = adapter.chooser.getResources().getString(R.string.accessibility_pos_button);
        String contentDescription   = "";

        // The selected text is added only while the indicator is visible, which SiteAdapter allows
        // for the manual site outside auto mode. The title, subtitle and position-button text are
        // always included, separated by spaces.
        if(holder.selectedIndicator.getVisibility() != View.GONE)
            contentDescription = adapter.chooser.getResources().getString(R.string.accessibility_selected);

        nodeInfo.setContentDescription(
                holder.title.getText() +
                        " " +
                        holder.subtitle.getText() +
                        " " +
                        contentDescription +
                        " " +
                        noDesc);
    }
}
