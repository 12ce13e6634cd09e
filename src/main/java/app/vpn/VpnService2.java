/*
 * The process thread reports back only by posting to the main-looper handler, so the fields are
 * changed on the main thread. A non-null processThread means a process is running, and only one
 * runs at a time; startPending asks that a new one start when message 14 says the old one is gone.
 * management holds the KillSwitch of the running process, and stopProcess takes it away first,
 * which is how the exit handler tells a requested stop from an unexpected one.
 */
package app.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Runs the OpenVPN process for the VPN service (Base): setSite starts it for a site, with a
 * KillSwitch driving it over the management socket; stopProcess ends it (ProcessKiller waits for
 * the process thread), and message 14 tells that it is gone, after which a pending start runs.
 */
final class VpnService2 implements Handler.Callback, LocalSocketServer.ErrorHandler {
    private static final int MSG_PROCESS_GONE = 14;
    private static VpnService2 instance;

    private final Base.ServiceComponents components;
    /**
     * Runs on the main looper with this object as callback, so messages and posted exits all run
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private Thread processThread;
    private java.lang.Process process;
    private KillSwitch management;
    private ServerConfig.Site site;
    /**
     * Set when a stop should be followed by a new start; handleMessage reads it and clears it once
     * message 14 arrives.
     */
    private boolean startPending;

    private VpnService2(Base.ServiceComponents components) {
        this.components = components;
    }

    /**
     * One per process: the components passed on the first call are kept, and later arguments are
     * ignored.
     */
    static VpnService2 getInstance(Base.ServiceComponents components) {
        if (instance == null) {
            instance = new VpnService2(components);
        }
        return instance;
    }

    static Thread getProcessThread(VpnService2 owner) {
        return owner.processThread;
    }

    static Handler getHandler(VpnService2 owner) {
        return owner.handler;
    }

    /** The process thread has ended: forgets it and its process. */
    static void stopProcess(VpnService2 owner) {
        // Once processThread is cleared, a late exit post from the old thread does nothing, since
        // that post compares processThread with itself.
        owner.processThread = null;
        owner.process = null;
    }

    /** Connects to the site; a running connection to another site is stopped first. */
    final void setSite(ServerConfig.Site newSite) {
        // Compared before site is replaced; on the first call the old site passed to sameEndpoint
        // is null.
        boolean same = newSite.sameEndpoint(site);
        site = newSite;
        // A running process with the same endpoint keeps going and only site is updated for a
        // later restart, while a different endpoint restarts it.
        if (processThread != null) {
            if (!same) {
                reconnect();
            }
            return;
        }
        startProcess();
    }

    /** Stops the running connection and starts it again with the same site. */
    final void reconnect() {
        // With no site (never set, or cleared) there is nothing to start.
        if (site == null) {
            return;
        }
        if (processThread == null) {
            startProcess();
            return;
        }
        // The new start happens later, in handleMessage, once the old process is gone.
        startPending = true;
        stopProcess();
    }

    /** Forgets the site, so that nothing restarts until setSite runs again. */
    final void clearProfile() {
        site = null;
        // Also cancels a restart already asked for, so the next message 14 resets the connection
        // instead of starting.
        startPending = false;
    }

