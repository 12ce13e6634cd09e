/*
 * Draws a filled shape whose one edge is a quadratic curve across the full width, plus an optional
 * filled triangle, all in one paint color. The constructor reads the color and flags from
 * attributes, onSizeChanged rebuilds both paths for the new size, and onDraw only fills them, so a
 * path change shows only after a size change.
 */
package app.vpn;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A simple View that draws a tab with a curved edge, optionally mirrored to the top,
 * and an optional triangular marker.
 */
public class CurvedTabView extends View {

    public CurvedTabView(Context context) {
        this(context, null);
    }

    public CurvedTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurvedTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In the layout editor the setup is skipped, so density stays 0 and the paint keeps its
        // default color.
        if (isInEditMode()) {
            // nothing to set up in the layout editor
            return;
        }

        final Resources res = context.getResources();
        density = res.getDisplayMetrics().density;

        ColorStateList color = ResourceUtils.resolveColorStateList(
                context, 0, android.R.attr.colorForeground);
        int c = 0;
        if (color != null) {
            c = color.getDefaultColor();
        }

        mirrored = false;
        rounded = false;
        hasBorder = false;
        cornerSize = 0;
        if (attrs != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.CurvedTabView, defStyleAttr, 0);

            // Attributes are read by position in the CurvedTabView styleable; mirrored and rounded
            // count as true only for the value 1.
            c = a.getColor(0, c);
            mirrored = a.getInt(3, 0) == 1;
            rounded = a.getInt(4, 0) == 1;
            cornerSize = a.getDimensionPixelSize(2, 0);
            hasBorder = a.getBoolean(1, false);

            a.recycle();
        }

        paint.setColor(c);
        paint.setAntiAlias(true);
        // Only the paths are drawn, so keep the background transparent.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int cx, int cy, int oldcx, int oldcy) {
        super.onSizeChanged(cx, cy, oldcx, oldcy);

        path.reset();
        // With no cornerSize the curve depth follows the height. Example, unrounded and not
        // mirrored, with cy 48 and density 2: xr is 50 and yr is 96. The chord then lies at y 46
        // and the curve midpoint at 46 - 96/2 = -2, just past the top edge.
        final float xr = (cornerSize > 0 ? cornerSize : cy) + density;
        final float yr = (xr - 2f * density) * 2f;
        if (mirrored) {
            // Paths start one density unit outside the view, so their straight edge falls beyond
            // the visible area.
            path.moveTo(cx, -density);
            if (rounded) {
                path.rLineTo(0, xr);
                path.rQuadTo(-cx / 2f, -yr, -cx, 0);
                path.rLineTo(0, -xr);
            } else {
                path.rLineTo(0, 2f * density);
                path.rQuadTo(-cx / 2f, yr, -cx, 0);
                path.rLineTo(0, -2f * density);
            }
        } else {
            path.moveTo(cx, cy + density);
            if (rounded) {
                path.rLineTo(0, -xr);
                path.rQuadTo(-cx / 2f, yr, -cx, 0);
                path.rLineTo(0, xr);
            } else {
                path.rLineTo(0, -2f * density);
                path.rQuadTo(-cx / 2f, -yr, -cx, 0);
                path.rLineTo(0, 2f * density);
            }
        }
        // The last side runs along the outer edge back to the start before the path is closed.
        path.rLineTo(cx, 0);
        path.close();
        if (hasBorder) {
            borderPath.reset();
            if (mirrored) {
                // The triangle has its apex at the horizontal center of one edge and a base 2 * cy
                // wide on the other; mirrored puts the apex at the bottom.
                borderPath.moveTo(cx / 2f, cy);
                borderPath.rLineTo(cy, -cy);
                borderPath.rLineTo(-2 * cy, 0);
                borderPath.rLineTo(cy, cy);
            } else {
                borderPath.moveTo(cx / 2f, 0);
                borderPath.rLineTo(cy, cy);
                borderPath.rLineTo(-2 * cy, 0);
                borderPath.rLineTo(cy, -cy);
            }
            borderPath.close();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The triangle is filled with the same paint as the curved shape.
        canvas.drawPath(path, paint);
        if (hasBorder) {
            canvas.drawPath(borderPath, paint);
        }
    }


    // Regular painting primitives
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final Path borderPath = new Path();

    private float density;
    private boolean mirrored;
    private boolean rounded;
    private boolean hasBorder;
    private int cornerSize;
}
