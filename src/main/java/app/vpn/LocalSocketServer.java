/*
 * Runs a one-client local socket server on its own thread, binding a time-based path, accepting
 * one connection and passing each received line, preceded by any descriptors that came with it, to
 * the Listener. After the connection is accepted, send2 and setFileDescriptors write to it from
 * other threads. stop shuts down a pending accept by interrupting the thread and connecting once,
 * then waits for the thread. The socket and thread fields are the shared state, with the accept
 * hand-off and closeServer guarded by the object monitor.
 */
package app.vpn;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.text.AndroidCharacter;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;

final class LocalSocketServer {

    /**
     * Receives traffic from the accept thread: for each line, descriptors first if any, then the
     * line text.
     */
    interface Listener {
        void onMessage(String message);

        void onDescriptors(FileDescriptor[] fds);
    }

    /**
     * onError comes from the accept thread when reading fails; onClosed comes from send2 when a
     * write fails.
     */
    interface ErrorHandler {
        void onError(String message);

        void onClosed();
    }

    private static int[] key;

    final Context ctx;
    final Listener listener;
    final ErrorHandler errorHandler;

    /**
     * Assigned once, by the accept thread inside the monitor; readers elsewhere copy it to a local
     * before use so the value cannot change between the check and the call.
     */
    LocalSocket socket;
    /**
     * Set by start and read by both the accept thread and closeServer, so both reach the same
     * path.
     */
    String socketPath;

    private Thread thread;

    static {
        // Runs at class load, so key is set before any decode call.
        initKey();
    }

    LocalSocketServer(Context ctx, Listener listener, ErrorHandler errorHandler) {
        this.ctx = ctx;
        this.listener = listener;
        this.errorHandler = errorHandler;
    }

    // Unix socket paths are limited in length; longer paths fall back to the plain name.
    final String resolveSocketPath(String name) {
        String absolutePath = StorageDirs.getFile(ctx, name).getAbsolutePath();
        // The limit is checked on the encoded byte count, not the char count, so non-ASCII
        // directories count for more; a 120-byte path yields the bare name, for example ".m4567".
        if (absolutePath.getBytes().length > 107) {
            return name;
        }
        return absolutePath;
    }

    void start() {
        // The suffix is now modulo 10000, so it ranges over 0 to 9999; now = 1234567 gives
        // ".m4567".
        this.socketPath = resolveSocketPath(".m" + (TimeUtil.now() % 10000L));
        thread = new Thread(acceptTask, decode(new int[]{662159022, 377905337, 722641852, -952092632, 1654191304, 732505542, 376390329, -728410562}, 62 - AndroidCharacter.getMirror('0')).intern());
        thread.start();
    }

