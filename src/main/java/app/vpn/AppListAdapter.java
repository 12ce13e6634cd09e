/*
 * Builds, once at construction, a list of every other app on the device that has a launcher
 * activity, sorts it by label, and serves it to a list view as rows with check marks. The check
 * state is never kept in the adapter: each bind and each tap read the bypass set from
 * AppController's settings, so the rows follow edits made elsewhere. Filtering always scans the
 * full list and swaps in a new list for display on the UI thread.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The launchable apps of the device, each with a check mark that says whether the app bypasses
 * the VPN. A tap toggles the app in the "AppVpnOffPackages" setting. The filter keeps the apps
 * whose name contains the query.
 */
final class AppListAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    /**
     * The full sorted list, filled only in the constructor; filtering reads it but never changes
     * it.
     */
    private final List<App> apps = new ArrayList<>();
    /**
     * The rows on display: either apps itself or the latest filter result. getCount, getItem and
     * getView all index into this list.
     */
    private List<App> shown;

    AppListAdapter(Context context) {
        this.context = context;
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // One package can declare several launcher activities; the set keeps only its first entry,
        // so each package gets one row.
        Set<String> seen = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            // This app is left out, so it cannot be set to bypass its own VPN.
            if (!packageName.equals(context.getPackageName()) && seen.add(packageName)) {
                apps.add(new App(packageName, String.valueOf(info.loadLabel(pm)), info.loadIcon(pm)));
            }
        }
        // Collator orders labels by the rules of the device locale instead of by raw char codes,
        // so accented and mixed-case names sort the way users expect.
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<App>() {
            @Override
            public int compare(App first, App second) {
                return collator.compare(first.label, second.label);
            }
        });
        // Until the first filter runs, shown and apps are the same list object.
        shown = apps;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public App getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        final App app = getItem(position);
        // Converts 32 dp to pixels. Example: at density 2.0 the icon is 64 px square and the
        // padding is 32 px.
        int size = (int) (32 * context.getResources().getDisplayMetrics().density);
        // setCompoundDrawablesRelative draws with the drawable's current bounds, so they are set
        // here on every bind.
        app.icon.setBounds(0, 0, size, size);
        row.setCompoundDrawablesRelative(app.icon, null, null, null);
        row.setCompoundDrawablePadding(size / 2);
        row.setText(app.label);
        // Read from settings on each bind, so a recycled row never keeps the check state of the
        // app it showed before.
        row.setChecked(bypassed().contains(app.packageName));
        // A new listener is set on each bind because convertView may be reused for another app; it
        // captures this bind's app and row.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The set is copied first, because a set returned by SharedPreferences must not be
                // modified in place.
                Set<String> packages = new HashSet<>(bypassed());
                // Toggles the package: remove returns false when the package was absent, and it is
                // then added.
                if (!packages.remove(app.packageName)) {
                    packages.add(app.packageName);
                }
                // apply saves in the background; the row is updated at once from the local set and
                // does not wait for the write.
                AppController.getSettingsEditor().putStringSet("AppVpnOffPackages", packages).apply();
                row.setChecked(packages.contains(app.packageName));
            }
        });
        return row;
    }

    private static Set<String> bypassed() {
        // Without an entry the empty set is returned, so no app starts as bypassed.
        return AppController.getSettings().getStringSet("AppVpnOffPackages", Collections.<String>emptySet());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // Both the query and the labels are lowercased in the default locale. A null or
                // empty query keeps every app, because any string contains "".
                String needle = query == null ? "" : query.toString().toLowerCase(Locale.getDefault());
                List<App> matches = new ArrayList<>();
                // Filtering always starts from the full list, not from shown, so a wider query
                // after a narrow one brings rows back.
                for (App app : apps) {
                    if (app.label.toLowerCase(Locale.getDefault()).contains(needle)) {
                        matches.add(app);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence query, FilterResults results) {
                // performFiltering runs on a worker thread and publishResults on the UI thread, so
                // shown is only replaced where the adapter methods read it.
                shown = (List<App>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * One row: the package name is the key stored in the bypass setting, and the label is what
     * sorting and filtering compare.
     */
    static final class App {
        final String packageName;
        final String label;
        final Drawable icon;

        App(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }
}
