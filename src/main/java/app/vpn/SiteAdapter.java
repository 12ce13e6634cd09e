/*
 * Supplies the site rows that SiteChooserView lays out by hand in onMeasure, reading the chooser's
 * sites list, manualSite, autoMode and tutorialMode directly. Each row is inflated once, given the
 * chooser as click and key listener, and caches a ViewHolder in its tag. When a row is reused, the
 * selection indicator is refreshed on every call, while the title, subtitle and flag are rebound
 * only when the row's site changes.
 */
package app.vpn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// The adapter that provides data to populate the child view with site info.
final class SiteAdapter extends BaseAdapter {
    final SiteChooserView chooser;

    SiteAdapter(SiteChooserView chooser) {
        this.chooser = chooser;
    }

    @Override
    public final int getCount() {
        return chooser.sites.size();
    }

    @Override
    public final Object getItem(int position) {
        return chooser.sites.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Position doubles as the id, so ids shift whenever moveToFront reorders sites.
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        // Get the site's id
        final String siteId = chooser.sites.get(position);

        // Get or inflate the view.
        SiteChooserView.ViewHolder holder;
        if(convertView == null) {
            convertView = chooser.inflater.inflate(R.layout.checkable_site_view, parent, false);
            holder = new SiteChooserView.ViewHolder();
            // The holder's siteId records which site the row currently shows; the check below
            // compares against it so rebinding can be skipped.
            holder.siteId = "";
            holder.flag   = (ImageView) convertView.findViewById(R.id.csv_flag);

            convertView.setOnClickListener(chooser);
            convertView.setOnKeyListener(chooser);

            holder.selectedIndicator = convertView.findViewById(R.id.csv_selected);
            holder.title = (TextView) convertView.findViewById(R.id.csv_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.csv_subtitle);
            convertView.setTag(holder);
        } else {
            holder = (SiteChooserView.ViewHolder) convertView.getTag();
        }

        boolean isSelectedSite = chooser.manualSite.equals(siteId);
        // Recomputed on every call, since autoMode or manualSite may change while the row keeps
        // the same site.
        holder.selectedIndicator.setVisibility(chooser.isAutoMode() || !isSelectedSite ? View.GONE : View.VISIBLE);

        if(!siteId.equals(holder.siteId)) {

            holder.siteId = siteId;

            Events vpn = AppContext.appCore;
            if(vpn == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // The server details supply the city as title and the display name as subtitle, and
            // the protocol value picks the cached flag drawable.
            Events.ServerDetails details = vpn.getServer(siteId);

            String protocol = details.getProtocol();
            holder.title.setText(details.getCity());
            holder.subtitle.setText(details.getDisplayName());
            holder.flag.setImageDrawable(DrawableCache.getDrawable(convertView.getContext(), protocol));
        }

        convertView.setFocusable(!chooser.tutorialMode);

        if(!chooser.tutorialMode)
            convertView.setAccessibilityDelegate(new SiteAccessibilityDelegate(this, holder));

        return convertView;
    }


}
