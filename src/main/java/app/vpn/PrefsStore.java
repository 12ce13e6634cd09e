/*
 * Holds one process-wide SharedPreferences file behind static accessors. init must run before
 * edit, getPrefs, getStringSet or addToStringSet, since each of them reads instance without a null
 * check. The file name comes from getPrefsName. It is an empty name when AddressParser.isEnabled
 * is false. Otherwise it is the string built by decode, which expands the input with a key derived
 * from cipherKey and drops a four-char header.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class PrefsStore {
    private static int decodeCounter;
    private static int decodeToggle = 1;
    private static PrefsStore instance;
    private static int flowCounter;
    private static long cipherKey = 2139374811117668296L;
    private static int flowToggle = 1;
    private final SharedPreferences prefs;

    public static String getPrefsName(Context context) {
        int i = flowCounter + 73;
        int i2 = i % 128;
        flowToggle = i2;
        boolean enabled = AddressParser.isEnabled(context);
        if (!(i % 2 == 0)) {
            if (!enabled) {
                return "";
            }
        } else {
            int length = ((Object[]) null).length;
            if (!enabled) {
                return "";
            }
        }
        char[] cArr = {};
        Object[] objArr = new Object[1];
        decode(cArr, 1 - KeyEvent.getDeadChar(0, 0), objArr);
        String intern = ((String) objArr[0]).intern();
        int i3 = flowToggle + 57;
        flowCounter = i3 % 128;
        int i4 = i3 % 2;
        return intern;
    }

    /**
     * Does nothing once instance exists, so the store keeps the Context and file name of the first
     * call.
     */
    public static void init(Context context) {
        int i = flowToggle + 69;
        flowCounter = i % 128;
        if (!(i % 2 != 0)) {
            if (instance != null) {
                return;
            }
        } else {
            PrefsStore prefsStore = instance;
            ((Object) null).hashCode();
            if (prefsStore != null) {
                return;
            }
        }
        instance = new PrefsStore(context);
        int i2 = flowToggle + 101;
        flowCounter = i2 % 128;
        int i3 = i2 % 2;
    }

    private PrefsStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. The name is fixed here at construction, so a later
        // change in AddressParser.isEnabled does not move this store to another file.
        this.prefs = context.getSharedPreferences(getPrefsName(context), 0);
    }

    public static SharedPreferences.Editor edit() {
        int i = flowCounter + 67;
        int i2 = i % 128;
        flowToggle = i2;
        SharedPreferences.Editor edit = instance.prefs.edit();
        if (i % 2 == 0) {
            ((Object) null).hashCode();
        }
        int i3 = flowCounter + 111;
        flowToggle = i3 % 128;
        if (!(i3 % 2 != 0)) {
            ((Object) null).hashCode();
        }
        return edit;
    }

    public static SharedPreferences getPrefs() {
        int i = flowCounter + 5;
        int i2 = i % 128;
        flowToggle = i2;
        if (!(i % 2 == 0)) {
            return instance.prefs;
        }
        SharedPreferences sharedPreferences = instance.prefs;
        ((Object) null).hashCode();
        return sharedPreferences;
    }

    public static Set<String> getStringSet(String str) {
        int i = flowCounter + 93;
        int i2 = i % 128;
        flowToggle = i2;
        // Returns an empty set when the key is absent. The set belongs to SharedPreferences and,
        // per the Android docs, must not be modified by callers.
        Set<String> stringSet = getPrefs().getStringSet(str, Collections.emptySet());
        Objects.requireNonNull(stringSet);
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return stringSet;
    }

    public static void addToStringSet(String str, String str2) {
        // Copies into a fresh HashSet because the set returned by SharedPreferences must not be
        // mutated in place.
        HashSet hashSet = new HashSet(getStringSet(str));
        // add returns false for a value already present, so a duplicate causes no write. apply
        // updates the in-memory value at once and writes to disk in the background.
        if (hashSet.add(str2)) {
            int i = flowToggle + 1;
            flowCounter = i % 128;
            int i2 = i % 2;
            edit().putStringSet(str, hashSet).apply();
        }
        int i3 = flowToggle + 25;
        flowCounter = i3 % 128;
        if (!(i3 % 2 == 0)) {
            int i4 = 22 / 0;
        }
    }

    // Decodes an obfuscated string and stores it in objArr[0].
    private static void decode(char[] cArr, int i, Object[] objArr) {
        KeyedDecodeState state = new KeyedDecodeState();
        // The first four chars of the expanded array act as a repeating key. Each later char is
        // XORed with the key char at position % 4, then passed through CharCodec.Step with its
        // offset into the payload. The final string leaves those four chars out.
        char[] cArr2 = KeyedDecodeState.expand(cipherKey ^ 0x6132146c6e54ff15L, cArr, i);
        state.position = 4;
        while (state.position < cArr2.length) {
            int i2 = decodeCounter + 99;
            decodeToggle = i2 % 128;
            int i3 = i2 % 2;
            state.offset = state.position - 4;
            cArr2[state.position] = CharCodec.Step.apply(cArr2[state.position] ^ cArr2[state.position % 4], state.offset, cipherKey);
            DecodeProgress.advance(state, state);
        }
        String str = new String(cArr2, 4, cArr2.length - 4);
        int i4 = decodeToggle + 55;
        decodeCounter = i4 % 128;
        int i5 = i4 % 2;
        objArr[0] = str;
    }
}
