/*
 * Draws its image with a pie wedge cleared, the wedge size taken from the view rotation, in place
 * of the default drawing. The constructors require a BitmapDrawable image and make a same-size
 * work bitmap. Each draw copies the source into that bitmap, clears the wedge with maskPaint and
 * draws the result through tintPaint, whose colour filter CountdownController swaps. At rotation
 * 360 or more nothing is drawn.
 */
package app.vpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

/**
 * {@link RotatableImageView} that allows to paint the whole
 * area minus the given arc dimensions.
 */
public class RotatingArcView extends RotatableImageView {
  private final Canvas drawCanvas = new Canvas();
  private final RectF arcBounds = new RectF();

  private Bitmap sourceBitmap;
  private Bitmap resultBitmap;

  private Paint maskPaint;
  Paint tintPaint;

  public RotatingArcView(Context context) {
    super(context);
    initBitmaps();
  }

  public RotatingArcView(Context context, AttributeSet attributes) {
    super(context, attributes);
    initBitmaps();
  }

  public RotatingArcView(Context context, AttributeSet attributes, int defStyle) {
    super(context, attributes, defStyle);
    initBitmaps();
  }

  private void initBitmaps() {
    // The image set at construction must be a BitmapDrawable, or this cast fails.
    BitmapDrawable drawable = (BitmapDrawable) getDrawable();
    sourceBitmap = drawable.getBitmap();

    resultBitmap = Bitmap.createBitmap(
        sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888
    );

    drawCanvas.setBitmap(resultBitmap);

    maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // SRC_OUT with a transparent colour clears every pixel under the arc.
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
    maskPaint.setColor(0x00000000);

    tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    tintPaint.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP));
  }

  @Override protected void onDraw(Canvas canvas) {
    // Replace the default drawing
    float angle = getRotation();
    if (angle < 360) {
      int canvasState = canvas.save();
      canvas.concat(getImageMatrix());

      arcBounds.set(getDrawable().getBounds());

      // Cut the arc out of a copy of the source bitmap
      drawCanvas.drawBitmap(sourceBitmap, 0, 0, null);
      // The wedge spans angle degrees and ends at 270, the top. Example: angle 90 clears from 180
      // to 270.
      drawCanvas.drawArc(arcBounds, 270 - angle, angle, true, maskPaint);

      // Paint the result with the previously established filter
      canvas.drawBitmap(resultBitmap, 0, 0, tintPaint);
      canvas.restoreToCount(canvasState);
    }
  }
}
