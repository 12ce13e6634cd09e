/*
 * List view that can fade its bottom edge to transparent. After the children draw, dispatchDraw
 * paints a rectangle over the bottom fadeHeight pixels with a DST_IN paint. The paint's vertical
 * gradient runs from opaque to clear, which scales the existing pixels' alpha down toward the
 * bottom. setFadeHeight builds the gradient and setShouldFadeBottom turns the effect on; both must
 * be called before a fade appears.
 */
package app.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class FadingExpandableListView extends ListView {

    private boolean shouldFadeBottom = false;

    private final Paint fadePaint = new Paint();

    private int fadeHeight = 0;

    public FadingExpandableListView(final Context context) {
        super(context);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // A hardware layer gives the view its own offscreen buffer, so DST_IN reduces the alpha of
        // the list's own pixels rather than of whatever lies behind the view.
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public FadingExpandableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public FadingExpandableListView(
            final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void setShouldFadeBottom(final boolean val) {
        shouldFadeBottom = val;
    }

    public void setFadeHeight(final int height) {
        final int viewHeight = getHeight();
        // A repeated or negative height is ignored and the current gradient stays in place.
        if (height == fadeHeight || height < 0) {
            return;
        }
        // Uses the height at call time, so call this after layout: before layout getHeight is 0
        // and the fade height clamps to 0. Example: a request of 120 on an 800-pixel view gives a
        // gradient from y 680 to 800.
        fadeHeight = Math.min(height, viewHeight);
        // Update the gradient
        fadePaint.setShader(
                new LinearGradient(
                        0,
                        viewHeight - fadeHeight,
                        0,
                        viewHeight,
                        Color.argb(255, 255, 255, 255),
                        Color.argb(0, 255, 255, 255),
                        Shader.TileMode.CLAMP));
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Draw child views and then fade out
        try {
            super.dispatchDraw(canvas);
            if (shouldFadeBottom) {
                final int viewHeight = getHeight();
                canvas.drawRect(
                        0f,
                        viewHeight - fadeHeight,
                        getWidth(),
                        viewHeight,
                        fadePaint);
            }
        } catch (final IndexOutOfBoundsException e) {
            // Errors of this type are logged at priority 5 (Log.WARN) through the app sink when
            // one is set, instead of crashing the draw pass.
            final String caughtException =
                    TextUtils.join(" ", new Object[]{"IndexOutOfBoundsException", e.getMessage()});
            final AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, "FadingExpandableListView", caughtException);
            }
        }
    }
}
