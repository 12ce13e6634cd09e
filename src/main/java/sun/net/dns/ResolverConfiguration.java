/*
 * Hands out a single lazily created instance, so every caller sees the same object and the same
 * nameserver list.
 */
package sun.net.dns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Stand-in configuration: one fixed nameserver and an empty search list.
public class ResolverConfiguration {

    private static ResolverConfiguration provider;
    private static final Object lock = new Object();

    private List<String> servers = new ArrayList<String>();

    private ResolverConfiguration() {
        servers.add("0.0.0.0");
    }

    public static ResolverConfiguration open() {
        // Locking on the private lock keeps two threads from each building an instance on the
        // first call.
        synchronized (lock) {
            if (provider == null) {
                provider = new ResolverConfiguration();
            }
            return provider;
        }
    }

    public List<String> searchlist() {
        return Collections.emptyList();
    }

    public List<String> nameservers() {
        // Returns the internal list itself, so any change a caller makes is seen by all later
        // callers.
        return servers;
    }

}
