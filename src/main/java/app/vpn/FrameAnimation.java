package app.vpn;

import android.graphics.drawable.AnimationDrawable;

/**
 * Custom animation drawable that employs the reference of
 * the container when the animation stops.
 */
final class FrameAnimation extends AnimationDrawable {

  private CountdownController owner;

  FrameAnimation(CountdownController countdownController) {
    owner = countdownController;
  }

  /**
   * On the last frame it stops and sets that frame as the ring background, replacing this
   * animation.
   */
  @Override public final void run() {
    super.run();

    if (getCurrent() == getFrame(getNumberOfFrames() - 1)) {
      // Animation stops
      stop();
      owner.ringView.setBackgroundDrawable(getCurrent());
    }
  }
}
