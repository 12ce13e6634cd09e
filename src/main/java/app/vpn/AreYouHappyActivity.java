/*
 * Runs a satisfaction prompt in which the user picks one of four answers. The question layout then
 * gives way to a feedback layout showing that answer's image, title, message and follow-up
 * buttons. The follow-up handlers open a store page, a support link, an email or a thank-you
 * dialog, report a two-value event to AnalyticsCore and finish the screen. onCreate must run
 * first, because every handler uses the views it binds. showResult is the shared step that records
 * the selected id and event key, and the save and restore callbacks carry that id across
 * recreation by replaying the matching handler with a null view. The static counters flowState and
 * flowStep are rewritten throughout as sums modulo 128, so they stay within 0 to 127, and their
 * parity chooses between paired branches.
 */
package app.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AreYouHappyActivity extends EolBaseActivity {
    // Branch counters used by the string decoders
    private static int cipherState;
    private static int cipherStep = 1;
    // Branch counters used by the activity methods
    private static int flowState;
    private static int flowStep = 1;
    /**
     * Passed with every char to DecoderForms.q inside decryptString; no shown code reassigns it.
     */
    private static int charKey = 1434181135;
    /**
     * decodeBytes checks useBytes before useChars, so while useBytes is true the char and int
     * inputs are never read; useChars chooses chars over ints only when useBytes is false.
     */
    private static boolean useChars = true;
    private static boolean useBytes = true;
    /**
     * Source table for decodeBytes; each call maps a fresh copy through CharMapper2 and indexes
     * the copy, so this array itself is never written.
     */
    private static char[] charTable = {};
    /**
     * Mixed by KeyMixer.mix into the amount subtracted from each looked-up char in decodeBytes.
     */
    private static int tableKey = 1239097680;
    /**
     * Null until showResult looks up the chosen answer's icon; onClearClicked and animateToResult
     * dereference it, so both depend on an earlier showResult call.
     */
    private ImageView resultIcon = null;
    private LinearLayout answerLayout;
    private LinearLayout feedbackLayout;
    private TextView titleText;
    private Button firstButton;
    private Button secondButton;
    private Button thirdButton;
    private Button fourthButton;
    /**
     * Read in onCreate from the platform's long animation time, in milliseconds, and shared by the
     * image slide and both layout fades.
     */
    private int animationDuration;
    private ImageView mainImage;
    private TextView messageText;
    /**
     * Created only by animateToResult, so it stays null when a result is shown through the
     * auto-advance path; that is why onClearClicked checks it.
     */
    private TranslateAnimation slideAnimation;
    /**
     * Event key handed to AnalyticsCore; set here in the constructor and replaced by each
     * showResult call, so onStart reports the latest answer's key.
     */
    private String messageKey;
    /**
     * Id of the last answer, 0 until one is chosen; it is saved across recreation and compared in
     * onRestoreInstanceState and buttonRateClick.
     */
    private int selectedButtonId;

    /**
     * Sets the initial event key before any view exists; the decryptString arguments come from
     * platform calls on zero inputs, so they are the same on every run.
     */
    public AreYouHappyActivity() {
        char[] $result = {};
        int key = -16776913 - Color.rgb(0, 0, 0);
        int offset = View.MeasureSpec.makeMeasureSpec(0, 0) + 9;
        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        int length = 24 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
        Object[] objArr = new Object[1];
        decryptString(true, $result, key, offset, length, objArr);
        messageKey = ((String) objArr[0]).intern();
    }

    /**
     * Static accessor for answerLayout, used by the fade-end listener in animateToResult to reach
     * the enclosing instance's field.
     */
    private static LinearLayout answerLayoutOf(AreYouHappyActivity activity) {
        int i2 = flowStep + 107;
        flowState = i2 % 128;
        LinearLayout layout;
        if (i2 % 2 == 0) {
            layout = activity.answerLayout;
        } else {
            layout = activity.answerLayout;
            int i3 = 34 / 0;
        }
        int i4 = flowStep + 87;
        flowState = i4 % 128;
        int i5 = i4 % 2;
        return layout;
    }

    /**
     * Inflates the layout and hides the ad container unless the top layout fills its parent, then
     * binds every view and reads the animation duration that later methods rely on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int i2 = flowState + 85;
        flowStep = i2 % 128;
        boolean fillsParent = true;
        if (i2 % 2 == 0) {
            super.onCreate(savedInstanceState);
            setContentAndAddOverlay(R.layout.activity_are_you_happy);

            int height = ((RelativeLayout) findViewById(R.id.top_relative_layout)).getLayoutParams().height;
            int i5 = 86 / 0;
            if (height == -1) {
                int i3 = flowState + 25;
                flowStep = i3 % 128;
                int i4 = i3 % 2;
            } else {
                fillsParent = false;
            }
        } else {
            super.onCreate(savedInstanceState);
            setContentAndAddOverlay(R.layout.activity_are_you_happy);

            RelativeLayout topRelativeLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // A height of -1 is LayoutParams.MATCH_PARENT; only then does fillsParent stay true
            // and the ad container stay visible.
            if (topRelativeLayout.getLayoutParams().height == -1) {
                int i3 = flowState + 25;
                flowStep = i3 % 128;
                int i4 = i3 % 2;
            } else {
                fillsParent = false;
            }
        }

        if (!fillsParent) {
            int i4 = flowState + 105;
            flowStep = i4 % 128;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ssl_adcontainer);
            if (i4 % 2 != 0) {
                linearLayout.setVisibility(View.GONE);
            } else {
                linearLayout.setVisibility(55);
            }
        }
        this.titleText = (TextView) findViewById(R.id.headingLabel);
        this.mainImage = (ImageView) findViewById(R.id.image);
        this.answerLayout = (LinearLayout) findViewById(R.id.question_layout);
        this.feedbackLayout = (LinearLayout) findViewById(R.id.feedback_layout);
        this.messageText = (TextView) findViewById(R.id.message);
        this.firstButton = (Button) findViewById(R.id.buttonVeryHappy);
        this.secondButton = (Button) findViewById(R.id.buttonHappy);
        this.thirdButton = (Button) findViewById(R.id.buttonSad);
        this.fourthButton = (Button) findViewById(R.id.buttonConfused);
        this.animationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
        ViewHelper.replaceBoldWithUnderline((TextView) findViewById(R.id.button_label_rate));
        ViewHelper.replaceBoldWithUnderline((TextView) findViewById(R.id.button_label_feedback));
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        int i2 = flowState + 97;
        flowStep = i2 % 128;
        int i3 = i2 % 2;
        super.onSaveInstanceState(state);
        // The key string must match the one read in onRestoreInstanceState, or a recreated screen
        // falls back to the question layout.
        state.putInt("SelectedbuttonId", this.selectedButtonId);
        int i4 = flowState + 21;
        flowStep = i4 % 128;
        int i5 = i4 % 2;
    }

    /**
     * Replays the saved answer by calling its handler with a null view. For the very-happy, happy
     * and confused handlers, this takes the non-animated path with no analytics update and no
     * onFinish2. For buttonSadClick, the path depends on the counter's parity. A missing key reads
     * as 0, matches no id and leaves the question layout in place.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        int selected;
        int i2 = flowStep + 125;
        flowState = i2 % 128;
        if (i2 % 2 != 0) {
            super.onRestoreInstanceState(state);
            selected = state.getInt("SelectedbuttonId");
            int i5 = 59 / 0;
            if (selected == 2131362137) {
                buttonVeryHappyClick(null);
                return;
            }
        } else {
            super.onRestoreInstanceState(state);
            selected = state.getInt("SelectedbuttonId");
            if (selected == 2131362137) {
                buttonVeryHappyClick(null);
                return;
            }
        }
        if (selected == 2131362126) {
            int i4 = flowStep + 11;
            flowState = i4 % 128;
            int i5 = i4 % 2;
            buttonHappyClick(null);
            return;
        }
        if (selected == 2131362123) {
            int i4 = flowStep + 67;
            flowState = i4 % 128;
            int i5 = i4 % 2;
            buttonConfusedClick(null);
            int i6 = flowStep + 63;
            flowState = i6 % 128;
            if (i6 % 2 != 0) {
                ((Object) null).hashCode();
            }
            return;
        }
        if (selected == 2131362134) {
            int i4 = flowStep + 19;
            flowState = i4 % 128;
            buttonSadClick(null);
            if (i4 % 2 != 0) {
                int nothing = ((Object[]) null).length;
            }
        }
    }

    /**
     * Returns from the feedback layout to the question layout. It restores the chosen answer's
     * icon and hides all four follow-up buttons so the next answer reveals only its own. It also
     * resets answerLayout's alpha to 1 because the fade in animateToResult leaves it at 0.
     */
    private void onClearClicked() {
        int i2 = flowState + 121;
        flowStep = i2 % 128;
        int i3 = i2 % 2;
        this.resultIcon.setVisibility(View.VISIBLE);
        this.firstButton.setVisibility(View.GONE);
        this.secondButton.setVisibility(View.GONE);
        this.thirdButton.setVisibility(View.GONE);
        this.fourthButton.setVisibility(View.GONE);
        this.answerLayout.setAlpha(1.0f);
        this.feedbackLayout.setVisibility(View.GONE);
        this.answerLayout.setVisibility(View.VISIBLE);
        Animation animation = this.slideAnimation;
        // Null when the result appeared without animation; otherwise the fill-after flag set in
        // animateToResult is cleared.
        if (animation != null) {
            int i4 = flowStep + 7;
            flowState = i4 % 128;
            int i5 = i4 % 2;
            animation.setFillAfter(false);
            int i6 = flowState + 5;
            flowStep = i6 % 128;
            int i7 = i6 % 2;
        }
    }

    /**
     * Sends messageKey as the analytics user id on every start, so after an answer and a restart
     * the answer's key goes out rather than the constructor's.
     */
    @Override
    public void onStart() {
        int i2 = flowStep + 3;
        flowState = i2 % 128;
        int i3 = i2 % 2;
        super.onStart();
        AnalyticsCore.setUserId(this.messageKey);
        int i4 = flowState + 67;
        flowStep = i4 % 128;
        int i5 = i4 % 2;
    }

    /**
     * Applies one answer: it records buttonId and messageKey2, points resultIcon at iconResId and
     * sets the image, title and message. With autoAdvance the end state is shown at once.
     * Otherwise the image slides from the answer view, accessibility hears the new title,
     * updateUserId receives the key and onFinish2 runs.
     */
    private void showResult(int buttonId, int iconResId, int imageResId, int titleResId, int messageResId, String messageKey2, boolean autoAdvance) {
        int i2 = flowStep + 11;
        flowState = i2 % 128;
        int i3 = i2 % 2;
        this.selectedButtonId = buttonId;
        this.resultIcon = (ImageView) findViewById(iconResId);
        this.mainImage.setImageResource(imageResId);
        this.titleText.setText(titleResId);
        this.messageText.setText(messageResId);
        this.messageKey = messageKey2;
        if (autoAdvance) {
            // Show the feedback state directly, without animating
            int i4 = flowStep + 83;
            flowState = i4 % 128;
            // feedback_icon takes the answer's image in place of the slide and the answer's own
            // icon is hidden, which matches the state animateToResult ends in.
            ImageView imageView = (ImageView) findViewById(R.id.feedback_icon);
            imageView.setImageResource(imageResId);
            imageView.setVisibility(View.VISIBLE);
            this.resultIcon.setVisibility(View.INVISIBLE);
            if (i4 % 2 == 0) {
                feedbackLayout.setVisibility(View.VISIBLE);
                this.answerLayout.setVisibility(View.GONE);
            } else {
                feedbackLayout.setVisibility(1);
                this.answerLayout.setVisibility(88);
            }
            return;
        }
        // The top of the answer's own view is where the slide starts, so buttonId must name a
        // LinearLayout in this layout or the cast fails.
        animateToResult(((LinearLayout) findViewById(buttonId)).getTop());
        // 2048 and 16 are the AccessibilityEvent types for window content change and view text
        // change; the announcement then reads the new title aloud for screen readers.
        this.titleText.sendAccessibilityEvent(2048);
        this.titleText.sendAccessibilityEvent(16);
        TextView textView = this.titleText;
        textView.announceForAccessibility(textView.getText());
        AnalyticsCore.updateUserId(this.messageKey, true);
        onFinish2();
    }

    /**
     * Makes firstButton visible and returns true; no caller in this class uses the returned value.
     */
    private boolean isReady() {
        int i2 = flowStep + 95;
        flowState = i2 % 128;
        int i3 = i2 % 2;
        this.firstButton.setVisibility(View.VISIBLE);
        int i4 = flowStep + 41;
        flowState = i4 % 128;
        int i5 = i4 % 2;
        return true;
    }

    /**
     * Click handler for one answer. In this class only onRestoreInstanceState passes a null view,
     * which here always selects the auto-advance path. The handler reveals firstButton through
     * isReady and stores this answer's id and event key through showResult.
     */
    public void buttonVeryHappyClick(View view) {
        isReady();
        boolean autoAdvance;
        if (view == null) {
            int i2 = flowState + 51;
            flowStep = i2 % 128;
            int i3 = i2 % 2;
            int i4 = flowState + 11;
            flowStep = i4 % 128;
            int i5 = i4 % 2;
            autoAdvance = true;
        } else {
            autoAdvance = false;
        }
        // The answer's event key is decoded and interned before showResult stores it as
        // messageKey.
        char[] $result = new char[0];
        int offset = (ViewConfiguration.getFadingEdgeLength() >> 16) + 15;
        int length = 21 - TextUtils.lastIndexOf("", '0', 0, 0);
        Object[] objArr = new Object[1];
        decryptString(false, $result, 303, offset, length, objArr);
        showResult(2131362137, R.id.clear_image, R.drawable.clear_image, R.string.are_you_happy_summary, R.string.are_you_happy_message, ((String) objArr[0]).intern(), autoAdvance);
        int i2 = flowState + 121;
        flowStep = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Same flow as buttonVeryHappyClick for another answer, with its key from decodeBytes.
     * substring(0, 1) of the resource string has length 1, so the key is 127, and the resource
     * must be non-empty or substring throws.
     */
    public void buttonHappyClick(View view) {
        isReady();
        boolean autoAdvance;
        if (view == null) {
            int i2 = flowStep + 109;
            flowState = i2 % 128;
            autoAdvance = true;
        } else {
            int i3 = flowState + 83;
            flowStep = i3 % 128;
            int i4 = i3 % 2;
            autoAdvance = false;
        }
        byte[] $result = new byte[0];
        int key = super.getResources().getString(2131821719).substring(0, 1).length() + 126;
        Object[] objArr = new Object[1];
        decodeBytes($result, null, null, key, objArr);
        showResult(2131362126, R.id.ok_image, R.drawable.ok_image, R.string.are_you_happy_summary, R.string.are_you_happy_message, ((String) objArr[0]).intern(), autoAdvance);
    }

    public void buttonConfusedClick(View view) {
        this.secondButton.setVisibility(View.VISIBLE);
        boolean autoAdvance;
        if (view != null) {
            autoAdvance = false;
        } else {
            int i2 = flowStep + 65;
            flowState = i2 % 128;
            int i3 = i2 % 2;
            autoAdvance = true;
        }
        char[] $result = new char[0];
        int codePointAt = super.getResources().getString(2131821719).substring(0, 1).codePointAt(0) + 261;
        // The rotation offset follows the app's targetSdkVersion: a target of 34 gives 4, and a
        // target of 30 or lower gives no rotation in decryptString.
        int offset = getApplicationInfo().targetSdkVersion - 30;
        int length = 21 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
        Object[] objArr = new Object[1];
        decryptString(false, $result, codePointAt, offset, length, objArr);
        showResult(2131362123, R.id.why_image, R.drawable.why_image, R.string.are_you_confused_summary, R.string.are_you_confused_message, ((String) objArr[0]).intern(), autoAdvance);
        int i3 = flowStep + 115;
        flowState = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Reveals thirdButton, retitled for feedback when BrandConfig supplies a non-empty support
     * URL, and reveals fourthButton unless PermissionChecker reports a television. The answer is
     * then shown through showResult like the others.
     */
    public void buttonSadClick(View view) {
        if (!TextUtils.isEmpty(new BrandConfig().getSupportUrl())) {
            int i2 = flowStep + 111;
            flowState = i2 % 128;
            int i3 = i2 % 2;
            this.thirdButton.setText(R.string.are_you_sad_feedback_button_title);
        }
        this.thirdButton.setVisibility(View.VISIBLE);
        if (!PermissionChecker.isTelevision(this)) {
            this.fourthButton.setVisibility(View.VISIBLE);
        }
        boolean autoAdvance;
        if (view == null) {
            int i3 = flowStep + 11;
            flowState = i3 % 128;
            // Unlike the other answer handlers, a null view gives autoAdvance only when the
            // counter sum is even.
            autoAdvance = i3 % 2 == 0;
        } else {
            autoAdvance = false;
        }
        byte[] $result = new byte[0];
        int key = super.getResources().getString(2131820866).substring(1, 2).length() + 126;
        Object[] objArr = new Object[1];
        decodeBytes($result, null, null, key, objArr);
        showResult(2131362134, R.id.report_image, R.drawable.report_image, R.string.are_you_sad_summary, R.string.are_you_sad_message, ((String) objArr[0]).intern(), autoAdvance);
    }

    /**
     * Slides mainImage vertically from top to feedback_icon's top over animationDuration and holds
     * the end position, while feedbackLayout fades in and answerLayout fades out. answerLayout is
     * set GONE before its fade and again by the end listener, and resultIcon is hidden so only the
     * moving image shows.
     */
    private void animateToResult(int top) {
        int top2 = findViewById(R.id.feedback_icon).getTop();
        this.slideAnimation = new TranslateAnimation(0.0f, 0.0f, top, top2);
        this.slideAnimation.setDuration(this.animationDuration);
        this.slideAnimation.setFillAfter(true);
        // Alpha must be 0 before the layout turns visible so the fade starts from transparent
        // instead of flashing opaque for a frame.
        this.feedbackLayout.setAlpha(0.0f);
        this.feedbackLayout.setVisibility(View.VISIBLE);
        this.answerLayout.setVisibility(View.GONE);
        // setListener(null) drops any listener left on this view's animator by an earlier run.
        this.feedbackLayout.animate().alpha(1.0f).setDuration((long) this.animationDuration).setListener(null);
        // When the fade ends the listener hides answerLayout; onClearClicked later restores its
        // alpha to 1 before showing it again.
        this.answerLayout.animate().alpha(0.0f).setDuration((long) this.animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                answerLayoutOf(AreYouHappyActivity.this).setVisibility(View.GONE);
            }
        });
        this.resultIcon.setVisibility(View.INVISIBLE);
        this.mainImage.startAnimation(this.slideAnimation);
        int i2 = flowStep + 77;
        flowState = i2 % 128;
        if (i2 % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Opens the store page and sets RatingNagged. It then reports an event whose second value
     * depends on which answer was chosen, and closes the screen.
     */
    public void buttonRateClick(View view) {
        VpnHelper.openMarketPage(this);
        onFinish2();
        String[] strArr = new String[2];
        char[] $result = new char[0];
        int key = getPackageName().length() + 253;
        int offset = getApplicationInfo().targetSdkVersion - 25;
        Object[] objArr = new Object[1];
        decryptString(false, $result, key, offset, 15, objArr);
        strArr[0] = ((String) objArr[0]).intern();
        String label;
        // selectedButtonId holds 2131362137 only after buttonVeryHappyClick; every other answer,
        // and no answer at all, takes this branch.
        if (this.selectedButtonId != 2131362137) {
            char[] cArr = new char[0];
            int key2 = getApplicationInfo().targetSdkVersion + 266;
            int offset2 = super.getResources().getString(2131821719).substring(0, 1).length() + 20;
            long uptimeMillis = SystemClock.uptimeMillis();
            // The sign of SystemClock.uptimeMillis() is subtracted from 24, and uptime is positive
            // once the device is running, so the length is 23.
            int length = 24 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1);
            Object[] objArr2 = new Object[1];
            decryptString(false, cArr, key2, offset2, length, objArr2);
            label = ((String) objArr2[0]).intern();
            int i5 = flowStep + 89;
            flowState = i5 % 128;
            int i6 = i5 % 2;
        } else {
            int i2 = flowState + 47;
            flowStep = i2 % 128;
            int i3 = i2 % 2;
            char[] cArr = new char[0];
            int key2 = super.getResources().getString(2131820866).substring(1, 2).length() + 301;
            // Offset and length follow the package name's length; a 35-character name, for
            // example, gives offset 6 and length 13.
            int offset2 = getPackageName().length() - 29;
            int length = getPackageName().length() - 22;
            Object[] objArr2 = new Object[1];
            decryptString(false, cArr, key2, offset2, length, objArr2);
            label = ((String) objArr2[0]).intern();
        }
        strArr[1] = label;
        byte[] bArr = new byte[0];
        int key3 = "Fakewall".codePointAt(3) + 26;
        Object[] objArr3 = new Object[1];
        decodeBytes(bArr, null, null, key3, objArr3);
        AnalyticsCore.trackPairs(((String) objArr3[0]).intern(), strArr);
        finish();
    }

    /**
     * Requests a thank-you dialog with an OK button, reports a two-value event and then finishes
     * the screen.
     */
    public void buttonFeedbackClick(View view) {
        int i2 = flowStep + 71;
        flowState = i2 % 128;
        int i3 = i2 % 2;
        VpnHelper.showMessage(this, R.string.feedback_amount_thank_you_simple, false, R.string.dialog_button_ok);
        String[] strArr = new String[2];
        char[] $result = new char[0];
        int offset = 10 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
        int length = (ViewConfiguration.getFadingEdgeLength() >> 16) + 22;
        Object[] objArr = new Object[1];
        decryptString(true, $result, 303, offset, length, objArr);
        strArr[0] = ((String) objArr[0]).intern();
        byte[] bArr = new byte[0];
        // KeyEvent.normalizeMetaState(0) is 0, so the key passed to decodeBytes is 127.
        int key = KeyEvent.normalizeMetaState(0) + 127;
        Object[] objArr2 = new Object[1];
        decodeBytes(bArr, null, null, key, objArr2);
        strArr[1] = ((String) objArr2[0]).intern();
        char[] cArr = new char[0];
        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
        int key2 = (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 303;
        int offset2 = getApplicationInfo().targetSdkVersion - 21;
        int length2 = "Fakewall".codePointAt(0) - 56;
        Object[] objArr3 = new Object[1];
        decryptString(false, cArr, key2, offset2, length2, objArr3);
        AnalyticsCore.trackPairs(((String) objArr3[0]).intern(), strArr);
        finish();
        int i4 = flowStep + 91;
        flowState = i4 % 128;
        if (i4 % 2 != 0) {
            int nothing = ((Object[]) null).length;
        }
    }

    /**
     * Opens BrandConfig's support URL in a page titled with dialog_title_support, reports a
     * two-value event and finishes.
     */
    public void buttonSupportClick(View view) {
        String supportUrl = new BrandConfig().getSupportUrl();
        if (TextUtils.isEmpty(supportUrl)) {
            int i2 = flowState + 15;
            flowStep = i2 % 128;
            if (i2 % 2 == 0) {
                int i3 = 51 / 0;
            }
            int i4 = flowState + 109;
            flowStep = i4 % 128;
            int i5 = i4 % 2;
            // TextUtils.isEmpty is true for both null and empty, so either case falls back to this
            // fixed address.
            supportUrl = "https://redir.fakewall.example/community/android";
        }
        VpnHelper.openUrlWithTitle(this, supportUrl, false, R.string.dialog_title_support);
        String[] strArr = new String[2];
        byte[] bArr = new byte[0];
        int key = "Tracker Mapper".codePointAt(0) + 43;
        Object[] objArr = new Object[1];
        decodeBytes(bArr, null, null, key, objArr);
        strArr[0] = ((String) objArr[0]).intern();
        char[] cArr = new char[0];
        int key2 = 303 - View.combineMeasuredStates(0, 0);
        int offset = super.getResources().getString(2131820866).substring(1, 2).codePointAt(0) - 22;
        int length = 0 - 8209;
        Object[] objArr2 = new Object[1];
        decryptString(false, cArr, key2, offset, length, objArr2);
        strArr[1] = ((String) objArr2[0]).intern();
        char[] cArr2 = new char[0];
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        int key3 = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 307;
        int offset2 = super.getResources().getString(2131820866).substring(1, 2).length() + 8;
        int length2 = getApplicationInfo().targetSdkVersion - 25;
        Object[] objArr3 = new Object[1];
        decryptString(true, cArr2, key3, offset2, length2, objArr3);
        AnalyticsCore.trackPairs(((String) objArr3[0]).intern(), strArr);
        finish();
    }

    /**
     * Opens a mailto: view intent with a fixed subject. Any failure to start it, such as no app
     * handling mailto:, is caught, so the event is still reported and the screen still finishes.
     */
    public void buttonEmailClick(View view) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("mailto:" + ""));
            intent.putExtra("android.intent.extra.SUBJECT", "Fakewall feedback (Android)");
            startActivity(intent);
        } catch (Exception exception) {
            String stackTrace = Log.getStackTraceString(exception);
            AppLog.LogSink sink = AppLog.sink;
            // The sink is optional; with none set the stack trace is dropped, and with one set it
            // is logged at level 5, Log.WARN.
            if (sink != null) {
                sink.log(5, "AreYouHappyActivity", stackTrace);
            }
        }
        String[] strArr = new String[2];
        byte[] bArr = new byte[0];
        int key = getPackageName().length() + 78;
        Object[] objArr = new Object[1];
        decodeBytes(bArr, null, null, key, objArr);
        strArr[0] = ((String) objArr[0]).intern();
        char[] cArr = new char[0];
        int key2 = getApplicationInfo().targetSdkVersion + 269;
        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        int offset = (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1) + 10;
        int length = getPackageName().length() - 32;
        Object[] objArr2 = new Object[1];
        decryptString(false, cArr, key2, offset, length, objArr2);
        strArr[1] = ((String) objArr2[0]).intern();
        char[] cArr2 = new char[0];
        int offset2 = "Tracker Mapper".codePointAt(2) - 89;
        Object[] objArr3 = new Object[1];
        decryptString(true, cArr2, 300, offset2, 12, objArr3);
        AnalyticsCore.trackPairs(((String) objArr3[0]).intern(), strArr);
        finish();
        int i2 = flowState + 75;
        flowStep = i2 % 128;
        if (i2 % 2 == 0) {
            int nothing = ((Object[]) null).length;
        }
    }

    /**
     * Calls the superclass back handling directly, bypassing this class's override, so skip closes
     * the screen even while the feedback layout is showing; LastRatingNag is then updated.
     */
    public void onSkipClicked(View view) {
        int i2 = flowState + 101;
        flowStep = i2 % 128;
        super.onBackPressed();
        updateRatingNagTime();
        if (i2 % 2 == 0) {
            int nothing = ((Object[]) null).length;
        }
        int i3 = flowStep + 93;
        flowState = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * While the feedback layout is visible, back returns to the question layout and leaves the nag
     * time alone; otherwise the screen closes and updateRatingNagTime runs.
     */
    @Override
    public void onBackPressed() {
        boolean feedbackShown;
        int i2 = flowStep + 85;
        flowState = i2 % 128;
        if (i2 % 2 != 0) {
            int visibility = this.feedbackLayout.getVisibility();
            ((Object) null).hashCode();
            feedbackShown = visibility == 0;
        } else {
            feedbackShown = this.feedbackLayout.getVisibility() == View.VISIBLE;
        }
        if (feedbackShown) {
            onClearClicked();
            int i3 = flowState + 41;
            flowStep = i3 % 128;
            if (i3 % 2 == 0) {
                ((Object) null).hashCode();
            }
            return;
        }
        super.onBackPressed();
        updateRatingNagTime();
    }

    /**
     * Records when the prompt was last dismissed in the LastRatingNag setting. A stored value at
     * or below the threshold (0 or 1, chosen by the counter's parity), including the default 0 for
     * an absent key, is replaced with TimeUtil.now(). A larger stored value is replaced with
     * Long.MAX_VALUE.
     */
    private static void updateRatingNagTime() {
        long nagTime;
        boolean nagged;
        int i2 = flowState + 53;
        flowStep = i2 % 128;
        if (i2 % 2 == 0) {
            nagTime = TimeUtil.now();
            nagged = AppController.getSettings().getLong("LastRatingNag", 0L) > 1L;
        } else {
            nagTime = TimeUtil.now();
            nagged = AppController.getSettings().getLong("LastRatingNag", 0L) > 0L;
        }
        // With a threshold of 0, the first dismissal stores the current time and any later
        // dismissal stores Long.MAX_VALUE.
        if (nagged) {
            int i3 = flowState + 69;
            flowStep = i3 % 128;
            int i4 = i3 % 2;
            nagTime = Long.MAX_VALUE;
        }
        AppController.getSettingsEditor().putLong("LastRatingNag", nagTime).apply();
        int i5 = flowStep + 67;
        flowState = i5 % 128;
        int i6 = i5 % 2;
    }

    /**
     * Writes the RatingNagged setting; the boolean written follows the parity of flowState plus
     * 101.
     */
    public static void onFinish2() {
        int i2 = flowState + 101;
        flowStep = i2 % 128;
        (i2 % 2 == 0 ? AppController.getSettingsEditor().putBoolean("RatingNagged", false)
                : AppController.getSettingsEditor().putBoolean("RatingNagged", true)).apply();
        int i3 = flowState + 69;
        flowStep = i3 % 128;
        int i4 = i3 % 2;
    }

    // Shifts and key-maps each char, then optionally rotates and reverses the result
    private static void decryptString(boolean reverse, char[] stringToDecrypt, int key, int offset, int stringLength, Object[] obj2) {
        // An empty input returns an empty string before key, offset or stringLength is read.
        // Otherwise stringLength must not exceed the input's length, or the loop reads past its
        // end.
        if (stringToDecrypt.length == 0) { obj2[0] = ""; return; }
        DecodeState5 decodeState5 = new DecodeState5();
        char[] cArr = new char[stringLength];
        decodeState5.index = 0;
        // Each char gets key added with char wraparound and is then passed with charKey through
        // DecoderForms.q. Nothing else in the loop changes index, so Advancer.advance must move it
        // forward for the loop to end.
        while (decodeState5.index < stringLength) {
            decodeState5.current = stringToDecrypt[decodeState5.index];
            cArr[decodeState5.index] = (char) (decodeState5.current + key);
            int index = decodeState5.index;
            cArr[index] = DecoderForms.q(cArr[index], charKey);
            Advancer.advance(decodeState5, decodeState5);
        }
        // Left rotation by offset, which must not exceed stringLength: with "abcde" and offset 2,
        // the first two chars move to the end and the rest to the front, giving "cdeab". An offset
        // of 0 or less skips this step.
        if (offset > 0) {
            int i2 = cipherStep + 79;
            cipherState = i2 % 128;
            int i3 = i2 % 2;
            decodeState5.shift = offset;
            char[] cArr2 = new char[stringLength];
            System.arraycopy(cArr, 0, cArr2, 0, stringLength);
            System.arraycopy(cArr2, 0, cArr, stringLength - decodeState5.shift, decodeState5.shift);
            System.arraycopy(cArr2, decodeState5.shift, cArr, 0, stringLength - decodeState5.shift);
        }
        // Reversal runs after rotation, so "cdeab" becomes "baedc"; swapping the two steps would
        // give a different string for the same offset.
        if (reverse) {
            char[] cArr2 = new char[stringLength];
            decodeState5.index = 0;
            int i2 = cipherState + 89;
            cipherStep = i2 % 128;
            int i3 = i2 % 2;
            while (decodeState5.index < stringLength) {
                cArr2[decodeState5.index] = cArr[(stringLength - decodeState5.index) - 1];
                Advancer.advance(decodeState5, decodeState5);
            }
            cArr = cArr2;
        }
        String str = new String(cArr);
        int i4 = cipherState + 7;
        cipherStep = i4 % 128;
        if (i4 % 2 == 0) {
            int nothing = ((Object[]) null).length;
            obj2[0] = str;
            return;
        }
        obj2[0] = str;
    }

    // Looks up each encoded value in the mapped char table, reading the input back to front
    private static void decodeBytes(byte[] encodedBytes, char[] encodedChars, int[] encodedInts, int key, Object[] decoded) {
        // Lookups use a mapped copy of charTable, so CharMapper2.map runs once per entry on each
        // call.
        DecodeState state = new DecodeState();
        char[] table = charTable;
        if (table != null) {
            int length = table.length;
            char[] copy = new char[length];
            int i1 = 0;
            while (i1 < length) {
                int i2 = cipherState + 105;
                cipherStep = i2 % 128;
                if (i2 % 2 == 0) {
                    copy[i1] = CharMapper2.map(table[i1]);
                    i1 <<= 1;
                } else {
                    copy[i1] = CharMapper2.map(table[i1]);
                    i1++;
                }
            }
            int i3 = cipherStep + 29;
            cipherState = i3 % 128;
            int i4 = i3 % 2;
            table = copy;
        }

        // k2 is subtracted from each looked-up char in the main byte, char and int paths.
        int k2 = KeyMixer.mix(tableKey);

        // The flags choose exactly one input array, so the other two may be null, as every caller
        // in this class passes them.
        if (useBytes) {
            state.length = encodedBytes.length;
            char[] result = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
                int i7 = cipherState + 19;
                cipherStep = i7 % 128;
                if (i7 % 2 == 0) {
                    result[state.index] = (char) (table[encodedBytes[(state.length * 1) >>> state.index] - key] >>> k2);
                } else {
                    // Reads back to front: for length 3, output 0 comes from element 2, and each
                    // element plus key must be a valid index into the mapped table.
                    result[state.index] = (char) (table[encodedBytes[(state.length - 1) - state.index] + key] - k2);
                }
                // Nothing else in this loop advances state.index, so DecoderForms.o must move it
                // for the loop to end.
                DecoderForms.o(state, state);
            }
            decoded[0] = new String(result);
            return;
        }
        // Char input is used only when useBytes is false; in this path key is subtracted from the
        // element, not added, before the lookup.
        if (useChars) {
            state.length = encodedChars.length;
            char[] result3 = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
                int i7 = cipherStep + 83;
                cipherState = i7 % 128;
                if (i7 % 2 != 0) {
                    result3[state.index] = (char) (table[encodedChars[((state.length - 1) >>> state.index)] << key] - k2);
                } else {
                    result3[state.index] = (char) (table[encodedChars[(state.length - 1) - state.index] - key] - k2);
                }
                DecoderForms.o(state, state);
            }
            decoded[0] = new String(result3);
            return;
        }
        // Int input is the fallback when both flags are false, using the same back-to-front lookup
        // and subtraction of k2.
        state.length = encodedInts.length;
        char[] result2 = new char[state.length];
        state.index = 0;
        while (state.index < state.length) {
            int i9 = cipherState + 21;
            cipherStep = i9 % 128;
            if (i9 % 2 != 0) {
                result2[state.index] = (char) (table[encodedInts[(state.length - 1) - state.index] - key] - k2);
                state.index = state.index + 1;
            } else {
                result2[state.index] = (char) (table[encodedInts[(state.length >>> 0) >>> state.index] - key] >> k2);
                state.index = state.index % 1;
            }
        }
        decoded[0] = new String(result2);
    }
}
