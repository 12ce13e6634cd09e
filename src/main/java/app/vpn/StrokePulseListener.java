/*
 * On each animation frame, applies the animator's current color to the stroke of every drawable in
 * the shared array, using the owning fragment's strokeWidth at that moment as the width.
 */
package app.vpn;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;

final class StrokePulseListener implements ValueAnimator.AnimatorUpdateListener {
    private PulseFragment owner;
    private GradientDrawable[] drawables;

    StrokePulseListener(final PulseFragment fragment, final GradientDrawable[] drawables) {
        this.owner = fragment;
        this.drawables = drawables;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {
        for (final GradientDrawable drawable : drawables) {
            // The cast to Integer holds because PulseFragment builds the animator with ofInt.
            drawable.setStroke(
                    owner.strokeWidth, (Integer) animation.getAnimatedValue() /* new color */);
        }
    }
}
