/*
 * Shows the remaining service time as text over a ring and keeps it current by reposting itself on
 * the shared Handler. scheduleUpdate is the entry point: it cancels pending posts, reads the
 * client state, hides the views when no time remains, and otherwise draws through showRemaining
 * and reposts itself. showRemaining has two modes: a positive bag quantity plays a frame animation
 * cut from the R.drawable.anim sprite strip and sets the text later through TextUpdater; otherwise
 * minutes or hours are shown while a rotation animation sweeps the arc of RotatingArcView.
 * FrameAnimation calls back into ringView once its last frame is reached.
 */
package app.vpn;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.util.Locale;

/**
 * Realizes the updating of the amount of service time left.
 */
public final class CountdownController implements Runnable {

  /**
   * Package-private so FrameAnimation can leave its last frame as the ring background.
   */
  final RotatingArcView ringView;
  private final TextView timeText;
  private final View actionView;

  private final int bottomPadding;

  private final int topPadding;

  public final Handler handler;
  private final float smallTextSize;
  private final float largeTextSize;
  /**
   * Posted with a 250 ms delay to set text in bag mode; its text doubles as the value still
   * pending.
   */
  public final TextUpdater updater;

  /**
   * Time of the last full refresh in time mode, used to force a redraw after 30 seconds.
   */
  private long lastUpdateTime;

  public static final class TextUpdater implements Runnable {
    private final TextView view;
    public String text;

    TextUpdater(TextView view) {
      this.view = view;
    }

    @Override public final void run() {
      view.setText(text);
    }
  }

  public CountdownController(FragmentActivity activity,
      Handler handler,
      View ringViewView,
      View timeTextView,
      View actionViewView) {

    this.handler = handler;
    this.ringView = (RotatingArcView) ringViewView;
    this.timeText = (TextView) timeTextView;
    this.actionView = actionViewView;

    final FragmentActivity component = activity;

    // Opens the subscription screen; the view takes clicks only while the countdown is shown.
    actionViewView.setOnClickListener(new View.OnClickListener() {
      @Override public final void onClick(View unused) {
        component.startActivity(new Intent(component, SubscriptionActivity.class));
      }
    });

    // Read once in pixels: the small size and paddings are for bag mode, the large size for time
    // mode.
    bottomPadding = component.getResources().getDimensionPixelSize(R.dimen.countdown_bottom_padding);
    topPadding = component.getResources().getDimensionPixelSize(R.dimen.countdown_top_padding);
    smallTextSize = component.getResources().getDimensionPixelSize(R.dimen.small_text_size);
    largeTextSize = component.getResources().getDimensionPixelSize(R.dimen.large_text_size);

    updater = new TextUpdater(timeText);
  }

  /*
   * Returns the remaining time to show, or 0 if there is none.
   */
  private static long remainingSeconds(Host.State subscription) {
    // Despite its name, networkSpeed holds remaining seconds. It is returned only when the state
    // is not limited, the value is positive and does not exceed the quota. Example: remaining 300
    // with quota 3600 gives 300; remaining 4000 with quota 3600 gives 0.
    long networkSpeed = subscription.getRemaining();
    if (!subscription.isLimited() && networkSpeed > 0 && subscription.getQuota() >= networkSpeed) {
      return networkSpeed;
    } else {
      return 0;
    }
  }

  /**
   * INVISIBLE keeps the layout space, and the action view stops taking clicks and focus.
   */
  private void hideCountdown() {
    timeText.setVisibility(View.INVISIBLE);
    ringView.setVisibility(View.INVISIBLE);
    actionView.setClickable(false);
    actionView.setFocusable(false);
  }

