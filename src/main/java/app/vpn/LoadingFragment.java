/*
 * Loading screen that inflates fragment_loading through ContentFragment and runs the progress
 * animation while shown.
 */
package app.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoadingFragment extends ContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutId = R.layout.fragment_loading;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        progress.setAnimating(true);

        return view;
    }

    @Override
    public void onPause() {
        // Stops the animation on pause; only onCreateView turns it back on, so it stays off after
        // a plain resume.
        progress.setAnimating(false);
        super.onPause();
    }
}
