/*
 * Builds a client JSON payload describing the host application and the consent settings, and hands
 * it to a PayloadSink when the task is run. The constructor snapshots a ConsentConfig, and call()
 * copies its fields into the top-level keys. buildAppInfo adds the package label, version and name
 * read from PackageManager. Log tags and one payload key are produced at runtime by decode, which
 * reads the key table and seed that the static initializer sets through initKeys before any
 * instance exists. JSON and package lookup failures are logged through Logger3 rather than thrown.
 */
package app.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioTrack;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class BaseClientPayloadTask implements Callable<Object> {
    private static char[] keyChars;
    private static int keySeed;
    private static boolean charInput;
    private static boolean byteInput;
    /**
     * Receives exactly one payload per successful call(); nothing is submitted when building the
     * JSON fails.
     */
    private final PayloadSink sink;
    private final Context context;
    private final ConsentConfig config;

    static {
        initKeys();
    }

    public BaseClientPayloadTask(PayloadSink sink, Context context, ConsentConfig config) {
        this.sink = sink;
        this.context = context;
        // A defensive copy, so merges the caller later makes on its own ConsentConfig do not
        // change what this task sends; a null config throws NullPointerException here.
        this.config = new ConsentConfig(config);
    }

    @Override
    public final Object call() {
        String source = config.source;
        String tenantId = config.tenantId;
        String appId = config.appId;
        String brandKey = config.brandKey;
        String baseTenantId = config.baseTenantId;
        try {
            JSONObject payload = new JSONObject();
            payload.put("source", source);
            payload.put("format", "base-v2-client");
            payload.put("tenant_id", tenantId);
            payload.put("base_tenant_id", baseTenantId);
            payload.put("brand_key", brandKey);
            payload.put("application", buildAppInfo(context, appId));
            sink.submit(payload);
        } catch (JSONException e) {
            byte[] decodedKey = {};
            // The shift and the added constant fix the index base that decode adds to every input
            // element.
            int offset = (ViewConfiguration.getTouchSlop() >> 8) + 127;
            Object[] result = new Object[1];
            decode(decodedKey, null, null, offset, result);
            Logger3.logError(((String) result[0]).intern(), e.toString());
            byte[] decodedKey2 = {};
            int offset2 = Color.argb(0, 0, 0, 0) + 127;
            Object[] result2 = new Object[1];
            decode(decodedKey2, null, null, offset2, result2);
            Logger3.logError(((String) result2[0]).intern(), Log.getStackTraceString(e));
        }
        // Always returns null; the result of the task is only the side effect on the sink.
        return null;
    }

    private static JSONObject buildAppInfo(Context context, String appId) throws JSONException {
        JSONObject payload = new JSONObject();
        // With a null context the application object carries only the appId entry added below.
        if (context != null) {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            try {
                // If this lookup throws, none of the three entries below are written, and the
                // object keeps only the appId entry.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                payload.put("name", context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo));
                payload.put("version", packageInfo.versionName);
                payload.put("package_name", packageName);
            } catch (PackageManager.NameNotFoundException e) {
                byte[] decodedKey = {};
                int offset = 127 - View.resolveSizeAndState(0, 0, 0);
                Object[] result = new Object[1];
                decode(decodedKey, null, null, offset, result);
                Logger3.logError(((String) result[0]).intern(), e.toString());
                byte[] decodedKey2 = {};
                float minVolume = AudioTrack.getMinVolume();
                int offset2 = (minVolume > 0.0f ? 1 : (minVolume == 0.0f ? 0 : -1)) + 127;
                Object[] result2 = new Object[1];
                decode(decodedKey2, null, null, offset2, result2);
                Logger3.logError(((String) result2[0]).intern(), Log.getStackTraceString(e));
            }
        }
        byte[] decodedKey3 = {};
        int offset3 = View.MeasureSpec.getSize(0) + 127;
        Object[] result3 = new Object[1];
        decode(decodedKey3, null, null, offset3, result3);
        // The entry's key name is decoded at runtime; a null appId leaves the key absent, because
        // JSONObject.put with a null value removes the mapping.
        payload.put(((String) result3[0]).intern(), appId);
        return payload;
    }

    // Decodes an obfuscated string from bytes, ints or chars through the key table into result[0].
    private static void decode(byte[] bytes, char[] chars, int[] ints, int offset, Object[] result) {
        IndexCursor cursor = new IndexCursor();
        char[] key = keyChars;
        if (key != null) {
            int length = key.length;
            // The key table is transformed into a fresh array, so the shared keyChars stays
            // untouched across calls.
            char[] mapped = new char[length];
            for (int index = 0; index < length; index++) {
                mapped[index] = CharMapper.map(key[index]);
            }
            key = mapped;
        }
        int mask = KeyDerivation.derive(keySeed);
        // Branch order matters: byteInput wins whenever set, otherwise charInput chooses chars
        // over ints; initKeys sets both flags true, so the byte branch is taken.
        if (byteInput) {
            cursor.length = bytes.length;
            char[] out = new char[cursor.length];
            cursor.index = 0;
            while (cursor.index < cursor.length) {
                // Input is read back to front, and each element plus offset indexes the key table
                // before the mask is subtracted; the int and char branches subtract offset
                // instead.
                out[cursor.index] = (char) (key[bytes[cursor.length - 1 - cursor.index] + offset] - mask);
                DecoderForms.o(cursor, cursor);
            }
            result[0] = new String(out);
            return;
        }
        if (!charInput) {
            cursor.length = ints.length;
            char[] out = new char[cursor.length];
            cursor.index = 0;
            while (cursor.index < cursor.length) {
                out[cursor.index] = (char) (key[ints[cursor.length - 1 - cursor.index] - offset] - mask);
                cursor.index++;
            }
            result[0] = new String(out);
            return;
        }
        cursor.length = chars.length;
        char[] out = new char[cursor.length];
        cursor.index = 0;
        while (cursor.index < cursor.length) {
            out[cursor.index] = (char) (key[chars[cursor.length - 1 - cursor.index] - offset] - mask);
            DecoderForms.o(cursor, cursor);
        }
        result[0] = new String(out);
    }

    /**
     * Runs from the static initializer, so the key table, seed and branch flags are in place
     * before the first decode.
     */
    static void initKeys() {
        byteInput = true;
        charInput = true;
        keyChars = new char[]{};
        keySeed = 1239097639;
    }
}
