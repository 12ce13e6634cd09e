/*
 * Wraps a Volley image request whose success and error listener are both this object, so results
 * flow from the inner CacheAwareImageRequest back into onResponse or onErrorResponse and then to
 * the subclass hooks onBitmap or onError, each with the request URL. The inner request accepts
 * only status 200 or 304. For a fresh body it requires a PNG content type and a matching
 * Content-Length, and it gives cache entries a seven-day lifetime when the server sets none.
 * getCachedEntry and isCacheExpired read the Volley cache directly by URL, so callers can use a
 * stored bitmap without a network round trip.
 */
package app.vpn;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;

/**
 * Loads a bitmap and checks for a cached copy of it.
 */
public abstract class BitmapRequest extends RequestBuilder {

  /**
   * The inherited target field holds the request, which passes this as both listener and error
   * listener; maxWidth and maxHeight go to ImageRequest, which scales the decoded bitmap to fit
   * within them.
   */
  public BitmapRequest(String url, int maxWidth, int maxHeight) {
    target = new CacheAwareImageRequest(url, this, maxWidth, maxHeight, this);
  }

  /**
   * Volley calls this with the decoded bitmap, which is cast from Object; a non-Bitmap value would
   * throw ClassCastException before the subclass sees it.
   */
  @Override
  public final void onResponse(Object response) {
    int value = sequenceA + 41;
    sequenceB = value % 128;

    if (value % 2 == 0) {
      deliverBitmap((Bitmap) response);
      int trap = 92 / 0;
      return;
    }

    deliverBitmap((Bitmap) response);
  }

  /**
   * The request's tag goes into the ErrorDescriptor; when that tag is a RequestTag, the
   * descriptor's constructor stores a readable message on it before onError runs.
   */
  @Override
  public final void onErrorResponse(VolleyError error) {
    onError(new ErrorDescriptor(target.getTag(), error), target.getUrl());
    int value = sequenceA + 3;
    sequenceB = value % 128;

    if (value % 2 == 0) {
      ((Object) null).hashCode();
    }
  }

  /**
   * Delegates to getCachedResult, which runs the cached bytes through the same checks as a network
   * reply; the result is null when the URL has no entry or those checks fail.
   */
  public final CachedBitmap getCachedEntry(Cache cache) {
    int value = sequenceA + 11;
    sequenceB = value % 128;

    CachedBitmap cached = ((CacheAwareImageRequest) target).getCachedResult(cache, true);

    value = sequenceB + 119;
    sequenceA = value % 128;

    return cached;
  }

  /**
   * Expired means there is no cache entry, or the hard or soft expiry time has already passed (see
   * CacheAwareImageRequest.isExpired).
   */
  public final boolean isCacheExpired(Cache cache) {
    int value = sequenceB + 115;
    sequenceA = value % 128;

    boolean expired;

    if (value % 2 != 0) {
      expired = ((CacheAwareImageRequest) target).isExpired(cache);
      ((Object) null).hashCode();
    }
    else {
      expired = ((CacheAwareImageRequest) target).isExpired(cache);
    }

    return expired;
  }

  private static char keyA;
  private static char keyB;
  private static char keyD;
  private static char keyE;

  private static int sequenceA;
  private static int sequenceB = 1;

  static {
    initChars();
    TextUtils.getOffsetBefore("", 0);
    int value = sequenceB + 89;
    sequenceA = value % 128;
  }

  static void initChars() {
    keyA = '\ub201';
    keyD = '\ufda0';
    keyE = '\u45bd';
    keyB = '\u88de';
  }

  /**
   * Receives the bitmap together with the request URL, so one subclass can tell apart several
   * images it loads.
   */
  protected abstract void onBitmap(Bitmap bitmap, String url);

  /**
   * Receives the wrapped failure and the URL of the request that failed.
   */
  protected abstract void onError(ErrorDescriptor error, String url);

  private void deliverBitmap(Bitmap bitmap) {
    int value = sequenceA + 65;
    sequenceB = value % 128;

    onBitmap(bitmap, target.getUrl());

    value = sequenceB + 9;
    sequenceA = value % 128;
  }

  /**
   * ImageRequest subclass that adds response validation, a low priority and direct cache lookups
   * by URL to Volley's bitmap decoding.
   */
  static final class CacheAwareImageRequest extends ImageRequest {
    private static int decodeSequenceA;
    private static int decodeSequenceB = 1;
    private static short[] shortTable;
    private static int sequenceA;
    private static int sequenceB = 1;
    private static byte[] byteTable = {};
    private static int keyS = -1305956726;
    private static int keyR = -378734248;
    private static int keyQ = 1401104340;

    public CacheAwareImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
        Response.ErrorListener errorListener) {
      super(url, listener, maxWidth, maxHeight, null, errorListener);
    }