  @SuppressWarnings("deprecation")
  private void showRemaining(int bagQuantity, long networkSpeed) {
    // At rotation 360 RotatingArcView draws nothing, so the ring stays blank until a mode below
    // lowers the rotation.
    ringView.setRotation(360);

    actionView.setClickable(true);
    actionView.setFocusable(true);

    Drawable backgroundDrawable = ringView.getBackground();

    if (bagQuantity > 0) {
      String amount = String.format(LocaleProvider.instance.getLocale(false), "%d", bagQuantity);
      // True only when the amount differs from both the pending and the shown text, so repeated
      // updates with the same value never restart the animation.
      boolean doBurst = !amount.equals(updater.text) && !amount.contentEquals(timeText.getText());

      if (doBurst) {
        updater.text = amount;
        handler.postDelayed(updater, 250);
      }

      // A null background means the view comes from time mode or is new, so it switches to white
      // small text and bag mode paddings.
      if (backgroundDrawable == null) {
        timeText.setTextColor(Color.WHITE);
        timeText.setPadding(0, topPadding, 0, 0);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        actionView.setPadding(0, 0, 0, bottomPadding);
      } else if (doBurst && backgroundDrawable instanceof AnimationDrawable) {
        ((AnimationDrawable) backgroundDrawable).stop();
      }

      // A new animation is built when the amount changed, or with one still frame when there is no
      // background yet.
      if (doBurst || backgroundDrawable == null) {
        Context context = ringView.getContext();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The strip is decoded at baseline density; the loop below scales each frame by the
        // display density itself.
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.anim, options);
        // The strip holds square frames side by side, one height wide. Example: a 600 by 100 strip
        // gives 6 frames when bursting, each lasting 500 / 7 = 71 ms.
        int startOffset = bitmap.getHeight();
        int segments = doBurst ? bitmap.getWidth() / startOffset : 1;

        FrameAnimation animation = new FrameAnimation(this);
        int loopDelay = 500 / (segments + 1);
        float scale = context.getResources().getDisplayMetrics().density;

        for (int seg = 0; seg < segments; seg++) {
          int offset = (int) (startOffset * scale);
          Bitmap segmentBitmap = Bitmap.createBitmap(offset, offset, Bitmap.Config.ARGB_8888);
          // Shifts the strip left by seg scaled frame widths so only frame seg lands on the new
          // bitmap.
          new Canvas(segmentBitmap).drawBitmap(bitmap, -seg * startOffset * scale, 0, null);
          animation.addFrame(new BitmapDrawable(context.getResources(), segmentBitmap), loopDelay);
        }

        // Appending the first frame again makes the animation end on its resting image, which
        // FrameAnimation then leaves as the background.
        if (segments > 1) {
          Drawable firstFrame = animation.getFrame(0);
          Bitmap firstBitmap = ((BitmapDrawable) firstFrame).getBitmap();
          animation.addFrame(new BitmapDrawable(context.getResources(), firstBitmap), loopDelay);
        }

        animation.setOneShot(true);
        ringView.setBackgroundDrawable(animation);
        animation.start();
      }
    } else {
      // Leaving bag mode stops the animation, drops the background and restores large text with no
      // padding.
      if (backgroundDrawable != null) {
        if (backgroundDrawable instanceof AnimationDrawable) {
          ((AnimationDrawable) backgroundDrawable).stop();
        }
        ringView.setBackgroundDrawable(null);
        timeText.setPadding(0, 0, 0, 0);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
        actionView.setPadding(0, 0, 0, 0);
      }

      // Seconds round up to whole minutes. Example: 3700 s gives 62 minutes and shows "1h"; 125 s
      // gives 3 minutes and shows "3".
      int segmentsRemaining = (int) Math.ceil(networkSpeed / 60.0);
      int hours = segmentsRemaining / 60;

      String text =
          hours > 0 ? String.format(Locale.US, "%dh", hours) : String.valueOf(segmentsRemaining % 60);

      // Reset if not the same
      if (TimeUtil.elapsedSince(lastUpdateTime) > 30 * 1000
          || !text.contentEquals(timeText.getText())
          ) {
        timeText.setText(text);

        // White for an hour or more, yellow below that, applied to both the text and the ring
        // tint.
        if (hours > 0) {
          timeText.setTextColor(0xFFFFFFFF);
          ringView.tintPaint.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP));
        } else {
          timeText.setTextColor(0xFFFFFF00);
          ringView.tintPaint.setColorFilter(new PorterDuffColorFilter(0xFFFFFF00, PorterDuff.Mode.SRC_ATOP));
        }

        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);

        // Re-initialize the animation
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(ringView, "rotation", new float[] { 360, 0 });
        rotationAnimator.setStartDelay(500);
        rotationAnimator.setDuration(1500);
        rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotationAnimator.setRepeatCount(0);
        rotationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // onDraw depends on rotation, so each animation step has to redraw the view.
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override public final void onAnimationUpdate(ValueAnimator rotation) {
            ringView.invalidate();
          }
        });

        rotationAnimator.start();

        // The text fades in at 1600 ms, shortly before the rotation ends at 500 + 1500 ms.
        Animation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(250);
        alphaAnimation.setStartOffset(1600);
        timeText.startAnimation(alphaAnimation);

        lastUpdateTime = TimeUtil.now();
      } else {
        // Unchanged text skips the animation; rotation 0 draws the full ring at once.
        ringView.setRotation(0);
      }
    }

    timeText.setVisibility(View.VISIBLE);
    ringView.setVisibility(View.VISIBLE);
  }

  @Override public final void run() {
    scheduleUpdate(0);
  }

  /**
   * Removing both runnables and clearing updater.text means only this call's posts stay pending
   * and the next doBurst test starts fresh.
   */
  public final void scheduleUpdate(int delay) {
    handler.removeCallbacks(this);
    handler.removeCallbacks(updater);
    updater.text = null;

    VpnClient client = AppContext.appCore;
    if (client == null) {
      throw new RuntimeException("You must call initialize() first before getInstance()");
    }
    Host.State subscription = client.getState();
    long networkSpeed = remainingSeconds(subscription);

    // With no time left the views are hidden and nothing is reposted, so updates stop until
    // scheduleUpdate is called again.
    if (networkSpeed <= 0) {
      boolean isVisible = ringView.getVisibility() == View.VISIBLE;
      if (isVisible) {
        hideCountdown();
      }
      return;
    }

    // A delayed call only reposts itself; run then calls scheduleUpdate(0), which reads the state
    // anew.
    if (delay > 0) {
      handler.postDelayed(this, delay);
      return;
    }

    showRemaining(subscription.getBagQuantity(), networkSpeed);

    // While running, the next update waits the seconds TimeUtil.nextTick gives. Otherwise it polls
    // every 60 s.
    long leftover = subscription.isActive() ? TimeUtil.nextTick(networkSpeed, 60) : 60;

    // The wait is in seconds and postDelayed takes milliseconds.
    handler.postDelayed(this, leftover * 1000);
  }
}
