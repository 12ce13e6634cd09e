/*
 * Wraps another SSLSocketFactory so that connections to hosts other than the configured one are
 * first opened on plain sockets offered to a static protector, and only then get TLS from the
 * delegate. Each connecting createSocket overload checks the host with isExcludedHost, then builds
 * or rebuilds a raw socket through createProtectedSocket2 or rebuildSocket. It falls back to the
 * delegate's own socket when those return null because no protector is set. The protector is
 * process-wide, is set through setProtector, and is shared by every instance. Cipher suite queries
 * pass straight through to the delegate.
 */
package app.vpn;

import android.net.TrafficStats;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.preference.PreferenceScreen;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLSocketFactory;

public final class ProtectedSocketFactory extends SSLSocketFactory {
	/**
	 * Installs the protector for all instances; until it is set, every protection path returns
	 * null or false and sockets come straight from the delegate.
	 */
	public static void setProtector(Base.VpnHost p) {
		int i = sequenceTail + 73;
		sequenceHead = i % 128;
		protector = p;
		if (i % 2 == 0) {
			((Object) null).hashCode();
		}
	}

	/**
	 * base does the TLS handshake and cipher choices; excludedAddr may be null, in which case
	 * every host goes through protection.
	 */
	public ProtectedSocketFactory(SSLSocketFactory base, String excludedAddr) {
		this.delegate = base;
		this.allowedHost = excludedAddr;
	}

	@Override
	public final String[] getDefaultCipherSuites() {
		int a = sequenceHead + 91;
		sequenceTail = a % 128;
		int i = a % 2;
		String[] defaultCipherSuites = this.delegate.getDefaultCipherSuites();
		int i2 = sequenceTail + 87;
		sequenceHead = i2 % 128;
		if (i2 % 2 == 0) {
			int length = ((Object[]) null).length;
		}
		return defaultCipherSuites;
	}

	@Override
	public final String[] getSupportedCipherSuites() {
		int b = sequenceHead + 71;
		sequenceTail = b % 128;
		int r = b % 2;
		String[] supportedCipherSuites = this.delegate.getSupportedCipherSuites();
		int i = sequenceTail + 101;
		sequenceHead = i % 128;
		int i2 = i % 2;
		return supportedCipherSuites;
	}

	@Override
	public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		int h = sequenceTail + 55;
		sequenceHead = h % 128;
		int r = h % 2;
		// For an existing socket, protection means moving it to a new protected socket when it is
		// connected, or protecting it in place otherwise; if rebuildSocket returns null, the
		// caller's socket gets TLS as it is.
		if (isExcludedHost(host)) {
			int a = sequenceTail + 21;
			sequenceHead = a % 128;
			Socket rebuildSocket = rebuildSocket(s);
			if (a % 2 == 0) {
				((Object) null).hashCode();
			}
			if (rebuildSocket != null) {
				s = rebuildSocket;
				int i = sequenceTail + 95;
				sequenceHead = i % 128;
				int i2 = i % 2;
				int i3 = sequenceHead + 83;
				sequenceTail = i3 % 128;
				int i4 = i3 % 2;
			}
		}
		return this.delegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public final Socket createSocket(String host, int port) throws IOException {
		// Resolves the host name through InetSocketAddress and connects a protected socket. The
		// delegate then adds TLS on top of it with autoClose set, so closing the TLS socket also
		// closes the raw one.
		if (isExcludedHost(host)) {
			Socket createProtectedSocket2 = createProtectedSocket2(new InetSocketAddress(host, port), null);
			if (createProtectedSocket2 != null) {
				int i = sequenceHead + 73;
				sequenceTail = i % 128;
				return this.delegate.createSocket(createProtectedSocket2, host, port, true);
			}
		}
		// Reached for the configured host, or when no protector exists so no protected socket
		// could be made.
		Socket createSocket4 = this.delegate.createSocket(host, port);
		int i6 = sequenceTail + 101;
		sequenceHead = i6 % 128;
		int i22 = i6 % 2;
		return createSocket4;
	}

