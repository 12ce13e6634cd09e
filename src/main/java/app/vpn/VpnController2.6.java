/*
 * Connects the app's VPN host interfaces to the shared monitor returned by
 * AppController.getMonitor(), mostly by forwarding requests, fetches, event posts and submit or
 * cancel calls to it and translating its callbacks. The protocol-log feature carries the main
 * state: getProtlogConfig lazily builds a LogSettings from the "SdkProtlogConfig" preference and
 * caches it in settings2. turnOn, turnOff and clearData send a config state through requestConfig,
 * whose callback stores a successful reply and reports a failure by its reason, and sendIfDue
 * schedules an upload while the cached config is still valid. The nested EventDispatcher routes
 * tunnel controller signals to the newest queued item. The static counters sequence2 and opCounter
 * are shared by all instances and are stepped by most methods.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.preference.ListPreference;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VpnController2 extends AppController implements Host, Dispatcher.Listener,
        Lifecycle.Validator, Scheduler.SubscriptionDetailListener,
        Receiver.TimerListener, Listener.BrowsingListener, Listener.TrackingListener,
        Listener.GatewayListener, SharedPreferences.OnSharedPreferenceChangeListener,
        AppOpsManager.OnOpChangedListener {

    /**
     * Both counters are always stored as a value modulo 128, so they stay within 0..127 after each
     * update.
     */
    static int sequence2;
    static int opCounter;

    private final WatchdogService2.Storage settings;
    /**
     * Filled on first read by getProtlogConfig and kept until turnOn sets it back to null, which
     * makes the next read load the stored JSON again.
     */
    private Events.SessionState settings2;

    private static char[] keyChars4;
    private final Events.Config config;
    private EventDispatcher queueState;
    private final Host.State appState;
    /**
     * Copy-on-write sets ignore duplicate registrations, and iteration works on a snapshot, so
     * listeners may be added or removed while others are being notified.
     */
    private final Set<Events.Observer> listeners = new CopyOnWriteArraySet<>();
    private final Set<Events.EventCallback> clientListeners = new CopyOnWriteArraySet<>();

    /**
     * Adapts a Dispatcher deactivate callback to an Events.Callback: on success it reports the
     * owner's profile, and on error it maps the dispatcher's reason to the matching callback
     * reason.
     */
    final class ConfigCallback implements Dispatcher.DeactivateCallback {

        private final Events.Callback callback;
        private VpnController2 owner = VpnController2.this;

        ConfigCallback(final Events.Callback callback1) {
            callback = callback1;
        }

        @Override
        public final void onComplete() {
            // The profile is reported first; the service update only follows when the VPN state is
            // active, so an inactive VPN just receives the callback.
            callback.onSession(owner.getProfile());
            if (AppController.getVpnState().isActive()) {
                AppController.getService().update();
            }
        }

        @Override
        public final void onError(final Dispatcher.DeactivateCallback.DeactivateReason deactivateReason) {
            final Events.Callback callback1 = callback;
            final Events.Callback.ErrorReason errorReason;
            // Each named DeactivateReason maps to the ErrorReason with the same name, and any
            // other value falls to UnknownReason; a null reason would throw NullPointerException
            // in the switch before any callback runs.
            switch (deactivateReason) {
                case InvalidToken: {
                    errorReason = Events.Callback.ErrorReason.InvalidToken;
                    break;
                }
                case BadParameter: {
                    errorReason = Events.Callback.ErrorReason.BadParameter;
                    break;
                }
                case Again: {
                    errorReason = Events.Callback.ErrorReason.Again;
                    break;
                }
                case RequestFailed: {
                    errorReason = Events.Callback.ErrorReason.RequestFailed;
                    break;
                }
                case SubNotExt: {
                    errorReason = Events.Callback.ErrorReason.SubNotExt;
                    break;
                }
                default: {
                    errorReason = Events.Callback.ErrorReason.UnknownReason;
                    break;
                }
            }
            callback1.onError(errorReason);
        }
    }

    /**
     * Parcelable site-error item with no fields: writeToParcel writes nothing and CREATOR ignores
     * the parcel and builds a fresh instance, so a parcel round trip carries no state.
     */
    public static final class MainThreadAction implements Events.Item.SiteError {

        public static final Parcelable.Creator<MainThreadAction> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                // The byte argument only selects the public constructor and is not stored.
                return new MainThreadAction((byte) 0);
            }

            @Override
            public Object[] newArray(int size) {
                return new MainThreadAction[size];
            }
        };

        private MainThreadAction() {
        }

        public MainThreadAction(final byte b) {
            this();
        }

        @Override
        public final void notifyChanged() {
            // The site error is dispatched only when isStartupPending returns true; otherwise the
            // action schedules itself again, and this repeats on every retry until that check
            // passes.
            if (VpnController2.isStartupPending()) {
                AppController.getMonitor().dispatchSiteError();
                return;
            }
            // Not ready yet: retry on the main thread.
            final MainThreadAction action = this;
            // A new main-looper Handler is built for each retry; the task only calls notifyChanged
            // again and returns null.
            new MainThreadTask() {
                @Override
                public final Object call() {
                    action.notifyChanged();
                    return null;
                }
            }.executeOn(new Handler(Looper.getMainLooper()));
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(final Parcel parcel, final int n) {
        }
    }

    /**
     * Tunnel controller whose error, bind and state callbacks act only on the last item in pending
     * and do nothing to any item when pending is empty.
     */
    static final class EventDispatcher extends Base.TunnelController {

        private final SessionDelegate delegate;

        /**
         * Items are read from the tail, so the most recently added item is the one that receives
         * tunnel signals.
         */
        final Deque<Events.Item> pending = new ArrayDeque<>();
        final Context context;

        /**
         * Last state value seen by setState on API level 29 or higher; it starts at 0.
         */
        int lastSdkLevel = 0;

        EventDispatcher(final VpnController2 vpnController2, final Events.NotificationProvider notificationProvider, final Tracker tracker) {
            super();
            // The outer controller is passed in as the Context, so the dispatcher and its delegate
            // share the controller's context.
            context = vpnController2;
            delegate = new SessionDelegate(vpnController2, notificationProvider, tracker);
        }

        @Override
        public final Base.TunnelController.TunnelListener getComponents() {
            return delegate;
        }

        @Override
        public final void onBindFailed() {
            if (!pending.isEmpty()) {
                pending.getLast().clearExclusions();
            }
        }

        @Override
        public final void reportError(final Events.Item.SiteStatus siteStatus) {
            if (!pending.isEmpty()) {
                pending.getLast().setErrorListener(siteStatus);
            }
        }

        @Override
        public final void setState(final int validStatus) {
            // The superclass always receives the state, whatever the platform level.
            super.setState(validStatus);
            if (Build.VERSION.SDK_INT >= 29) {
                // Only forward changed values; zero is always forwarded.
                if (!pending.isEmpty() && (validStatus != lastSdkLevel || validStatus == 0)) {
                    pending.getLast().setFlags(validStatus);
                }
                // Updated even when pending is empty; for example, states 3, 3, 0, 0, 5 forward 3,
                // skip the repeated 3, forward both zeros and then 5.
                lastSdkLevel = validStatus;
            }
        }
    }

    /**
     * Hands the sink to the monitor's postEvent; nothing else is done with it here.
     */
    @Override
    public final void sendEvent(final Events.EventSink eventSink) {
        final int counter = opCounter + 115;
        sequence2 = counter % 128;
        AppController.getMonitor().postEvent(eventSink);
        if (counter % 2 == 0) {
            final int length = ((Object[]) null).length;
        }
    }

    /**
     * Both branches pass the same four arguments to the monitor's postRequest and return its
     * result unchanged.
     */
    @Override
    public final boolean postRequest(final String methods, final String ntypes, final JSONObject jsonObject, final Host.ProgressCallback progressCallback) {
        final int counter = sequence2 + 67;
        opCounter = counter % 128;
        final boolean b = counter % 2 != 0;
        final Dispatcher monitor = AppController.getMonitor();
        boolean b2;
        if (b) {
            b2 = monitor.postRequest(methods, ntypes, jsonObject, progressCallback);
            final Object o = null;
            o.hashCode();
        }
        else {
            b2 = monitor.postRequest(methods, ntypes, jsonObject, progressCallback);
        }
        return b2;
    }

    @Override
    public final boolean fetchData(final String s, final boolean b, final Host.FetchCallback fetchCallback) {
        final int counter = opCounter + 27;
        sequence2 = counter % 128;
        // The second argument to fetch comes from counter parity, not from the caller: with
        // opCounter at 0, counter is 27, sequence2 becomes 27 and the flag is true; the caller's b
        // is passed third.
        final boolean flag = counter % 2 != 0;
        final boolean c = AppController.getMonitor().fetch(s, flag, b, fetchCallback);
        final int counter2 = sequence2 + 13;
        opCounter = counter2 % 128;
        if (counter2 % 2 != 0) {
            final int length = ((Object[]) null).length;
        }
        return c;
    }

    // Keeps the first part of the key and replaces the word characters of the second with 'x'.
    @Override
    public final String getMaskedKey() {
        final int counter = sequence2 + 91;
        opCounter = counter % 128;
        String[] split;
        if (counter % 2 != 0) {
            final String key = AppController.getMonitor().getCredentials().getToken();
            try {
                // Only the token text before the first comma (char code 44) is used, split at the
                // first dash; with no comma indexOf gives -1, substring throws, and the catch
                // returns an empty string.
                split = key.substring(0, key.indexOf(44)).split("-", 2);
                // The limit of 2 keeps any later dashes inside the second part, so "ab-cd" after
                // the cut has two parts while "abcd" has one and returns "".
                if (split.length != 2) {
                    return "";
                }
            }
            catch (IndexOutOfBoundsException ex) {
                return "";
            }
        }
        else {
            final String key2 = AppController.getMonitor().getCredentials().getToken();
            try {
                split = key2.substring(0, key2.indexOf(44)).split("-", 2);
                if (split.length != 2) {
                    return "";
                }
            }
            catch (IndexOutOfBoundsException ex2) {
                return "";
            }
        }
        final String s;
        try {
            // \w matches letters, digits and underscore, so other characters survive: a token
            // "ab-cd12,zz" gives "ab-xxxx", and "ab-c-d,zz" gives "ab-x-x".
            s = split[0] + "-" + split[1].replaceAll("\\w", "x");
        }
        catch (IndexOutOfBoundsException ex3) {
            return "";
        }
        final int counter2 = sequence2 + 117;
        opCounter = counter2 % 128;
        if (counter2 % 2 != 0) {
            final Object o2 = null;
            o2.hashCode();
        }
        return s;
    }

    @Override
    public final Events.Config getSettings2() {
        // Returns the config field set at construction; the counter steps do not change which
        // object is returned.
        opCounter = (sequence2 + 101) % 128;
        final Events.Config config = this.config;
        final int counter = sequence2 + 29;
        opCounter = counter % 128;
        if (counter % 2 == 0) {
            return config;
        }
        final Object o = null;
        o.hashCode();
        return config;
    }

    @Override
    public final void submitRequest(final String s, final Events.Callback callback) {
        // A fresh ConfigCallback wraps the caller's callback; if the monitor refuses the submit,
        // the caller gets RequestIgnored at once, otherwise results arrive later through the
        // wrapper.
        if (!AppController.getMonitor().submit(s, new ConfigCallback(callback))) {
            final int counter = sequence2 + 7;
            opCounter = counter % 128;
            callback.onError(Events.Callback.ErrorReason.RequestIgnored);
            final int counter2 = opCounter + 65;
            sequence2 = counter2 % 128;
        }
    }

    @Override
    public final void cancelRequest(final Events.Callback callback) {
        // Builds a new wrapper rather than reusing the one given to submit; when the monitor's
        // cancel returns false, the caller receives RequestIgnored.
        if (!AppController.getMonitor().cancel(new ConfigCallback(callback))) {
            final int counter = sequence2 + 57;
            opCounter = counter % 128;
            if (counter % 2 == 0) {
                callback.onError(Events.Callback.ErrorReason.RequestIgnored);
            }
            else {
                callback.onError(Events.Callback.ErrorReason.RequestIgnored);
                final int quotient = 63 / 0;
            }
        }
        final int counter2 = sequence2 + 103;
        opCounter = counter2 % 128;
    }

    @Override
    public final boolean isProtlogEnabled() {
        // Enabled only when a current request exists and its "prot-log" parameter is above zero;
        // optInt yields 0 for a missing or non-numeric value, so an absent key reads as disabled.
        final Request n = AppController.getMonitor().getCurrentRequest();
        boolean enabled = false;
        if (n != null) {
            final int counter = sequence2 + 117;
            opCounter = counter % 128;
            final JSONObject params = n.getParams();
            if (params.optInt("prot-log") > 0) {
                final int counter2 = opCounter + 93;
                sequence2 = counter2 % 128;
                enabled = true;
            }
        }
        return enabled;
    }

    @Override
    public final long getProtlogDuration() {
        final int counter = opCounter + 65;
        sequence2 = counter % 128;
        final Request n;
        if (counter % 2 != 0) {
            n = AppController.getMonitor().getCurrentRequest();
            if (n == null) {
                return 0L;
            }
        }
        else {
            n = AppController.getMonitor().getCurrentRequest();
            final Object o = null;
            o.hashCode();
            if (n == null) {
                return 0L;
            }
        }
        // optLong yields 0 when the key is missing, so a return of 0 means either no current
        // request or no duration set.
        final long optLong = n.getParams().optLong("prot-log-duration");
        final int counter2 = sequence2 + 61;
        opCounter = counter2 % 128;
        return optLong;
    }

    @Override
    public final long getNextTime() {
        final int counter = opCounter + 125;
        sequence2 = counter % 128;
        // Reads the timestamp from AppController's config; sendIfDue treats this value as the
        // current time when checking validity.
        final long s = AppController.getConfig().getTimestamp();
        final int counter2 = sequence2 + 75;
        opCounter = counter2 % 128;
        if (counter2 % 2 != 0) {
            final int length = ((Object[]) null).length;
            return s;
        }
        return s;
    }

    @Override
    public final Events.SessionState getProtlogConfig() {
        final int counter = sequence2 + 117;
        opCounter = counter % 128;
        if (this.settings2 == null) {
            try {
                // With no stored value the default "" is parsed, which throws JSONException, so
                // both a missing and a corrupt preference end in a LogSettings built from an empty
                // object.
                this.settings2 = new LogSettings(new JSONObject(AppController.getSettings().getString("SdkProtlogConfig", "")));
            }
            catch (JSONException ex) {
                this.settings2 = new LogSettings(new JSONObject());
            }
        }
        // The cached object is returned as is; requestConfig does not replace this cache, so it
        // stays until turnOn clears it.
        final Events.SessionState settings2 = this.settings2;
        final int counter2 = sequence2 + 83;
        opCounter = counter2 % 128;
        if (counter2 % 2 == 0) {
            return settings2;
        }
        final Object o2 = null;
        o2.hashCode();
        return settings2;
    }

    /**
     * Sends the requested state to the monitor through setProtlog; the anonymous callback reads
     * the reply and reports to configListener, and no result is returned to the caller.
     */
    private void requestConfig(final Dispatcher.ConfigState configState, final Events.ConfigListener configListener) {
        final VpnController2 controller = this;
        AppController.getMonitor().setProtlog(configState, new Dispatcher.InfoCallback() {
            private static int opCounterB;
            private static int counter = 1;
            private static int sequence1 = 1;
            private static int infoCounter;
            // Source table that decodeString slices by offset and length after unmasking every
            // entry.
            private static char[] keyChars = {'\u86d8', '\u8692', '\u8692', '\u8696', '\u868e', '\u8689', '\u86d7', '\u868e',
                    '\u8693', '\u8693', '\u8690', '\u8691', '\u868c'};

            @Override
            public final void onInfo(final JSONObject jsonObject) {
                final int step = infoCounter + 65;
                sequence1 = step % 128;
                final boolean ok;
                if (step % 2 == 0) {
                    final Object[] decoded = new Object[1];
                    decodeString(new byte[] {0, 0, 1, 0, 0, 1}, true, new int[] {0, 6, 0, 0}, decoded);
                    // The reply counts as successful only when the field named by the decoded
                    // string equals "ok"; a missing field defaults to "error" and takes the
                    // failure path.
                    ok = "ok".equals(jsonObject.optString(((String) decoded[0]).intern(), "error"));
                }
                else {
                    final Object[] decoded = new Object[1];
                    decodeString(new byte[] {0, 0, 1, 0, 0, 1}, true, new int[] {0, 6, 0, 0}, decoded);
                    ok = "ok".equals(jsonObject.optString(((String) decoded[0]).intern(), "error"));
                }
                if (ok) {
                    // On success the listener hears first, then the raw reply is stored under
                    // "SdkProtlogConfig" with apply, which writes asynchronously, and finally a
                    // second LogSettings from the same reply goes to applyProtlogConfig.
                    configListener.onDataUpdate(new LogSettings(jsonObject));
                    AppController.getSettingsEditor().putString("SdkProtlogConfig", jsonObject.toString()).apply();
                    VpnController2.applyProtlogConfig(controller, new LogSettings(jsonObject));
                    final int step2 = infoCounter + 21;
                    sequence1 = step2 % 128;
                    return;
                }
                final Events.ConfigListener listener = configListener;
                final Object[] decoded = new Object[1];
                decodeString(new byte[] {1, 1, 1, 1, 1, 0, 1}, true, new int[] {6, 7, 0, 3}, decoded);
                // A failed reply passes its own "reason" text to the listener, or the decoded
                // fallback text when the reply has no reason.
                listener.onKeyChanged(jsonObject.optString("reason", ((String) decoded[0]).intern()));
            }

            @Override
            public final void onFailure() {
                final int step = infoCounter + 31;
                sequence1 = step % 128;
                // Used when the request itself fails, so the listener gets a fixed reason instead
                // of one from a reply.
                configListener.onKeyChanged("request-failed");
                final int step2 = infoCounter + 87;
                sequence1 = step2 % 128;
            }

            // Builds a string from a slice of keyChars: unmask, chain-combine, rotate, reverse, shift.
            private static void decodeString(final byte[] mode, final boolean reverse, final int[] params, final Object[] out) {
                // params holds offset, length, shift and rotation in that order; mode must have at
                // least length entries or indexing throws.
                final IndexCursor cursor = new IndexCursor();
                final int offset = params[0];
                final int length = params[1];
                final int shift = params[2];
                final int rotation = params[3];
                char[] source = keyChars;
                if (source != null) {
                    final int sourceLength = source.length;
                    final char[] unmasked = new char[sourceLength];
                    for (int i = 0; i < sourceLength; i++) {
                        final int step = opCounterB + 21;
                        counter = step % 128;
                        unmasked[i] = CharTransform.unmask(source[i]);
                    }
                    source = unmasked;
                }
                char[] copy = new char[length];
                System.arraycopy(source, offset, copy, 0, length);
                if (mode != null) {
                    final char[] combined = new char[length];
                    cursor.index = 0;
                    char previous = '\0';
                    while (cursor.index < length) {
                        final int step = counter + 23;
                        opCounterB = step % 128;
                        // Each position uses one of two combiners chosen by its mode byte, and
                        // each receives the previous output character, so every result depends on
                        // all earlier ones; the loop relies on Shuffler.advance to move the cursor
                        // forward.
                        if (mode[cursor.index] == 1) {
                            combined[cursor.index] = ListPreference.e.K(copy[cursor.index], previous);
                        }
                        else {
                            combined[cursor.index] = CipherTable.CharCipher.combine(copy[cursor.index], previous);
                        }
                        previous = combined[cursor.index];
                        Shuffler.advance(cursor, cursor);
                    }
                    copy = combined;
                }
                if (rotation > 0) {
                    final char[] rotated = new char[length];
                    System.arraycopy(copy, 0, rotated, 0, length);
                    // Rotates left by rotation places: with length 5 and rotation 2, "abcde"
                    // becomes "cdeab".
                    final int rest = length - rotation;
                    System.arraycopy(rotated, 0, copy, rest, rotation);
                    System.arraycopy(rotated, rotation, copy, 0, rest);
                }
                if (reverse) {
                    final char[] reversed = new char[length];
                    cursor.index = 0;
                    final int step = counter + 111;
                    opCounterB = step % 128;
                    while (cursor.index < length) {
                        reversed[cursor.index] = copy[length - cursor.index - 1];
                        cursor.index++;
                    }
                    copy = reversed;
                }
                if (shift > 0) {
                    cursor.index = 0;
                    while (cursor.index < length) {
                        // Subtracts the shift from every character after rotation and reversal, so
                        // these steps run in a fixed order.
                        copy[cursor.index] = (char) (copy[cursor.index] - params[2]);
                        cursor.index++;
                    }
                }
                out[0] = new String(copy);
            }
        });
        final int counter = opCounter + 23;
        sequence2 = counter % 128;
    }

    @Override
    public final void turnOn(final Events.ConfigListener configListener) {
        final int counter = opCounter + 115;
        sequence2 = counter % 128;
        // Resets the monitor's protocol-log state before the config check, so the On request
        // always starts from a reset.
        AppController.getMonitor().resetProtlog();
        // If the cached config is not valid, the cache and both stored keys are dropped, so the
        // next getProtlogConfig builds from an empty object until a successful reply is stored.
        if (!this.getProtlogConfig().isValid()) {
            final int counter2 = sequence2 + 45;
            opCounter = counter2 % 128;
            if (counter2 % 2 != 0) {
                this.settings2 = null;
                AppController.getSettingsEditor().remove("SdkProtlogConfig").remove("SdkProtlogNext").apply();
                final int quotient = 41 / 0;
            }
            else {
                this.settings2 = null;
                AppController.getSettingsEditor().remove("SdkProtlogConfig").remove("SdkProtlogNext").apply();
            }
        }
        this.requestConfig(Dispatcher.ConfigState.On, configListener);
        final int counter3 = opCounter + 79;
        sequence2 = counter3 % 128;
    }

    @Override
    public final void turnOff(final Events.ConfigListener configListener) {
        final int counter = sequence2 + 89;
        opCounter = counter % 128;
        // Unlike turnOn and clearData, this neither resets the monitor nor touches the stored
        // preferences; it only sends the Off state.
        this.requestConfig(Dispatcher.ConfigState.Off, configListener);
        final int counter2 = sequence2 + 95;
        opCounter = counter2 % 128;
        if (counter2 % 2 == 0) {
            return;
        }
        final int quotient = 20 / 0;
    }

    @Override
    public final void clearData(final Events.ConfigListener configListener) {
        final int counter = sequence2 + 63;
        opCounter = counter % 128;
        // Resets the monitor and then requests Clear; the stored "SdkProtlogConfig" is left alone
        // until a successful reply overwrites it.
        AppController.getMonitor().resetProtlog();
        this.requestConfig(Dispatcher.ConfigState.Clear, configListener);
        final int counter2 = sequence2 + 13;
        opCounter = counter2 % 128;
        if (counter2 % 2 == 0) {
            return;
        }
        final Object o = null;
        o.hashCode();
    }

    // Counts the arrays found two object levels below the given object.
    private static int countNestedArrays(final JSONObject jsonObject) {
        // Only values two object levels down are checked: {"a":{"b":{"c":[1],"d":2}},"e":[3]}
        // gives 1, because the top-level array under "e" and non-object values above that depth
        // are skipped.
        final Iterator<String> keys = jsonObject.keys();
        int count = 0;
        while (keys.hasNext()) {
            final Object value = jsonObject.opt(keys.next());
            if (!(value instanceof JSONObject)) {
                continue;
            }
            final JSONObject jsonObject2 = (JSONObject) value;
            final Iterator<String> keys2 = jsonObject2.keys();
            final int counter = sequence2 + 57;
            opCounter = counter % 128;
            while (keys2.hasNext()) {
                final Object value2 = jsonObject2.opt(keys2.next());
                if (value2 instanceof JSONObject) {
                    final int counter2 = opCounter + 33;
                    sequence2 = counter2 % 128;
                    final JSONObject jsonObject3 = (JSONObject) value2;
                    final Iterator<String> keys3 = jsonObject3.keys();
                    while (keys3.hasNext()) {
                        if (jsonObject3.opt(keys3.next()) instanceof JSONArray) {
                            final int counter3 = sequence2 + 49;
                            opCounter = counter3 % 128;
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns false without scheduling when the config's validUntil is earlier than getNextTime;
     * an equal value still counts as valid, so validUntil 100 with a time of 100 goes on to
     * schedule.
     */
    @Override
    public final boolean sendIfDue(final Events.JsonConfigSource jsonConfigSource) {
        final int counter = sequence2 + 39;
        opCounter = counter % 128;
        final Events.SessionState protlogConfig;
        if (counter % 2 != 0) {
            protlogConfig = this.getProtlogConfig();
            final long validUntil = protlogConfig.getValidUntil();
            final long now = this.getNextTime();
            final int quotient = 85 / 0;
            if (validUntil < now) {
                return false;
            }
        }
        else {
            protlogConfig = this.getProtlogConfig();
            if (protlogConfig.getValidUntil() < this.getNextTime()) {
                return false;
            }
        }
        // The stored "SdkProtlogNext" time takes priority, and the config's own next upload time
        // is used only when that key is absent; the monitor's scheduleUpload result is returned.
        final long nextUpload = AppController.getSettings().getLong("SdkProtlogNext", protlogConfig.getNextUploadTime());
        final boolean c = AppController.getMonitor().scheduleUpload(nextUpload, new ConfigLoadCallback(this, jsonConfigSource));
        final int counter2 = opCounter + 1;
        sequence2 = counter2 % 128;
        if (counter2 % 2 != 0) {
            return c;
        }
        final int quotient = 2 / 0;
        return c;
    }

}
