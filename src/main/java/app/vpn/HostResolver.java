/*
 * Resolves host names off the main thread on a cached thread pool and passes the results to a
 * shared AddressSelector, which picks an address for each port. resolve cancels any earlier
 * lookup, then starts an AsyncTask. The task runs lookupAddresses in the background. Its
 * onPostExecute updates the selector and calls the listener. lookupAddresses resolves either
 * through a Network from NetworkSource, retrying when that network changes, or through
 * InetAddress. Log calls go to AppLog.sink when it is set, and the decode helpers build their
 * tags.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.net.Network;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class HostResolver {

  /**
   * Supplies the Network used for lookups. hasNetwork decides whether the network-bound path is
   * taken. getNetwork is called again after each failure so that a changed network can be
   * detected.
   */
  interface NetworkSource {
    boolean hasNetwork();

    Network getNetwork();
  }

  /**
   * A cached pool whose idle threads, core ones included, expire after 30 seconds, as set in the
   * constructor, so an idle resolver keeps no threads alive.
   */
  private final ThreadPoolExecutor executor;
  private final NetworkSource networkSource;
  private final AddressSelector selector = new AddressSelector();
  /**
   * The one in-flight lookup. resolve and cancelPending replace or cancel it under the resolver's
   * lock, and deliver clears it once results arrive.
   */
  private AsyncTask<Void, Void, InetAddress[]> pendingLookup;

  /**
   * Key material for decodeGrid, set by initGrid from the static block before any decode can run.
   */
  private static char[] gridAlphabet;
  private static char gridSizeKey;

  static {
    initGrid();
  }

  /**
   * Receives the shared selector on every completed lookup. When hasAddresses is false, the
   * selector is passed unchanged, still holding the previous list and index.
   */
  interface ResolveListener {
    void onResolved(AddressSelector addressSelector, boolean hasAddresses);
  }

  /**
   * A cached pool starts threads on demand, so concurrent lookups are not queued behind one
   * another.
   */
  HostResolver(final NetworkSource networkSource) {
    this.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    this.networkSource = networkSource;
    this.executor.setKeepAliveTime(30L, TimeUnit.SECONDS);
    this.executor.allowCoreThreadTimeOut(true);
  }

  /**
   * Cancels the previous lookup before starting a new one, so only the latest request normally
   * reaches the listener. fetchAll selects the network-bound resolver, and allowKnown is forwarded
   * to AddressSelector.update.
   */
  @SuppressLint("StaticFieldLeak,WrongThread")
  void resolve(
      final String host,
      final boolean fetchAll,
      final boolean allowKnown,
      final ResolveListener listener) {
    synchronized (this) {
      cancelPending();

      pendingLookup =
          new AsyncTask<Void, Void, InetAddress[]>() {
            private static final char ROUND_KEY_A = '\ued41';
            private static final char ROUND_KEY_B = '\ub70b';
            private static final char ROUND_KEY_C = '\ub85b';
            private static final char ROUND_KEY_D = '\u7af5';

            @Override
            protected InetAddress[] doInBackground(final Void... unused) {
              return lookup();
            }

            @Override
            protected void onPostExecute(final InetAddress[] addresses) {
              deliver(addresses);
            }

            // Turns an UnknownHostException into null and logs it at priority 4. A cancelled task
            // stays silent.
            private InetAddress[] lookup() {
              try {
                return lookupAddresses(host, fetchAll);
              } catch (final UnknownHostException e) {
                if (!isCancelled()) {
                  final String message = new StringBuilder().append("Resolve failed").toString();
                  final Object[] tagOut = new Object[1];
                  decodeTag(new char[] {}, 7 - TextUtils.lastIndexOf("", '0', 0), tagOut);
                  final String tag = ((String) tagOut[0]).intern();
                  // The sink is read once into a local so that the null check and the call see the
                  // same value.
                  final AppLog.LogSink sink = AppLog.sink;
                  if (sink != null) {
                    sink.log(4, tag, message);
                  }
                }
                return null;
              }
            }

            // Clears pendingLookup before notifying. Only a non-null, non-empty result updates the
            // selector, so a failed lookup leaves its list and index as they were.
            private void deliver(final InetAddress[] addresses) {
              synchronized (this) {
                pendingLookup = null;
              }

              if (addresses != null && addresses.length > 0) {
                selector.update(host, addresses, allowKnown);
                listener.onResolved(selector, true);
              } else {
                listener.onResolved(selector, false);
              }
            }

            // Decodes an encoded string by running each char pair through 16 mixing rounds
            private void decodeTag(final char[] input, final int length, final Object[] out) {
              final PairCursor cursor = new PairCursor();
              final char[] result = new char[input.length];
              cursor.index = 0;
              final char[] pair = new char[2];
              // Reads input two characters at a time, so the input length must be even. The output
              // is cut to the requested length afterwards.
              while (cursor.index < input.length) {
                pair[0] = input[cursor.index];
                pair[1] = input[cursor.index + 1];
                // The round sum starts at 58224 and drops by 40503 after each of the 16 rounds.
                int sum = 58224;
                for (int round = 0; round < 16; round++) {
                  pair[1] =
                      ((PairCipher.Round) null)
                          .mix(
                              pair[1],
                              pair[0] + sum
                                  ^ (pair[0] << 4)
                                      + (char) (int) (ROUND_KEY_B ^ 0x92aded83ff4ca3beL),
                              pair[0] >>> 5,
                              ROUND_KEY_A);
                  pair[0] =
                      ((PairCipher.Round) null)
                          .mix(
                              pair[0],
                              pair[1] + sum
                                  ^ (pair[1] << 4)
                                      + (char) (int) (ROUND_KEY_C ^ 0x92aded83ff4ca3beL),
                              pair[1] >>> 5,
                              ROUND_KEY_D);
                  sum -= 40503;
                }
                result[cursor.index] = pair[0];
                result[cursor.index + 1] = pair[1];
                PairStepper.advance(cursor, cursor);
              }
              out[0] = new String(result, 0, length);
            }
          }.executeOnExecutor(executor);
    }
  }

  /**
   * cancel(false) lets a running background lookup finish. A cancelled AsyncTask does not run
   * onPostExecute, so deliver and the listener are skipped for it.
   */
  void cancelPending() {
    synchronized (this) {
      if (pendingLookup != null) {
        pendingLookup.cancel(false);
        pendingLookup = null;
      }
    }
  }

  /**
   * Uses two strategies. With fetchAll and an available network, it asks Network.getAllByName and
   * retries only while the network keeps changing. Otherwise it falls back to the system
   * InetAddress resolver. Both paths report failure as UnknownHostException.
   */
  private InetAddress[] lookupAddresses(final String host, final boolean fetchAll)
      throws UnknownHostException {
    if (fetchAll && networkSource.hasNetwork()) {
      Network network = networkSource.getNetwork();
      final long start = TimeUtil.now();
      while (network != null) {
        try {
          return network.getAllByName(host);
        } catch (final UnknownHostException e) {
          // The 20000 ms budget is measured from the first attempt. For example, a failure at 25 s
          // is rethrown even if the network has since changed.
          if (TimeUtil.elapsedSince(start) >= 20000L) {
            throw e;
          }
          final Network nextNetwork = networkSource.getNetwork();
          // only retry when the network has changed
          if (network.equals(nextNetwork)) {
            throw e;
          } else {
            network = nextNetwork;
          }
        }
      }
      // Reached when getNetwork returns null, either at the start or after a failed attempt.
      throw new UnknownHostException();
    } else {
      try {
        final Object[] tagOut = new Object[1];
        decodeGrid(
            8 - Gravity.getAbsoluteGravity(0, 0),
            (byte) (78 - (ViewConfiguration.getDoubleTapTimeout() >> 16)),
            new char[] {},
            tagOut);
        final String tag = ((String) tagOut[0]).intern();
        final AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
          sink.log(3, tag, "Using InetAddress resolver");
        }
        return InetAddress.getAllByName(host);
      } catch (final NullPointerException e) {
        throw new UnknownHostException();
      }
    }
  }

  // Decodes an encoded string pairwise through a square character grid
  private static void decodeGrid(
      final int length, final byte shift, final char[] input, final Object[] out) {
    // Each character of the stored alphabet is unmasked into a fresh table on every call, and
    // gridAlphabet itself is left untouched.
    final GridState state = new GridState();
    final char[] alphabet = gridAlphabet;
    char[] table;
    if (alphabet != null) {
      table = new char[alphabet.length];
      for (int k = 0; k < alphabet.length; k++) {
        table[k] = GridChars.unmask(alphabet[k]);
      }
    } else {
      table = alphabet;
    }
    final char size = GridChars.unmask(gridSizeKey);
    final char[] result = new char[length];
    int pairEnd;
    // For an odd length, the final unpaired character is only shifted and is excluded from the
    // pair loop.
    if (length % 2 != 0) {
      pairEnd = length - 1;
      result[pairEnd] = (char) (input[pairEnd] - shift);
    } else {
      pairEnd = length;
    }
    if (pairEnd > 1) {
      state.index = 0;
      while (state.index < pairEnd) {
        state.first = input[state.index];
        state.second = input[state.index + 1];
        // Equal characters in a pair are each shifted rather than looked up in the table.
        if (state.first == state.second) {
          result[state.index] = (char) (state.first - shift);
          result[state.index + 1] = (char) (state.second - shift);
        } else if (GridLocator.locate(
                state, state, size, state, state, size, state, state, size, state, state, size,
                state)
            == state.col1) {
          final int firstPos =
              GridShift.index(state, state, size, size, state, state, size, size, state, size,
                  state);
          final int secondPos = state.row2 * size + state.col1;
          result[state.index] = table[firstPos];
          result[state.index + 1] = table[secondPos];
        } else if (state.row1 == state.row2) {
          // Moves each column one step left with wraparound. With size 5, column 0 becomes 4 and
          // column 3 becomes 2.
          state.col2 = (state.col2 + size - 1) % size;
          state.col1 = (state.col1 + size - 1) % size;
          final int firstPos = state.row1 * size + state.col2;
          final int secondPos = state.row2 * size + state.col1;
          result[state.index] = table[firstPos];
          result[state.index + 1] = table[secondPos];
        } else {
          // Uses the row and column values the locate step left in state.
          final int firstPos = state.row1 * size + state.col1;
          final int secondPos = state.row2 * size + state.col2;
          result[state.index] = table[firstPos];
          result[state.index + 1] = table[secondPos];
        }
        state.index += 2;
      }
    }
    // The XOR applies to every output character, including pair results and the unpaired one.
    for (int k = 0; k < length; k++) {
      result[k] ^= 0x359a;
    }
    out[0] = new String(result);
  }

  /**
   * Called from the static initializer, so the grid values are set before the first decodeGrid.
   */
  static void initGrid() {
    gridSizeKey = '\ub3e8';
    gridAlphabet = new char[] {};
  }

  /**
   * Holds the latest address list for one host plus a current index. select rotates through the
   * list per port. The index and the port cache survive re-resolution of the same host but are
   * reset when the host changes.
   */
  static final class AddressSelector {
    /**
     * byteInput is checked first in decodeTag. While it is true, the byte path runs, and the char
     * and int arrays may be null, as callers pass.
     */
    private static boolean charInput = true;
    private static boolean byteInput = true;
    private static char[] tagAlphabet = {};
    private static int tagSeed = 1239097666;
    private List<InetAddress> addresses = new ArrayList<>();
    private Map<Integer, InetAddress> portCache = new ArrayMap<>();
    private String host;
    private int index = -1;

    /**
     * Keeps the previously selected address across re-resolution. Its new position becomes the
     * index. If it is gone and allowKnown is set, it is appended, but only when the new list has
     * an address of the same IP family.
     */
    private void update(
        final String host, final InetAddress[] newAddresses, final boolean allowKnown) {

      InetAddress prevAddress = null;
      if (!TextUtils.equals(host, this.host)) {
        index = -1;
        portCache.clear();
      } else {
        if (index >= 0 && index < addresses.size()) {
          prevAddress = addresses.get(index);
        }
      }
      this.host = host;
      addresses.clear();
      addresses.addAll(Arrays.asList(newAddresses));

      if (prevAddress != null) {
        index = addresses.indexOf(prevAddress);
        // If the previous address is absent and allowKnown is off, indexOf has already set the
        // index to -1.
        if (index >= 0 || !allowKnown) {
          return;
        }

        // Example: the previous address A with a new list [B] of the same family gives [B, A] with
        // index 1. If B were a different family, nothing is added and the index stays -1.
        for (final InetAddress address : addresses) {
          if ((address instanceof Inet4Address && prevAddress instanceof Inet4Address)
              || (address instanceof Inet6Address && prevAddress instanceof Inet6Address)) {
            if (addresses.add(prevAddress)) {
              index = addresses.size() - 1;
            }
            break;
          }
        }
      } else {
        // Reached for a new host or an invalid old index. The first address becomes current.
        index = addresses.isEmpty() ? -1 : 0;
      }
    }

    /**
     * Returns the current address, but moves one step forward if that address was the last one
     * handed out for this port. Returns null when no addresses are held.
     */
    InetAddress select(final String port, final boolean forceUpdate) {
      final Object[] tagOut = new Object[1];
      decodeTag(new byte[] {}, null, null, 127 - KeyEvent.keyCodeFromString(""), tagOut);
      final String tag = ((String) tagOut[0]).intern();
      final String message = String.format(Locale.US, "select(%s, %s)", port, forceUpdate);
      final AppLog.LogSink sink = AppLog.sink;
      if (sink != null) {
        sink.log(3, tag, message);
      }
      int ppp;
      try {
        ppp = Integer.parseInt(port);
      } catch (final NumberFormatException e) {
        final Object[] errorTagOut = new Object[1];
        decodeTag(
            new byte[] {}, null, null, (android.os.Process.myPid() >> 22) + 127, errorTagOut);
        final String errorTag = ((String) errorTagOut[0]).intern();
        final AppLog.LogSink errorSink = AppLog.sink;
        if (errorSink != null) {
          errorSink.log(6, errorTag, "Invalid port number");
        }
        // An unparsable port logs an error and falls back to key 0, so every invalid port shares
        // one cache entry.
        ppp = 0;
      }

      // Returns null without touching the index or the port cache.
      if (addresses.isEmpty()) {
        final float complexToFloat = TypedValue.complexToFloat(0);
        final int offset =
            127 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
        final Object[] emptyTagOut = new Object[1];
        decodeTag(new byte[] {}, null, null, offset, emptyTagOut);
        final String emptyTag = ((String) emptyTagOut[0]).intern();
        final AppLog.LogSink emptySink = AppLog.sink;
        if (emptySink != null) {
          emptySink.log(4, emptyTag, "No addresses resolved");
        }
        return null;
      }

      final int from;
      // With forceUpdate, from equals an already valid index, which blocks the advance below. With
      // index -1, from is also -1 and the advance can still happen.
      if (forceUpdate) {
        from = index;
      } else {
        from = -1;
      }

      // The index is -1 after a host change or when update could not place the previous address.
      if (index < 0) {
        index = 0; // initialize to first entry
      }

      InetAddress addr = addresses.get(index);

      // Example: with list [A, B], index 0, and port 443 cached as A, a non-forced select advances
      // to index 1 and returns B. The next call returns A again.
      if (index != from && addr.equals(portCache.get(ppp))) {
        // increment index to try selecting another entry
        index = (index + 1) % addresses.size();
        addr = addresses.get(index);
      }

      // Records the chosen address per port, so repeated non-forced calls for the same port
      // alternate through the list.
      portCache.put(ppp, addr);
      return addr;
    }

    // Decodes an encoded string by reverse lookup into an alphabet table
    private static void decodeTag(
        final byte[] bytes, final char[] chars, final int[] codes, final int offset,
        final Object[] out) {
      // Each output character is alphabet[source[len-1-i] plus or minus offset] minus a key
      // derived from tagSeed. The source is read in reverse order.
      final ByteCursor cursor = new ByteCursor();
      char[] alphabet = tagAlphabet;
      if (alphabet != null) {
        final char[] unmasked = new char[alphabet.length];
        for (int k = 0; k < alphabet.length; k++) {
          unmasked[k] = TagChars.unmask(alphabet[k]);
        }
        alphabet = unmasked;
      }
      final int key = KeyOffset.derive(tagSeed);
      if (byteInput) {
        cursor.length = bytes.length;
        final char[] result = new char[cursor.length];
        cursor.index = 0;
        while (cursor.index < cursor.length) {
          // The byte path adds offset to the source value, while both other paths subtract it.
          result[cursor.index] =
              (char) (alphabet[bytes[cursor.length - 1 - cursor.index] + offset] - key);
          DecoderForms.o(cursor, cursor);
        }
        out[0] = new String(result);
        return;
      }
      if (!charInput) {
        cursor.length = codes.length;
        final char[] result = new char[cursor.length];
        cursor.index = 0;
        while (cursor.index < cursor.length) {
          result[cursor.index] =
              (char) (alphabet[codes[cursor.length - 1 - cursor.index] - offset] - key);
          cursor.index++;
        }
        out[0] = new String(result);
        return;
      }
      cursor.length = chars.length;
      final char[] result = new char[cursor.length];
      cursor.index = 0;
      while (cursor.index < cursor.length) {
        result[cursor.index] =
            (char) (alphabet[chars[cursor.length - 1 - cursor.index] - offset] - key);
        DecoderForms.o(cursor, cursor);
      }
      out[0] = new String(result);
    }
  }
}
