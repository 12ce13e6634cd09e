/*
 * Listens for the local finish broadcast and closes the activity it was built with. An intent
 * whose action differs from the activity's finish action is ignored. Before finishing, it builds a
 * log tag with a char decoder like the dismiss listener's. When a log sink is installed, it writes
 * a level-3 entry.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;

import com.telteno.fs3d.ByteMixer;

final class FinishReceiver extends BroadcastReceiver {

    private static long keyLong = -786629797935564832L;
    private static char keyChar = '\u37e0';
    private static int keyInt = 1725122698;
    /**
     * The activity holds one instance of this receiver per activity object, registered in its
     * onCreate and unregistered in its onDestroy.
     */
    private NaggingPromptActivity activity;

    FinishReceiver(NaggingPromptActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Reads the action through finishAction(), the same string the activity registers and
        // sendFinish broadcasts, so all three stay in step.
        if (!NaggingPromptActivity.finishAction().equals(intent.getAction())) {
            return;
        }

        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The seed is the sign of the time since boot minus 1392369695. For a positive time it is
        // -1392369694.
        int seed = (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) - 1392369695;
        // Color.red(0) takes the red byte of 0, which is 0, so the key is (char) 62564.
        char key = (char) (Color.red(0) + 62564);
        Object[] result = new Object[1];
        decodeFinishAction(new char[]{}, new char[]{}, new char[]{}, seed, key, result);
        String message = ((String) result[0]).intern();

        // The sink is read once into a local, so the null check and the call see the same object
        // even if the static field changes.
        AppLog.LogSink level = AppLog.sink;
        if (level != null) {
            level.log(3, message, "finishing for hide request");
        }

        this.activity.finish();
    }

    // Decodes an obfuscated string by mixing the key state with the mask
    private static void decodeFinishAction(char[] keySource, char[] data, char[] mask, int seed,
                                           char key, Object[] outputRef) {
        if (data.length == 0) { outputRef[0] = ""; return; }
        CipherState3 pos = new CipherState3();

        char[] floatArray = new char[mask.length];
        char[] byteArray = new char[keySource.length];
        System.arraycopy(mask, 0, floatArray, 0, mask.length);
        System.arraycopy(keySource, 0, byteArray, 0, keySource.length);

        // Same scheme as the dismiss decoder: one mask char and one key char are adjusted, then
        // each data char is XORed with the mixed state and the key fields.
        floatArray[0] ^= key;
        byteArray[2] += (char) seed;
        char[] byteArrayC = new char[data.length];
        pos.position = 0;
        while (pos.position < data.length) {
            int i = IndexCalculator.firstIndex(pos);
            int j = ByteParser.KeyIndexer.secondIndex(pos);

            ByteMixer.mix(pos, floatArray[pos.position % 4] * 32718, byteArray[i]);
            byteArray[j] = DecoderForms.T(floatArray[j] * 32718, byteArray[i]);
            floatArray[j] = pos.value;
            // The long XOR result is narrowed to int and then to char, so only its low 16 bits
            // reach the output.
            byteArrayC[pos.position] = (char) (int) (floatArray[j] ^ data[pos.position]
                    ^ (keyLong ^ 0xf515545dd45037e0L) ^ (int) (keyInt ^ 0xf515545dd45037e0L)
                    ^ (char) (int) (keyChar ^ 0xf515545dd45037e0L));
            pos.position++;
        }

        outputRef[0] = new String(byteArrayC);
    }
}
