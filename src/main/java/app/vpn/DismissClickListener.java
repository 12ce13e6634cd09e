/*
 * Handles a click on a generic prompt's negative button. It resets the owning fragment's result
 * and logs the stored tracking id with a label from the local decoder. It then dismisses the
 * fragment. The decoder's output depends on a seed and key that onClick builds from framework
 * calls. The decoder copies its key and mask arrays before changing them, so the arrays it is
 * given stay unchanged.
 */
package app.vpn;

import android.view.View;
import android.view.ViewConfiguration;

import com.telteno.fs3d.ByteMixer;

final class DismissClickListener implements View.OnClickListener {
    /**
     * These three key fields are XORed with one fixed long constant in every pass of the decoding
     * loop, and no code here assigns them.
     */
    private static int keyInt = -732940320;
    private static long keyLong = -786629797935564832L;
    private static char keyChar = '\ufcfc';
    private NaggingPromptActivity.GenericPromptFragment fragment;
    private String trackingId;

    DismissClickListener(NaggingPromptActivity.GenericPromptFragment fragment, String trackingId)
    {
        this.fragment = fragment;
        this.trackingId = trackingId;
    }

    @Override
    public final void onClick(View view)
    {
        // Runs before dismiss, so the fragment's dialogId is already -1 when it closes.
        NaggingPromptActivity.GenericPromptFragment.clearResult(fragment);
        String trackingId = this.trackingId;

        float scrollFriction = ViewConfiguration.getScrollFriction();
        // The seed is the sign of the scroll friction (-1, 0 or 1) plus 1415615583. A positive
        // friction gives 1415615584.
        int seed = (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 1415615583;
        char key = (char) View.resolveSize(0, 0);
        Object[] result = new Object[1];
        decodeDismissLabel(new char[]{}, new char[]{}, new char[]{}, seed, key, result);
        AnalyticsCore.logWithValue(trackingId, ((String) result[0]).intern());

        fragment.dismiss();
    }

    // Decodes an obfuscated string by mixing the key state with the mask
    private static void decodeDismissLabel(char[] keySource, char[] data, char[] mask, int seed,
                                           char key, Object[] outputRef) {
        // Empty data returns an empty string at once, before any array is indexed, so the key
        // arrays may then be of any length.
        if (data.length == 0) { outputRef[0] = ""; return; }
        CipherState3 pos = new CipherState3();

        char[] floatArray = new char[mask.length];
        char[] byteArray = new char[keySource.length];
        System.arraycopy(mask, 0, floatArray, 0, mask.length);
        System.arraycopy(keySource, 0, byteArray, 0, keySource.length);

        // Only the first mask char and the third key-source char are adjusted. Non-empty data
        // therefore needs a mask of at least one char and a key source of at least three.
        floatArray[0] ^= key;
        byteArray[2] += (char) seed;
        char[] byteArrayC = new char[data.length];
        pos.position = 0;
        while (pos.position < data.length) {
            int i = IndexCalculator.firstIndex(pos);
            int j = ByteParser.KeyIndexer.secondIndex(pos);

            // Each pass takes indexes i and j from the helpers and mixes into pos.value. It stores
            // that value in floatArray[j] and XORs it with the data char and the three key fields.
            // The char cast keeps only the low 16 bits.
            ByteMixer.mix(pos, floatArray[pos.position % 4] * 32718, byteArray[i]);
            byteArray[j] = DecoderForms.T(floatArray[j] * 32718, byteArray[i]);
            floatArray[j] = pos.value;
            byteArrayC[pos.position] = (char) (int) (floatArray[j] ^ data[pos.position]
                    ^ (keyLong ^ 0xf515545dd45037e0L)
                    ^ (int) (keyInt ^ 0xf515545dd45037e0L) ^ (char) (int) (keyChar ^ 0xf515545dd45037e0L));
            pos.position++;
        }
        outputRef[0] = new String(byteArrayC);
    }
}
