/*
 * Exposes servers, server groups, features, configuration JSON and outgoing requests, all read
 * from the monitor's current request, with an empty list, null or a failure callback when no
 * request or id is available. Copy-on-write sets hold event, state and frame callbacks that
 * callers add and remove, and image-ready notifications from the image store fan out to the event
 * callbacks. Two static counters are advanced modulo 128 on most calls. Nested types forward
 * tunnel state to the newest pending item, map deactivation errors onto callback reasons, and move
 * change notifications onto the main thread.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ExpandableListView;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import org.json.JSONObject;

public final class VpnController2 extends AppController implements Host, Dispatcher.ConnectionListener, Lifecycle.Validator, Scheduler.SubscriptionDetailListener, Receiver.TimerListener, Listener.BrowsingListener, Listener.TrackingListener, Listener.GatewayListener, SharedPreferences.OnSharedPreferenceChangeListener, AppOpsManager.OnOpChangedListener {
    private static char[] encodedChars;
    // Rolling counters that every call advances
    static int opCounter;
    /**
     * Paired with opCounter: each update stores a sum modulo 128, so both stay within 0..127.
     */
    static int sequence2;
    private Events.SessionState settings2;
    private final Set<Events.Observer> listeners = new CopyOnWriteArraySet<>();
    private final Tracker handler = new Tracker(this);
    /**
     * Copy-on-write, so a callback that adds or removes listeners during image delivery does not
     * disturb the loop in progress; adding the same callback twice keeps one entry.
     */
    private final Set<Events.EventCallback> clientListeners = new CopyOnWriteArraySet<>();
    /**
     * Set semantics: registering a callback twice leaves one entry, and one remove drops it.
     */
    private final Set<Host.StateCallback> adObservers = new CopyOnWriteArraySet<>();
    private final Set<Host.FrameCallback> frameCallbacks = new CopyOnWriteArraySet<>();
    private final WatchdogService2.Storage settings;
    private final Events.Config config;
    private final State appState;

    @Override
    public final List<? extends Events.Server> getServers() {
        // Before the monitor has a request this is null, and the method returns an immutable empty
        // list rather than null so callers can iterate without a check.
        Request request = AppController.getMonitor().getRequest();
        List<Request.Server> list;
        if (request != null) {
            // Example: opCounter 120 gives 123; opCounter 126 gives 129, which wraps to 1.
            int i1 = opCounter + 3;
            sequence2 = i1 % 128;
            list = request.getServers();
            int i2 = opCounter + 11;
            sequence2 = i2 % 128;
            return list;
        }
        list = Collections.emptyList();
        return list;
    }

    @Override
    public final List<? extends Events.ServerGroup> getServerGroups() {
        int i1 = opCounter + 123;
        sequence2 = i1 % 128;
        // Same null handling as getServers: no current request yields an immutable empty list.
        Request request = AppController.getMonitor().getRequest();
        List<Request.ServerGroup> list;
        if (request != null) {
            int i2 = opCounter + 43;
            sequence2 = i2 % 128;
            list = request.getServerGroups();
            // Reads the sequence2 value written two lines above, so the two counter updates here
            // are chained and their order matters.
            int i3 = sequence2 + 75;
            opCounter = i3 % 128;
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    @Override
    public final void registerImageListener() {
        ImageStore store = ImageStore.getInstance();
        final VpnController2 self = this;
        // The listener captures this controller and relays each ready image name to the event
        // callbacks registered at the moment of delivery.
        ImageStore.Listener listener = new ImageStore.Listener() {
            @Override
            public final void onImageReady(String name) {
                // Iterates a snapshot of the copy-on-write set, so callbacks added during the loop
                // first hear the next image.
                for (Iterator<Events.EventCallback> iterator = self.clientListeners.iterator(); iterator.hasNext();) {
                    Events.EventCallback callback = iterator.next();
                    callback.onImageReady(name);
                }
            }
        };
        store.addListener(128, listener);
        int i1 = sequence2 + 109;
        opCounter = i1 % 128;
        if (i1 % 2 == 0) {
            return;
        }
        ((Object) null).hashCode();
    }

    @Override
    public final Bitmap getImage(String name) {
        Bitmap bitmap;
        int i1 = opCounter + 111;
        sequence2 = i1 % 128;
        if (i1 % 2 != 0) {
            // Delegates to the shared image store singleton; this controller keeps no image cache
            // of its own.
            bitmap = ImageStore.getInstance().getImage(name);
        } else {
            bitmap = ImageStore.getInstance().getImage(name);
            ((Object) null).hashCode();
        }
        int i2 = opCounter + 91;
        sequence2 = i2 % 128;
        return bitmap;
    }

    @Override
    public final void addListener(final Events.EventCallback listener) {
        int i1 = sequence2 + 125;
        opCounter = i1 % 128;
        if (i1 % 2 == 0) {
            // Set add ignores a listener that is already registered.
            clientListeners.add(listener);
        } else {
            clientListeners.add(listener);
            int length = ((Object[]) null).length;
        }
        int i2 = sequence2 + 63;
        opCounter = i2 % 128;
    }

    @Override
    public final void removeListener(final Events.EventCallback listener) {
        int i1 = opCounter + 119;
        sequence2 = i1 % 128;
        if (i1 % 2 == 0) {
            // Removing a listener that was never added is a no-op on the set.
            clientListeners.remove(listener);
            int quotient = 28 / 0;
        } else {
            clientListeners.remove(listener);
        }
        int i2 = sequence2 + 75;
        opCounter = i2 % 128;
        if (i2 % 2 == 0) {
            return;
        }
        int quotient = 72 / 0;
    }

    @Override
    public final List<? extends Host.Feature> getFeatures() {
        int i1 = sequence2 + 111;
        opCounter = i1 % 128;
        Request request;
        List<Request.Feature> list;
        if (i1 % 2 == 0) {
            request = AppController.getMonitor().getRequest();
            if (request == null) {
                list = Collections.emptyList();
                return list;
            }
        } else {
            request = AppController.getMonitor().getRequest();
            ((Object) null).hashCode();
            if (request == null) {
                list = Collections.emptyList();
                return list;
            }
        }
        // Reached only with a non-null request; both branches above return an empty list
        // otherwise.
        list = request.getFeatures();
        int i2 = opCounter + 113;
        sequence2 = i2 % 128;
        return list;
    }

    @Override
    public final Host.Feature getFeature(String id) {
        int i1 = opCounter + 29;
        sequence2 = i1 % 128;
        // Stays null when the monitor has no request, so callers must handle a null feature.
        Request.Feature feature = null;
        Request request;
        if (i1 % 2 == 0) {
            request = AppController.getMonitor().getRequest();
            int length = ((Object[]) null).length;
            if (request != null) {
                feature = request.findFeature(id);
            } else {
                int i2 = sequence2 + 85;
                opCounter = i2 % 128;
            }
        } else {
            request = AppController.getMonitor().getRequest();
            if (request != null) {
                feature = request.findFeature(id);
            } else {
                int i2 = sequence2 + 85;
                opCounter = i2 % 128;
            }
        }
        int i3 = opCounter + 57;
        sequence2 = i3 % 128;
        return feature;
    }

    @Override
    public final void addStateCallback(Host.StateCallback callback) {
        int i1 = opCounter + 51;
        sequence2 = i1 % 128;
        adObservers.add(callback);
        int i2 = opCounter + 35;
        sequence2 = i2 % 128;
        if (i2 % 2 != 0) {
            return;
        }
        ((Object) null).hashCode();
    }

    @Override
    public final void removeStateCallback(Host.StateCallback callback) {
        int i1 = opCounter + 125;
        sequence2 = i1 % 128;
        adObservers.remove(callback);
        int i2 = opCounter + 59;
        sequence2 = i2 % 128;
    }

    @Override
    public final void addFrameCallback(Host.FrameCallback callback) {
        int i1 = sequence2 + 97;
        opCounter = i1 % 128;
        frameCallbacks.add(callback);
        int i2 = opCounter + 123;
        sequence2 = i2 % 128;
    }

    @Override
    public final void removeFrameCallback(Host.FrameCallback callback) {
        int i1 = opCounter + 17;
        sequence2 = i1 % 128;
        frameCallbacks.remove(callback);
        int i2 = sequence2 + 69;
        opCounter = i2 % 128;
        if (i2 % 2 == 0) {
            return;
        }
        ((Object) null).hashCode();
    }

    @Override
    public final JSONObject getConfigJson(String id) {
        int i1 = opCounter + 29;
        sequence2 = i1 % 128;
        // Without an id, fall back to the one selected by the policy
        if (id == null) {
            int i2 = opCounter + 85;
            sequence2 = i2 % 128;
            if (i2 % 2 == 0) {
                id = getPolicy().getSelectedId();
                int quotient = 68 / 0;
            } else {
                id = getPolicy().getSelectedId();
            }
        }
        // Catches both an empty id from the caller and a null or empty selection from the policy;
        // either returns null without asking the monitor.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // The lookup uses the resolved id, so a null argument reads the configuration of the
        // policy's selected id.
        JSONObject object = AppController.getMonitor().getConfigJson(id);
        int i3 = opCounter + 9;
        sequence2 = i3 % 128;
        if (i3 % 2 == 0) {
            int length = ((Object[]) null).length;
            return object;
        }
        return object;
    }

    @Override
    public final void sendRequest(String id, int code, int count, String value, boolean enabled, Host.Completion completion) {
        int i1 = opCounter + 109;
        sequence2 = i1 % 128;
        if (i1 % 2 != 0) {
            // A null or empty id never reaches the monitor; control falls through to the
            // completion handling below.
            if (!TextUtils.isEmpty(id)) {
                AppController.getMonitor().sendRequest(id, code, count, value, enabled, completion);
                return;
            }
        } else {
            boolean empty = TextUtils.isEmpty(id);
            int quotient = 12 / 0;
            if (!empty) {
                AppController.getMonitor().sendRequest(id, code, count, value, enabled, completion);
                return;
            }
        }
        // With no completion there is nobody to tell, so a rejected request is dropped silently.
        if (completion == null) {
            return;
        }
        completion.onFailure();
        int i2 = opCounter + 23;
        sequence2 = i2 % 128;
    }

    @Override
    public final Host.StatsPolicy getStatsPolicy() {
        // The policy reads the monitor's request on each call, so its answers follow the current
        // settings rather than those present at creation.
        Host.StatsPolicy policy = new Host.StatsPolicy() {
            private static int decodeSequence;
            private static int decodeCounter = 1;
            private static int flowCounter = 1;
            private static int flowSequence;
            // Placeholder key schedule for the string cipher
            private static int[] keySchedule = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            // With no request the answer is true; a missing "stats-mode" key counts as 1, and for
            // example "stats-mode" 0 gives 0 <= 0 and so false.
            @Override
            public final boolean isStatsEnabled() {
                Request request = AppController.getMonitor().getRequest();
                if (request != null) {
                    int i1 = flowSequence + 105;
                    flowCounter = i1 % 128;
                    if (request.getSettings().optInt("stats-mode", 1) <= 0) {
                        return false;
                    }
                    int i2 = flowSequence + 57;
                    flowCounter = i2 % 128;
                    if (i2 % 2 == 0) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public final boolean isFlagEnabled() {
                int i1 = flowCounter + 91;
                flowSequence = i1 % 128;
                // Without a request, or when the decoded setting is absent (default 0) or not
                // positive, the method returns false.
                Request request = AppController.getMonitor().getRequest();
                boolean enabled = false;
                if (request != null) {
                    JSONObject object = request.getSettings();
                    int[] encoded = {-1552625161, 647898091, -275209241, 170417152};
                    long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                    // The sign of the packed position (-1, 0 or 1) plus 6 sets how many decoded
                    // characters are kept, so the key name is 5 to 7 characters long.
                    int length = (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 6;
                    Object[] result = new Object[1];
                    decode(encoded, length, result);
                    if (object.optInt(((String) result[0]).intern(), 0) > 0) {
                        // The toggle below sets the result from the parity of this sum: with
                        // flowSequence 0, i2 is 1, odd, so enabled stays false and the toggle
                        // makes it true.
                        int i2 = flowSequence + 1;
                        flowCounter = i2 % 128;
                        if (i2 % 2 == 0) {
                            enabled = true;
                        }
                        enabled ^= true;
                        int i3 = flowSequence + 75;
                        flowCounter = i3 % 128;
                    }
                }
                int i4 = flowCounter + 69;
                flowSequence = i4 % 128;
                return enabled;
            }

            // Decodes an obfuscated string into out[0]
            private static void decode(int[] input, int length, Object[] out) {
                BlockState state = new BlockState();
                char[] block = new char[4];
                // Two chars per input int; since each block reads input[index] and input[index +
                // 1], the input must hold an even number of ints.
                char[] output = new char[input.length * 2];
                int[] keys = keySchedule;
                if (keys != null) {
                    int keyCount = keys.length;
                    // Only the length of this decoded array is used later, where it sizes
                    // roundKeys.
                    int[] decodedKeys = new int[keyCount];
                    for (int i = 0; i < keyCount; i++) {
                        decodedKeys[i] = KeyDecoder.decode(keys[i]);
                    }
                    keys = decodedKeys;
                }
                int count = keys.length;
                int[] roundKeys = new int[count];
                // Decodes the schedule a second time; this copy supplies the actual round key
                // values.
                int[] source = keySchedule;
                if (source != null) {
                    int i1 = decodeCounter + 89;
                    decodeSequence = i1 % 128;
                    int sourceLength = source.length;
                    int[] copy = new int[sourceLength];
                    for (int i = 0; i < sourceLength; i++) {
                        int i2 = decodeSequence + 99;
                        decodeCounter = i2 % 128;
                        copy[i] = KeyDecoder.decode(source[i]);
                    }
                    int i3 = decodeSequence + 9;
                    decodeCounter = i3 % 128;
                    source = copy;
                }
                // count equals the schedule length, so every decoded entry is copied.
                System.arraycopy(source, 0, roundKeys, 0, count);
                state.index = 0;
                while (state.index < input.length) {
                    block[0] = (char) (input[state.index] >> 16);
                    block[1] = (char) input[state.index];
                    block[2] = (char) (input[state.index + 1] >> 16);
                    block[3] = (char) input[state.index + 1];
                    // Recombines the four 16-bit chars into left and right 32-bit halves,
                    // mirroring the split made above.
                    state.left = (block[0] << 16) + block[1];
                    state.right = (block[2] << 16) + block[3];
                    // The round keys are passed to permute before and after each block, so a
                    // block's key order depends on the blocks processed before it.
                    BlockState.permute(roundKeys);
                    int round = 0;
                    while (round < 16) {
                        int i1 = decodeSequence + 43;
                        decodeCounter = i1 % 128;
                        if (i1 % 2 == 0) {
                            state.left |= roundKeys[round];
                            int next = RoundMixer.mix(state, BlockState.feistel(state.left), state, state);
                            state.left = state.right;
                            state.right = next;
                            round += 53;
                            continue;
                        }
                        // Each round mixes a round key into the left half, runs it through the
                        // round function and mixer, then swaps halves so the new right half is the
                        // mixer's result.
                        state.left ^= roundKeys[round];
                        int next = RoundMixer.mix(state, BlockState.feistel(state.left), state, state);
                        state.left = state.right;
                        state.right = next;
                        round++;
                    }
                    // Swapping the halves back undoes the swap made by the last round, and round
                    // keys 16 and 17 then whiten the output.
                    int left = state.left;
                    state.left = state.right;
                    state.right = left;
                    state.right ^= roundKeys[16];
                    state.left ^= roundKeys[17];
                    block[0] = (char) (state.left >>> 16);
                    block[1] = (char) state.left;
                    block[2] = (char) (state.right >>> 16);
                    block[3] = (char) state.right;
                    BlockState.permute(roundKeys);
                    // Block data lands at index * 2 onward, two chars per consumed int, matching
                    // the output array's size.
                    output[state.index * 2] = block[0];
                    output[state.index * 2 + 1] = block[1];
                    output[state.index * 2 + 2] = block[2];
                    output[state.index * 2 + 3] = block[3];
                    CipherSupport.Cursor.advance(state, state);
                }
                // Keeps only the first length chars; any decoded chars beyond that are dropped.
                out[0] = new String(output, 0, length);
            }
        };
        int i1 = sequence2 + 125;
        opCounter = i1 % 128;
        return policy;
    }

    /**
     * Forwards tunnel events to the most recent pending item
     */
    static final class EventDispatcher extends Base.TunnelController {
        /**
         * Events go to getLast(), the most recently added item; each forwarder checks isEmpty
         * first because getLast on an empty ArrayDeque throws NoSuchElementException.
         */
        final Deque<Events.Item> pending = new ArrayDeque<>();
        final Context context;
        private final SessionDelegate delegate;

        /**
         * Holds the state last passed to setState on API 29 and later, starting at 0; below API 29
         * it is never updated.
         */
        int lastSdkLevel = 0;

        EventDispatcher(final VpnController2 context, final Events.NotificationProvider sessionHandler, final Tracker workScheduler) {
            this.context = context;
            // The delegate is built once here and the same instance is returned by every
            // getComponents call.
            this.delegate = new SessionDelegate(context, sessionHandler, workScheduler);
        }

        @Override
        public final Base.TunnelController.TunnelListener getComponents() {
            return delegate;
        }

        @Override
        public final void setState(int state) {
            // The base class records the state first; forwarding to the pending item happens
            // after, and only on API 29 and later.
            super.setState(state);
            if (Build.VERSION.SDK_INT >= 29) {
                // A repeated state is suppressed except 0, which is always forwarded: states 2, 2,
                // 0, 0 forward 2, 0 and 0.
                if (!pending.isEmpty() && (state != lastSdkLevel || state == 0)) this.pending.getLast().onStateChanged(state);
                // Recorded even when no item is pending, so a later item does not hear a state
                // that was already seen.
                lastSdkLevel = state;
            }
        }

        @Override
        public final void onBindFailed() {
            if (!pending.isEmpty())
                this.pending.getLast().onBindFailed();
        }

        @Override
        public final void reportError(final Events.Item.SiteStatus status) {
            if (!pending.isEmpty())
                this.pending.getLast().onError(status);
        }
    }

    /**
     * Reports the result of a deactivation to a callback
     */
    final class ConfigCallback implements Dispatcher.DeactivateCallback {
        /**
         * Keeps the enclosing controller so the session can be read when the deactivation
         * completes.
         */
        private VpnController2 owner = VpnController2.this;
        private final Events.Callback callback;

        /**
         * @param callback receives the session or the error reason
         */
        ConfigCallback(final Events.Callback callback) {
            this.callback = callback;
        }

        @Override
        public final void onComplete() {
            // Session info is read at completion time, and the service is refreshed only while the
            // VPN reports a connected state.
            callback.onSession(owner.getSessionInfo());
            if (AppController.getVpnState().isConnected()) AppController.getService().update();
        }

        @Override
        public final void onError(final Dispatcher.DeactivateCallback.DeactivateReason error) {
            final Events.Callback.ErrorReason errorReason;
            // A reason not listed here becomes UnknownReason; a null reason makes the enum switch
            // throw NullPointerException.
            switch (error) {
                case InvalidToken:
                    errorReason = Events.Callback.ErrorReason.InvalidToken;
                    break;
                case BadParameter:
                    errorReason = Events.Callback.ErrorReason.BadParameter;
                    break;
                case Again:
                    errorReason = Events.Callback.ErrorReason.Again;
                    break;
                case RequestFailed:
                    errorReason = Events.Callback.ErrorReason.RequestFailed;
                    break;
                case SubNotExt:
                    errorReason = Events.Callback.ErrorReason.SubNotExt;
                    break;
                default:
                    errorReason = Events.Callback.ErrorReason.UnknownReason;
                    break;
            }
            callback.onError(errorReason);
        }
    }

    /**
     * Runs the dispatcher's change notification on the main thread
     */
    public static final class MainThreadAction implements Events.Item.SiteError {
        /**
         * Recreates the action from a Parcel.
         */
        public static final Parcelable.Creator<MainThreadAction> CREATOR = new Parcelable.Creator<MainThreadAction>() {
            @Override
            public MainThreadAction createFromParcel(final Parcel source) {
                // Reads nothing from the parcel, matching writeToParcel, which writes nothing; a
                // round trip yields a fresh, equivalent action.
                return new MainThreadAction((byte) 0);
            }

            @Override
            public MainThreadAction[] newArray(final int size) {
                return new MainThreadAction[size];
            }
        };

        private MainThreadAction() {
        }

        /**
         * The marker byte is ignored; this constructor only gives the parcel creator a callable
         * entry point.
         */
        public MainThreadAction(byte marker) {
            this();
        }

        @Override
        public final void notifyChanged() {
            // On the main thread the monitor is notified at once; otherwise the same call is
            // posted to the main looper, where it takes this direct path.
            if (VpnController2.isOnMainThread()) {
                AppController.getMonitor().notifyChanged();
                return;
            }
            final MainThreadAction self = this;
            new MainTask() {
                @Override
                public final Object call() {
                    self.notifyChanged();
                    return null;
                }
            }.runOnHandler(new Handler(Looper.getMainLooper()));
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(final Parcel dest, final int flags) {
        }
    }
}
