/*
 * Screen holding a ZoomRingSwitch: it keeps the switch's internal padding in step with the
 * control-area layout and plays a one-time turn-on animation when the screen is shown. hasAnimated
 * goes through the saved instance state so the animation runs once across recreation, and
 * onDestroyView returns the switch to off if it never ran.
 */
package app.vpn;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.freedome.vpn.security.privacy.android.R;

public class ToggleFragment extends BaseFragment2 {
    private boolean hasAnimated;
    private ZoomRingSwitch toggleView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Assigned before super.onCreateView, whose returned root is then searched for this
        // layout's toggle and control views.
        layoutId = R.layout.fragment_toggle;
        ViewGroup root = (ViewGroup)super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        toggleView = (ZoomRingSwitch) root.findViewById(R.id.toggle);
        toggleView.setFocusable(false);
        ToggleFragment fragment = this;
        root.findViewById(R.id.ctrl_areas).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v.getId() == R.id.ctrl_areas) {
                    // The insets are the area's top and the space below its bottom within
                    // ctrl_header, each less half the area's height; height 200, top 300, bottom
                    // 500 and a header 1000 tall give 200 and 400.
                    int halfHeight = v.getHeight() / 2;
                    fragment.toggleView.setInternalPadding(top - halfHeight, root.findViewById(R.id.ctrl_header).getHeight() - bottom - halfHeight);
                }
            }
        });
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("HasAnimated", hasAnimated);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            hasAnimated = savedInstanceState.getBoolean("HasAnimated");
        }
    }

    @Override
    public final void onShown() {
        super.onShown();
        // toggleView is null until onCreateView has run; a show before then skips the animation
        // and leaves hasAnimated false for a later show.
        if (toggleView != null && !hasAnimated) {
            // Set before posting so that repeated onShown calls do not queue the sequence twice.
            hasAnimated = true;
            Handler handler = new Handler();
            final ToggleFragment fragment = this;
            // The switch turns on and raises layer 3 after 250 ms, and layer 0 follows 300 ms
            // later, at 550 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    fragment.toggleView.setChecked(true);
                    fragment.toggleView.setLayerState(3, true);
                }
            }, 250);
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    fragment.toggleView.setLayerState(0, true);
                }
            }, 550);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        toggleView.setHideLayerTexts(true);
        // A view destroyed before the animation ran is set back to unchecked with layers 3 and 0
        // cleared.
        if (!hasAnimated) {
            toggleView.setChecked(false);
            toggleView.setLayerState(3, false);
            toggleView.setLayerState(0, false);
        }
    }
}
