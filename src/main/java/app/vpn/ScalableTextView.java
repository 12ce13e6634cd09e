/*
 * baseTextSize records the size that callers ask for, and onMeasure derives the drawn size from it
 * on each pass, so scaling never compounds.
 */
package app.vpn;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text so that one line fits the width, down to a minimum share of the
 * text size it was given. Below that share the text keeps the minimum size and wraps or is cut as
 * the layout says.
 */
public class ScalableTextView extends TextView {
    /**
     * 1 is the default, so a view never shrinks until setMinTextScale lowers it: max(1, anything
     * below 1) is 1.
     */
    private float minTextScale = 1.0f;
    private float baseTextSize;

    public ScalableTextView(Context context) {
        super(context);
        // The constructors record the size taken from the attributes as the base to scale from.
        baseTextSize = getTextSize();
    }

    public ScalableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseTextSize = getTextSize();
    }

    public ScalableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        baseTextSize = getTextSize();
    }

    /**
     * scale is the smallest share of the text size, for example 0.55 for 55 %. 1 turns shrinking
     * off.
     */
    public void setMinTextScale(float scale) {
        minTextScale = scale;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Stored in pixels, as getTextSize reports it, whatever unit the caller used.
        baseTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Without a width limit, or with no room left after padding, the size set by the previous
        // measure pass stays in effect.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && available > 0) {
            TextPaint paint = new TextPaint(getPaint());
            paint.setTextSize(baseTextSize);
            // The whole text is measured as one run at the base size, ignoring any line breaks in
            // it.
            float width = paint.measureText(getText().toString());
            // Example: 200 px free, text 400 px wide, minimum 0.55: 200/400 is 0.5, raised to
            // 0.55. With text 250 px wide the scale is 0.8; text that fits gets 1, which undoes an
            // earlier shrink.
            float scale = width > available ? Math.max(minTextScale, available / width) : 1.0f;
            // The super call keeps baseTextSize, which stays the size to scale from.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * scale);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
