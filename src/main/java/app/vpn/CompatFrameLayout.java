/*
 * FrameLayout that builds a ZoomRingSwitch delegate for itself in each constructor. It then passes
 * its own view id to that delegate and sets its own id to -1 (View.NO_ID), so lookups by that id
 * can no longer return this layout itself.
 */
package app.vpn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CompatFrameLayout extends FrameLayout {
    private final ZoomRingSwitch delegate;

    public CompatFrameLayout(Context context) {
        super(context);
        this.delegate = new ZoomRingSwitch(this);
        int id = getId();
        setId(-1);
        this.delegate.setId(id);
    }

    public CompatFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.delegate = new ZoomRingSwitch(this, attributeSet);
        int id = getId();
        setId(-1);
        this.delegate.setId(id);
    }

    public CompatFrameLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.delegate = new ZoomRingSwitch(this, attributeSet, i);
        int id = getId();
        setId(-1);
        this.delegate.setId(id);
    }
}
