/*
 * Base fragment for a bottom sheet that slides inside a container; the sheet's translationY holds
 * its position. Touches on the header and the list go through onTouch to a GestureDetector. Drags
 * move the sheet but never above minOffset, a fling up expands it and a fling down hides it. A
 * release after a drag snaps the sheet to one of the two states. A global layout listener records
 * containerHeight and reapplies the shown state, because setShown does nothing until the container
 * has a height. An optional SlideListener receives a position value on every move.
 */
package app.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import java.util.ArrayList;

/**
 * Subclasses must call inflateViews before any other method, because every method dereferences the
 * views it assigns.
 */
public abstract class SheetFragment extends Fragment implements View.OnTouchListener {
    protected ListAdapters.ItemAdapter adapter;
    protected ViewGroup container;
    /**
     * Stays 0 until the first layout pass; setShown and hide only act on the views once it is
     * positive.
     */
    protected float containerHeight = 0.0f;
    private GestureDetector gestureDetector;
    /**
     * Holds per-gesture state that onDown resets at the start of each touch sequence.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        private boolean interceptedByList;
        private float lastY;
        private float rawDeltaY;

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public final boolean onDown(MotionEvent motionEvent) {
            this.lastY = motionEvent.getRawY();
            this.interceptedByList = false;
            SheetFragment.this.scrolling = false;
            this.rawDeltaY = 0.0f;
            return true;
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
            // rawDeltaY is only the last scroll step. If no scroll happened, the whole
            // displacement from the down event to the fling event is used instead.
            float f3 = this.rawDeltaY;
            if (f3 == 0.0f) {
                f3 = motionEvent2.getRawY() - motionEvent.getRawY();
            }
            SheetFragment.this.scrolling = false;
            if (checkListScroll(f3)) {
                return super.onFling(motionEvent, motionEvent2, f, f2);
            }
            // A negative delta means an upward fling, which expands the sheet to minOffset unless
            // sheetHeight is not yet set (0 or less). A positive delta hides the sheet. A zero
            // delta does nothing.
            if (f3 < 0.0f) {
                if (!(SheetFragment.this.sheetHeight <= 0.0f)) {
                    SheetFragment sheetFragment = SheetFragment.this;
                    sheetFragment.animateTo(sheetFragment.minOffset);
                }
            } else if (f3 > 0.0f) {
                SheetFragment.this.setShown(false);
            }
            return true;
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public final boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
            SheetFragment.this.scrolling = true;
            float rawY = motionEvent2.getRawY();
            // Measured from the previous scroll event rather than from the down event. lastY only
            // advances when the sheet itself moves.
            this.rawDeltaY = rawY - this.lastY;
            if (checkListScroll(this.rawDeltaY)) {
                return super.onScroll(motionEvent, motionEvent2, f, f2);
            }
            // Clamps the sheet to minOffset. With minOffset 100, a translation of 120 and a delta
            // of -50, the sheet stops at max(100, 70) = 100.
            float max = Math.max(SheetFragment.this.minOffset, SheetFragment.this.sheet.getTranslationY() + this.rawDeltaY);
            SheetFragment.this.sheet.setTranslationY(max);
            this.lastY = rawY;
            if (SheetFragment.this.listener != null) {
                // Reports half the container height minus the sheet height plus the new
                // translation.
                SheetFragment.this.listener.onSlide((SheetFragment.this.containerHeight / 2.0f) - ((float) SheetFragment.this.sheet.getHeight()) + max);
            }
            return true;
        }

        // True once the list itself should take the gesture instead of the sheet.
        private boolean checkListScroll(float f) {
            // An empty list never takes the gesture.
            if (SheetFragment.this.listView.getChildCount() <= 0) {
                return false;
            }
            // The list takes the gesture in two cases: a drag up when the sheet is already at
            // translation 0 or less, or a drag down while the list is scrolled, shown by its first
            // child's top being above 0. Once set, the flag stays true until the next onDown.
            if (f < 0.0f && SheetFragment.this.sheet.getTranslationY() <= 0.0f) {
                this.interceptedByList = true;
            } else if (f > 0.0f && SheetFragment.this.listView.getChildAt(0).getTop() < 0) {
                this.interceptedByList = true;
            }
            return this.interceptedByList;
        }
    };
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    protected ViewGroup header;
    protected ListView listView;
    /**
     * The smallest translation the sheet may reach, which is its highest position.
     */
    protected float minOffset = 0.0f;
    protected SlideListener listener = null;
    /**
     * Set by onScroll and cleared by onDown and onFling; onTouch reads it on ACTION_UP to tell a
     * drag from a tap.
     */
    private boolean scrolling;

