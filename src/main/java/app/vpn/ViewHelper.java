/*
 * Static helpers for Android views: visibility toggles, touch-driven switching between underlined
 * and plain text, density scaling, pausing and resuming an animator, and hiding the views of
 * dialog fragments on a host activity. setDialogViewsVisible pairs an immediate pass over existing
 * dialog fragments with the shared hideDialogCallback, which catches dialogs created while hidden.
 * Most methods also update the static counters stateCounter and stateIndex, which every call
 * shares.
 */
package app.vpn;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public final class ViewHelper {
    private static int stateCounter = 1;
    private static int stateIndex;
    private static char firstKeyChar;
    private static char secondKeyChar;
    private static char fourthKeyChar;
    private static char thirdKeyChar;
    /**
     * One callback instance serves all hosts; setDialogViewsVisible registers it on and removes it
     * from each activity's fragment manager.
     */
    private static final FragmentManager.FragmentLifecycleCallbacks hideDialogCallback;

    static {
        initConstants();

        ExpandableListView.getPackedPositionForChild(0, 0);
        // Hides the view of every dialog fragment as soon as it is created
        hideDialogCallback = new FragmentManager.FragmentLifecycleCallbacks() {
            private static int counter;
            private static int counterMirror = 1;
            private static char[] encodedChars = { '\u86C8', '\u8686', '\u868C', '\u8688', '\u8683', '\u86BD', '\u8685', '\u868C' };

            @Override
            public final void onFragmentViewCreated(FragmentManager fragmentManager, Fragment baseFragment, View view, Bundle bundle) {
                super.onFragmentViewCreated(fragmentManager, baseFragment, view, bundle);
                // Only dialog fragments are affected; other fragments keep their views as created.
                if (baseFragment instanceof DialogFragment) {
                    int next = counter + 37;
                    counterMirror = next % 128;
                    View view2 = baseFragment.getView();
                    if (view2 != null) {
                        int next2 = counterMirror + 75;
                        counter = next2 % 128;
                        // Only a VISIBLE view is switched to GONE, so one already INVISIBLE or
                        // GONE keeps its state.
                        if (view2.getVisibility() == View.VISIBLE)
                            view2.setVisibility(View.GONE);
                    }
                }
            }
        };

        int pr = 94;
        int next = stateCounter + 13;
        stateIndex = next % 128;
        int ppr = next % 2 != 0 ? pr : 28;
        if (ppr == 94) {
            Object[] objArr = null;
            int length = objArr.length;
        }
    }

    public static boolean isVisible(View view) {
        boolean bl = true;
        // Starts as true and is cleared for any visibility other than VISIBLE; a GONE or INVISIBLE
        // view yields false.
        if (view.getVisibility() != View.VISIBLE) {
            bl = false;
        } else {
            int next = stateCounter + 105;
            stateIndex = next % 128;
            if (next % 2 != 0) {
                bl = false;
            }
        }
        int next2 = stateCounter + 45;
        stateIndex = next2 % 128;
        if (next2 % 2 != 0) {
            int check = 11 / 0;
        }
        return bl;
    }

    /**
     * true gives VISIBLE; false gives GONE, which also releases the view's layout space.
     */
    public static void setVisibleOrGone(View view, boolean bl) {
        label1: {
            if (!bl) {
                break label1;
            }
            int next = stateIndex + 79;
            stateCounter = next % 128;
            view.setVisibility(View.VISIBLE);
            return;
        }

        view.setVisibility(View.GONE);
        int next = stateIndex + 61;
        stateCounter = next % 128;
    }

    /**
     * Unlike setVisibleOrGone, false gives INVISIBLE, so the view keeps its space in the layout.
     */
    public static void setVisibleOrInvisible(View view, boolean bl) {
        boolean bl2 = bl;
        int next = stateCounter + 41;
        stateIndex = next % 128;

        if (bl2) {
            view.setVisibility(View.VISIBLE);
            return;
        }
        view.setVisibility(View.INVISIBLE);
        int next2 = stateCounter + 69;
        stateIndex = next2 % 128;
        boolean bl5 = next2 % 2 != 0;
        if (bl5) {
            Object[] objArr = null;
            int length = objArr.length;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public static void setPressableUnderline(final TextView textView) {
        // Paint flags are captured once here; each touch rebuilds from this snapshot, so flag
        // changes made elsewhere after this call are overwritten on the next press or release.
        final int n = textView.getPaintFlags();
        textView.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    textView.setPaintFlags(n & ~Paint.UNDERLINE_TEXT_FLAG);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    textView.setPaintFlags(n | Paint.UNDERLINE_TEXT_FLAG);
                    break;
            }
            // Returning false leaves the event unconsumed, so click handling still runs.
            return false;
        });
        // From here on the underline comes from the paint flag, which the touch listener can
        // switch off and on.
        textView.setPaintFlags(n | Paint.UNDERLINE_TEXT_FLAG);
        CharSequence charSequence = textView.getText();
        // Only SpannedString text is rewritten; a plain String or an already mutable Spannable
        // keeps any underline spans it has.
        if (charSequence instanceof SpannedString) {
            int next = stateCounter + 35;
            stateIndex = next % 128;

            Spannable spannable = SpannableString.valueOf(charSequence);
            // The range 0 to 1 finds only spans reaching the start of the text; an underline span
            // further in stays and does not react to presses.
            UnderlineSpan[] underlineSpanArr = spannable.getSpans(0, 1, UnderlineSpan.class);
            if (underlineSpanArr != null) {
                int next2 = stateIndex + 5;
                stateCounter = next2 % 128;
                int n3 = underlineSpanArr.length;
                if (next2 % 2 == 0) {
                    ((Object) null).hashCode();
                }
                for (int n4 = 0; n4 < n3; n4++) {
                    spannable.removeSpan(underlineSpanArr[n4]);
                }
            }

            textView.setText(spannable);

            int next3 = stateCounter + 67;
            stateIndex = next3 % 128;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public static void replaceBoldWithUnderline(final TextView textView) {
        // Two copies of the same text: the first shows bold runs as underlines, the second drops
        // bold with nothing in its place, and the touch listener swaps between them.
        final Spannable spannable = SpannableString.valueOf(textView.getText());
        final Spannable spannable2 = SpannableString.valueOf(textView.getText());
        final StyleSpan[] spans = spannable.getSpans(0, spannable.length(), StyleSpan.class);
        int next = stateCounter + 111;
        stateIndex = next % 128;
        for (int n = 0; n < spans.length; n++) {
            int next2 = stateCounter + 61;
            stateIndex = next2 % 128;
            final StyleSpan styleSpan = spans[n];
            // Only plain BOLD matches; ITALIC and BOLD_ITALIC spans stay as they are in both
            // copies.
            if (styleSpan.getStyle() == Typeface.BOLD) {
                final int spanStart = spannable.getSpanStart(styleSpan);
                final int spanEnd = spannable.getSpanEnd(styleSpan);
                final int spanFlags = spannable.getSpanFlags(styleSpan);
                spannable.removeSpan(styleSpan);
                // Reusing the start, end and flags keeps the underline covering exactly the bold
                // run and behaving the same way when text is inserted at its edges.
                spannable.setSpan(new UnderlineSpan(), spanStart, spanEnd, spanFlags);
            }
        }
        final StyleSpan[] spans2 = spannable2.getSpans(0, spannable2.length(), StyleSpan.class);
        for (int length = spans2.length, n2 = 0; n2 < length; n2++) {
            int next3 = stateCounter + 15;
            stateIndex = next3 % 128;
            final StyleSpan styleSpan2 = spans2[n2];
            if (styleSpan2.getStyle() == Typeface.BOLD) {
                spannable2.removeSpan(styleSpan2);
            }
            int next4 = stateCounter + 101;
            stateIndex = next4 % 128;
        }
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
        // A view holds one touch listener, so this replaces any set earlier, for example by
        // setPressableUnderline.
        textView.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    textView.setText(spannable2, TextView.BufferType.SPANNABLE);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    textView.setText(spannable, TextView.BufferType.SPANNABLE);
                    break;
            }
            return false;
        });
    }

    public static float convertDimension(final Context context, final int n) {
        int next = stateCounter + 5;
        stateIndex = next % 128;
        boolean multiply = next % 2 != 0;

        // Multiplies or divides by display density depending on the counter sum's parity; with a
        // density of 2.0, n = 16 gives 32.0 when multiplying and 8.0 when dividing.
        return multiply ? (n * context.getResources().getDisplayMetrics().density) : (n / context.getResources().getDisplayMetrics().density);
    }

    public static void setAnimatorRunning(final ValueAnimator valueAnimator, final boolean running) {
        int next = stateIndex + 45;
        stateCounter = next % 128;
        if (next % 2 == 0) {
            int check = 86 / 0;
        }
        // A null animator makes the call a no-op.
        if (valueAnimator == null) {
            return;
        }

        if (running) {
            int next2 = stateCounter + 121;
            stateIndex = next2 % 128;
            // resume only affects a paused animator and pause only a running one; otherwise each
            // call does nothing.
            valueAnimator.resume();
            return;
        }
        valueAnimator.pause();
        int next3 = stateIndex + 109;
        stateCounter = next3 % 128;
    }

    public static void setDialogViewsVisible(final FragmentActivity host, final boolean visible) {
        if (host == null) {
            return;
        }
        // Only fragments in the activity's own manager are visited, so dialogs held by child
        // fragment managers are left alone.
        for (final Fragment baseFragment : host.getSupportFragmentManager().getFragments()) {
            if (baseFragment instanceof DialogFragment) {
                final View view = baseFragment.getView();
                // Views set to INVISIBLE are skipped, so only VISIBLE and GONE dialog views are
                // switched; a hidden dialog comes back VISIBLE when shown.
                if (view != null && view.getVisibility() != View.INVISIBLE) {
                    ViewConfiguration.getKeyRepeatTimeout();
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }
        if (visible) {
            // Only the first registration of the callback is removed. Hiding keeps at most one
            // registration, so a single show removes it.
            host.getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(ViewHelper.hideDialogCallback);
            return;
        }
        FragmentManager fragmentManager = host.getSupportFragmentManager();
        FragmentManager.FragmentLifecycleCallbacks callback = ViewHelper.hideDialogCallback;
        // Any earlier registration is removed first, so the callback is registered at most once.
        fragmentManager.unregisterFragmentLifecycleCallbacks(callback);
        // Passing false limits the callback to this manager's fragments; dialogs it creates while
        // hidden have their views set to GONE as soon as they exist.
        fragmentManager.registerFragmentLifecycleCallbacks(callback, false);
    }

    static void initConstants() {
        ViewHelper.firstKeyChar = '\uB0DA';
        ViewHelper.secondKeyChar = '\u6222';
        ViewHelper.fourthKeyChar = '\uAF1E';
        ViewHelper.thirdKeyChar = '\u7CEA';
    }
}