    /**
     * LOW makes Volley's queue dispatch these image fetches after requests of normal or higher
     * priority.
     */
    @Override
    public final Request.Priority getPriority() {
      int value = sequenceB + 91;
      sequenceA = value % 128;

      Request.Priority priority;

      if (value % 2 == 0) {
        priority = Request.Priority.LOW;
      }
      else {
        priority = Request.Priority.LOW;
        int length = ((Object[]) null).length;
      }

      return priority;
    }

    @Override
    public final Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
      int statusCode = response.statusCode;

      // Any other status, for example 404 or 500, falls through to the ServerError at the end.
      if (statusCode == 200 || statusCode == 304) {
        // A 304 reply has notModified set and skips the content-type and length checks, because
        // its body comes from the cache and not from the server.
        if (!response.notModified) {
          // The comparison ignores case, so "IMAGE/PNG" passes; a missing Content-Type header
          // gives null and is rejected as a ParseError.
          if (!"image/png".equalsIgnoreCase(response.headers.get("Content-Type"))) {
            int start = ExpandableListView.getPackedPositionType(0L) + 508851997;
            int offset = View.MeasureSpec.getSize(0) - 1531205536;
            int lengthKey = (android.os.Process.getThreadPriority(0) + 20 >> 6) - 115;
            byte mask = (byte) (19 - View.getDefaultSize(0, 0));
            short shift = (short) (android.os.Process.myTid() >> 22);

            Object[] decoded = new Object[1];
            // The log tag is produced by decodeString from these computed arguments.
            decodeString(start, offset, lengthKey, mask, shift, decoded);
            String tag = ((String) decoded[0]).intern();
            AppLog.LogSink sink = AppLog.sink;

            if (sink != null) {
              int value = sequenceA + 115;
              sequenceB = value % 128;
              sink.log(value % 2 == 0 ? 4 : 5, tag, "Wrong mime type");
            }

            return Response.error(new ParseError(response));
          }

          byte[] data = response.data;
          String contentLength = response.headers.get("Content-Length");

          // The header must be present and must equal the body size: a header of "1024" with 1000
          // bytes received is rejected. A non-numeric header makes Integer.parseInt throw
          // NumberFormatException out of this method.
          if (contentLength == null || Integer.parseInt(contentLength) != data.length) {
            String message = "Content length does not match, header: " + response.headers.get("Content-Length")
                + " data: " + data.length;

            int start = View.MeasureSpec.getSize(0) + 508851997;
            int offset = (ViewConfiguration.getTouchSlop() >> 8) - 1531205536;
            long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
            int lengthKey = -115 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1);
            byte mask = (byte) (19 - TextUtils.getCapsMode("", 0, 0));
            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
            short shift = (short) (1 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1));

            Object[] decoded = new Object[1];
            decodeString(start, offset, lengthKey, mask, shift, decoded);
            String tag = ((String) decoded[0]).intern();
            AppLog.LogSink sink = AppLog.sink;

            if (sink != null) {
              int value = sequenceB + 107;
              sequenceA = value % 128;

              if (value % 2 != 0) {
                sink.log(2, tag, message);
              }
              else {
                sink.log(5, tag, message);
              }
            }

            return Response.error(new ParseError(response));
          }
        }

        // if no data assume cached
        if (response.data == null) {
          Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
          return Response.success(null, cacheEntry);
        }

        // long caching when no expiry present
        Response<Bitmap> parsed = super.parseNetworkResponse(response);

        if (parsed != null && parsed.cacheEntry != null) {
          int value = sequenceB + 57;
          sequenceA = value % 128;

          Cache.Entry cacheEntry = parsed.cacheEntry;
          // A ttl of 0 means the headers gave no expiry; 604800000 ms is 7 × 24 × 3600 × 1000,
          // which is seven days, applied as an offset from the current time.
          if (cacheEntry.ttl == 0L) {
            value = sequenceA + 75;
            sequenceB = value % 128;
            cacheEntry.ttl = value % 2 == 0 ? System.currentTimeMillis() - 604800000L
                : System.currentTimeMillis() + 604800000L;
          }

          cacheEntry = parsed.cacheEntry;
          if (cacheEntry.softTtl == 0L) {
            // With no soft expiry, the refresh time is set equal to the hard expiry, so the entry
            // never counts as stale before it expires.
            cacheEntry.softTtl = cacheEntry.ttl;
          }
        }

        int value = sequenceB + 37;
        sequenceA = value % 128;

        return parsed;
      }

      return Response.error(new ServerError(response));
    }

    /**
     * Volley's two-argument NetworkResponse constructor builds a 200 reply that is not marked
     * notModified. This puts the cached bytes through the mime-type and length checks again, and
     * an entry that fails them yields null rather than a bitmap.
     */
    public final CachedBitmap getCachedResult(Cache cache, boolean dummy) {
      Cache.Entry entry = cache.get(getUrl());

      if (entry != null) {
        Response<Bitmap> parsed = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
        VolleyError error = parsed.error;
        boolean valid = false;

        if (error == null) {
          int value = sequenceA + 97;
          sequenceB = value % 128;
          if (value % 2 != 0) {
            valid = true;
          }
        }
        else {
          int value = sequenceA + 81;
          sequenceB = value % 128;
        }

        if (valid) {
          return new CachedBitmap(parsed.result, entry.ttl, entry.softTtl);
        }
      }

      int value = sequenceB + 7;
      sequenceA = value % 128;

      return null;
    }

    /**
     * Both expiry times must still lie in the future for a false result. For example, a ttl one
     * hour ahead with a softTtl one millisecond past gives true.
     */
    public final boolean isExpired(Cache cache) {
      int value = sequenceA + 33;
      sequenceB = value % 128;

      Cache.Entry entry;

      if (value % 2 == 0) {
        entry = cache.get(getUrl());
        int trap = 53 / 0;
      }
      else {
        entry = cache.get(getUrl());
      }

      if (entry == null) {
        return true;
      }

      long now = System.currentTimeMillis();

      if (entry.ttl >= now && entry.softTtl >= System.currentTimeMillis()) {
        value = sequenceA + 77;
        sequenceB = value % 128;

        return false;
      }

      return true;
    }

    // decodes an obfuscated string into result[0]
    private static void decodeString(int start, int offset, int lengthKey, byte mask, short shift, Object[] result) {
      DecoderState state = new DecoderState();
      StringBuilder builder = new StringBuilder();
      // When this combined length is -1, the real length is read from the byte or short table at a
      // position derived from offset.
      int length = IndexMath.combine(lengthKey, keyS);

      int lengthFromTable = length == -1 ? 1 : 0;

      if (lengthFromTable != 0) {
        int value = decodeSequenceA + 101;
        decodeSequenceB = value % 128;

        byte[] table = byteTable;
        if (table != null) {
          int tableLength = table.length;
          byte[] mapped = new byte[tableLength];
          for (int index = 0; index < tableLength; index++) {
            mapped[index] = ByteMapper.Table.map(table[index]);
          }
          table = mapped;
        }

        if (table == null) {
          length = (short) ((short) (int) (shortTable[(int) (keyR ^ 0xbc039894b228aef8L) + offset] ^ 0xbc039894b228aef8L)
              + (int) (keyS ^ 0xbc039894b228aef8L));
        }
        else {
          length = (byte) ((byte) (int) (byteTable[IndexMath.combine(offset, keyR)] ^ 0xbc039894b228aef8L)
              + (int) (keyS ^ 0xbc039894b228aef8L));
        }
      }

      if (length > 0) {
        state.index = offset + length - 2 + (int) (keyR ^ 0xbc039894b228aef8L) + (lengthFromTable != 0 ? 1 : 0);
        ((StringBuilder) NativeTask.prepare(state, start, keyQ, builder)).append(state.current);
        state.previous = state.current;

        byte[] table = byteTable;
        if (table != null) {
          int tableLength = table.length;
          byte[] mapped = new byte[tableLength];
          for (int index = 0; index < tableLength; index++) {
            mapped[index] = (byte) (int) (table[index] ^ 0xbc039894b228aef8L);
          }
          table = mapped;
        }

        boolean useBytes;
        if (table != null) {
          useBytes = true;
        }
        else {
          int value = decodeSequenceB + 43;
          decodeSequenceA = value % 128;
          useBytes = false;
        }

        state.count = 1;
        // Builds each character from the previous one plus (entry + shift) ^ mask, reading table
        // entries from state.index downward. The first character comes from NativeTask.prepare.
        while (state.count < length) {
          int value = decodeSequenceB + 37;
          decodeSequenceA = value % 128;

          if (useBytes) {
            byte entry = (byte) (int) (byteTable[state.index--] ^ 0xbc039894b228aef8L);
            state.current = (char) (state.previous + ((byte) (entry + shift) ^ mask));
          }
          else {
            short entry = (short) (int) (shortTable[state.index--] ^ 0xbc039894b228aef8L);
            state.current = (char) (state.previous + ((short) (entry + shift) ^ mask));

            value = decodeSequenceB + 73;
            decodeSequenceA = value % 128;
          }

          builder.append(state.current);
          state.previous = state.current;
          state.count++;
        }
      }

      result[0] = builder.toString();
    }
  }

  /**
   * Holds a bitmap restored from the cache together with the expiry and soft-expiry times copied
   * from its cache entry.
   */
  public static final class CachedBitmap {
    public final Bitmap bitmap;
    private long ttl;
    public final long softTtl;

    public CachedBitmap(Bitmap bitmap, long ttl, long softTtl) {
      this.bitmap = bitmap;
      this.ttl = ttl;
      this.softTtl = softTtl;
    }

  }


}