    protected boolean shown;
    /**
     * The translation at which a shown sheet rests. When it is 0, updateMinOffset does nothing and
     * expansion is disabled.
     */
    protected float sheetHeight = 0.0f;
    protected View sheet;
    protected TextView titleView;

    public interface SlideListener {
        void onSlide(float f);
    }

    public final void setListener(SlideListener slideListener) {
        this.listener = slideListener;
    }

    public final void applyPadding() {
        // Replaces the header's left and right padding with a dimension resource and keeps its top
        // and bottom padding.
        int dimensionPixelSize = getResources().getDimensionPixelSize(2131165271);
        this.header.setPadding(dimensionPixelSize, this.header.getPaddingTop(), dimensionPixelSize, this.header.getPaddingBottom());
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.gestureDetector.onTouchEvent(motionEvent)) {
            return true;
        }
        // Action 1 is ACTION_UP. When a drag ends without a fling, the sheet snaps: with
        // sheetHeight 400, a release at 450 hides it and a release at 300 animates it to
        // minOffset.
        if (motionEvent.getAction() == 1 && this.scrolling) {
            float translationY = this.sheet.getTranslationY();
            float f = this.sheetHeight;
            if (translationY > f) {
                setShown(false);
            } else if (!(f <= 0.0f)) {
                animateTo(this.minOffset);
            }
            return true;
        }
        return false;
    }

    @SuppressLint({"ClickableViewAccessibility"})
    protected final void inflateViews(LayoutInflater layoutInflater, ViewGroup viewGroup, int i) {
        this.container = (ViewGroup) layoutInflater.inflate(i, viewGroup, false);
        this.sheet = this.container.findViewById(2131361984);
        this.listView = (ListView) this.container.findViewById(2131362152);
        this.titleView = (TextView) this.container.findViewById(2131362402);
        this.header = (ViewGroup) this.container.findViewById(2131361985);
        this.gestureDetector = new GestureDetector(this.sheet.getContext(), this.gestureListener);
        this.header.setOnTouchListener(this);
        this.listView.setOnTouchListener(this);
        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
            public final void onGlobalLayout() {
                // Runs on every layout pass. Once the height is positive it resets the slide and
                // reapplies a setShown(true) that was requested before layout.
                SheetFragment.this.containerHeight = (float) SheetFragment.this.container.getHeight();
                if (SheetFragment.this.containerHeight > 0.0f) {
                    SheetFragment.this.resetSlide();
                    if (SheetFragment.this.shown) {
                        SheetFragment.this.setShown(true);
                    }
                }
            }
        };
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        // The adapter starts with an empty list.
        this.adapter = new ListAdapters.ItemAdapter(this.listView.getContext(), new ArrayList<>());
        this.listView.setAdapter(this.adapter);
        this.listView.setDividerHeight(0);
        this.listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
            public final void onGlobalLayout() {
                // Recomputes the upper limit whenever the list is laid out again, for example
                // after its items change.
                SheetFragment.this.updateMinOffset();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.sheet.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
    }

    /**
     * Clearing sheetHeight makes updateMinOffset a no-op until sheetHeight is set again. The
     * method is not final, so a subclass override runs on each layout pass with a positive height.
     */
    protected void resetSlide() {
        this.sheetHeight = 0.0f;
        updateMinOffset();
    }

    /**
     * f is how far the list's last item reaches past the visible part of the list while the sheet
     * rests at sheetHeight. minOffset is sheetHeight minus f, but not below 0. Example: with
     * sheetHeight 400, a list height of 1000 and a last bottom of 750, the visible height is 600,
     * f is 150 and minOffset is 250. With no adapter, an empty adapter or no container height,
     * minOffset equals sheetHeight. If that child is not laid out, minOffset is 0.
     */
    private void updateMinOffset() {
        float f;
        if (this.sheetHeight != 0.0f) {
            Adapter adapter2 = this.listView.getAdapter();
            if (adapter2 == null || this.containerHeight == 0.0f) {
                f = 0.0f;
            } else {
                int count = adapter2.getCount() - 1;
                if (count < 0) {
                    f = 0.0f;
                } else {
                    View childAt = this.listView.getChildAt(count);
                    if (childAt == null) {
                        f = this.sheetHeight;
                    } else {
                        float bottom = (float) childAt.getBottom();
                        float height = ((float) this.listView.getHeight()) - this.sheetHeight;
                        if (height < bottom) {
                            f = bottom - height;
                        } else {
                            f = 0.0f;
                        }
                    }
                }
            }
            this.minOffset = Math.max(0.0f, this.sheetHeight - f);
            // If the sheet now sits above the new limit and is visible, it is moved down to the
            // limit.
            if (this.minOffset > this.sheet.getTranslationY() && isSheetVisible()) {
                animateTo(this.minOffset);
            }
        }
    }

    public final boolean isSheetVisible() {
        return this.container.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides at once with no animation. The view change only happens after layout, but the flag is
     * always cleared.
     */
    public final void hide() {
        this.shown = false;
        if (this.containerHeight > 0.0f && this.container.getVisibility() == View.VISIBLE) {
            this.container.setVisibility(View.GONE);
        }
    }

    /**
     * The duration scales with distance: moving 200 pixels with sheetHeight 400 takes 125 ms. The
     * end listener writes the target value, so the sheet ends exactly there. The slide value
     * reported here is the animated translation minus sheetHeight.
     */
    private void animateTo(final float f) {
        float translationY = this.sheet.getTranslationY() - f;
        if (translationY != 0.0f) {
            int abs = (int) ((Math.abs(translationY) / this.sheetHeight) * 250.0f);
            ObjectAnimator duration = ObjectAnimator.ofFloat(this.sheet, View.TRANSLATION_Y, f).setDuration((long) abs);
            duration.addListener(new AnimatorListenerAdapter() {
                @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
                public final void onAnimationEnd(Animator animator) {
                    SheetFragment.this.sheet.setTranslationY(f);
                }
            });
            if (this.listener != null) {
                duration.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
                    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                        SheetFragment.this.listener.onSlide(((Float) valueAnimator.getAnimatedValue()).floatValue() - SheetFragment.this.sheetHeight);
                    }
                });
            }
            duration.start();
        }
    }

    public final void setShown(boolean z) {
        this.shown = z;
        // Before layout only the flag is stored; the layout listener calls this again once the
        // container has a height.
        if (this.containerHeight == 0.0f) {
            return;
        }
        if (z) {
            // When coming from hidden, the sheet starts fully below the container and the list is
            // scrolled back to its first item.
            if (this.container.getVisibility() != View.VISIBLE) {
                this.sheet.setTranslationY((float) this.container.getHeight());
                if (this.listView.getChildCount() > 0) {
                    this.listView.setSelection(0);
                }
            }
            this.container.setVisibility(View.VISIBLE);
            ObjectAnimator duration = ObjectAnimator.ofFloat(this.sheet, View.TRANSLATION_Y, this.sheetHeight).setDuration(250L);
            duration.addListener(new AnimatorListenerAdapter() {
                @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
                public final void onAnimationEnd(Animator animator) {
                    SheetFragment.this.sheet.setTranslationY(SheetFragment.this.sheetHeight);
                }
            });
            if (this.listener != null) {
                duration.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
                    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                        SheetFragment.this.listener.onSlide((SheetFragment.this.container.getHeight() / 2.0f) - ((float) SheetFragment.this.sheet.getHeight()) + ((Float) valueAnimator.getAnimatedValue()).floatValue());
                    }
                });
            }
            duration.start();
            return;
        }
        // Hiding slides the sheet down by its own height, and the container is set to GONE only
        // after the animation ends.
        ObjectAnimator duration2 = ObjectAnimator.ofFloat(this.sheet, View.TRANSLATION_Y, (float) this.sheet.getHeight()).setDuration(250L);
        duration2.addListener(new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public final void onAnimationEnd(Animator animator) {
                SheetFragment.this.container.setVisibility(View.GONE);
            }
        });
        if (this.listener != null) {
            duration2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override // android.animation.ValueAnimator.AnimatorUpdateListener
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    SheetFragment.this.listener.onSlide(((SheetFragment.this.container.getHeight() / 2.0f) - ((float) SheetFragment.this.sheet.getHeight())) + ((Float) valueAnimator.getAnimatedValue()).floatValue());
                }
            });
        }
        duration2.start();
    }
}
