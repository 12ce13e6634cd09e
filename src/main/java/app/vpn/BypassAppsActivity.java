/*
 * Shows a searchable list of apps, backed by AppListAdapter, under a banner title built from a
 * resource text and VpnByPassAppsPreference.countBypassApps(). On create it registers itself as
 * listener on the shared AppContext.appCore controller, and on destroy it unregisters, so
 * onExcludedPackagesChanged refreshes the title only while the activity lives. Saving state
 * records the list's first visible row and its pixel offset. On every start it produces a string
 * with the private decode routine and passes it to AnalyticsCore.setUserId.
 */
package app.vpn;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.telteno.freedome.vpn.security.privacy.android.settings.VpnByPassAppsPreference;

public class BypassAppsActivity extends EolBaseActivity implements Host.Tracker {
    /**
     * Static state that decode rewrites on every block and round; it carries over between calls,
     * so the round each block starts at depends on earlier calls.
     */
    private static int decodeCounter;
    private static int decodeParity = 1;
    /**
     * Key and mask characters given to BlockCipher.Round.mix: the first-round pair updates
     * block[1] and the second-round pair updates block[0].
     */
    private static char secondRoundMask = '\ua80f';
    private static char secondRoundKey = '\u4e13';
    private static char firstRoundKey = '\u0449';
    private static char firstRoundMask = '\uac05';
    private ListView listView;

    public BypassAppsActivity()
    {
        return;
    }

    private void updateLabel()
    {
        // The title combines a resource text with the current bypass count, formatted with
        // LocaleProvider's locale; it runs on create and again on each exclusion change.
        Object[] args = {this.getText(2131820649), VpnByPassAppsPreference.countBypassApps()};
        String label = String.format(LocaleProvider.instance.getLocale(false), "", args);
        this.getBannerView().titleView.setText(label);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.setContentView(2131558454);
        this.listView = (ListView) this.findViewById(2131361876);
        // Lets focusable views inside list rows take focus instead of the row taking it.
        this.listView.setItemsCanFocus(true);
        AppListAdapter adapter = new AppListAdapter(this);
        this.listView.setAdapter(adapter);
        SearchView searchView = (SearchView) this.findViewById(2131362256);
        searchView.setQueryHint(this.getString(android.R.string.search_go));
        searchView.setSubmitButtonEnabled(false);
        // Every text change re-filters the adapter and returns true as handled; submit returns
        // false so SearchView keeps its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(String query)
            {
                adapter.getFilter().filter(query);
                return true;
            }

            @Override
            public final boolean onQueryTextSubmit(String query)
            {
                return false;
            }
        });
        Events controller = AppContext.appCore;
        // A missing controller throws instead of letting the screen run without change callbacks.
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        controller.setListener(this);
        this.updateLabel();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering here pairs with setListener in onCreate, so the controller keeps no
        // reference to a destroyed activity.
        Events controller = AppContext.appCore;
        if (controller != null) {
            controller.unregisterListener(this);
            return;
        } else {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        int firstVisiblePosition = this.listView.getFirstVisiblePosition();
        View firstChild = this.listView.getChildAt(0);
        // The offset is the first visible child's top minus the list's top padding, or 0 when no
        // child exists; a child at top 40 with padding 16 gives 24.
        int offset = (firstChild == null) ? 0 : (firstChild.getTop() - this.listView.getPaddingTop());
        bundle.putInt("scrollPosition", firstVisiblePosition);
        bundle.putInt("scrollPositionOffset", offset);
        super.onSaveInstanceState(bundle);
        return;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        char[] data = {};
        // The first character's code point minus 32 becomes the number of characters kept from the
        // decoded output; a code point of 40 gives 8.
        int length = super.getResources().getString(2131821719).substring(0, 1).codePointAt(0) - 32;
        Object[] result = new Object[1];
        decode(data, length, result);
        // The decoded text is interned and sent to analytics on each start, not only on creation.
        AnalyticsCore.setUserId(((String) result[0]).intern());
    }

    @Override
    public final void onExcludedPackagesChanged()
    {
        this.updateLabel();
        return;
    }

    // Decodes an embedded string into out[0]
    private static void decode(char[] input, int length, Object[] out)
    {
        // Empty input returns at once, before any static counter changes.
        if (input.length == 0) { out[0] = ""; return; }
        BlockState state = new BlockState();
        char[] output = new char[input.length];
        state.index = 0;
        char[] block = new char[2];
        // Input is consumed two characters per block, so its length must be even or input[index +
        // 1] runs past the end; the loop relies on BlockStep.advance to move state.index.
        while (state.index < input.length) {
            int step = decodeCounter + 105;
            decodeParity = step % 128;
            int sum = 58224;
            int round;
            // The parity of the counter step decides whether a block gets 16 rounds (from 0) or 15
            // (from 1); both branches load the same pair.
            if (step % 2 == 0) {
                block[0] = input[state.index];
                block[1] = input[state.index + 1];
                round = 1;
            } else {
                block[0] = input[state.index];
                block[1] = input[state.index + 1];
                round = 0;
            }
            // Each round mixes block[1] from block[0], then block[0] from the new block[1]; sum
            // starts at 58224 and drops by 40503 per round, so after two rounds it is −22782.
            while (round < 16) {
                block[1] = ((BlockCipher.Round) null)
                        .mix(block[1], block[0] + sum ^ (block[0] << 4) + (char) (int) (firstRoundKey ^ 0x92aded83ff4ca3beL), block[0] >>> 5,
                        firstRoundMask);
                block[0] = ((BlockCipher.Round) null)
                        .mix(block[0], block[1] + sum ^ (block[1] << 4) + (char) (int) (secondRoundKey ^ 0x92aded83ff4ca3beL), block[1] >>> 5,
                        secondRoundMask);
                sum -= 40503;
                round++;
                int counterStep = decodeParity + 43;
                decodeCounter = counterStep % 128;
            }
            output[state.index] = block[0];
            output[state.index + 1] = block[1];
            BlockStep.advance(state, state);
        }
        // Only the first length characters are kept, so length must not exceed input.length, or
        // the String constructor throws.
        out[0] = new String(output, 0, length);
    }
}
