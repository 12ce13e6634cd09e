/*
 * Keeps one VPN network policy: a bitmask of connection types, a set of excluded Wi-Fi ProfileIds,
 * an exclude-trusted flag and an enabled flag. getInstance5 creates the shared instance once and
 * fills it from the JSON stored under VpnNetworkPolicy. Changes go through the Editor returned by
 * getRoute, which alters a private copy. Its getState copies that back into the source on the main
 * thread, saves it when it differs, and returns the core's connection state. The JSON key for the
 * enabled flag is built at run time by decodeString, which save and fromJson both call.
 */
package app.vpn;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewConfiguration;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.vpn.Events.ConnectionState;
import app.vpn.Events.ProfileId;
import app.vpn.Events.StatusProvider;
import app.vpn.Events.StatusProvider.StatusDetails;

/**
 * Network policy of the VPN: connection types, excluded Wi-Fi networks and trusted network
 * handling, persisted in the settings.
 */
public final class CharTransform implements StatusProvider {
    // Saved fields:
    private int policyTypes;
    /**
     * A CopyOnWriteArraySet lets hasExcludedWifis and containsWifi read it without taking the lock
     * that guards the other fields.
     */
    private final Set<ProfileId> excludedWifis;
    private boolean excludeTrusted;
    private boolean enabled;

    private CharTransform() {
        // 255 sets all eight low type bits, so a new policy allows every type; isDefault tests the
        // same value.
        policyTypes = 255;
        excludedWifis = new CopyOnWriteArraySet<>();
        excludeTrusted = false;
        enabled = true;
    }

    @Override
    public int getPriority() {
        synchronized (this) {
            return policyTypes;
        }
    }

    public boolean hasType(int type) {
        synchronized (this) {
            // Every bit of type must be set: with mask 6 (binary 110), type 2 gives true and type
            // 3 gives false because bit 0 is missing.
            return (policyTypes & type) == type;
        }
    }

    public boolean hasExcludedWifis() {
        return !excludedWifis.isEmpty();
    }

    public boolean isExcludeTrusted() {
        synchronized (this) {
            return excludeTrusted;
        }
    }

    public boolean isEnabled() {
        synchronized (this) {
            return enabled;
        }
    }

    public static CharTransform getInstance5() {
        // Creation and the settings load both happen under the class lock, so load runs once and
        // no caller sees a half-loaded instance.
        synchronized (CharTransform.class) {
            if (instance == null) {
                instance = new CharTransform();
                instance.load();
            }
            return instance;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CharTransform) {
            CharTransform other = (CharTransform) obj;
            return policyTypes == other.policyTypes
                    && excludedWifis.equals(other.excludedWifis)
                    && excludeTrusted == other.excludeTrusted
                    && enabled == other.enabled;
        }
        // The superclass is Object, whose equals is identity, already checked above, so objects of
        // other types compare unequal.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // enabled is left out of the hash; hashCode stays consistent with equals, which still
        // compares it.
        return Objects.hash(policyTypes, excludedWifis, excludeTrusted);
    }

    // Editable policy object
    static final class Editor implements StatusDetails {

        /**
         * The working copy starts as a fresh default object overwritten by copyFrom, so edits do
         * not touch source until getState commits them.
         */
        Editor(CharTransform source) {
            this.source = source;
            this.current = new CharTransform().copyFrom(source);
        }

        @Override
        public StatusDetails getPrimary() {
            synchronized (this) {
                // Sets exclude-trusted on the copy and returns the editor so calls can be chained.
                current.excludeTrusted = true;
            }
            return this;
        }

        @Override
        public StatusDetails getSecondary() {
            synchronized (this) {
                // Replaces the copy with a default policy: all types, no excluded networks,
                // trusted networks not excluded, enabled.
                this.current = new CharTransform();
            }
            return this;
        }

        @Override
        public StatusDetails getFallback() {
            // Leaves only type bit 2 set, clearing every other type on the copy.
            this.current.policyTypes = 2;
            return this;
        }

