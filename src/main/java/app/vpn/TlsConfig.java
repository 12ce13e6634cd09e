/*
 * Has no behaviour of its own: the private constructor keeps it from being created, and Holder
 * carries one SSLContext that is set once at construction.
 */
package app.vpn;

import javax.net.ssl.SSLContext;

/**
 * TLS setup of the API connections.
 */
final class TlsConfig {
    private TlsConfig() {
    }

    /**
     * Carries the SSL context whose socket factory opens every API connection of the request queue.
     */
    static final class Holder {
        final SSLContext sslContext;

        Holder(SSLContext sslContext) {
            this.sslContext = sslContext;
        }
    }
}
