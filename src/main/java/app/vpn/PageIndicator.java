/*
 * setViewPager subscribes the view to a pager's page events and records the pager's current item.
 * onPageSelected stores the new page and redraws, and onDraw reads the page count from the pager's
 * adapter on every draw. All three pager callbacks are forwarded to the single listener set
 * through setOnPageChangeListener, after the indicator's own update. The measured height is fixed
 * at 16dp plus vertical padding.
 */
package app.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots, one for each page of a ViewPager; the current page's dot is opaque, the others
 * faint. It follows the pager and passes the pager's page events on to one listener.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {
    /**
     * One paint is reused for every dot; only its colour changes between dots.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private boolean centered = true;
    private int current;

    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unsubscribes from the previous pager first, so the old pager's events stop moving the dots.
     * A null argument throws at addOnPageChangeListener.
     */
    public void setViewPager(ViewPager viewPager) {
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
        pager = viewPager;
        pager.addOnPageChangeListener(this);
        // Seeds current from the pager, so the right dot shows before any page is selected.
        current = pager.getCurrentItem();
        invalidate();
    }

    /**
     * true centres the dots in the view, false starts them at its left padding.
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        listener = pageChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // At density 2.0 with 4px padding at top and bottom this is 32 + 8 = 40px. resolveSize
        // caps it under an AT_MOST spec and gives way to an EXACTLY spec.
        int height = (int) (16 * density) + getPaddingTop() + getPaddingBottom();
        // getDefaultSize takes the spec's size for AT_MOST or EXACTLY and the suggested minimum
        // only when the spec is UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager, no adapter or an empty adapter, nothing is drawn.
        PagerAdapter adapter = pager != null ? pager.getAdapter() : null;
        int count = adapter != null ? adapter.getCount() : 0;
        if (count == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Dots have a 4dp radius and are spaced four radii (16dp) centre to centre, which leaves
        // an 8dp gap between neighbours.
        float radius = 4 * density;
        float step = 4 * radius;
        // This width runs from the first dot's left edge to the last dot's right edge. With 3
        // pages at density 1, width is 2*16 + 8 = 40; in a 100px view left is 30, and the centres
        // fall at 34, 50 and 66.
        float width = (count - 1) * step + 2 * radius;
        // Centring uses the full view width and ignores horizontal padding.
        float left = centered ? (getWidth() - width) / 2 : getPaddingLeft();
        // Uses the middle of the padded area, so the dots stay centred there even when top and
        // bottom padding differ.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // ARGB colours: the current dot is opaque white, the others are white at alpha 0x66,
            // about 40 percent.
            paint.setColor(i == current ? 0xFFFFFFFF : 0x66FFFFFF);
            canvas.drawCircle(left + radius + i * step, y, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll offsets are only passed on; the dots jump on selection and never slide.
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // current is set before invalidate so the redraw shows the new page, and only then is the
        // listener told.
        current = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
