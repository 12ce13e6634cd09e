/*
 * Chooses among three HTTP stacks for each request. The gateway stack takes the gateway host, and
 * also the wildcard authority "*" while the VPN host is running. The bound stack is used when a
 * listener reports an active VPN or the previous attempt failed to resolve, and otherwise the
 * default stack is used. It reads the listener, the common headers and the retry policy's last
 * error through the owning RetryingTransport, logs the chosen route, and turns some runtime errors
 * into SocketException so they reach Volley as IOExceptions.
 */
package app.vpn;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;

/** Sends each request through the gateway, the bound or the default transport. */
final class GatewayRoutingTransport extends BaseHttpStack {
    /**
     * Used only by decodeStrings when building the log tag.
     */
    private static long cipherKey = 8875888752980278835L;

    private CachingRequestQueue.RetryingTransport owner;
    private String gatewayHost;
    private BaseHttpStack gatewayTransport;
    private BaseHttpStack boundTransport;
    private BaseHttpStack defaultTransport;

    GatewayRoutingTransport(CachingRequestQueue.RetryingTransport owner, String gatewayHost, BaseHttpStack gatewayTransport, BaseHttpStack boundTransport, BaseHttpStack defaultTransport) {
        this.owner = owner;
        this.gatewayHost = gatewayHost;
        this.gatewayTransport = gatewayTransport;
        this.boundTransport = boundTransport;
        this.defaultTransport = defaultTransport;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        if (request.getUrl() == null) throw new IOException("no url");

        boolean unknownHost = false;
        // Only a policy already wrapped by RetryingTransport carries lastError; any other policy
        // leaves unknownHost false.
        if (request.getRetryPolicy() instanceof CachingRequestQueue.RetryingTransport.BackoffRetryPolicy) {
            Throwable e = ((CachingRequestQueue.RetryingTransport.BackoffRetryPolicy)request.getRetryPolicy()).lastError;
            unknownHost = e != null && e.getCause() instanceof UnknownHostException;
        }

        Uri uri = Uri.parse(request.getUrl());

        // isRunning decides whether the gateway can be used, while isVpnActive decides bound
        // routing; these are two separate listener checks.
        boolean vpnActive = owner.listener != null && owner.listener.isRunning();

        // The wildcard URL are intended to be routed to the gateway.
        boolean useGatewayTs =
                (TextUtils.equals(gatewayHost, uri.getAuthority())
                    || (vpnActive && "*".equals(uri.getAuthority())));

        // A failed DNS lookup also moves the request to the bound network.
        boolean useTunnel = !useGatewayTs && owner.listener != null
                && (owner.listener.isVpnActive() || unknownHost);

        if (useGatewayTs && !vpnActive) {
            // A gateway-host url with no running VPN fails before any connection is made, and the
            // UnknownHostException reaches RetryingTransport as a resolve failure that its policy
            // may retry.
            throw new UnknownHostException("no tunnel, gw-local unavailable");
        }

        // The fourth bracket in the log line is always empty.
        String message = String.format(Locale.US, "performRequest: %s [%s] [%s] [%s]",
                CachingRequestQueue.describe(request),
                useGatewayTs ? "gateway" : "master",
                useTunnel ? "bound" : "default",
                    "");
        char[] tagChars = {'\u2b31', '\u2b70', '\u51d3', '\u9085', '\ub404', '\u3621', '\uc7cc', '\u84ec', '\u2fcc',
                '\u554a', '\u3295', '\u8fa3', '\u2272', '\u5aa7', '\u3f29', '\u8b1b', '\u269c', '\u5e1e', '\u2475'};
        Object[] tagOut = new Object[1];
        decodeStrings(tagChars, TextUtils.indexOf("", "", 0), tagOut);
        String tag = ((String) tagOut[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, message);
        }

        try {
            // The caller's headers are merged with the user agent and Accept-Language on every
            // attempt.
            Map<String, String> headers = owner.withHeaders(additionalHeaders);
            if (useGatewayTs) {
                return gatewayTransport.executeRequest(request, headers);
            } else if (!useTunnel) {
                return defaultTransport.executeRequest(request, headers);
            }
            return boundTransport.executeRequest(request, headers);
        } catch (AssertionError e) {
            // An AssertionError from a stack becomes a SocketException, so BasicNetwork handles it
            // as a network failure.
            throw new SocketException();

        } catch (ClassCastException e) {
            // A ClassCastException is converted only on API level 26 and is rethrown unchanged
            // elsewhere.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                throw new SocketException();
            }
            // don't eat other ClassCastExceptions
            throw e;
        }
    }

    private static void decodeStrings(char[] cipherText, int offset, Object[] result) {
        StreamCipherState state = new StreamCipherState();
        // prepare returns a buffer whose first 4 chars act as the key. Each later char is XORed
        // with key[index % 4] and then decoded with cipherKey, and the result excludes those first
        // 4 chars.
        char[] expandedKey = StreamCipherState.prepare(cipherKey ^ 0x6132146c6e54ff15L, cipherText, offset);
        state.index = 4;
        while (state.index < expandedKey.length) {
            state.offset = state.index - 4;
            expandedKey[state.index] = CipherSteps.Stream.decode(expandedKey[state.index] ^ expandedKey[state.index % 4], state.offset, cipherKey);
            StreamCursor.advance(state, state);
        }
        result[0] = new String(expandedKey, 4, expandedKey.length - 4);
    }
}
