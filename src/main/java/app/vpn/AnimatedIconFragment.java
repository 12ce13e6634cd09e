/*
 * Shows a layout with an icon whose color follows the animator from ContentFragment, by adding an
 * IconColorListener to that animator both here and in the initAnimator override.
 */
package app.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AnimatedIconFragment extends ContentFragment {
    ImageView icon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutId = R.layout.fragment_icon;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setupViews();

        // IconColorListener reads icon on every update, so icon is looked up before the listener
        // is added.
        icon = (ImageView) view.findViewById(R.id.icon);

        // Calling the parent's initAnimator directly skips the override below, so the listener is
        // added once here.
        super.initAnimator();

        animator.addUpdateListener(new IconColorListener(this));

        return view;
    }

    @Override
    protected final void initAnimator() {
        super.initAnimator();
        animator.addUpdateListener(new IconColorListener(this));
    }
}
