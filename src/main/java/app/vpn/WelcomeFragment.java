/*
 * Welcome screen that, the first time it is shown, grows the logo from half size and fades in
 * three text lines one after another. hasAnimated goes through the saved instance state so a
 * recreated fragment does not replay the sequence.
 */
package app.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.freedome.vpn.security.privacy.android.R;

public class WelcomeFragment extends BaseFragment2 {
    private boolean hasAnimated;
    private ImageView logoView;
    private TextView firstText;
    private TextView secondText;
    private TextView thirdText;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Assigned before super.onCreateView, whose returned root is then searched for the logo
        // and the three text views.
        layoutId = R.layout.fragment_welcome;
        ViewGroup root = (ViewGroup)super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        logoView = (ImageView) root.findViewById(R.id.welcome_logo);
        firstText = (TextView) root.findViewById(R.id.welcome_text1);
        secondText = (TextView) root.findViewById(R.id.welcome_text2);
        thirdText = (TextView) root.findViewById(R.id.welcome_text3);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("HasAnimated", hasAnimated);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            hasAnimated = savedInstanceState.getBoolean("HasAnimated");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onShown() {
        super.onShown();
        // The flag is set before anything starts, so later onShown calls skip the sequence even
        // while it is still running.
        if (!hasAnimated) {
            hasAnimated = true;

            // Scales both axes from 0.5 to 1 about the view's centre over 3000 ms; the overshoot
            // interpolator with tension 2.5 passes full size briefly before settling.
            Animation scaleAnimation = new ScaleAnimation(.5f, 1, .5f, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            scaleAnimation.setDuration(3000);
            Interpolator interpolator = new OvershootInterpolator(2.5f);
            scaleAnimation.setInterpolator(interpolator);
            logoView.startAnimation(scaleAnimation);

            // Each line fades in for 750 ms, starting at 750, 1500 and 2250 ms, so each begins as
            // the previous one ends and the last finishes at 3000 ms, together with the logo.
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(750);
            animation.setStartOffset(750);
            firstText.startAnimation(animation);

            // A new animation object for each view keeps the start offsets separate, since the
            // views would otherwise share one.
            animation = new AlphaAnimation(0, 1);
            animation.setStartOffset(1500);
            animation.setDuration(750);
            secondText.startAnimation(animation);

            animation = new AlphaAnimation(0, 1);
            animation.setStartOffset(2250);
            animation.setDuration(750);
            thirdText.startAnimation(animation);
        }
    }
}