	@Override
	public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		int h = sequenceTail + 87;
		sequenceHead = h % 128;
		int i = h % 2;
		if (isExcludedHost(host)) {
			Socket createProtectedSocket2 = createProtectedSocket2(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
			if (createProtectedSocket2 != null) {
				int b = sequenceHead + 65;
				sequenceTail = b % 128;
				if (b % 2 != 0) {
					return this.delegate.createSocket(createProtectedSocket2, host, port, false);
				}
				return this.delegate.createSocket(createProtectedSocket2, host, port, true);
			}
		}
		return this.delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public final Socket createSocket(InetAddress host, int port) throws IOException {
		int h = sequenceHead + 117;
		sequenceTail = h % 128;
		// Matching uses the literal IP text, so a configured host name never matches an
		// InetAddress argument unless it is written as that address.
		boolean excludedHost = isExcludedHost(host.getHostAddress());
		if (h % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		if (!excludedHost) {
			return this.delegate.createSocket(host, port);
		}
		Socket createProtectedSocket2 = createProtectedSocket2(new InetSocketAddress(host, port), null);
		if (createProtectedSocket2 != null) {
			int i5 = sequenceTail + 11;
			sequenceHead = i5 % 128;
			int r2 = i5 % 2;
			// The IP text is passed as the peer host, so the delegate's TLS layer sees the address
			// rather than a name.
			return this.delegate.createSocket(createProtectedSocket2, host.getHostAddress(), port, true);
		}
		return this.delegate.createSocket(host, port);
	}

	@Override
	public final Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
		int h = sequenceHead + 125;
		sequenceTail = h % 128;
		boolean excludedHost = isExcludedHost(host.getHostAddress());
		if (h % 2 != 0) {
			int i = 60 / 0;
		}
		if (!excludedHost) {
			return this.delegate.createSocket(host, port, localHost, localPort);
		}
		Socket createProtectedSocket2 = createProtectedSocket2(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
		if (createProtectedSocket2 != null) {
			int a3 = sequenceHead + 11;
			sequenceTail = a3 % 128;
			if (a3 % 2 == 0) {
				return this.delegate.createSocket(createProtectedSocket2, host.getHostAddress(), port, true);
			}
			return this.delegate.createSocket(createProtectedSocket2, host.getHostAddress(), port, false);
		}
		return this.delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public final Socket createSocket() throws IOException {
		int b = sequenceTail + 95;
		sequenceHead = b % 128;
		Socket createSocket = this.delegate.createSocket();
		// Binding to null picks an ephemeral port and a local address, so the still-unconnected
		// socket has a local endpoint before it is offered to the protector.
		createSocket.bind(null);
		boolean isProtected = isProtected(createSocket);
		if (b % 2 == 0) {
			int i = 65 / 0;
		}
		if (isProtected) {
			TextUtils.indexOf("", '0', 0);
		}
		int b2 = sequenceHead + 93;
		sequenceTail = b2 % 128;
		int i2 = b2 % 2;
		return createSocket;
	}

	// True when no host is configured or the host differs from the configured one.
	private boolean isExcludedHost(String host) {
		int a = sequenceTail + 23;
		sequenceHead = a % 128;
		boolean r = true;
		String str = this.allowedHost;
		if (a % 2 == 0) {
			((Object) null).hashCode();
		}
		if (str == null) {
			return r;
		}
		if (str.equals(host)) {
			int a2 = sequenceHead + 23;
			sequenceTail = a2 % 128;
			r = a2 % 2 != 0;
		}
		return r;
	}

	private Socket createProtectedSocket2(InetSocketAddress remote, InetSocketAddress local) throws IOException {
		int a2 = sequenceTail + 11;
		sequenceHead = a2 % 128;
		int i = a2 % 2;
		// Null tells every caller to fall back to the delegate's unprotected path.
		if (protector == null) {
			return null;
		}
		Object[] out = new Object[1];
		// The log tag is produced by unpack, with a salt derived from the current thread id.
		unpack(new char[]{}, (Process.myTid() >> 22) + 23719, out);
		String tag = ((String) out[0]).intern();
		AppLog.LogSink logSink = AppLog.sink;
		if (logSink != null) {
			logSink.log(5, tag, "createProtectedSocket(remote, local) called");
		}
		Socket createSocket2 = SocketChannel.open().socket();
		// A null local address lets the system choose the local endpoint; binding before
		// protection means the socket already exists at OS level when the protector sees it.
		createSocket2.bind(local);
		if (isProtected(createSocket2)) {
			int a3 = sequenceTail + 75;
			sequenceHead = a3 % 128;
			int i22 = a3 % 2;
			ViewConfiguration.getScrollBarFadeDuration();
		}
		// Tags the socket for traffic accounting, then connects with no timeout, so this call
		// blocks until the connection succeeds or throws IOException.
		TrafficStats.tagSocket(createSocket2);
		createSocket2.connect(remote);
		return createSocket2;
	}

	// Moves a connected socket onto a new, protected channel socket with the same options.
	private static Socket rebuildSocket(Socket s) throws IOException {
		int h = sequenceTail + 41;
		sequenceHead = h % 128;
		if (h % 2 == 0) {
			((Object) null).hashCode();
		}
		if (protector == null) {
			return null;
		}
		// Only a connected socket is replaced; an unconnected one is offered to the protector
		// further down and returned unchanged.
		if (s.isConnected()) {
			Socket socket = SocketChannel.open().socket();
			// Options are copied one by one so the replacement behaves like the original socket.
			socket.setKeepAlive(s.getKeepAlive());
			socket.setOOBInline(s.getOOBInline());
			socket.setReceiveBufferSize(s.getReceiveBufferSize());
			socket.setReuseAddress(s.getReuseAddress());
			socket.setSendBufferSize(s.getSendBufferSize());
			boolean linger = false;
			if (s.getSoLinger() >= 0) {
				int a = sequenceTail + 59;
				sequenceHead = a % 128;
				if (a % 2 != 0) {
					linger = true;
				}
			}
			socket.setSoLinger(linger, s.getSoLinger());
			socket.setSoTimeout(s.getSoTimeout());
			socket.setTcpNoDelay(s.getTcpNoDelay());
			socket.setTrafficClass(s.getTrafficClass());
			boolean isProtected = isProtected(socket);
			TrafficStats.tagSocket(socket);
			// The connect timeout is at least five seconds: an original SO_TIMEOUT of 0 gives 5000
			// ms, while one of 8000 gives 8000 ms. The original is closed only after the new
			// connection succeeds; if connect throws, the original stays open.
			socket.connect(s.getRemoteSocketAddress(), Math.max(5000, s.getSoTimeout()));
			s.close();
			if (isProtected) {
				Process.getGidForName("");
			}
			return socket;
		}
		if (isProtected(s)) {
			View.resolveSizeAndState(0, 0, 0);
			int a2 = sequenceHead + 99;
			sequenceTail = a2 % 128;
			int i4 = a2 % 2;
		}
		int a3 = sequenceHead + 17;
		sequenceTail = a3 % 128;
		int i5 = a3 % 2;
		return s;
	}

	private static boolean isProtected(Socket socket) {
		int h = sequenceHead + 79;
		sequenceTail = h % 128;
		int i = h % 2;
		// True only when a protector is installed and it accepts the socket.
		if (protector != null && protector.protectSocket(socket)) {
			return true;
		}
		int a = sequenceHead + 53;
		sequenceTail = a % 128;
		int i2 = a % 2;
		return false;
	}

	/**
	 * Builds out[0] from chars, one output character per input, using CharCodec, the salt and the
	 * static key; the result length always equals chars.length. key must already be set, which the
	 * static initializer does through initSeed.
	 */
	private static void unpack(char[] chars, int salt, Object[] out) {
		LongState state = new LongState();
		state.seed = salt;
		int length = chars.length;
		long[] buf = new long[length];
		state.index = 0;
		while (state.index < chars.length) {
			int i = decodeHead + 25;
			decodeTail = i % 128;
			if (i % 2 == 0) {
				buf[state.index] = CharCodec.expand(chars[state.index], state, state) * (key + -5791049472794571644L);
			} else {
				int index = state.index;
				long expanded = CharCodec.expand(chars[state.index], state, state);
				buf[index] = 0xafa20f2fd15dcc84L ^ key ^ expanded;
			}
			DecoderForms.M(state, state);
			int i2 = decodeTail + 117;
			decodeHead = i2 % 128;
			int i3 = i2 % 2;
		}
		// The second pass narrows each long to a char, keeping only its low 16 bits.
		char[] charBuf = new char[length];
		state.index = 0;
		while (state.index < chars.length) {
			charBuf[state.index] = (char) (int) buf[state.index];
			DecoderForms.M(state, state);
		}
		out[0] = new String(charBuf);
	}

	/**
	 * Sets the key read by unpack; the static initializer calls it so the key is ready before any
	 * factory method runs.
	 */
	static void initSeed() {
		key = 6068331979673955551L;
	}
	/**
	 * Adds TLS to every returned socket and supplies the fallback sockets.
	 */
	private final SSLSocketFactory delegate;
	/**
	 * Compared for equality in isExcludedHost; null means no host is exempt from protection.
	 */
	private final String allowedHost;
	/**
	 * Volatile so a protector set on one thread is visible to sockets created on other threads.
	 */
	private static volatile Base.VpnHost protector;
	// Rolling counters updated on each call.
	private static int sequenceHead = 1;
	private static int sequenceTail = 0;
	private static long key;
	private static int decodeHead;
	private static int decodeTail = 1;

	static {
		sequenceHead = 1;
		initSeed();
		TextUtils.lastIndexOf("", '0', 0, 0);
		int h = sequenceTail + 47;
		sequenceHead = h % 128;
		if (h % 2 == 0) {
			int i = 50 / 0;
		}
	}
}
