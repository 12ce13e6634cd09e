/*
 * On each global layout of the server list, it runs only while the fragment is attached and
 * reports no animator. It gives every site view the selection shape and padding, passes those
 * backgrounds and the tutorial background to the fragment's stroke pulse, then resumes the
 * fragment's animator. The listener is never removed, so hasAnimator is the only gate on repeats.
 */
package app.vpn;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

final class TutorialLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private TutorialFragment owner;
    private SiteChooserView tutorialView;
    private View container;
    private int padding;
    TutorialLayoutListener(TutorialFragment tutorialFragment, SiteChooserView tutorialView, View containerView, int padding) {
        this.owner = tutorialFragment;
        this.tutorialView = tutorialView;
        this.container = containerView;
        this.padding = padding;
    }

    @Override
    public final void onGlobalLayout() {
        // getContext is null once the fragment is detached, and then nothing is changed.
        if (owner.getContext() != null && !owner.hasAnimator()) {
            ArrayList<View> views = tutorialView.collectSiteViews();
            // Slot 0 holds the tutorial background and each site view follows; three site views
            // give an array of four.
            GradientDrawable[] backgrounds = new GradientDrawable[1 + views.size()];

            GradientDrawable background = ((GradientDrawable) container.getBackground());
            backgrounds[0] = background;

            for(int i = 0; i < views.size(); i++) {
                View v = views.get(i);
                // Both casts need a GradientDrawable, from shape_itemselection here and from the
                // tutorial_layer background on the container.
                v.setBackgroundResource(R.drawable.shape_itemselection);
                v.setPadding(padding, padding, padding, padding);
                GradientDrawable bg = ((GradientDrawable) v.getBackground());
                backgrounds[i + 1] = bg;
            }

            owner.startStrokePulse(backgrounds);
            owner.resumeAnimator();
        }
    }
}
