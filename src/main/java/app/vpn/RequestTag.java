/*
 * Tags Volley requests by URL, with a serial number from a shared counter and an optional retained
 * flag. apply lets a queue filter select every request whose tag has the same URL. equals and
 * hashCode use only the URL, so two tags for one URL are interchangeable in hash collections, and
 * equals also accepts a plain String URL.
 */
package app.vpn;

import com.android.volley.Request;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * simple utility class to mark requests and check for them in a queue
 */
public final class RequestTag implements RequestQueue.RequestFilter {
  private static final AtomicInteger idCounter = new AtomicInteger();
  private final boolean retained;
  private final String url;
  private final int serialNumber;
  String message;

  RequestTag(String url) {
    this(url, false);
  }

  RequestTag(String url, boolean retained) {
    this.url = url;
    this.retained = retained;
    // incrementAndGet gives the first tag serial 1 and keeps serials distinct across threads.
    this.serialNumber = idCounter.incrementAndGet();
  }

  /**
   * A null or non-RequestTag tag counts as not retained.
   */
  static boolean isRetained(Object requestTag) {
    return (requestTag instanceof RequestTag) && ((RequestTag) requestTag).retained;
  }

  @Override
  public final String toString() {
    return String.format(Locale.US, "", url, serialNumber, message != null ? " (" + message + ')' : "");
  }

  @Override
  public final boolean apply(Request<?> request) {
    Object tag = request.getTag();
    return tag instanceof RequestTag && ((RequestTag) tag).url.equals(url);
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof String) {
      return url.equals(obj);
    }
    else if (obj instanceof RequestTag) {
      return url.equals(((RequestTag) obj).url);
    }

    return super.equals(obj);
  }

  @Override
  public final int hashCode() {
    return url.hashCode();
  }

}
