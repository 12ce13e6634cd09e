/*
 * Telemetry front end that records caller state and queues work on one single-thread executor, so
 * changes reach the EventBatcher in submission order. start stores a Reporter and Context and
 * queues ConnectTask, which builds the ConnectivityReceiver and EventBatcher and registers a
 * NetworkListener, and then queues DeviceInfoTask. The other methods queue callables that read
 * sink, which only ConnectTask assigns. Network updates come back through submit, which merges
 * them into the pending object and pushes a copy to the batcher. Failures are logged under tags
 * built by the private decode routine.
 */
package app.vpn;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class UpstreamClient implements PayloadSink
{
    // Counters driven by the obfuscated control flow
    private static int slotBase;
    private static int slotIndex;
    static int slot;
    static int cursor;
    // State used by decode()
    private static char[] charTable;
    private static boolean reverseMode;
    private static int seedKey;
    private static boolean byteMode;

    /**
     * Filled by the first start call that has a non-null context, and never replaced after that.
     */
    private Context context;
    /**
     * Reporter passed to the EventBatcher built in ConnectTask; a later start call replaces it.
     */
    private Reporter target;
    /**
     * Accumulates every ConsentConfig passed to enqueue; this one instance is handed to each
     * BaseClientPayloadTask.
     */
    private final ConsentConfig buffer;
    private final Tag store;
    /**
     * channel and sink are assigned by ConnectTask on the executor thread and read by callables on
     * that same thread.
     */
    private ConnectivityReceiver channel;
    private EventBatcher sink;
    /**
     * The last values given to setConnected and setMetered are kept so that each
     * ConsentPreferencesTask receives both flags together.
     */
    private boolean connected;
    private boolean metered;
    /**
     * Running merge of every object passed to submit; it is sent to the batcher whole, not as a
     * delta.
     */
    private final JSONObject pending;
    /**
     * A single worker thread runs queued tasks one at a time in the order they were queued, which
     * keeps ConnectTask ahead of later work.
     */
    final ExecutorService executor;
    
    public UpstreamClient() {
        this.context = null;
        this.sink = null;
        this.target = null;
        this.buffer = new ConsentConfig();
        this.store = new Tag();
        this.channel = null;
        this.connected = false;
        this.metered = false;
        this.pending = new JSONObject();
        this.executor = Executors.newSingleThreadExecutor();
    }
    
    /**
     * Returns false for a null target. A later call with a non-null context returns early, without
     * replacing target or queuing tasks again.
     */
    public final boolean start(final Reporter target, final Context context) {
        int n = UpstreamClient.cursor + 63;
        UpstreamClient.slot = n % 128;
        if (target == null) {
            return false;
        }
        final Context current = this.context;
        if (current != null) {
            n = UpstreamClient.cursor + 15;
            UpstreamClient.slot = n % 128;
            if (n % 2 != 0) {
                final Object o = null;
                try {
                    o.hashCode();
                }
                catch (Throwable t) {
                    throw t;
                }
            }
            if (context != null) {
                n = UpstreamClient.cursor + 43;
                UpstreamClient.slot = n % 128;
                return n % 2 != 0;
            }
        }
        // When a context already exists and the new one is null, execution reaches this point: the
        // target is replaced and the tasks are queued again with the stored context.
        this.target = target;
        if (current == null) {
            this.context = context;
        }
        // If no context has ever been given, nothing is queued, yet the method still returns true.
        if (this.context != null) {
            // ConnectTask is queued before DeviceInfoTask, so on the single thread the receiver
            // and batcher exist before DeviceInfoTask runs.
            this.executor.submit(new ConnectTask(this));
            this.executor.submit(new DeviceInfoTask(this, target, context));
        }
        n = UpstreamClient.slot + 123;
        UpstreamClient.cursor = n % 128;
        return true;
    }
    
    public final boolean connect(final String s, final SSLSocketFactory sslSocketFactory) {
        if (s == null) {
            final int n = UpstreamClient.cursor + 19;
            UpstreamClient.slot = n % 128;
            return false;
        }
        URL endpoint;
        try {
            if (!s.endsWith("/")) {
                endpoint = new URL(new StringBuilder().append(s).append("/upstream/").append("v2").toString());
            }
            else {
                endpoint = new URL(new StringBuilder().append(s).append("upstream/").append("v2").toString());
                final int n2 = UpstreamClient.slot + 35;
                UpstreamClient.cursor = n2 % 128;
            }
        }
        catch (MalformedURLException ex) {
            // On a malformed URL, two tags are decoded from the same table with the same base
            // offset of 127, one for the message and one for the stack trace.
            final Object[] tag = new Object[1];
            decode(new byte[] { -116, -114, -115, -124, -121, -124, -116, -122, -120, -122, -117, -126, -120, -118, -120,
                    -121, -122, -123, -124, -125, -126, -127, -119, -120, -121, -122, -123, -124, -125, -126, -127 },
                    null, null, 127 - Color.blue(0), tag);
            Logger3.logError(((String)tag[0]).intern(), ex.toString());
            final Object[] tag2 = new Object[1];
            decode(new byte[] { -116, -114, -115, -124, -121, -124, -116, -122, -120, -122, -117, -126, -120, -118, -120,
                    -121, -122, -123, -124, -125, -126, -127, -119, -120, -121, -122, -123, -124, -125, -126, -127 },
                    null, null, (ViewConfiguration.getEdgeSlop() >> 16) + 127, tag2);
            Logger3.logError(((String)tag2[0]).intern(), Log.getStackTraceString(ex));
            return false;
        }
        final URL url = endpoint;
        // The endpoint is applied on the executor, after any ConnectTask queued earlier, because
        // sink exists only once that task has run.
        this.executor.submit(new Callable<Object>() {
            @Override
            public final Object call() {
                sink.setEndpoint(url, sslSocketFactory);
                return null;
            }
        });
        return true;
    }
    
    /**
     * Each consent setter records its flag and queues a task holding both current flags, so each
     * task sees the pair as it was at that call.
     */
    public final void setConnected(final boolean connected) {
        this.connected = connected;
        this.executor.submit(new ConsentPreferencesTask(this, connected, this.metered));
        final int n = UpstreamClient.cursor + 95;
        UpstreamClient.slot = n % 128;
        if (n % 2 != 0) {
            final Object o = null;
            try {
                o.hashCode();
            }
            catch (Throwable t) {
                throw t;
            }
        }
    }
    
    public final void setMetered(final boolean metered) {
        this.metered = metered;
        this.executor.submit(new ConsentPreferencesTask(this, this.connected, metered));
        final int n = UpstreamClient.cursor + 5;
        UpstreamClient.slot = n % 128;
        if (n % 2 != 0) {
            final Object o = null;
            try {
                o.hashCode();
            }
            catch (Throwable t) {
                throw t;
            }
        }
    }
    
    /**
     * Forwards n as the batcher's batch threshold, applied in queue order with the other tasks.
     */
    public final void setCode(final int n) {
        this.executor.submit(new Callable<Object>() {
            @Override
            public final Object call() {
                sink.setBatchThreshold(n);
                return null;
            }
        });
        final int n2 = UpstreamClient.cursor + 83;
        UpstreamClient.slot = n2 % 128;
        if (n2 % 2 != 0) {
            final Object[] array = null;
            try {
                final int length = array.length;
            }
            catch (Throwable t) {
                throw t;
            }
        }
    }
    
    /**
     * Queues a flush(true) on the batcher, so events added earlier in the queue are included.
     */
    public final void notifyOnline() {
        this.executor.submit(new Callable<Object>() {
            @Override
            public final Object call() {
                sink.flush(true);
                return null;
            }
        });
        final int n = UpstreamClient.cursor + 25;
        UpstreamClient.slot = n % 128;
        if (n % 2 != 0) {
            final Object[] array = null;
            try {
                final int length = array.length;
            }
            catch (Throwable t) {
                throw t;
            }
        }
    }
    
    /**
     * The incoming config is merged into the shared buffer before the task is queued, and the task
     * is given the buffer itself.
     */
    public final void enqueue(final ConsentConfig info) {
        this.buffer.merge(info);
        this.executor.submit(new BaseClientPayloadTask(this, this.context, this.buffer));
        final int n = UpstreamClient.cursor + 13;
        UpstreamClient.slot = n % 128;
        if (n % 2 != 0) {
            final Object o = null;
            try {
                o.hashCode();
            }
            catch (Throwable t) {
                throw t;
            }
        }
    }
    
    /**
     * A null versionedJsonPayload reaches the batcher as a null app-data object instead of being
     * skipped.
     */
    public final void forwardResponse(final VersionedJsonPayload versionedJsonPayload) {
        int n = UpstreamClient.slot + 115;
        UpstreamClient.cursor = n % 128;
        JSONObject payload;
        if (versionedJsonPayload != null) {
            n = UpstreamClient.slot + 97;
            UpstreamClient.cursor = n % 128;
            payload = versionedJsonPayload.getPayload();
            n = UpstreamClient.cursor + 5;
            UpstreamClient.slot = n % 128;
        }
        else {
            payload = null;
        }
        final JSONObject payload2 = payload;
        this.executor.submit(new Callable<Object>() {
            @Override
            public final Object call() {
                sink.setAppData(payload2);
                return null;
            }
        });
    }
    
    public final void forwardJson(final JSONObject jsonObject) {
        try {
            // Serialising and reparsing makes a deep copy, so changes the caller makes after this
            // call cannot alter the queued event.
            final JSONObject json = new JSONObject(jsonObject.toString());
            this.executor.submit(new Callable<Object>() {
                @Override
                public final Object call() {
                    sink.addEvent(json);
                    return null;
                }
            });
        }
        catch (JSONException ex) {
            final Object[] tag = new Object[1];
            decode(new byte[] { -116, -114, -115, -124, -121, -124, -116, -122, -120, -122, -117, -126, -120, -118, -120,
                    -121, -122, -123, -124, -125, -126, -127, -119, -120, -121, -122, -123, -124, -125, -126, -127 },
                    null, null, (ViewConfiguration.getScrollBarSize() >> 8) + 127, tag);
            Logger3.logError(((String)tag[0]).intern(), ex.toString());
            final Object[] tag2 = new Object[1];
            decode(new byte[] { -116, -114, -115, -124, -121, -124, -116, -122, -120, -122, -117, -126, -120, -118, -120,
                    -121, -122, -123, -124, -125, -126, -127, -119, -120, -121, -122, -123, -124, -125, -126, -127 },
                    null, null, 126 - TextUtils.indexOf("", '0', 0), tag2);
            Logger3.logError(((String)tag2[0]).intern(), Log.getStackTraceString(ex));
            return;
        }
        final int n = UpstreamClient.cursor + 7;
        UpstreamClient.slot = n % 128;
        if (n % 2 != 0) {
            final Object[] array = null;
            try {
                final int length = array.length;
            }
            catch (Throwable t) {
                throw t;
            }
        }
    }
    
    /**
     * Runs on the executor when called from NetworkListener. mergeJson folds the input into
     * pending and its result decides whether a push is needed.
     */
    @Override
    public final void submit(final JSONObject jsonObject) {
        int n = UpstreamClient.slot + 5;
        UpstreamClient.cursor = n % 128;
        if (JsonUtil.mergeJson(jsonObject, this.pending, true)) {
            n = UpstreamClient.slot + 47;
            UpstreamClient.cursor = n % 128;
            final EventBatcher sink = this.sink;
            if (n % 2 == 0) {
                final Object o = null;
                try {
                    o.hashCode();
                }
                catch (Throwable t) {
                    throw t;
                }
            }
            // Before ConnectTask has run there is no batcher; the merged state stays in pending
            // and is sent after a later merge that changes it.
            if (sink == null) {
                n = UpstreamClient.cursor + 63;
                UpstreamClient.slot = n % 128;
                return;
            }
            try {
                // A copy is sent so that later merges into pending do not change what the batcher
                // already holds.
                sink.setConfig(new JSONObject(this.pending.toString()));
            }
            catch (JSONException ex) {
                // A JSONException here is rethrown unchecked, because the submit signature
                // declares no checked exceptions.
                throw sneakyThrow(ex);
            }
        }
        n = UpstreamClient.cursor + 63;
        UpstreamClient.slot = n % 128;
    }
    
    // Decodes an obfuscated string; the result is written to array3[0].
    private static void decode(final byte[] bytes, final char[] array, final int[] array2, final int n, final Object[] array3) {
        // DecodeCursor holds the loop index and the input length shared by the branches below.
        final DecodeCursor decodeCursor = new DecodeCursor();
        // Every char of charTable is passed through CharMapper2.map into a fresh array, so the
        // static table itself is never modified.
        char[] table = UpstreamClient.charTable;
        if (table != null) {
            final int length = table.length;
            final char[] mapped = new char[length];
            int i = 0;
            while (i < length) {
                final int n2 = UpstreamClient.slotBase + 47;
                UpstreamClient.slotIndex = n2 % 128;
                if (n2 % 2 == 0) {
                    mapped[i] = CharMapper2.map(table[i]);
                    i >>>= 0;
                    continue;
                }
                mapped[i] = CharMapper2.map(table[i]);
                ++i;
            }
            table = mapped;
        }
        // The key derived from seedKey is subtracted from each table entry that the loops select.
        final int key = ClassHelper.deriveKey(UpstreamClient.seedKey);
        // initStatics sets byteMode, so the byte-array calls in this class use this branch. Output
        // char i is table[bytes[length - 1 - i] + n] - key, which reads the input in reverse; with
        // length 3, i = 0 reads bytes[2].
        if (UpstreamClient.byteMode) {
            decodeCursor.length = bytes.length;
            final char[] array6 = new char[decodeCursor.length];
            decodeCursor.index = 0;
            while (decodeCursor.index < decodeCursor.length) {
                final int n5 = UpstreamClient.slotBase + 31;
                UpstreamClient.slotIndex = n5 % 128;
                if (n5 % 2 == 0) {
                    array6[decodeCursor.index] = (char)(table[bytes[decodeCursor.length / 0 << decodeCursor.index] * n] >>> key);
                }
                else {
                    array6[decodeCursor.index] = (char)(table[bytes[decodeCursor.length - 1 - decodeCursor.index] + n] - key);
                }
                DecoderForms.o(decodeCursor, decodeCursor);
            }
            array3[0] = new String(array6);
            return;
        }
        // With byteMode off, reverseMode chooses between the int[] input (the table index is the
        // element minus n) and the char[] input.
        if (!UpstreamClient.reverseMode) {
            decodeCursor.length = array2.length;
            final char[] array8 = new char[decodeCursor.length];
            for (decodeCursor.index = 0; decodeCursor.index < decodeCursor.length; ++decodeCursor.index) {
                array8[decodeCursor.index] = (char)(table[array2[decodeCursor.length - 1 - decodeCursor.index] - n] - key);
            }
            array3[0] = new String(array8);
            return;
        }
        final int n8 = UpstreamClient.slotBase + 39;
        UpstreamClient.slotIndex = n8 % 128;
        char[] array7;
        if (n8 % 2 == 0) {
            decodeCursor.length = array.length;
            array7 = new char[decodeCursor.length];
            decodeCursor.index = 1;
        }
        else {
            decodeCursor.length = array.length;
            array7 = new char[decodeCursor.length];
            decodeCursor.index = 0;
        }
        while (decodeCursor.index < decodeCursor.length) {
            final int n9 = UpstreamClient.slotIndex + 61;
            UpstreamClient.slotBase = n9 % 128;
            if (n9 % 2 != 0) {
                array7[decodeCursor.index] = (char)(table[array[decodeCursor.length % 0 % decodeCursor.index] + n] >> key);
            }
            else {
                array7[decodeCursor.index] = (char)(table[array[decodeCursor.length - 1 - decodeCursor.index] - n] - key);
            }
            DecoderForms.o(decodeCursor, decodeCursor);
        }
        array3[0] = new String(array7);
    }
    
    /**
     * Called from the static initializer, so the table and flags are set before any decode call
     * can run.
     */
    static void initStatics() {
        UpstreamClient.byteMode = true;
        UpstreamClient.reverseMode = true;
        UpstreamClient.charTable = new char[] { '\u2096', '\u20b1', '\u20b4', '\u20b5', '\u20b3', '\u20a6', '\u20a2', '\u20ae', '\u20ef', '\u208a', '\u20ad', '\u20af', '\u20aa', '\u20b0' };
        UpstreamClient.seedKey = 1239097537;
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    static {
        // Counters are set before initStatics runs, and everything here runs once, when the class
        // loads.
        UpstreamClient.slotIndex = 1;
        UpstreamClient.slotBase = 0;
        UpstreamClient.slot = 0;
        UpstreamClient.cursor = 1;
        initStatics();
        TextUtils.getCapsMode("", 0, 0);
        final int n = UpstreamClient.slot + 27;
        UpstreamClient.cursor = n % 128;
        if (n % 2 == 0) {
            try {
                final int x = 77 / 0;
            }
            catch (Throwable t) {
                throw t;
            }
        }
    }
    
    /**
     * Inner, non-static task: it reads the enclosing client's context and target, and start
     * constructs it with that same client as outer.
     */
    final class ConnectTask implements Callable<Object>
    {
        final UpstreamClient outer;
        
        public ConnectTask(final UpstreamClient outer) {
            this.outer = outer;
        }
        
        @Override
        public final Object call() {
            // Building the receiver and batcher here, on the executor, keeps their creation in
            // order with all other queued work; the batcher is given a fixed version string.
            outer.channel = new ConnectivityReceiver(context);
            outer.sink = new EventBatcher(target, "0.0.0-SNAPSHOT", outer.channel);
            // The listener keeps this task so that its network callbacks reach outer.submit
            // through outer's executor.
            channel.addListener(new NetworkListener(this));
            return null;
        }
    }
}
