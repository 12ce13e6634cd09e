/*
 * Wraps a VolleyError and reduces it to a numeric status, the raw response body and a short
 * readable message. When the constructor gets a RequestTag as context, it writes into the tag a
 * message built from getErrorMessage, the cause's class name and, if there is no response, the
 * cause's message unless AppController's monitor filters it. getStatusCode returns the HTTP status
 * when a response exists, otherwise a code from 1 to 6 chosen by error type, or 99 for any other
 * error, which also logs the cause's stack trace.
 */
package app.vpn;

import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;


import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Describes a failed request: status code, response data and a readable message.
 */
public final class ErrorDescriptor implements ConnectionCallback {
  private final VolleyError error;

  ErrorDescriptor(Object context, VolleyError error) {
    this.error = error;

    if (context instanceof RequestTag) {
      String message = getErrorMessage();

      // Example: a NoConnectionError caused by UnknownHostException gives "Unable to resolve host
      // : UnknownHostException", because getErrorMessage tests the cause before the error type.
      if (error.getCause() != null) {
        message += " : " + error.getCause().getClass().getSimpleName();
      }

      if (error.networkResponse == null) {
        String cause1;

        if (error.getCause() != null) {
          int value = stateIndex + 17;
          flagCounter = value % 128;
          cause1 = error.getCause().getMessage();
        }
        else {
          cause1 = error.getMessage();
        }

        if (cause1 != null) {
          int value = flagCounter + 69;
          stateIndex = value % 128;
          // Cause text that the monitor flags is left out, and the message keeps only the type
          // information.
          if (!AppController.getMonitor().isFiltered(cause1)) {
            message += " : " + cause1;
          }
        }
      }

      ((RequestTag) context).message = message;
    }

    // 99: error of no known kind, its stack trace gets logged
    if (getStatusCode() == 99) {
      char[] key = {};
      char[] encoded = {};
      char[] seed = {};
      int offset = View.MeasureSpec.getSize(0);
      char mask = (char) ExpandableListView.getPackedPositionGroup(0L);
      Object[] decoded = new Object[1];
      decodeString(key, encoded, seed, offset, mask, decoded);
      String tag = ((String) decoded[0]).intern();
      String stackTrace = Log.getStackTraceString(error.getCause());
      AppLog.LogSink sink = AppLog.sink;
      if (sink != null) {
        sink.log(5, tag, stackTrace);
      }
    }
  }

  /**
   * The bare VolleyError has no response and none of the tested subtypes, so getStatusCode gives
   * 99 and getErrorMessage gives "Unknown error".
   */
  public ErrorDescriptor() {
    this.error = new VolleyError("");
  }

  /**
   * Returns false unconditionally.
   */
  @Override
  public final boolean isReadyState() {
    int value = flagCounter + 25;
    stateIndex = value % 128;
    return false;
  }

  /**
   * Order matters: Volley's NoConnectionError extends NetworkError, so it is tested first; if it
   * were tested later, it would be reported as 4 instead of 1.
   */
  public final int getStatusCode() {
    int value = flagCounter + 1;
    stateIndex = value % 128;

    NetworkResponse response = error.networkResponse;

    if (response == null) {
      if (error instanceof NoConnectionError) {
        return 1;
      }
      else if (error instanceof TimeoutError) {
        value = flagCounter + 79;
        stateIndex = value % 128;
        if (value % 2 == 0) {
          int trap = 66 / 0;
          return 2;
        }
        return 2;
      }
      else if (error instanceof AuthFailureError) {
        value = stateIndex + 109;
        flagCounter = value % 128;
        return 3;
      }
      else if (error instanceof NetworkError) {
        value = flagCounter + 57;
        stateIndex = value % 128;
        return 4;
      }
      else if (error instanceof ParseError) {
        return 5;
      }
      else if (error instanceof ServerError) {
        value = stateIndex + 85;
        flagCounter = value % 128;
        return 6;
      }
      else {
        return 99;
      }
    }
    else {
      return response.statusCode;
    }
  }

  /**
   * Returns the server's body bytes, or null when the failure produced no response, for example a
   * timeout.
   */
  public final byte[] getData() {
    NetworkResponse response = error.networkResponse;

    if (response != null) {
      byte[] data = response.data;
      int value = flagCounter + 93;
      stateIndex = value % 128;
      return data;
    }

    int value = stateIndex + 47;
    flagCounter = value % 128;
    return null;
  }

