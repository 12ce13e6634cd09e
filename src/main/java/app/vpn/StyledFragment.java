/*
 * Shows fragment_styled and gives its claimed view the shape_logo background, whose stroke
 * pulseStroke animates.
 */
package app.vpn;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StyledFragment extends ContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutId = R.layout.fragment_styled;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setupViews();

        claimed.setBackgroundResource(R.drawable.shape_logo);
        // The cast needs shape_logo to inflate to a GradientDrawable, because pulseStroke takes
        // that type.
        GradientDrawable background = (GradientDrawable) claimed.getBackground();
        pulseStroke(background);

        return view;
    }

}
