/*
 * Draws a CompoundButton as a dome: a central disk ringed by concentric bands, each band carrying
 * a label arc on its top half and a value arc on its bottom half, with a LoadingSpinner view
 * stacked over the disk. Touches go through a GestureDetector whose callbacks tilt the dome by
 * writing scrollOffset. On release, animateZoomTo uses computeLayout to scale and shift the dome
 * so that one half fills the view, while taps toggle the switch or report a ring code to the
 * DomeDelegate. layoutRing caches radii, paths and text layouts, and onDraw reads them with the
 * animated fields scrollOffset, zoomScale, verticalOffset and zoomProgress.
 */
package app.vpn;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

/**
 * A switch drawn as a dome of nested rings around a central disk. Dragging or
 * tapping the rings zooms the view to the top or bottom half of the dome.
 */
@SuppressLint("ViewConstructor")
public final class ZoomRingSwitch extends CompoundButton implements Handler.Callback, Events.StateListener, Host.Refreshable, Host.AttachObserver {

    private static char charKey;
    private static int intKey;
    private static long longKey;
    /**
     * Ring fill colors indexed by ring position, loaded from an integer array resource in
     * initViews; being static, the most recently constructed instance sets them for every
     * instance.
     */
    private static int[] ringColors;
    /**
     * Read once at class load and added to the press time to schedule message 2, the custom long
     * press, because the detector's own long press is turned off in initViews.
     */
    private static final int longPressTimeout;
    /**
     * Codes passed to DomeDelegate.notifySelected for top-half label positions, indexed by layer
     * id; keyCodes serves bottom-half value positions the same way, and RingCursor.currentValue
     * picks between the two.
     */
    private static final int[] stepCodes;
    private static final int[] keyCodes;
    /**
     * Five string resources that initViews joins with the connected and disconnected words to fill
     * activeLabels and inactiveLabels; entries 3 and 4 are the alternates that setSelection copies
     * into slot 2.
     */
    private static final int[] labelResIds;
    /**
     * Static, so shared by all instances: filled by initViews, with slot 2 overwritten by
     * setSelection. onDraw and the accessibility helper index both arrays by layer id and pick the
     * active or inactive set per ring.
     */
    private static final String[] activeLabels;
    private static final String[] inactiveLabels;
    /**
     * Plural resources for the three value texts: slots 0 and 1 come from traffic byte counts,
     * slot 2 from setCountdown; their count fixes the length of valueTexts.
     */
    private static final int[] pluralResIds;

    static {
        initConstants();
        ViewConfiguration.getMaximumFlingVelocity();
        Color.argb(0x00, 0x00, 0x00, 0x00);
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        stepCodes = new int[]{1, 2, 3};
        keyCodes = new int[]{103, 102, 101};
        labelResIds = new int[]{2131821911, 2131820801, 2131821571, 2131821571, 2131822038};
        activeLabels = new String[5];
        inactiveLabels = new String[5];
        pluralResIds = new int[]{2131755034, 2131755021, 2131755043};
    }

    /**
     * Last state received by onStateChanged; it is null until the first call, and onDraw then
     * treats it as not CONNECTING and not CONNECTED.
     */
    private Events.ConnectionState connectionState;
    private DomeDelegate domeDelegate;
    private String expiredText;
    private int iconAlpha;
    private GestureDetector gestureDetector;
    private String subtitle;
    private float ringStroke;
    /**
     * Radius of the central disk in unscaled dome coordinates, 0.45 of baseRadius as computeLayout
     * sets it; baseRadius is the outer edge of the outermost ring.
     */
    private float radius;
    private boolean layerTextsHidden;
    private int inactiveColor;
    private boolean expired;
    private String timerText;
    private float strokeBase;
    /**
     * Radial width of one ring band, (baseRadius - radius) / itemCount. It is also the drag needed
     * to leave a zoomed state and the clamp on scrolling while zoomed.
     */
    private float itemSpacing;
    /**
     * Drag distance, 0.6 of the band span, at which the unzoomed dome stops following the finger;
     * releasing at or beyond it zooms in.
     */
    private float tiltRange;
    /**
     * Vertical tilt of the dome in dome coordinates, positive when dragged down. Scroll gestures
     * and the wobble, blink and zoom animators write it; onDraw and the spinner read it.
     */
    private float scrollOffset;
    /**
     * True after a press that began inside hitRadius; onDraw then paints the center highlight, and
     * on release the dome animates back even at zero offset.
     */
    private boolean dragging;
    private Drawable icon;
    private int idleColor;
    private int busyColor;
    private ExploreByTouchHelper accessHelper;
    private ValueAnimator blinkAnimator;
    private View layoutGuide;
    private int activeColor;
    private ValueAnimator wobbleAnimator;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Base text size for ring labels and values, 0.45 of a quarter of the band span; onDraw caps
     * the label and value sizes at it before the zoom boost is applied.
     */
    private float innerRadius;
    private int accentColor;
    private String uncheckedLabel;
    private String checkedLabel;
    private ColorStateList textColors;
    private int textColor;
    private float baseRadius;
    private LoadingSpinner spinner;
    private String centerText;
    private int highlightColor;
    private boolean largeScreen;
    private StaticLayout offTextLayout;
    private String connectedText;
    private StaticLayout connectedLayout;
    private String onText;
    private int centerColor;
    private float centerX;
    private int centerHighlightColor;
    private int focusColor;
    private StaticLayout onTextLayout;
    /**
     * 0.8 of the disk radius. Taps inside it toggle the switch, and ring taps must lie within it
     * horizontally of the center.
     */
    private float hitRadius;
    private String offText;
    private float centerY;
    private ValueAnimator slideAnimator;
    private StaticLayout expiredLayout;
    private final Handler handler;
    /**
     * Canvas scale about the dome center: 1 when normal, RingGeometry.scale when zoomed, animated
     * between the two.
     */
    private float zoomScale;
    private float zoomProgress;   // 0=normal, 1=fully zoomed
    /**
     * Set to a zoomed target as soon as animateZoomTo starts, but to NORMAL only when the zoom-out
     * animation ends.
     */
    private ZoomState zoomState;
    private float verticalOffset; // dome shift while zoomed
    /**
     * Pixels kept free above and below the dome, from setInternalPadding; computeLayout centers
     * the dome in the height that remains.
     */
    private int internalTop;
    private int internalBottom;
    private float zoomBoost;      // text size boost when zoomed
    private final GestureDetector.SimpleOnGestureListener gestureListener;
    private final Paint ringPaint;
    private final TextPaint textPaint;   // label text
    private final TextPaint titlePaint;
    private final TextPaint subtitlePaint;
    private final Paint emphasisPaint;
    private final Paint fillPaint;
    private final Paint dotPaint;
    private final Paint eraseDotPaint;
    private final Paint fadePaint;
    private final Path focusPath;
    private final Paint focusPaint;
    private final RectF arcBounds;
    private final Path labelPath;
    private final RectF labelBounds;
    private final Path indicatorPath;
    /**
     * When positive, the timer line replaces the wrapped subtitle under the first value in the
     * bottom zoom.
     */
    private long timerMillis;
    /**
     * Subtitle split into lines by setSubtitleText; it is filled only in the bottom zoom and
     * cleared when the subtitle is null.
     */
    private final ArrayList<String> wrappedLines;
    /**
     * Fraction of the disk radius used as the on/off word size; it starts at 0.4 and initViews
     * shrinks it for long translations.
     */
    private float labelScale;
    private final float textSizeRatio;
    private final int[] itemColors;        // per-item custom colors
    /**
     * Per-layer flags from updateLayerStates. A disabled layer draws its label and value in
     * inactiveColor and its ring as an outline.
     */
    private final boolean[] itemEnabled;
    /**
     * Locked layers count as active only while the switch is checked, and their rings fill with
     * the slide animation; layer 2 is unlocked, so it depends on itemEnabled alone.
     */
    private final boolean[] itemLocked;
    /**
     * Label slot, 3 or 4, last copied into slot 2 by setSelection. Starting at 3 means the first
     * update copies only when the VPN is connected.
     */
    private int selectionModeValue;
    /**
     * Texts drawn on the bottom arcs, indexed by layer id. Null entries are skipped, so a ring
     * shows no value until one of the setters fills it.
     */
    private final String[] valueTexts;
    /**
     * Layer order shared by every RingCursor; its length is itemCount.
     */
    private final DefaultIndexMap ringLayout;
    private final int itemCount;
    /**
     * Keyboard and accessibility position; its minPosition and maxPosition narrow to one half
     * while zoomed.
     */
    private final RingCursor cursor;
    /**
     * Driven by slideAnimator from itemCount down to 0 after a check change; onDraw turns 0 into
     * -1, so the resting value differs from the last animation frame.
     */
    private int highlightIndex;
    /**
     * Resource of the rasterized protection icon; together with iconBitmap it lets
     * setProtectionLogState skip rasterizing the same icon again.
     */
    private int iconResId;
    private Bitmap iconBitmap;
    private final Matrix iconMatrix;

    /**
     * Only reads two platform values and returns nothing; calling it changes no field of this
     * view.
     */
    private static void validateState() {
        View.MeasureSpec.getSize(0);
        ViewConfiguration.getPressedStateDuration();
    }

