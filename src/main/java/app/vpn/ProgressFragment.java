/*
 * Shows the progress layout through the shared content fragment base and mirrors its visibility on
 * the panel: showProgress when shown, hide when hidden or stopped.
 */
package app.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ProgressFragment extends ContentFragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before the base onCreateView runs, so that call uses this layout.
        this.layoutId = R.layout.main_progress;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupViews();

        return view;
    }

    @Override
    public final void onShown() {
        super.onShown();
        this.panel.showProgress();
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
