/*
 * Runs a sign-in flow in which the user picks an operator product from a sorted list, or has one
 * picked from the launch intent or saved settings, and then signs in through an embedded web page.
 * LoginActivity only sets an empty layout, puts a LoginFragment dialog into it, and finishes once
 * that fragment reports a dialog result. LoginFragment keeps an integer loadingState that picks
 * which of four panes (list, progress, error, web view) is visible and whether the dialog can be
 * cancelled; the value is saved and restored across recreation. Choosing a product fills operator,
 * operatorCode and baseUrl, then loads a login URL that carries a fresh random redirect nonce.
 * Session results from requestLogin either open MainActivity and close the dialog, or move
 * loadingState to one of the 60x error codes. The package-level static accessors let the listeners
 * and callbacks outside the instance read and change its private fields.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import com.android.billingclient.api.Purchase;

import com.telteno.freedome.vpn.security.privacy.android.MainActivity;

import java.text.Collator;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Holds no state of its own. It implements DialogResultListener only so it can close itself once
 * the login fragment hands back a result.
 */
public class LoginActivity extends EolBaseActivity implements BaseDialogActivity.DialogResultListener {
    // Preferred products first, then by name.
    static final class CollatorComparator implements Comparator {
        /**
         * Compares names using the default locale's rules rather than raw char codes, so accented
         * or mixed-case operator names sort the way a reader of that locale expects.
         */
        private final Collator collator = Collator.getInstance();

        /**
         * Private, but the nested LoginFragment can still create instances because both classes
         * sit inside LoginActivity.
         */
        private CollatorComparator() {
        }

        /**
         * Uses the raw Comparator type, so both arguments must be ServerConfig.Operator or the
         * casts throw ClassCastException; the adapter it sorts only ever holds operators.
         */
        @Override
        public final int compare(Object obj, Object obj2) {
            ServerConfig.Operator productInfo = (ServerConfig.Operator) obj;
            ServerConfig.Operator productInfo2 = (ServerConfig.Operator) obj2;
            // Each side counts 1 if it is a vendor product and 0 if not. Example: obj2 is a vendor
            // product and obj is not, giving 1 - 0 = 1, which is positive, so obj sorts after obj2
            // and vendor products rise to the top.
            int order = (SubscriptionGate.isVendorProduct(productInfo2) ? 1 : 0) - (SubscriptionGate.isVendorProduct(productInfo) ? 1 : 0);
            // When both products are vendor products, or neither is, the difference is 0 and the
            // operator names decide the order.
            return order == 0 ? this.collator.compare(productInfo.getOperatorName(), productInfo2.getOperatorName()) : order;
        }
    }

    /**
     * Dialog shown when the user presses back while the login is not on the progress pane.
     * LoginFragment.onDialogResult treats result code 1 as retry and any other code as closing the
     * whole login dialog.
     */
    public static class ErrorDialog extends MessageDialog {
        public ErrorDialog() {
            setTitle(R.string.error_title, new Object[0]);
            setMessage(R.string.error_could_not_connect_to_service, new Object[0]);
            setButton1(R.string.try_again, R.string.accessibility_btn_try_again);
            setButton2(R.string.cancel, R.string.accessibility_btn_cancel);
        }

        /**
         * Try-again button: records code 1, which the fragment answers with cancelLogin and a move
         * to loadingState 4.
         */
        @Override
        public final void onButton1Click() {
            sequenceA = (sequenceB + 7) % 128;
            // The code is stored before dismiss() so that it is already in place while the dialog
            // is being taken down.
            this.dialogId = 1;
            dismiss();
            sequenceA = (sequenceB + 87) % 128;
        }

        /**
         * Cancel button: records code 2, which the fragment answers by dismissing the login dialog
         * itself.
         */
        @Override
        public final void onButton2Click() {
            sequenceB = (sequenceA + 97) % 128;
            this.dialogId = 2;
            dismiss();
            sequenceA = (sequenceB + 23) % 128;
        }

        /**
         * Shows this dialog only if no fragment is already registered under the looked-up tag, so
         * pressing back again and again does not stack copies of the dialog. Each branch first
         * works out the decoder's key, length and offset from runtime values before decoding the
         * tag it needs.
         */
        final void showIfAbsent(FragmentManager fragmentManager2) {
            int i = sequenceA + 21;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                float fraction = TypedValue.complexToFraction(1, 0.0F, 1.0F);
                char key = (char) (46418 / (fraction > 1.0F ? 1 : fraction == 1.0F ? 0 : -1));
                int length = 116 - (ViewConfiguration.getKeyRepeatTimeout() - 22);
                long cpuTime = android.os.Process.getElapsedCpuTime();
                int offset = (cpuTime < 1L ? -1 : cpuTime == 1L ? 0 : 1) * 1;
                Object[] result = new Object[1];
                decodeChars(key, length, offset, result);
                // If a fragment already exists under this tag, the method returns here and nothing
                // new is shown.
                if (fragmentManager2.findFragmentByTag(((String) result[0]).intern()) != null) {
                    return;
                }
            } else {
                float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                char key = (char) (46418 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1));
                int length = (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 10;
                long cpuTime = android.os.Process.getElapsedCpuTime();
                int offset = 1 - (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1);
                Object[] result = new Object[1];
                decodeChars(key, length, offset, result);
                if (fragmentManager2.findFragmentByTag(((String) result[0]).intern()) != null) {
                    return;
                }
            }
            // This second step decodes the tag under which the dialog is then shown, again with
            // parameters taken from runtime calls.
            int i1 = sequenceA + 1;
            sequenceB = i1 % 128;
            Object tag;
            if (i1 % 2 == 0) {
                char key = (char) (46418 / View.getDefaultSize(1, 1));
                int length = ExpandableListView.getPackedPositionGroup(0L) * 107;
                int offset = ViewConfiguration.getLongPressTimeout() - 41;
                Object[] result = new Object[1];
                decodeChars(key, length, offset, result);
                tag = result[0];
            } else {
                char key = (char) (View.getDefaultSize(0, 0) + 46418);
                int length = ExpandableListView.getPackedPositionGroup(0L) + 10;
                int offset = ViewConfiguration.getLongPressTimeout() >> 16;
                Object[] result = new Object[1];
                decodeChars(key, length, offset, result);
                tag = result[0];
            }
            // The tag is interned so that it is the same String instance the lookup above compares
            // against.
            show(fragmentManager2, ((String) tag).intern());
        }

