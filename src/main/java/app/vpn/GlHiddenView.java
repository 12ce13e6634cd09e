/*
 * A GlobeView for the tutorial that hides a given overlay view once OpenGL reports ready, after
 * the GlobeView's own ready handling.
 */
package app.vpn;

import android.content.Context;
import android.view.View;

final class GlHiddenView extends GlobeView {
    private TutorialFragment owner;
    private View overlay;
    GlHiddenView(TutorialFragment tutorialFragment, Context context, View containerView) {
        super(context);
        owner = tutorialFragment;
        overlay = containerView;
    }

    @Override
    public final void onOpenGLReady() {
        super.onOpenGLReady();
        overlay.setVisibility(View.GONE);
    }
}
