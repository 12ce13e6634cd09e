/*
 * Gathers Wi-Fi and network details: the private address blocks on a network interface, the
 * interface and ConnectivityManager network that carry the Wi-Fi IPv4 address, a readable
 * NetworkInfo label, and an SSID string that may carry a tab and a key-management name after it.
 * Address lookups go from WifiInfo's packed integer IP to an InetAddress, then to the matching up
 * interface, then to its private CidrBlock list; getWifiCapabilities follows the same address into
 * ConnectivityManager. SSID strings built by getSsidFromInfo are read back by unquoteSsid and
 * isOpenSsid, which look at the tab. Failures are logged through AppLog.sink under a tag produced
 * by decodeString, whose key and table are set by initKeys when the class loads, and static
 * counters shared by all callers are advanced throughout.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds only static members and is final, so it is used without creating instances.
 */
public final class WifiNetInfo {
    /**
     * Counters advanced only inside decodeString; each update stores the other counter plus a
     * constant, taken mod 128, so after the first update both lie in 0..127.
     */
    private static int decodeFlowA;
    private static int decodeFlowB = 1;
    /**
     * Counters advanced by many methods in the same way, each write being (other counter +
     * constant) % 128; they are static, so every call on any thread shares them.
     */
    private static int flowIndexA = 1;
    /**
     * Key and grid read by decodeString; both are assigned in initKeys, which the static
     * initializer runs, so they are set before any tag is decoded.
     */
    private static char cipherKey;
    private static char[] cipherTable;
    private static int flowIndexB;

