package app.vpn;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Adds a side panel fragment of fixed width when the layout defines a positive width for it.
 */
public class ContainerFragment extends ContentFragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before super.onCreateView inflates the layout.
        this.layoutId = R.layout.main_container;
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        setupViews();

        Resources resources = this.getResources();
        // A positive width means there is room for the side panel
        int width = resources.getDimensionPixelSize(R.dimen.drawer_slim_width);
        // For zero or negative widths, no child fragment is added and the frame keeps the
        // visibility set in the layout.
        if (width > 0) {
            // Put the side panel fragment into its frame as a child fragment
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.drawer_frame, new AlwaysTrueFragmentPolicy(), null);
            transaction.commit();

            View frame = view.findViewById(R.id.drawer_frame);
            // The width is written into the existing params before the view is returned, so the
            // first layout uses it.
            ViewGroup.LayoutParams params = frame.getLayoutParams();
            params.width = width;
            frame.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Side-panel fragment that always reports dual-pane mode.
     */
    public static class AlwaysTrueFragmentPolicy extends SiteMapFragment {
        @Override
        public final boolean hasDualPane() {
            return true;
        }
    }
}
