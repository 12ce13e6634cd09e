/*
 * Turns app events (launch, marketing, purchase, user interaction, application action and metrics)
 * into JSON objects and passes them to one shared UpstreamClient held in a static field. It also
 * passes a few control calls straight through to that client. Each track method gets its skeleton
 * from buildBaseEvent, adds its own section and hands the result to forwardJson. Purchase tracking
 * also keeps a per-product JSON cache in the preference store: a STARTED stage with a complete
 * purchase stores the payload under its product id, and any other stage removes that entry. The
 * cache can only be read or written after initPreferenceStore has created the store. Many methods
 * update the two static counters stepA and stepB, and the parity of those counters picks between
 * branches.
 */
package app.vpn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds analytics events and hands them to the {@link UpstreamClient}.
 * Holds only static state and methods.
 */
public final class EventTracker {

    // Counters used only by unscramble's branch conditions.
    private static int rotIndexA = 0;
    /**
     * Starts at 1 so the counter read in unscramble's first loop step has a defined starting
     * value.
     */
    private static int rotIndexB = 1;

    /**
     * Set only by initConstants and read only in unscramble's final XOR, so initConstants has to
     * run before any decoding.
     */
    private static long keyLong;
    private static int keyInt;
    private static char keyChar;

    // Counters that only drive the branch conditions of the methods below.
    private static int stepA;
    /**
     * The single client that every public method forwards to. It is created once in the class
     * initializer and never replaced.
     */
    private static final UpstreamClient dispatcher;
    /**
     * Stays null until initPreferenceStore runs. cacheSkuPrice and removeSkuPrice dereference it
     * without a check.
     */
    private static Reporter preferenceStore;
    /**
     * Kept in the range 0 to 127 by the % 128 in each update. It is rewritten from stepA + some
     * constant, and stepA is rewritten the same way from stepB.
     */
    private static int stepB;

