/*
 * Configures an Android VpnService tunnel. A TunnelConfigurator writes DNS servers and search
 * domains to the VpnService.Builder at once, but only records addresses and routes in a
 * TunnelSettings until applyTunnel pushes them. Finalizing pulls excluded subnets and apps from a
 * NetworkMonitor, adds routes that depend on the Android version, disallows those apps and marks
 * the instance established, after which it never applies again. Each recorded item also becomes a
 * string in a set inside TunnelSettings, so whole configurations can be compared. withBuilder and
 * rebuildIfChanged replay the settings onto a new builder when the monitor's subnets or apps
 * change.
 */
package app.vpn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

final class TunnelConfigurator {

	/**
	 * Set once in the static block and read by decodeString for every character it builds.
	 */
	private static int cipherKey;

	/**
	 * Always a new TunnelSettings; the private constructor copies another settings object into it
	 * entry by entry instead of sharing it.
	 */
	private final TunnelSettings config = new TunnelSettings();
	private final VpnService.Builder builder;
	private final NetworkMonitor source;
	/**
	 * Set only by applyTunnel and never cleared, so the builder is filled at most once per
	 * instance; the rebuild checks act only once it is true.
	 */
	private boolean established;
	/**
	 * Starts empty and then holds the set last applied, which withBuilder compares with the
	 * monitor's current set.
	 */
	private Set<CidrBlock> excludedSubnets = java.util.Collections.emptySet();
	/**
	 * Null until addExcludedApps runs; rebuildIfChanged reads it only after establishment, when it
	 * has been set.
	 */
	private Set<java.lang.String> excludedApps;

	static {
		initCipherKey();
	}

	TunnelConfigurator(VpnService.Builder builder, NetworkMonitor source) {
		this.builder = builder;
		this.source = source;
	}

	static TunnelConfigurator create(TunnelSettings config, VpnService.Builder builder,
					  NetworkMonitor source) {
		// Null subnets make applyTunnel ask the monitor for the current set; a null config leaves
		// the new instance unestablished.
		return new TunnelConfigurator(config, builder, source, null);
	}

	private static TunnelConfigurator createWithSubnets(TunnelSettings config, VpnService.Builder builder,
									NetworkMonitor source, Set<CidrBlock> subnets) {
		return new TunnelConfigurator(config, builder, source, subnets);
	}

	private TunnelConfigurator(TunnelSettings config, VpnService.Builder builder,
				  NetworkMonitor source, Set<CidrBlock> subnets) {
		this(builder, source);
		if (config != null) {
			// The MTU is always recorded, but the builder gets it only when it is positive.
			setMtu(config.mtu);

			// Apply DNS servers
			for (java.lang.String dns : config.dnsServers) {
				addDnsServer(dns);
			}

			// Apply search domains
			for (java.lang.String domain : config.searchDomains) {
				addSearchDomain(domain);
			}

			// Apply IPv4 addresses
			for (AddressEntry addr : config.addresses) {
				// Addresses are only recorded here; they reach the builder when applyTunnel walks
				// the lists.
				addAddress(addr.address, addr.prefix);
			}

			// Apply IPv6 addresses
			for (AddressEntry addr : config.ipv6Addresses) {
				addAddress(addr.address, addr.prefix);
			}

			// Apply IPv4 routes
			for (AddressEntry route : config.routes) {
				// Only included routes are copied; entries with isRoute false are default or
				// subnet routes that updateExcludedRoutes rebuilds from the subnets inside
				// applyTunnel, so copying them would add them twice.
				if (route.isRoute) {
					addRoute(route.address, route.prefix, true);
				}
			}

			// Apply IPv6 routes
			for (AddressEntry route : config.ipv6Routes) {
				if (route.isRoute) {
					addRoute(route.address, route.prefix, true);
				}
			}

			// Apply tunnel configuration
			applyTunnel(subnets);
		}
	}

	void excludeOwnApp(Context ownContext) {
		// Records address entries with prefixes 30 and 64, a /32 included route and a DNS entry,
		// and then bars this app's own package from the tunnel.
		addAddress("", 30);
		addAddress("", 64);
		addRoute("", 32, true);
		addDnsServer("");
		try {
			// A missing package is ignored so the remaining setup still runs.
			builder.addDisallowedApplication(ownContext.getPackageName());
		} catch (PackageManager.NameNotFoundException ignored) {}
		// The entries above reach the builder only if it has not been established yet.
		applyPending();
	}

	TunnelSettings getConfig() {
		return config;
	}

