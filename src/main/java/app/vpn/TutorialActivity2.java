/*
 * Tutorial screen: a ViewPager of two fragment pages over a background image. Page scrolling
 * drives applyParallax, which shifts the image sideways, and onStart waits for the image to have a
 * width before resetAnimation fades the image in and then cross-fades to the pager. The result
 * starts as 0, and the next and skip handlers set -1 before finishing. The inner adapter builds
 * page titles with its decode routine and passes each newly shown page's title to
 * AnalyticsCore.setUserId.
 */
package app.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;

public class TutorialActivity2 extends EolBaseActivity
{

    public TutorialActivity2()
    {
    }

    protected final void applyParallax(int position, float offset)
    {
        // A zero width means the image is not laid out yet, so no shift is applied.
        float width = tutorialImage.getWidth();
        if (width == 0.0F) {
            return;
        }
        float range = width * 0.05F;
        // The shift is range − (position + offset) × range: with a width of 1000, range is 50, so
        // page 0 sits at +50, halfway to page 1 gives +25, and page 1 gives 0.
        tutorialImage.setTranslationX(-((offset + position) / 2.0F * range * 2.0F - range));
    }

    public void onButtonNextClick(View view)
    {
        int next = pager.getCurrentItem() + 1;
        // Moving past the last page finishes instead; with two pages, Next on item 1 asks for 2,
        // which is not below 2.
        if (pager.getAdapter().getCount() <= next) {
            this.setResult(-1);
            this.finish();
            return;
        }
        pager.setCurrentItem(next);
    }

    public void onButtonSkipTutorialClick(View view)
    {
        this.setResult(-1);
        this.finish();
        return;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.setContentAndAddOverlay(2131558445);
        // Backing out before Next or Skip leaves this result of 0, while both buttons set -1.
        this.setResult(0);
        this.tutorialImage = (ImageView) this.findViewById(2131361897);
        this.setScreenImage(this.tutorialImage);
        this.pager = (ViewPager) this.findViewById(2131362208);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int position, float offset, int offsetPixels)
            {
                // Only scroll progress matters here; state and selection changes are ignored.
                applyParallax(position, offset);
            }

