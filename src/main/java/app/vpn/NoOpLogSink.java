package app.vpn;

/**
 * Every operation discards its input, and get() always returns null, so every lookup misses.
 */
public final class NoOpLogSink implements Cache {
    @Override
    public final void invalidate(String key) {
    }

    @Override
    public final void remove(String key) {
    }

    @Override
    public final Cache.CacheEntry get(String key) {
        return null;
    }

    @Override
    public final void clear() {
    }

    @Override
    public final void put(String key, Cache.CacheEntry entry) {
    }
}
