/*
 * Sets the owning fragment's icon color filter to each animated value; the animator must produce
 * Integer values.
 */
package app.vpn;

import android.animation.ValueAnimator;

final class IconColorListener implements ValueAnimator.AnimatorUpdateListener {
    private AnimatedIconFragment owner;
    IconColorListener(AnimatedIconFragment iconFragment) {
        this.owner = iconFragment;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        owner.icon.setColorFilter(((Integer) valueAnimator.getAnimatedValue()).intValue());
    }
}