            @Override
            public final void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public final void onPageSelected(int position)
            {
            }
        });
        this.pager.setAdapter(new TutorialPagerAdapter(this.getSupportFragmentManager()));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Without a width, applyParallax would do nothing, so the animation waits for a layout
        // pass.
        if (this.tutorialImage.getWidth() == 0) {
            // Wait for the first layout so the image width is known
            this.tutorialImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout()
                {
                    // The listener stays attached through zero-width layouts, then removes itself
                    // so resetAnimation runs once per start.
                    if (tutorialImage.getWidth() == 0) {
                        return;
                    }
                    tutorialImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    resetAnimation();
                }
            });
            return;
        }
        this.resetAnimation();
    }

    private ViewPager pager;
    ImageView tutorialImage;

    private void resetAnimation()
    {
        // Puts the image at the page-0 parallax position, hides the pager, and makes the image
        // transparent and scaled up before fading.
        this.applyParallax(0, 0.0F);
        this.pager.setAlpha(0.0F);
        this.tutorialImage.setScaleX(1.1F);
        this.tutorialImage.setScaleY(1.1F);
        this.tutorialImage.setAlpha(0.0F);
        AnimatorSet fadeIn = new AnimatorSet();
        // The image fades to 0.75 over 750 ms after a 100 ms delay; when that ends, the pager
        // fades in over 500 ms while the image goes from 1.0 to 0.1.
        fadeIn.play(ObjectAnimator.ofFloat(this.tutorialImage, View.ALPHA, 0.0F, 0.75F));
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setDuration(750L);
        fadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator)
            {
                AnimatorSet crossFade = new AnimatorSet();
                crossFade.play(ObjectAnimator.ofFloat(pager, View.ALPHA, 0.0F, 1.0F))
                        .with(ObjectAnimator.ofFloat(tutorialImage, View.ALPHA, 1.0F, 0.1F));
                crossFade.setDuration(500L);
                crossFade.start();
            }
        });
        fadeIn.setStartDelay(100L);
        fadeIn.start();
    }

    /**
     * Keeps the pages as fragment and title entries in a fixed order, and reports each newly shown
     * page once.
     */
    final class TutorialPagerAdapter extends PagerAdapterBase {
        private static int decodeCounter;
        private static int decodeParity = 1;
        /**
         * CharMask.unmask turns keyChar into the grid width and alphabet into the lookup table
         * that decode uses.
         */
        private static char keyChar = '\ub3ef';
        private static char[] alphabet = {};
        private TutorialActivity2 activity;
        private final ArrayList<PageEntry> pages = new ArrayList<>();
        /**
         * -1 matches no page, so the first setPrimaryItem call always reports.
         */
        private int selectedIndex = -1;

        TutorialPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
            this.activity = TutorialActivity2.this;
            // Pages are appended in order, so index 0 is the SimpleFragment and index 1 the
            // IntroFragment; each title comes from decode with a computed length and shift.
            SimpleFragment firstPage = new SimpleFragment();
            int firstLength = TextUtils.indexOf("", "", 0, 0) + 21;
            byte firstShift = (byte) (27 - KeyEvent.normalizeMetaState(0));
            char[] firstData = {};
            Object[] firstResult = new Object[1];
            decode(firstLength, firstShift, firstData, firstResult);
            String firstTitle = ((String) firstResult[0]).intern();
            this.pages.add(new PageEntry(firstPage, firstTitle));
            IntroFragment secondPage = new IntroFragment();
            int secondLength = 18 - TextUtils.indexOf("", "");
            byte secondShift = (byte) ((ViewConfiguration.getEdgeSlop() >> 16) + 115);
            char[] secondData = {};
            Object[] secondResult = new Object[1];
            decode(secondLength, secondShift, secondData, secondResult);
            String secondTitle = ((String) secondResult[0]).intern();
            this.pages.add(new PageEntry(secondPage, secondTitle));
        }

        @Override
        public final void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);
            // ViewPager calls this repeatedly for the same page; repeats return early, and
            // negative or out-of-range positions are ignored without changing selectedIndex.
            if (position == this.selectedIndex) {
                return;
            }
            if (position >= 0) {
                if (position >= this.pages.size()) {
                    return;
                }
                String title = this.pages.get(position).title;
                // A null title skips analytics, but the page is still reported and recorded.
                if (title != null) {
                    AnalyticsCore.setUserId(title);
                }
                this.onPageShown(this.activity.pager, position);
                this.selectedIndex = position;
            }
        }

        @Override
        public final Fragment getItem(int position)
        {
            // Returns the same fragment instance on every call; the position must be below
            // getCount().
            return this.pages.get(position).fragment;
        }

        @Override
        public final int getCount()
        {
            return this.pages.size();
        }

        // Decodes an embedded string into out[0]
        private static void decode(int length, byte shift, char[] input, Object[] out)
        {
            // Empty input returns at once, before the table is unmasked or any counter changes.
            if (input.length == 0) { out[0] = ""; return; }
            DigraphState state = new DigraphState();
            char[] table = alphabet;
            char[] unmasked;
            // Each call unmasks a fresh copy of the table character by character; a null table is
            // passed through unchanged.
            if (table != null) {
                int step = decodeCounter + 89;
                decodeParity = step % 128;
                int tableLength = table.length;
                unmasked = new char[tableLength];
                for (int k = 0; k < tableLength; k++) {
                    unmasked[k] = CharMask.unmask(table[k]);
                }
            } else {
                unmasked = table;
            }
            char gridSize = CharMask.unmask(keyChar);
            char[] result = new char[length];
            int pairLength;
            // For an odd length, the counter's parity decides how the trailing character is
            // treated; in the branch that sets pairLength to length − 1, a length of 21 pairs the
            // first 20 characters and shifts character 20 on its own.
            if (length % 2 != 0) {
                int step = decodeParity + 79;
                decodeCounter = step % 128;
                if (step % 2 != 0) {
                    pairLength = length + 33;
                    result[pairLength] = (char) (input[pairLength] % shift);
                } else {
                    pairLength = length - 1;
                    result[pairLength] = (char) (input[pairLength] - shift);
                }
            } else {
                pairLength = length;
            }
            if (pairLength > 1) {
                state.index = 0;
                while (state.index < pairLength) {
                    state.first = input[state.index];
                    state.second = input[state.index + 1];
                    // An equal pair has the shift subtracted from both characters; other pairs are
                    // looked up in the table laid out as rows of gridSize, at index row × gridSize
                    // + column.
                    if (state.first == state.second) {
                        int step = decodeCounter + 81;
                        decodeParity = step % 128;
                        result[state.index] = (char) (state.first - shift);
                        result[state.index + 1] = (char) (state.second - shift);
                    } else if (DigraphLocator.locate(state, state, gridSize, state, state, gridSize, state, state, gridSize, state, state, gridSize, state) == state.secondColumn) {
                        int firstIndex = DigraphIndexer.index(state, state, gridSize, gridSize, state, state, gridSize, gridSize, state, gridSize, state);
                        int secondIndex = state.secondRow * gridSize + state.secondColumn;
                        result[state.index] = unmasked[firstIndex];
                        result[state.index + 1] = unmasked[secondIndex];
                        int step = decodeCounter + 67;
                        decodeParity = step % 128;
                    } else if (state.firstRow == state.secondRow) {
                        // A pair on the same row moves one column left with wraparound; with a
                        // grid width of 5, column 0 becomes (0 + 5 − 1) % 5 = 4.
                        state.firstColumn = (state.firstColumn + gridSize - 1) % gridSize;
                        state.secondColumn = (state.secondColumn + gridSize - 1) % gridSize;
                        int firstIndex = state.firstRow * gridSize + state.firstColumn;
                        int secondIndex = state.secondRow * gridSize + state.secondColumn;
                        result[state.index] = unmasked[firstIndex];
                        result[state.index + 1] = unmasked[secondIndex];
                    } else {
                        // A pair on different rows and columns swaps columns, taking the opposite
                        // corners of their rectangle.
                        int firstIndex = state.firstRow * gridSize + state.secondColumn;
                        int secondIndex = state.secondRow * gridSize + state.firstColumn;
                        result[state.index] = unmasked[firstIndex];
                        result[state.index + 1] = unmasked[secondIndex];
                    }
                    state.index += 2;
                    int step = decodeCounter + 31;
                    decodeParity = step % 128;
                }
            }
            int position = 0;
            // The final pass lets the counter's parity pick, at each position, either an AND with
            // 0x3bee and a jump of 66, or an XOR with 0x359a and a step of one.
            while (position < length) {
                int step = decodeParity + 67;
                decodeCounter = step % 128;
                if (step % 2 != 0) {
                    result[position] &= 0x3bee;
                    position += 66;
                    continue;
                }
                result[position] ^= 0x359a;
                position++;
            }
            // The full result array, including any position that the passes left unset, becomes
            // the string.
            out[0] = new String(result);
        }

        /**
         * Pairs a page fragment with the title reported to analytics when that page is shown.
         */
        final class PageEntry {
            final Fragment fragment;
            final String title;

            PageEntry(Fragment fragment, String title)
            {
                this.fragment = fragment;
                this.title = title;
            }
        }

    }
}