        /**
         * Sets the key characters and the seed that decodeChars reads. It is called from the
         * static block, so both are ready before any decoding runs.
         */
        static void initKeys() {
            keyChars = new char[]{};
            keySeed = 1926419949218885668L;
        }

        // Decodes an obfuscated string into result[0].
        private static void decodeChars(char key, int length, int offset, Object[] result) {
            // With no key characters there is nothing to index, so the result is set at once and
            // neither loop runs.
            if (keyChars.length == 0) { result[0] = ""; return; }
            Counter counter = new Counter();
            // The first pass writes one long per output character; the second pass narrows each
            // long to a char.
            long[] decoded = new long[length];
            counter.count = 0;
            // counter.count walks from 0 to length - 1, and that position goes to
            // Decoder.decodeChar together with keySeed and key.
            while (counter.count < length) {
                int i = cursorA + 67;
                cursorB = i % 128;
                if (i % 2 != 0) {
                    decoded[counter.count] = Decoder.decodeChar(CharCodec.Codec.encode(keyChars[counter.count + offset]), counter.count, keySeed, key);
                } else {
                    decoded[counter.count] = Decoder.decodeChar(CharCodec.Codec.encode(keyChars[counter.count * offset]), counter.count, keySeed, key);
                }
                DecoderForms.h(counter, counter);
                cursorB = (cursorA + 97) % 128;
            }
            char[] chars = new char[length];
            counter.count = 0;
            while (counter.count < length) {
                cursorA = (cursorB + 43) % 128;
                // The cast to char keeps only the low 16 bits of each decoded long.
                chars[counter.count] = (char) (int) decoded[counter.count];
                DecoderForms.h(counter, counter);
            }
            result[0] = new String(chars);
        }

        private static int cursorA;
        private static int cursorB = 1;
        /**
         * Filled by initKeys; decodeChars indexes it relative to offset.
         */
        private static char[] keyChars;
        /**
         * Seed passed to Decoder.decodeChar for every character.
         */
        private static long keySeed;
        // Control-flow counters
        private static int sequenceA;
        private static int sequenceB;

