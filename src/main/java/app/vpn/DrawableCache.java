/*
 * Resolves a drawable by name from three sources in order: a small in-memory bitmap cache filled
 * from the app core's loadBitmap, then a drawable resource found by prefix plus the lowercased
 * name, then a fallback resource. Every read or write of the cache holds one lock object, so
 * evictions and trims from other threads cannot interleave with a lookup-and-insert.
 * setResourcePrefix must run before the resource and fallback steps can do anything. Until then
 * hasPrefix is false and fallbackResId is 0, so getDrawable returns only a cached or core-loaded
 * bitmap, or null. A failed fallback load is passed to the optional AppLog sink instead of being
 * thrown.
 */
package app.vpn;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.LruCache;

import com.telteno.fs3d.ByteMixer;

import java.util.Locale;

public final class DrawableCache {
    /**
     * Keys are the names exactly as callers pass them, not the uppercased form sent to the core.
     */
    private static final LruCache<String, Bitmap> bitmapCache;
    /**
     * Guard for every access to bitmapCache; the cache itself is never touched outside a block on
     * this object.
     */
    private static final Object cacheLock;
    private static char keyChar;
    private static int keyInt;
    private static long keyLong;
    private static int cacheIndexB;
    private static int cacheIndexA = 1;
    private static int stateHigh;
    private static int stateLow;
    private static int fallbackResId;
    private static boolean hasPrefix;
    private static String resourcePrefix;

    static {
        stateHigh = 1;
        DrawableCache.initKeys();
        CdmaCellLocation.convertQuartSecToDecDegrees(0);
        KeyEvent.getModifierMetaStateMask();
        // Capacity is six entries, because LruCache's default sizeOf counts each entry as one;
        // trimCache sizes use the same unit.
        bitmapCache = new LruCache<String, Bitmap>(6);
        cacheLock = new Object();
        int b = stateLow + 95;
        stateHigh = b % 128;
        if (b % 2 == 0) {
            int trap = 35 / 0;
        }
    }

    static void initKeys() {
        keyLong = -786629797935564832L;
        keyChar = '\u2ce5';
        keyInt = -732940320;
    }

    /**
     * Remove a specific bitmap image from the cache.
     */
    public static void evictBitmap(String bitmapName) {
        synchronized (cacheLock) {
            // Removing a name that is not cached does nothing.
            bitmapCache.remove(bitmapName);
        }
    }

    /**
     * trimToSize evicts the least recently used entries until at most maxSize remain; for example,
     * trimCache(2) on six entries drops the four oldest, and 0 empties the cache.
     */
    public static void trimCache(int maxSize) {
        synchronized (cacheLock) {
            bitmapCache.trimToSize(maxSize);
        }
    }

    /**
     * Calling this again replaces the prefix; the fallback always becomes the missing-picture
     * drawable once any prefix is set.
     */
    public static void setResourcePrefix(String drawablePrefix) {
        stateHigh = (stateLow + 95) % 128;
        resourcePrefix = drawablePrefix;
        hasPrefix = true;
        fallbackResId = R.drawable.fs3d_pic_missing;
        stateLow = (stateHigh + 31) % 128;
    }

    /**
     * Returns null only when the cache, the prefixed resource and the fallback all fail, or when
     * no prefix was set and the core has no bitmap.
     */
    public static Drawable getDrawable(Context context, String drawableName) {
        Drawable loadedDrawable = getCachedDrawable(context, drawableName);
        // The resource lookup runs only on a cache miss, so a core bitmap always takes priority
        // over a packaged resource with the same name.
        if (loadedDrawable == null && hasPrefix) {
            loadedDrawable = loadDrawableByName(context, drawableName);
        }

        if (loadedDrawable == null) {
            int fallback = fallbackResId;
            // A zero id means setResourcePrefix has not run, so no fallback is attempted.
            if (fallback != 0) {
                stateLow = (stateHigh + 7) % 128;
                try {
                    loadedDrawable = AppCompatResources.getDrawable(context, fallback);
                } catch (Resources.NotFoundException ex) {
                    char[] protectedNames = {};
                    char[] encryptedNameChars = {};
                    char[] mask = {};
                    int offset = KeyEvent.getMaxKeyCode() >> 16;
                    char xorKey = (char) View.resolveSizeAndState(0, 0, 0);
                    int seed = 293656259 + offset;
                    Object[] decodedName = new Object[1];
                    decryptName(protectedNames, encryptedNameChars, mask, seed, xorKey, decodedName);
                    String fallbackLabel = ((String) decodedName[0]).intern();
                    String msg = Log.getStackTraceString(ex);
                    AppLog.LogSink logSink = AppLog.sink;
                    // With no sink installed, the failure is dropped silently.
                    if (logSink != null) {
                        logSink.log(5, fallbackLabel, msg);
                    }
                }
            }
        }

        int b = stateLow + 83;
        stateHigh = b % 128;
        if (b % 2 == 0) {
            ((Object) null).hashCode();
        }
        return loadedDrawable;
    }

