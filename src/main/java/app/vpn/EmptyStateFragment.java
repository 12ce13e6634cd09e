/*
 * Shows the empty-state layout through the shared content fragment base and mirrors its visibility
 * on the panel: showEmptyState when shown, hide when hidden or stopped.
 */
package app.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class EmptyStateFragment extends ContentFragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the base onCreateView call, so that call sees this layout id.
        this.layoutId = R.layout.main_empty_state;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupViews();
        // Hide the empty state notices
        view.findViewById(R.id.empty_notice_1).setVisibility(View.GONE);
        // INVISIBLE keeps the second notice's space in the layout, while GONE removes the first
        // one from layout entirely.
        view.findViewById(R.id.empty_notice_2).setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public final void onShown() {
        super.onShown();
        this.panel.showEmptyState();
    }

    @Override
    public final void onHidden() {
        super.onHidden();
        this.panel.hide();
    }

    @Override
    public void onStop() {
        // The panel is hidden before the base onStop runs.
        this.panel.hide();
        super.onStop();
    }
}
