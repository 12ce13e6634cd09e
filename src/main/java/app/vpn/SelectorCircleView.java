/*
 * Draws a selection marker that is a filled ring (a disc with its centre cleared) when checked and
 * a faint stroked circle when unchecked, and cross-fades between them over 250 ms. The geometry
 * comes from ZoomRingSwitch.computeLayout on each size change. Upper or lower mode picks the zoom
 * state passed in, so setUpper or setLower only takes effect at the next size change.
 * setLayerState drives the animation by updating progress, which onDraw reads to set both paints'
 * alpha.
 */
package app.vpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class SelectorCircleView extends View {
    private boolean checked;
    /**
     * radius, holeRadius, centerX, baseY, verticalTravel and scale are all set together in
     * onSizeChanged; until then they stay 0 (scale 1).
     */
    private float radius;
    private int strokeAlpha;
    private float scale = 1.0f;
    private int shadowAlpha;
    /**
     * Replaced in setup by R.array.primary_colors; only index 0 is read, for the fill colour and
     * its alpha.
     */
    private int[] colors = {0, 0, 0};
    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Paint clearPaint = new Paint();
    private float centerX;
    private float baseY;
    private float verticalTravel;
    /**
     * Animation fraction from 0 to 1; a value of 0 makes onDraw use the plain checked or unchecked
     * look.
     */
    private float progress = 0.0f;
    private float holeRadius;
    private boolean upperMode;
    private ValueAnimator animator;

    public SelectorCircleView(Context context) {
        super(context);
        setup(context);
    }

    public SelectorCircleView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setup(context);
    }

    public SelectorCircleView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        setup(context);
    }

    private void setup(Context context) {
        if (isInEditMode()) {
            return;
        }
        // Edit mode skips all setup because onDraw then paints plain grey instead.
        this.colors = getResources().getIntArray(R.array.primary_colors);
        this.fillPaint.setAntiAlias(true);
        this.clearPaint.setAntiAlias(true);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int color = context.getColor(R.color.ring_stroke);
        this.strokePaint.setColor(color);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setAntiAlias(true);
        this.shadowAlpha = Color.alpha(this.colors[0]);
        // On television devices the unchecked stroke is fully transparent; elsewhere it gets half
        // the ring_stroke colour's alpha, so 255 becomes 127.
        if (PermissionChecker.isTelevision(context)) {
            this.strokeAlpha = 0;
        } else {
            this.strokeAlpha = Color.alpha(color) / 2;
        }
        // Without an offscreen layer, the CLEAR circle would erase whatever lies beneath the view
        // instead of only the disc.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Not enabled or focusable, so the view only draws and never takes input or focus.
        setEnabled(false);
        setFocusable(false);
    }

    /**
     * checked is the new state and animate animates the change. The animation only runs when the
     * state actually changes. Without animation, a redraw is requested directly.
     */
    public void setLayerState(boolean checked, boolean animate) {
        // A checking animation starts at 0.001 instead of 0, so every animated frame has progress
        // above zero and takes the blended branch of onDraw.
        if (animate && checked != this.checked) {
            float[] fArr = new float[2];
            fArr[0] = checked ? 0.001f : 1.0f;
            fArr[1] = checked ? 1.0f : 0.0f;
            ValueAnimator ofFloat = ValueAnimator.ofFloat(fArr);
            ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override // android.animation.ValueAnimator.AnimatorUpdateListener
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    SelectorCircleView.this.progress = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                    SelectorCircleView.this.invalidate();
                }
            });
            ofFloat.setDuration(250L);
            this.animator = ofFloat;
            ofFloat.start();
        }
        this.checked = checked;
        // Animated calls leave the running animator alone; an unanimated call cancels it and
        // resets progress to 0, so the final state shows at once.
        if (animate) {
            return;
        }
        if (this.animator != null) {
            this.animator.cancel();
        }
        this.progress = 0.0f;
        invalidate();
    }

    public void setUpper() {
        this.upperMode = true;
    }

    public void setLower() {
        this.upperMode = false;
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            canvas.drawRGB(128, 128, 128);
            return;
        }
        canvas.save();
        // Moves the origin to the ring centre, baseY plus the scaled travel, so every circle below
        // is drawn at y 0.
        canvas.translate(0.0f, this.baseY + (this.verticalTravel * this.scale));
        // The fill is drawn when checked or mid-animation, with alpha scaled by progress:
        // shadowAlpha 200 at progress 0.5 gives 100.
        if (this.checked || this.progress > 0.0f) {
            this.fillPaint.setColor(this.colors[0]);
            if (this.progress > 0.0f) {
                this.fillPaint.setAlpha((int) (this.shadowAlpha * this.progress));
            } else {
                this.fillPaint.setAlpha(this.shadowAlpha);
            }
            canvas.drawCircle(this.centerX, 0.0f, this.radius * this.scale, this.fillPaint);
            // Clears the centre with the CLEAR paint, leaving a ring (radius - holeRadius) * scale
            // wide.
            canvas.drawCircle(this.centerX, 0.0f, this.holeRadius * this.scale, this.clearPaint);
        }
        // The stroke fades in the opposite direction: at progress 0.25 with strokeAlpha 127 it
        // gets (int)(127 - 31.75) = 95.
        if (!this.checked || this.progress > 0.0f) {
            this.strokePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.gaussian_stroke));
            if (this.progress > 0.0f) {
                this.strokePaint.setAlpha((int) (this.strokeAlpha - (this.progress * this.strokeAlpha)));
            } else {
                this.strokePaint.setAlpha(this.strokeAlpha);
            }
            canvas.drawCircle(this.centerX, 0.0f, this.radius * this.scale, this.strokePaint);
        }
        canvas.restore();
    }

    @Override // android.view.View
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        if (isInEditMode()) {
            return;
        }
        // Geometry is recomputed from the new width and height. Its offsetY is used as the
        // vertical travel from the centre.
        ZoomRingSwitch.RingGeometry computeLayout = ZoomRingSwitch.computeLayout(getContext(), i, i2, this.upperMode ? ZoomRingSwitch.ZoomState.ZOOMED_TO_TOP : ZoomRingSwitch.ZoomState.ZOOMED_TO_BOTTOM, 0, 0);
        // scale multiplies both radii and the vertical travel at draw time, so all three follow
        // the computed zoom.
        this.radius = computeLayout.outerRadius;
        this.holeRadius = computeLayout.innerRadius;
        this.centerX = computeLayout.centerX;
        this.baseY = computeLayout.centerY;
        this.verticalTravel = computeLayout.offsetY;
        this.scale = computeLayout.scale;
    }
}
