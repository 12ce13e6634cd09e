/*
 * Wraps another SSLSocketFactory so that every socket it hands out is restricted before use. Each
 * createSocket overload lets the delegate create the socket and then passes it through
 * configureSocket. For SSL sockets, configureSocket keeps only protocols that start with "TLS" and
 * sort at or above the minimum, falling back to the supported list when no enabled protocol
 * qualifies. It also drops cipher suites that match a weak-name pattern and attaches a
 * HandshakeListener that closes sessions which still negotiate SSL. Checked exceptions from the
 * delegate are rethrown unchanged through rethrow, because these overrides declare no checked
 * exceptions.
 */
package app.vpn;

import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS factory that restricts sockets to TLS protocols at or above a minimum version
 * and disables weak cipher suites.
 */
public final class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Shared static counters, each set to another counter plus a constant, modulo 128; in some
     * methods their parity chooses between two branches.
     */
    private static int stateSlotA;
    private static int stateSlotB = 1;
    /**
     * Decoder inputs: initTables sets the offset, the two keys and encodedBytes. cipherNames is
     * never assigned in this class, so decodeString reads encodedBytes whenever that table is set.
     */
    private static int tableOffset;
    private static int lengthKey;
    private static int seedKey;
    private static int stateIndex = 1;
    private static short[] cipherNames;
    private static byte[] encodedBytes;
    private static int stateCounter;

    static {
        // Must run before anything else here, because decodeString reads the tables and keys it
        // sets.
        initTables();
        SystemClock.elapsedRealtime();
        View.resolveSizeAndState(0, 0, 0);
        ViewConfiguration.getScrollBarSize();
        ExpandableListView.getPackedPositionChild(0L);
        TextUtils.indexOf("", "");
        int initValue = stateIndex + 43;
        stateCounter = initValue % 128;
        int initParity = initValue % 2;
    }

    /**
     * Factory that creates every socket; this class only adjusts the sockets it returns.
     */
    private final SSLSocketFactory delegateFactory;
    /**
     * Lowest acceptable protocol name, compared as a string with String.compareTo, for example
     * "TLSv1.2".
     */
    private final String minProtocol;

    /**
     * Wrapped in .* on both sides and applied with matches(), so a suite is weak if any listed
     * fragment appears anywhere in its name.
     */
    private final Pattern weakCipherPattern;

    public TlsSocketFactory(String minProtocol) {
        // Uses the process-wide default HTTPS socket factory as the delegate.
        this(HttpsURLConnection.getDefaultSSLSocketFactory(), minProtocol);
    }

    public TlsSocketFactory(SSLSocketFactory delegateFactory, String minProtocol) {
        // Example: TLS_RSA_WITH_RC4_128_SHA contains RC4 and is dropped, while
        // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 has none of the fragments and is kept. A name with
        // _3DES_ is not caught by _DES, because a digit sits between the underscore and DES.
        this.weakCipherPattern = Pattern.compile(".*(_DES|DH_|DSS|EXPORT|MD5|NULL|RC4).*");
        this.delegateFactory = delegateFactory;
        this.minProtocol = minProtocol;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        try {
            int res = 2;
            try {
                res = stateCounter;
            } catch (Exception p0) {
                throw p0;
            }
            int counterValue = res + 77;
            int computedIndex = counterValue % 128;
            try {
                stateIndex = computedIndex;
                int isEven = counterValue % 2;
            } catch (Exception p0) {
                throw p0;
            }
            // Returns the delegate's defaults unfiltered; filtering happens per socket in
            // configureSocket.
            String[] cipherSuites = this.delegateFactory.getDefaultCipherSuites();
            int newCounterValue = stateIndex + 101;
            stateCounter = newCounterValue % 128;
            int isEven = newCounterValue % 2;
            return cipherSuites;
        } finally {
        }
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        try {
            int flow = 1;
            // The parity of stateIndex + 109 chooses which of two return paths runs; both take the
            // list from the delegate unfiltered.
            int newCounterValue = stateIndex + 109;
            stateCounter = newCounterValue % 128;
            int isEven = newCounterValue % 2;
            flow = isEven != 0 ? 1 : 84;
            if (flow != 1) {
                return this.delegateFactory.getSupportedCipherSuites();
            }
            String[] supportedCipherSuites = this.delegateFactory.getSupportedCipherSuites();
            ((Object) null).hashCode();
            return supportedCipherSuites;
        } catch (Exception p0) {
            throw p0;
        }
    }

    /**
     * Keeps names that start with "TLS" and are not below minProtocol, in input order; empty input
     * or no match gives an empty list. With minimum "TLSv1.2", {"SSLv3", "TLSv1", "TLSv1.1",
     * "TLSv1.2", "TLSv1.3"} yields {"TLSv1.2", "TLSv1.3"}. "TLSv1" is a prefix of "TLSv1.2", so it
     * sorts lower, and "TLSv1.1" loses on its last digit.
     */
    private static List<String> filterProtocols(String[] supportedProtocols, String minProtocol) {
        List<String> filtered = new ArrayList<>();

        for (String protocol : supportedProtocols) {
            int loopValue = stateIndex + 103;
            stateCounter = loopValue % 128;
            int loopParity = loopValue % 2;
            int flag;
            try {
                flag = protocol.startsWith("TLS") ? 0 : 1;
            } catch (Exception p0) {
                throw p0;
            }
            if (flag != 1) {
                int pd = stateCounter;
                int nsv = pd + 97;
                int nsi = nsv % 128;
                stateIndex = nsi;
                int isEven = nsv % 2;
                // A null minProtocol makes compareTo throw a NullPointerException.
                boolean greaterThanCheck = protocol.compareTo(minProtocol) >= 0;
                if (greaterThanCheck) {
                    filtered.add(protocol);
                    int addedValue = stateIndex + 107;
                    stateCounter = addedValue % 128;
                    int addedParity = addedValue % 2;
                }
            }
            int nextValue = stateIndex + 123;
            stateCounter = nextValue % 128;
            int nextParity = nextValue % 2;
        }

        return filtered;
    }

    /**
     * Changes the socket in place and returns the same object, so each createSocket overload can
     * return it directly; a socket that is not an SSLSocket passes through unchanged.
     */
    private Socket configureSocket(Socket socket) {
        int sum = stateIndex + 93;
        stateCounter = sum % 128;
        int isEven = sum % 2;

        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Starts from the protocols already enabled, so the socket gains no protocol the
            // delegate left disabled unless none of the enabled ones qualifies.
            List<String> protocols = filterProtocols(sslSocket.getEnabledProtocols(), this.minProtocol);
            int protocolsSize = protocols.isEmpty() ? 0 : 1;
            // Fallback when nothing enabled meets the minimum: search every protocol the socket
            // supports, for example a socket that enables only TLSv1 but also supports TLSv1.2.
            if (protocolsSize != 1) {
                String[] supportedProtocols = sslSocket.getSupportedProtocols();
                int addVal = stateIndex + 65;
                stateCounter = addVal % 128;
                int isOdd = addVal & 1;
                protocols = filterProtocols(supportedProtocols, this.minProtocol);
            }

            if (!protocols.isEmpty()) {
                String[] enabledCipherSuites = new String[0];
                // Passing an empty array makes toArray allocate a String array of the right size.
                sslSocket.setEnabledProtocols((String[]) protocols.toArray(enabledCipherSuites));
            } else {
                // The decoder's arguments are built from platform calls combined with constants;
                // the decoded string is used only as the tag argument of the log call.
                int seedOffset = -10658979 - TextUtils.indexOf("", '0', 0, 0);
                float maxVolume = AudioTrack.getMaxVolume();
                int start = 1393125439 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1);
                float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                int lengthCode = (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) - 32;
                byte mask = (byte) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 76);
                short shift = (short) ExpandableListView.getPackedPositionType(0L);
                Object[] decoded = new Object[1];
                decodeString(seedOffset, start, lengthCode, mask, shift, decoded);
                String tag = ((String) decoded[0]).intern();
                AppLog.LogSink logger = AppLog.sink;
                if (logger != null) {
                    logger.log(6, tag, "Failed to set protocols");
                }
            }

            List<String> cipherSuites = new ArrayList<>();

            // Filters the currently enabled suites, not the supported ones, so no suite the
            // delegate left disabled is switched on.
            String[] availableCipherSuites = sslSocket.getEnabledCipherSuites();
            int csLength = availableCipherSuites.length;
            int updatedValue = stateCounter + 105;
            stateIndex = updatedValue % 128;
            int halfFlag = updatedValue % 2;

            int j = 0;
            String cipherSuite;
            while (j < csLength) {
                int counterVal = stateIndex + 61;
                stateCounter = counterVal % 128;
                int isOddCheck = counterVal % 2;

                // Both parity branches keep exactly the suites the weak pattern does not match;
                // they differ only in how they skip to the next suite.
                if (isOddCheck != 0) {
                    cipherSuite = availableCipherSuites[j];
                    Matcher matcher = this.weakCipherPattern.matcher(cipherSuite);
                    boolean matches = matcher.matches();
                    if (!matches) {
                        cipherSuites.add(cipherSuite);
                    }
                } else {
                    cipherSuite = availableCipherSuites[j];
                    Matcher matcher = this.weakCipherPattern.matcher(cipherSuite);
                    int notMatch = !matcher.matches() ? 1 : 0;
                    if (notMatch != 1) {
                        j++;
                        continue;
                    }
                    cipherSuites.add(cipherSuite);
                }

                j++;
            }

            // If every enabled suite is weak, the list is empty and setEnabledCipherSuites is
            // skipped, so the socket keeps its original suites rather than receiving an empty
            // array.
            int state = cipherSuites.isEmpty() ? 66 : 89;
            if (state == 89) {
                int incr = stateCounter + 99;
                stateIndex = incr % 128;
                int even = incr % 2;
                // Both parity branches set the same filtered list.
                if (even == 0) {
                    String[] csArray = new String[0];
                    sslSocket.setEnabledCipherSuites((String[]) cipherSuites.toArray(csArray));
                } else {
                    String[] csArray = new String[0];
                    sslSocket.setEnabledCipherSuites((String[]) cipherSuites.toArray(csArray));
                }
            }

            // Each socket gets a new listener. It closes the socket if the finished handshake
            // still chose an SSL protocol, which matters most when no TLS protocol could be
            // enforced above.
            sslSocket.addHandshakeCompletedListener(new HandshakeListener(this));
        }

        return socket;
    }

    @Override
    public final Socket createSocket(Socket socket, String str, int i, boolean z) {
        try {
            int nSi = stateCounter + 125;
            stateIndex = nSi % 128;
            int n = 1;
            // The parity of stateCounter + 125 chooses between two paths; each has the delegate
            // layer TLS over the given connected socket and then configures the result.
            n = nSi % 2 == 0 ? 0 : 1;

            if (n != 0) {
                SSLSocketFactory factory = this.delegateFactory;
                Socket createdSocket = factory.createSocket(socket, str, i, z);
                return configureSocket(createdSocket);
            } else {
                SSLSocketFactory factory = this.delegateFactory;
                Socket createdSocket = factory.createSocket(socket, str, i, z);
                Socket configuredSocket = configureSocket(createdSocket);
                int length = ((Object[]) null).length;
                return configuredSocket;
            }
        } catch (Throwable throwable) {
            // Checked exceptions from the delegate, such as IOException, leave this method as they
            // are.
            throw rethrow(throwable);
        }
    }

    @Override
    public final Socket createSocket(String str, int i) {
        try {
            int sc = 2;
            try {
                sc = stateCounter;
            } catch (Exception e) {
                throw e;
            }
            int nextState = sc + 91;
            int modulo = nextState % 128;
            try {
                stateIndex = modulo;
                int parity = nextState % 2;
            } catch (Exception e) {
                throw e;
            }
            // Host-and-port overload: the delegate creates and connects the socket, then
            // configureSocket restricts it.
            Socket createdSocket = this.delegateFactory.createSocket(str, i);
            Socket configuredSocket = configureSocket(createdSocket);
            int increment = stateIndex + 109;
            stateCounter = increment % 128;
            int isEvenFlag = increment % 2;
            return configuredSocket;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public final Socket createSocket(String str, int i, InetAddress inetAddress, int i2) {
        try {
            int sIndex = 94;
            try {
                sIndex = stateIndex;
            } catch (Exception e) {
                throw e;
            }
            int nextState = sIndex + 33;
            int newStateIdx = nextState % 128;
            stateCounter = newStateIdx;
            int parity = nextState % 2;
            boolean isOddStep = parity != 0;
            // Parity chooses between two paths; each has the delegate create the socket with the
            // given local address and then configures it.
            if (isOddStep) {
                SSLSocketFactory factory = this.delegateFactory;
                Socket s = factory.createSocket(str, i, inetAddress, i2);
                Socket configured = configureSocket(s);
                try {
                    ((Object) null).hashCode();
                    return configured;
                } catch (Exception e) {
                    throw e;
                }
            } else {
                SSLSocketFactory factory = this.delegateFactory;
                Socket s = factory.createSocket(str, i, inetAddress, i2);
                return configureSocket(s);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public final Socket createSocket(InetAddress inetAddress, int i) {
        try {
            int nSi = stateCounter + 1;
            stateIndex = nSi % 128;
            int parity = nSi % 2;
            boolean isOdd = parity != 0;
            SSLSocketFactory delegate = this.delegateFactory;
            Socket configured;
            if (!isOdd) {
                // Address-and-port overload; the parity of stateCounter + 1 chooses the path, and
                // each path configures the delegate's socket.
                Socket delegateSocket = delegate.createSocket(inetAddress, i);
                configured = configureSocket(delegateSocket);
                int x = 88 / 0;
            } else {
                Socket delegateSocket = delegate.createSocket(inetAddress, i);
                configured = configureSocket(delegateSocket);
            }
            int nextValue = stateCounter + 97;
            int newIndex = nextValue % 128;
            stateIndex = newIndex;
            if (nextValue % 2 == 0) {
                try {
                    ((Object) null).hashCode();
                    return configured;
                } catch (Exception e) {
                    throw e;
                }
            }
            return configured;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public final Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) {
        try {
            int sc = stateCounter + 29;
            stateIndex = sc % 128;
            boolean even = sc % 2 == 0;
            if (even) {
                SSLSocketFactory delegate = this.delegateFactory;
                // Overload that also binds a local address and port; each parity path asks the
                // delegate for the socket and then configures it.
                Socket s = delegate.createSocket(inetAddress, i, inetAddress2, i2);
                Socket configured = configureSocket(s);
                int q = 40 / 0;
                return configured;
            } else {
                SSLSocketFactory delegate = this.delegateFactory;
                Socket s = delegate.createSocket(inetAddress, i, inetAddress2, i2);
                return configureSocket(s);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public final Socket createSocket() {
        try {
            int v = stateCounter + 95;
            stateIndex = v % 128;
            int parity = v % 2;
            SSLSocketFactory delegate = this.delegateFactory;
            // The socket is not connected yet; its protocol and suite limits are set now and apply
            // to the handshake after a later connect.
            Socket s = delegate.createSocket();
            Socket s2 = configureSocket(s);
            int inner = stateIndex + 85;
            stateCounter = inner % 128;
            inner %= 2;
            return s2;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Builds a string as a running sum: each new character is the previous one plus a table value
     * that is shifted by shift and XORed with mask, so every character depends on all the ones
     * before it. The length comes from combining lengthCode with lengthKey, and a result of -1
     * means it is read from the table instead. A length of zero or less leaves the builder empty.
     */
    private static void decodeString(int seedOffset, int start, int lengthCode, byte mask, short shift, Object[] result) {
        DecodeState state = new DecodeState();
        StringBuilder builder = new StringBuilder();
        int length = BitOps.combine(lengthCode, lengthKey);
        int fromTable;
        if (length == -1) {
            int next = stateSlotA + 37;
            stateSlotB = next % 128;
            int parity = next % 2;
            fromTable = 1;
        } else {
            int next = stateSlotA + 7;
            stateSlotB = next % 128;
            int parity = next % 2;
            fromTable = 0;
        }
        // A length of -1 means the real length is read from the encoded table
        if (fromTable != 0) {
            int next = stateSlotA + 89;
            stateSlotB = next % 128;
            int parity = next % 2;
            byte[] bytes = encodedBytes;
            if (bytes != null) {
                int mappedValue = stateSlotB + 125;
                stateSlotA = mappedValue % 128;
                int mappedParity = mappedValue % 2;
                int count = bytes.length;
                byte[] copy = new byte[count];
                for (int idx = 0; idx < count; idx++) {
                    copy[idx] = ByteMapper.instance.map(bytes[idx]);
                }
                bytes = copy;
            }
            if (bytes != null) {
                // Reads the table entry at start combined with tableOffset, XORs it with the
                // constant and adds the transformed lengthKey. The byte cast keeps the length
                // within -128 to 127.
                length = (byte) ((byte) (int) (encodedBytes[BitOps.combine(start, tableOffset)] ^ 0xbc039894b228aef8L)
                        + (int) (lengthKey ^ 0xbc039894b228aef8L));
            } else {
                length = (short) ((short) (int) (cipherNames[(int) (tableOffset ^ 0xbc039894b228aef8L) + start]
                        ^ 0xbc039894b228aef8L) + (int) (lengthKey ^ 0xbc039894b228aef8L));
            }
        }
        if (length > 0) {
            // Points at the last table entry of this string, because the loop below reads
            // downwards with index--.
            state.index = start + length - 2 + (int) (tableOffset ^ 0xbc039894b228aef8L) + (fromTable != 0 ? 1 : 0);
            ((StringBuilder) CharDecoder.appendFirst(state, seedOffset, seedKey, builder)).append(state.current);
            // The first character becomes the base of the running sum.
            state.previous = state.current;
            byte[] bytes = encodedBytes;
            if (bytes != null) {
                int count = bytes.length;
                byte[] copy = new byte[count];
                int next = stateSlotA + 9;
                stateSlotB = next % 128;
                int parity = next % 2;
                for (int idx = 0; idx < count; idx++) {
                    copy[idx] = (byte) (int) (bytes[idx] ^ 0xbc039894b228aef8L);
                }
                bytes = copy;
            }
            boolean hasBytes = bytes != null;
            state.position = 1;
            // Position 0 was the first character, so the loop adds length - 1 more; for length 4
            // it reads entries at index, index-1 and index-2.
            while (state.position < length) {
                if (hasBytes) {
                    int next = stateSlotA + 55;
                    stateSlotB = next % 128;
                    int parity = next % 2;
                    byte value = (byte) (int) (encodedBytes[state.index--] ^ 0xbc039894b228aef8L);
                    // Example: with previous 'a' (97), a value of 2, shift 0 and mask 0, the next
                    // character is 97 + 2 = 99, 'c'.
                    state.current = (char) (state.previous + ((byte) (value + shift) ^ mask));
                } else {
                    short value = (short) (int) (cipherNames[state.index--] ^ 0xbc039894b228aef8L);
                    state.current = (char) (state.previous + ((short) (value + shift) ^ mask));
                    int next = stateSlotB + 7;
                    stateSlotA = next % 128;
                    int parity = next % 2;
                }
                builder.append(state.current);
                state.previous = state.current;
                state.position++;
            }
        }
        result[0] = builder.toString();
    }

    /**
     * Package-visible and called from the static initializer; calling it again only stores the
     * same values once more.
     */
    static void initTables() {
        encodedBytes = new byte[]{9, -77, -73, 79, -91, -74, -81, 102, -69, 78, -68, 64, -88, -76, -77, 76};
        lengthKey = -1305956633;
        tableOffset = 517880122;
        seedKey = -1299576306;
    }

    // Rethrows checked exceptions of the delegate factory without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and has no effect at run time, so the original throwable
        // leaves as it is. The RuntimeException return type lets callers write throw rethrow(t) so
        // that the statement ends the method.
        throw (T) thrown;
    }
}
