package app.vpn;

import android.net.Network;
import android.text.TextUtils;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * Factory of connections that can be bound to a different network than the process's default.
 * Connections to any host other than the given one are opened on the listener's network
 * when it has one; otherwise a vanilla connection is used.
 */
final class BoundNetworkConnection extends HurlStack {

    private CachingRequestQueue.RetryingTransport owner;
    private String host;

    /**
     * The rewriter here is the master resolver, and host is the gateway host.
     */
    BoundNetworkConnection(CachingRequestQueue.RetryingTransport owner, HurlStack.UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory, String host) {
        super(urlRewriter, sslSocketFactory);
        this.owner = owner;
        this.host = host;
    }

    @Override
    public HttpURLConnection createConnection(URL url) throws IOException {
        // The comparison is an exact match on the authority, so "h:443" does not match "h".
        // Without a listener or an active network, the base connection is used.
        String actualAuthority = url.getAuthority();
        if (owner.listener != null
                && !TextUtils.equals(host, actualAuthority)) {
            Network network = owner.listener.getActiveNetwork2();
            if (network != null) {
                return (HttpURLConnection) network.openConnection(url);
            }
        }
        return super.createConnection(url);
    }
}