        @Override
        public ConnectionState getState() {
            // Off the main thread the same call is handed to MainTask with the source's
            // main-thread handler; the commit below is only reached by a call already on the main
            // thread.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                return (ConnectionState) new MainTask() {
                    @Override
                    public Object call() {
                        return Editor.this.getState();
                    }
                }.runOnHandler(source.mainHandler);
            }

            // Only a changed policy is copied back and saved, so committing an unchanged editor
            // writes nothing to settings.
            if (!current.equals(source)) {
                source.copyFrom(current);
                source.save();
            }
            final VpnController2 core = AppContext.appCore;
            if (core == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            return core.getConnectionState();
        }

        private final CharTransform source;
        private CharTransform current;
    }

    @Override
    public StatusDetails getRoute() {
        // The editor works on a copy of this policy.
        return new Editor(this);
    }

    // Private methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static native char L(int code);

    private void load() {
        // A malformed entry or any missing key makes the JSONObject constructor or fromJson throw
        // before copyFrom runs, so the constructor defaults stay untouched.
        String content = AppController.getSettings().getString("VpnNetworkPolicy", "");
        try {
            copyFrom(fromJson(new JSONObject(content)));
        } catch (JSONException error) {
              //  Assume that invalid format means no previous settings
        }
    }

    private void save() {
        try {
            // Stored form: types as an int, excludeTrusted as a boolean, excludeWifis as a string
            // array, plus the enabled flag under the computed key.
            final JSONObject object = new JSONObject()
                    .put("types", policyTypes)
                    .put("excludeTrusted", excludeTrusted)
                    .put("excludeWifis", new JSONArray(ProfileId.toStrings(excludedWifis)));
            final boolean enabledValue = enabled;
            byte[] keyBytes = {-122, -123, -124, -125, -126, -127};
            Object[] decoded = new Object[1];
            // The key name is produced by decodeString into decoded[0] and interned; fromJson must
            // produce the same name for a saved policy to load back.
            decodeString(keyBytes, null, null,
                    127 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24), decoded);
            object.put(((String) decoded[0]).intern(), enabledValue);
            AppController.getSettingsEditor()
                    .putString("VpnNetworkPolicy", object.toString())
                    .apply();
        } catch (JSONException e) { // we know that all values are not null or NaN
        }
    }

    private CharTransform copyFrom(CharTransform other) {
        // Only this object's lock is held; other is read without its lock.
        synchronized (this) {
            this.policyTypes = other.policyTypes;
            this.excludedWifis.clear();
            this.excludedWifis.addAll(other.excludedWifis);
            this.excludeTrusted = other.excludeTrusted;
            this.enabled = other.enabled;
        }
        return this;
    }

    private boolean containsWifi(ProfileId wifi) {
        return excludedWifis.contains(wifi);
    }

    private static CharTransform fromJson(JSONObject obj) throws JSONException {
        CharTransform result = new CharTransform();
        byte[] keyBytes = {-122, -123, -124, -125, -126, -127};
        Object[] decoded = new Object[1];
        decodeString(keyBytes, null, null, 127 - Color.blue(0), decoded);
        // Keys are read in this order; if any one is missing, JSONException is thrown and the
        // whole load is dropped.
        result.enabled = obj.getBoolean(((String) decoded[0]).intern());
        result.policyTypes = obj.getInt("types");
        result.excludeTrusted = obj.getBoolean("excludeTrusted");

        JSONArray array = obj.getJSONArray("excludeWifis");
        // Entries are collected into a HashSet, so duplicates in the stored array collapse before
        // conversion to ProfileIds.
        Set<String> items = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getString(i));
        }
        result.excludedWifis.addAll(ProfileId.fromStrings(items));
        return result;
    }

    public boolean isWifiExcluded(String address) {
        // The address is wrapped in a ProfileId and matched by that type's equals.
        return containsWifi(new ProfileId(address));
    }

    public boolean isDefault() {
        synchronized (this) {
            // Only the low eight type bits count and enabled is ignored: a mask of 0x1FF with no
            // excluded networks and excludeTrusted false still counts as default.
            return (policyTypes & 0xff) == 255
                    && excludedWifis.isEmpty()
                    && !excludeTrusted;
        }
    }

    /**
     * This handler is bound to the main looper and is used by Editor.getState to move its work
     * onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static CharTransform instance;
    static { System.loadLibrary("e95edd"); }

    /**
     * Decodes an encoded string from one of the given tables and stores it in args[0].
     */
    private static void decodeString(byte[] bitmap, char[] input, int[] integers, int mask, Object[] args) {
    // The table keyChars is copied through CharMapper2.map into a new buffer, which leaves
    // keyChars unchanged, and the subtraction key comes from seed via ClassHelper.toKey.
    DecodeCursor i = new DecodeCursor();
        char[] buffer = keyChars;
        if (buffer != null) {
            int i1 = cursorA + 51;
            cursorB = i1 % 128;
            buffer = new char[buffer.length];
            for (int i2 = (i1 % 2 != 0) ? 1 : 0; i2 < buffer.length; i2++) {
                buffer[i2] = CharMapper2.map(keyChars[i2]);
                i1 = cursorB + 55;
                cursorA = i1 % 128;
            }
        }
        int key = ClassHelper.toKey(seed);
        // With useStringTable set, output position k takes bitmap[length - 1 - k] and adds mask.
        // It looks that index up in the mapped buffer and subtracts key, so the bitmap is read
        // back to front.
        if (useStringTable) {
            cursorB = (cursorA + 93) % 128;
            i.length = bitmap.length;
            char result[] = new char[i.length];
            for (i.index = 0; i.index < i.length; DecoderForms.o(i, i)) {
                result[i.index] = (char)(buffer[bitmap[i.length - 1 - i.index] + mask] - key);
            }
            args[0] = new String(result);
        } else {
            if (useIntTable ? false : true) {
                i.length = integers.length;
                char result[] = new char[i.length];
                for (i.index = 0; i.index < i.length; i.index++) {
                    int step = cursorA + 31;
                    cursorB = step % 128;
                    if (step % 2 != 0) {
                        result[i.index] = (char)(buffer[integers[(i.length >>> 0) / i.index] >>> mask] >>> key);
                    } else {
                        result[i.index] = (char)(buffer[integers[i.length - 1 - i.index] - mask] - key);
                    }
                }
                args[0] = new String(result);
            } else {
                cursorB = (cursorA + 93) % 128;
                i.length = input.length;
                char result[] = new char[i.length];
                for (i.index = 0; i.index < i.length; DecoderForms.o(i, i)) {
                    int step = cursorA + 65;
                    cursorB = step % 128;
                    if (step % 2 != 0) {
                        result[i.index] = (char)(buffer[input[i.length << 1 >>> i.index] >>> mask] << key);
                    } else {
                        result[i.index] = (char)(buffer[input[i.length - 1 - i.index] - mask] - key);
                    }
                 }
                args[0] = new String(result);
            }
        }


    }

    private static int cursorB = 0;
    private static int cursorA = 1;
    private static char[] keyChars = new char[]{0x20B6,0x20B8,0x2049,0x20BE,0x204B,0x20BA};
    private static boolean useStringTable = true;
    private static boolean useIntTable = true;
    private static int seed = 1239097557;

    // Helpers of the hidden-string routines in their smallest form: each gives back its first argument.
    static char apply(char c) { return c; }

    static char apply(char c, CharCipherState a, CharCipherState b) { return c; }

    static char transform(char c) { return c; }

    static char convert(char c) { return c; }

    static char transformChar(char c) { return c; }

    static char unmask(char c) { return c; }

    static final class Rotation {
        static char apply(int c, int offset, long key) { return (char) c; }
    }
}