	boolean isSameConfig(TunnelSettings other) {
		if (established) {
			// The fingerprint string sets are compared, not the individual lists.
			return config.equalsSettings(other);
		}

		Object[] out = new Object[1];
		// Builds the log tag at run time; the warning is logged, but the comparison below still
		// runs.
		decodeString(true, new char[]{}, 230, 6, 10, out);
		java.lang.String tag = ((java.lang.String) out[0]).intern();
		java.lang.String message = "Don't call equalTunParams for non-finalized builder!";
		AppLog.LogSink sink = AppLog.sink;
		if (sink != null) {
			sink.log(5, tag, message);
		}
		return config.equalsSettings(other);
	}

	boolean isSameAddressesAndDns(TunnelSettings other) {
		if (!established) {
			Object[] out = new Object[1];
			decodeString(true, new char[]{}, 230, 6, 10, out);
			java.lang.String tag = ((java.lang.String) out[0]).intern();
			java.lang.String message = "Don't call equalTunAddressAndDns for non-finalized builder!";
			AppLog.LogSink sink = AppLog.sink;
			if (sink != null) {
				sink.log(5, tag, message);
			}
		}
		// Runs whether or not the builder is finalized; the warning above is the only difference.
		return config.equalsAddresses(other);
	}

	void applyPending() {
		if (!established) {
			applyTunnel(null);
		}
	}