    /**
     * Ends the connection: SIGTERM over the management socket, then the process is destroyed. The
     * state shows restarting or disconnecting until the process is gone, then not connected.
     */
    final void stopProcess() {
        // management is cleared before the process dies, so the exit handler in runProcess finds
        // management != driver and does not report an unexpected stop.
        KillSwitch current = management;
        management = null;
        if (processThread != null) {
            // startPending, which reconnect sets before calling here, decides whether the state
            // shows restarting or disconnecting.
            if (startPending) {
                VpnManager2.getInstance().setRestarting();
            } else {
                VpnManager2.getInstance().setDisconnecting();
            }
        }
        // The session is told to end before the switch itself is stopped.
        if (current != null) {
            current.stopSession();
            current.stop();
        }
        if (processThread != null) {
            // Waiting for the process happens off the main thread. The process passed in may still
            // be null if the thread has not started it yet.
            new Thread(new ProcessKiller(this, process), "ProcessKiller").start();
        } else {
            // With no process running, the gone message is sent at once, so a pending start still
            // happens.
            handler.sendEmptyMessage(MSG_PROCESS_GONE);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Other message codes are left to the handler's default handling.
        if (message.what != MSG_PROCESS_GONE) {
            return false;
        }
        // A restart happens only if one was asked for, nothing runs and a site is still set.
        // Otherwise the connection state is reset, for example after clearProfile during a
        // restart.
        if (startPending && processThread == null && site != null) {
            // Cleared before starting, so a later message 14 does not start a second process.
            startPending = false;
            startProcess();
        } else {
            VpnManager2.getInstance().resetConnection();
        }
        return true;
    }

    /**
     * Only logged: a process that cannot reach its management socket exits, and the driver hears
     * of that exit (handleUnexpectedStop). A reconnect here would restart it without end.
     */
    @Override
    public void onError(String message) {
        log(5, "management socket error: " + message);
    }

    @Override
    public void onClosed() {
        log(3, "management socket closed");
    }

    /**
     * Callers call this only with site set and processThread null.
     */
    private void startProcess() {
        Dispatcher monitor = AppController.getMonitor();
        Context context = components.getVpnService();
        // The KillSwitch is made first because the configuration needs its socket path.
        management = new KillSwitch(components, monitor.getPrivateKey(), monitor.getCertificate(), site, this);
        File binary = new File(context.getApplicationInfo().nativeLibraryDir, "libopenvpn.so");
        final File configFile = new File(context.getFilesDir(), "openvpn.conf");
        try {
            writeConfig(configFile, site, KillSwitch.getSocketServer(management).socketPath);
        } catch (IOException e) {
            // On failure the new KillSwitch is stopped and dropped, and no thread starts;
            // processThread stays null, so no message 14 follows.
            log(6, "cannot write the VPN configuration: " + e);
            management.stop();
            management = null;
            return;
        }
        // stderr is merged into stdout, so the single reader in runProcess drains both streams and
        // the process cannot stall on a full error pipe.
        final ProcessBuilder builder = new ProcessBuilder(binary.getAbsolutePath(), "--config", configFile.getAbsolutePath())
                .directory(context.getFilesDir())
                .redirectErrorStream(true);
        // Captured so that the exit check compares against this process's own KillSwitch, not
        // whatever management holds by then.
        final KillSwitch driver = management;
        processThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runProcess(builder, driver);
            }
        }, "OpenVPN");
        processThread.start();
    }

    private void runProcess(ProcessBuilder builder, final KillSwitch driver) {
        // Kept so the exit handler can tell whether this thread is still the current one.
        final Thread self = Thread.currentThread();
        try {
            java.lang.Process started = builder.start();
            process = started;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Reads until the process closes its output, logging each line; waitFor then
                // collects the exit.
                while ((line = reader.readLine()) != null) {
                    log(3, line);
                }
            }
            started.waitFor();
        } catch (IOException e) {
            log(6, "VPN process failed: " + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the exit is still reported below.
            Thread.currentThread().interrupt();
        }
        // Posted in every case, failures included, so the exit is always handled on the main
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only an exit that nobody asked for is reported to the driver; stopProcess has
                // already cleared management in the other case.
                if (processThread == self) {
                    if (management == driver) {
                        management = null;
                        driver.handleUnexpectedStop();
                        driver.stop();
                        // Still on: the driver let it run again (a process that keeps dying
                        // turns the VPN off there).
                        startPending = VpnManager2.getInstance().isEnabled();
                    }
                    // Clears processThread and process; message 14 then decides between a restart
                    // and a reset.
                    stopProcess(VpnService2.this);
                    handler.sendEmptyMessage(MSG_PROCESS_GONE);
                }
            }
        });
    }

    /** An OpenVPN client configuration for the site, driven over the management socket. */
    private static void writeConfig(File file, ServerConfig.Site site, String socketPath) throws IOException {
        // Adds one remote line per endpoint object, all using the site's dns host: port 1194 with
        // no proto gives "remote", the dns, then "1194 udp".
        StringBuilder config = new StringBuilder()
                .append("client\ndev tun\nnobind\npersist-tun\n")
                .append("management ").append(socketPath).append(" unix\n")
                .append("management-client\nmanagement-hold\nmanagement-query-remote\n")
                .append("management-external-key\nmanagement-external-cert client\n");
        for (int i = 0; i < site.endpoints.length(); i++) {
            JSONObject endpoint = site.endpoints.optJSONObject(i);
            // Entries that are not objects are skipped; an object without a port gets port 0 from
            // optInt.
            if (endpoint != null) {
                config.append("remote ").append(site.dns).append(' ').append(endpoint.optInt("port"))
                        .append(' ').append(endpoint.optString("proto", "udp")).append('\n');
            }
        }
        // FileOutputStream truncates the file, so each start writes the configuration fresh.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(config.toString());
        }
    }

    private static void log(int level, String message) {
        // Read once into a local; with no sink set, the message is dropped.
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(level, "VpnService2", message);
        }
    }
}
