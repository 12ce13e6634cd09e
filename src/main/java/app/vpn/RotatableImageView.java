/*
 * setRotation and getRotation are overridden to read and write only the private field, so View's
 * own rotation property stays at its default and the stored value starts at 0.
 */
package app.vpn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose rotation is only a value for the subclass to draw with. The view itself is not
 * turned, and setting it does not redraw: the caller invalidates.
 */
public class RotatableImageView extends ImageView {
  private float rotation;

  public RotatableImageView(Context context) {
    super(context);
  }

  public RotatableImageView(Context context, AttributeSet attributes) {
    super(context, attributes);
  }

  public RotatableImageView(Context context, AttributeSet attributes, int defStyle) {
    super(context, attributes, defStyle);
  }

  @Override
  public void setRotation(float rotation) {
    // super is not called, so no transform is applied to the view.
    this.rotation = rotation;
  }

  @Override
  public float getRotation() {
    return rotation;
  }
}