    /**
     * Runs wholly under cacheLock. A null bitmap from the core is not cached, so the next call for
     * that name asks the core again. Each call wraps the shared Bitmap in a new BitmapDrawable.
     */
    private static Drawable getCachedDrawable(Context context, String drawableName) {
        BitmapDrawable drawable;
        synchronized (cacheLock) {
            Bitmap bitmap = DrawableCache.bitmapCache.get(drawableName);
            if (bitmap == null) {
                Events vpnController = AppContext.appCore;
                if (vpnController == null) {
                    // Thrown before any lookup if the app core has not been set, even for names
                    // that would otherwise resolve from resources.
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                // Locale.US makes the uppercasing independent of the device language; for example,
                // "flag_de" is requested as "FLAG_DE" but cached as "flag_de".
                Bitmap loadedBitmap = vpnController.loadBitmap(drawableName.toUpperCase(Locale.US));
                if (loadedBitmap == null) {
                    return null;
                }
                DrawableCache.bitmapCache.put(drawableName, loadedBitmap);
                return new BitmapDrawable(context.getResources(), loadedBitmap);
            }
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }
        return drawable;
    }

    private static Drawable loadDrawableByName(Context context, String drawableName) {
        int animationId;
        try {
            // For example, prefix "flag_" and name "DE" give the resource name "flag_de".
            String animationResourceName = resourcePrefix + drawableName.toLowerCase(Locale.US);
            animationId = context.getResources().getIdentifier(animationResourceName, "drawable",
                    context.getPackageName());
        } catch (Exception exception) {
            // Any exception from getResources or getIdentifier reaches the caller unchanged.
            throw exception;
        }
        // getIdentifier returns 0 when no drawable with that name exists in the package.
        if (!(animationId != 0)) {
            return null;
        }
        stateLow = (stateHigh + 25) % 128;
        Drawable animationDrawable = AppCompatResources.getDrawable(context, animationId);
        int b = stateHigh + 25;
        stateLow = b % 128;
        if (b % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return animationDrawable;
    }

    private static void decryptName(char[] obfuscatedNames, char[] encryptedNames, char[] keyArray,
                                  int keySalt, char xorWith, Object[] outString) {
        CipherState3 cipherState3 = new CipherState3();
        char[] currentKeys = new char[keyArray.length];
        char[] currentObfuscatedNames = new char[obfuscatedNames.length];
        System.arraycopy(keyArray, 0, currentKeys, 0, keyArray.length);
        System.arraycopy(obfuscatedNames, 0, currentObfuscatedNames, 0, obfuscatedNames.length);
        currentKeys[0] = (char) (currentKeys[0] ^ xorWith);
        currentObfuscatedNames[2] = (char) (currentObfuscatedNames[2] + (char) keySalt);
        char[] namesDecoded = new char[encryptedNames.length];

        char[] decrypted = namesDecoded;
        cipherState3.index = 0;
        char[] stateChars = currentObfuscatedNames;
        char[] keysChars = currentKeys;
        // For each output position, derives two indexes from the cipher state, mixes the state,
        // stores the new value in the key slot, then XORs that key with the encrypted char and the
        // three static key fields.
        while (cipherState3.index < decrypted.length) {
            int indexA = IndexCalculator.calculateIndex(cipherState3);
            int indexB = KeyIndexer.instance.resolveKey(cipherState3);
            ByteMixer.mix(cipherState3, keysChars[cipherState3.index % 4] * 32718, stateChars[indexA]);
            stateChars[indexB] = DecoderForms.T(
                    keysChars[indexB] * 32718, stateChars[indexA]);
            keysChars[indexB] = cipherState3.value;
            decrypted[cipherState3.index] =
                    (char) (int) (keysChars[indexB] ^ encryptedNames[cipherState3.index]
                            ^ (keyLong ^ 0xf515545dd45037e0L)
                            ^ (int) (keyInt ^ 0xf515545dd45037e0L)
                            ^ (char) (int) (keyChar ^ 0xf515545dd45037e0L));

            cipherState3.index++;
            cacheIndexB = (cacheIndexA + 1) % 128;
        }

        String name = new String(namesDecoded);
        int b = cacheIndexA + 61;
        cacheIndexB = b % 128;
        if (b % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        outString[0] = name;
    }
}
