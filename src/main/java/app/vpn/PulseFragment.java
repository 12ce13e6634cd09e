/*
 * Base for intro fragments that pulse card stroke colors and toggle the host activity's swipe hint
 * on tap. onCreateView recolors bold text and adds a tap overlay view with no content. Subclasses
 * then call startStrokePulse or pulseStroke to build an animator whose StrokePulseListener
 * recolors the given drawables, and call resumeAnimator to start it. The animator is cancelled on
 * pause, stop and view destruction. resumeAnimator starts it only when it is not already running,
 * so it is safe to call again on resume.
 */
package app.vpn;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class PulseFragment extends BaseFragment2 {
    /**
     * Read on every animation frame by StrokePulseListener; set in initAnimator.
     */
    protected int strokeWidth;
    /**
     * Replaced on each initAnimator call and null until the first one.
     */
    protected ValueAnimator animator;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the inflated view from super
        final ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // Recolor the bold parts of the optional text
        final TextView optionalTextView = (TextView) root.findViewById(R.id.text_optional);
        // The optional text view may be absent from a subclass's layout.
        if (optionalTextView != null) {
            recolorBoldSpans(optionalTextView);
        }

        // Transparent overlay that toggles the swipe hint on tap, ignoring double taps
        final View maskTextView = new View(getContext());
        maskTextView.setSoundEffectsEnabled(false);
        final PulseFragment fragment = this;
        maskTextView.setOnClickListener(
                new View.OnClickListener() {
                    // Starts at 0, so the first tap is normally accepted, because the elapsed
                    // realtime since boot already exceeds the timeout.
                    private long lastClickTime;

                    @Override
                    public final void onClick(final View view) {
                        final long now = SystemClock.elapsedRealtime();
                        // A tap closer than the double-tap timeout to the last accepted tap is
                        // dropped, so a double tap toggles the hint once, not twice.
                        if (now - this.lastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
                            return;
                        }
                        this.lastClickTime = now;
                        // The host must be an IntroActivity or this cast throws; a detached
                        // fragment returns null and the tap does nothing.
                        final IntroActivity activity = (IntroActivity) fragment.getActivity();
                        if (activity != null) {
                            if (activity.swipeHint.getVisibility() == View.GONE) {
                                // Show the swipe hint and start its timer
                                activity.swipeHint.setVisibility(View.VISIBLE);
                                activity.hideTimer.start();
                            } else {
                                // Stops the timer started by the showing tap before the hint is
                                // hidden here by hand.
                                activity.hideTimer.cancel();
                                activity.swipeHint.setVisibility(View.GONE);
                            }
                        }
                    }
                });
        maskTextView.setDefaultFocusHighlightEnabled(false);
        // Appended as the last child, so it is drawn above the earlier children.
        root.addView(maskTextView);
        return root;
    }

    /**
     * Replaces each span whose style is exactly BOLD with a foreground span in the selected color
     * over the same range and flags, so that text becomes colored and no longer bold. BOLD_ITALIC
     * and all other spans stay as they are. Setting the text again as spannable applies the
     * change.
     */
    protected static void recolorBoldSpans(final TextView textView) {
        final SpannableString string = SpannableString.valueOf(textView.getText());
        // Handle bold items
        int end = string.length();
        final StyleSpan[] bolds = string.getSpans(0, end, StyleSpan.class);
        for (final StyleSpan bold : bolds) {
            if (bold.getStyle() != android.graphics.Typeface.BOLD) {
                continue;
            }
            int start = string.getSpanStart(bold);
            end = string.getSpanEnd(bold);
            int flags = string.getSpanFlags(bold);
            string.removeSpan(bold);
            string.setSpan(
                    new ForegroundColorSpan(textView.getContext().getColor(R.color.selected)),
                    start,
                    end,
                    flags);
        }
        textView.setText(string, TextView.BufferType.SPANNABLE);
    }

    protected void initAnimator() {
        final int startColor = requireContext().getColor(R.color.selected);
        final int endColor = requireContext().getColor(R.color.unselected);
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.scaffold_card_stroke);
        // ofInt paired with ArgbEvaluator interpolates each color channel separately; plain
        // integer interpolation between two packed colors would pass through unrelated colors.
        this.animator = ValueAnimator.ofInt(startColor, endColor);
        // Runs from selected to unselected and back, 2000 ms each way, until it is cancelled.
        this.animator.setRepeatCount(ValueAnimator.INFINITE);
        this.animator.setRepeatMode(ValueAnimator.REVERSE);
        this.animator.setDuration(2000);
        this.animator.setEvaluator(new ArgbEvaluator());
    }

    protected final void startStrokePulse(final GradientDrawable[] current) {
        // Builds a fresh animator over the given drawables without starting it; resumeAnimator
        // starts it.
        initAnimator();
        this.animator.addUpdateListener(new StrokePulseListener(this, current));
    }

    protected final boolean hasAnimator() {
        return this.animator != null;
    }

    protected final void resumeAnimator() {
        // cancel leaves the animator not started, so after a pause or stop this restarts it from
        // its first value.
        if (this.animator != null && !this.animator.isStarted()) {
            this.animator.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.animator != null) {
            this.animator.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.animator != null) {
            this.animator.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.animator != null) {
            this.animator.cancel();
        }
    }

    /**
     * The new animator, like the one from startStrokePulse, only runs once resumeAnimator is
     * called.
     */
    protected final void pulseStroke(final GradientDrawable slideProgress) {
        // Restart the pulse on a single drawable
        if (animator != null) {
            this.animator.cancel();
        }
        GradientDrawable[] current = {slideProgress};
        initAnimator();
        this.animator.addUpdateListener(new StrokePulseListener(this, current));
    }
}
