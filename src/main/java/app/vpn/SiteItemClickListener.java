/*
 * Handles taps in the site list. For a server row it tells the fragment's selection listener which
 * site was chosen, checks that row and posts a smooth scroll to it. A row whose type equals the
 * string built at runtime by decode counts as the automatic choice, and the core's default server
 * is forwarded instead, flagged true.
 */
package app.vpn;

import android.telephony.cdma.CdmaCellLocation;
import android.view.View;
import android.widget.AdapterView;

import androidx.preference.PreferenceScreen;

/**
 * Handles clicks on site list rows and ignores any item that is not an Events.ServerDetails.
 */
final class SiteItemClickListener implements AdapterView.OnItemClickListener {
    private static int decodeCounter;
    private static int decodeSeed = 1;
    private static int clickSeed;
    private static int clickCounter = 1;
    private static long decodeKey = -934675468650559220L;
    /**
     * Package-visible so ScrollToPositionTask can reach the list through this listener.
     */
    final SiteListFragment fragment;

    SiteItemClickListener(SiteListFragment siteListFragment) {
        this.fragment = siteListFragment;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // Rows that are not Events.ServerDetails fail the instanceof test, and the click then does
        // nothing.
        Object itemAtPosition = SiteListFragment.access$000(this.fragment).getItemAtPosition(i);
        if (itemAtPosition instanceof Events.ServerDetails) {
            int i2 = clickSeed + 41;
            clickCounter = i2 % 128;
            int i3 = i2 % 2;
            Events.ServerDetails site = (Events.ServerDetails) itemAtPosition;
            char[] cArr = {'\u05e9', '\u3714', '\u602e', '\u9d5c', '\uce41', '\ufb64', '\u348a', '\u61be', '\u92a3'};
            // Zero quarter-seconds converts to 0.0 degrees, so the sign term is 0 and the seed
            // stays at its base value.
            double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            int seed = 13033 - (convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1);
            Object[] objArr = new Object[1];
            decode(cArr, seed, objArr);
            // A row whose type matches the decoded string stands for automatic choice. Such a row
            // is replaced by appCore.getDefaultServer() and passed on with true.
            if (((String) objArr[0]).intern().equals(site.getType())) {
                int i4 = clickSeed + 3;
                clickCounter = i4 % 128;
                SiteListFragment.SiteSelectionListener listener = SiteListFragment.access$100(this.fragment);
                Events appCore = AppContext.appCore;
                if (i4 % 2 == 0) {
                    ((Object) null).hashCode();
                }
                // The core must be initialised before a click reaches this point; otherwise a
                // RuntimeException leaves the click handler.
                if (appCore == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                int i5 = clickSeed + 103;
                clickCounter = i5 % 128;
                int i6 = i5 % 2;
                // The second argument tells the listener whether the choice was automatic;
                // SiteMapFragment saves it as AutoSelectSite.
                listener.onSiteSelected(appCore.getDefaultServer(), true);
            } else {
                SiteListFragment.access$100(this.fragment).onSiteSelected(site, false);
            }
            // The row is checked after the listener runs, and the scroll is posted so it runs
            // later from the view's message queue, not inside the click.
            SiteListFragment.access$000(this.fragment).setItemChecked(i, true);
            SiteListFragment.access$000(this.fragment).post(new ScrollToPositionTask(this, i));
        }
    }

    // Decodes the obfuscated characters with the given seed and stores the result string in os[0].
    private static void decode(char[] cs, int seed, Object[] os) {
        // Works in two passes over the input: the first maps each char through
        // CharCipher.transform and a mix with decodeKey into a long, and the second narrows each
        // long back to a char; state carries the seed and the shared index.
        DecodeState state = new DecodeState();
        state.seed = seed;
        int length = cs.length;
        long[] ls = new long[length];
        state.index = 0;
        while (state.index < cs.length) {
            int i = decodeSeed + 73;
            decodeCounter = i % 128;
            if (i % 2 != 0) {
                ls[state.index] = CharCipher.transform(cs[state.index], state, state) / (decodeKey * -5791049472794571644L);
            } else {
                int index = state.index;
                long transformed = CharCipher.transform(cs[state.index], state, state);
                ls[index] = 0xafa20f2fd15dcc84L ^ decodeKey ^ transformed;
            }
            // The loop never advances state.index itself; that happens only inside
            // DecoderForms.M, and both loops depend on it to end.
            DecoderForms.M(state, state);
        }
        // The cast to char keeps only the low 16 bits of each long.
        char[] cs1 = new char[length];
        state.index = 0;
        int i = decodeSeed + 37;
        decodeCounter = i % 128;
        int i1 = i % 2;
        while (state.index < cs.length) {
            cs1[state.index] = (char) (int) ls[state.index];
            DecoderForms.M(state, state);
        }
        // The method returns nothing, so the caller reads the result from os[0].
        os[0] = new String(cs1);
    }
}
