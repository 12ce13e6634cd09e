/*
 * Runs an introductory carousel: a ViewPager filled by SlidePagerAdapter, tied to a page
 * indicator, with a swipe hint, a "not now" link that closes the screen and a custom page
 * transition. The adapter fixes the list of fragment pages once, when it is built, partly from the
 * device manufacturer, the app registry's server list and a dimension resource. When a page
 * becomes primary, its tag goes to AnalyticsCore. Fragments are created by class name through the
 * fragment manager's factory. Back steps to the previous page and leaves only from the first.
 */
package app.vpn;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;

/**
 * Registers as the site-selection listener that SiteMapFragment expects, but the callback below
 * does nothing here.
 */
public class IntroActivity extends EolBaseActivity implements SiteMapFragment.OnSiteSelectedListener {

    private ViewPager pager;
    /**
     * One-shot timer whose tick interval equals its whole duration, so only onFinish matters. If
     * started, it hides swipeHint after 4.5 seconds. It is cancelled when the user interacts
     * first.
     */
    final CountDownTimer hideTimer = new CountDownTimer(4_500, 4_500) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // swipeHint is assigned in onCreate, so the timer must not finish before then.
            swipeHint.setVisibility(View.GONE);
        }
    };
    View swipeHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before any of the findViewById lookups below.
        setContentAndAddOverlay(R.layout.activity_intro);
        PageIndicator indicator = findViewById(R.id.pager_indicator);
        TextView btn = findViewById(R.id.btn_not_now);
        swipeHint = findViewById(R.id.swipe_hint);
        pager = findViewById(R.id.pager);
        // The adapter is set before indicator.setViewPager, so the indicator sees a populated
        // pager.
        pager.setAdapter(new SlidePagerAdapter(getSupportFragmentManager()));
        indicator.setCentered(false);
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // State 1 is ViewPager.SCROLL_STATE_DRAGGING, so the hint disappears as soon as a
                // drag begins, before any page is selected.
                if (state == 1) {
                    if (swipeHint.getVisibility() == View.VISIBLE) {
                        // Cancelling stops the pending timer, since the hint is already being
                        // hidden here.
                        hideTimer.cancel();
                        swipeHint.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public final void onPageSelected(int position) {
                super.onPageSelected(position);
                // Covers selections that arrive without a drag. The visibility check makes
                // repeated calls do nothing.
                if (swipeHint.getVisibility() == View.VISIBLE) {
                    hideTimer.cancel();
                    swipeHint.setVisibility(View.GONE);
                }
            }
        });
        ViewHelper.setPressableUnderline(btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });
        pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public final void transformPage(View page, float position) {
                // Position is the page's offset from the current one: 0 is centred, -1 is one page
                // left, 1 is one page right. Pages farther away are hidden. The negated comparison
                // also hides a NaN position.
                if (position < -1.0f || !(position <= 1.0f)) {
                    page.setAlpha(0.0f);
                } else {
                    View iv = page.findViewById(R.id.icon);
                    View tv = page.findViewById(R.id.title);
                    page.setAlpha(1.0f);
                    if (tv != null) {
                        tv.setAlpha(1.0f);
                    }
                    if (iv != null) {
                        // Pages that are centred or leaving to the left keep the icon unchanged;
                        // only a page coming in from the right is animated.
                        if (position <= 0.0f) {
                            iv.setAlpha(1.0f);
                            iv.setTranslationX(0.0f);
                            iv.setScaleX(1.0f);
                            iv.setScaleY(1.0f);
                            return;
                        }
                        // The page is offset by position times width, and the icon is shifted back
                        // by the same amount, so it stays still on screen while fading and
                        // growing. For example, position 0.5 gives alpha 0.5 and scale 0.6 + 0.4 ×
                        // 0.5 = 0.8. At position 1 the icon is transparent at scale 0.6.
                        iv.setAlpha(1.0f - position);
                        iv.setTranslationX(((float) (-page.getWidth())) * position);
                        float s = 0.6f + (0.39999998f * (1.0f - Math.abs(position)));
                        iv.setScaleX(s);
                        iv.setScaleY(s);
                    }
                }
            }
        });
        PulseFragment.recolorBoldSpans((TextView) findViewById(R.id.site_hint));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // From the first page Back closes the activity; from any other page it moves one page
        // back.
        if (pager.getCurrentItem() == 0) {
            finish();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public final void onSiteIdSelected(String sId) {
    }

    /**
     * Builds the page list once in its constructor. getCount and getItem then index that list
     * directly, so a position is an index into entries.
     */
    final class SlidePagerAdapter extends PagerAdapterBase {
        // Counters driving the integrity checks below; a check that fires throws.
        private static int decodeCounter;
        private static int decodeToggle = 1;
        private static char leftKey = '\u41fb';
        private static char rightKey = '\u01f7';
        private static int opaqueCounter;
        private static char leftExtra = '\u6f75';
        private static char rightExtra = '\u72fa';
        private static int opaqueToggle = 1;
        private IntroActivity host;
        private ArrayList<PageEntry> entries = new ArrayList<>();
        /**
         * -1 means no page has been reported yet, so the first call for position 0 still counts as
         * a change.
         */
        private int selectedPosition = -1;

        /**
         * Pages are appended in order: ContainerFragment; AnimatedIconFragment unless the
         * manufacturer matches one exact, case-sensitive string; StyledFragment; then, only when
         * the registry has servers, either LoadingFragment or TutorialFragment; then
         * ProgressFragment and EmptyStateFragment. That yields four to six pages.
         */
        SlidePagerAdapter(FragmentManager fm) {
            super(fm);
            host = IntroActivity.this;
            char[] encoded = {};
            long cpuTime = android.os.Process.getElapsedCpuTime();
            int decodedLength = (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1) + 13;
            Object[] out = new Object[1];
            decodeString(encoded, decodedLength, out);
            // decodeString writes its result into out[0], which is interned to become the page's
            // tag.
            this.entries.add(new PageEntry(ContainerFragment.class, ((String) out[0]).intern()));
            boolean isAmazon = Build.MANUFACTURER.equals("Amazon");
            if (!isAmazon) {
                encoded = new char[]{};
                decodedLength = TextUtils.getCapsMode("", 0, 0) + 18;
                out = new Object[1];
                decodeString(encoded, decodedLength, out);
                this.entries.add(new PageEntry(AnimatedIconFragment.class, ((String) out[0]).intern()));
            }
            encoded = new char[]{};
            decodedLength = 17 - View.MeasureSpec.makeMeasureSpec(0, 0);
            out = new Object[1];
            decodeString(encoded, decodedLength, out);
            this.entries.add(new PageEntry(StyledFragment.class, ((String) out[0]).intern()));
            Events registry = AppContext.appCore;
            // The app registry must be initialized before this activity is created; otherwise
            // constructing the adapter throws and onCreate fails.
            if (registry == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int first = opaqueCounter + 41;
            opaqueToggle = first % 128;
            int second = opaqueToggle + 85;
            opaqueCounter = second % 128;
            boolean empty = registry.getServers().isEmpty();
            if (second % 2 != 0) {
                // Integrity trap: throws when reached
                int trap = ((Object[]) null).length;
            }
            if (!empty) {
                // A positive site_icon_size dimension chooses LoadingFragment; otherwise
                // TutorialFragment takes that slot.
                if (getResources().getDimensionPixelSize(R.dimen.site_icon_size) > 0) {
                    encoded = new char[]{};
                    decodedLength = View.MeasureSpec.getSize(0) + 14;
                    out = new Object[1];
                    decodeString(encoded, decodedLength, out);
                    this.entries.add(new PageEntry(LoadingFragment.class, ((String) out[0]).intern()));
                } else {
                    encoded = new char[]{};
                    decodedLength = 14 - Drawable.resolveOpacity(0, 0);
                    out = new Object[1];
                    decodeString(encoded, decodedLength, out);
                    this.entries.add(new PageEntry(TutorialFragment.class, ((String) out[0]).intern()));
                    int third = opaqueCounter + 93;
                    opaqueToggle = third % 128;
                }
            }
            encoded = new char[]{};
            decodedLength = 18 - Color.red(0);
            out = new Object[1];
            decodeString(encoded, decodedLength, out);
            this.entries.add(new PageEntry(ProgressFragment.class, ((String) out[0]).intern()));
            encoded = new char[]{};
            float pointLength = PointF.length(0.0f, 0.0f);
            decodedLength = (pointLength > 0.0f ? 1 : pointLength == 0.0f ? 0 : -1) + 16;
            out = new Object[1];
            decodeString(encoded, decodedLength, out);
            this.entries.add(new PageEntry(EmptyStateFragment.class, ((String) out[0]).intern()));
        }

        @Override
        public final void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // ViewPager calls setPrimaryItem repeatedly for the same position during layout and
            // scrolling. Comparing with selectedPosition reports each page only once per change.
            if (position != this.selectedPosition) {
                int first = opaqueCounter + 11;
                opaqueToggle = first % 128;
                if (position >= 0) {
                    int second = opaqueCounter + 121;
                    opaqueToggle = second % 128;
                    if (second % 2 != 0) {
                        // Positions past the end are ignored, and selectedPosition keeps its old
                        // value.
                        if (position >= this.entries.size()) {
                            return;
                        }
                    } else {
                        int size = this.entries.size();
                        // Integrity trap: throws when reached
                        ((Object) null).hashCode();
                        if (position >= size) {
                            return;
                        }
                    }
                    PageEntry entry = this.entries.get(position);
                    // A null tag skips the analytics call, but the position is still recorded so
                    // it is not retried.
                    if (entry.pageTag != null) {
                        AnalyticsCore.setUserId(entry.pageTag);
                    }
                    this.selectedPosition = position;
                }
            }
        }

        @Override
        public final Fragment getItem(int position) {
            // Creating the page through the FragmentFactory with the host's class loader lets a
            // custom factory supply it. The default factory needs a public no-argument constructor
            // on each page class.
            ClassLoader classLoader = this.host.getClassLoader();
            String name = this.entries.get(position).pageClass.getName();
            return this.host.getSupportFragmentManager().getFragmentFactory().instantiate(classLoader, name);
        }

        // Decodes an encrypted page tag of the given length into result[0].
        private static void decodeString(char[] encoded, int length, Object[] result) {
            // Empty input yields its result immediately and ignores length.
            if (encoded.length == 0) { result[0] = ""; return; }
            CipherState state = new CipherState();
            char[] decoded = new char[encoded.length];
            state.position = 0;
            char[] block = new char[2];
            // Works on two characters per block. Each block goes through up to 16 rounds, each
            // mixing one half with the other, a key char and a running sum that drops by a fixed
            // step per round. ProfileIdCreator.step then advances state.position to the next
            // block.
            while (state.position < encoded.length) {
                int toggle = decodeCounter + 47;
                decodeToggle = toggle % 128;
                int round;
                if (toggle % 2 == 0) {
                    block[1] = encoded[state.position];
                    block[0] = encoded[state.position << 1];
                    round = 1;
                } else {
                    block[0] = encoded[state.position];
                    block[1] = encoded[state.position + 1];
                    round = 0;
                }
                int sum = 58224;
                for (; round < 16; round++) {
                    block[1] = CipherUtil.CipherImpl.mix(block[1],
                            block[0] + sum ^ (block[0] << 4) + (char) (int) (rightKey ^ 0x92aded83ff4ca3beL),
                            block[0] >>> 5, rightExtra);
                    block[0] = CipherUtil.CipherImpl.mix(block[0],
                            block[1] + sum ^ (block[1] << 4) + (char) (int) (leftKey ^ 0x92aded83ff4ca3beL),
                            block[1] >>> 5, leftExtra);
                    sum -= 40503;
                }
                decoded[state.position] = block[0];
                decoded[state.position + 1] = block[1];
                ProfileIdCreator.step(state, state);
            }
            // Only the first length characters are kept; a length larger than the decoded buffer
            // makes the String constructor throw.
            String str = new String(decoded, 0, length);
            int i = decodeToggle + 25;
            decodeCounter = i % 128;
            if (i % 2 != 0) {
                int trap = 57 / 0;
                result[0] = str;
                return;
            }
            result[0] = str;
        }

        @Override
        public final int getCount() {
            // Returns the size of entries; the counter updates around it do not change the count.
            int first = opaqueCounter + 77;
            opaqueToggle = first % 128;
            int size;
            if (first % 2 == 0) {
                size = this.entries.size();
                // Integrity trap: throws when reached
                ((Object) null).hashCode();
            } else {
                size = this.entries.size();
            }
            int second = opaqueToggle + 13;
            opaqueCounter = second % 128;
            return size;
        }

        /**
         * Pairs a fragment class, used by getItem, with the tag sent to analytics when that page
         * becomes primary.
         */
        final class PageEntry {
            final Class<?> pageClass;
            final String pageTag;
            private SlidePagerAdapter owner = IntroActivity.SlidePagerAdapter.this;

            PageEntry(Class<?> pageClass, String pageTag) {
                this.pageClass = pageClass;
                this.pageTag = pageTag;
            }
        }
    }
}
