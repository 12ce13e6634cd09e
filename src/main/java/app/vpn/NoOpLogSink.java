/*
 * Implements Volley's Cache with no storage: every put, remove, invalidate and clear is ignored,
 * and get always returns null, so each lookup misses.
 */
package app.vpn;

import com.android.volley.Cache;

public final class NoOpLogSink implements Cache {
    @Override
    public final void initialize() {
    }

    @Override
    public final void invalidate(String key, boolean fullExpire) {
    }

    @Override
    public final void remove(String key) {
    }

    @Override
    public final Cache.Entry get(String key) {
        return null;
    }

    @Override
    public final void clear() {
    }

    @Override
    public final void put(String key, Cache.Entry entry) {
    }
}