    static {
        // initKeys must run before any decodeString call, since decodeString reads cipherKey and
        // cipherTable.
        try {
            initKeys();
            Color.argb(0, 0, 0, 0);
            ViewConfiguration.getMaximumFlingVelocity();
        } catch (Exception e) {
            throw e;
        }
        int i = flowIndexA + 49;
        flowIndexB = i % 128;
        if ((i % 2 != 0 ? '*' : 'I') == '*') {
            try {
                int i2 = 98 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * Returns the private address blocks of the interface with the given name. A null or empty
     * name, an unknown interface, or an exception from the lookup all end in a new empty list, so
     * callers get a list rather than null; exceptions are logged at level 5 with their stack
     * trace.
     */
    static List<CidrBlock> getAddressesByName(String name) {
        int i = flowIndexA + 87;
        flowIndexB = i % 128;
        lookup:
        {
            if (i % 2 != 0) {
                boolean isEmpty = TextUtils.isEmpty(name);
                int check;
                try {
                    int i2 = 12 / 0;
                    check = !isEmpty ? 37 : 12;
                } catch (Throwable th) {
                    throw th;
                }
                if (check == 12) {
                    break lookup;
                }
            } else if ((!TextUtils.isEmpty(name) ? 'A' : 'W') == 'W') {
                break lookup;
            }
            try {
                // getByName returns null when no interface has this name, which falls through to
                // the empty list below; a SocketException goes to the catch instead.
                NetworkInterface intf = NetworkInterface.getByName(name);
                if ((intf != null ? 0 : 1) == 0) {
                    return getInterfaceAddressList(intf);
                }
            } catch (Exception e) {
                // the log tag is stored encoded
                int tagLength = 12 - (ViewConfiguration.getPressedStateDuration() >> 16);
                byte tagShift = (byte) (TextUtils.indexOf("", '0') + 89);
                Object[] decoded = new Object[1];
                // decodeString writes its result into decoded[0]; the cast and intern below expect
                // a String there.
                decodeString(tagLength, tagShift, new char[]{}, decoded);
                String tag = ((String) decoded[0]).intern();
                String trace = Log.getStackTraceString(e);
                // The sink is read once into a local, so a concurrent change to AppLog.sink cannot
                // null it between the check and the call; with no sink the failure is dropped.
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(5, tag, trace);
                }
            }
        }
        // Reached for an empty name, a missing interface or a failed lookup; a fresh list is
        // returned each time, so the caller may modify it.
        List<CidrBlock> result = new ArrayList<>();
        int i3 = flowIndexB + 39;
        flowIndexA = i3 % 128;
        int i4 = i3 % 2;
        return result;
    }

    /**
     * Collects one CidrBlock per interface address, built from the address and its prefix length,
     * keeping only blocks whose isPrivate() is true and dropping repeats as judged by CidrBlock's
     * equals. Order follows the interface's address list. If anything inside throws, the failure
     * is logged at level 5 and the blocks gathered so far are returned, so the result is never
     * null but may be partial.
     */
    private static List<CidrBlock> getInterfaceAddressList(NetworkInterface intf) {
        List<CidrBlock> cidrs = new ArrayList<>();
        try {
            Iterator<InterfaceAddress> it = intf.getInterfaceAddresses().iterator();
            int i = flowIndexA + 49;
            flowIndexB = i % 128;
            int i2 = i % 2;
            while (it.hasNext()) {
                InterfaceAddress ifAddr = it.next();
                InetAddress addr = ifAddr.getAddress();
                CidrBlock cidr = new CidrBlock(addr, ifAddr.getNetworkPrefixLength());
                // The duplicate test runs before the private test; both only skip the block, so
                // their order does not change the result.
                if (cidrs.contains(cidr)) {
                    continue;
                }
                int i3 = flowIndexB + 55;
                flowIndexA = i3 % 128;
                int i4 = i3 % 2;
                // Public addresses are skipped, so an interface holding only public addresses
                // gives an empty list.
                if ((cidr.isPrivate() ? 'c' : 0) != 'c') {
                    continue;
                }
                int i5 = flowIndexA + 59;
                flowIndexB = i5 % 128;
                if ((i5 % 2 != 0 ? 0 : 1) != 0) {
                    cidrs.add(cidr);
                } else {
                    cidrs.add(cidr);
                    int length = ((Object[]) null).length;
                }
            }
            return cidrs;
        } catch (Exception e) {
            int tagLength = 11 - TextUtils.lastIndexOf("", '0', 0, 0);
            byte tagShift = (byte) (View.resolveSizeAndState(0, 0, 0) + 88);
            Object[] decoded = new Object[1];
            decodeString(tagLength, tagShift, new char[]{}, decoded);
            String tag = ((String) decoded[0]).intern();
            String trace = Log.getStackTraceString(e);
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(5, tag, trace);
            }
        }
        // Reached only after a logged exception; returns whatever was added before it.
        return cidrs;
    }

    /**
     * Maps the Wi-Fi connection's IPv4 address to the up interface that holds it and returns that
     * interface's private blocks. Unlike getAddressesByName, it returns null, not an empty list,
     * when Wi-Fi has no address or no interface carries it.
     */
    static List<CidrBlock> getAddressesForWifi(WifiInfo wifi) {
        int i = flowIndexA + 67;
        flowIndexB = i % 128;
        int i2 = i % 2;
        // getIpv4Address gives null for a zero address and findInterfaceByAddress returns null for
        // a null address, so no separate check is needed here.
        NetworkInterface intf = findInterfaceByAddress(getIpv4Address(wifi));
        List<CidrBlock> addresses = null;
        if ((intf != null ? 'W' : 'C') == 'W') {
            addresses = getInterfaceAddressList(intf);
        }
        int i3 = flowIndexA + 113;
        flowIndexB = i3 % 128;
        if ((i3 % 2 != 0 ? ' ' : 'c') != ' ') {
            return addresses;
        }
        try {
            int length = ((Object[]) null).length;
            return addresses;
        } catch (Throwable th) {
            throw th;
        }
    }

    private static Inet4Address getIpv4Address(WifiInfo wifi) {
        int i = flowIndexA + 19;
        flowIndexB = i % 128;
        int i2 = i % 2;
        int ip = wifi.getIpAddress();
        if ((ip != 0 ? 'F' : '\t') != 'F') {
            return null;
        }
        int i3 = flowIndexA + 123;
        flowIndexB = i3 % 128;
        byte[] bytes;
        if (i3 % 2 == 0) {
            // Each cast to byte keeps only the low eight bits of the shifted value, so sign bits
            // brought in by the shifts never reach the stored bytes.
            bytes = new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >>> 24)};
        } else {
            bytes = new byte[5];
            bytes[1] = (byte) ip;
            bytes[1] = (byte) (ip >>> 124);
            bytes[2] = (byte) (ip + 57);
            bytes[3] = (byte) (ip * 116);
        }
        InetAddress addr;
        try {
            // getByAddress throws UnknownHostException only for an illegal array length; a
            // four-byte array is always accepted and yields an Inet4Address, which is what the
            // cast below relies on.
            addr = InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new AssertionError();
        }
        Inet4Address address = (Inet4Address) addr;
        int i5 = flowIndexA + 53;
        flowIndexB = i5 % 128;
        if ((i5 % 2 == 0 ? '.' : 5) == '.') {
            return address;
        }
        try {
            int length = ((Object[]) null).length;
            return address;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Scans the network interfaces that are up and returns the first one holding an address equal
     * to addr, or null when addr is null, nothing matches, or any interface call throws. A failure
     * on one interface ends the whole search with null instead of moving on to the next interface.
     */
    private static NetworkInterface findInterfaceByAddress(InetAddress addr) {
        if (addr == null) {
            int i = flowIndexB + 61;
            flowIndexA = i % 128;
            if ((i % 2 == 0 ? 5 : 7) == 5) {
                try {
                    int length = ((Object[]) null).length;
                    return null;
                } catch (Throwable th) {
                    throw th;
                }
            }
            return null;
        }
        Iterator<NetworkInterface> it;
        try {
            // Collections.list copies the enumeration into a list up front; a SocketException from
            // getNetworkInterfaces gives null.
            it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
        } catch (Exception e) {
            return null;
        }
        while (true) {
            NetworkInterface intf;
            try {
                if (!it.hasNext()) {
                    return null;
                }
                int i2 = flowIndexB + 61;
                flowIndexA = i2 % 128;
                int i3 = i2 % 2;
                if (i3 != 0) {
                    intf = it.next();
                    // Down interfaces are skipped, so an address still listed on a disabled
                    // interface does not match.
                    if (!intf.isUp()) {
                        continue;
                    }
                } else {
                    intf = it.next();
                    boolean up = intf.isUp();
                    int i4 = 87 / 0;
                    if (!up) {
                        continue;
                    }
                }
            } catch (Exception e) {
                return null;
            }
            Iterator<InterfaceAddress> it2;
            try {
                it2 = intf.getInterfaceAddresses().iterator();
            } catch (Exception e) {
                return null;
            }
            while (true) {
                int i5;
                boolean equals;
                try {
                    if (!it2.hasNext()) {
                        break;
                    }
                    i5 = flowIndexA + 119;
                    flowIndexB = i5 % 128;
                    // InetAddress.equals compares the raw address bytes, so a match does not
                    // depend on any host name attached to either address.
                    equals = it2.next().getAddress().equals(addr);
                } catch (Exception e) {
                    return null;
                }
                if (i5 % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
                if (!equals) {
                    continue;
                }
                int i6 = flowIndexA + 71;
                flowIndexB = i6 % 128;
                int i7 = i6 % 2;
                return intf;
            }
        }
    }

    /**
     * Returns the first ConnectivityManager network whose link properties name the given
     * interface, or null if the name is null or none match. Networks whose link properties come
     * back null are skipped rather than failing the search.
     */
    static Network findNetworkByInterface(ConnectivityManager connMgr, String interfaceName) {
        int i = flowIndexB + 23;
        flowIndexA = i % 128;
        int i2 = i % 2;
        if ((interfaceName == null ? 'M' : 27) == 'M') {
            return null;
        }
        for (Network network : connMgr.getAllNetworks()) {
            int i3 = flowIndexB + 21;
            flowIndexA = i3 % 128;
            LinkProperties props = connMgr.getLinkProperties(network);
            if (i3 % 2 == 0) {
                ((Object) null).hashCode();
            }
            if ((props != null ? 'a' : 22) != 'a') {
                continue;
            }
            // equals is called on interfaceName, already known non-null, so a null interface name
            // in the properties simply fails to match.
            if (interfaceName.equals(props.getInterfaceName())) {
                int i5 = flowIndexB + 19;
                flowIndexA = i5 % 128;
                int i6 = i5 % 2;
                int i7 = flowIndexA + 15;
                flowIndexB = i7 % 128;
                if ((i7 % 2 != 0 ? 'c' : '\'') != '\'') {
                    try {
                        int length = ((Object[]) null).length;
                        return network;
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                return network;
            }
        }
        return null;
    }

    /**
     * Searches each network's link addresses, read through LinkPropertiesWrapper, for one equal to
     * addr and returns the first network that has it. A null addr returns null at once, as does a
     * search with no match.
     */
    static Network findNetworkByAddress(ConnectivityManager connMgr, InetAddress addr) {
        int i = flowIndexB + 39;
        flowIndexA = i % 128;
        int i2 = i % 2;
        if (addr == null) {
            int i3 = flowIndexA + 81;
            flowIndexB = i3 % 128;
            int i4 = i3 % 2;
            return null;
        }
        for (Network network : connMgr.getAllNetworks()) {
            LinkProperties linkProps = connMgr.getLinkProperties(network);
            if (linkProps != null) {
                Iterator<LinkAddress> it = new LinkPropertiesWrapper(linkProps).getLinkAddresses().iterator();
                while (it.hasNext()) {
                    boolean equals = it.next().getAddress().equals(addr);
                    if (!equals) {
                        continue;
                    }
                    int i6 = flowIndexA + 1;
                    flowIndexB = i6 % 128;
                    if (i6 % 2 == 0) {
                        return network;
                    }
                    try {
                        int i7 = 13 / 0;
                        return network;
                    } catch (Throwable th) {
                        throw th;
                    }
                }
            }
        }
        int i8 = flowIndexA + 91;
        flowIndexB = i8 % 128;
        if ((i8 % 2 != 0 ? '.' : 6) == '.') {
            try {
                int i9 = 99 / 0;
                return null;
            } catch (Throwable th) {
                throw th;
            }
        }
        return null;
    }

    /**
     * Finds the capabilities of the network carrying the Wi-Fi IPv4 address in three steps: the
     * WifiInfo address, then the network through findNetworkByAddress, then
     * getNetworkCapabilities. Returns null if Wi-Fi has no address or no network lists it.
     */
    private static NetworkCapabilities getWifiCapabilities(WifiInfo wifi) {
        int i = flowIndexB + 85;
        flowIndexA = i % 128;
        int i2 = i % 2;
        Inet4Address wifiAddr = getIpv4Address(wifi);
        if ((wifiAddr != null ? 'P' : 'T') == 'P') {
            int i3 = flowIndexA + 103;
            flowIndexB = i3 % 128;
            int i4 = i3 % 2;
            Object systemService = AppController.getInstance().getApplicationContext().getSystemService("connectivity");
            // requireNonNull throws NullPointerException here if the context has no connectivity
            // service, before the cast and the lookup.
            Objects.requireNonNull(systemService);
            ConnectivityManager connMgr = (ConnectivityManager) systemService;
            Network wifiNetwork = findNetworkByAddress(connMgr, wifiAddr);
            if ((wifiNetwork != null ? 5 : 'C') == 5) {
                // getNetworkCapabilities can itself return null for a network that has gone away,
                // so callers still need a null check.
                return connMgr.getNetworkCapabilities(wifiNetwork);
            }
        }
        return null;
    }

    /**
     * Writes one debug line at level 3 per up interface, listing its addresses that are neither
     * loopback nor link-local, each passed with its prefix length to String.format. Interfaces
     * with no such addresses produce no line. Any exception stops the whole walk, since the catch
     * encloses the outer loop.
     */
    static void logInterfaceAddresses() {
        int i = flowIndexA + 21;
        flowIndexB = i % 128;
        int i2 = i % 2;
        try {
            Iterator<NetworkInterface> it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (it.hasNext()) {
                int i3 = flowIndexB + 13;
                flowIndexA = i3 % 128;
                int i4 = i3 % 2;
                NetworkInterface intf;
                if (i4 != 0) {
                    intf = it.next();
                    if (!intf.isUp()) {
                        continue;
                    }
                } else {
                    intf = it.next();
                    boolean up = intf.isUp();
                    int i5 = 97 / 0;
                    if (!up) {
                        continue;
                    }
                }
                StringBuilder addrs = new StringBuilder();
                Iterator<InterfaceAddress> it2 = intf.getInterfaceAddresses().iterator();
                int i5 = flowIndexA + 107;
                flowIndexB = i5 % 128;
                int i6 = i5 % 2;
                while (it2.hasNext()) {
                    int i7 = flowIndexB + 65;
                    flowIndexA = i7 % 128;
                    int i8 = i7 % 2;
                    InterfaceAddress ifAddr = it2.next();
                    InetAddress addr = ifAddr.getAddress();
                    // Loopback and link-local addresses are left out, so loopback interfaces and
                    // fe80:: style addresses add nothing to the line.
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    int i9 = flowIndexA + 115;
                    flowIndexB = i9 % 128;
                    int i10 = i9 % 2;
                    if (addr.isLinkLocalAddress()) {
                        continue;
                    }
                    String hostAddr = addr.getHostAddress();
                    // The first branch runs for addresses that are not Inet4Address: the text from
                    // '%' onward is cut off, so a scoped form such as 2001:db8::1%wlan0 is passed
                    // on as 2001:db8::1.
                    if ((addr instanceof Inet4Address ? (char) 0 : '.') != 0) {
                        addrs.append(String.format(Locale.US, "", hostAddr.split("%")[0],
                                Short.valueOf(ifAddr.getNetworkPrefixLength())));
                    } else {
                        int i11 = flowIndexA + 89;
                        flowIndexB = i11 % 128;
                        int i12 = i11 % 2;
                        String formatted;
                        if (i12 != 0) {
                            Object[] objArr2 = new Object[2];
                            objArr2[1] = hostAddr;
                            objArr2[1] = ifAddr.getNetworkPrefixLength();
                            formatted = String.format(Locale.US, "", objArr2);
                        } else {
                            formatted = String.format(Locale.US, "", hostAddr,
                                    Short.valueOf(ifAddr.getNetworkPrefixLength()));
                        }
                        addrs.append(formatted);
                    }
                }
                // Only interfaces with some formatted address text are logged; the message is the
                // interface name followed directly by that text.
                if (!TextUtils.isEmpty(addrs.toString())) {
                    StringBuilder message = new StringBuilder().append(intf.getName()).append((Object) addrs);
                    long elapsed = SystemClock.elapsedRealtime();
                    int tagLength = (elapsed < 0L ? -1 : elapsed == 0L ? 0 : 1) + 11;
                    byte tagShift = (byte) (88 - Gravity.getAbsoluteGravity(0, 0));
                    Object[] decoded = new Object[1];
                    decodeString(tagLength, tagShift, new char[]{}, decoded);
                    String tag = ((String) decoded[0]).intern();
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(3, tag, message.toString());
                    }
                }
            }
        } catch (Exception e) {
            // enumeration failures are ignored; this is only diagnostic output
        }
    }

    /**
     * Builds a short label from a NetworkInfo: the type name, then in parentheses the subtype and
     * extra info joined by a comma when both are non-empty, or whichever one is non-empty. For
     * example type MOBILE with subtype LTE and extra internet gives MOBILE(LTE,internet), and with
     * only the extra it gives MOBILE(internet). A null NetworkInfo returns early without calling
     * any getter.
     */
    static String describeNetworkInfo(NetworkInfo networkInfo) {
        if ((networkInfo == null ? 16 : 'W') == 16) {
            int i = flowIndexB + 25;
            flowIndexA = i % 128;
            if (i % 2 == 0) {
                try {
                    int i2 = 57 / 0;
                } catch (Throwable th) {
                    throw th;
                }
            }
            return "";
        }
        StringBuilder result = new StringBuilder();
        result.append(networkInfo.getTypeName());
        String sub = networkInfo.getSubtypeName();
        String extra = networkInfo.getExtraInfo();
        // Parentheses are added only when at least one part is non-empty, so a bare type name gets
        // no trailing ().
        if (!TextUtils.isEmpty(sub) || !TextUtils.isEmpty(extra)) {
            result.append("(");
            if (!TextUtils.isEmpty(sub)) {
                result.append(sub);
                if ((TextUtils.isEmpty(extra) ? 'p' : 16) == 16) {
                    int i4 = flowIndexA + 77;
                    flowIndexB = i4 % 128;
                    if (i4 % 2 != 0) {
                        result.append(",");
                        result.append(extra);
                        try {
                            ((Object) null).hashCode();
                        } catch (Throwable th2) {
                            throw th2;
                        }
                    } else {
                        result.append(",");
                        result.append(extra);
                    }
                }
            } else {
                result.append(extra);
            }
            result.append(")");
        }
        return result.toString();
    }

    /**
     * Returns the SSID part of a string built by getSsidFromInfo, that is the text before the
     * first tab, with one pair of surrounding double quotes removed. Null returns early. Text of
     * three or more characters is unquoted only when it both starts and ends with a double quote;
     * shorter text, including a pair of quotes alone, comes back unchanged.
     */
    public static String unquoteSsid(String ssid) {
        int i = flowIndexB + 81;
        flowIndexA = i % 128;
        int i2 = i % 2;
        if ((ssid == null ? '^' : ' ') == '^') {
            return "";
        }
        // Only the first tab-separated field is examined; any key-management suffix after the tab
        // is dropped from the result.
        String[] fields = ssid.split("\t");
        String sett = fields[0];
        int lastChar = sett.length();
        if (lastChar > 2 && (sett.charAt(0) == '\"' ? 'O' : 22) == 'O') {
            int i3 = flowIndexA + 109;
            flowIndexB = i3 % 128;
            if ((i3 % 2 == 0 ? 0 : 1) != 0) {
                lastChar += 79;
                if (sett.charAt(lastChar) != 'K') {
                    return sett;
                }
            } else {
                // lastChar now indexes the final character, so substring(1, lastChar) keeps what
                // lies between the quotes: the quoted Home has length 6, lastChar becomes 5, and
                // indexes 1 to 4 give Home.
                lastChar--;
                if (sett.charAt(lastChar) != '\"') {
                    return sett;
                }
            }
            sett = sett.substring(1, lastChar);
        }
        return sett;
    }

    /**
     * Reports whether an SSID string marks an open network. From API 29 on it never returns true
     * for a non-null argument. Below 29 it is true for null or for a string ending in a tab and
     * the first WifiConfiguration.KeyMgmt name, the suffix that getSsidFromConfig and
     * getSsidFromInfo append.
     */
    public static boolean isOpenSsid(String ssid) {
        if (Build.VERSION.SDK_INT >= 29) {
            int i = flowIndexB + 53;
            flowIndexA = i % 128;
            if (i % 2 != 0) {
                if ((ssid != null ? '7' : '+') == '7') {
                    return false;
                }
            } else {
                int check;
                try {
                    int i2 = 85 / 0;
                    check = ssid != null ? 1 : 0;
                } catch (Throwable th) {
                    throw th;
                }
                if (check == 1) {
                    return false;
                }
            }
            return true;
        }
        if ((ssid != null ? '?' : 'd') == '?') {
            // A bare SSID with no tab suffix, or one ending in another key-management name,
            // returns false here.
            if (!ssid.endsWith("\t" + WifiConfiguration.KeyMgmt.strings[0])) {
                return false;
            }
            int i2 = flowIndexA + 93;
            flowIndexB = i2 % 128;
            int i3 = i2 % 2;
        }
        return true;
    }

    /**
     * Returns the current Wi-Fi connection info only when it describes a usable association, else
     * null. From API 29 that means a BSSID is set, the IP int is non-zero, the supplicant state is
     * COMPLETED and the SSID is not the unknown-SSID placeholder; below 29 a non-null BSSID is
     * enough. A missing WifiManager also gives null.
     */
    static WifiInfo getActiveWifiInfo() {
        WifiManager wifiMgr = (WifiManager) AppController.getInstance().getApplicationContext().getSystemService("wifi");
        WifiInfo wifiInfo;
        if (wifiMgr != null) {
            wifiInfo = wifiMgr.getConnectionInfo();
            int i = flowIndexB + 111;
            flowIndexA = i % 128;
            int i2 = i % 2;
        } else {
            wifiInfo = null;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            if (wifiInfo != null && wifiInfo.getBSSID() != null) {
                int i4 = flowIndexA + 101;
                flowIndexB = i4 % 128;
                if (i4 % 2 != 0) {
                    int ip = wifiInfo.getIpAddress();
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable th) {
                        throw th;
                    }
                    if (ip == 0) {
                        return null;
                    }
                } else if (wifiInfo.getIpAddress() == 0) {
                    return null;
                }
                int i5 = flowIndexA + 109;
                flowIndexB = i5 % 128;
                if (i5 % 2 != 0) {
                    SupplicantState state = wifiInfo.getSupplicantState();
                    try {
                        ((Object) null).hashCode();
                    } catch (Throwable th) {
                        throw th;
                    }
                    if (state != SupplicantState.COMPLETED) {
                        return null;
                    }
                } else if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
                    return null;
                }
                // WifiManager reports this placeholder when the SSID cannot be shown to the app;
                // such info is treated as no connection.
                if (!"<unknown ssid>".equals(wifiInfo.getSSID())) {
                    int i6 = flowIndexA + 57;
                    flowIndexB = i6 % 128;
                    if (i6 % 2 != 0) {
                        try {
                            ((Object) null).hashCode();
                            return wifiInfo;
                        } catch (Throwable th) {
                            throw th;
                        }
                    }
                    return wifiInfo;
                }
            }
        } else if (wifiInfo != null) {
            int i3 = flowIndexA + 119;
            flowIndexB = i3 % 128;
            if (i3 % 2 != 0) {
                String bssid = wifiInfo.getBSSID();
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
                if (bssid == null) {
                    return null;
                }
            } else if (wifiInfo.getBSSID() == null) {
                return null;
            }
            return wifiInfo;
        }
        return null;
    }

    /**
     * Reads the SSID string for the active Wi-Fi connection; null when getActiveWifiInfo finds no
     * usable connection, because getSsidFromInfo returns null for null info.
     */
    public static String getCurrentSsid() {
        String str;
        int i = flowIndexA + 107;
        flowIndexB = i % 128;
        int i2 = i % 2;
        WifiInfo wifiInfo = getActiveWifiInfo();
        str = getSsidFromInfo(wifiInfo);
        int i3 = flowIndexB + 21;
        flowIndexA = i3 % 128;
        if ((i3 % 2 == 0 ? 7 : 'M') != 7) {
            return str;
        }
        try {
            int length = ((Object[]) null).length;
            return str;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Builds the SSID string for a WifiInfo, optionally followed by a tab and the first KeyMgmt
     * name. On API 29 and later it starts from getSSID(), appends that suffix when the current
     * security type reports 0, and otherwise appends it only when the Wi-Fi network's capabilities
     * lack capability 14; with no capabilities the SSID is returned bare. Below 29 it finds the
     * saved WifiConfiguration with the connection's networkId and lets getSsidFromConfig build the
     * string. Null info, a missing WifiManager or no matching saved network give null.
     */
    @SuppressLint({"MissingPermission"})
    public static String getSsidFromInfo(WifiInfo wifiInfo) {
        if ((wifiInfo == null ? 'E' : 30) == 'E') {
            int i = flowIndexB + 91;
            flowIndexA = i % 128;
            int i2 = i % 2;
            int i3 = flowIndexB + 45;
            flowIndexA = i3 % 128;
            int i4 = i3 % 2;
            return null;
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            int i5 = flowIndexB + 53;
            flowIndexA = i5 % 128;
            String ssid;
            secured:
            {
                if (i5 % 2 == 0) {
                    ssid = wifiInfo.getSSID();
                    // getCurrentSecurityType exists only on newer API levels, so older ones go
                    // straight to the capability check below.
                    if (sdk < 34) {
                        break secured;
                    }
                } else {
                    ssid = wifiInfo.getSSID();
                    if (sdk < 31) {
                        break secured;
                    }
                }
                int i10 = flowIndexA + 105;
                flowIndexB = i10 % 128;
                if (i10 % 2 != 0) {
                    int securityType = wifiInfo.getCurrentSecurityType();
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable th) {
                        throw th;
                    }
                    if (securityType != 0) {
                        break secured;
                    }
                } else if (wifiInfo.getCurrentSecurityType() != 0) {
                    break secured;
                }
                return new StringBuilder().append(ssid).append("\t").append(WifiConfiguration.KeyMgmt.strings[0]).toString();
            }
            // Reached when the security type is unavailable or non-zero; if getWifiCapabilities
            // finds no network for the Wi-Fi address, ssid is returned with no suffix.
            NetworkCapabilities capabilities = getWifiCapabilities(wifiInfo);
            if (capabilities != null) {
                int i12 = flowIndexB + 119;
                flowIndexA = i12 % 128;
                int i13 = i12 % 2;
                if (!capabilities.hasCapability(14)) {
                    ssid = new StringBuilder().append(ssid).append("\t").append(WifiConfiguration.KeyMgmt.strings[0]).toString();
                }
            }
            return ssid;
        }
        WifiManager wifiMgr = (WifiManager) AppController.getInstance().getApplicationContext().getSystemService("wifi");
        // Saved configurations are matched by numeric network id, not by name, so two saved
        // networks with the same SSID cannot be confused.
        int withActiveNetworkId = wifiInfo.getNetworkId();
        List<WifiConfiguration> configuredNetworks;
        if ((wifiMgr != null ? 28 : '#') != '#') {
            int i6 = flowIndexB + 85;
            flowIndexA = i6 % 128;
            int i7 = i6 % 2;
            // getConfiguredNetworks may return null, which is handled below the same way as
            // finding no match.
            configuredNetworks = wifiMgr.getConfiguredNetworks();
        } else {
            int i8 = flowIndexB + 77;
            flowIndexA = i8 % 128;
            int i9 = i8 % 2;
            configuredNetworks = null;
        }
        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                int i9 = flowIndexB + 59;
                flowIndexA = i9 % 128;
                if (i9 % 2 == 0) {
                    int configNetworkId = config.networkId;
                    try {
                        ((Object) null).hashCode();
                    } catch (Throwable th) {
                        throw th;
                    }
                    if (configNetworkId != withActiveNetworkId) {
                        continue;
                    }
                } else if (config.networkId != withActiveNetworkId) {
                    continue;
                }
                // The first saved configuration with the same id decides the result; later ones
                // are not examined.
                return getSsidFromConfig(config);
            }
        }
        return null;
    }

