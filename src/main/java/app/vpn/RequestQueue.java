/*
 * Extends the Volley request queue and listens to its own request events to keep a map from each
 * request to its latest event state. A null state marks a request registered through addRequest
 * that has seen no event yet. The getPendingRequests, countActive and lookup methods read this map
 * under its lock. When a request ends, it is logged as canceled, finished or failed, removed from
 * the map, and the remaining count is logged.
 */
package app.vpn;

import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;


import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tracks requests together with their latest state and logs each request when it ends.
 */
public class RequestQueue extends com.android.volley.RequestQueue implements com.android.volley.RequestQueue.RequestEventListener {

    /**
     * Guarded by synchronizing on the map itself. A value of null means registered but no event
     * yet, and 0 means queued.
     */
    private final HashMap<Request<?>, Integer> requests = new HashMap<>();

    public RequestQueue(Cache cache, Network config, int numberOfNetworkDispatchers) {
        // The queue always starts 4 network dispatchers; numberOfNetworkDispatchers is not used.
        // Registering itself here means every event of this queue reaches onRequestEvent.
        super(cache, config, 4);
        addRequestEventListener(this);
    }

    /**
     * Registers a request that has no state yet.
     */
    final void addRequest(Request<?> request) {
        synchronized (requests) {
            requests.put(request, null);
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate without holding the lock.
     */
    final List<Request<?>> getPendingRequests() {
        final List<Request<?>> pendingRequests = new ArrayList<>();
        synchronized (requests) {
            for (Map.Entry<Request<?>, Integer> entry : requests.entrySet()) {
                if (entry.getValue() == null) {
                    pendingRequests.add(entry.getKey());
                }
            }
        }
        return pendingRequests;

    }

    /**
     * Checks whether there's any request that is not canceled and has the given key.
     */
    public final boolean containsTag(String tag) {
        int state = counterD + 45;
        counterC = state % 128;
        // Matches on the tag alone, because a null url matches any url.
        boolean result = hasMatchingRequest(tag, null);
        if (state % 2 == 0) {
            ((Object) null).hashCode();
        }
        counterC = (counterD + 111) % 128;
        return result;
    }

    /**
     * Checks whether there's any request that is not canceled, whose tag equals the given key and,
     * if a url is given, has that url.
     *
     * @param versionCode The key to check against.
     * @param toCompare   The url to compare, or empty to match any url.
     * @return The result.
     */
    public final boolean hasMatchingRequest(String versionCode, String toCompare) {
        if (TextUtils.isEmpty(versionCode)) {
            return false;
        }
        synchronized (requests) {
            for (final Request<?> request : requests.keySet()) {
                if (!request.isCanceled()) {
                    final Object key = request.getTag();
                    if (key != null && key.equals(versionCode)
                            && (TextUtils.isEmpty(toCompare) || toCompare.equals(request.getUrl()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks whether there's any request that is not canceled and matches the given cache key.
     *
     * @param source The expected cache key.
     */
    public final boolean hasRequestWithKey(String source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        synchronized (requests) {
            for (final Request<?> request : requests.keySet()) {
                if (!request.isCanceled() && source.equals(request.getCacheKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts requests whose recorded state is past queued; both null and 0 are skipped.
     */
    final int countActive() {
        int result = 0;
        synchronized (requests) {
            for (Map.Entry<Request<?>, Integer> request : requests.entrySet()) {
                if (request.getValue() != null && request.getValue() != 0) {
                    ++result;
                }
            }
        }
        return result;
    }

    @Override
    public final void onRequestEvent(Request<?> request, final int newState) {
        // 5 is Volley's RequestEvent.REQUEST_FINISHED. Canceled is checked before delivery, so a
        // canceled request is logged as canceled even if a response arrived.
        if (newState == 5) {
            if (request.isCanceled()) {
                String message = "Canceled: " + CachingRequestQueue.describeRequest(request, false);
                Object[] tag = new Object[1];
                decryptString(true, new char[]{}, 220 - TextUtils.getOffsetAfter("", 0),
                        TextUtils.indexOf("", '0', 0) + 12, 15 - Color.blue(0), tag);
                // The sink is read once into a local, so a sink cleared concurrently is not
                // dereferenced after the null check.
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, ((String) tag[0]).intern(), message);
                }
            } else if (request.hasHadResponseDelivered()) {
                String message = "Finished: " + CachingRequestQueue.describe(request);
                float maxVolume = AudioTrack.getMaxVolume();
                float length = PointF.length(0.0F, 0.0F);
                Object[] tag = new Object[1];
                decryptString(true, new char[]{},
                        221 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
                        11 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1),
                        15 - (ViewConfiguration.getTapTimeout() >> 16), tag);
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, ((String) tag[0]).intern(), message);
                }
            } else {
                String message = "Failed: " + CachingRequestQueue.describeRequest(request, false);
                long elapsedRealtime = SystemClock.elapsedRealtime();
                float complexToFloat = TypedValue.complexToFloat(0);
                Object[] tag = new Object[1];
                decryptString(true, new char[]{},
                        (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 219,
                        11 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                        (ViewConfiguration.getScrollDefaultDelay() >> 16) + 15, tag);
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    // Failures are logged at level 4; the other outcomes use level 3.
                    sink.log(4, ((String) tag[0]).intern(), message);
                }
            }
            // The removal and the count read happen under one lock, so the logged number matches
            // the map right after this request left.
            synchronized (requests) {
                requests.remove(request);
                Object[] formatArgs = {requests.size()};
                float complexToFloat = TypedValue.complexToFloat(0);
                float complexToFloat1 = TypedValue.complexToFloat(0);
                Object[] tag = new Object[1];
                decryptString(true, new char[]{},
                        (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 220,
                        11 - (complexToFloat1 > 0.0F ? 1 : complexToFloat1 == 0.0F ? 0 : -1),
                        14 - TextUtils.indexOf("", '0', 0), tag);
                String message = String.format(Locale.US, "%d requests pending", formatArgs);
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(3, ((String) tag[0]).intern(), message);
                }
            }
        } else {
            synchronized (requests) {
                // A state is recorded only if the request already has a non-null state, or if the
                // event is 0 (Volley's REQUEST_QUEUED). A request still at null therefore ignores
                // later events until it is queued.
                if (requests.get(request) != null || newState == 0) {
                    requests.put(request, newState);
                }
            }
        }
    }

    private static int counterA;
    private static int counterB = 1;
    private static int counterC = 1;
    private static int counterD;

    private static int xorKey;

    static void initKey() {
        xorKey = 1434181311;
    }

    /**
     * Decodes an obfuscated string and stores it in the first slot of the result array.
     */
    private static void decryptString(boolean reverse, char[] encrypted, int charOffset, int shiftOffset, int arrayLength, Object[] decryptedString) {
        // An empty input stores "" and returns before any decoding. Otherwise each char is shifted
        // by charOffset, passed through DecoderForms.q with xorKey, rotated left by shiftOffset
        // and optionally reversed. The result always has arrayLength chars, and the input must
        // hold at least that many.
        if (encrypted.length == 0) { decryptedString[0] = ""; return; }
        DecodeState5 state5 = new DecodeState5();
        char[] buffer = new char[arrayLength];

        state5.index = 0;
        while (state5.index < arrayLength) {
            counterA = (counterB + 121) % 128;

            state5.current = encrypted[state5.index];
            buffer[state5.index] = (char) (state5.current + charOffset);

            buffer[state5.index] = DecoderForms.q(buffer[state5.index], xorKey);
            StateStepper.advance(state5, state5);
        }

        // The two copies rotate the buffer left by shiftOffset: "abcde" with shift 2 becomes
        // "cdeab". shiftOffset must not exceed arrayLength.
        if (shiftOffset > 0) {
            counterB = (counterA + 47) % 128;

            state5.shift = shiftOffset;
            char[] shifted = new char[arrayLength];
            System.arraycopy(buffer, 0, shifted, 0, arrayLength);
            System.arraycopy(shifted, 0, buffer, arrayLength - state5.shift, state5.shift);

            System.arraycopy(shifted, state5.shift, buffer, 0, arrayLength - state5.shift);
        }
        // Reversal runs after the rotation, so "cdeab" becomes "baedc".
        if (reverse) {
            counterB = (counterA + 25) % 128;

            char[] reverseBuffer = new char[arrayLength];
            state5.index = 0;
            while (state5.index < arrayLength) {
                reverseBuffer[state5.index] = buffer[arrayLength - state5.index - 1];
                StateStepper.advance(state5, state5);
            }
            buffer = reverseBuffer;
        }
        decryptedString[0] = new String(buffer);
    }

    static {
        // The static initializer sets xorKey, so it is in place before any decryptString call.
        initKey();
        View.MeasureSpec.makeMeasureSpec(0, 0);
        AndroidCharacter.getMirror('0');
        ViewConfiguration.getPressedStateDuration();
        int state = counterC + 113;
        counterD = state % 128;
        if (state % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }
}
