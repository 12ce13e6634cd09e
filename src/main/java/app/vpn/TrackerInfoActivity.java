/*
 * A tracker information screen built on BaseTimerActivity. On creation it sets the banner and
 * window titles, sets layer 1, and swaps one text depending on whether the core reports itself
 * enabled, then hides the disclaimer. Each traffic callback passes the received byte count to a
 * plural stats display. The clear action returns a string from a private decoder that works on
 * character pairs over 16 rounds, using the static key fields.
 */
package app.vpn;

import android.os.Bundle;
import android.widget.TextView;

public class TrackerInfoActivity extends BaseTimerActivity {
    private static char shiftKey2 = '\u96e7';
    private static char roundKey2 = '\u7810';
    private static char shiftKey1 = '\u4398';
    private static char roundKey1 = '\uc6b5';

    @Override public
    void onCreate(Bundle state)
    {
        super.onCreate(state);

        // replace title text
        getBannerView().titleView.setText(R.string.tracker_mapper_title);

        // set title text
        setTitle(R.string.tracker_mapper_title);

        setLayer(1);

        // AppContext.appCore must be set before this screen is created; a null core stops onCreate
        // with a RuntimeException.
        Events status = AppContext.appCore;
        if (status == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }

        // Only one text is replaced: the advanced info view while the core is disabled, titleText
        // while it is enabled.
        if (!status.isEnabled()) {
            // replace info text
            ((TextView)findViewById(R.id.infoAdvanced)).setText(R.string.tracker_mapper_warning_novpn);
        }
        else {
            titleText.setText(R.string.tracker_mapper_text);
        }

        // hide disclaimer
        ViewHelper.setVisibleOrGone(findViewById(R.id.disclaimerText), false);
    }

    
    @Override public final
    void onStateChanged(Events.ConnectionState state)
    {
        super.onStateChanged(state);
    }

    
    
    @Override public final
    void onTraffic(Events.TrafficStats2 stats)
    {
        // The cast keeps only the low 32 bits of the received byte count, so very large counts
        // wrap.
        showStats(R.plurals.new_tracker, (int) stats.getRxBytes());
    }

    
    // Decodes the characters pairwise in 16 rounds
    private static
    void decode(char[] data, int length, Object[] out)
    {
        if (data.length == 0) { out[0] = ""; return; }
        PairCursor cursor = new PairCursor();
        char[] result = new char[data.length];
        cursor.index = 0;
        char[] pair = new char[2];
        // Reads two characters per step, so data needs an even length or data[index + 1] runs past
        // the end.
        while (cursor.index < data.length) {
            pair[0] = data[cursor.index];
            pair[1] = data[cursor.index + 1];
            // The sum starts at one constant and drops by another after each round, so each of the
            // 16 rounds mixes with a different value; the second character is updated from the
            // first, then the first from the new second.
            int sum = 58224;
            for (int round = 0; round < 16; round++) {
                pair[1] = ((CipherSupport.Rounds) null)
                        .mix(pair[1], pair[0] + sum ^ (pair[0] << 4) + (char) (int) (shiftKey1 ^ 0x92aded83ff4ca3beL), pair[0] >>> 5,
                        roundKey1);
                pair[0] = ((CipherSupport.Rounds) null)
                        .mix(pair[0], pair[1] + sum ^ (pair[1] << 4) + (char) (int) (shiftKey2 ^ 0x92aded83ff4ca3beL), pair[1] >>> 5,
                        roundKey2);
                sum -= 40503;
            }
            result[cursor.index] = pair[0];
            result[cursor.index + 1] = pair[1];
            // DecoderForms.step is what moves the cursor; the loop ends only once it pushes index
            // to data.length or beyond.
            DecoderForms.step(cursor, cursor);
        }
        // The length argument trims the output and must not exceed data.length.
        out[0] = new String(result, 0, length);
    }

    
    @Override
    protected final
    String onClearClicked()
    {
        char[] data = {};
        Object[] out = new Object[1];
        // Interning makes repeated calls return one shared String instance.
        decode(data, 26, out);
        return ((String) out[0]).intern();
    }
}
