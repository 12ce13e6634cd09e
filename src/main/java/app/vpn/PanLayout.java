/*
 * Detects mostly horizontal drags and flings over a LinearLayout and reports them to a
 * PanListener, while leaving vertical scrolling to the children. One GestureDetector is fed from
 * both onInterceptTouchEvent and onTouchEvent to classify each gesture. Two flags, reset on down
 * and set during scrolling, decide whether the gesture is a horizontal pan or has been claimed as
 * vertical. Once a pan wins, every child gets a synthetic cancel event, and on finger-up or cancel
 * the listener receives onPan(0, true) to mark the end.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class PanLayout extends LinearLayout {
    private final GestureDetector gestureDetector;
    private PanListener panListener;
    /**
     * True once a horizontal pan has been delivered for the current gesture; it prevents a later
     * switch to vertical and is the value onTouchEvent returns.
     */
    private boolean scrollHandled;
    /**
     * True once the gesture moved more vertically than horizontally before any pan was delivered;
     * it stops further onPan calls and interception until the next down, up or cancel.
     */
    private boolean verticalScrolling;

    public interface PanListener {
        /**
         * The first argument is the horizontal scroll distance from the detector; the second is
         * true only for the end-of-gesture call from onTouchEvent, which passes a distance of 0.
         */
        void onPan(float f, boolean z);

        void onPanFling(float f);
    }

    public PanLayout(Context context) {
        this(context, null);
    }

    public PanLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PanLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override // android.view.GestureDetector.OnGestureListener
            public final boolean onDown(MotionEvent motionEvent) {
                // A new down clears both flags; returning false leaves the down event to the
                // children.
                PanLayout.this.verticalScrolling = false;
                PanLayout.this.scrollHandled = false;
                return false;
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
                // Only a fling faster horizontally than vertically counts: velocities (900, 200)
                // reach onPanFling(900), while (200, 900) do not.
                if (Math.abs(f) > Math.abs(f2) && PanLayout.this.panListener != null) {
                    PanLayout.this.panListener.onPanFling(f);
                    return true;
                }
                return false;
            }

            @Override // android.view.GestureDetector.OnGestureListener
            public final boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
                // A horizontal step such as distances (12, 3) gives onPan(12, false) unless the
                // gesture is already vertical; true is returned either way, but interception also
                // needs verticalScrolling to be false.
                if (Math.abs(f) > Math.abs(f2) && PanLayout.this.panListener != null) {
                    if (!PanLayout.this.verticalScrolling) {
                        PanLayout.this.panListener.onPan(f, false);
                        PanLayout.this.scrollHandled = true;
                    }
                    return true;
                } else if (Math.abs(f2) <= Math.abs(f) || PanLayout.this.scrollHandled) {
                    return false;
                } else {
                    PanLayout.this.verticalScrolling = true;
                    return false;
                }
            }
        });
    }

    public void setPanListener(PanListener panListener) {
        this.panListener = panListener;
    }

    @Override // android.view.ViewGroup
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Takes the touch stream from the children only while the detector reports a handled
        // horizontal event and the gesture has not been claimed as vertical.
        return this.gestureDetector.onTouchEvent(motionEvent) && !this.verticalScrolling;
    }

    @Override // android.widget.LinearLayout, android.view.View
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Actions 1 and 3 are MotionEvent.ACTION_UP and ACTION_CANCEL; the listener is told the
        // pan ended and both flags are cleared before the detector sees the event.
        if (action == 1 || action == 3) {
            PanListener panListener = this.panListener;
            if (panListener != null) {
                panListener.onPan(0.0f, true);
            }
            this.verticalScrolling = false;
            this.scrollHandled = false;
        }
        // When the detector consumes the event as a pan, each child is sent an ACTION_CANCEL
        // (action 3) stamped with the current time so it drops any pressed state or gesture in
        // progress; the event is recycled after the loop.
        if (this.gestureDetector.onTouchEvent(motionEvent) && !this.verticalScrolling) {
            long uptimeMillis = SystemClock.uptimeMillis();
            MotionEvent obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                getChildAt(i).dispatchTouchEvent(obtain);
            }
            obtain.recycle();
        }
        // Returning scrollHandled keeps this view receiving the gesture only after a pan has been
        // delivered.
        return this.scrollHandled;
    }
}