    /**
     * Builds the SSID string from a saved configuration by its allowed key-management bits: bit 1
     * appends a tab and KeyMgmt name 1; otherwise bit 2 or 3 appends name 2; otherwise, with a
     * first WEP key set, no tab or name is appended, and without one name 0 is appended. It throws
     * from API 29, and a null config returns null. config.SSID is used as stored, so any
     * surrounding quotes are left for unquoteSsid.
     */
    private static String getSsidFromConfig(WifiConfiguration config) {
        int i = Build.VERSION.SDK_INT;
        // getSsidFromInfo calls this only below API 29, so this exception is not reached from that
        // path.
        if (i >= 29) {
            throw new RuntimeException("WifiConfiguration is deprecated in api 29");
        }
        int i3 = flowIndexB + 55;
        flowIndexA = i3 % 128;
        if (i3 % 2 == 0) {
            try {
                int i4 = 6 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        if (config == null) {
            return null;
        }
        String result;
        // Bit 1 is tested before bits 2 and 3, so a configuration allowing several of them is
        // reported with name 1.
        if (config.allowedKeyManagement.get(1)) {
            result = new StringBuilder().append(config.SSID).append("\t").append(WifiConfiguration.KeyMgmt.strings[1]).toString();
        } else {
            if ((!config.allowedKeyManagement.get(2) ? 'M' : 5) == 'M') {
                int i4 = flowIndexB + 73;
                flowIndexA = i4 % 128;
                int i5 = i4 % 2;
                if (!config.allowedKeyManagement.get(3)) {
                    // A configuration with none of bits 1 to 3 is decided by its first WEP key;
                    // wepKeys must have at least one slot, as index 0 is read without a length
                    // check.
                    return config.wepKeys[0] != null
                            ? new StringBuilder().append(config.SSID).append("").toString()
                            : new StringBuilder().append(config.SSID).append("\t").append(WifiConfiguration.KeyMgmt.strings[0]).toString();
                }
            }
            result = new StringBuilder().append(config.SSID).append("\t").append(WifiConfiguration.KeyMgmt.strings[2]).toString();
            int i6 = flowIndexB + 115;
            flowIndexA = i6 % 128;
            int i7 = i6 % 2;
        }
        return result;
    }

    // Decodes an encoded string into out[0] using the pair cipher tables.
    private static void decodeString(int length, byte offset, char[] input, Object[] out) {
        // Shared state for PairLocator and PairIndexer: they read first and second and fill the
        // row and column fields that the branches below turn into table positions.
        PairState state = new PairState();
        char[] table = cipherTable;
        // Each table char is passed through CharMapper.map into a new array, leaving cipherTable
        // itself unchanged for later calls.
        if (table != null) {
            int tableLength = table.length;
            char[] mapped = new char[tableLength];
            int k = 0;
            while (k < tableLength) {
                int flow = decodeFlowB + 17;
                decodeFlowA = flow % 128;
                if (flow % 2 != 0) {
                    mapped[k] = CharMapper.map(table[k]);
                    k >>= 1;
                    continue;
                }
                mapped[k] = CharMapper.map(table[k]);
                k++;
            }
            table = mapped;
        }
        // The mapped key serves as the row width of the table grid: every position below is row *
        // key + col.
        char key = CharMapper.map(cipherKey);
        // input must hold at least length chars, since every index below length is read from it.
        char[] result = new char[length];
        int pairEnd;
        // With an odd length the last char has no partner, so it is only shifted by offset and the
        // pair loop stops one short; for length 5, pairs 0-1 and 2-3 go through the table and
        // index 4 is shifted.
        if (length % 2 != 0) {
            pairEnd = length - 1;
            result[pairEnd] = (char) (input[pairEnd] - offset);
        } else {
            pairEnd = length;
        }
        if (pairEnd > 1) {
            state.index = 0;
            while (state.index < pairEnd) {
                state.first = input[state.index];
                state.second = input[state.index + 1];
                // Two equal chars in a pair are only shifted by offset, with no table lookup.
                if (state.first == state.second) {
                    result[state.index] = (char) (state.first - offset);
                    result[state.index + 1] = (char) (state.second - offset);
                } else if (PairLocator.locate(state, state, key, state, state, key, state, state, key, state, state, key, state) == state.col2) {
                    int firstPos = PairIndexer.index(state, state, key, key, state, state, key, key, state, key, state);
                    int secondPos = state.row2 * key + state.col2;
                    result[state.index] = table[firstPos];
                    result[state.index + 1] = table[secondPos];
                } else if (state.row1 == state.row2) {
                    state.col1 = (state.col1 + key - 1) % key;
                    state.col2 = (state.col2 + key - 1) % key;
                    int firstPos = state.row1 * key + state.col1;
                    int secondPos = state.row2 * key + state.col2;
                    result[state.index] = table[firstPos];
                    result[state.index + 1] = table[secondPos];
                } else {
                    int firstPos = state.row1 * key + state.col2;
                    int secondPos = state.row2 * key + state.col1;
                    result[state.index] = table[firstPos];
                    result[state.index + 1] = table[secondPos];
                    int flow = decodeFlowA + 115;
                    decodeFlowB = flow % 128;
                    int parity = flow % 2;
                }
                state.index += 2;
            }
        }
        // A final pass XORs the chars with a fixed mask before the String is built, so the table
        // and shift steps alone do not produce the output text.
        int k = 0;
        while (k < length) {
            int flow = decodeFlowB + 65;
            decodeFlowA = flow % 128;
            if (flow % 2 != 0) {
                result[k] &= 0x132b;
                k += 72;
                continue;
            }
            result[k] ^= 0x359a;
            k++;
        }
        // The caller reads the decoded text from out[0]; nothing is returned.
        out[0] = new String(result);
    }

    /**
     * Sets the key and table that decodeString reads; the static initializer calls it on class
     * load, and a later call reassigns the same values.
     */
    static void initKeys() {
        cipherKey = '\ub3ef';
        cipherTable = new char[]{};
    }
}
