/*
 * Queues analytics events given as JSON, drops those the consent settings reject, adds marketing
 * and app data to them, and groups them into EventBatch objects that are persisted through the
 * reporter so they survive a restart. Uploads run on a single-thread scheduled executor: flush
 * schedules an EventUploader, which pulls batches with nextBatch, confirms each sent batch with
 * returnBatch and ends with setStatus, which clears the pending post and either resets or grows a
 * quadratic backoff. Every mutable field is guarded by the instance monitor, so the public entry
 * points and the uploader callbacks never interleave their changes. Coming back online cuts a long
 * backoff short.
 */
package app.vpn;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.telteno.fs3d.ByteMixer;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventBatcher implements EventUploader.EventSource, ConnectivityReceiver.NetworkListener {
    /**
     * These three values are set by initDecoderKeys in the static initializer and are mixed into
     * every character decode produces.
     */
    private static long keyLong;
    private static char keyChar;
    private static int keyInt;
    private final ConnectivityReceiver networkMonitor;
    private final PendingRequestQueue requestStore;
    private final LinkedList<Event> events;
    private final Reporter reporter;
    /**
     * The batch being filled; moveFinishedBatches queues it in requestStore once it refuses an
     * event, and nextBatch promotes it when the queue is empty.
     */
    private EventBatch currentBatch;
    private final ScheduledExecutorService executor;
    private JSONObject marketingInfo;
    private JSONObject appData;
    private JSONObject config;
    private URL endpoint;
    private SSLSocketFactory socketFactory;
    private HashMap<String, String> headers;
    private final String writeKey;
    /**
     * Seconds to wait before the next scheduled upload; zero after a success and grown by
     * setStatus after each failure.
     */
    private long backoffDelay;
    private int failureCount;
    /**
     * flush posts at once when queued plus current events reach this count; the default of 1 means
     * any added event starts a post.
     */
    private int batchThreshold;
    /**
     * Seconds before a deferred flush when the threshold is not yet reached; zero or less disables
     * the deferred timer.
     */
    private long flushDelay;
    private boolean productImprovement;
    /**
     * Non-null while an upload is scheduled or running; flush will not schedule another until
     * setStatus sets it back to null.
     */
    private ScheduledFuture<Object> postFuture;
    private ScheduledFuture<?> flushFuture;
    private final static TimeUnit flushTimeUnit = TimeUnit.SECONDS;
    private Runnable flushTask;

    static {
        initDecoderKeys();
    }

    public EventBatcher(Reporter reporter, String writeKey, ConnectivityReceiver networkMonitor) {
        requestStore = new PendingRequestQueue();
        currentBatch = new EventBatch(null);
        events = new LinkedList<>();
        executor = Executors.newSingleThreadScheduledExecutor();

        marketingInfo = null;
        appData = null;
        endpoint = null;
        headers = null;
        socketFactory = null;
        config = new JSONObject();

        backoffDelay = 0;
        failureCount = 0;

        batchThreshold = 1;
        flushDelay = 300;
        productImprovement = true;
        postFuture = null;
        flushFuture = null;
        // Runs when the deferred timer fires and forces a post whatever the threshold.
        flushTask = new Runnable() {
            @Override
            public void run() {
                flush(true);
            }
        };

        this.reporter = reporter;
        this.writeKey = writeKey;
        this.networkMonitor = networkMonitor;

        // The persisted events, marketing info and queued requests are reloaded here, so a new
        // instance resumes unsent work.
        networkMonitor.addListener(this);
        restoreState();
    }

    /**
     * An event without a "marketing" object gets the last one seen; an event that carries one
     * keeps it unchanged, and that object becomes the remembered value and is saved under the same
     * key restoreState reads.
     */
    private void attachMarketing(JSONObject props) throws JSONException {
        if (!props.has("marketing")) {
            if (marketingInfo != null) {
                props.put("marketing", marketingInfo);
            }
            return;
        }
        marketingInfo = props.getJSONObject("marketing");
        reporter.report("persistentMarketingInfo", marketingInfo.toString());
    }

    /**
     * An event's own consent.force_send lets it through even when product improvement is off. If
     * "consent" or "marketing" is not a JSON object, the JSONException is logged and the event is
     * dropped.
     */
    public final void addEvent(JSONObject event) {
        synchronized (this) {
            try {
                boolean forceSend = event.has("consent")
                        && event.getJSONObject("consent").optBoolean("force_send", false);

                if (!productImprovement && !forceSend) {
                    return;
                }
                attachMarketing(event);

                if (appData != null) {
                    event.put("app_data", appData);
                }
                Event e = new Event(event, config);
                Object[] tag = new Object[1];
                decode(new char[]{}, new char[]{}, new char[]{}, ViewConfiguration.getEdgeSlop() >> 16,
                        (char) Color.green(0), tag);
                Logger3.logDebug(((String) tag[0]).intern(), "add event: " + e.toString());

                events.add(e);

                // Passing true moves valid events into batches before saving, so the flush that
                // follows can count this event.
                persistState(true);
                requestFlush();

            } catch (JSONException e) {
                Object[] tag = new Object[1];
                decode(new char[]{}, new char[]{}, new char[]{}, KeyEvent.keyCodeFromString(""),
                        (char) Color.green(0), tag);
                Logger3.logError(((String) tag[0]).intern(), e.toString());
                Object[] stackTag = new Object[1];
                decode(new char[]{}, new char[]{}, new char[]{}, Color.argb(0, 0, 0, 0),
                        (char) (android.os.Process.myTid() >> 22), stackTag);
                Logger3.logError(((String) stackTag[0]).intern(), Log.getStackTraceString(e));
            }

        }
    }

    /**
     * If "consent" is present but not an object, the exception is logged and the previous
     * productImprovement value stays in force.
     */
    public final void setConfig(JSONObject c) {
        synchronized (this) {
            config = c;
            if (c.has("consent")) {
                try {
                    productImprovement = c.getJSONObject("consent").optBoolean("product_improvement", true);
                } catch (JSONException e) {
                    long timeout = ViewConfiguration.getGlobalActionKeyTimeout();
                    Object[] tag = new Object[1];
                    decode(new char[]{}, new char[]{}, new char[]{}, KeyEvent.getMaxKeyCode() >> 16,
                            (char) (1 - (timeout < 0L ? -1 : timeout == 0L ? 0 : 1)), tag);
                    Logger3.logError(((String) tag[0]).intern(), e.toString());
                    float minVolume = AudioTrack.getMinVolume();
                    Object[] stackTag = new Object[1];
                    decode(new char[]{}, new char[]{}, new char[]{}, TextUtils.getCapsMode("", 0, 0),
                            (char) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1), stackTag);
                    Logger3.logError(((String) stackTag[0]).intern(), Log.getStackTraceString(e));
                }
            }

            Iterator<Event> iterator = events.iterator();
            while (iterator.hasNext()) {
                Event ev = iterator.next();
                // The event's own flag wins over the global one: an event marked false is dropped
                // even when the global flag is true, and an unmarked event is dropped only when
                // the global flag is false. Only events not yet moved into a batch are pruned or
                // merged.
                if ((ev.getProductImprovement() != null && !ev.getProductImprovement()) || (ev.getProductImprovement() == null && !productImprovement)) {
                    iterator.remove();
                } else {
                    ev.mergeFrom(config);
                }
            }
            persistState(true);
            requestFlush();

        }
    }

    public final void setAppData(JSONObject data) {
        synchronized (this) {
            appData = data;
        }
    }

    /**
     * flush returns early while no endpoint is set, so setting one here starts any upload that was
     * waiting for it.
     */
    public final void setEndpoint(URL e, SSLSocketFactory socketFactory) {
        synchronized (this) {
            endpoint = e;
            this.socketFactory = socketFactory;
            flush(true);
        }
    }

    /**
     * The target list is cleared first; if parsing fails partway, the events read before the bad
     * entry stay in it.
     */
    private void restoreEvents(String serializedEvents, LinkedList<Event> store) {
        synchronized (this) {
            store.clear();
            try {
                JSONArray eventList = new JSONArray(serializedEvents);
                for (int i = 0; i < eventList.length(); i++) {
                    store.add(new Event(eventList.getJSONObject(i)));
                }
            } catch (JSONException e) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                Object[] tag = new Object[1];
                decode(new char[]{}, new char[]{}, new char[]{},
                        1 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1),
                        (char) (ViewConfiguration.getMinimumFlingVelocity() >> 16), tag);
                Logger3.logError(((String) tag[0]).intern(), e.toString());
            }
        }
    }

    /**
     * Payloads from both lists go into one JSON array in order, and a null list is skipped;
     * persistState passes the unbatched events and then the current batch's events.
     */
    private String serializeEvents(LinkedList<Event> list1, LinkedList<Event> list2) {
        synchronized (this) {
            JSONArray arr = new JSONArray();
            if (list1 != null) {
                for (Event e : list1) {
                    arr.put(e.getPayload());
                }
            }
            if (list2 != null) {
                for (Event e : list2) {
                    arr.put(e.getPayload());
                }
            }
            return arr.toString();
        }
    }

    /**
     * Add all finished (those with {@link Event#isFinished()} == true) events to the
     * currently active batch. Move to a new active batch if an event could not be added.
     */
    private void moveFinishedBatches() {
        synchronized (this) {
            Iterator<Event> eventIterator = events.iterator();
            while (eventIterator.hasNext()) {
                Event e = eventIterator.next();
                // Invalid events stay in the list and are checked again on the next call.
                if (!e.isValid()) {
                    continue;
                }

                // When the current batch refuses the event, that batch is queued and a new one is
                // started holding the event, so the event is placed in a batch either way before
                // it is removed.
                if (!currentBatch.addEvent(e)) {
                    requestStore.enqueue(currentBatch);
                    currentBatch = new EventBatch(e);
                }
                eventIterator.remove();
            }
        }
    }

    /**
     * Order matters: events and queued requests must be loaded before moveFinishedBatches files
     * the valid events into batches.
     */
    private void restoreState() {
        synchronized (this) {
            restoreEvents(reporter.format("pendingEvents", "[]"), events);
            try {
                String s = reporter.format("persistentMarketingInfo", "");
                if (!s.isEmpty()) {
                    marketingInfo = new JSONObject(s);
                }
            } catch (JSONException e) {
                Object[] tag = new Object[1];
                decode(new char[]{}, new char[]{}, new char[]{}, TextUtils.getCapsMode("", 0, 0),
                        (char) (KeyEvent.getMaxKeyCode() >> 16), tag);
                Logger3.logError(((String) tag[0]).intern(), e.toString());
            }

            requestStore.restore(reporter.format("pendingRequests", ""));
            moveFinishedBatches();
        }
    }

    private void persistState(boolean movePendingEvents) {
        synchronized (this) {
            if (movePendingEvents) {
                moveFinishedBatches();
            }
            // Queued batches are not part of this value; they are written under "pendingRequests"
            // and only when the queue reports changes.
            reporter.report("pendingEvents", serializeEvents(events, currentBatch.getEvents()));

            if (requestStore.isDirty()) {
                reporter.report("pendingRequests", requestStore.serialize());
            }

        }
    }

    private void requestFlush() {
        synchronized (this) {
            flush(false);
        }
    }

    /**
     * With immediately false the post happens only at the threshold; otherwise a deferred flush is
     * armed. Example: with batchThreshold 5 and 3 events, a timer is scheduled for 300 seconds
     * unless one is already pending, and when it fires flush(true) posts all 3.
     */
    public final void flush(boolean immediately) {
        synchronized (this) {
            // Counts queued batches plus the batch being filled, so events already batched count
            // toward the threshold.
            int flushSize = requestStore.getTotalEvents() + currentBatch.getEventCount();

            if (endpoint == null || postFuture != null || flushSize == 0) {
                return;
            }

            if (immediately || flushSize >= batchThreshold) {
                // A post supersedes any deferred timer, which is cancelled without interrupting it
                // if it is already running.
                Future<?> pendingFlush = flushFuture;
                if (pendingFlush != null) {
                    pendingFlush.cancel(false);
                    flushFuture = null;
                }

                EventUploader uploader = new EventUploader(this, endpoint, writeKey, socketFactory, headers);
                Object[] tag = new Object[1];
                decode(new char[]{}, new char[]{}, new char[]{}, View.getDefaultSize(0, 0),
                        (char) (-1 - TextUtils.lastIndexOf("", '0')), tag);
                Logger3.logDebug(((String) tag[0]).intern(),
                        String.format(Locale.US, "schedule posting batch, delay: %d", backoffDelay));
                // The uploader runs after the current backoff; a delay of 0 runs it at once on the
                // executor thread.
                postFuture = executor.schedule(uploader, backoffDelay, flushTimeUnit);
                return;
            }
            if (flushFuture == null && flushDelay > 0) {
                flushFuture = executor.schedule(flushTask, flushDelay, TimeUnit.SECONDS);
            }
        }
    }

    public final void setBatchThreshold(int numberOfEvents) {
        synchronized (this) {
            batchThreshold = numberOfEvents;
            // A lower threshold can be met by events already waiting, so a flush is tried at once.
            requestFlush();
        }
    }

    @Override
    public final EventBatch nextBatch() {
        synchronized (this) {
            if (requestStore.size() == 0) {
                if (currentBatch.getEventCount() == 0) {
                    return null;
                }
                requestStore.enqueue(currentBatch);
                currentBatch = new EventBatch(null);
            }

            return requestStore.peekFirst();
        }
    }

    @Override
    public final boolean hasEvents() {
        // This reports connectivity, not whether events are waiting.
        return networkMonitor.isConnected();
    }

    @Override
    public final void onNetworkChanged(boolean connected, String connectionType, String carrier) {
        synchronized (this) {
            if (connected) {
                if (postFuture != null && !postFuture.isDone() && postFuture.getDelay(flushTimeUnit) > 10) {
                    float minVolume = AudioTrack.getMinVolume();
                    Object[] tag = new Object[1];
                    decode(new char[]{}, new char[]{}, new char[]{}, -16777216 - Color.rgb(0, 0, 0),
                            (char) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1), tag);
                    Logger3.logDebug(((String) tag[0]).intern(), "connectivity change, rescheduling next post");
                    postFuture.cancel(false);
                    setStatus(EventUploader.EventSource.UploadStatus.SUCCESS);
                }
                flush(true);
            }
        }
    }

    @Override
    public final void returnBatch(EventBatch batch) {
        synchronized (this) {
            Object[] tag = new Object[1];
            decode(new char[]{}, new char[]{}, new char[]{}, Color.alpha(0),
                    (char) (ViewConfiguration.getMaximumDrawingCacheSize() >> 24), tag);
            Logger3.logDebug(((String) tag[0]).intern(),
                    String.format(Locale.US, "Removing request with %d events from the queue", batch.getEventCount()));
            requestStore.remove(batch);
            persistState(false);
            failureCount = 0;
        }
    }

    @Override
    public final void setStatus(EventUploader.EventSource.UploadStatus status) {
        synchronized (this) {
            postFuture = null;
            if (status == EventUploader.EventSource.UploadStatus.NO_EVENTS) {
                return;
            }
            if (status == EventUploader.EventSource.UploadStatus.SUCCESS) {
                failureCount = 0;
                backoffDelay = 0;
            } else {
                failureCount++;
                // Quadratic backoff in seconds: 1 failure gives 10, 2 give 40, 3 give 90; at 19
                // failures 3610 is capped to 3600, one hour.
                double newDelay = Math.pow(failureCount, 2) * 10;
                backoffDelay = Math.min((long) newDelay, TimeUnit.HOURS.toSeconds(1));
            }
            flush(true);
        }
    }

    @Override
    public final void invalidateAuth() {
        endpoint = null;
        headers = null;
    }

    /** Decodes an obfuscated string and stores it in {@code out[0]}. */
    private static void decode(char[] keyBlock, char[] data, char[] seedBlock, int offset, char mask, Object[] out) {
        if (data.length == 0) { out[0] = ""; return; }
        CipherState state = new CipherState();
        int seedLength = seedBlock.length;
        char[] seed = new char[seedLength];
        int keyLength = keyBlock.length;
        char[] key = new char[keyLength];
        System.arraycopy(seedBlock, 0, seed, 0, seedLength);
        System.arraycopy(keyBlock, 0, key, 0, keyLength);
        seed[0] ^= mask;
        key[2] += (char) offset;
        int dataLength = data.length;
        char[] result = new char[dataLength];
        state.index = 0;
        while (state.index < dataLength) {
            int sourceIndex = CipherIndex.source(state);
            int targetIndex = CipherRound.Target.index(state);
            ByteMixer.mix(state, seed[state.index % 4] * 32718, key[sourceIndex]);
            key[targetIndex] = DecoderForms.T(seed[targetIndex] * 32718, key[sourceIndex]);
            seed[targetIndex] = state.value;
            int position = state.index;
            char encoded = data[state.index];
            result[position] = (char) (int) (seed[targetIndex] ^ encoded ^ (keyLong ^ 0xf515545dd45037e0L)
                    ^ (int) (keyInt ^ 0xf515545dd45037e0L) ^ (char) (int) (keyChar ^ 0xf515545dd45037e0L));
            state.index++;
        }
        out[0] = new String(result);
    }

    /**
     * Called from the static initializer, so the keys are set before any instance can call decode.
     */
    static void initDecoderKeys() {
        keyLong = 7883990670585853451L;
        keyChar = '\u37e0';
        keyInt = -732940320;
    }
}