	private void applyTunnel(Set<CidrBlock> subnets) {
		// Apply tunnel settings to builder
		if (!established) {
			if (subnets == null) {
				subnets = source.getExcludedSubnets();
			}
			// Must run before the route loops because it appends default or subnet routes to the
			// route lists. addExcludedApps also runs before any address reaches the builder.
			updateExcludedRoutes(subnets);
			addExcludedApps();
			// Every recorded address and route goes to the builder here, whatever its isRoute
			// flag.
			for (AddressEntry addr : config.addresses) {
				builder.addAddress(addr.address, addr.prefix);
			}
			for (AddressEntry addr : config.ipv6Addresses) {
				builder.addAddress(addr.address, addr.prefix);
			}
			for (AddressEntry route : config.routes) {
				builder.addRoute(route.address, route.prefix);
			}
			for (AddressEntry route : config.ipv6Routes) {
				builder.addRoute(route.address, route.prefix);
			}
			// VpnService.Builder.excludeRoute exists only from API 33, and excludedRoutes is
			// filled only on that path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				for (CidrBlock cidr : config.excludedRoutes) {
					builder.excludeRoute(new IpPrefix(cidr.toInetAddress(), cidr.prefixLength));
				}
			}
			established = true;
		}
	}

	boolean isEstablished() {
		return established;
	}

	private void updateExcludedRoutes(Set<CidrBlock> subnets) {
		excludedSubnets = subnets;
		// Below API 33 the builder cannot exclude routes, so the subnets themselves become routes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			java.util.List<CidrBlock> included = new java.util.ArrayList<>();
			java.util.List<CidrBlock> excluded = new java.util.ArrayList<>();
			for (CidrBlock sn : subnets) {
				// Blocks whose bitLength is not 128 go to included, those with 128 go to excluded;
				// each list then drives one address family below.
				if (sn.bitLength != 128) {
					included.add(sn);
				} else {
					excluded.add(sn);
				}
			}
			if (!subnets.isEmpty()) {
				java.lang.String message = "Exclude subnets: " + included + ", " + excluded;
				Object[] out = new Object[1];
				decodeString(true, new char[]{}, 230, 6, 10, out);
				java.lang.String tag = ((java.lang.String) out[0]).intern();
				AppLog.LogSink sink = AppLog.sink;
				if (sink != null) {
					sink.log(3, tag, message);
				}
			}
			if (included.isEmpty()) {
				addRoute("0.0.0.0", 0, false);
			} else {
				addRoutes(included);
			}
			if (excluded.isEmpty()) {
				addRoute("::", 0, false);
			} else {
				addRoutes(excluded);
			}
		} else {
			// Both default routes are always added. Each subnet is then recorded as an excluded
			// route for excludeRoute in applyTunnel.
			addRoute("0.0.0.0", 0, false);
			addRoute("::", 0, false);
			if (!subnets.isEmpty()) {
				java.lang.String message = "Exclude subnets: " + subnets;
				Object[] out = new Object[1];
				decodeString(true, new char[]{}, 230, 6, 10, out);
				java.lang.String tag = ((java.lang.String) out[0]).intern();
				AppLog.LogSink sink = AppLog.sink;
				if (sink != null) {
					sink.log(3, tag, message);
				}
				for (CidrBlock sn : subnets) {
					config.addExcludedRoute(sn);
				}
			}
		}
	}

	private void addRoutes(java.util.List<CidrBlock> included) {
		// Each block that CidrBlock.collapse returns for the list becomes a route written as its
		// host-address string and prefix length.
		for (CidrBlock sn : CidrBlock.collapse(included)) {
			addRoute(sn.toInetAddress().getHostAddress(), sn.prefixLength, false);
		}
	}

	TunnelConfigurator withBuilder(VpnService.Builder builder) {
		// Returns a new configurator only when established and the subnet set changed; otherwise
		// it returns null. With old {a,b} and current {a,c}, the sizes match but containsAll
		// fails, so it rebuilds on the given builder.
		if (this.established) {
			Set<CidrBlock> currentSubnets = source.getExcludedSubnets();
			if (currentSubnets.size() != excludedSubnets.size() || !currentSubnets.containsAll(excludedSubnets)) {
				return createWithSubnets(config, builder, source, currentSubnets);
			}
		}
		return null;
	}

	void setMtu(int mtu) {
		config.setMtuValue(mtu);
		// An MTU of zero or below leaves the builder's own value in place.
		if (mtu > 0) {
			builder.setMtu(mtu);
		}
	}

	void addAddress(java.lang.String address, int prefix) {
		// Once established, addresses added here never reach this builder.
		config.addAddressEntry(address, prefix);
	}

	void addRoute(java.lang.String address, int prefix, boolean isRoute) {
		config.addRouteEntry(address, prefix, isRoute);
	}

	void addDnsServer(java.lang.String dnsServer) {
		config.addDnsEntry(dnsServer);
		// Recorded and sent to the builder at once, even after establishment.
		builder.addDnsServer(dnsServer);
	}

	void addSearchDomain(java.lang.String domain) {
		config.addSearchEntry(domain);
		builder.addSearchDomain(domain);
	}

	void setConfigureIntent(PendingIntent intent) {
		builder.setConfigureIntent(intent);
	}

	private void addExcludedApps() {
		// The whole app set is stored as a single fingerprint entry, so any change to it alters
		// equalsSettings.
		excludedApps = source.getExcludedApps();
		if (!excludedApps.isEmpty()) {
			TunnelSettings config = this.config;
			config.addSearchDomainEntry("EXCLUDEAPPS:" + excludedApps);
			for (java.lang.String packageName : excludedApps) {
				try {
					// Packages that are not installed are skipped.
					builder.addDisallowedApplication(packageName);
				} catch (PackageManager.NameNotFoundException ignored) {}
			}
		}
	}

	TunnelConfigurator rebuildIfChanged(VpnService.Builder builder) {
		if (established) {
			java.util.Set<java.lang.String> currentExcluded = source.getExcludedApps();
			// Compared with Set.equals; no change returns null and the caller keeps the current
			// instance.
			if (!currentExcluded.equals(excludedApps)) {
				// create replays the recorded settings, and applyTunnel fetches fresh subnets
				// because null is passed.
				return create(config, builder, source);
			}
		}
		return null;
	}

	void setUnderlyingNetworks(android.net.Network[] networks) {
		// Only non-null arrays are fingerprinted; null is still passed to the builder.
		if (networks != null) {
			config.addSearchDomainEntry("NETWORK:" + java.util.Arrays.toString(networks));
		}
		builder.setUnderlyingNetworks(networks);
	}

	ParcelFileDescriptor establish() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// setMetered is available only from API 29.
			builder.setMetered(false);
		}
		return builder.establish();
	}

	// Decodes an obfuscated string into out[0]
	private static void decodeString(boolean reverse, char[] data, int offset, int rotation, int length,
									 Object[] out) {
		CharCursor cursor = new CharCursor();
		// Each character is data plus offset, then passed through DecoderForms.q with cipherKey.
		char[] result = new char[length];
		cursor.index = 0;
		while (cursor.index < length) {
			cursor.current = data[cursor.index];
			result[cursor.index] = (char) (cursor.current + offset);
			int index = cursor.index;
			result[index] = DecoderForms.q(result[index], cipherKey);
			CharCursors.advance(cursor, cursor);
		}
		if (rotation > 0) {
			// Rotates left by rotation: with length 10 and rotation 6, copy[0..5] lands in
			// result[4..9] and copy[6..9] in result[0..3].
			cursor.rotation = rotation;
			char[] copy = new char[length];
			System.arraycopy(result, 0, copy, 0, length);
			System.arraycopy(copy, 0, result, length - cursor.rotation, cursor.rotation);
			System.arraycopy(copy, cursor.rotation, result, 0, length - cursor.rotation);
		}
		if (reverse) {
			char[] reversed = new char[length];
			cursor.index = 0;
			while (cursor.index < length) {
				// Reverses the buffer into a new array when reverse is set.
				reversed[cursor.index] = result[length - cursor.index - 1];
				CharCursors.advance(cursor, cursor);
			}
			result = reversed;
		}
		out[0] = new java.lang.String(result);
	}

	static void initCipherKey() {
		cipherKey = 1434181193;
	}

	/**
	 * Holds one address or route with its prefix; isRoute marks an included route.
	 */
	static final class AddressEntry {
		final java.lang.String address;
		final int prefix;
		final boolean isRoute;

		AddressEntry(java.lang.String address, int prefix, boolean isRoute) {
			this.address = address;
			this.prefix = prefix;
			this.isRoute = isRoute;
		}

		@Override
		public final boolean equals(java.lang.Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (obj instanceof AddressEntry) {
				AddressEntry other = (AddressEntry) obj;
				return TextUtils.equals(address, other.address) && prefix == other.prefix;
			}
			return false;
		}

		@Override
		public final int hashCode() {
			return Objects.hash(address, prefix);
		}

		@Override
		public final java.lang.String toString() {
			return String.format(Locale.US, "", address, Integer.valueOf(prefix));
		}
	}

	static final class TunnelSettings {
		private static char maskedGridWidth = '\ub3e8';
		private static char[] maskedAlphabet = {};

		private int mtu;
		/**
		 * Despite its name, this set holds one string per recorded change: address, route, DNS,
		 * search domain, MTU, excluded route, app set or network. As a set, it collapses
		 * duplicates.
		 */
		private final Set<java.lang.String> excludedApps = new HashSet<>();
		private final List<java.lang.String> dnsServers = new ArrayList<>();
		private final List<java.lang.String> searchDomains = new ArrayList<>();
		private final List<AddressEntry> addresses = new ArrayList<>();
		private final List<AddressEntry> ipv6Addresses = new ArrayList<>();
		private final List<AddressEntry> routes = new ArrayList<>();
		private final List<AddressEntry> ipv6Routes = new ArrayList<>();
		private final List<CidrBlock> excludedRoutes = new ArrayList<>();

		private void addSearchDomainEntry(java.lang.String entry) {
			excludedApps.add(entry);
		}

		private void setMtuValue(int mtu) {
			addSearchDomainEntry(String.format(Locale.US, "", Integer.valueOf(mtu)));
			this.mtu = mtu;
		}

		private void addAddressEntry(java.lang.String address, int prefix) {
			addSearchDomainEntry(String.format(Locale.US, "ADDRESS:%s/%d", address, Integer.valueOf(prefix)));
			// Any address containing a colon is filed as IPv6.
			if (address.contains(":")) {
				ipv6Addresses.add(new AddressEntry(address, prefix, true));
			} else {
				addresses.add(new AddressEntry(address, prefix, true));
			}
		}

		private void addRouteEntry(java.lang.String address, int prefix, boolean isRoute) {
			// Included routes with a prefix of 0 or 1 are skipped
			if (!isRoute || prefix > 1) {
				addSearchDomainEntry(String.format(Locale.US, "ROUTE:%s/%d", address, Integer.valueOf(prefix)));
				if (address.contains(":")) {
					ipv6Routes.add(new AddressEntry(address, prefix, isRoute));
				} else {
					routes.add(new AddressEntry(address, prefix, isRoute));
				}
			}
		}

		private void addExcludedRoute(CidrBlock cidr) {
			addSearchDomainEntry("EXCLUDEROUTE:" + cidr);
			excludedRoutes.add(cidr);
		}

		private void addDnsEntry(java.lang.String dns) {
			addSearchDomainEntry("DNS:" + dns);
			dnsServers.add(dns);
		}

		private void addSearchEntry(java.lang.String domain) {
			addSearchDomainEntry("SEARCH:" + domain);
			searchDomains.add(domain);
		}

		private boolean equalsSettings(TunnelSettings other) {
			// Only the fingerprint sets are compared; the typed lists are ignored.
			if (other == null) return false;
			if (!excludedApps.equals(other.excludedApps)) return false;
			return true;
		}

		private boolean equalsAddresses(TunnelSettings other) {
			if (other == null) return false;
			// Sizes and containsAll are checked, not order or counts, so [a,a,b] and [a,b,b]
			// compare equal.
			if (addresses.size() != other.addresses.size()) return false;
			if (ipv6Addresses.size() != other.ipv6Addresses.size()) return false;
			if (dnsServers.size() != other.dnsServers.size()) return false;

			if (!addresses.containsAll(other.addresses)) return false;
			if (!ipv6Addresses.containsAll(other.ipv6Addresses)) return false;
			if (!dnsServers.containsAll(other.dnsServers)) return false;

			// Only included routes count, so default and subnet routes with isRoute false never
			// make two settings differ.
			if (!sameIncludedEntries(routes, other.routes)) return false;
			if (!sameIncludedEntries(ipv6Routes, other.ipv6Routes)) return false;

			Object[] out = new Object[1];
			// Builds the log tag at run time.
			decodePairs(10, (byte) 70, new char[]{}, out);
			java.lang.String tag = ((java.lang.String) out[0]).intern();
			AppLog.LogSink sink = AppLog.sink;
			if (sink != null) {
				sink.log(3, tag, "TUN addresses and DNS unchanged");
			}
			return true;
		}

		private static boolean sameIncludedEntries(List<AddressEntry> first, List<AddressEntry> second) {
			List<AddressEntry> firstIncluded = new ArrayList<>();
			List<AddressEntry> secondIncluded = new ArrayList<>();

			for (AddressEntry entry : first) {
				if (entry.isRoute) {
					firstIncluded.add(entry);
				}
			}

			for (AddressEntry entry : second) {
				if (entry.isRoute) {
					secondIncluded.add(entry);
				}
			}

			// Same size-then-containsAll rule as the address lists, applied to included entries
			// only.
			return firstIncluded.size() == secondIncluded.size() && firstIncluded.containsAll(secondIncluded);
		}

		// Decodes an obfuscated string, two characters at a time through a character grid, into out[0]
		private static void decodePairs(int length, byte shift, char[] data, Object[] out) {
			PairCursor cursor = new PairCursor();
			// Each masked table character is unmasked through GridChars.unmask; a null table is
			// passed through unchanged.
			char[] alphabet = maskedAlphabet;
			char[] table;
			if (alphabet != null) {
				int size = alphabet.length;
				table = new char[size];
				for (int n = 0; n < size; n++) {
					table[n] = GridChars.unmask(alphabet[n]);
				}
			} else {
				table = alphabet;
			}
			char width = GridChars.unmask(maskedGridWidth);
			char[] result = new char[length];
			int pairedLength;
			// With an odd length, the last character is shifted on its own and only the first
			// length - 1 are processed in pairs.
			if (length % 2 != 0) {
				pairedLength = length - 1;
				result[pairedLength] = (char) (data[pairedLength] - shift);
			} else {
				pairedLength = length;
			}
			if (pairedLength > 1) {
				cursor.index = 0;
				while (cursor.index < pairedLength) {
					cursor.first = data[cursor.index];
					cursor.second = data[cursor.index + 1];
					// Two identical characters are each shifted back instead of looked up in the
					// grid.
					if (cursor.first == cursor.second) {
						result[cursor.index] = (char) (cursor.first - shift);
						result[cursor.index + 1] = (char) (cursor.second - shift);
					} else {
						int column = GridLocator.locate(cursor, cursor, width, cursor, cursor, width, cursor, cursor,
								width, cursor, cursor, width, cursor);
						// When GridLocator.locate returns the second character's column,
						// GridShift.shiftedIndex supplies the first index and the second is read
						// directly.
						if (column == cursor.secondColumn) {
							int firstIndex = GridShift.shiftedIndex(cursor, cursor, width, width, cursor, cursor, width,
									width, cursor, width, cursor);
							int secondIndex = cursor.secondRow * width + cursor.secondColumn;
							result[cursor.index] = table[firstIndex];
							result[cursor.index + 1] = table[secondIndex];
						} else if (cursor.firstRow != cursor.secondRow) {
							int firstIndex = cursor.firstRow * width + cursor.secondColumn;
							int secondIndex = cursor.secondRow * width + cursor.firstColumn;
							result[cursor.index] = table[firstIndex];
							result[cursor.index + 1] = table[secondIndex];
						} else {
							// On the same row, both columns move one left with wrap-around: with
							// width 5, column 0 becomes (0 + 5 - 1) % 5 = 4.
							cursor.firstColumn = (cursor.firstColumn + width - 1) % width;
							cursor.secondColumn = (cursor.secondColumn + width - 1) % width;
							int firstIndex = cursor.firstRow * width + cursor.firstColumn;
							int secondIndex = cursor.secondRow * width + cursor.secondColumn;
							result[cursor.index] = table[firstIndex];
							result[cursor.index + 1] = table[secondIndex];
						}
					}
					cursor.index += 2;
				}
			}
			for (int n = 0; n < length; n++) {
				// Every output character, paired or not, is XORed with the same constant before
				// the string is built.
				result[n] ^= 0x359a;
			}
			out[0] = new java.lang.String(result);
		}
	}
}