    // Accepts the management connection, then forwards received lines and passed descriptors.
    final private Runnable acceptTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The server socket wraps the descriptor of an already bound socket at socketPath.
                LocalServerSocket serverSocket = new LocalServerSocket(PermissionChecker.bindSocket(ctx, socketPath).getFileDescriptor());
                LocalSocket accepted = serverSocket.accept();
                // The listening socket is closed straight after the first accept, so each start
                // serves exactly one client.
                serverSocket.close();
                synchronized (LocalSocketServer.this) {
                    // closeServer holds this monitor while it interrupts and connects to wake
                    // accept(), so the wake-up connection is seen here with the interrupt flag set
                    // and is closed. The interrupt flag is needed because stop clears thread only
                    // after closeServer returns.
                    if (isStopped() || Thread.currentThread().isInterrupted()) {
                        accepted.close();
                        return;
                    }
                    socket = accepted;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(accepted.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Descriptors are read after readLine, so those that arrived with a line are
                    // delivered before that line's onMessage.
                    FileDescriptor[] fds = accepted.getAncillaryFileDescriptors();
                    if (fds != null) {
                        listener.onDescriptors(fds);
                    }
                    listener.onMessage(line);
                }
            } catch (IOException ex) {
                // Only read or bind failures reach onError; a normal end of stream, where readLine
                // returns null, ends the thread silently.
                errorHandler.onError(ex.getMessage());
            }
        }
    };

    /**
     * Does nothing if start was never called. Thread.interrupt alone cannot end a blocked accept,
     * hence closeServer first.
     */
    void stop() {
        if (thread == null) return;
        closeServer();
        try {
            String tag = decode(new int[]{-1385781035, -1198280887, -1953780812, 398986399, 221222473, -1211034290, -1232789410, -345471186}, Long.signum(android.os.Process.getElapsedCpuTime()) + 15).intern();
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(Log.DEBUG, tag, "wait for management thread to finish");
            }
            // The wait is capped at 2000 ms; thread is cleared afterwards even if it is still
            // running.
            thread.join(2000);
            thread = null;
        } catch (InterruptedException ex) {
            String tag = decode(new int[]{-1385781035, -1198280887, -1953780812, 398986399, 221222473, -1211034290, -1232789410, -345471186}, (ViewConfiguration.getScrollBarSize() >> 8) + 16).intern();
            String stackTrace = Log.getStackTraceString(ex);
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(Log.WARN, tag, stackTrace);
            }
            thread = null;
        }
    }

    boolean isStopped() {
        return thread == null;
    }

    /**
     * Stricter than isReady: it also requires that the socket still has a file descriptor.
     */
    boolean isConnected() {
        LocalSocket current = socket;
        return current != null && current.getFileDescriptor() != null;
    }

    boolean isReady() {
        return socket != null;
    }

    /**
     * Writes the message plus a newline in the platform default charset and returns true only on a
     * successful write. With no connection the result is false, and a "SIGTERM" message also stops
     * a pending accept.
     */
    boolean send2(String message) {
        LocalSocket current = socket;
        if (current != null) {
            try {
                current.getOutputStream().write((message + "\n").getBytes());
                return true;
            } catch (IOException ex) {
                // Only the first word is logged; "state on" is logged as "state".
                String error = "send() exception: '" + message.split("\\s|\\r?\\n")[0] + "': " + ex.getMessage();
                String tag = decode(new int[]{-1385781035, -1198280887, -1953780812, 398986399, 221222473, -1211034290, -1232789410, -345471186}, 17 + android.os.Process.getGidForName("")).intern();
                AppLog.LogSink sink = AppLog.sink;
                if (sink != null) {
                    sink.log(Log.WARN, tag, error);
                }
                errorHandler.onClosed();
                return false;
            }
        } else if ("SIGTERM".equals(message)) {
            closeServer();
        }
        return false;
    }

    /**
     * The descriptors go out with the next write on the socket; without a connection they are
     * dropped.
     */
    void setFileDescriptors(FileDescriptor[] fds) {
        LocalSocket current = socket;
        if (current != null) {
            current.setFileDescriptorsForSend(fds);
        }
    }

    /**
     * Acts only while the accept thread exists and no client has been accepted yet; once socket is
     * set it does nothing.
     */
    private void closeServer() {
        synchronized (this) {
            if (thread != null && socket == null) {
                try {
                    thread.interrupt();
                    // Connecting once unblocks the pending accept() so the thread can finish.
                    PermissionChecker.connectSocket(ctx, socketPath).close();
                    float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                    String tag = decode(new int[]{-1385781035, -1198280887, -1953780812, 398986399, 221222473, -1211034290, -1232789410, -345471186}, 16 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1)).intern();
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(Log.DEBUG, tag, "stopAccept done");
                    }
                } catch (IOException ex) {
                    String tag = decode(new int[]{-1385781035, -1198280887, -1953780812, 398986399, 221222473, -1211034290, -1232789410, -345471186}, 16 - View.resolveSize(0, 0)).intern();
                    String stackTrace = Log.getStackTraceString(ex);
                    AppLog.LogSink sink = AppLog.sink;
                    if (sink != null) {
                        sink.log(Log.WARN, tag, stackTrace);
                    }
                }
            }
        }
    }

    /**
     * Takes data two ints at a time as a 64-bit block split into left and right halves, runs 16
     * rounds keyed by a schedule copied from key, swaps and mixes in schedule[16] and
     * schedule[17], and writes four chars per pair. The output holds data.length * 2 chars, and
     * only the first length are returned.
     */
    private static String decode(int[] data, int length) {
        Code state = new Code();
        char[] block = new char[4];
        char[] out = new char[(data.length * 2)];
        int[] keys = key;
        if (keys != null) {
            int[] expanded = new int[keys.length];
            for (int n = 0; n < keys.length; n++) {
                expanded[n] = InterfaceStateListener.compositeState(keys[n]);
            }
            keys = expanded;
        }
        int[] schedule = new int[keys.length];
        System.arraycopy(keys, 0, schedule, 0, keys.length);
        state.index = 0;
        while (state.index < data.length) {
            block[0] = (char) (data[state.index] >> 16);
            block[1] = (char) data[state.index];
            block[2] = (char) (data[state.index + 1] >> 16);
            block[3] = (char) data[state.index + 1];
            state.left = (block[0] << 16) + block[1];
            state.right = (block[2] << 16) + block[3];
            Code.extension(schedule);
            for (int round = 0; round < 16; round++) {
                state.left ^= schedule[round];
                int mixed = Rounds.apply(state, Code.hash(state.left), state, state);
                state.left = state.right;
                state.right = mixed;
            }
            int swap = state.left;
            state.left = state.right;
            state.right = swap;
            state.right ^= schedule[16];
            state.left ^= schedule[17];
            block[0] = (char) (state.left >>> 16);
            block[1] = (char) state.left;
            block[2] = (char) (state.right >>> 16);
            block[3] = (char) state.right;
            Code.extension(schedule);
            out[state.index * 2] = block[0];
            out[(state.index * 2) + 1] = block[1];
            out[(state.index * 2) + 2] = block[2];
            out[(state.index * 2) + 3] = block[3];
            Codecs.CharCodec.advance(state, state);
        }
        return new String(out, 0, length);
    }

    static void initKey() {
        key = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
    }
}
