/*
 * An abstract intro page that builds its view through PulseFragment, then looks up a progress
 * view, an empty-state view and a logo inside it. The Panel it creates switches the first two
 * between visible and gone, and can start or stop the progress view's animation. panel and
 * progress refer to the same Panel. The inherited animator is resumed whenever the page is shown
 * and cancelled whenever it is hidden.
 */
package app.vpn;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Intro page that shows a part of the main screen. Subclasses set layoutId before
 * super.onCreateView, which binds the views the pages share (setupViews).
 */
public abstract class ContentFragment extends PulseFragment {
    /**
     * Status part of the page: its progress and empty-state views.
     */
    protected Panel panel;
    /**
     * The loading page's name for the same panel.
     */
    protected Panel progress;
    /**
     * Logo view whose background the page may style and pulse.
     */
    protected View claimed;
    /**
     * The view returned by super.onCreateView; setupViews looks up every view in it, so root must
     * be assigned before setupViews runs.
     */
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = super.onCreateView(inflater, container, savedInstanceState);
        // Must run after root is assigned; called earlier, Panel and findViewById would be given a
        // null root.
        setupViews();
        return root;
    }

    /**
     * The page's pulse, if it built one, runs only while the page is the current one.
     */
    @Override
    public void onShown() {
        super.onShown();
        // super.onShown runs first, then the inherited animator is resumed.
        resumeAnimator();
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        // The page may never have built an animator, so a null one is skipped.
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Binds the shared views of the view just created; onCreateView does it once, and binding
     * again gives the same views. Views a layout lacks stay null or are skipped by the panel.
     */
    protected void setupViews() {
        panel = new Panel(root);
        // The same object as panel, not a copy, so a change made through one is seen through the
        // other.
        progress = panel;
        // Null when the layout has no logo view; code that styles it must check first.
        claimed = root.findViewById(R.id.logo);
    }

    /**
     * Shows either the progress view or the empty-state view of a page, or neither.
     */
    public static final class Panel {
        /**
         * Either view may be null when the layout lacks it; setShown skips null views, so the show
         * and hide calls never fail on them.
         */
        private final View progressView;
        private final View emptyView;

        Panel(View root) {
            progressView = root.findViewById(R.id.progress);
            emptyView = root.findViewById(R.id.empty_view);
        }

        public void showProgress() {
            setShown(progressView, true);
            setShown(emptyView, false);
        }

        public void showEmptyState() {
            setShown(progressView, false);
            setShown(emptyView, true);
        }

        public void hide() {
            setShown(progressView, false);
            setShown(emptyView, false);
        }

        /**
         * Starts or stops the progress view's drawable when it is an animation.
         */
        public void setAnimating(boolean animating) {
            // With no progress view there is nothing to animate, so the call does nothing.
            if (progressView == null) {
                return;
            }
            // Uses an ImageView's content drawable, and the background drawable of any other view.
            Drawable drawable = progressView instanceof ImageView
                    ? ((ImageView) progressView).getDrawable() : progressView.getBackground();
            // instanceof is false for null, so a missing drawable or one that is not Animatable is
            // left alone.
            if (drawable instanceof Animatable) {
                if (animating) {
                    ((Animatable) drawable).start();
                } else {
                    ((Animatable) drawable).stop();
                }
            }
        }

        /**
         * The one null check shared by showProgress, showEmptyState and hide.
         */
        private static void setShown(View view, boolean shown) {
            if (view != null) {
                ViewHelper.setVisibleOrGone(view, shown);
            }
        }
    }
}
