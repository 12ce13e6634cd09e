/*
 * Renders server operators as two-line rows showing the operator and country names, an optional
 * logo, and a red mark on each operator whose hnis list contains the device's SIM operator key.
 * That key is read once, at construction.
 */
package app.vpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TwoLineListItem;

final class EolListAdapter extends ArrayAdapter<ServerConfig.Operator> {
    private final LayoutInflater inflater;
    private final int layoutResId;
    private final String eolKey;

    EolListAdapter(final Context context) {
        super(context, R.layout.eol_list_item);
        this.inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = R.layout.eol_list_item;
        this.eolKey = PermissionChecker.getSimOperator(context);
    }

    @Override
    public final View getView(
            final int position, final View convertView, final ViewGroup parent) {
        // convertView is reused when offered, so the layout's root must be a TwoLineListItem for
        // both the inflated and the recycled view to pass this cast.
        final TwoLineListItem view =
                (TwoLineListItem) (convertView == null
                        ? this.inflater.inflate(layoutResId, parent, false)
                        : convertView);
        final ServerConfig.Operator packageInfo = this.getItem(position);
        // A null item leaves the view's contents as they were when inflated or recycled.
        if (packageInfo != null) {
            view.getText1().setText(packageInfo.getOperatorName());
            view.getText2().setText(packageInfo.getCountryName());
            final ImageView icon = view.findViewById(R.id.icon);
            if (icon != null) {
                IconLoader.loadIconInto(icon, packageInfo.getLoginLogoId());
            }
            // Both branches set the mark's visibility because a recycled row may still carry the
            // previous row's state.
            if (packageInfo.getHnis().contains(this.eolKey)) {
                view.findViewById(R.id.red_xmark).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.red_xmark).setVisibility(View.GONE);
            }
        }
        return view;
    }
}
