/*
 * Wraps a LinkProperties instance, reaching its non-public getters through reflection and falling
 * back to the public ones when reflection fails. equals, hashCode and toString delegate to the
 * wrapped object. isEquivalent compares only interface name, HTTP proxy, addresses, DNS servers
 * and routes, each collection as an unordered set.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.Collection;

public final class LinkPropertiesWrapper {

    /**
     * Any reflection failure, or a null result, yields null, so callers must check the return
     * value.
     */
    @SuppressLint("NewApi")
    static LinkPropertiesWrapper fromConnectivity(ConnectivityManager connectivity) {
        try {
            final LinkProperties properties = (LinkProperties) connectivity.getClass()
                    .getMethod("getActiveLinkProperties")
                    .invoke(connectivity);
            if (properties != null) {
                return new LinkPropertiesWrapper(properties);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    final LinkProperties properties;

    LinkPropertiesWrapper(LinkProperties properties) {
        this.properties = properties;
    }

    /**
     * If the reflective call throws for any reason, the public getLinkAddresses result is returned
     * instead.
     */
    final Collection<LinkAddress> getLinkAddresses() {
        try {
            return (Collection<LinkAddress>) properties.getClass().getMethod("getAllLinkAddresses")
                    .invoke(properties);
        } catch (Exception ignore) {
            return properties.getLinkAddresses();
        }
    }

    /**
     * Falls back to the public getRoutes the same way getLinkAddresses does.
     */
    final Collection<RouteInfo> getRoutes() {
        try {
            return (Collection<RouteInfo>) properties.getClass().getMethod("getAllRoutes")
                    .invoke(properties);
        } catch (Exception ignore) {
            return properties.getRoutes();
        }
    }

    /**
     * Equality also holds against a bare LinkProperties equal to the wrapped one, not only against
     * another wrapper.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj instanceof LinkPropertiesWrapper) {
            return properties.equals(((LinkPropertiesWrapper) obj).properties);
        } else if (obj instanceof LinkProperties) {
            return properties.equals(obj);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return properties.hashCode();
    }

    @Override
    public final String toString() {
        return properties.toString();
    }

    /**
     * Checks run from cheapest to most expensive and return at the first difference.
     */
    final boolean isEquivalent(LinkPropertiesWrapper that) {
        if (this == that) {
            return true;
        }
        else if (that == null) {
            return false;
        }
        else if (!TextUtils.equals(properties.getInterfaceName(), that.properties.getInterfaceName())) {
            return false;
        }
        else if (properties.getHttpProxy() == null
                ? that.properties.getHttpProxy() != null
                : !properties.getHttpProxy().equals(that.properties.getHttpProxy())) {
            return false;
        }
        else {
            final Collection<LinkAddress> addresses1 = getLinkAddresses(),
                    addresses2 = that.getLinkAddresses();
            // The equal-size and containsAll test ignores order. Two lists with the same size and
            // the same distinct elements, but different duplicate counts, still pass.
            if (addresses1.size() != addresses2.size()
                    || !addresses1.containsAll(addresses2)) {
                return false;
            }
            else {
                final Collection<InetAddress> dnsServers1 = properties.getDnsServers(),
                        dnsServers2 = that.properties.getDnsServers();
                if (dnsServers1.size() != dnsServers2.size()
                        || !dnsServers1.containsAll(dnsServers2)) {
                    return false;
                }
                else {
                    final Collection<RouteInfo>
                            routes1 = getRoutes(),
                            routes2 = that.getRoutes();
                    return routes1.size() == routes2.size()
                            && routes1.containsAll(routes2);
                }
            }
        }
    }

}
