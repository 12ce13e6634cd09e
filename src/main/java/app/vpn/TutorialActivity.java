/*
 * Runs a paged tutorial: a ViewPager backed by the inner adapter's four fragment pages, a page
 * indicator bound to that pager, a confirmed single tap that advances one page, and Back that
 * steps one page back or closes on the first page. Whenever a new page becomes primary, the
 * adapter passes that page's tag to AnalyticsCore.setUserId. Both completion callbacks save the
 * "TutorialDone" setting, open MainActivity, open CongratsActivity only if it has not been shown
 * yet, and finish this activity. Page tags are built once, in the adapter constructor, by a static
 * decode routine.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;


import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.telteno.freedome.vpn.security.privacy.android.MainActivity;

import java.util.ArrayList;

public class TutorialActivity extends EolBaseActivity implements RedeemDialog.DismissListener, BaseFragment2.ActionCallback {

    private ViewPager pager;
    private GestureDetector gestureDetector;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentAndAddOverlay(R.layout.activity_tutorial);

        pager = findViewById(R.id.tutorial_pager);
        // The adapter fills its ordered page list in its constructor, so the pager has all four
        // pages as soon as it is attached.
        pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));

        ((PageIndicator) findViewById(R.id.indicator)).setViewPager(pager);

        // A confirmed single tap is one that did not turn into a double tap. arrowScroll returns
        // false when there is no page to the right, for example on the last page.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onSingleTapConfirmed(MotionEvent e) {
                return pager.arrowScroll(View.FOCUS_RIGHT);
            }
        });

        // Every touch on the pager goes through the detector so it sees the whole down/up sequence
        // it needs to confirm a tap. Its return value decides whether the event counts as
        // consumed.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // The prompt is reset only on a fresh launch, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            VpnStatusFragment.resetPrompt();
        }
    }

    @Override
    public final void onAction() {
        // apply() writes the flag asynchronously. The order matters: the flag is saved first, then
        // MainActivity starts, CongratsActivity optionally opens on top of it, and finish removes
        // the tutorial from the back stack.
        AppController.getSettingsEditor().putBoolean("TutorialDone", true).apply();
        startActivity(new Intent(this, MainActivity.class));
        if (!CongratsActivity.isCongratsShown()) {
            startActivity(new Intent(this, CongratsActivity.class));
        }
        finish();
    }

    @Override
    public final void onFinish2() {
        // Routes to the same completion path, so both callbacks end the tutorial the same way.
        onAction();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // For example, Back on page 2 shows page 1 and keeps the activity open. Only on page 0
        // does it close the activity.
        if (pager.getCurrentItem() == 0) {
            finish();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * Holds a fixed, ordered list of pages, where index in entries equals pager position: Welcome,
     * Toggle, Placeholder, then VpnStatus.
     */
    final class TutorialPagerAdapter extends PagerAdapterBase {

        /**
         * These statics are shared by every adapter instance. decode and the paging callbacks read
         * and update these counters.
         */
        private static int counterA = 0;
        private static int counterB = 1;
        /**
         * These three constants are XORed into every character that decode produces.
         */
        private static long seedLong = -786629797935564832L;
        private static int cursor = 1;
        private static int seedInt = -732940320;
        private static char seedChar = '\ud8d4';
        private static int offset = 0;
        /**
         * Pairs a fragment class, which getItem instantiates by name, with the tag sent to
         * analytics when that page is shown.
         */
        final class PageEntry {
            final Class<?> pageClass;
            private TutorialPagerAdapter adapter = TutorialPagerAdapter.this;
            final String tag;
            PageEntry(final Class<?> pageClass, final String tag) {
                this.pageClass = pageClass;
                this.tag = tag;
            }
        }
        private final ArrayList<PageEntry> entries = new ArrayList<>();
        private TutorialActivity activity;

        /**
         * A value of -1 means nothing has been reported yet, so the first primary page, even
         * position 0, is always reported.
         */
        private int currentPosition = -1;

        /**
         * Each tag is returned by decode through a one-element array, then interned and paired
         * with its page class. The order of the add calls sets the page order.
         */
        TutorialPagerAdapter(final FragmentManager fragmentManager2) {
            super(fragmentManager2);
            activity = TutorialActivity.this;
            Object[] firstTag = new Object[1];
            decode(new char[]{}, new char[]{}, new char[]{},
                    1599555855 + (ViewConfiguration.getMinimumFlingVelocity() >> 16),
                    (char) View.combineMeasuredStates(0, 0), firstTag);
            entries.add(new PageEntry(WelcomeFragment.class, ((String) firstTag[0]).intern()));
            Object[] secondTag = new Object[1];
            decode(new char[]{}, new char[]{}, new char[]{},
                    1945661924 - TextUtils.indexOf("", "", 0, 0),
                    (char) (android.os.Process.getThreadPriority(0) + 20 >> 6), secondTag);
            entries.add(new PageEntry(ToggleFragment.class, ((String) secondTag[0]).intern()));
            Object[] thirdTag = new Object[1];
            long uptimeMillis = SystemClock.uptimeMillis();
            decode(new char[]{}, new char[]{}, new char[]{},
                    -277217208 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1),
                    (char) Gravity.getAbsoluteGravity(0, 0), thirdTag);
            entries.add(new PageEntry(PlaceholderFragment.class, ((String) thirdTag[0]).intern()));
            Object[] fourthTag = new Object[1];
            decode(new char[]{}, new char[]{}, new char[]{},
                    783660385 - TextUtils.indexOf("", "", 0, 0),
                    (char) (View.combineMeasuredStates(0, 0) + 17413), fourthTag);
            entries.add(new PageEntry(VpnStatusFragment.class, ((String) fourthTag[0]).intern()));
        }

        @Override
        public final void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            cursor = (offset + 125) % 128;
            super.setPrimaryItem(container, position, object);
            // ViewPager can call setPrimaryItem many times for the same page, for instance on each
            // layout. Comparing against currentPosition sends a tag only when the page actually
            // changes.
            if (position != currentPosition) {
                cursor = (offset + 79) % 128;
                // Positions outside 0 to size-1 are ignored and leave currentPosition unchanged.
                if (position >= 0 && (position < entries.size() ? 'N' : ',') != ',') {
                    cursor = (offset + 33) % 128;
                    String tag = entries.get(position).tag;
                    // A null tag skips the analytics call, but the position is still recorded.
                    if (tag != null) {
                        AnalyticsCore.setUserId(tag);
                        offset = (cursor + 105) % 128;
                    }
                    currentPosition = position;
                }
            }
        }

        @Override
        public final Fragment getItem(final int position) {
            // The fragment manager's FragmentFactory builds each page from its class name, so
            // every page class needs a constructor that factory can use.
            return activity.getSupportFragmentManager().getFragmentFactory().instantiate(activity.getClassLoader(),
                    entries.get(position).pageClass.getName());
        }

        @Override
        public final int getCount() {
            int step = offset + 107;
            cursor = step % 128;
            // The reported count is the size of entries, which is four, and it bounds the
            // positions the pager requests.
            int size = entries.size();
            if (step % 2 == 0) {
                int zero = 74 / 0;
            }
            return size;
        }

        // Decodes an obfuscated string into out[0]
        private static void decode(char[] seed, char[] data, char[] key, int salt, char keyMask, Object[] out) {
            // Empty data returns before any indexing. Non-empty data requires key to have at least
            // four elements (keyCopy[index % 4]) and seed to have at least three (seedCopy[2]).
            if (data.length == 0) { out[0] = ""; return; }
            CipherState state = new CipherState();
            int keyLength = key.length;
            char[] keyCopy = new char[keyLength];
            int seedLength = seed.length;
            char[] seedCopy = new char[seedLength];
            // The round alters only the copies, so the caller's key and seed arrays are left
            // unchanged.
            System.arraycopy(key, 0, keyCopy, 0, keyLength);
            System.arraycopy(seed, 0, seedCopy, 0, seedLength);
            keyCopy[0] ^= keyMask;
            seedCopy[2] += (char) salt;
            int dataLength = data.length;
            char[] decoded = new char[dataLength];
            state.index = 0;
            counterB = (counterA + 69) % 128;
            // Each pass takes two indices from state and runs a round that leaves its result in
            // state.output. That result is stored back into keyCopy and mixed into the next
            // character, so one output character is produced per data character.
            while (state.index < dataLength) {
                counterB = (counterA + 115) % 128;
                int first = CipherIndices.first(state);
                int second = CipherSupport.Indices.second(state);
                CipherRound.apply(state, keyCopy[state.index % 4] * 32718, seedCopy[first]);
                seedCopy[second] = DecoderForms.T(keyCopy[second] * 32718, seedCopy[first]);
                keyCopy[second] = state.output;
                // The cast to char keeps only the low 16 bits of the combined XOR result.
                decoded[state.index] = (char) (int) (keyCopy[second] ^ data[state.index] ^ (seedLong ^ 0xf515545dd45037e0L)
                        ^ (int) (seedInt ^ 0xf515545dd45037e0L) ^ (char) (int) (seedChar ^ 0xf515545dd45037e0L));
                state.index++;
            }
            out[0] = new String(decoded);
        }
    }
}