    static {
        stepB = 1;
        // Runs inside the class initializer, so the key fields are set before any static method
        // can reach unscramble.
        initConstants();
        ViewConfiguration.getEdgeSlop();
        Color.green(0);
        // Built before any public method can be called, so the forwarding methods can use
        // dispatcher without a null check.
        dispatcher = new UpstreamClient();
        preferenceStore = null;
        // Worked case: stepA is still 0 here, so step is 115 and stepB becomes 115. That is odd,
        // so the branch below is skipped.
        int step = stepA + 115;
        stepB = step % 128;
        if (step % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Fills the three key fields read by unscramble. keyLong equals the constant it is XORed with
     * there, so that term adds nothing to each decoded char.
     */
    static void initConstants() {
        keyLong = 0XF515545DD45037E0L;
        keyChar = 0X8A96;
        keyInt = 0XD45037E0;
    }

    /**
     * Creates the preference store on first use and starts the dispatcher with it.
     * The passed store is not used.
     */
    public static void initPreferenceStore(final Reporter prefStore, Context context) {
        int step = stepA + 61;
        stepB = step % 128;
        // Both parity branches do the same thing. When a store already exists, the dispatcher is
        // restarted with it and the method returns, so later calls reuse the first store.
        if (step % 2 != 0) {
            if (preferenceStore != null) {
                dispatcher.start(preferenceStore, context);
                return;
            }
        } else {
            Reporter current = preferenceStore;
            ((Object) null).hashCode();
            if (current != null) {
                dispatcher.start(preferenceStore, context);
                return;
            }
        }
        // Reached only while preferenceStore is null, so the store is built from the given context
        // at most once per successful path.
        preferenceStore = new PrefsStringStore(context);

        step = stepA + 119;
        stepB = step % 128;
        int q = step % 2;
        // The dispatcher is started on both the first-call path and the reuse path, so each call
        // to this method leads to one start call.
        dispatcher.start(preferenceStore, context);
    }

    /**
     * Passes the url and socket factory unchanged to dispatcher.connect. The counter only decides
     * which of two branches makes that same call.
     */
    public static void upload(String url, SSLSocketFactory factory) {
        int step = stepA + 9;
        stepB = step % 128;
        if (step % 2 != 0)
            dispatcher.connect(url, factory);
        else {
            dispatcher.connect(url, factory);
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Forwards the flag unchanged to dispatcher.setConnected. The counter updates around it only
     * change branch state that later methods read.
     */
    public static void setEnabled(boolean enable) {
        int step = stepA + 19;
        stepB = step % 128;
        int c = step % 2;
        dispatcher.setConnected(enable);
        step = stepA + 115;
        stepB = step % 128;
        int n = step % 2;
    }

    /**
     * The argument is not used; the flag passed on follows the step counter.
     */
    public static void setOptIn(boolean meteredNetworksOptIn) {
        // The flag depends on stepA: when stepA is 0, step is 1, which is odd, so false is passed.
        // When stepA is 1, step is 2, so true is passed.
        int step = stepA + 1;
        stepB = step % 128;
        if (step % 2 != 0)
            dispatcher.setMetered(false);
        else
            dispatcher.setMetered(true);
        step = stepA + 91;
        stepB = step % 128;
        int r = step % 2;
    }

    /**
     * Unlike most methods here, this one derives stepA from stepB. Calling it shifts the branches
     * later chosen by methods that read stepA.
     */
    public static void enqueue(ConsentConfig consentData) {
        int step = stepB + 121;
        stepA = step % 128;
        if (step % 2 == 0) {
            dispatcher.enqueue(consentData);
        } else {
            dispatcher.enqueue(consentData);
            ((Object) null).hashCode();
        }
    }

    /**
     * Passes the payload object unchanged to dispatcher.forwardResponse. It is not wrapped by
     * buildBaseEvent.
     */
    public static void submitEvent(VersionedJsonPayload phase) {
        int step = stepA + 23;
        stepB = step % 128;
        if (step % 2 == 0) {
            dispatcher.forwardResponse(phase);
            ((Object) null).hashCode();
        } else {
            dispatcher.forwardResponse(phase);
        }
    }

    /**
     * The argument is not used; the code passed on follows the step counter.
     */
    public static void flushQueue(final int code) {
        // Worked case: when stepA is 0, step is 49, which is odd, so code 5 is sent. When stepA is
        // 1, step is 50, so code 2 is sent.
        int step = stepA + 49;
        stepB = step % 128;
        if (step % 2 != 0)
            dispatcher.setCode(5);
        else
            dispatcher.setCode(2);
        step = stepA + 27;
        stepB = step % 128;
        int k = step % 2;
    }

    /**
     * Only calls dispatcher.notifyOnline. The counter arithmetic before and after it moves stepA
     * and then stepB.
     */
    public static void flushAll() {
        int step = stepB + 65;
        stepA = step % 128;
        int h = step % 2;
        dispatcher.notifyOnline();
        step = stepA + 67;
        stepB = step % 128;
        int d = step % 2;
    }

    /**
     * Build up the base structure of every event.
     */
    private static JSONObject buildBaseEvent(String eventType, ErrorReport errorReport, boolean withConsentOverride) {
        // Every event gets a "type" entry first. The optional "error" and "consent" entries are
        // added after it.
        JSONObject e = new JSONObject();
        try {
            e.put("type", eventType);
            // A null report leaves out the "error" key entirely, rather than storing a null value.
            if (errorReport != null) {
                int step = stepB + 21;
                stepA = step % 128;
                if (step % 2 == 0) {
                    e.put("error", errorReport.getPayload());
                } else {
                    e.put("error", errorReport.getPayload());
                    int length = ((Object[]) null).length;
                }
            }
            // Adds a nested consent object with force_send set to true. When the flag is false, no
            // "consent" key is written.
            if (withConsentOverride) {
                JSONObject consentObject = new JSONObject();
                consentObject.put("force_send", true);
                e.put("consent", consentObject);
            }
        } catch (JSONException ex) {
            // On a JSON failure, the handler logs the exception text and then its stack trace, and
            // then falls through to return whatever was already put.
            char[] cArray = {};
            char[] cArray4 = {};
            char[] cArray7 = {};
            int int8 = ExpandableListView.getPackedPositionGroup(0L);
            char c2 = (char) (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);

            Object[] objArray = new Object[1];
            unscramble(cArray, cArray4, cArray7, int8, c2, objArray);
            Logger3.logError(((String) objArray[0]).intern(), ex.toString());
            char[] cArray1 = {};
            char[] cArray2 = {};
            char[] cArray3 = {};
            int int9 = Gravity.getAbsoluteGravity(0, 0);
            char c3 = (char) (-1 - TextUtils.indexOf("", '0', 0, 0));

            Object[] objArray1 = new Object[1];
            unscramble(cArray1, cArray2, cArray3, int9, c3, objArray1);
            Logger3.logError(((String) objArray1[0]).intern(), Log.getStackTraceString(ex));
        }
        // Returns the object even after a failure, so callers receive a possibly partial event and
        // never null.
        return e;
    }

    /**
     * Writes the stage's toString under a nested "status" object. A null stage throws a
     * NullPointerException, which is not caught here.
     */
    private static void addStatus(JSONObject baseEvent, Dispatcher.Stage stage) {
        try {
            JSONObject statusObject = new JSONObject();
            statusObject.put("type", stage.toString());
            baseEvent.put("status", statusObject);
        } catch (JSONException ex) {
            // Logs the failure in two lines, message first and then stack trace, and returns
            // before the counter update below.
            char[] cArray = {};
            char[] cArray1 = {};
            char[] cArray2 = {};
            int int2 = ExpandableListView.getPackedPositionGroup(0L);
            char c2 = (char) KeyEvent.getDeadChar(0, 0);

            Object[] objArray = new Object[1];
            unscramble(cArray, cArray1, cArray2, int2, c2, objArray);
            Logger3.logError(((String) objArray[0]).intern(), ex.toString());
            char[] cArray3 = {};
            char[] cArray4 = {};
            char[] cArray5 = {};
            int int3 = TextUtils.indexOf("", '0') + 1;
            char c3 = (char) (KeyEvent.getMaxKeyCode() >> 16);

            Object[] objArray1 = new Object[1];
            unscramble(cArray3, cArray4, cArray5, int3, c3, objArray1);
            Logger3.logError(((String) objArray1[0]).intern(), Log.getStackTraceString(ex));
            return;
        }
        // The counter is only advanced when the status was added without error.
        int step = stepB + 91;
        stepA = step % 128;
        int p = step % 2;
    }

    /**
     * Neither argument is used. The event always carries a consent override, has no error entry
     * and is forwarded at once.
     */
    public static void trackLaunch(ErrorReport fstError, boolean force) {
        int step = stepA + 81;
        stepB = step % 128;
        int parity = step % 2;
        JSONObject baseEvent = buildBaseEvent("launch", null, true);
        dispatcher.forwardJson(baseEvent);
        step = stepA + 1;
        stepB = step % 128;
        int o = step % 2;
    }

    /**
     * A null campaign throws a NullPointerException at getParams, which is outside the
     * JSONException handler.
     */
    public static void trackMarketing(CampaignParams campaign, ErrorReport fstError, boolean force) {
        JSONObject baseEvent = buildBaseEvent("marketing", null, true);

        try {
            baseEvent.put("marketing", campaign.getParams());
            int step = stepA + 89;
            stepB = step % 128;
            int e = step % 2;
        } catch (JSONException ex) {
            // If the marketing section cannot be added, the failure is logged and the event is
            // still forwarded below without it.
            char[] cArray = {};
            char[] cArray5 = {};
            char[] cArray6 = {};
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            int int7 = 1 - (zoomControlsTimeout < 0L ? -1 : (zoomControlsTimeout == 0L ? 0 : 1));
            char c2 = (char) Color.blue(0);

            Object[] objArray = new Object[1];
            unscramble(cArray, cArray5, cArray6, int7, c2, objArray);
            Logger3.logError(((String) objArray[0]).intern(), ex.toString());
            char[] cArray2 = {};
            char[] cArray3 = {};
            char[] cArray4 = {};
            int int8 = TextUtils.getOffsetAfter("", 0);
            char c3 = (char) View.resolveSize(0, 0);

            Object[] objArray1 = new Object[1];
            unscramble(cArray2, cArray3, cArray4, int8, c3, objArray1);
            Logger3.logError(((String) objArray1[0]).intern(), Log.getStackTraceString(ex));
        }
        // Runs on both the success path and the failure path.
        dispatcher.forwardJson(baseEvent);
        int step = stepB + 31;
        stepA = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }


    /**
     * Writes into the purchase payload object itself, not into the base event, so the stage and
     * reason travel inside the "purchase" section.
     */
    private static void addStage(Dispatcher.Stage stage, ErrorReport error, JSONObject PurchaseEvent) {
        int step = stepB + 115;
        stepA = step % 128;
        int d = step % 2;
        try {
            // CANCELLED is written as "aborted". Every other stage uses its toString.
            if (stage == Dispatcher.Stage.CANCELLED) {
                int cancelStep = stepA + 51;
                stepB = cancelStep % 128;
                int v = cancelStep % 2;
                PurchaseEvent.put("stage", "aborted");
            } else {
                PurchaseEvent.put("stage", stage.toString());
            }
            // The reason is copied only when the error payload has a "reason" value. optString
            // with a null fallback means a missing reason adds no key.
            if (error != null) {
                int reasonStep = stepB + 55;
                stepA = reasonStep % 128;
                int parity = reasonStep % 2;
                String err = error.getPayload().optString("reason", null);
                if (err != null) {
                    PurchaseEvent.put("reason", err);
                }
            }
        } catch (JSONException ex) {
            char[] cArray = {};
            char[] cArray6 = {};
            char[] cArray7 = {};
            int int8 = View.MeasureSpec.makeMeasureSpec(0, 0);
            float minVolume = AudioTrack.getMinVolume();
            char c2 = (char) (minVolume > 0.0f ? 1 : (minVolume == 0.0f ? 0 : -1));

            Object[] objArray = new Object[1];
            unscramble(cArray, cArray6, cArray7, int8, c2, objArray);
            Logger3.logError(((String) objArray[0]).intern(), ex.toString());
            char[] cArray1 = {};
            char[] cArray2 = {};
            char[] cArray3 = {};
            long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
            int int9 = packedPositionForGroup < 0L ? -1 : (packedPositionForGroup == 0L ? 0 : 1);
            char c3 = (char) ((byte) KeyEvent.getModifierMetaStateMask() + 1);

            Object[] objArray1 = new Object[1];
            unscramble(cArray1, cArray2, cArray3, int9, c3, objArray1);
            Logger3.logError(((String) objArray1[0]).intern(), Log.getStackTraceString(ex));
        }
    }

    /**
     * Read-modify-write of the whole cache: it parses the stored JSON text (or "{}" when nothing
     * is stored), adds one entry, and saves the full text back.
     */
    private static void cacheSkuPrice(JSONObject PurchaseEvent) {
        try {
            // Needs initPreferenceStore to have run. With a null store this throws a
            // NullPointerException that the JSONException handler does not catch.
            JSONObject sku = new JSONObject(preferenceStore.format("skuPriceCache", "{}"));
            // A missing "product_id" throws JSONException, so nothing is saved. An id that is
            // already cached has its entry replaced by the new payload.
            sku.put(PurchaseEvent.getString("product_id"), PurchaseEvent);
            preferenceStore.report("skuPriceCache", sku.toString());
        } catch (JSONException ex) {
            char[] cArray = {};
            char[] cArray1 = {};
            char[] cArray2 = {};
            int int3 = KeyEvent.getMaxKeyCode() >> 16;
            char c2 = (char) (ViewConfiguration.getPressedStateDuration() >> 16);

            Object[] objArray = new Object[1];
            unscramble(cArray, cArray1, cArray2, int3, c2, objArray);
            Logger3.logError(((String) objArray[0]).intern(), ex.toString());
            char[] cArray3 = {};
            char[] cArray4 = {};
            char[] cArray5 = {};
            float complexToFloat = TypedValue.complexToFloat(0);
            int int4 = complexToFloat > 0.0f ? 1 : (complexToFloat == 0.0f ? 0 : -1);
            char c3 = (char) (-1 - ImageFormat.getBitsPerPixel(0));

            Object[] objArray1 = new Object[1];
            unscramble(cArray3, cArray4, cArray5, int4, c3, objArray1);
            Logger3.logError(((String) objArray1[0]).intern(), Log.getStackTraceString(ex));
            return;
        }
        int step = stepA + 123;
        stepB = step % 128;
        if (step % 2 != 0) {
            return;
        }
        int v = 69 / 0;
    }

    /**
     * Removes the cached price entry of the payload's product. When the purchase is not complete,
     * the cached entry and the payload are passed to {@link JsonUtil} first.
     */
    private static void removeSkuPrice(JSONObject PurchaseEvent, boolean isCompleted) {
        // Reads the same cache key that cacheSkuPrice writes, with the same "{}" default, and has
        // the same need for a non-null store.
        try {
            JSONObject sku = new JSONObject(preferenceStore.format("skuPriceCache", "{}"));
            String productId = PurchaseEvent.getString("product_id");
            // getString throws JSONException when the product has no cached entry, so the merge
            // and the removal below are both skipped and the cache is left as it was.
            JSONObject SkuPriceCache = new JSONObject(sku.getString(productId));
            // Only incomplete purchases are merged with the cached entry. The boolean passed to
            // mergeJson follows stepA's parity, not the purchase.
            if (!isCompleted) {
                int step = stepA + 7;
                stepB = step % 128;
                if (step % 2 == 0) {
                    JsonUtil.mergeJson(SkuPriceCache, PurchaseEvent, true);
                } else {
                    JsonUtil.mergeJson(SkuPriceCache, PurchaseEvent, false);
                }
            }
            // The entry is removed whether or not a merge happened, so each cached product is
            // cleared by its first non-STARTED purchase event.
            sku.remove(productId);
            preferenceStore.report("skuPriceCache", sku.toString());
            int step = stepB + 27;
            stepA = step % 128;
            int r = step % 2;
        } catch (JSONException ex) {
            char[] cArray = {};
            char[] cArray5 = {};
            char[] cArray6 = {};
            float maxVolume = AudioTrack.getMaxVolume();
            int int7 = (maxVolume > 0.0f ? 1 : (maxVolume == 0.0f ? 0 : -1)) - 1;
            char c2 = (char) (ViewConfiguration.getTouchSlop() >> 8);

            Object[] objArray = new Object[1];
            unscramble(cArray, cArray5, cArray6, int7, c2, objArray);
            Logger3.logError(((String) objArray[0]).intern(), ex.toString());
            char[] cArray1 = {};
            char[] cArray2 = {};
            char[] cArray3 = {};
            int int5 = 1 + ExpandableListView.getPackedPositionChild(0L);
            char c3 = (char) Color.green(0);

            Object[] objArray1 = new Object[1];
            unscramble(cArray1, cArray2, cArray3, int5, c3, objArray1);
            Logger3.logError(((String) objArray1[0]).intern(), Log.getStackTraceString(ex));
        }
    }

    public static void trackPurchase(Dispatcher.Stage stage, ProductPurchase purchase, ErrorReport error, boolean synchronous) {
        char[] cArray = {};
        char[] cArray6 = {};
        char[] cArray7 = {};
        // Decodes the log tag used by every error line in this method.
        int int8 = View.combineMeasuredStates(0, 0);
        char c2 = (char) (Color.rgb(0, 0, 0) + 0x1000000);

        Object[] objArray = new Object[1];
        unscramble(cArray, cArray6, cArray7, int8, c2, objArray);
        String TAG = ((String) objArray[0]).intern();
        // Unlike trackLaunch, the error report is passed on, so a non-null report adds an "error"
        // section.
        JSONObject baseEvent = buildBaseEvent("purchase", error, true);
        addStatus(baseEvent, stage);
        // With a null purchase, only the type, error, consent and status entries are sent.
        if (purchase != null) {
            int step = stepA + 55;
            stepB = step % 128;
            JSONObject purchasePayload;
            boolean started;
            if (step % 2 == 0) {
                purchasePayload = purchase.getPayload();
                Dispatcher.Stage startedStage = Dispatcher.Stage.STARTED;
                ((Object) null).hashCode();
                started = stage == startedStage;
            } else {
                purchasePayload = purchase.getPayload();
                started = stage == Dispatcher.Stage.STARTED;
            }
            // STARTED and every other stage are handled differently: STARTED may fill the cache,
            // and any other stage empties that product's entry.
            if (started) {
                // Only complete purchases are cached, so an incomplete STARTED purchase leaves no
                // entry for a later stage to remove or merge.
                if (purchase.isComplete()) {
                    cacheSkuPrice(purchasePayload);
                } else if (error == null) {
                    Logger3.logError(TAG, "STARTED purchase without all mandatory fields!");
                    Logger3.logError(TAG, Log.getStackTraceString(new Exception("STARTED purchase without all mandatory fields!")));
                }
            } else {
                // Runs before the field check, so the check below sees the payload as it stands
                // after any merge with the cached entry.
                removeSkuPrice(purchasePayload, purchase.isComplete());
                // All four keys "type", "product_id", "amount" and "currency" must be present.
                // Each later test runs only if the earlier ones passed.
                boolean hasAllFields = false;
                if (purchasePayload.has("type")) {
                    int fieldStep = stepA + 61;
                    stepB = fieldStep % 128;
                    boolean hasProductId;
                    if (fieldStep % 2 == 0) {
                        hasProductId = purchasePayload.has("product_id");
                        int length = ((Object[]) null).length;
                    } else {
                        hasProductId = purchasePayload.has("product_id");
                    }
                    if (hasProductId) {
                        int amountStep = stepB + 75;
                        stepA = amountStep % 128;
                        int parity = amountStep % 2;
                        hasAllFields = purchasePayload.has("amount") && purchasePayload.has("currency");
                    }
                }
                // Missing fields are only logged. The event is still built and forwarded.
                if (!hasAllFields) {
                    Logger3.logError(TAG, "ENDED purchase without all mandatory fields!");
                    Logger3.logError(TAG, Log.getStackTraceString(new Exception("ENDED purchase without all mandatory fields!")));
                }
            }

            // Stage and reason are added after the cache handling and the field check, so neither
            // of those sees the "stage" key.
            addStage(stage, error, purchasePayload);
            try {
                // If attaching the payload fails, the event is logged and then still forwarded
                // without a "purchase" section.
                baseEvent.put("purchase", purchasePayload);
            } catch (JSONException ex) {
                Logger3.logError(TAG, ex.toString());
                Logger3.logError(TAG, Log.getStackTraceString(ex));
            }
        }
        // Reached on every path, so each call forwards exactly one event.
        dispatcher.forwardJson(baseEvent);
    }

    /**
     * The error argument is not used. The base event is built with a null report, and isGlobal
     * decides only whether the consent override is added.
     */
    public static void trackUserInteraction(
            String type, String viewId, JSONObject elementId, ErrorReport error, boolean isGlobal) {
        JSONObject baseEvent = buildBaseEvent("user_interaction", null, isGlobal);
        JSONObject viewObject = new JSONObject();
        try {
            // The extra decoded key is written only for a non-null elementId. The "element_id" key
            // is written below in both cases.
            if (elementId != null) {
                int step = stepB + 25;
                stepA = step % 128;
                int t = step % 2;
                char[] cArray = {};
                char[] cArray1 = {};
                char[] cArray2 = {};
                int int3 = (ViewConfiguration.getScrollBarSize() >> 8) + 1042580749;
                char c2 = (char) TextUtils.getTrimmedLength("");

                Object[] objArray = new Object[1];
                unscramble(cArray, cArray1, cArray2, int3, c2, objArray);
                viewObject.put(((String) objArray[0]).intern(), elementId);
                step = stepB + 71;
                stepA = step % 128;
                int g = step % 2;
            }
            viewObject.put("type", type);
            viewObject.put("view_id", viewId);
            viewObject.put("element_id", elementId);
            // The nested object is attached under "user_interaction" after all of its keys are
            // set.
            baseEvent.put("user_interaction", viewObject);
            // The event is forwarded only when every put succeeds. After a JSON failure the
            // handler below logs it and nothing is sent.
            dispatcher.forwardJson(baseEvent);
        } catch (JSONException ex) {
            char[] cArray11 = {};
            char[] cArray41 = {};
            char[] cArray72 = {};
            int int83 = KeyEvent.keyCodeFromString("");
            char c21 = (char) KeyEvent.getDeadChar(0, 0);

            Object[] objArray12 = new Object[1];
            unscramble(cArray11, cArray41, cArray72, int83, c21, objArray12);
            Logger3.logError(((String) objArray12[0]).intern(), ex.toString());
            char[] cArray13 = {};
            char[] cArray23 = {};
            char[] cArray33 = {};
            float complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f);
            int int93 = complexToFraction > 0.0f ? 1 : (complexToFraction == 0.0f ? 0 : -1);
            char c31 = (char) (ViewConfiguration.getDoubleTapTimeout() >> 16);

            Object[] objArray13 = new Object[1];
            unscramble(cArray13, cArray23, cArray33, int93, c31, objArray13);
            Logger3.logError(((String) objArray13[0]).intern(), Log.getStackTraceString(ex));
        }
    }

    /**
     * Unlike trackUserInteraction, the error report goes into the base event. Here the whole build
     * sits inside one try block.
     */
    public static void trackAppAction(String actionId, JSONObject details, ErrorReport error, boolean isGlobal) {
        try {
            JSONObject baseEvent = buildBaseEvent("application_action", error, isGlobal);
            JSONObject appActionObject = new JSONObject();
            appActionObject.put("action_id", actionId);
            if (details != null) {
                int step = stepA + 91;
                stepB = step % 128;
                String detailsKey;
                // The key for the details object is decoded by one of two branches chosen by
                // stepA's parity. The branches pass different inputs to unscramble.
                if (step % 2 != 0) {
                    char[] cArray5 = {};
                    char[] cArray7 = {};
                    char[] cArray4 = {};
                    int int3 = 1042580748 - TextUtils.indexOf("", '0', 0);
                    char c1 = (char) ExpandableListView.getPackedPositionType(0L);

                    Object[] objArray2 = new Object[1];
                    unscramble(cArray5, cArray7, cArray4, int3, c1, objArray2);
                    detailsKey = ((String) objArray2[0]).intern();
                } else {
                    char[] cArray = {};
                    char[] cArray2 = {};
                    char[] cArray6 = {};
                    int int7 = 1042580748 << TextUtils.indexOf("", '-', 0);
                    char c2 = (char) ExpandableListView.getPackedPositionType(1L);

                    Object[] objArray = new Object[1];
                    unscramble(cArray, cArray2, cArray6, int7, c2, objArray);
                    detailsKey = ((String) objArray[0]).intern();
                }
                // Runs only for non-null details. Without them, the action object holds only
                // "action_id".
                appActionObject.put(detailsKey, details);
            }
            baseEvent.put("application_action", appActionObject);
            // The event is forwarded only after every put succeeds. A failure goes to the handler
            // below, and nothing is sent.
            dispatcher.forwardJson(baseEvent);
            int step = stepA + 111;
            stepB = step % 128;
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        } catch (JSONException ex) {
            char[] cArray = {};
            char[] cArray3 = {};
            char[] cArray7 = {};
            int int8 = ExpandableListView.getPackedPositionChild(0L) + 1;
            float scrollFriction = ViewConfiguration.getScrollFriction();
            char c2 = (char) ((scrollFriction > 0.0f ? 1 : (scrollFriction == 0.0f ? 0 : -1)) - 1);

            Object[] objArray = new Object[1];
            unscramble(cArray, cArray3, cArray7, int8, c2, objArray);
            Logger3.logError(((String) objArray[0]).intern(), ex.toString());
            char[] cArray1 = {};
            char[] cArray2 = {};
            char[] cArray4 = {};
            int int5 = android.os.Process.getGidForName("") + 1;
            float maxVolume = AudioTrack.getMaxVolume();
            char c3 = (char) ((maxVolume > 0.0f ? 1 : (maxVolume == 0.0f ? 0 : -1)) - 1);

            Object[] objArray1 = new Object[1];
            unscramble(cArray1, cArray2, cArray4, int5, c3, objArray1);
            Logger3.logError(((String) objArray1[0]).intern(), Log.getStackTraceString(ex));
        }
    }

    /**
     * Both lists must be non-null, since iterator() is called on each. An empty list yields an
     * empty array, and the event is still sent.
     */
    public static void trackMetrics(List<PerfMetrics.ValueSample> counterEntries, List<PerfMetrics.EventRecord> gaugeEntries,
                                    ErrorReport error, boolean isGlobal) {
        JSONObject baseEvent = buildBaseEvent("metric", null, isGlobal);
        JSONObject metricsObject = new JSONObject();
        JSONArray countersArray = new JSONArray();
        // Each counter sample is turned into JSON through its own toJson, and the samples keep the
        // list's order in the array.
        Iterator<PerfMetrics.ValueSample> counterIterator = counterEntries.iterator();
        int step = stepA + 55;
        stepB = step % 128;
        int m = step % 2;
        while (counterIterator.hasNext()) {
            int entryStep = stepA + 73;
            stepB = entryStep % 128;
            if (entryStep % 2 != 0) {
                countersArray.put(counterIterator.next().toJson());
            } else {
                countersArray.put(counterIterator.next().toJson());
                int length = ((Object[]) null).length;
            }
        }
        // Gauges are gathered the same way into their own array. The error argument is not used,
        // and the base event has no error entry.
        JSONArray gaugesArray = new JSONArray();
        Iterator<PerfMetrics.EventRecord> gaugeIterator = gaugeEntries.iterator();
        while (gaugeIterator.hasNext()) {
            int entryStep = stepA + 107;
            stepB = entryStep % 128;
            int x = entryStep % 2;
            gaugesArray.put(gaugeIterator.next().toJson());
        }
        // The arrays sit under "counter" and "gauge" inside "metric". The event is forwarded only
        // when all three puts succeed.
        try {
            metricsObject.put("counter", countersArray);
            metricsObject.put("gauge", gaugesArray);
            baseEvent.put("metric", metricsObject);
            dispatcher.forwardJson(baseEvent);
        } catch (JSONException ex) {
            char[] cArray = {};
            char[] cArray2 = {};
            char[] cArray3 = {};
            int int4 = Color.red(0);
            char c2 = (char) TextUtils.getTrimmedLength("");

            Object[] objArray = new Object[1];
            unscramble(cArray, cArray2, cArray3, int4, c2, objArray);

            Logger3.logError(((String) objArray[0]).intern(), ex.toString());
            char[] cArray1 = {};
            char[] cArray5 = {};
            char[] cArray6 = {};
            int int7 = View.MeasureSpec.getSize(0);
            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
            char c3 = (char) ((elapsedCpuTime < 0L ? -1 : (elapsedCpuTime == 0L ? 0 : 1)) - 1);

            Object[] objArray1 = new Object[1];
            unscramble(cArray1, cArray5, cArray6, int7, c3, objArray1);

            Logger3.logError(((String) objArray1[0]).intern(), Log.getStackTraceString(ex));
        }
    }

    /**
     * Decodes an obfuscated string and stores it in ret[0].
     */
    private static void unscramble(final char[] string, final char[] extra,
                                   final char[] hiddenKey, final int initK1, final char initK2, final Object[] ret) {
        // An empty extra array gives an empty result at once, and the key and data arrays are not
        // read.
        if (extra.length == 0) { ret[0] = ""; return; }
        CipherState state = new CipherState();
        int keyLength = hiddenKey.length;
        char[] realKey = new char[keyLength];
        int dataLength = string.length;
        char[] strData = new char[dataLength];
        // Works on copies, so the caller's arrays are left unchanged by the mixing below.
        System.arraycopy(hiddenKey, 0, realKey, 0, keyLength);
        System.arraycopy(string, 0, strData, 0, dataLength);
        // Seeding needs hiddenKey to hold at least one char and string to hold at least three. The
        // loop below also indexes realKey by position % 4, so the key needs at least four chars.
        realKey[0] ^= initK2;
        strData[2] += (char) initK1;
        // Produces one output char for each char of extra, so the decoded string has the same
        // length as extra.
        int outLength = extra.length;
        char[] decoded = new char[outLength];
        state.position = 0;
        while (state.position < outLength) {
            int step = rotIndexB + 91;
            rotIndexA = step % 128;
            int parity = step % 2;
            // Both indices come from the shared state before mixing. The mix call then sets
            // state.carry, which the next steps read.
            int sourceIndex = KeyIndex.source(state);
            int targetIndex = KeyRotation.Target.index(state);
            KeyMixer.mix(state, realKey[state.position % 4] * 32718, strData[sourceIndex]);
            // Updates the data char at the target index from the key char and the source data
            // char, which changes the input for later positions.
            strData[targetIndex] = DecoderForms.T(realKey[targetIndex] * 32718, strData[sourceIndex]);
            // The key char at the target index is replaced by the carry, and the output below is
            // built from this new value, not the old one.
            realKey[targetIndex] = state.carry;
            int position = state.position;
            char encoded = extra[state.position];
            // Each output char is the low 16 bits of the new key char XORed with the encoded char
            // and the three key-field terms. The keyLong term is zero, as set in initConstants.
            decoded[position] = (char) (int) (realKey[targetIndex] ^ encoded ^ (keyLong ^ 0xf515545dd45037e0L)
                    ^ (int) (keyInt ^ 0xf515545dd45037e0L)
                    ^ (char) (int) (keyChar ^ 0xf515545dd45037e0L));
            state.position++;
        }
        String res = new String(decoded);
        // Updates rotIndexB from rotIndexA after the loop. The next call's first step then starts
        // from this value.
        int step = rotIndexA + 27;
        rotIndexB = step % 128;
        if (step % 2 != 0) {
            ret[0] = res;
            return;
        }
        int length = ((Object[]) null).length;
        ret[0] = res;
    }

}