    /**
     * Builds paints, paths, per-layer arrays and the gesture listener, then calls initViews, which
     * adds this view and its spinner to parent, so the caller must not add it again. The same
     * listener is written out in each of the three constructors, so a change must be made in all
     * of them.
     */
    public ZoomRingSwitch(ViewGroup parent) {
        super(parent.getContext());
        this.handler = new Handler(this);
        this.zoomScale = 1f;
        this.zoomProgress = 0f;
        this.zoomState = ZoomState.NORMAL;
        this.verticalOffset = 0f;
        this.internalTop = 0;
        this.internalBottom = 0;
        this.zoomBoost = 1f;
        gestureListener = new GestureDetector.SimpleOnGestureListener() {

            // Finger travel since the last down event, positive downward; reset in onDown, and the
            // source of scrollOffset during a drag.
            private float scrollAccum;

            // Returning true claims the gesture so the detector keeps delivering scroll and tap
            // callbacks; clearing scrollAccum starts each drag from zero.
            @Override
            public final boolean onDown(MotionEvent motionevent) {
                validateState();
                scrollAccum = 0f;
                return true;
            }

            // Ignored while zoomed. Sets dragging when the press lands inside hitRadius, and
            // schedules message 2 at the press time plus the long-press timeout when it lands
            // inside the box |dx| <= radius, |dy| <= baseRadius. handleMessage then starts the
            // wobble unless a scroll, fling or tap removes the message first.
            @Override
            public final void onShowPress(MotionEvent motionevent) {
                validateState();
                if (zoomState != ZoomState.NORMAL) {
                    return;
                }
                handler.removeMessages(2);
                float gDx = motionevent.getX() - centerX;
                float distX = Math.abs(gDx);
                gDx = motionevent.getY() - centerY;
                float distY = Math.abs(gDx);
                // gDx now holds the vertical difference, so this is the squared distance from the
                // center.
                float distSq = distX * distX + gDx * gDx;
                dragging = distSq < hitRadius * hitRadius;
                if (distX <= radius && distY <= baseRadius) {
                    handler.sendEmptyMessageAtTime(2, motionevent.getDownTime() + longPressTimeout);
                }
                invalidate();
                super.onShowPress(motionevent);
            }

            @Override
            public final boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
                validateState();
                handler.removeMessages(2);
                return super.onFling(motionevent, motionevent1, f, f1);
            }

            // A tap during the wobble only stops it. If accessibility focus rests on a ring
            // position, that ring is reported. Otherwise the tap is measured in dome coordinates
            // and toggles the switch, zooms in, or, when already zoomed, reports the tapped ring.
            @Override
            public final boolean onSingleTapConfirmed(MotionEvent motionevent) {
                validateState();
                // In Android constants 8194 is the mouse source and button state 1 the primary
                // button, so a mouse click counts only with the primary button.
                if (motionevent.getSource() == 8194 && motionevent.getButtonState() != 1) {
                    return true;
                }
                dragging = false;
                if (wobbleAnimator.isRunning()) {
                    wobbleAnimator.cancel();
                    invalidate();
                    return true;
                }
                RingCursor cursor = new RingCursor(ringLayout);
                cursor.position = accessHelper.getAccessibilityFocusedVirtualViewId();
                boolean onTopRing = cursor.position >= 0 && cursor.position < cursor.size;
                boolean onBottomRing = cursor.position > cursor.size && cursor.position <= cursor.lastPosition;
                if (!onTopRing && !onBottomRing) {
                    // Removes the zoom: the on-screen shift verticalOffset * zoomScale is
                    // subtracted, then the result is divided by zoomScale so it compares with
                    // radius and hitRadius.
                    float tapDx = Math.abs(motionevent.getX() - centerX) / zoomScale;
                    float tapDy = Math.abs(motionevent.getY() - centerY - verticalOffset * zoomScale) / zoomScale;
                    float tapDistSq = tapDx * tapDx + tapDy * tapDy;
                    float radiusSq = hitRadius * hitRadius;
                    if (tapDistSq < radiusSq) {
                        // toggle when tapping the center
                        validateState();
                        if (isEnabled()) {
                            playSoundEffect(0);
                            performClick();
                        }
                        return true;
                    }
                    float tapRadiusSq = radius * radius;
                    float maxRadiusSq = baseRadius * baseRadius;
                    // The tap must fall in the band between radius and baseRadius and inside a
                    // vertical strip of half-width hitRadius around the center.
                    if (tapDistSq > tapRadiusSq && tapDistSq < maxRadiusSq && tapDx < hitRadius) {
                        playSoundEffect(0);
                        if (zoomState != ZoomState.NORMAL) {
                            // Maps distance to a ring index, 0 being the outermost. With itemCount
                            // 3, radius 45 and baseRadius 100, a tap at distance 95 gives (50 /
                            // 55) * 3 = 2.72, truncated to 2, so value = 3 - 2 - 1 = 0.
                            int value = itemCount - (int) ((Math.sqrt(tapDistSq) - radius) / (baseRadius - radius) * itemCount) - 1;
                            validateState();
                            boolean fromTop = zoomState == ZoomState.ZOOMED_TO_TOP;
                            RingCursor cursor2 = new RingCursor(ringLayout);
                            // Top positions count from the outer ring inward and bottom ones back
                            // from lastPosition, so value 0 becomes position 0 in the top zoom and
                            // lastPosition, 6 with three layers, in the bottom zoom.
                            cursor2.position = fromTop ? value : cursor2.lastPosition - value;
                            notifyDelegate(cursor2);
                            return true;
                        }
                        // Unzoomed, a ring tap zooms to the half that was tapped; the detector's
                        // default result follows.
                        animateZoomTo(motionevent.getY() < centerY ? ZoomState.ZOOMED_TO_TOP : ZoomState.ZOOMED_TO_BOTTOM, true);
                    }
                    return super.onSingleTapConfirmed(motionevent);
                }
                notifyDelegate(cursor);
                return true;
            }

            // Cancels the pending long press and returns the default false, so onTouchEvent still
            // runs its release handling for the up event.
            @Override
            public final boolean onSingleTapUp(MotionEvent motionevent) {
                validateState();
                handler.removeMessages(2);
                return super.onSingleTapUp(motionevent);
            }

            // distanceY is the previous position minus the current one, so subtracting it adds
            // downward travel. Zoomed, the offset follows the drag divided by zoomScale and is
            // clamped to ±itemSpacing. Unzoomed inside the dome box, it follows the finger until
            // |scrollAccum| reaches tiltRange and is pinned there; for example, with tiltRange 132
            // an accumulated 150 gives 132, and later events return without redrawing. A drag
            // outside the box resets both values.
            @Override
            public final boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
                handler.removeMessages(2);
                wobbleAnimator.cancel();
                float gX = motionevent.getX();
                float distX = Math.abs(gX - centerX);
                float gY = motionevent.getY();
                float distY = Math.abs(gY - centerY);

                if (zoomState != ZoomState.NORMAL) {
                    // Handle scroll when zoomed
                    scrollAccum -= f1;
                    scrollOffset = Math.max(-itemSpacing, Math.min(itemSpacing, scrollAccum / zoomScale));
                } else if (distX < radius && distY < baseRadius) {
                    scrollAccum -= f1;
                    if (Math.abs(scrollAccum) >= tiltRange) {
                        if (Math.abs(scrollOffset) >= tiltRange) {
                            return true;
                        }
                        scrollOffset = Math.signum(scrollAccum) * tiltRange;
                    } else {
                        scrollOffset = scrollAccum;
                    }
                } else {
                    scrollOffset = 0f;
                    scrollAccum = 0f;
                }

                invalidate();
                return true;
            }
        };
        ringPaint = new Paint();
        textPaint = new TextPaint();
        titlePaint = new TextPaint();
        subtitlePaint = new TextPaint();
        emphasisPaint = new Paint();
        fillPaint = new Paint();
        dotPaint = new Paint();
        eraseDotPaint = new Paint();
        fadePaint = new Paint();
        focusPath = new Path();
        focusPaint = new Paint();
        arcBounds = new RectF();
        labelPath = new Path();
        labelBounds = new RectF();
        indicatorPath = new Path();
        timerMillis = 0L;
        wrappedLines = new ArrayList<>();
        labelScale = 0.4f;
        textSizeRatio = 0.13333334f;
        itemColors = new int[]{0, 0, 0, 0};
        itemEnabled = new boolean[]{true, true, true};
        itemLocked = new boolean[]{true, true, false};
        selectionModeValue = 3;
        valueTexts = new String[pluralResIds.length];
        ringLayout = new DefaultIndexMap();
        itemCount = ringLayout.order.length;
        cursor = new RingCursor(ringLayout);
        highlightIndex = -1;
        iconResId = -1;
        iconBitmap = null;
        iconMatrix = new Matrix();
        initViews(parent);
    }

    /**
     * Same setup as the single-argument constructor, with the attribute set passed to
     * CompoundButton; its gesture listener must stay identical to the first one.
     */
    public ZoomRingSwitch(ViewGroup parent, AttributeSet attributeSet) {
        super(parent.getContext(), attributeSet);
        this.handler = new Handler(this);
        this.zoomScale = 1f;
        this.zoomProgress = 0f;
        this.zoomState = ZoomState.NORMAL;
        this.verticalOffset = 0f;
        this.internalTop = 0;
        this.internalBottom = 0;
        this.zoomBoost = 1f;
        gestureListener = new GestureDetector.SimpleOnGestureListener() {

            private float scrollAccum;

            @Override
            public final boolean onDown(MotionEvent motionevent) {
                validateState();
                scrollAccum = 0f;
                return true;
            }

            @Override
            public final void onShowPress(MotionEvent motionevent) {
                validateState();
                if (zoomState != ZoomState.NORMAL) {
                    return;
                }
                handler.removeMessages(2);
                float gDx = motionevent.getX() - centerX;
                float distX = Math.abs(gDx);
                gDx = motionevent.getY() - centerY;
                float distY = Math.abs(gDx);
                float distSq = distX * distX + gDx * gDx;
                dragging = distSq < hitRadius * hitRadius;
                if (distX <= radius && distY <= baseRadius) {
                    handler.sendEmptyMessageAtTime(2, motionevent.getDownTime() + longPressTimeout);
                }
                invalidate();
                super.onShowPress(motionevent);
            }

            @Override
            public final boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
                validateState();
                handler.removeMessages(2);
                return super.onFling(motionevent, motionevent1, f, f1);
            }

            @Override
            public final boolean onSingleTapConfirmed(MotionEvent motionevent) {
                validateState();
                if (motionevent.getSource() == 8194 && motionevent.getButtonState() != 1) {
                    return true;
                }
                dragging = false;
                if (wobbleAnimator.isRunning()) {
                    wobbleAnimator.cancel();
                    invalidate();
                    return true;
                }
                RingCursor cursor = new RingCursor(ringLayout);
                cursor.position = accessHelper.getAccessibilityFocusedVirtualViewId();
                boolean onTopRing = cursor.position >= 0 && cursor.position < cursor.size;
                boolean onBottomRing = cursor.position > cursor.size && cursor.position <= cursor.lastPosition;
                if (!onTopRing && !onBottomRing) {
                    float tapDx = Math.abs(motionevent.getX() - centerX) / zoomScale;
                    float tapDy = Math.abs(motionevent.getY() - centerY - verticalOffset * zoomScale) / zoomScale;
                    float tapDistSq = tapDx * tapDx + tapDy * tapDy;
                    float radiusSq = hitRadius * hitRadius;
                    if (tapDistSq < radiusSq) {
                        // toggle when tapping the center
                        validateState();
                        if (isEnabled()) {
                            playSoundEffect(0);
                            performClick();
                        }
                        return true;
                    }
                    float tapRadiusSq = radius * radius;
                    float maxRadiusSq = baseRadius * baseRadius;
                    if (tapDistSq > tapRadiusSq && tapDistSq < maxRadiusSq && tapDx < hitRadius) {
                        playSoundEffect(0);
                        if (zoomState != ZoomState.NORMAL) {
                            int value = itemCount - (int) ((Math.sqrt(tapDistSq) - radius) / (baseRadius - radius) * itemCount) - 1;
                            validateState();
                            boolean fromTop = zoomState == ZoomState.ZOOMED_TO_TOP;
                            RingCursor cursor2 = new RingCursor(ringLayout);
                            cursor2.position = fromTop ? value : cursor2.lastPosition - value;
                            notifyDelegate(cursor2);
                            return true;
                        }
                        animateZoomTo(motionevent.getY() < centerY ? ZoomState.ZOOMED_TO_TOP : ZoomState.ZOOMED_TO_BOTTOM, true);
                    }
                    return super.onSingleTapConfirmed(motionevent);
                }
                notifyDelegate(cursor);
                return true;
            }

            @Override
            public final boolean onSingleTapUp(MotionEvent motionevent) {
                validateState();
                handler.removeMessages(2);
                return super.onSingleTapUp(motionevent);
            }

            @Override
            public final boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
                handler.removeMessages(2);
                wobbleAnimator.cancel();
                float gX = motionevent.getX();
                float distX = Math.abs(gX - centerX);
                float gY = motionevent.getY();
                float distY = Math.abs(gY - centerY);

                if (zoomState != ZoomState.NORMAL) {
                    // Handle scroll when zoomed
                    scrollAccum -= f1;
                    scrollOffset = Math.max(-itemSpacing, Math.min(itemSpacing, scrollAccum / zoomScale));
                } else if (distX < radius && distY < baseRadius) {
                    scrollAccum -= f1;
                    if (Math.abs(scrollAccum) >= tiltRange) {
                        if (Math.abs(scrollOffset) >= tiltRange) {
                            return true;
                        }
                        scrollOffset = Math.signum(scrollAccum) * tiltRange;
                    } else {
                        scrollOffset = scrollAccum;
                    }
                } else {
                    scrollOffset = 0f;
                    scrollAccum = 0f;
                }

                invalidate();
                return true;
            }
        };
        ringPaint = new Paint();
        textPaint = new TextPaint();
        titlePaint = new TextPaint();
        subtitlePaint = new TextPaint();
        emphasisPaint = new Paint();
        fillPaint = new Paint();
        dotPaint = new Paint();
        eraseDotPaint = new Paint();
        fadePaint = new Paint();
        focusPath = new Path();
        focusPaint = new Paint();
        arcBounds = new RectF();
        labelPath = new Path();
        labelBounds = new RectF();
        indicatorPath = new Path();
        timerMillis = 0L;
        wrappedLines = new ArrayList<>();
        labelScale = 0.4f;
        textSizeRatio = 0.13333334f;
        itemColors = new int[]{0, 0, 0, 0};
        itemEnabled = new boolean[]{true, true, true};
        itemLocked = new boolean[]{true, true, false};
        selectionModeValue = 3;
        valueTexts = new String[pluralResIds.length];
        ringLayout = new DefaultIndexMap();
        itemCount = ringLayout.order.length;
        cursor = new RingCursor(ringLayout);
        highlightIndex = -1;
        iconResId = -1;
        iconBitmap = null;
        iconMatrix = new Matrix();
        initViews(parent);
    }

    /**
     * Same setup again, also passing the default style attribute to CompoundButton.
     */
    public ZoomRingSwitch(ViewGroup parent, AttributeSet attributeSet, int i) {
        super(parent.getContext(), attributeSet, i);
        this.handler = new Handler(this);
        this.zoomScale = 1f;
        this.zoomProgress = 0f;
        this.zoomState = ZoomState.NORMAL;
        this.verticalOffset = 0f;
        this.internalTop = 0;
        this.internalBottom = 0;
        this.zoomBoost = 1f;
        gestureListener = new GestureDetector.SimpleOnGestureListener() {

            private float scrollAccum;

            @Override
            public final boolean onDown(MotionEvent motionevent) {
                validateState();
                scrollAccum = 0f;
                return true;
            }

            @Override
            public final void onShowPress(MotionEvent motionevent) {
                validateState();
                if (zoomState != ZoomState.NORMAL) {
                    return;
                }
                handler.removeMessages(2);
                float gDx = motionevent.getX() - centerX;
                float distX = Math.abs(gDx);
                gDx = motionevent.getY() - centerY;
                float distY = Math.abs(gDx);
                float distSq = distX * distX + gDx * gDx;
                dragging = distSq < hitRadius * hitRadius;
                if (distX <= radius && distY <= baseRadius) {
                    handler.sendEmptyMessageAtTime(2, motionevent.getDownTime() + longPressTimeout);
                }
                invalidate();
                super.onShowPress(motionevent);
            }

            @Override
            public final boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
                validateState();
                handler.removeMessages(2);
                return super.onFling(motionevent, motionevent1, f, f1);
            }

            @Override
            public final boolean onSingleTapConfirmed(MotionEvent motionevent) {
                validateState();
                if (motionevent.getSource() == 8194 && motionevent.getButtonState() != 1) {
                    return true;
                }
                dragging = false;
                if (wobbleAnimator.isRunning()) {
                    wobbleAnimator.cancel();
                    invalidate();
                    return true;
                }
                RingCursor cursor = new RingCursor(ringLayout);
                cursor.position = accessHelper.getAccessibilityFocusedVirtualViewId();
                boolean onTopRing = cursor.position >= 0 && cursor.position < cursor.size;
                boolean onBottomRing = cursor.position > cursor.size && cursor.position <= cursor.lastPosition;
                if (!onTopRing && !onBottomRing) {
                    float tapDx = Math.abs(motionevent.getX() - centerX) / zoomScale;
                    float tapDy = Math.abs(motionevent.getY() - centerY - verticalOffset * zoomScale) / zoomScale;
                    float tapDistSq = tapDx * tapDx + tapDy * tapDy;
                    float radiusSq = hitRadius * hitRadius;
                    if (tapDistSq < radiusSq) {
                        // toggle when tapping the center
                        validateState();
                        if (isEnabled()) {
                            playSoundEffect(0);
                            performClick();
                        }
                        return true;
                    }
                    float tapRadiusSq = radius * radius;
                    float maxRadiusSq = baseRadius * baseRadius;
                    if (tapDistSq > tapRadiusSq && tapDistSq < maxRadiusSq && tapDx < hitRadius) {
                        playSoundEffect(0);
                        if (zoomState != ZoomState.NORMAL) {
                            int value = itemCount - (int) ((Math.sqrt(tapDistSq) - radius) / (baseRadius - radius) * itemCount) - 1;
                            validateState();
                            boolean fromTop = zoomState == ZoomState.ZOOMED_TO_TOP;
                            RingCursor cursor2 = new RingCursor(ringLayout);
                            cursor2.position = fromTop ? value : cursor2.lastPosition - value;
                            notifyDelegate(cursor2);
                            return true;
                        }
                        animateZoomTo(motionevent.getY() < centerY ? ZoomState.ZOOMED_TO_TOP : ZoomState.ZOOMED_TO_BOTTOM, true);
                    }
                    return super.onSingleTapConfirmed(motionevent);
                }
                notifyDelegate(cursor);
                return true;
            }

            @Override
            public final boolean onSingleTapUp(MotionEvent motionevent) {
                validateState();
                handler.removeMessages(2);
                return super.onSingleTapUp(motionevent);
            }

            @Override
            public final boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
                handler.removeMessages(2);
                wobbleAnimator.cancel();
                float gX = motionevent.getX();
                float distX = Math.abs(gX - centerX);
                float gY = motionevent.getY();
                float distY = Math.abs(gY - centerY);

                if (zoomState != ZoomState.NORMAL) {
                    // Handle scroll when zoomed
                    scrollAccum -= f1;
                    scrollOffset = Math.max(-itemSpacing, Math.min(itemSpacing, scrollAccum / zoomScale));
                } else if (distX < radius && distY < baseRadius) {
                    scrollAccum -= f1;
                    if (Math.abs(scrollAccum) >= tiltRange) {
                        if (Math.abs(scrollOffset) >= tiltRange) {
                            return true;
                        }
                        scrollOffset = Math.signum(scrollAccum) * tiltRange;
                    } else {
                        scrollOffset = scrollAccum;
                    }
                } else {
                    scrollOffset = 0f;
                    scrollAccum = 0f;
                }

                invalidate();
                return true;
            }
        };
        ringPaint = new Paint();
        textPaint = new TextPaint();
        titlePaint = new TextPaint();
        subtitlePaint = new TextPaint();
        emphasisPaint = new Paint();
        fillPaint = new Paint();
        dotPaint = new Paint();
        eraseDotPaint = new Paint();
        fadePaint = new Paint();
        focusPath = new Path();
        focusPaint = new Paint();
        arcBounds = new RectF();
        labelPath = new Path();
        labelBounds = new RectF();
        indicatorPath = new Path();
        timerMillis = 0L;
        wrappedLines = new ArrayList<>();
        labelScale = 0.4f;
        textSizeRatio = 0.13333334f;
        itemColors = new int[]{0, 0, 0, 0};
        itemEnabled = new boolean[]{true, true, true};
        itemLocked = new boolean[]{true, true, false};
        selectionModeValue = 3;
        valueTexts = new String[pluralResIds.length];
        ringLayout = new DefaultIndexMap();
        itemCount = ringLayout.order.length;
        cursor = new RingCursor(ringLayout);
        highlightIndex = -1;
        iconResId = -1;
        iconBitmap = null;
        iconMatrix = new Matrix();
        initViews(parent);
    }

    /**
     * Release-to-zoom in onTouchEvent needs the delegate, and it adds its own animators to every
     * zoom. notifyDelegate calls it directly, so it must be set before ring selections can happen.
     */
    public final void setDomeViewDelegate(DomeDelegate dom) {
        domeDelegate = dom;
    }

    /**
     * Message 2 is the delayed long press from onShowPress. The wobble range is set again here
     * because setupWobbleAnimator runs in initViews, before layoutRing has computed tiltRange.
     */
    @Override
    public final boolean handleMessage(Message message) {
        if (message.what == 2) {
            // long press on the dome starts the wobble hint
            validateState();
            wobbleAnimator.setFloatValues(-tiltRange / 12f, tiltRange / 12f);
            wobbleAnimator.start();
            return true;
        }
        return false;
    }

    /**
     * Skipped in the layout editor, where onDraw draws only an outline and the paints and
     * animators stay unset. Loads uppercase strings in the app locale, colors and dimensions,
     * builds the animators, adds this view and then the spinner to parent so the spinner draws on
     * top, and installs the accessibility helper.
     */
    private void initViews(ViewGroup parent) {
        if (isInEditMode()) {
            return;
        }
        Context ctx = parent.getContext();
        largeScreen = isLargeScreen(ctx);
        String connectedLabel = ctx.getString(2131821590).toUpperCase(LocaleProvider.instance.getLocale(false));
        String disconnectedLabel = ctx.getString(2131821587).toUpperCase(LocaleProvider.instance.getLocale(false));
        checkedLabel = ctx.getString(2131821591).toUpperCase(LocaleProvider.instance.getLocale(false));
        uncheckedLabel = ctx.getString(2131821588).toUpperCase(LocaleProvider.instance.getLocale(false));
        centerText = ctx.getString(2131821600).toUpperCase(LocaleProvider.instance.getLocale(false));
        offText = ctx.getString(2131820855).toUpperCase(LocaleProvider.instance.getLocale(false));
        onText = ctx.getString(2131822040).toUpperCase(LocaleProvider.instance.getLocale(false));
        connectedText = ctx.getString(2131822039).toUpperCase(LocaleProvider.instance.getLocale(false));
        expiredText = ctx.getString(2131821840).toUpperCase(LocaleProvider.instance.getLocale(false));
        gestureDetector = new GestureDetector(ctx, gestureListener);
        // The long press comes from message 2 instead, which is scheduled only for presses on the
        // dome.
        gestureDetector.setIsLongpressEnabled(false);
        fillPaint.setAntiAlias(true);
        ringColors = getResources().getIntArray(2130903040);
        textColors = ctx.getColorStateList(2131099739);
        textColor = ctx.getColor(2131099705);
        accentColor = ctx.getColor(2131099704);
        activeColor = ctx.getColor(2131099703);
        inactiveColor = ctx.getColor(2131099702);
        centerColor = ctx.getColor(2131099699);
        centerHighlightColor = ctx.getColor(2131099700);
        idleColor = ctx.getColor(2131099741);
        busyColor = ctx.getColor(2131099742);
        dotPaint.setAntiAlias(true);
        // SRC_OVER paints a ring's fill, CLEAR with the next ring's circle cuts that circle out of
        // it, and DST_IN with the gradient shader fades the side edges.
        dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        eraseDotPaint.setAntiAlias(true);
        eraseDotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        highlightColor = ctx.getColor(2131099740);
        focusColor = ctx.getColor(2131099736);
        ringStroke = getResources().getDimensionPixelSize(2131165305);
        focusPaint.setAntiAlias(true);
        ringPaint.setColor(ctx.getColor(2131099701));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.5f);
        ringPaint.setAntiAlias(true);
        strokeBase = getResources().getDimensionPixelSize(2131165308);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(textColor);
        titlePaint.setTextScaleX(1.2f);
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setColor(ctx.getColor(2131099706));
        emphasisPaint.setTextAlign(Paint.Align.CENTER);
        emphasisPaint.setFakeBoldText(true);
        emphasisPaint.setAntiAlias(true);
        ringPaint.getColor();
        // shrink the on/off label for long translations
        int maxLabelLen = Math.max(checkedLabel.length(), uncheckedLabel.length());
        // Worked values from 0.4: length 6 gives 0.4 * 5/6 = 0.33, length 8 gives 0.4 * 5/7.2 =
        // 0.28, length 10 gives 0.4 * 5/8 = 0.25; lengths 12 and up use 5/length again, and 5 or
        // fewer keep 0.4.
        if (maxLabelLen > 5) {
            if (maxLabelLen > 8 && maxLabelLen < 12) {
                labelScale *= 5.0f / (maxLabelLen * 0.8f);
            } else if (maxLabelLen == 8) {
                labelScale *= 5.0f / (maxLabelLen * 0.9f);
            } else {
                labelScale *= 5.0f / maxLabelLen;
            }
        }
        spinner = new LoadingSpinner(ctx);
        // The view attaches itself inside its own constructor; the spinner is added after it so it
        // draws above the dome.
        parent.addView(this);
        parent.addView(spinner);
        setupSlideAnimator();
        setupWobbleAnimator();
        setupBlinkAnimator();
        // Fills the static label arrays as the layer name followed by the connected or
        // disconnected word, uppercased on large screens by toDisplayCase.
        int i = 0;
        while (i < activeLabels.length) {
            String resLabel = getResources().getString(labelResIds[i]);
            activeLabels[i] = toDisplayCase(String.format("%s %s", resLabel, connectedLabel));
            inactiveLabels[i] = toDisplayCase(String.format("%s %s", resLabel, disconnectedLabel));
            i++;
        }
        // Layer type 2 renders the view into a hardware layer, which the CLEAR and DST_IN paints
        // above draw into.
        setLayerType(2, null);
        setClickable(true);
        // The helper is kept in accessHelper, which hover dispatch and tap handling read.
        ViewCompat.setAccessibilityDelegate(this, accessHelper = new RingAccessHelper());
        setDefaultFocusHighlightEnabled(false);
    }

    private static boolean isLargeScreen(Context ctx) {
        return ResourceUtils.isThemeFlagSet(ctx);
    }

    /**
     * Passes one running flag to the spinner's rotate and pulse animators and to the wobble and
     * blink animators; called on window focus and screen state changes.
     */
    private void setLayersEnabled(boolean enabled) {
        ViewHelper.setAnimatorRunning(spinner.rotateAnimator, enabled);
        ViewHelper.setAnimatorRunning(spinner.pulseAnimator, enabled);
        ViewHelper.setAnimatorRunning(wobbleAnimator, enabled);
        ViewHelper.setAnimatorRunning(blinkAnimator, enabled);
    }

    /**
     * Counts itemCount down to 0 over 300 ms with linear timing, since a null interpolator means
     * linear. Each new integer updates highlightIndex, which onDraw turns into the first filled
     * ring of the locked layers.
     */
    private void setupSlideAnimator() {
        slideAnimator = ValueAnimator.ofInt(itemCount, 0);
        slideAnimator.setDuration(300L);
        slideAnimator.setInterpolator(null);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public final void onAnimationUpdate(ValueAnimator valueanimator) {
                int val = ((Integer) valueanimator.getAnimatedValue()).intValue();
                if (val != highlightIndex) {
                    highlightIndex = val;
                    invalidate();
                }
            }
        });
    }

    /**
     * Swings scrollOffset between ±tiltRange/12 every 200 ms, reversing until cancelled;
     * cancelling also runs onAnimationEnd, which puts the dome back at zero offset.
     */
    private void setupWobbleAnimator() {
        wobbleAnimator = ValueAnimator.ofFloat(-tiltRange / 12f, tiltRange / 12f);
        wobbleAnimator.setDuration(200L);
        wobbleAnimator.setRepeatCount(-1);
        wobbleAnimator.setRepeatMode(2);
        wobbleAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public final void onAnimationEnd(Animator animator) {
                scrollOffset = 0.0F;
            }

            @Override
            public final void onAnimationCancel(Animator animator) {
            }

            @Override
            public final void onAnimationRepeat(Animator animator) {
            }

            @Override
            public final void onAnimationStart(Animator animator) {
            }
        });
        wobbleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public final void onAnimationUpdate(ValueAnimator valueanimator) {
                scrollOffset = ((Float) valueanimator.getAnimatedValue()).floatValue();
                invalidate();
            }
        });
    }

    /**
     * shakeUp and shakeDown set the values to 0..4 or 0..-4, and each run restarts every 2 s. The
     * arrow drawable is loaded when the animation starts and dropped when it ends, which a cancel
     * from stopBlink also triggers.
     */
    private void setupBlinkAnimator() {
        blinkAnimator = new ValueAnimator();
        blinkAnimator.setDuration(2000L);
        blinkAnimator.setRepeatCount(-1);
        blinkAnimator.setRepeatMode(1);
        blinkAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public final void onAnimationStart(Animator animator) {
                if (icon == null) {
                    icon = AppCompatResources.getDrawable(getContext(), 2131230841);
                }
            }

            @Override
            public final void onAnimationEnd(Animator animator) {
                scrollOffset = 0.0F;
                icon = null;
            }

            @Override
            public final void onAnimationCancel(Animator animator) {
            }

            @Override
            public final void onAnimationRepeat(Animator animator) {
            }
        });
        blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public final void onAnimationUpdate(ValueAnimator valueanimator) {
                float fraction = ((Float) valueanimator.getAnimatedValue()).floatValue();
                // Fractions from 0 to ±1 move the dome and keep the icon opaque. Beyond that the
                // dome stays at its last offset and the icon fades: fraction 1.5 gives 0.75 of 2 *
                // tiltRange, so alpha is 255 - 191 = 64, and alpha stays 0 from fraction 2 to 4.
                float distance = fraction * tiltRange;
                float absDist = Math.abs(distance);
                if (absDist <= tiltRange) {
                    iconAlpha = 0xFF;
                    scrollOffset = distance;
                    invalidate();
                    return;
                }
                if (iconAlpha > 0) {
                    // fade the icon out over the second half of the swing
                    float denom = tiltRange * 2.0f;
                    iconAlpha = absDist <= denom ? 0xFF - (int) (absDist / denom * 255f) : 0;
                    invalidate();
                }
            }
        });
    }

    /**
     * Hover goes to the accessibility helper first so touch exploration can focus individual
     * rings.
     */
    @Override
    public final boolean dispatchHoverEvent(MotionEvent motionevent) {
        if (accessHelper.dispatchHoverEvent(motionevent)) {
            return true;
        }
        return super.dispatchHoverEvent(motionevent);
    }

    /**
     * Stops all three animators so their listeners no longer write fields or invalidate after
     * detach; the spinner cancels its own.
     */
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        blinkAnimator.cancel();
        wobbleAnimator.cancel();
        slideAnimator.cancel();
    }

    /**
     * Throws unless AppContext.appCore is initialized; otherwise applies the current connection
     * state and then recomputes layer states.
     */
    @Override
    public final void refreshState() {
        Events core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        onStateChanged(core.getConnectionState());
        refresh();
    }

    /**
     * The spinner rotates only in CONNECTING; layer states are recomputed and a redraw happens
     * only when the state actually changes.
     */
    @Override
    public final void onStateChanged(Events.ConnectionState connectionState) {
        this.spinner.setSpinning(connectionState == Events.ConnectionState.CONNECTING);
        if (this.connectionState != connectionState) {
            this.connectionState = connectionState;
            updateLayerStates();
            invalidate();
        }
    }

    @Override
    public final void refresh() {
        updateLayerStates();
    }

    /**
     * Queries each layer id's active flag, then picks label slot 4 when the VPN is connected and 3
     * otherwise, copying only when the choice changes.
     */
    public final void updateLayerStates() {
        int[] arr = ringLayout.order;
        int end = arr.length;
        for (int idx = 0; idx < end; idx++) {
            int id = arr[idx];
            setLayerState(id, TrackerUtils.isStateActive(id));
        }
        int mode = isLayerActive() ? 4 : 3;
        if (mode != selectionModeValue) {
            setSelection(mode);
        }
    }

    /**
     * Copies the chosen slot into slot 2 of both static label arrays, the slot layer 2 draws;
     * slots 3 and 4 keep their texts so a later switch can copy again.
     */
    private void setSelection(int selection) {
        selectionModeValue = selection;
        activeLabels[2] = activeLabels[selection];
        inactiveLabels[2] = inactiveLabels[selection];
        invalidate();
    }

    /**
     * Ids outside itemEnabled are ignored, and an unchanged value skips the redraw.
     */
    public final void setLayerState(int id, boolean state) {
        if (id >= 0 && id < itemEnabled.length) {
            if (itemEnabled[id] == state) {
                return;
            }
            itemEnabled[id] = state;
            invalidate();
        }
    }

    /**
     * Removes the previous guide's listener before adding one to the new guide. On every layout
     * pass the guide's top becomes the top padding and the view height minus the guide's bottom
     * becomes the bottom padding, which centers the dome between those two edges;
     * setInternalPadding ignores unchanged values.
     */
    public final void setLayoutGuideView(View view) {
        if (layoutGuide != null && layoutListener != null) {
            layoutGuide.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutGuide = view;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public final void onGlobalLayout() {
                int topPad = layoutGuide.getTop();
                int h = getHeight();
                int bottomPad = layoutGuide.getBottom();
                setInternalPadding(topPad, h - bottomPad);
            }
        };
        layoutGuide.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Formats the duration followed by the plural label for quantity 0 into value slot 2, on the
     * bottom arc of layer 2, and redraws only when the text changes.
     */
    public final void setCountdown(long millis) {
        String label = ResourceUtils.getBagQuantityText(getContext(), pluralResIds[2], 0);
        String display = toDisplayCase(String.format("%s %s", TrackerUtils.formatDuration(millis), label));
        if (!display.equals(valueTexts[2])) {
            valueTexts[2] = display;
            invalidate();
        }
    }

    /**
     * When expired, the center shows expiredLayout instead of its texts, and locked rings no
     * longer fill.
     */
    public final void setExpiredState(boolean isExpired) {
        if (expired != isExpired) {
            expired = isExpired;
            invalidate();
        }
    }

    /**
     * With channelOn, rasterizes one of two icons at half the ring spacing, skipping the work if
     * that icon is already cached. itemSpacing is first raised to at least 2, so the bitmap is at
     * least 1 pixel before the first layout. Without channelOn the icon is dropped. isActive sets
     * the custom color of value slot 0, where 0 means the default active color.
     */
    public final void setProtectionLogState(boolean channelOn, boolean showEye, boolean isActive) {
        if (channelOn) {
            int targetIconRes = showEye ? 2131230946 : 2131230947;
            if (iconBitmap != null && iconResId == targetIconRes) {
                return;
            }
            if (itemSpacing < 2.0F) {
                itemSpacing = 2.0F;
            }
            Context ctx = getContext();
            int diameter = (int) itemSpacing / 2;
            iconBitmap = ResourceUtils.drawableToBitmap(AppCompatResources.getDrawable(ctx, targetIconRes), diameter, diameter);
            iconResId = targetIconRes;
        } else {
            iconBitmap = null;
        }
        setItemColor(isActive ? getContext().getColor(2131099738) : 0);
        invalidate();
    }

    /**
     * While hidden, ring labels and values are not drawn and onTouchEvent refuses every touch.
     */
    public final void setHideLayerTexts(boolean hidden) {
        layerTextsHidden = hidden;
        invalidate();
    }

    private void setItemColor(int color) {
        if (itemColors.length > 0) {
            itemColors[0] = color;
        }
    }

    /**
     * VPN connection check, used for the label slot choice and for the center texts.
     */
    private static boolean isLayerActive() {
        return VpnHelper.isVpnConnected();
    }

    /**
     * Throws like refreshState when appCore is missing. Received bytes go to slot 0 and sent bytes
     * to slot 1, narrowed to int; both slots are recomputed first, then one redraw covers any
     * change.
     */
    public final void refreshValueTexts() {
        Events core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        Events.TrafficStats2 stats = core.getTrafficStats();
        boolean first = updateValueText(0, (int) stats.getRxBytes());
        if (updateValueText(1, (int) stats.getTxBytes()) | first) {
            invalidate();
        }
    }

    /**
     * Builds the number followed by its plural label in the app locale and reports whether the
     * slot changed, so the caller can batch the redraw.
     */
    private boolean updateValueText(int slot, int value) {
        String label = ResourceUtils.getBagQuantityText(getContext(), pluralResIds[slot], value);
        String formatted = toDisplayCase(String.format(LocaleProvider.instance.getLocale(false), "%d %s", value, label));
        if (formatted.equals(valueTexts[slot])) {
            return false;
        }
        valueTexts[slot] = formatted;
        return true;
    }

    /**
     * Uppercases only on large screens; elsewhere it returns the text unchanged.
     */
    private String toDisplayCase(String str) {
        return largeScreen ? str.toUpperCase(LocaleProvider.instance.getLocale(false)) : str;
    }

    /**
     * The same state keeps its scale, offset and progress, so only scrollOffset settles to 0,
     * which is the snap-back after a short drag. NORMAL resets the cursor range and animates the
     * scale to 1 and the offset and progress to 0. A zoomed state takes its scale and offset from
     * computeLayout and narrows the cursor to that half. All animators, plus the delegate's, run
     * together for 500 ms, or 0 ms when animate is false.
     */
    public final void animateZoomTo(ZoomState target, boolean animate) {
        float targetScale = 1.0F;
        float targetOffset = verticalOffset;
        float targetProgress = zoomProgress;
        if (zoomState == target) {
            targetScale = zoomScale;
        } else if (target == ZoomState.NORMAL) {
            cursor.minPosition = 0;
            cursor.maxPosition = cursor.lastPosition;
            targetProgress = 0.0F;
            targetOffset = 0.0F;
        } else {
            RingGeometry geometry = computeLayout(getContext(), getWidth(), getHeight(), target, internalTop, internalBottom);
            targetScale = geometry.scale;
            targetOffset = geometry.offsetY;
            // zoomState changes before the animation, so setSubtitleText below and later gestures
            // already see the zoomed state; a return to NORMAL waits for the end listener.
            zoomState = target;
            float lineW;
            if (target == ZoomState.ZOOMED_TO_TOP) {
                cursor.minPosition = 0;
                cursor.maxPosition = cursor.size - 1;
                lineW = Math.max(maxTextWidth(activeLabels), maxTextWidth(inactiveLabels));
            } else {
                cursor.minPosition = cursor.size + 1;
                cursor.maxPosition = cursor.lastPosition;
                lineW = maxTextWidth(valueTexts);
                // Rewraps the stored subtitle now that zoomState is ZOOMED_TO_BOTTOM, the only
                // state in which setSubtitleText wraps.
                setSubtitleText(subtitle);
            }
            // The boost is usable width over the widest text, clamped to 0.5..1, times 1.2. With
            // width 1000 the usable width is 950: a widest text of 1200 gives 0.79 * 1.2 = 0.95,
            // while one of 500 clamps to 1 and gives 1.2.
            zoomBoost = Math.max(0.5f, Math.min(1f, getUsableWidth() / lineW)) * 1.2f;
            targetProgress = 1.0F;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(scrollOffset, 0.0F);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public final void onAnimationUpdate(ValueAnimator valueanimator1) {
                scrollOffset = ((Float) valueanimator1.getAnimatedValue()).floatValue();
                invalidate();
            }
        });
        ValueAnimator animator1 = ValueAnimator.ofFloat(zoomScale, targetScale);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public final void onAnimationUpdate(ValueAnimator valueanimator1) {
                zoomScale = ((Float) valueanimator1.getAnimatedValue()).floatValue();
                invalidate();
            }
        });
        ValueAnimator animator2 = ValueAnimator.ofFloat(verticalOffset, targetOffset);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public final void onAnimationUpdate(ValueAnimator valueanimator1) {
                verticalOffset = ((Float) valueanimator1.getAnimatedValue()).floatValue();
                invalidate();
            }
        });
        ValueAnimator animator3 = ValueAnimator.ofFloat(zoomProgress, targetProgress);
        animator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public final void onAnimationUpdate(ValueAnimator valueanimator1) {
                zoomProgress = ((Float) valueanimator1.getAnimatedValue()).floatValue();
                invalidate();
            }
        });
        AbstractCollection<Animator> animators = new ArrayList<>();
        animators.add(animator);
        animators.add(animator1);
        animators.add(animator2);
        animators.add(animator3);
        if (domeDelegate != null) {
            // The delegate gets the target state and the vertical distance the dome will move, and
            // its animators share this set's duration.
            animators.addAll(domeDelegate.createZoomAnimators(target, Math.abs(verticalOffset - targetOffset)));
        }
        AnimatorSet animatorset = new AnimatorSet();
        animatorset.setDuration(animate ? 500L : 0L);
        animatorset.playTogether(animators);
        animatorset.addListener(new Animator.AnimatorListener() {

            @Override
            public final void onAnimationEnd(Animator animator4) {
                // Commits the target at the end; for NORMAL this is the only place zoomState
                // changes.
                zoomState = target;
            }

            @Override
            public final void onAnimationCancel(Animator animator4) {
            }

            @Override
            public final void onAnimationRepeat(Animator animator4) {
            }

            @Override
            public final void onAnimationStart(Animator animator4) {
            }
        });
        animatorset.start();
    }

    private float getUsableWidth() {
        return getWidth() * 0.95F;
    }

    private float getLabelTextSize() {
        return innerRadius * 1.2f;
    }

    /**
     * Measures the first itemCount entries at the label size. Null entries count as 0 and the
     * result starts at 1, so the division in animateZoomTo never divides by zero.
     */
    private float maxTextWidth(String[] labels) {
        textPaint.setTextSize(getLabelTextSize());
        float w = 1.0F;
        for (int i = 0; i < itemCount; i++) {
            String label = labels[i];
            float tw = label != null ? textPaint.measureText(label) : 0.0F;
            if (tw > w) {
                w = tw;
            }
        }
        return w;
    }

    /**
     * Controls only the spinner's color pulse: true starts it if it is not started, and false
     * cancels it and redraws if it was started.
     */
    public final void setSpinnerRunning(boolean running) {
        LoadingSpinner spinnerview = spinner;
        if (running && !spinnerview.pulseAnimator.isStarted()) {
            spinnerview.pulseAnimator.start();
            return;
        }
        if (running) {
            return;
        }
        if (!spinnerview.pulseAnimator.isStarted()) {
            return;
        }
        spinnerview.pulseAnimator.cancel();
        spinnerview.invalidate();
    }

    /**
     * Ignored while a blink runs; the positive range tilts the dome down and draws the arrow icon
     * flipped near the upper arrow.
     */
    public final void shakeUp() {
        if (blinkAnimator.isStarted()) {
            return;
        }
        blinkAnimator.setFloatValues(0.0F, 4.0F);
        blinkAnimator.start();
    }

    /**
     * Mirror of shakeUp with a negative range: the dome tilts up and the icon sits near the lower
     * arrow.
     */
    public final void shakeDown() {
        if (blinkAnimator.isStarted()) {
            return;
        }
        blinkAnimator.setFloatValues(0.0F, -4.0F);
        blinkAnimator.start();
    }

    public final void stopBlink() {
        if (!blinkAnimator.isStarted()) {
            return;
        }
        blinkAnimator.cancel();
        invalidate();
    }

    /**
     * Ignored in the layout editor. The slide animation restarts only when the value changes and
     * the view is shown; an accessibility event of type 1 is sent on every call.
     */
    @Override
    public final void setChecked(boolean checked) {
        if (isInEditMode()) {
            return;
        }
        Boolean.valueOf(checked);
        validateState();
        boolean changed = isChecked() != checked;
        super.setChecked(checked);
        validateState();
        if (changed && isShown()) {
            slideAnimator.cancel();
            slideAnimator.start();
        }
        sendAccessibilityEvent(1);
        validateState();
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    /**
     * Wraps only in the bottom zoom; otherwise the text is just stored, and animateZoomTo rewraps
     * it when that zoom starts. A null text clears the lines.
     */
    public final void setSubtitleText(String msg) {
        if (zoomState == ZoomState.ZOOMED_TO_BOTTOM && msg != null) {
            // word-wrap the subtitle to the usable width
            textPaint.setTextSize(getLabelTextSize());
            wrappedLines.clear();
            float maxWidth = getUsableWidth();
            float spaceWidth = textPaint.measureText(" ");
            String[] parts = msg.split(" ");
            StringBuffer sbuf = new StringBuffer();
            float posAcc = 0.0F;
            for (int i = 0; i < parts.length; i++) {
                float partWidth = textPaint.measureText(parts[i]);
                // partW is the line so far plus one space, counted even before the first word, so
                // the first word must fit in the width minus a space.
                float partW = posAcc + spaceWidth;
                float partWFull = partW + partWidth;
                boolean fits = partWFull <= maxWidth;
                if (i == parts.length - 2) {
                    // keep the last two words together
                    fits = partWFull + spaceWidth + textPaint.measureText(parts[i + 1]) <= maxWidth;
                }
                // Example with a 100 px width: if the line holds 60 px and the next-to-last word
                // is 20 px, that word fits alone, but with the 30 px last word it does not, so the
                // two words start the next line together.
                if (fits) {
                    if (posAcc > 0.0F) {
                        sbuf.append(" ");
                        posAcc = partW;
                    }
                    sbuf.append(parts[i]);
                    posAcc += partWidth;
                } else {
                    // A word that does not fit closes the current line and starts the next one.
                    wrappedLines.add(sbuf.toString());
                    sbuf = new StringBuffer();
                    sbuf.append(parts[i]);
                    posAcc = partWidth;
                }
            }
            wrappedLines.add(sbuf.toString());
            invalidate();
        }
        if (msg == null) {
            wrappedLines.clear();
        }
        subtitle = msg;
    }

    /**
     * Stores the elapsed time and formats the timer line drawn under the first value in the bottom
     * zoom; any positive value makes that line replace the subtitle.
     */
    public final void setElapsed(long l) {
        if (timerMillis != l) {
            timerMillis = l;
            timerText = getResources().getString(2131821084, VpnHelper.formatDuration(l));
            invalidate();
        }
    }

    /**
     * A change to either padding relays out the dome with force, so the arrow paths are rebuilt as
     * well.
     */
    public final void setInternalPadding(int top, int bottom) {
        if (internalTop != top || internalBottom != bottom) {
            internalTop = top;
            internalBottom = bottom;
            layoutRing(true);
        }
    }

    /**
     * Touches are refused while layer texts are hidden. The detector sees every event first; on up
     * or cancel (actions 1 and 3) the long press is removed and the release decides the zoom.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(MotionEvent motionevent) {
        if (layerTextsHidden) {
            return false;
        }
        if (gestureDetector.onTouchEvent(motionevent)) {
            return true;
        }
        int action = motionevent.getActionMasked();
        if (action == 1 || action == 3) {
            motionevent.getActionMasked();
            validateState();
            handler.removeMessages(2);
            boolean zoomed = false;
            if (domeDelegate != null) {
                Float.valueOf(scrollOffset);
                Float.valueOf(tiltRange);
                validateState();
                // With a delegate set, a drag pinned at +tiltRange zooms to the top half and one
                // at -tiltRange zooms to the bottom half.
                if (scrollOffset >= tiltRange) {
                    validateState();
                    animateZoomTo(ZoomState.ZOOMED_TO_TOP, true);
                    zoomed = true;
                } else if (scrollOffset <= -tiltRange) {
                    validateState();
                    animateZoomTo(ZoomState.ZOOMED_TO_BOTTOM, true);
                    zoomed = true;
                }
            }
            if (!zoomed) {
                float scrollOff = scrollOffset;
                if (scrollOff != 0.0F || dragging) {
                    // drag far enough back to leave the zoomed state, otherwise snap back
                    ZoomState state = zoomState;
                    // In the bottom zoom a downward drag of at least itemSpacing returns to
                    // NORMAL, and in the top zoom an upward one does; anything shorter calls
                    // animateZoomTo with the current state, which only animates scrollOffset back
                    // to 0.
                    if (state == ZoomState.ZOOMED_TO_BOTTOM && scrollOff >= itemSpacing) {
                        animateZoomTo(ZoomState.NORMAL, true);
                    } else if (state == ZoomState.ZOOMED_TO_TOP) {
                        if (scrollOff <= -itemSpacing) {
                            animateZoomTo(ZoomState.NORMAL, true);
                        } else {
                            animateZoomTo(state, true);
                        }
                    } else {
                        animateZoomTo(state, true);
                    }
                }
            }
            dragging = false;
            wobbleAnimator.cancel();
        }
        return super.onTouchEvent(motionevent);
    }

    public final void resetOffset() {
        scrollOffset = 0.0F;
        invalidate();
    }

    /**
     * Animators run only while the screen is on (state 1) and the window has focus.
     */
    @Override
    public final void onScreenStateChanged(int i) {
        super.onScreenStateChanged(i);
        boolean enabled = false;
        if (i == 1 && hasWindowFocus()) {
            enabled = true;
        }
        setLayersEnabled(enabled);
    }

    @Override
    public final void onWindowFocusChanged(boolean flag) {
        super.onWindowFocusChanged(flag);
        setLayersEnabled(flag);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected final void onLayout(boolean flag, int i, int j, int k, int l) {
        super.onLayout(flag, i, j, k, l);
        layoutRing(false);
    }

    /**
     * Copies the center and radii from computeLayout and derives the band spacing, text base size,
     * hit radius and tilt range. Example: content 1000 px high with an 800 px maximum gives radii
     * 400 and 180, a span of 220, itemSpacing 73.3, innerRadius 24.75, hitRadius 144 and tiltRange
     * 132. The gradient, text layouts and arrows are rebuilt only when their inputs change or
     * force is set.
     */
    private void layoutRing(boolean force) {
        RingGeometry ringgeometry = computeLayout(getContext(), getWidth(), getHeight(), zoomState, internalTop, internalBottom);
        float f = centerX;
        float f1 = centerY;
        float f2 = radius;
        baseRadius = ringgeometry.outerRadius;
        radius = ringgeometry.innerRadius;
        float spread = baseRadius - radius;
        itemSpacing = spread / itemCount;
        innerRadius = (spread / 4f) * 0.45f;
        centerX = ringgeometry.centerX;
        centerY = ringgeometry.centerY;
        hitRadius = radius * 0.8f;
        tiltRange = spread * 0.6f;
        if (isInEditMode()) {
            return;
        }
        if (f != centerX) {
            // The shader goes from transparent to opaque over the first quarter of the width, and
            // MIRROR repeats it reversed, so the right quarter goes from opaque to transparent.
            // Drawn with DST_IN over both side strips, it fades the ring edges; it depends on
            // width only, so it is rebuilt when centerX moves.
            fadePaint.setShader(new LinearGradient(0.0F, 0.0F, getWidth() / 4.0F, 0.0F, Color.argb(0, 0, 0, 0), Color.argb(0xFF, 0, 0, 0), Shader.TileMode.MIRROR));
        }
        // Text sizes and wrap widths follow the disk radius, so these layouts are rebuilt only
        // when it changes, and the icon is rasterized again at the new spacing.
        if (f2 != radius) {
            titlePaint.setTextSize(radius * 0.13333334f);
            onTextLayout = new StaticLayout(offText, titlePaint, (int) (radius * 1.5f), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
            subtitlePaint.setTextSize(radius * 0.13333334f * 0.9f);
            offTextLayout = new StaticLayout(onText, subtitlePaint, (int) (radius * 1.5f), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
            connectedLayout = new StaticLayout(connectedText, subtitlePaint, (int) (radius * 1.5f), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
            TextPaint tp = new TextPaint();
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setAntiAlias(true);
            tp.setColor(accentColor);
            tp.setTextSize(radius * 0.13333334f);
            tp.setTextScaleX(1.2f);
            expiredLayout = new StaticLayout(expiredText, tp, (int) (radius * 1.6f), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

            if (iconBitmap != null) {
                Context ctx = getContext();
                int dim = (int) itemSpacing / 2;
                iconBitmap = ResourceUtils.drawableToBitmap(AppCompatResources.getDrawable(ctx, iconResId), dim, dim);
            }
        }
        // Only the arrows remain, skipped when nothing moved and force is not set.
        if (f2 == radius && f == centerX && f1 == centerY && !force) {
            return;
        }
        // up and down arrow hints inside the center disk
        float ew = radius / 10F;
        // Each arrow is a triangle of width radius/10 and height 0.7 of that; its tip sits 0.9
        // radius above or below the center, with its base toward the center.
        float eh = 0.7F * ew;
        indicatorPath.rewind();
        indicatorPath.moveTo(centerX, centerY - radius * 0.9F);
        indicatorPath.rLineTo(-ew / 2.0F, eh);
        indicatorPath.rLineTo(ew, 0.0F);
        indicatorPath.close();
        indicatorPath.moveTo(centerX, centerY + radius * 0.9F);
        indicatorPath.rLineTo(-ew / 2.0F, -eh);
        indicatorPath.rLineTo(ew, 0.0F);
        indicatorPath.close();
    }

    /**
     * Scales the canvas about the dome center except while the wobble runs, and returns zoomScale
     * either way; the spinner calls it too, so both views scale alike.
     */
    private float computeZoomScale(Canvas canvas) {
        if (!wobbleAnimator.isRunning()) {
            float s = zoomScale;
            canvas.scale(s, s, centerX, centerY);
        }
        return zoomScale;
    }

    /**
     * Goes from the outermost ring inward. A filled ring is a circle in its color with the next
     * ring's circle, shifted by scrollPerItem, cleared out of it, which leaves a band. A ring
     * fills when its layer is enabled, or when it is the disabled innermost ring during the slide,
     * and when it is also unlocked or, if not expired, at or inside highlightPos. An unfilled ring
     * gets an outline unless the ring just outside it was filled.
     */
    private void drawDots(Canvas canvas, float scrollPerItem, int highlightPos) {
        int lastDrawn = -2;
        for (int i = 0; i < itemCount; i++) {
            float dotR = baseRadius - itemSpacing * i;
            float dotX = centerX;
            // Ring i moves by i * scrollPerItem, so inner rings move farther than outer ones
            // during a tilt.
            float dotY = centerY + (i * scrollPerItem + 0f);

            // Get the actual item index from the layout
            int itemIndex = (i >= 0 && i < ringLayout.order.length) ? ringLayout.order[i] : -1;

            boolean shouldDraw;
            if (!itemEnabled[itemIndex]) {
                shouldDraw = i == itemCount - 1 && highlightIndex > 0;
            } else {
                shouldDraw = true;
            }
            if (shouldDraw && (!itemLocked[itemIndex] || !expired && i >= highlightPos)) {
                dotPaint.setColor(ringColors[i]);
                canvas.drawCircle(dotX, dotY, dotR, dotPaint);
                if (i < itemCount - 1) {
                    canvas.drawCircle(dotX, dotY + scrollPerItem, dotR - itemSpacing, eraseDotPaint);
                }
                lastDrawn = i;
            } else if (lastDrawn != i - 1) {
                canvas.drawCircle(dotX, dotY, dotR, ringPaint);
            }
        }
    }

    /**
     * Pressing the disk shows a highlight disc at 97% of the radius, but only while the press has
     * not moved the dome.
     */
    private void drawCenterCircle(Canvas canvas, float cy, float r) {
        fillPaint.setColor(centerColor);
        canvas.drawCircle(centerX, cy, r, fillPaint);
        if (dragging) {
            if (scrollOffset != 0.0F) {
                return;
            }
            fillPaint.setColor(centerHighlightColor);
            canvas.drawCircle(centerX, cy, r * 0.97F, fillPaint);
        }
    }

    /**
     * Draws in two passes. First, inside a canvas scaled by computeZoomScale and shifted by
     * verticalOffset: the rings, fades, disk, arrows, center texts and blink icon. Then, after the
     * restore, the focus marks and arc texts in unscaled coordinates, with positions multiplied by
     * zoomScale, so their text sizes come from labelSize and valueSize and not from the canvas
     * scale.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.translate(0.0F, getPaddingTop());
        float cScale = zoomScale;
        if (isInEditMode()) {
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(2.0F);
            canvas.drawCircle(centerX, centerY, baseRadius, ringPaint);
            fillPaint.setColor(centerColor);
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
            return;
        }
        int width = getWidth();
        int topI = (int) (centerY - baseRadius);
        int bottomI = (int) (centerY + baseRadius);
        // Per-ring share of the tilt: labels get a band height of itemSpacing + step, and values
        // itemSpacing - step.
        float step = scrollOffset / itemCount;
        float speedUpScroll = itemSpacing + step;
        float slowDownScroll = itemSpacing - step;
        // Texts on the side that compresses shrink to 0.45 of their band height, and the other
        // side keeps innerRadius. With three layers, 0.45 * itemSpacing at rest is above
        // innerRadius, so the min below leaves both sizes at innerRadius.
        float labelBase = step > 0.0F ? innerRadius : speedUpScroll * 0.45f;
        int direction = step < 0.0F ? -1 : step == 0.0F ? 0 : 1;
        float valueBase = direction < 0 ? innerRadius : 0.45f * slowDownScroll;
        float labelMin = Math.min(labelBase * cScale, innerRadius);
        float valueMin = Math.min(valueBase * cScale, innerRadius);
        float boost = zoomBoost - 1.0F;
        // The boost grows with zoomProgress: with zoomBoost 1.2, a fully zoomed label is 1.2 times
        // labelMin.
        float labelSize = boost * labelMin * zoomProgress + labelMin;
        float valueSize = valueMin + boost * valueMin * zoomProgress;
        // First ring index that locked layers fill from. When checked, highlightIndex counting 3
        // to 0 fills rings from the innermost outward; when unchecked, itemCount minus it empties
        // them from the outside in. At rest it is 0 when checked and itemCount when unchecked.
        int cTop = Math.max(highlightIndex, 0);
        if (!isChecked()) {
            cTop = itemCount - cTop;
        }
        if (highlightIndex == 0) {
            highlightIndex = -1;
        }
        canvas.save();
        float cZV = computeZoomScale(canvas);
        canvas.translate(0.0F, verticalOffset);
        // The stroke is divided by the zoom so ring outlines keep their on-screen width when the
        // canvas is scaled.
        ringPaint.setStrokeWidth(strokeBase / zoomScale);
        drawDots(canvas, step, cTop);
        float widthF = width;
        float quarter = widthF / 4.0F;
        canvas.drawRect(0.0F, topI, quarter, bottomI, fadePaint);
        canvas.drawRect(widthF - quarter, topI, widthF, bottomI, fadePaint);
        drawCenterCircle(canvas, centerY + scrollOffset, radius);
        canvas.save();
        canvas.translate(0.0F, scrollOffset);
        fillPaint.setColor(!wobbleAnimator.isRunning() ? idleColor : busyColor);
        // The arrows fade out as zoomProgress approaches 1.
        fillPaint.setAlpha(zoomProgress == 0.0F ? 255 : (int) (255.0F - zoomProgress * 255.0F));
        canvas.drawPath(indicatorPath, fillPaint);
        canvas.restore();
        float cCombinedY = centerY + scrollOffset;

        if (expired) {
            canvas.save();
            canvas.translate(centerX, cCombinedY - expiredLayout.getHeight() / 2.0F);
            expiredLayout.draw(canvas);
            canvas.restore();
        } else {
            float cItemTextSize = radius * labelScale;
            // Outside CONNECTING the center shows centerText, plus connectedLayout below the word
            // when connected, checked and the VPN is up; while connecting, one of the two title
            // layouts is drawn above the word instead.
            if (connectionState != Events.ConnectionState.CONNECTING) {
                textPaint.setColor(textColor);
                textPaint.setTextSize(radius * 0.13333334f);
                textPaint.setTextScaleX(1.2f);
                textPaint.setLetterSpacing(0.03f);
                canvas.drawText(centerText, centerX, cCombinedY - cItemTextSize / 2.0F, textPaint);
                if (connectionState == Events.ConnectionState.CONNECTED && isChecked() && isLayerActive()) {
                    canvas.save();
                    canvas.translate(centerX - connectedLayout.getWidth() / 2.0F, 0.7f * cItemTextSize + cCombinedY);
                    connectedLayout.draw(canvas);
                    canvas.restore();
                }
            } else {
                canvas.save();
                if (isChecked() && isLayerActive()) {
                    canvas.translate(centerX - offTextLayout.getWidth() / 2.0F,
                            cCombinedY - cItemTextSize * 0.5F - offTextLayout.getHeight() + offTextLayout.getPaint().descent());
                    offTextLayout.draw(canvas);
                } else {
                    canvas.translate(centerX - onTextLayout.getWidth() / 2.0F,
                            cCombinedY - cItemTextSize * 0.5F - onTextLayout.getHeight() + onTextLayout.getPaint().descent());
                    onTextLayout.draw(canvas);
                }
                canvas.restore();
            }
            emphasisPaint.setColor(textColors.getColorForState(getDrawableState(), 0));
            emphasisPaint.setTextSize(cItemTextSize);
            // The checked word appears only when checked and not SUSPENDED, in the color
            // textColors gives for the current drawable state.
            canvas.drawText(isChecked() && connectionState != Events.ConnectionState.SUSPENDED ? checkedLabel : uncheckedLabel,
                    centerX, cItemTextSize * 0.5F + cCombinedY, emphasisPaint);
        }
        textPaint.setTextScaleX(1.0F);
        textPaint.setLetterSpacing(0.0F);

        ValueAnimator blink = blinkAnimator;
        if (blink != null && blink.isRunning()) {
            Drawable blinkIcon = icon;
            // Drawn only while the blink runs, its drawable is loaded and the dome is off center.
            // The icon's half-width is a sixth of the radius and it keeps its aspect ratio; a
            // positive offset puts it flipped near the upper arrow, and otherwise it sits near the
            // lower arrow.
            if (blinkIcon != null && iconAlpha > 0 && scrollOffset != 0.0F) {
                // arrow icon pointing in the swing direction
                float iconW = blinkIcon.getIntrinsicWidth();
                float iconH = icon.getIntrinsicHeight();
                float r = radius;
                float halfW = r / 6.0F;
                float halfH = iconH * (halfW / iconW);
                float shift = 0.67F * halfH;
                if (scrollOffset > 0.0F) {
                    float iconY = cCombinedY - r * 0.9F + shift;
                    icon.setBounds((int) (centerX - halfW), (int) (iconY - halfH), (int) (centerX + halfW), (int) (halfH + iconY));
                    canvas.rotate(180.0F, centerX, iconY);
                } else {
                    float iconY = cCombinedY + r * 0.9F - shift;
                    icon.setBounds((int) (centerX - halfW), (int) (iconY - halfH), (int) (centerX + halfW), (int) (halfH + iconY));
                    canvas.rotate(0.0F, centerX, iconY);
                }
                icon.setAlpha(iconAlpha);
                icon.draw(canvas);
            }
        }
        canvas.restore();

        // Focus indicator for center, or whether a ring entry has keyboard focus
        boolean ringFocused;
        // With focus on the center, a filled circle marks the disk, sized by cZV because the
        // canvas is no longer scaled. Any other position in range marks its ring's label or value
        // through drawArcText in the loop below.
        if (isFocused()) {
            if (cursor.position == cursor.size) {
                focusPath.rewind();
                focusPath.addCircle(centerX, centerY + (scrollOffset + verticalOffset) * cZV,
                        (radius - strokeBase - ringStroke / 2.0F) * cZV, Path.Direction.CW);
                focusPaint.setColor(focusColor);
                focusPaint.setStrokeWidth(ringStroke * cZV);
                focusPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(focusPath, focusPaint);
                ringFocused = false;
            } else {
                ringFocused = cursor.position >= cursor.minPosition && cursor.position <= cursor.maxPosition;
            }
        } else {
            ringFocused = false;
        }
        for (int rIdx = 0; rIdx < itemCount; rIdx++) {
            float fIdx = rIdx;
            float ringR = (baseRadius - itemSpacing * fIdx) * cZV;
            float cx = centerX;
            // Ring center after tilt and zoom: the per-ring step and verticalOffset are in dome
            // units and scaled by cZV about centerY.
            float cy = centerY + (fIdx * step + verticalOffset) * cZV;

            int rL = (rIdx >= 0 && rIdx < ringLayout.order.length) ? ringLayout.order[rIdx] : -1;

            if (!layerTextsHidden) {
                // A label is active when its layer is enabled and either the switch is checked or
                // the layer is unlocked; this picks the text set and colors for both label and
                // value.
                boolean labelActive = itemEnabled[rL] && (isChecked() || !itemLocked[rL]);
                textPaint.setColor(labelActive ? activeColor : inactiveColor);
                textPaint.setTextSize(labelSize);
                textPaint.setTextAlign(Paint.Align.CENTER);
                if (rL == itemCount - 1) {
                    // Letter spacing for the last layer's label goes from 0.1 at rest to 0.05 when
                    // fully zoomed.
                    textPaint.setLetterSpacing((1.0F - zoomProgress) * 0.05F + 0.05F);
                } else {
                    textPaint.setLetterSpacing(0.05F);
                }
                String label = labelActive ? activeLabels[rL] : inactiveLabels[rL];
                // Radius of the label path, which centers the text in its band: with ringR 300, a
                // band of 60 and labelSize 30, the path sits at 285 and the baseline, offset by
                // labelSize, at 255.
                float itemTop = ringR - (speedUpScroll * cScale - labelSize) * 0.5F;
                if (ringFocused) {
                    boolean onTopRing = cursor.position >= 0 && cursor.position < cursor.size;
                    if (onTopRing && rIdx == cursor.layerIndex()) {
                        drawArcText(true, canvas, cy, itemTop, label, labelSize, speedUpScroll);
                    }
                }
                labelPath.rewind();
                labelBounds.set(cx - itemTop, cy - itemTop, cx + itemTop, cy + itemTop);
                // The arc starts at 135 degrees and sweeps 270 clockwise over the top, so centered
                // text lands at the top of the ring.
                labelPath.addArc(labelBounds, 135.0F, 270.0F);
                canvas.drawTextOnPath(label, labelPath, 0.0F, labelSize, textPaint);

                if (valueTexts[rL] != null) {
                    // A custom color of 0 means the default active color; inactive layers always
                    // use inactiveColor.
                    int valueColor = itemColors[rL];
                    if (valueColor == 0) {
                        valueColor = activeColor;
                    }
                    if (!labelActive) {
                        valueColor = inactiveColor;
                    }
                    textPaint.setColor(valueColor);
                    textPaint.setTextSize(valueSize);
                    String value = valueTexts[rL];
                    float valueR = ringR - (cScale * slowDownScroll - valueSize) * 0.5F;
                    if (ringFocused) {
                        boolean onBottomRing = cursor.position > cursor.size && cursor.position <= cursor.lastPosition;
                        if (onBottomRing && rIdx == cursor.layerIndex()) {
                            drawArcText(false, canvas, cy, valueR, value, valueSize, slowDownScroll);
                        }
                    }
                    labelPath.rewind();
                    labelBounds.set(cx - valueR, cy - valueR, cx + valueR, cy + valueR);
                    // Starting at -135 and sweeping -270 runs counter-clockwise under the bottom,
                    // so the value reads upright left to right there; the small negative offset
                    // lifts it toward the center.
                    labelPath.addArc(labelBounds, -135.0F, -270.0F);
                    float valueArcDist = valueSize * -0.1F;
                    canvas.drawTextOnPath(value, labelPath, 0.0F, valueArcDist, textPaint);

                    // timer or wrapped subtitle below the first value while zoomed to the bottom
                    boolean hasTimer = timerMillis > 0L;
                    String timer = "";
                    if (rL == 0 && zoomState == ZoomState.ZOOMED_TO_BOTTOM && (hasTimer || !wrappedLines.isEmpty())) {
                        int wrappedSize = hasTimer ? 1 : wrappedLines.size();
                        for (int rW = 0; rW < wrappedSize; rW++) {
                            // Extra lines sit outside the value arc, 1.2 value sizes apart, and
                            // they slide out and fade in with zoomProgress. A positive timer draws
                            // its single line; otherwise each wrapped subtitle line is drawn.
                            float lineR = valueSize * 1.2f * (rW + 1) * zoomProgress + valueR;
                            labelPath.rewind();
                            labelBounds.set(cx - lineR, cy - lineR, cx + lineR, lineR + cy);
                            labelPath.addArc(labelBounds, -135.0F, -270.0F);
                            if (hasTimer) {
                                timer = timerText;
                            } else if (!wrappedLines.isEmpty()) {
                                timer = wrappedLines.get(rW);
                            }
                            int tA = textPaint.getAlpha();
                            textPaint.setAlpha((int) (tA * zoomProgress));
                            canvas.drawTextOnPath(timer, labelPath, 0.0F, valueArcDist, textPaint);
                            textPaint.setAlpha(tA);
                        }
                    }
                    if (rL == 0 && iconBitmap != null) {
                        // place the protection icon right after the value text on its arc
                        double vRadius = valueR;
                        double valueWidth = textPaint.measureText(valueTexts[rIdx]);
                        double timerWidth = textPaint.measureText(timer);
                        float scaleRatio = direction < 0 ? 1.0F : slowDownScroll / itemSpacing;
                        double halfValue = valueWidth / 2.0;
                        double halfDiff = (valueWidth - timerWidth) / 2.0;
                        // The arc length to the icon divided by the radius gives its angle: length
                        // / (2πr) * -2π is -length / r radians, added to π/2 (straight down), so
                        // the icon sits right of the text. At full zoom halfValue - halfDiff
                        // equals half the timer width: with a 200 px value and a 300 px timer, it
                        // moves from 100 to 150 past center.
                        double ang = (halfValue - halfDiff * zoomProgress + iconBitmap.getWidth() * scaleRatio) / (vRadius * 6.283185307179586)
                                * -6.283185307179586 + 1.5707963267948966;
                        // The radius pulls the icon inside the value by its height and a small
                        // margin, and at full zoom moves it 1.3 value sizes outward to follow the
                        // first extra line.
                        double dist = valueR - iconBitmap.getHeight() * scaleRatio - 0.1F * valueSize + 1.3F * valueSize * zoomProgress;
                        double anchorX = cx;
                        double cos = Math.cos(ang);
                        double anchorY = cy;
                        double sin = Math.sin(ang);
                        Bitmap bitmap = iconBitmap;
                        iconMatrix.reset();
                        // The icon chosen when showEye is true is rotated about its center to
                        // follow the arc; the other icon is drawn upright.
                        if (iconResId == 2131230946) {
                            iconMatrix.postTranslate(-bitmap.getWidth() / 2.0F, -bitmap.getHeight() / 2.0F);
                            iconMatrix.postRotate((float) (ang * 180.0 / 3.141592653589793) + 90.0F);
                            iconMatrix.postTranslate(bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F);
                        }
                        if (scaleRatio != 1.0F) {
                            iconMatrix.postScale(scaleRatio, scaleRatio);
                        }
                        iconMatrix.postTranslate((float) (anchorX + cos * dist), (float) (anchorY + dist * sin));
                        canvas.drawBitmap(bitmap, iconMatrix, textPaint);
                    }
                }
            }
        }
    }

    // Draws the rounded focus band behind a label on its arc.
    private void drawArcText(boolean isTop, Canvas canvas, float centerY, float rFloat, String text, float textSize, float spacing) {
        // The span in degrees covers the text plus one text size of padding: width 150, size 30
        // and radius 300 give 0.6 rad, about 34 degrees.
        float arcSpan = (float) ((textPaint.measureText(text, 0, text.length()) + textSize) / rFloat * 180.0F / 3.141592653589793);
        float baseAngle = isTop ? 90.0F : 270.0F;
        // Starting at base + (360 - span)/2 centers the span on 270 degrees, the top, for labels
        // and on 90 degrees, the bottom, for values.
        float angleBegin = baseAngle + (360.0f - arcSpan) / 2.0f;
        // The padding fraction is half the spare band height per text size, capped at 0.2: size 30
        // in a band of 60 gives 0.5, capped to 0.2, so the band reaches 6 px beyond the path and
        // is 42 px thick inward.
        float minSpread = Math.min(0.2f, (spacing - textSize) / textSize / 2.0f);
        float localRadius = rFloat + textSize * minSpread;
        float thickness = textSize * (minSpread * 2.0f + 1.0f);

        focusPath.rewind();
        arcBounds.set(centerX - localRadius, centerY - localRadius, centerX + localRadius, centerY + localRadius);
        focusPath.arcTo(arcBounds, angleBegin, arcSpan, false);
        arcBounds.inset(thickness, thickness);
        focusPath.arcTo(arcBounds, angleBegin + arcSpan, -arcSpan, false);
        focusPath.close();
        focusPaint.setColor(highlightColor);
        focusPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(focusPath, focusPaint);
    }

    /**
     * Entering while moving up (33) lands on the last allowed position, moving down (130) on the
     * first, and any other way on the center; losing focus resets the position to -1.
     */
    @Override
    protected final void onFocusChanged(boolean flag, int direction, Rect rect) {
        super.onFocusChanged(flag, direction, rect);
        if (!flag) {
            cursor.position = -1;
            return;
        }
        if (direction == 33) {
            cursor.position = cursor.maxPosition;
            return;
        }
        if (direction != 130) {
            cursor.position = cursor.size;
            return;
        }
        cursor.position = cursor.minPosition;
    }

    /**
     * Down (20) and up (19) step through the top labels from the outer ring inward, then the
     * center, then the bottom values from the inner ring outward; with three layers, positions 4,
     * 5 and 6 are bottom rings 2, 1 and 0. In range the key is consumed. Out of range while
     * zoomed, the position is clamped and the key consumed; unzoomed, the key goes to the
     * superclass so focus can leave the view.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == 20) {
            RingCursor ringcursor = cursor;
            int next = ++ringcursor.position;
            // Coming from -1 or from below the minimum jumps to the first allowed position.
            if (next < ringcursor.minPosition) {
                ringcursor.position = ringcursor.minPosition;
            }
            if (cursor.position >= cursor.minPosition && cursor.position <= cursor.maxPosition) {
                invalidate();
                playSoundEffect(0);
                return true;
            }
            if (getZoomState() != ZoomState.NORMAL) {
                cursor.position = cursor.maxPosition;
                return true;
            }
        }
        if (keyCode == 19) {
            RingCursor ringcursor = cursor;
            int prev = --ringcursor.position;
            if (prev > ringcursor.maxPosition) {
                ringcursor.position = ringcursor.maxPosition;
            }
            if (cursor.position >= cursor.minPosition && cursor.position <= cursor.maxPosition) {
                invalidate();
                playSoundEffect(0);
                return true;
            }
            if (getZoomState() != ZoomState.NORMAL) {
                cursor.position = cursor.minPosition;
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Center and Enter (23 and 66) click when the disk is focused and report the focused ring
     * otherwise.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (keyCode != 23 && keyCode != 66) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        playSoundEffect(0);
        if (cursor.position == cursor.size) {
            performClick();
        } else {
            notifyDelegate(cursor);
        }
        return true;
    }

    /**
     * A zero from currentValue means no ring is selected, and nothing is sent.
     */
    private void notifyDelegate(RingCursor cursor) {
        int value = cursor.currentValue();
        if (value != 0) {
            domeDelegate.notifySelected(this, value);
        }
    }

    /**
     * The margin is at least a twentieth of the content height and large enough to cap the dome at
     * the maximum-size dimension. The outer radius is half the content height minus that margin,
     * and the disk radius 0.45 of it. Example: content 1000 with maximum 800 gives margin 100 and
     * radii 400 and 180, centered 500 below the top padding.
     */
    public static RingGeometry computeLayout(Context context, int parentWidth, int parentHeight, ZoomState zoom, int internalTop, int internalBottom) {
        int contentHeight = Math.max(0, parentHeight - internalBottom - internalTop);
        int maxSize = context.getResources().getDimensionPixelSize(2131165306);
        int viewMargin = Math.max(contentHeight / 20, (contentHeight - maxSize) / 2);
        float halfHeight = contentHeight / 2.0F;
        float cMain = halfHeight - viewMargin;
        float cBR = 0.45F * cMain;
        float widthF = parentWidth;
        float centerX = widthF / 2.0F;
        float topF = internalTop;
        float centerY = halfHeight + topF;
        float scaleFactor;
        float yOffset;
        if (zoom != ZoomState.NORMAL) {
            // scale the dome so the zoomed half fills the view height
            float cTR = context.getResources().getDimension(2131165309);
            float cTopPad = context.getResources().getDimensionPixelSize(2131165310);
            double cMaxWidth = widthF * 0.95F / 2.0F;
            float heightF = parentHeight;
            // The first scale makes the ring span (outer minus disk radius) fill the view height
            // minus cTR and the top padding; cNewR is the scaled disk radius.
            scaleFactor = (heightF - cTR - cTopPad) / (cMain - cBR);
            float cNewR = scaleFactor * cBR;
            double chord = cNewR - cTR;
            // The cap of the scaled disk at depth cTR has half-chord sqrt(R² - (R - cTR)²); if
            // that exceeds 95% of half the width, radius and depth are solved again.
            if (Math.sqrt(cNewR * cNewR - chord * chord) > cMaxWidth) {
                // too wide: solve for a radius whose visible chord fits the width
                double avail = heightF - cTopPad;
                double cBH = 0.4049999713897705 * avail;
                double cWSq = cMaxWidth * cMaxWidth;
                double depth = (cBH + Math.sqrt(cBH * cBH - (cWSq - 0.20249998569488525 * avail * avail) * 3.190000057220459))
                        / 1.5950000286102295;
                // Setting R = sqrt(depth² + w²) and cTR = R - depth makes the cap's half-chord
                // exactly w, the allowed half-width; the scale then follows from the new disk
                // radius.
                cNewR = (float) Math.sqrt(depth * depth + cWSq);
                cTR = (float) (cNewR - depth);
                scaleFactor = cNewR / cBR;
            }
            // Zoomed to the top, the disk center lands at height - cTR + R on screen, so exactly
            // cTR of the disk shows at the bottom edge, and with the first scale the outer ring
            // reaches the top padding. The bottom zoom mirrors this. The offset is divided by the
            // scale because onDraw translates after scaling.
            float shift = halfHeight - cTR + cNewR;
            float target;
            if (zoom != ZoomState.ZOOMED_TO_BOTTOM) {
                target = internalBottom + shift;
            } else {
                target = -shift - topF;
            }
            yOffset = target / scaleFactor;
        } else {
            scaleFactor = 1.0F;
            yOffset = 0.0F;
        }
        RingGeometry geo = new RingGeometry();
        geo.centerX = centerX;
        geo.centerY = centerY;
        geo.offsetY = yOffset;
        geo.outerRadius = cMain;
        geo.innerRadius = cBR;
        geo.scale = scaleFactor;
        return geo;
    }

    public final ZoomState getZoomState() {
        return zoomState;
    }

    public final float getScrollOffset() {
        return scrollOffset;
    }

    static void initConstants() {
        longKey = -786629797935564832L;
        charKey = '\u138d';
        intKey = -732940320;
    }

    /**
     * Exposes the dome positions as virtual views, hit-tested by y alone in unscaled layout
     * coordinates.
     */
    final class RingAccessHelper extends ExploreByTouchHelper {

        private final ZoomRingSwitch outer;

        RingAccessHelper() {
            super(ZoomRingSwitch.this);
            outer = ZoomRingSwitch.this;
        }

        /**
         * Top-band rows count from the outer edge, so index 0 is the outermost label. Bottom-band
         * rows count from the disk's lower edge, so index 0 is the innermost ring, mapped to
         * lastPosition - (count - 1 - index), which is 4 with three layers. Points over the disk
         * return size; elsewhere Integer.MIN_VALUE, the helper's invalid id.
         */
        @Override
        public final int getVirtualViewAt(float x, float y) {
            RingCursor cur;
            if (y <= outer.centerY - outer.radius && y > outer.centerY - outer.baseRadius) {
                int index = (int) ((y - (outer.centerY - outer.baseRadius)) / outer.itemSpacing);
                cur = new RingCursor(outer.ringLayout);
                cur.position = index;
            } else if (y > outer.centerY + outer.radius && y <= outer.centerY + outer.baseRadius) {
                float center = outer.centerY;
                float r = outer.radius;
                int count = outer.itemCount;
                int index = (int) ((y - (center + r)) / outer.itemSpacing);
                cur = new RingCursor(outer.ringLayout);
                cur.position = cur.lastPosition - (count - 1 - index);
            } else if (y > outer.centerY - outer.radius && y < outer.centerY + outer.radius) {
                cur = new RingCursor(outer.ringLayout);
                cur.position = cur.size;
            } else {
                cur = null;
            }
            return cur != null ? cur.position : Integer.MIN_VALUE;
        }

        /**
         * Only the cursor's current range is listed, so while zoomed only that half's positions
         * can be reached.
         */
        @Override
        public final void getVisibleVirtualViews(List<Integer> list) {
            RingCursor cur = outer.cursor;
            for (int i = cur.minPosition; i <= cur.maxPosition; i++) {
                list.add(Integer.valueOf(i));
            }
        }

        @Override
        public final void onPopulateEventForHost(AccessibilityEvent event) {
            event.getText().add(outer.getResources().getString(2131820600));
        }

        /**
         * The description is the text drawn at that position, or the center text plus the on/off
         * word for the disk, followed by a common suffix. Bounds are full-width rows itemSpacing
         * high in unscaled coordinates, matching getVirtualViewAt.
         */
        @Override
        public final void onPopulateNodeForVirtualView(int index, AccessibilityNodeInfoCompat info) {
            validateState();
            StringBuilder stringbuilder = new StringBuilder();
            RingCursor cur = new RingCursor(outer.ringLayout);
            cur.position = index;
            String str;
            if (cur.position == cur.size) {
                str = outer.centerText + " " + (outer.isChecked() ? outer.checkedLabel : outer.uncheckedLabel);
            } else if (cur.position >= 0 && cur.position < cur.size) {
                int layerIdx = cur.layerIndex();
                int layer = layerIdx >= 0 && layerIdx < cur.order.length ? cur.order[layerIdx] : -1;
                str = outer.itemEnabled[layer] && (outer.isChecked() || !outer.itemLocked[layer])
                        ? activeLabels[layer] : inactiveLabels[layer];
            } else if (cur.position > cur.size && cur.position <= cur.lastPosition) {
                String[] values = outer.valueTexts;
                int layerIdx = cur.layerIndex();
                int layer = layerIdx >= 0 && layerIdx < cur.order.length ? cur.order[layerIdx] : -1;
                str = values[layer];
            } else {
                str = "";
            }
            info.setContentDescription(stringbuilder.append(str).append(" ").append(outer.getResources().getString(2131820600)).toString());
            RingCursor bounds = new RingCursor(outer.ringLayout);
            bounds.position = index;
            Rect rect;
            if (bounds.position == bounds.size) {
                rect = new Rect(0, (int) (outer.centerY - outer.radius), outer.getWidth(), (int) (outer.centerY + outer.radius));
            } else if (bounds.position >= 0 && bounds.position < bounds.size) {
                int top = (int) (outer.centerY - outer.baseRadius + bounds.layerIndex() * outer.itemSpacing);
                rect = new Rect(0, top, outer.getWidth(), (int) outer.itemSpacing + top);
            } else if (bounds.position > bounds.size && bounds.position <= bounds.lastPosition) {
                int top = (int) (outer.centerY + outer.baseRadius - outer.itemSpacing - bounds.layerIndex() * outer.itemSpacing);
                rect = new Rect(0, top, outer.getWidth(), (int) outer.itemSpacing + top);
            } else {
                rect = new Rect(-1, -1, 0, 0);
            }
            info.setBoundsInParent(rect);
            info.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        }

        /**
         * Action bit 4 moves the cursor to the virtual view; returning false reports the action as
         * not performed.
         */
        @Override
        public final boolean onPerformActionForVirtualView(int index, int action, Bundle arguments) {
            if ((action & 4) != 0) {
                outer.cursor.position = index;
            }
            return false;
        }
    }

    /**
     * Result of computeLayout: radii and center in view pixels, plus the zoom scale and the
     * vertical offset in scaled units.
     */
    static final class RingGeometry {

        float outerRadius;
        float centerX;
        float centerY;
        float innerRadius;
        float offsetY;
        float scale;
    }

    /**
     * createZoomAnimators returns animators that run in the same AnimatorSet as the view's own;
     * notifySelected receives the nonzero code from RingCursor.currentValue.
     */
    public interface DomeDelegate {

        ArrayList<Animator> createZoomAnimators(ZoomState state, float distance);

        void notifySelected(CompoundButton button, int value);
    }

    // Position on the dome: 0..size-1 top ring labels, size = center disk, size+1..lastPosition bottom ring values.
    static final class RingCursor {

        int position = -1;
        final int[] order;
        final int size;
        final int lastPosition;
        int minPosition;
        int maxPosition;

        RingCursor(Source source) {
            order = source.values();
            size = order.length;
            // Twice the layer count: with three layers, positions 0-2 are labels, 3 is the center
            // and 4-6 are values.
            lastPosition = order.length << 1;
            minPosition = 0;
            maxPosition = lastPosition;
        }

        /**
         * Top positions map to themselves and bottom ones to lastPosition - position, 0 being the
         * outermost ring; the center gives size and anything else -1.
         */
        final int layerIndex() {
            int pos = position;
            if (pos >= 0 && pos <= size) {
                return pos;
            }
            if (pos > size) {
                int last = lastPosition;
                if (pos <= last) {
                    return last - pos;
                }
            }
            return -1;
        }

        /**
         * Example with order {0, 1, 2}: position 1 gives stepCodes[1] = 2, and position 5 gives
         * layer 1 and keyCodes[1] = 102; the center and invalid positions give 0.
         */
        final int currentValue() {
            int pos = position;
            int layer = -1;
            if (pos >= 0 && pos < size) {
                int[] codes = stepCodes;
                int idx = layerIndex();
                if (idx >= 0 && idx < order.length) {
                    layer = order[idx];
                }
                return codes[layer];
            }
            if (position > size && position <= lastPosition) {
                int[] codes = keyCodes;
                int idx = layerIndex();
                if (idx >= 0 && idx < order.length) {
                    layer = order[idx];
                }
                return codes[layer];
            }
            return 0;
        }

        interface Source {

            int[] values();
        }
    }

    final class LoadingSpinner extends View {

        Drawable drawable;
        float angle;
        ValueAnimator rotateAnimator;
        Paint paint;
        ValueAnimator pulseAnimator;

        public LoadingSpinner(Context ctx) {
            super(ctx);
            // One full turn every 2 s, linear and repeating; the drawable is loaded on start and
            // released on end.
            rotateAnimator = ValueAnimator.ofFloat(0.0F, 360.0F);
            rotateAnimator.setRepeatCount(-1);
            rotateAnimator.setDuration(2000L);
            rotateAnimator.setInterpolator(null);
            rotateAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public final void onAnimationStart(Animator animator) {
                    if (drawable == null) {
                        drawable = AppCompatResources.getDrawable(getContext(), 2131230840);
                    }
                }

                @Override
                public final void onAnimationEnd(Animator animator) {
                    drawable = null;
                }

                @Override
                public final void onAnimationCancel(Animator animator) {
                }

                @Override
                public final void onAnimationRepeat(Animator animator) {
                }
            });
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public final void onAnimationUpdate(ValueAnimator valueanimator) {
                    angle = ((Float) valueanimator.getAnimatedValue()).floatValue();
                    invalidate();
                }
            });
            int color = getContext().getColor(2131099828);
            int color1 = getContext().getColor(2131099829);
            paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getResources().getDimensionPixelSize(2131165471));
            paint.setAntiAlias(true);
            // The pulse reverses between two colors every 2 s, interpolated per channel by
            // ArgbEvaluator; setSpinnerRunning starts and stops it.
            pulseAnimator = ValueAnimator.ofInt(color, color1);
            pulseAnimator.setRepeatCount(-1);
            pulseAnimator.setRepeatMode(2);
            pulseAnimator.setDuration(2000L);
            pulseAnimator.setEvaluator(new ArgbEvaluator());
            pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public final void onAnimationUpdate(ValueAnimator valueanimator) {
                    paint.setColor(((Integer) valueanimator.getAnimatedValue()).intValue());
                    invalidate();
                }
            });
        }

        /**
         * Starts the rotation if it is not started; false cancels it and redraws so the rotating
         * drawable disappears.
         */
        final void setSpinning(boolean spinning) {
            if (spinning && !rotateAnimator.isStarted()) {
                rotateAnimator.start();
                return;
            }
            if (!spinning) {
                rotateAnimator.cancel();
                invalidate();
            }
        }

        @Override
        protected final void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            rotateAnimator.cancel();
            pulseAnimator.cancel();
        }

        @Override
        protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
        }

        /**
         * Applies the same padding and zoom scale as the dome and follows its tilt and zoom
         * offset; while rotating, the drawable fills the disk, and while pulsing, a ring outlines
         * it.
         */
        @Override
        protected final void onDraw(Canvas canvas) {
            canvas.translate(0.0F, getPaddingTop());
            computeZoomScale(canvas);
            float cy = centerY + scrollOffset + verticalOffset;
            ValueAnimator rotate = rotateAnimator;
            if (rotate != null && rotate.isRunning()) {
                Drawable spinnerDrawable = drawable;
                if (spinnerDrawable != null) {
                    spinnerDrawable.setBounds((int) (centerX - radius), (int) (cy - radius),
                            (int) (centerX + radius), (int) (radius + cy));
                    canvas.rotate(angle, centerX, cy);
                    drawable.draw(canvas);
                }
            }
            ValueAnimator pulse = pulseAnimator;
            if (pulse != null && pulse.isRunning()) {
                canvas.drawCircle(centerX, cy, radius, paint);
            }
        }
    }

    /**
     * Identity order of the three layers; values returns the array itself, so every RingCursor
     * shares it.
     */
    static final class DefaultIndexMap implements RingCursor.Source {

        final int[] order = {0, 1, 2};

        @Override
        public final int[] values() {
            return order;
        }
    }

    /**
     * NORMAL shows the whole dome; the zoomed states show either the top labels or the bottom
     * values.
     */
    public enum ZoomState {

        NORMAL,
        ZOOMED_TO_TOP,
        ZOOMED_TO_BOTTOM
    }
}
