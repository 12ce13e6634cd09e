/*
 * Gathers device and SDK descriptions into one JSON payload and passes it to the PayloadSink when
 * run as a Callable. The "device" object holds the OS, manufacturer, model, screen size, a device
 * id passed through JsonUtil.hashConcat, language, timezone and a fixed rooted flag. The device id
 * is persisted through the Reporter under key "sa" as a CRC32-prefixed Base64 string. A stored
 * value that passes the checksum is reused; otherwise the Android ID, or failing that a random hex
 * long, is used and reported back. Log tags and one JSON key come from decode, which unmasks the
 * static char table loaded in the static initializer.
 */
package app.vpn;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.preference.ListPreference;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceInfoTask implements Callable<Object> {
    private static int cipherState;
    private static int cipherPhase = 1;
    private static char[] cipherChars;
    private static int flowState = 1;
    private static int flowPhase;
    /**
     * sink receives the finished payload, reporter reads and writes the stored device id, and
     * context supplies the window service and the content resolver.
     */
    private final PayloadSink sink;
    private final Reporter reporter;
    private final Context context;

    static {
        loadCipherTable();
        int step = flowState + 67;
        flowPhase = step % 128;
    }

    public DeviceInfoTask(PayloadSink sink, Reporter reporter, Context context) {
        this.sink = sink;
        this.reporter = reporter;
        this.context = context;
    }

    @Override
    public final Object call() {
        // call returns null on every path, so a Future over this task can't signal whether
        // submission happened.
        try {
            JSONObject payload = new JSONObject();
            payload.put("device", buildDeviceInfo());
            payload.put("sdk", buildSdkInfo());
            // Reached only when both objects were built; any JSONException skips submission
            // entirely.
            sink.submit(payload);
        } catch (JSONException e) {
            // Both tags are decoded from the same mask and spec, so the message entry and the
            // stack-trace entry share one tag.
            byte[] errorMask = {1, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0, 1, 0,
                    1, 1, 0, 1};
            int[] errorSpec = {8, 34, 0, 0};
            Object[] errorOut = new Object[1];
            decode(errorMask, false, errorSpec, errorOut);
            Logger3.logError(((String) errorOut[0]).intern(), e.toString());
            byte[] traceMask = {1, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0, 1, 0,
                    1, 1, 0, 1};
            int[] traceSpec = {8, 34, 0, 0};
            Object[] traceOut = new Object[1];
            decode(traceMask, false, traceSpec, traceOut);
            Logger3.logError(((String) traceOut[0]).intern(), Log.getStackTraceString(e));
        }
        int step = flowState + 75;
        flowPhase = step % 128;
        return null;
    }

    private JSONObject buildDeviceInfo() throws JSONException {
        JSONObject device = new JSONObject();
        JSONObject operatingSystem = new JSONObject();
        operatingSystem.put("kind", "android");
        String release = Build.VERSION.RELEASE;
        operatingSystem.put("version", release);
        // Example: a release of "11" yields the name "Android 11".
        operatingSystem.put("name", new StringBuilder().append("Android ").append(release).toString());
        device.put("operating_system", operatingSystem);
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("display_resolution", buildDisplayResolution());
        // The raw id is not stored here; it goes through JsonUtil.hashConcat with a constant
        // string, and the id is looked up again on every call.
        device.put("device_id", JsonUtil.hashConcat(getDeviceId(), ".1]~Hda%+G,E"));
        byte[] keyMask = {1, 0, 0, 0, 0, 1, 1, 1};
        int[] keySpec = {0, 8, 0, 5};
        Object[] keyOut = new Object[1];
        decode(keyMask, false, keySpec, keyOut);
        // The key comes from the first 8 table characters, rotated by 5 positions.
        device.put(((String) keyOut[0]).intern(), Locale.getDefault().getLanguage());
        device.put("timezone", TimeZone.getDefault().getID());
        // Always false; no check is made.
        device.put("rooted", false);
        int step = flowPhase + 67;
        flowState = step % 128;
        return device;
    }

    @TargetApi(13)
    private JSONObject buildDisplayResolution() throws JSONException {
        JSONObject resolution = new JSONObject();
        // The size is the one Display.getSize reports, written in pixels into point.
        Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        resolution.put("width", point.x);
        resolution.put("height", point.y);
        int step = flowPhase + 91;
        flowState = step % 128;
        return resolution;
    }

    private static JSONObject buildSdkInfo() throws JSONException {
        JSONObject sdk = new JSONObject();
        sdk.put("version", "0.0.0-SNAPSHOT");
        sdk.put("date", "2021-03-12T09:06:17+0000");
        int step = flowState + 91;
        flowPhase = step % 128;
        return sdk;
    }

    private String getDeviceId() {
        int step = flowState + 5;
        flowPhase = step % 128;
        // A missing, short, corrupted or checksum-failing stored value decodes to null, which
        // TextUtils.isEmpty treats as empty, so a new id is chosen.
        String deviceId = decodeWithChecksum(reporter.format("sa", null));
        if (TextUtils.isEmpty(deviceId)) {
            int next = flowState + 79;
            flowPhase = next % 128;
            // The Android ID can be null or empty, which falls back to a random 64-bit value in
            // hex, up to 16 digits without leading zeros.
            deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Long.toHexString(new SecureRandom().nextLong());
            }
            // Reported in encoded form, so decodeWithChecksum accepts the same value when it comes
            // back.
            reporter.report("sa", encodeWithChecksum(deviceId));
        }
        return deviceId;
    }

    /**
     * Prefixes the bytes of the value with their CRC32 and encodes the result as Base64.
     */
    private static String encodeWithChecksum(String value) {
        int step = flowState + 37;
        flowPhase = step % 128;
        // Null or empty input throws; getDeviceId only calls this after making sure the id is
        // non-empty.
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException();
        }
        // Uses the default charset, as decodeWithChecksum does, so a round trip stays consistent
        // on one device.
        byte[] bytes = value.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(bytes, 0, bytes.length);
        // The layout is a 4-byte big-endian CRC32 followed by the bytes; flag 3 is NO_PADDING |
        // NO_WRAP. Example: "abc" becomes 7 bytes, encoded as 10 characters without padding.
        String encoded = Base64.encodeToString(ByteBuffer.allocate(bytes.length + 4).putInt((int) checksum.getValue())
                .put(bytes).array(), 3);
        step = flowState + 3;
        flowPhase = step % 128;
        if (step % 2 == 0) {
            return encoded;
        }
        ((Object) null).hashCode();
        return encoded;
    }

    /**
     * Reverses encodeWithChecksum; returns null when the value is missing, too short or fails the CRC32 check.
     */
    private static String decodeWithChecksum(String encoded) {
        if (encoded != null) {
            int step = flowState + 11;
            flowPhase = step % 128;
            // Six Base64 characters decode to at least 4 bytes, so shorter strings can't hold the
            // checksum prefix and are rejected.
            if (encoded.length() >= 6) {
                try {
                    // The default flag accepts the unpadded, unwrapped form that
                    // encodeWithChecksum produces.
                    byte[] bytes = Base64.decode(encoded, 0);
                    // The stored int is widened as unsigned, because CRC32.getValue returns a
                    // value between 0 and 2^32 - 1.
                    long expected = ByteBuffer.wrap(bytes, 0, 4).getInt() & 0xFFFFFFFFL;
                    Checksum checksum = new CRC32();
                    checksum.update(bytes, 4, bytes.length - 4);
                    if (checksum.getValue() == expected) {
                        return new String(bytes, 4, bytes.length - 4);
                    }
                } catch (Exception e) {
                    byte[] errorMask = {1, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0,
                            0, 1, 0, 1, 1, 0, 1};
                    int[] errorSpec = {8, 34, 0, 0};
                    Object[] errorOut = new Object[1];
                    decode(errorMask, false, errorSpec, errorOut);
                    Logger3.logError(((String) errorOut[0]).intern(), e.toString());
                    byte[] traceMask = {1, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0,
                            0, 1, 0, 1, 1, 0, 1};
                    int[] traceSpec = {8, 34, 0, 0};
                    Object[] traceOut = new Object[1];
                    decode(traceMask, false, traceSpec, traceOut);
                    Logger3.logError(((String) traceOut[0]).intern(), Log.getStackTraceString(e));
                }
            }
        }
        int step = flowPhase + 11;
        flowState = step % 128;
        return null;
    }

    /**
     * Decodes an obfuscated string constant into out[0].
     */
    private static void decode(byte[] mask, boolean reverse, int[] spec, Object[] out) {
        CharIndex cursor = new CharIndex();
        // spec holds the start offset, the length, a value subtracted from every char, and a
        // left-rotation count, in that order.
        int start = spec[0];
        int length = spec[1];
        int subtract = spec[2];
        int rotate = spec[3];
        // Unmasks into a fresh copy on every call, so cipherChars itself stays masked.
        char[] table = cipherChars;
        if (table != null) {
            int tableLength = table.length;
            char[] unmasked = new char[tableLength];
            int position = 0;
            while (position < tableLength) {
                unmasked[position] = CharMask.unmask(table[position]);
                position++;
                int step = cipherPhase + 109;
                cipherState = step % 128;
            }
            table = unmasked;
        }
        char[] chars = new char[length];
        // start + length must stay within the 42-char table; the spec {8, 34} ends exactly at its
        // last char.
        System.arraycopy(table, start, chars, 0, length);
        // mask must have at least length entries. Each entry chooses which of two functions
        // combines the char with the previous mixed output, so every result depends on all earlier
        // ones.
        if (mask != null) {
            char[] mixed = new char[length];
            cursor.position = 0;
            int step = cipherPhase + 83;
            cipherState = step % 128;
            char previous = '\0';
            while (cursor.position < length) {
                if (mask[cursor.position] == 1) {
                    mixed[cursor.position] = DecoderForms.K(chars[cursor.position], previous);
                } else {
                    mixed[cursor.position] = CharMixer.shared.mix(chars[cursor.position], previous);
                }
                previous = mixed[cursor.position];
                IndexStepper.step(cursor, cursor);
            }
            chars = mixed;
        }
        // Rotates left by rotate positions. Example: length 8 with rotate 5 turns ABCDEFGH into
        // FGHABCDE. This runs after mixing and before reversing, and that order determines the
        // output.
        if (rotate > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            int split = length - rotate;
            System.arraycopy(copy, 0, chars, split, rotate);
            System.arraycopy(copy, rotate, chars, 0, split);
            int step = cipherPhase + 87;
            cipherState = step % 128;
        }
        if (reverse) {
            char[] reversed = new char[length];
            cursor.position = 0;
            while (cursor.position < length) {
                reversed[cursor.position] = chars[length - cursor.position - 1];
                cursor.position++;
            }
            chars = reversed;
        }
        // Applied last, after any rotation and reversal; a value of 0 leaves the chars unchanged.
        if (subtract > 0) {
            cursor.position = 0;
            while (cursor.position < length) {
                int step = cipherState + 35;
                cipherPhase = step % 128;
                chars[cursor.position] = (char) (chars[cursor.position] - subtract);
                cursor.position++;
            }
        }
        out[0] = new String(chars);
    }

    /**
     * Replaces the masked table that decode copies from; every spec used in this class reads
     * within these 42 chars.
     */
    static void loadCipherTable() {
        cipherChars = new char[]{'\u86d1', '\u868c', '\u8689', '\u8686', '\u8684', '\u868a', '\u8684', '\u8685',
                '\u86c8', '\u8680', '\u8693', '\u8691', '\u8691', '\u8689', '\u8681', '\u8685', '\u86af', '\u86da',
                '\u86bb', '\u868f', '\u868e', '\u868a', '\u8686', '\u8689', '\u86be', '\u86b6', '\u868f', '\u868d',
                '\u8684', '\u8686', '\u86b5', '\u86b9', '\u8688', '\u8688', '\u86bb', '\u86b0', '\u8684', '\u868e',
                '\u8684', '\u8683', '\u8685', '\u868a'};
    }
}
