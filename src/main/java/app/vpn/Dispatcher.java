package app.vpn;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Static front to Core. The configuration entry points hold the class lock, but the tracking
 * methods from prepare onward call Core without it.
 */
public class Dispatcher {

    public enum Stage {
        STARTED,
        COMPLETED,
        CANCELLED,
        FAILED;

        @Override
        public final String toString() {
            // Locale.US keeps the names the same on every device, e.g. "failed" even under a
            // Turkish locale, where 'I' would lowercase to a dotless i.
            return super.toString().toLowerCase(Locale.US);
        }
    }
    private static Core core;

    /**
     * Initialize the Dispatcher with the given context.
     *
     * @param context Context.
     */
    public static void initialize(final Context context) {

        synchronized (Dispatcher.class) {
            initializeLocked(context);
        }
    }

    private static void initializeLocked(final Context context) {
        // Takes the same monitor again, which Java allows within one thread, so this method also
        // works when a caller already holds the lock.
        synchronized (Dispatcher.class) {
            Core.initPreferenceStore(null, context);
        }
    }

    /**
     * Configure the dispatcher with an endpoint URL and the SSL socket factory to use for it.
     *
     * @param aEndpointUrl - Endpoint URL.
     * @param sslFactory   - SSLSocketFactory for the endpoint.
     */
    public static void configure(String aEndpointUrl,
                                 final SSLSocketFactory sslFactory) {

        synchronized (Dispatcher.class) {
            Core.upload(aEndpointUrl, sslFactory);
        }
    }

    /**
     * Enables or disables the dispatcher.
     *
     * @param isEnabled - false to disable and true to enable.
     */
    public static void setEnabled(final boolean isEnabled) {

        synchronized (Dispatcher.class) {
            Core.setEnabled(isEnabled);
        }
    }

    /**
     * Stop the Dispatcher.
     */
    public static void stop() {
        synchronized (Dispatcher.class) {
            // Stopping is done by opting out, not by calling setEnabled(false).
            Core.setOptIn(false);
        }
    }

    /**
     * Adds a consent config.
     *
     * @param consentConfig - Consent Config listener.
     */
    public static void addListener(final ConsentConfig consentConfig) {
        synchronized (Dispatcher.class) {
            Core.enqueue(consentConfig);
        }
    }

    /**
     * Add an event to be sent.
     *
     * @param versionedJsonPayload - Payload event.
     */
    public static void registerHandler(final VersionedJsonPayload versionedJsonPayload) {

        synchronized (Dispatcher.class) {
            Core.submitEvent(versionedJsonPayload);
        }
    }

    /**
     * Flushes the pending events.
     */
    public static void flushEvents() {
        synchronized (Dispatcher.class) {
            Core.flushQueue(5);
        }
    }

    /**
     * Flushes everything pending in the core.
     */
    public static void clearState() {
        synchronized (Dispatcher.class) {
            Core.flushAll();
        }
    }

    /**
     * Tracks a launch; the flag passed on depends on the state counter.
     */
    public static void prepare()
    {
        stateA = (stateB + 9) % 128;
        if (stateA % 2 != 0) {
            Core.trackLaunch(null, true);
        } else {
            Core.trackLaunch(null, false);
        }
    }

    /*
     * Tracks the given campaign parameters.
     * @param campaignParams CampaignParams
     */
    public static void track(final CampaignParams campaignParams)
    {
        stateB = (stateA + 1) % 128;
        Core.trackMarketing(campaignParams, null, true);
        stateB = (stateA + 117) % 128;
    }

    /**
     * Records a step of an in-app purchase.
     *
     * @param step      - purchase stage.
     * @param storeData - purchase data.
     * @param messages  - error report.
     */
    public static void send(final Stage step,
                            final ProductPurchase storeData,
                            final ErrorReport messages) {
    stateA = (stateB + 5) % 128;
    Core.trackPurchase(step, storeData, messages, true);
    stateB = (stateA + 55) % 128;
    }

    /**
     * Records a view by the user.
     *
     * @param event        - view name.
     * @param payload      - payload, not passed on.
     * @param isBackground - Background flag.
     */
    public static void trackView(final String event,
                                 final JSONObject payload,
                                 final boolean isBackground) {
        stateA = (stateB + 3) % 128;
        boolean b = stateA % 2 != 0;
        // The payload argument is dropped; only the view name and the background flag reach the
        // core, under the kind "view".
        Core.trackUserInteraction("view", event, null, null, isBackground);
        if (!b) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Records a custom developer event.
     *
     * @param name       - event name.
     * @param payload    - payload.
     * @param messages   - Messages.
     * @param background - Background flag.
     */
    public static void trackEvent(final String name,
                                  final JSONObject payload,
                                  final ErrorReport messages,
                                  final boolean background) {
        stateA = (stateB + 19) % 128;
        boolean b = stateA % 2 == 0;
        // Unlike trackView, the payload and the messages are passed on to the core.
        Core.trackAppAction(name, payload, messages, background);
        if (b) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Enqueues a batch of metric records; always sent with the background flag off.
     *
     * @param values
     *            - value samples.
     * @param events
     *            - event records.
     * @param isBackground
     *            - Background flag, not passed on.
     */
    public static void sendBatch(final List<PerfMetrics.ValueSample> values,
                                 final List<PerfMetrics.EventRecord> events,
                                 final boolean isBackground) {

        stateB = (stateA + 89) % 128;
        sendBatchInternal(values, events, false);
    }


    /**
     * Passes a batch of metric records to the core.
     *
     * @param values       - value samples.
     * @param events       - event records.
     * @param isBackground - Background flag.
     */
    private static void sendBatchInternal(final List<PerfMetrics.ValueSample> values,
                                          final List<PerfMetrics.EventRecord> events,
                                          final boolean isBackground) {
        stateA = (stateB + 99) % 128;
        boolean b = stateA % 2 != 0;
        // The third argument is always null here.
        Core.trackMetrics(values, events, null, isBackground);
        if (!b) {
            int zero = 6 / 0;
        }
        stateB = (stateA + 85) % 128;
        if (stateB % 2 == 0) {
        } else {
            ((Object) null).hashCode();
        }
    }
    private static int stateA=1;
    private static int stateB;
    private static int seed;
static void initSeed() {
seed = 1434181213;
}
static {
  initSeed();
  SystemClock.currentThreadTimeMillis();
  ViewConfiguration.getMinimumFlingVelocity();
  Color.blue(0);
  // The single Core instance is created when the class loads, before any entry point can run.
  core = new Core();
  stateB = (stateA + 77) % 128;
}
}
