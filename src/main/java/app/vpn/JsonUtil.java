/*
 * Provides a recursive JSON merge, a SHA-256 hex digest of two concatenated strings, and a private
 * routine that turns char arrays into the log tags used when hashing fails. The static initializer
 * fills the four key chars that decryptString reads. Those fields have no initializers, so the
 * values set in the static block stay in place.
 */
package app.vpn;

import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;
import android.view.ViewConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtil {
  static { initKeys(); }
  private static char keyE;
  private static char keyA;
  private static char keyD;
  private static char keyB;

  /**
   * Returns whether dst changed. Keys missing from dst are always added. When both sides hold a
   * key and the src value is a JSONObject, the merge recurses into dst's value. Otherwise the
   * value is replaced only when overwrite is true. Example: src {a:1,b:{c:2}} into dst {a:0,b:{}}
   * with overwrite false keeps a as 0, adds c under b, and returns true.
   */
  public static boolean mergeJson(JSONObject src, JSONObject dst, boolean overwrite) {
    try {
      boolean merged = false;
      Iterator<String> keys = src.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        Object val = src.get(key);
        if (dst.has(key)) {
          if (val instanceof JSONObject) {
            // getJSONObject throws JSONException if dst holds a non-object under this key; the
            // catch below rethrows it unchecked.
            boolean sub = mergeJson((JSONObject) val, dst.getJSONObject(key), overwrite);
            if (sub) merged = true;
          } else if (overwrite) {
            dst.put(key, val);
            merged = true;
          }
        } else {
          dst.put(key, val);
          merged = true;
        }
      }
      return merged;
    } catch (JSONException e) {
      // sneakyThrow never returns; writing throw here only satisfies the compiler's return check.
      throw sneakyThrow(e);
    }
  }

  /**
   * Returns 64 lowercase hex chars of SHA-256 over prefLine followed by token; getBytes uses the
   * platform default charset.
   */
  public static String hashConcat(String prefLine, String token) {
    String input = prefLine + token;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(input.getBytes());
      byte[] raw = digest.digest();
      StringBuilder hex = new StringBuilder();
      // Masking with 0xff stops sign extension, so every byte gives exactly two digits, for
      // example -1 gives ff.
      for (byte b : raw) hex.append(String.format(Locale.US, "%02x", b & 0xff));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // When the digest is unavailable, logs the exception text and then its stack trace under
      // decoded tags, and returns an empty string instead of throwing.
      char[] encrypted = new char[]{'\uf16e', '\u9c1a', '\ua71b', '\ue419', '\uca41', '\ub6cd', '\u0d16', '\u6fc0',
          '\ud296', '\ubc29', '\u7e79', '\u9a6f', '\u200a', '\uc455'};
      Object[] out = new Object[1];
      decryptString(encrypted, 13 - (ViewConfiguration.getScrollDefaultDelay() >> 16), out);
      String tag = ((String) out[0]).intern();
      Logger3.logError(tag, e.toString());
      encrypted = new char[]{'\uf16e', '\u9c1a', '\ua71b', '\ue419', '\uca41', '\ub6cd', '\u0d16', '\u6fc0',
          '\ud296', '\ubc29', '\u7e79', '\u9a6f', '\u200a', '\uc455'};
      double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
      out = new Object[1];
      decryptString(encrypted, 13 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1), out);
      Logger3.logError(((String) out[0]).intern(), Log.getStackTraceString(e));
      return "";
    }
  }

  // Decrypts char pairs with a 16-round block cipher and keeps the first "length" chars
  private static void decryptString(char[] encrypted, int length, Object[] out) {
    // Chars are handled two at a time, so encrypted.length must be even or the read at index+1
    // overruns.
    char[] result = new char[encrypted.length];
    CharState state = new CharState();
    state.index = 0;
    char[] pair = new char[2];

    while (state.index < encrypted.length) {
      pair[0] = encrypted[state.index];
      pair[1] = encrypted[state.index + 1];
      int ku = 58224;

      // Sixteen rounds alternately update each half from the other; ku falls by 40503 each round,
      // with int wraparound.
      for (int i = 0; i < 16; ++i) {
        pair[1] = CharMixer.mix(pair[1], pair[0] + ku ^ (pair[0] << 4) + (char) (int) (keyA ^ 0x92aded83ff4ca3beL), pair[0] >>> 5, keyB);
        pair[0] = CharMixer.mix(pair[0], pair[1] + ku ^ (pair[1] << 4) + (char) (int) (keyD ^ 0x92aded83ff4ca3beL), pair[1] >>> 5, keyE);
        ku -= 40503;
      }

      result[state.index] = pair[0];
      result[state.index + 1] = pair[1];
      // The loop only ends because Shuffler.step moves state.index forward.
      Shuffler.step(state, state);
    }

    // length must not exceed encrypted.length or the String constructor throws.
    out[0] = new String(result, 0, length);
  }

  private static void initKeys() {
    keyE = '\uf417';
    keyA = '\u93e1';
    keyD = '\u144d';
    keyB = '\u707c';
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