        static {
            sequenceB = 1;
            initKeys();
            ViewConfiguration.getJumpTapTimeout();
            AudioTrack.getMaxVolume();
            View.getDefaultSize(0, 0);
            int i = sequenceA + 121;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                int unused = 99 / 0;
            }
        }
    }

    /**
     * Builds the launch intent. loadItems reads the operator_id extra, and when str is null or
     * empty it falls back to the operator saved in settings.
     */
    public static Intent createIntent(Context context, String str) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("operator_id", str);
        return intent;
    }

    /**
     * Returns null when no operator was saved. Callers check with TextUtils.isEmpty, so null and
     * an empty value are handled the same way.
     */
    public static String loadSavedOperator() {
        return AppController.getSettings().getString("loginOperator", null);
    }

    /**
     * The activity only provides an empty layout; the whole flow lives in the LoginFragment it
     * shows.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_empty);
        // A new LoginFragment is created on every onCreate call and shown under the tag LOGIN.
        new LoginFragment().showFragment(this, "LOGIN", false);
    }

    @Override
    public final void onDialogResult(Class<?> cls, int i) {
        // Results from any other dialog are ignored, so only the login fragment's result can end
        // the activity.
        if (LoginFragment.class.equals(cls)) {
            finish();
        }
    }

    /**
     * Dialog fragment that runs the login. As a Host.StateCallback it gets refreshState, which
     * re-checks the session while no login page has been loaded.
     */
    public static class LoginFragment extends BaseDialogActivity implements BaseDialogActivity.DialogResultListener, Host.StateCallback {
        // Control-flow counters
        static int sequenceA;
        static int sequenceB;
        /**
         * Created in onViewCreated, filled from host.getProducts() and sorted with
         * CollatorComparator. The item click listener reads it back through getAdapter.
         */
        private ArrayAdapter<ServerConfig.Operator> adapter;
        /**
         * Created in onViewCreated on the thread running the fragment, which binds it to that
         * thread's looper; other code reaches it through getHandler.
         */
        Handler handler;
        /**
         * Replaced with a new random UUID on every buildLoginUrl call, so each loaded page has its
         * own redirect target; getRedirectNonce exposes the current value.
         */
        String redirectNonce;
        /**
         * The loginContainer frame that holds the web view. setupViews replaces it whenever the
         * view hierarchy is rebuilt.
         */
        private FrameLayout container;
        /**
         * 0, 1 and 3 show the web view pane, 2 shows the product list, 4 shows the progress pane
         * with a try-again title, and 600 to 603 show the error pane with different texts. The
         * value is saved under loading_state in onSaveInstanceState.
         */
        int loadingState;
        WebView webView;
        private String baseUrl = "";
        private String operator = "";
        private String operatorCode = "";
        /**
         * Sent as attribution_id only when it is non-empty; it is loaded from settings in
         * loadItems and removed from settings after a successful session.
         */
        private String attributionId = "";
        /**
         * Registered with the event core in onStop and unregistered in onStart, so it is only
         * active while the fragment is not started.
         */
        private final Events.SplitTunnelController listener = new NetworkFailureHandler(this, VpnContext.ExitInfoReporter.getInstance2(AppController.getInstance()));

        /**
         * Full reset of the web login: cookies and the web view's cache and history are dropped,
         * and state 4 shows the progress pane with the try-again title. It is called for the
         * ErrorDialog retry button and through cancelFlow.
         */
        private void cancelLogin() {
            sequenceA = (sequenceB + 33) % 128;
            clearCookies();
            destroyWebView(true);
            setLoadingState(4);
            sequenceA = (sequenceB + 43) % 128;
        }

        /**
         * Static entry point so that code holding only a fragment reference can cancel the login.
         */
        public static void cancelFlow(LoginFragment loginFragment) {
            int i = sequenceB + 63;
            sequenceA = i % 128;
            loginFragment.cancelLogin();
            if (i % 2 != 0) {
                ((Object) null).hashCode();
            }
        }

        /**
         * Drops every cookie, session ones included, then flushes the store so that the next login
         * page starts without an earlier web session. The null arguments mean no completion
         * callback is awaited.
         */
        private static void clearCookies() {
            sequenceB = (sequenceA + 21) % 128;
            CookieManager instance = CookieManager.getInstance();
            instance.removeAllCookies(null);
            instance.removeSessionCookies(null);
            instance.flush();
            sequenceB = (sequenceA + 15) % 128;
        }

        /**
         * z chooses whether cache and history are wiped as well. The view is always taken out of
         * the container and destroyed, and the field is cleared so that setupWebView will build a
         * new one.
         */
        private void destroyWebView(boolean z) {
            sequenceB = (sequenceA + 39) % 128;
            WebView current = this.webView;
            if (current != null) {
                this.container.removeView(current);
                if (z) {
                    this.webView.clearCache(false);
                    this.webView.clearHistory();
                    sequenceA = (sequenceB + 95) % 128;
                }
                // WebView timers are shared by all web views in the process, so the pause made in
                // onPause is undone before this instance goes away.
                this.webView.resumeTimers();
                this.webView.destroy();
                long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                int length = 1 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1);
                Object[] result = new Object[1];
                decodeString(new char[]{}, length, result);
                String tag = ((String) result[0]).intern();
                // The sink may be unset, in which case the debug line is skipped.
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sequenceA = (sequenceB + 105) % 128;
                    sink.log(3, tag, "WebView.destroy()");
                }
                // Clearing the field lets setupWebView, onPause, onResume and getWebView see that
                // no web view exists.
                this.webView = null;
            }
        }

        private Uri buildLoginUrl() {
            String scheme;
            Uri.Builder builder = new Uri.Builder();
            // The nonce is made before the URL is built, so redirect_url and getRedirectNonce
            // always refer to the same value.
            this.redirectNonce = UUID.randomUUID().toString();
            Uri parse = Uri.parse(this.baseUrl);
            String scheme2 = parse.getScheme();
            if (scheme2 == null) {
                scheme = "https";
            } else {
                scheme = scheme2;
            }
            builder.scheme(scheme).authority(parse.getAuthority());
            List<String> pathSegments = parse.getPathSegments();
            // Path segments are appended one by one so that each keeps its own encoding in the new
            // builder.
            if (pathSegments != null) {
                sequenceA = (sequenceB + 55) % 128;
                Iterator<String> iterator = pathSegments.iterator();
                sequenceA = (sequenceB + 107) % 128;
                while (iterator.hasNext()) {
                    int i = sequenceB + 65;
                    sequenceA = i % 128;
                    builder.appendPath(iterator.next());
                    if (i % 2 != 0) {
                        ((Object) null).hashCode();
                    }
                }
            }
            builder.appendQueryParameter("operator", this.operator);
            // The attribution_id parameter is left out entirely, not sent empty, when no
            // attribution id is stored.
            if (this.attributionId.length() > 0) {
                int i = sequenceA + 51;
                sequenceB = i % 128;
                builder.appendQueryParameter("attribution_id", this.attributionId);
                if (i % 2 == 0) {
                    int unused = 77 / 0;
                }
            }
            builder.appendQueryParameter("client_os", "mob-android");
            // The redirect target is a URL whose host is the nonce itself; the same value can be
            // read through getRedirectNonce.
            builder.appendQueryParameter("redirect_url", "https://" + this.redirectNonce);
            // The locale tag is taken from the fragment's context, so this method needs the
            // fragment to be attached.
            builder.appendQueryParameter("locale", LocaleTags.localeTag(requireContext()));
            builder.appendQueryParameter("device_name", Build.MODEL);
            builder.appendQueryParameter("product_category", "PRIVACY");
            return builder.build();
        }

        /**
         * Read access to loadingState for code outside the instance.
         */
        static int getLoadingState(LoginFragment loginFragment) {
            sequenceB = (sequenceA + 39) % 128;
            int state = loginFragment.loadingState;
            int i = sequenceA + 15;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return state;
        }

        /**
         * Stores str as baseUrl and returns it unchanged; the item click listener uses it before
         * loading a page.
         */
        static String setBaseUrlAndReturn(LoginFragment loginFragment, String str) {
            sequenceB = (sequenceA + 57) % 128;
            loginFragment.baseUrl = str;
            int i = sequenceA + 9;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return str;
        }

        static Handler getHandler(LoginFragment loginFragment) {
            sequenceA = (sequenceB + 99) % 128;
            Handler current = loginFragment.handler;
            int i = sequenceA + 53;
            sequenceB = i % 128;
            if (i % 2 != 0) {
                ((Object) null).hashCode();
            }
            return current;
        }

        /**
         * Stores str as operator and returns it unchanged. The list click path passes the printed
         * name here, while loadItems uses getOperatorName.
         */
        static String setOperatorNoop(LoginFragment loginFragment, String str) {
            int i = sequenceA + 5;
            sequenceB = i % 128;
            loginFragment.operator = str;
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return str;
        }

        /**
         * Stores str as operatorCode, the product key that is passed to the analytics reports.
         */
        static String setOperatorCode(LoginFragment loginFragment, String str) {
            sequenceA = (sequenceB + 19) % 128;
            loginFragment.operatorCode = str;
            int i = sequenceB + 11;
            sequenceA = i % 128;
            if (i % 2 != 0) {
                int unused = 53 / 0;
            }
            return str;
        }

        /**
         * Lets the item click listener map a list position back to its operator.
         */
        static ArrayAdapter getAdapter(LoginFragment loginFragment) {
            int i = sequenceB + 57;
            sequenceA = i % 128;
            ArrayAdapter<ServerConfig.Operator> current = loginFragment.adapter;
            if (i % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            sequenceB = (sequenceA + 99) % 128;
            return current;
        }

        /**
         * The item click listener only loads a page when this value is non-empty.
         */
        static String getOperator(LoginFragment loginFragment) {
            sequenceA = (sequenceB + 37) % 128;
            String current = loginFragment.operator;
            sequenceB = (sequenceA + 123) % 128;
            return current;
        }

        static WebView getWebView(LoginFragment loginFragment) {
            sequenceA = (sequenceB + 25) % 128;
            WebView current = loginFragment.webView;
            sequenceB = (sequenceA + 97) % 128;
            return current;
        }

        /**
         * Read by the session callback so that successes and failures are reported with the
         * product key.
         */
        static String getOperatorCode(LoginFragment loginFragment) {
            int i = sequenceA + 65;
            sequenceB = i % 128;
            String current = loginFragment.operatorCode;
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return current;
        }

        /**
         * Lets the item click listener start loading the login page for the operator it just
         * stored.
         */
        static void loadLoginPageFor(LoginFragment loginFragment) {
            sequenceA = (sequenceB + 13) % 128;
            loginFragment.loadLoginPage();
            int i = sequenceA + 53;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                ((Object) null).hashCode();
            }
        }

        /**
         * Exposes the nonce of the most recently built login URL.
         */
        static String getRedirectNonce(LoginFragment loginFragment) {
            sequenceA = (sequenceB + 31) % 128;
            String current = loginFragment.redirectNonce;
            sequenceA = (sequenceB + 31) % 128;
            return current;
        }

        /**
         * Builds the web view only once per instance and attaches it to the container whenever the
         * container is empty. This lets it run both on first load and after setupViews has swapped
         * in a new container.
         */
        @SuppressLint("SetJavaScriptEnabled")
        private void setupWebView() {
            int i = sequenceB + 93;
            sequenceA = i % 128;
            if (i % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            if (this.webView == null) {
                this.webView = new WebView(requireContext());
                // The -1 values are MATCH_PARENT, so the web view fills the container.
                this.webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                this.webView.setAlpha(0.99f);
                this.webView.setScrollBarStyle(33554432);
                this.webView.setScrollbarFadingEnabled(true);
                WebSettings settings = this.webView.getSettings();
                settings.setLoadsImagesAutomatically(true);
                // JavaScript is on for the login page, while pop-up windows, saved form data and
                // file or content access stay off.
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setBuiltInZoomControls(false);
                settings.setSaveFormData(false);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                // Cookies are accepted so that the login page can keep its session; clearCookies
                // removes them again on reset.
                CookieManager.getInstance().setAcceptCookie(true);
                // The web view client gets this fragment so that it can act on page events.
                this.webView.setWebViewClient(new AuthWebViewClient(this));
                sequenceA = (sequenceB + 83) % 128;
            }
            // The check stops the same web view from being added twice; a view that already has a
            // parent cannot be added again.
            if (this.container.getChildCount() == 0) {
                this.container.addView(this.webView);
            }
        }

        // Decodes an obfuscated string into result[0].
        private static void decodeString(char[] cArr, int i, Object[] objArr) {
            DecodeState4 decodeState4 = new DecodeState4();
            char[] expandKey = DecodeState4.expandKey(keySeed ^ 0x6132146c6e54ff15L, cArr, i);
            decodeState4.index = 4;
            while (decodeState4.index < expandKey.length) {
                cursorB = (cursorA + 5) % 128;
                decodeState4.offset = decodeState4.index - 4;
                expandKey[decodeState4.index] = CharCodec.Cipher.decode(expandKey[decodeState4.index] ^ expandKey[decodeState4.index % 4], decodeState4.offset, keySeed);
                StreamCipher.advance(decodeState4, decodeState4);
            }
            // The first four expanded characters serve only as the rolling XOR key, so the result
            // starts at index 4.
            String str = new String(expandKey, 4, expandKey.length - 4);
            int i1 = cursorA + 63;
            cursorB = i1 % 128;
            if (i1 % 2 == 0) {
                int unused = 28 / 0;
            }
            objArr[0] = str;
        }

        /**
         * Static entry point that starts a session request for str on a given fragment.
         */
        static void requestLoginFromSaved(LoginFragment loginFragment, String str) {
            sequenceA = (sequenceB + 21) % 128;
            loginFragment.requestLogin(str);
            int i = sequenceB + 117;
            sequenceA = i % 128;
            if (i % 2 != 0) {
                int unused = 20 / 0;
            }
        }

        /**
         * Used by the session error callback, which passes 601, 602 or 603; setLoadingState needs
         * the view, so this throws IllegalStateException once the view is gone.
         */
        static void setLoadingStateFor(LoginFragment loginFragment, int i) {
            int i1 = sequenceB + 21;
            sequenceA = i1 % 128;
            loginFragment.setLoadingState(i);
            if (i1 % 2 != 0) {
                int unused = 14 / 0;
            }
            sequenceB = (sequenceA + 73) % 128;
        }

        /**
         * Registers with the host for state changes; the matching removal happens in
         * onDestroyView. A missing appCore means the app core was never set up and fails fast.
         */
        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            setStyle(2, 2131886345);
            Host host = AppContext.appCore;
            if (host == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            sequenceA = (sequenceB + 63) % 128;
            int i = sequenceA + 33;
            sequenceB = i % 128;
            host.addStateCallback(this);
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            sequenceB = (sequenceA + 115) % 128;
        }

        /**
         * Restores loadingState after recreation. States other than 0 and 4 rebuild the web view
         * before its saved state is applied, because onDestroyView destroyed the old one.
         */
        @Override
        public void onActivityCreated(Bundle bundle) {
            int i = sequenceB + 31;
            sequenceA = i % 128;
            super.onActivityCreated(bundle);
            if (i % 2 != 0) {
                int unused = 34 / 0;
            }
            if (bundle != null) {
                sequenceB = (sequenceA + 75) % 128;
                // setLoadingState reads views, so it can only run here because onViewCreated has
                // already inflated them.
                setLoadingState(bundle.getInt("loading_state"));
                int state = this.loadingState;
                if (state != 0 && state != 4) {
                    sequenceB = (sequenceA + 57) % 128;
                    setupWebView();
                }
                // The web view state is restored only if a web view exists and the fragment's
                // state has not been saved yet.
                if (this.webView != null && !isStateSaved()) {
                    this.webView.restoreState(bundle);
                }
            }
            sequenceB = (sequenceA + 91) % 128;
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            // Touching outside the dialog never closes it. Whether it can be cancelled at all is
            // set later by setLoadingState.
            Dialog backAwareDialog = new BackAwareDialog(this, requireContext(), getTheme());
            backAwareDialog.setCanceledOnTouchOutside(false);
            int i = sequenceA + 109;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                ((Object) null).hashCode();
            }
            return backAwareDialog;
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            sequenceB = (sequenceA + 35) % 128;
            View inflate = layoutInflater.inflate(R.layout.fragment_login_lst, viewGroup, false);
            int i = sequenceB + 77;
            sequenceA = i % 128;
            if (i % 2 == 0) {
                return inflate;
            }
            int unused = 84 / 0;
            return inflate;
        }

        /**
         * The web view is always destroyed here. Cookies, cache and history are only wiped when
         * the activity is finishing, so a configuration change keeps the web session, and
         * onActivityCreated rebuilds the view from the saved state.
         */
        @Override
        public void onDestroyView() {
            boolean finishing;
            if (getActivity() != null && getActivity().isFinishing()) {
                sequenceA = (sequenceB + 19) % 128;
                finishing = true;
            } else {
                sequenceA = (sequenceB + 73) % 128;
                finishing = false;
            }
            if (finishing) {
                sequenceA = (sequenceB + 15) % 128;
                clearCookies();
            }
            destroyWebView(finishing);
            Host host = AppContext.appCore;
            if (host == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            sequenceB = (sequenceA + 107) % 128;
            int i = sequenceB + 37;
            sequenceA = i % 128;
            // Undoes the addStateCallback from onCreate, so the host stops calling refreshState on
            // a fragment with no view.
            host.removeStateCallback(this);
            super.onDestroyView();
            if (i % 2 != 0) {
                ((Object) null).hashCode();
            }
        }

        /**
         * Only ErrorDialog results matter here: code 1 (try again) resets to state 4, and any
         * other code closes the whole login dialog.
         */
        @Override
        public final void onDialogResult(Class<?> cls, int i) {
            int i1 = sequenceA + 119;
            sequenceB = i1 % 128;
            if (i1 % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            if (!ErrorDialog.class.equals(cls)) {
                return;
            }
            if (i == 1) {
                int i2 = sequenceA + 119;
                sequenceB = i2 % 128;
                cancelLogin();
                if (i2 % 2 == 0) {
                    ((Object) null).hashCode();
                }
                sequenceA = (sequenceB + 99) % 128;
                return;
            }
            dismiss();
        }

        /**
         * Pauses this web view and the shared WebView timers while the fragment is not in the
         * foreground; onResume undoes both.
         */
        @Override
        public void onPause() {
            int i = sequenceB + 97;
            sequenceA = i % 128;
            super.onPause();
            WebView current = this.webView;
            if (i % 2 != 0) {
                int unused = 11 / 0;
            }
            if (current == null) {
                return;
            }
            int i1 = sequenceB + 57;
            sequenceA = i1 % 128;
            current.onPause();
            this.webView.pauseTimers();
            if (i1 % 2 != 0) {
                ((Object) null).hashCode();
            }
        }

        /**
         * Resumes the web view and the shared timers only when a web view exists, for example when
         * the list pane is showing.
         */
        @Override
        public void onResume() {
            int i = sequenceA + 123;
            sequenceB = i % 128;
            super.onResume();
            WebView current = this.webView;
            if (i % 2 == 0) {
                ((Object) null).hashCode();
            }
            if (current != null) {
                current.onResume();
                this.webView.resumeTimers();
            }
            sequenceA = (sequenceB + 15) % 128;
        }

        /**
         * Writes the web view's history into the same bundle as loading_state; onActivityCreated
         * reads both back.
         */
        @Override
        public void onSaveInstanceState(Bundle bundle) {
            if (this.webView != null) {
                sequenceA = (sequenceB + 105) % 128;
                if (!isStateSaved()) {
                    int i = sequenceB + 57;
                    sequenceA = i % 128;
                    this.webView.saveState(bundle);
                    if (i % 2 != 0) {
                        int unused = 73 / 0;
                    }
                }
            }
            bundle.putInt("loading_state", this.loadingState);
            super.onSaveInstanceState(bundle);
        }

        /**
         * Unregisters the network-failure listener while the fragment is visible, then sets the
         * analytics user id to a decoded value.
         */
        @Override
        public void onStart() {
            sequenceB = (sequenceA + 33) % 128;
            super.onStart();
            Events events = AppContext.appCore;
            if (events == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            sequenceA = (sequenceB + 51) % 128;
            int i = sequenceA + 77;
            sequenceB = i % 128;
            events.unregisterExclusion(this.listener);
            int length;
            if (i % 2 != 0) {
                length = KeyEvent.keyCodeFromString("") + 1;
            } else {
                length = 1 << KeyEvent.keyCodeFromString("");
            }
            Object[] result = new Object[1];
            decodeString(new char[]{}, length, result);
            AnalyticsCore.setUserId(((String) result[0]).intern());
        }

        /**
         * Registers the network-failure listener again once the fragment is no longer visible.
         */
        @Override
        public void onStop() {
            super.onStop();
            Events events = AppContext.appCore;
            if (events == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int i = sequenceA + 39;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                ((Object) null).hashCode();
            }
            events.registerExclusion(this.listener);
            int i1 = sequenceA + 111;
            sequenceB = i1 % 128;
            if (i1 % 2 == 0) {
                int unused = 0 / 0;
            }
        }

        /**
         * On a first start loadItems picks the screen to show. After recreation only the list is
         * filled again, and the saved loadingState is applied afterwards in onActivityCreated.
         */
        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            this.handler = new Handler();
            this.adapter = new EolListAdapter(requireContext());
            // setupViews must run after the adapter exists, because it binds the list to
            // this.adapter.
            setupViews();
            if (bundle == null) {
                int i = sequenceB + 109;
                sequenceA = i % 128;
                loadItems();
                if (i % 2 != 0) {
                    int unused = 1 / 0;
                }
                return;
            }
            ArrayAdapter<ServerConfig.Operator> arrayAdapter = this.adapter;
            Host host = AppContext.appCore;
            if (host == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            sequenceA = (sequenceB + 67) % 128;
            // The adapter was just created, so it starts empty and is filled and sorted just as in
            // loadItems.
            arrayAdapter.addAll(host.getProducts());
            this.adapter.sort(new CollatorComparator());
        }

        /**
         * Visibility 0 is VISIBLE. Back passes straight to the activity only while the progress
         * pane shows, that is in state 4; in any other state the user is asked through ErrorDialog
         * first.
         */
        private void handleBack() {
            sequenceB = (sequenceA + 49) % 128;
            int visibility = requireView().findViewById(R.id.loginPaneProgress).getVisibility();
            if (visibility == 0) {
                int i = sequenceB + 9;
                sequenceA = i % 128;
                requireActivity().onBackPressed();
                if (i % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
                return;
            }
            new ErrorDialog().showIfAbsent(getChildFragmentManager());
            sequenceB = (sequenceA + 61) % 128;
        }

        /**
         * Chooses the first screen. It starts from a clean web state; with a session that has not
         * expired it goes to state 0. Otherwise it fills the product list and tries the operator
         * from the intent, then the saved one, falling back to the list pane (state 2).
         */
        private void loadItems() {
            clearCookies();
            destroyWebView(true);
            Events events = AppContext.appCore;
            if (events == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // A session that has not expired needs no login page, so state 0 shows the web view
            // pane and no URL is loaded.
            if (!events.getSessionStats().isExpired()) {
                setLoadingState(0);
                sequenceA = (sequenceB + 61) % 128;
                return;
            }
            // The list is cleared first so that calling this again from refreshState does not add
            // every product twice.
            this.adapter.clear();
            ArrayAdapter<ServerConfig.Operator> arrayAdapter = this.adapter;
            Host host = AppContext.appCore;
            if (host == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int i = sequenceA + 71;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            arrayAdapter.addAll(host.getProducts());
            this.adapter.sort(new CollatorComparator());
            if (this.adapter.isEmpty()) {
                dismiss();
            }
            // The intent extra wins over the saved operator; the saved one is only read when the
            // extra is null or empty.
            String stringExtra = requireActivity().getIntent().getStringExtra("operator_id");
            if (TextUtils.isEmpty(stringExtra)) {
                stringExtra = LoginActivity.loadSavedOperator();
            }
            if (!TextUtils.isEmpty(stringExtra)) {
                int i1 = sequenceA + 59;
                sequenceB = i1 % 128;
                Host savedHost = AppContext.appCore;
                if (i1 % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                if (savedHost == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                sequenceA = (sequenceB + 121) % 128;
                // An id that matches no product gives null, and the flow falls through to the list
                // pane just as if no id had been given.
                ServerConfig.Operator findProduct = savedHost.findProduct(stringExtra);
                if (findProduct != null) {
                    this.operator = findProduct.getOperatorName();
                    this.operatorCode = findProduct.getKey();
                    this.baseUrl = findProduct.getActivationUrl();
                    // The stored attribution id goes with the URL only on this path; a product
                    // picked from the list keeps whatever attributionId already holds.
                    this.attributionId = AppController.getSettings().getString("loginAttributionId", "");
                    loadLoginPage();
                    return;
                }
            }
            setLoadingState(2);
            sequenceB = (sequenceA + 89) % 128;
        }

        /**
         * Moves to state 1 first so that the web view pane is visible, then makes sure a web view
         * exists before loading the URL. Timers are resumed because an earlier onPause may have
         * left them paused.
         */
        private void loadLoginPage() {
            sequenceB = (sequenceA + 105) % 128;
            setLoadingState(1);
            setupWebView();
            AnalyticsCore.reportMetrics(this.operatorCode);
            // buildLoginUrl makes a new nonce, so every call here invalidates the previous
            // redirect target.
            this.webView.loadUrl(buildLoginUrl().toString());
            this.webView.requestFocus();
            this.webView.resumeTimers();
            int i = sequenceA + 9;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }

        /**
         * Asks the event core for a session for str and reacts in the callback. A failure becomes
         * a 60x loadingState; success leads to the main screen and a closed dialog.
         */
        private void requestLogin(String str) {
            Events events = AppContext.appCore;
            if (events == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            int i = sequenceA + 117;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            final LoginFragment fragment = this;
            events.requestWithCallback(str, new Events.ErrorCallback() {
                private static int cursorA;
                private static int cursorB = 1;
                private static int stepB = 1;
                private static int stepA;
                private static char keyChar = '\ub3ef';
                private static char[] alphabet = {};

                // Opens MainActivity only for an active session, but the cleanup and dismissal
                // below run in every case.
                @Override
                public final void onSession(Events.SessionStats sessionStats) {
                    stepA = (stepB + 121) % 128;
                    if (sessionStats.isActiveSession()) {
                        try {
                            fragment.startActivity(new Intent(AppController.getInstance(), MainActivity.class));
                            stepB = (stepA + 5) % 128;
                        } catch (IllegalStateException ignored) {
                        }
                    }
                    AnalyticsCore.reportValue(getOperatorCode(fragment));
                    // Marks the tutorial as done and removes the saved operator and attribution
                    // id, so the next launch no longer picks them up automatically.
                    AppController.getSettingsEditor().putBoolean("TutorialDone", true).remove("loginOperator").remove("loginAttributionId").apply();
                    resetDialogId(fragment);
                    // dismissAllowingStateLoss is used because the callback may arrive after the
                    // fragment's state has been saved, when a plain dismiss would throw.
                    fragment.dismissAllowingStateLoss();
                }

                // Maps the reason's ordinal to a state: 0 gives 601, 1 gives 602, and any other
                // gives 603. The mapping depends on the enum's declaration order, so reordering
                // ErrorReason changes which message is shown.
                @Override
                public final void onError(Events.ErrorCallback.ErrorReason errorReason) {
                    int ordinal = errorReason.ordinal();
                    if (ordinal == 0) {
                        try {
                            setLoadingStateFor(fragment, 601);
                        } catch (IllegalStateException unused) {
                            fragment.dismissAllowingStateLoss();
                        }
                        String code = getOperatorCode(fragment);
                        int length = (KeyEvent.getMaxKeyCode() >> 16) + 12;
                        byte shift = (byte) ((ViewConfiguration.getTapTimeout() >> 16) + 55);
                        Object[] result = new Object[1];
                        decode(length, shift, new char[]{}, result);
                        // Each failure path reports the product key along with a decoded label for
                        // that path.
                        AnalyticsCore.reportSource(code, ((String) result[0]).intern());
                        return;
                    }
                    stepB = (stepA + 45) % 128;
                    if (ordinal != 1) {
                        try {
                            setLoadingStateFor(fragment, 603);
                        } catch (IllegalStateException unused) {
                            fragment.dismissAllowingStateLoss();
                        }
                        String code = getOperatorCode(fragment);
                        int length = TextUtils.getCapsMode("", 0, 0) + 7;
                        byte shift = (byte) (70 - Color.blue(0));
                        Object[] result = new Object[1];
                        decode(length, shift, new char[]{}, result);
                        AnalyticsCore.reportSource(code, ((String) result[0]).intern());
                        return;
                    }
                    try {
                        setLoadingStateFor(fragment, 602);
                        stepA = (stepB + 45) % 128;
                    } catch (IllegalStateException unused) {
                        fragment.dismissAllowingStateLoss();
                    }
                    String code = getOperatorCode(fragment);
                    int length = Color.alpha(0) + 12;
                    double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                    byte shift = (byte) (21 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1));
                    Object[] result = new Object[1];
                    decode(length, shift, new char[]{}, result);
                    AnalyticsCore.reportSource(code, ((String) result[0]).intern());
                }

                // Decodes an obfuscated string into result[0].
                private static void decode(int length, byte shift, char[] source, Object[] result) {
                    if (source.length == 0) { result[0] = ""; return; }
                    DigraphState state = new DigraphState();
                    // The table is unmasked into a copy, so the static alphabet itself is never
                    // changed.
                    char[] table = alphabet;
                    if (table != null) {
                        int size = table.length;
                        char[] unmasked = new char[size];
                        for (int i = 0; i < size; i++) {
                            unmasked[i] = CharMask.unmask(table[i]);
                        }
                        table = unmasked;
                    }
                    char width = CharMask.unmask(keyChar);
                    char[] chars = new char[length];
                    int pairLength;
                    // With an odd length the last character has no partner. It is handled here,
                    // and the pair loop stops one short. Example: length 7 gives pairLength 6.
                    if (length % 2 != 0) {
                        cursorA = (cursorB + 25) % 128;
                        pairLength = length - 1;
                        chars[pairLength] = (char) (source[pairLength] - shift);
                    } else {
                        pairLength = length;
                    }
                    if (pairLength > 1) {
                        state.index = 0;
                        while (state.index < pairLength) {
                            int i = cursorB + 125;
                            cursorA = i % 128;
                            if (i % 2 != 0) {
                                state.first = source[state.index];
                                state.second = source[state.index >>> 0];
                            } else {
                                state.first = source[state.index];
                                state.second = source[state.index + 1];
                            }
                            if (state.first == state.second) {
                                int j = cursorA + 117;
                                cursorB = j % 128;
                                if (j % 2 == 0) {
                                    chars[state.index] = (char) (state.first + shift);
                                    chars[state.index << 0] = (char) (state.second + shift);
                                } else {
                                    chars[state.index] = (char) (state.first - shift);
                                    chars[state.index + 1] = (char) (state.second - shift);
                                }
                            } else if (GridLocator.locate(state, state, width, state, state, width, state, state, width, state, state, width, state) == state.secondCol) {
                                cursorA = (cursorB + 65) % 128;
                                int firstIndex = GridShift.shiftDown(state, state, width, width, state, state, width, width, state, width, state);
                                int secondIndex = state.secondRow * width + state.secondCol;
                                chars[state.index] = table[firstIndex];
                                chars[state.index + 1] = table[secondIndex];
                            } else if (state.firstRow == state.secondRow) {
                                cursorA = (cursorB + 5) % 128;
                                // Characters in the same row take the letter one column to the
                                // left, wrapping round. Example: width 5, column 0 gives (0 + 5 -
                                // 1) % 5 = 4.
                                state.firstCol = (state.firstCol + width - 1) % width;
                                state.secondCol = (state.secondCol + width - 1) % width;
                                int firstIndex = state.firstRow * width + state.firstCol;
                                int secondIndex = state.secondRow * width + state.secondCol;
                                chars[state.index] = table[firstIndex];
                                chars[state.index + 1] = table[secondIndex];
                            } else {
                                // In different rows and columns, each character keeps its own row
                                // and takes the other one's column.
                                int firstIndex = state.firstRow * width + state.secondCol;
                                int secondIndex = state.secondRow * width + state.firstCol;
                                chars[state.index] = table[firstIndex];
                                chars[state.index + 1] = table[secondIndex];
                            }
                            state.index += 2;
                        }
                    }
                    // The final XOR is applied to every position, including the unpaired one.
                    for (int i = 0; i < length; i++) {
                        cursorA = (cursorB + 89) % 128;
                        chars[i] ^= 0x359a;
                    }
                    result[0] = new String(chars);
                }
            });
            int i1 = sequenceA + 61;
            sequenceB = i1 % 128;
            if (i1 % 2 == 0) {
                int unused = 5 / 0;
            }
        }

        /**
         * Static entry point for the back handling, so that code holding only the fragment can
         * trigger it.
         */
        public static void onBackClicked(LoginFragment loginFragment) {
            sequenceB = (sequenceA + 99) % 128;
            loginFragment.handleBack();
            int i = sequenceA + 103;
            sequenceB = i % 128;
            if (i % 2 == 0) {
                ((Object) null).hashCode();
            }
        }

        /**
         * Sets dialogId to -1; the session callback does this just before it dismisses the
         * fragment.
         */
        static void resetDialogId(LoginFragment loginFragment) {
            int i = sequenceA + 53;
            sequenceB = i % 128;
            loginFragment.dialogId = -1;
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            sequenceA = (sequenceB + 111) % 128;
        }

        /**
         * Stores the state and updates the title, the visible pane and the error texts to match.
         * Example: 602 shows the error pane with the network message and the back button, and
         * hides stop. Only state 2, the product list, leaves the dialog cancelable.
         */
        private void setLoadingState(int i) {
            this.loadingState = i;
            // requireView throws IllegalStateException when the view does not exist; the session
            // error callback depends on this to catch it.
            View rootView = requireView();
            TextView textView = (TextView) rootView.findViewById(R.id.loginTitle);
            TextView textView2 = (TextView) rootView.findViewById(R.id.loginErrorMsg);
            TextView textView3 = (TextView) rootView.findViewById(R.id.loginErrorDetail);
            Button stopButton = (Button) rootView.findViewById(R.id.loginBtnStop);
            Button backButton = (Button) rootView.findViewById(R.id.loginBtnBack);
            int i2;
            // The title is set first for every state; states 4 and 0, 1, 3 set it again below.
            if (this.loadingState == 4) {
                i2 = R.string.try_again;
            } else {
                sequenceA = (sequenceB + 109) % 128;
                i2 = R.string.loading_login_page;
            }
            textView.setText(i2);
            int i4 = this.loadingState;
            if (i4 == 2) {
                showState(R.id.loginPaneList);
            } else if (i4 != 0 && i4 != 1 && i4 != 3) {
                sequenceA = (sequenceB + 15) % 128;
                if (i4 == 4) {
                    showState(R.id.loginPaneProgress);
                    textView.setText(R.string.try_again);
                } else {
                    sequenceB = (sequenceA + 61) % 128;
                    switch (i4) {
                        case 600:
                            showState(R.id.loginPaneError);
                            textView2.setText(R.string.error_product_isp_down);
                            textView3.setText(R.string.contact_customer_care_if_down);
                            // 600 and 603 offer the stop button instead of back, and 601 and 602
                            // do the opposite; exactly one of the two is visible for each error
                            // state.
                            stopButton.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.GONE);
                            break;
                        case 601:
                            showState(R.id.loginPaneError);
                            textView2.setText(R.string.message_product_error);
                            textView3.setText(R.string.contact_customer_care);
                            backButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                            break;
                        case 602:
                            showState(R.id.loginPaneError);
                            textView2.setText(R.string.problem_with_network);
                            textView3.setText(R.string.please_try_again);
                            backButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.GONE);
                            break;
                        case 603:
                            showState(R.id.loginPaneError);
                            textView2.setText(R.string.could_not_connect_product);
                            textView3.setText(2131821695);
                            stopButton.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.GONE);
                            break;
                        // An unknown state leaves the panes and texts as they were, apart from the
                        // title set above.
                        default:
                            sequenceA = (sequenceB + 33) % 128;
                            break;
                    }
                }
            } else {
                showState(R.id.loginPaneWebView);
                textView.setText(R.string.loading_login_page);
                sequenceA = (sequenceB + 107) % 128;
            }
            setCancelable(this.loadingState == 2);
        }

        /**
         * 0 is VISIBLE and 8 is GONE, so only the view whose id equals i2 is shown and a hidden
         * pane takes no space.
         */
        private void setViewVisibility(int i, int i2) {
            View findViewById = requireView().findViewById(i);
            int visibility;
            if (i == i2) {
                sequenceA = (sequenceB + 41) % 128;
                visibility = 0;
            } else {
                visibility = 8;
                sequenceB = (sequenceA + 27) % 128;
            }
            findViewById.setVisibility(visibility);
        }

        /**
         * Exactly one of the four panes ends up visible. Example: showState(R.id.loginPaneError)
         * shows the error pane and sets the list, progress and web view panes to GONE.
         */
        private void showState(int i) {
            int i1 = sequenceB + 45;
            sequenceA = i1 % 128;
            setViewVisibility(R.id.loginPaneList, i);
            setViewVisibility(R.id.loginPaneProgress, i);
            setViewVisibility(R.id.loginPaneError, i);
            setViewVisibility(R.id.loginPaneWebView, i);
            if (i1 % 2 != 0) {
                int unused = 79 / 0;
            }
            int i2 = sequenceA + 91;
            sequenceB = i2 % 128;
            if (i2 % 2 == 0) {
                ((Object) null).hashCode();
            }
        }

        /**
         * Binds the freshly inflated views: the close button may be hidden depending on UiMode,
         * the web view is moved into the new container, and the list and button listeners are set.
         */
        private void setupViews() {
            View rootView = requireView();
            if (UiMode.shouldHideClose(requireContext())) {
                rootView.findViewById(R.id.loginBtnTitleClose).setVisibility(View.INVISIBLE);
                sequenceA = (sequenceB + 113) % 128;
            }
            // The web view is first taken out of the old container, because a view that still has
            // a parent cannot be added to the new one.
            FrameLayout frameLayout = this.container;
            if (frameLayout != null) {
                sequenceB = (sequenceA + 37) % 128;
                WebView current = this.webView;
                if (current != null) {
                    frameLayout.removeView(current);
                }
            }
            FrameLayout layout = this.container = (FrameLayout) rootView.findViewById(R.id.loginContainer);
            WebView webView2 = this.webView;
            if (webView2 != null) {
                sequenceB = (sequenceA + 39) % 128;
                layout.addView(webView2);
            }
            ListView listView = (ListView) rootView.findViewById(R.id.loginList);
            listView.setAdapter(this.adapter);
            final LoginFragment loginFragment = this;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    ServerConfig.Operator productInfo = (ServerConfig.Operator) getAdapter(loginFragment).getItem(i);
                    if (productInfo != null) {
                        setOperatorNoop(loginFragment, productInfo.getPrintedName());
                        setOperatorCode(loginFragment, productInfo.getKey());
                        setBaseUrlAndReturn(loginFragment, productInfo.getActivationUrl());
                        if (!getOperator(loginFragment).isEmpty()) {
                            loadLoginPageFor(loginFragment);
                        }
                    }
                }
            });
            // Close and back share PrimaryClickListener, while stop has its own
            // SecondaryClickListener.
            rootView.findViewById(R.id.loginBtnTitleClose).setOnClickListener(new PrimaryClickListener(this));
            rootView.findViewById(R.id.loginBtnBack).setOnClickListener(new PrimaryClickListener(this));
            rootView.findViewById(R.id.loginBtnStop).setOnClickListener(new SecondaryClickListener(this));
            int i = sequenceA + 93;
            sequenceB = i % 128;
            if (i % 2 != 0) {
                return;
            }
            int length = ((Object[]) null).length;
        }

        /**
         * Called by the host when its state changes. Only in state 0, where a valid session meant
         * no page was loaded, does it run loadItems again, which re-checks the session's expiry.
         */
        @Override
        public final void refreshState() {
            sequenceB = (sequenceA + 45) % 128;
            if (this.loadingState == 0) {
                loadItems();
                sequenceA = (sequenceB + 95) % 128;
            }
            int i = sequenceB + 31;
            sequenceA = i % 128;
            if (i % 2 != 0) {
                ((Object) null).hashCode();
            }
        }

        private static int cursorA;
        private static int cursorB = 1;
        /**
         * Seed mixed into decodeString's key expansion and its per-character decoding; initKeys
         * sets it when the class loads.
         */
        private static long keySeed;

        static {
            sequenceB = 1;
            initKeys();
            TextUtils.indexOf("", '0', 0, 0);
            sequenceB = (sequenceA + 59) % 128;
        }

        static void initKeys() {
            keySeed = 8332876593169261994L;
        }
    }
}