  /**
   * A response, if present, takes priority, so a 404 gives "Server error: 404" whatever the error
   * type. The remaining checks follow the same subclass-before-superclass order as getStatusCode.
   */
  public final String getErrorMessage() {
    Throwable cause = error.getCause();
    NetworkResponse response = error.networkResponse;

    if (response != null) {
      int value = stateIndex + 89;
      flagCounter = value % 128;
      if (value % 2 != 0) {
        Object[] args = new Object[0];
        args[1] = response.statusCode;
        return String.format(Locale.US, "Server error: %d", args);
      }
      // Locale.US keeps the status digits ASCII in every device locale.
      return String.format(Locale.US, "Server error: %d", response.statusCode);
    }
    else if (cause instanceof UnknownHostException) {
      int value = stateIndex + 67;
      flagCounter = value % 128;
      value = stateIndex + 13;
      flagCounter = value % 128;
      return "Unable to resolve host";
    }
    else if (error instanceof AuthFailureError) {
      return "AuthFailureError";
    }
    else if (error instanceof NoConnectionError) {
      int value = stateIndex + 117;
      flagCounter = value % 128;
      if (value % 2 != 0) {
        int length = ((Object[]) null).length;
        return "NoConnectionError";
      }
      return "NoConnectionError";
    }
    else if (error instanceof NetworkError) {
      return "NetworkError";
    }
    else if (error instanceof ParseError) {
      int value = flagCounter + 21;
      stateIndex = value % 128;
      return "ParseError";
    }
    else if (error instanceof ServerError) {
      int value = flagCounter + 123;
      stateIndex = value % 128;
      return "ServerError";
    }
    else if (error instanceof TimeoutError) {
      return "TimeoutError";
    }

    return "Unknown error";
  }

  private static long keyLong;
  private static char keyChar;
  private static int keyInt;
  private static int stateIndex;
  private static int flagCounter;
  private static int sequenceA;
  private static int sequenceB = 1;

  static {
    stateIndex = 1;

    initKeys();
    TextUtils.lastIndexOf("", '0', 0);
    KeyEvent.normalizeMetaState(0);

    int value = flagCounter + 55;
    stateIndex = value % 128;
  }

  static void initKeys() {
    keyLong = -786629797935564832L;
    keyChar = '\u1d6b';
    keyInt = -732940320;
  }

  // decodes an obfuscated string into result[0]
  private static void decodeString(char[] key, char[] encoded, char[] seed, int offset, char mask, Object[] result) {
    // Empty input returns an empty string before the seed and key copies are indexed, so empty
    // arrays such as those passed by the constructor cause no index error.
    if (encoded.length == 0) { result[0] = ""; return; }
    CipherState state = new CipherState();
    int seedLength = seed.length;
    char[] seedCopy = new char[seedLength];
    int keyLength = key.length;
    char[] keyCopy = new char[keyLength];
    System.arraycopy(seed, 0, seedCopy, 0, seedLength);
    System.arraycopy(key, 0, keyCopy, 0, keyLength);
    seedCopy[0] ^= mask;
    keyCopy[2] += (char) offset;
    int length = encoded.length;
    char[] output = new char[length];
    state.position = 0;

    // For each position, CipherIndex and CipherRound choose two slots. CipherMixer and
    // DecoderForms update the key and seed there, and the output character is the encoded one
    // XORed with the new seed value and the fixed static keys.
    while (state.position < length) {
      int index1 = CipherIndex.current(state);
      int index2 = CipherRound.Step.next(state);

      com.telteno.fs3d.CipherMixer.mix(state, seedCopy[state.position % 4] * 32718, keyCopy[index1]);
      keyCopy[index2] = DecoderForms.T(seedCopy[index2] * 32718, keyCopy[index1]);
      seedCopy[index2] = state.result;

      int position = state.position;
      char encodedChar = encoded[state.position];
      output[position] = (char) (int) (seedCopy[index2] ^ encodedChar ^ (keyLong ^ 0xf515545dd45037e0L)
          ^ (int) (keyInt ^ 0xf515545dd45037e0L) ^ (char) (int) (keyChar ^ 0xf515545dd45037e0L));
      state.position++;

      int value = sequenceA + 85;
      sequenceB = value % 128;
    }

    String decoded = new String(output);
    int value = sequenceA + 125;
    sequenceB = value % 128;

    if (value % 2 != 0) {
      result[0] = decoded;
      return;
    }

    int trap = 35 / 0;
    result[0] = decoded;
  }

}
