/*
 * Runs the VPN as an Android VpnService, turning start intents, bind and unbind calls, consent
 * results and revocation into connect and stop requests on the current site. onCreate kills any
 * older service process recorded under the "PID" preference, installs the native VPN executable
 * for the device ABI, and registers the lifecycle, site, broadcast and preference listeners that
 * onDestroy removes again. Connections go through connectToSite, which checks the on/off state,
 * consent and certificate before handing the site to one reused OpenVpnConnection. The static
 * StateManager must be set before the service is created, because nearly every lifecycle method
 * calls into it.
 */
package com.telteno.vpn.core.openvpn;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;
import com.telteno.vpn.sdk.FSVpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import app.AppGlobals;
import app.CallbackListener;
import app.ConsentActivity;
import app.LaunchActivity;
import app.LocalBroadcasts;
import app.OpenVpnConnection;
import app.PreferenceEditor;
import app.PreferenceListener;
import app.RevokeTask;
import app.ServerEntry;
import app.ServiceBinder;
import app.Settings;
import app.SiteListener;
import app.vpn.Dispatcher;
import app.vpn.ServerConfig;
import app.StaleFileFilter;
import app.VpnActivity;
import app.VpnController;
import app.VpnEvents;
import app.VpnFiles;
import app.VpnIntents;
import app.VpnLog;
import app.VpnReceiver;
import app.VpnSdk;
import app.VpnSession;
import app.VpnStatus;

public class OpenVpnService extends VpnService implements Handler.Callback
{
    /**
     * Action names are prefixed with the class name so they cannot clash with other apps' actions.
     * onStartCommand compares the received action against them with equals.
     */
    private static final String actionInit = OpenVpnService.class.getName() + ".ACTION_INIT";
    private static final String actionConnect = OpenVpnService.class.getName() + ".ACTION_CONNECT";
    private static final String actionDisconnect = OpenVpnService.class.getName() + ".ACTION_DISCONNECT";
    public static final String actionNotificationTurnOn = OpenVpnService.class.getName() + ".ACTION_NOTIFICATION_TURN_ON";
    public static final String actionNotificationTurnOff = OpenVpnService.class.getName() + ".ACTION_NOTIFICATION_TURN_OFF";
    private static final String actionQuit = OpenVpnService.class.getName() + ".ACTION_QUIT";
    private static final String actionRestart = OpenVpnService.class.getName() + ".ACTION_RESTART";

    /**
     * Counts only system bindings on VpnService.SERVICE_INTERFACE, not the app's own ACTION_BIND.
     * It is static, so its value outlives any single service instance.
     */
    private static int bindCount = 0;

    /**
     * The handler is built with this class as its Callback. postToHandler uses it to move work off
     * other threads.
     */
    private Handler handler = new Handler(this);
    /**
     * Set in onCreate and compared in postToHandler to decide whether a Runnable can run inline.
     */
    private Thread serviceThread;


    private VpnStatus vpnStatus = new VpnStatus(this);
    private VpnReceiver receiver = new VpnReceiver(this);
    private PreferenceListener prefsListener = new PreferenceListener(this);
    private SiteListener sessionListener = new SiteListener(this);
    private OpenVpnConnection connectTask;
    private final ServiceBinder binder = new ServiceBinder(this);

    /**
     * These static accessors let other classes reach the service's private members and stop and
     * connect paths without widening their visibility.
     */
    public static void connectService(OpenVpnService ets) {
        ets.connectToSite();
    }

    public static VpnStatus getVpnStatus(OpenVpnService host) {
        return host.vpnStatus;
    }

    public static void requestStop(OpenVpnService host, VpnEvents.Reason reason) {
        host.stopVpn(reason);
    }

    public static OpenVpnConnection getConnectTask(OpenVpnService host) {
        return host.connectTask;
    }

    public static Handler getHandler(OpenVpnService host) {
        return host.handler;
    }

    /**
     * Returns the same static field as getCallbacks.
     */
    public static VpnSdk.StateManager getStateManager() {
        return stateManager;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Runs the message's Runnable and reports it handled. Returning false lets the Handler
        // fall back to its own handleMessage.
        Runnable r = message.getCallback();
        if (r != null) {
            r.run();
            return true;
        }
        return false;
    }

    public static boolean isBound() {
        return bindCount > 0;
    }

    /**
     * Must be set through setStateManager before onCreate runs, since onCreate calls getLifecycle
     * on it without a null check.
     */
    private static VpnSdk.StateManager stateManager;

    public static void setStateManager(VpnSdk.StateManager stateManager1) {
        stateManager = stateManager1;
    }

    public static VpnSdk.StateManager getCallbacks() {
        return stateManager;
    }

    @Override
    public void onCreate() {
        VpnLog.info("OpenVpnService", "onCreate");
        super.onCreate();

        // kill previous instance, if it's known to exist
        int pid = AppGlobals.getPreferences().getInt("PID", 0);
        // A stored pid of 0 means none was recorded, and our own pid is never killed.
        if (pid != 0 && pid != android.os.Process.myPid()) {
            String file_pid = String.format(Locale.US, "/proc/%d/cmdline", pid);
            try {
                BufferedReader reader = new BufferedReader(new FileReader(new File(file_pid)));
                String s = reader.readLine();
                // The first line of /proc/<pid>/cmdline must equal our package name before
                // killing. This keeps a pid that the system reused for another process from being
                // killed.
                if (s != null && this.getPackageName().equals(s.trim())) {
                    VpnLog.info("OpenVpnService", String.format(Locale.US, "kill other instance: pid=%d", pid));
                    android.os.Process.killProcess(pid);
                }
                reader.close();
            }
            catch (FileNotFoundException ex) {
                // not present, ok
            }
            catch (IOException ex) {
                VpnLog.logException("OpenVpnService", ex);
            }
        }

        // Marks the thread onCreate runs on as the service thread, so postToHandler can run work
        // inline when called from it.
        serviceThread = Thread.currentThread();
        installBinary();
        // Lifecycle callbacks start before the listeners are registered. onDestroy calls
        // onServiceDestroy only after removing the site listener.
        stateManager.getLifecycle().onServiceCreate(this);
        Dispatcher siteManager = AppGlobals.getSiteManager();
        siteManager.listeners.add(sessionListener);

        IntentFilter cntxtIntentFilter = new IntentFilter(VpnIntents.ACTION_STATUS);
        LocalBroadcasts.getInstance(this).register(receiver, cntxtIntentFilter);
        Settings.instance.preferences.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onDestroy() {
        VpnLog.info("OpenVpnService", "onDestroy");
        super.onDestroy();
        Dispatcher siteManager = AppGlobals.getSiteManager();
        siteManager.listeners.remove(sessionListener);
        stateManager.getLifecycle().onServiceDestroy(this);
        Settings.instance.preferences.unregisterOnSharedPreferenceChangeListener(prefsListener);
        LocalBroadcasts.getInstance(this).unregister(receiver);
        // The PID entry is removed only if it still names this process. A newer process that wrote
        // its own pid keeps its entry.
        if (AppGlobals.getPreferences().getInt("PID", 0) == android.os.Process.myPid()) {
            PreferenceEditor preferenceEditor = AppGlobals.editPreferences();
            preferenceEditor.editor.remove("PID");
            preferenceEditor.apply();
        }
    }

    /**
     * A positive delay always goes through the handler. With zero or a negative delay, a caller on
     * the service thread runs r synchronously before returning, and any other thread posts it to
     * the handler.
     */
    public final void postToHandler(long delayMillis, Runnable r) {
        if (delayMillis > 0) {
            handler.postDelayed(r, delayMillis);
        }
        else if (Thread.currentThread() != serviceThread) {
            handler.post(r);
        }
        else {
            r.run();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        VpnLog.info("OpenVpnService", "onTaskRemoved");
        super.onTaskRemoved(rootIntent);

        // Below Android 6.0, relaunch the app when its task is removed while the VPN is on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                (vpnStatus.isOn() || stateManager.getLifecycle().isActive()) ) {
            Intent intent = new Intent(this, LaunchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // binding by the system as a VPN service
            if (VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
                VpnLog.info("OpenVpnService", "onBind(VpnService)");
                // onReset fires only on the first system binding (0 to 1), not on later ones.
                bindCount++;
                if (bindCount == 1) {
                    stateManager.getLifecycle().onReset();
                }
                return super.onBind(intent);
            }
            // the app's own binding
            else if ("com.telteno.vpn.ACTION_BIND".equals(intent.getAction())) {
                VpnLog.info("OpenVpnService", "onBind(ACTION_BIND)");
                return binder;
            }
        }
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        if (intent != null) {
            if (VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
                VpnLog.info("OpenVpnService", "onRebind (VpnService)");
                bindCount++;
                if (bindCount == 1) {
                    stateManager.getLifecycle().onReset();
                }
                super.onRebind(intent);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (intent != null) {
            if (VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
                VpnLog.info("OpenVpnService", "onUnbind (VpnService)");
                bindCount--;
                // onReset fires again when the last system binding goes away (1 to 0).
                if (bindCount == 0) {
                    stateManager.getLifecycle().onReset();
                }
            }
        }
        // Returning true asks Android to call onRebind instead of onBind for later bindings, which
        // is why onRebind repeats the counting.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays true for unrecognised actions, so the service is restarted as sticky by default.
        boolean restartRequest = true;

        // A null intent is what a sticky service receives when the system restarts it after its
        // process was killed.
        if (intent == null) {
            VpnLog.info("OpenVpnService", "onStartCommand: null intent");

            // Restarted by the system: if the VPN is on and the last restart is more than
            // two minutes ago, stop and start again with an explicit restart action.
            long lastRestart = AppGlobals.getPreferences().getLong("ServiceRestart", 0);
            // For example, with the VPN on and the last recorded restart 90 seconds ago, the
            // default branch runs. At 150 seconds the service stops itself and starts anew with
            // the restart action.
            if (vpnStatus.isOn() &&
                    System.currentTimeMillis() - lastRestart > 2 * 60 * 1000) {
                VpnLog.info("OpenVpnService", "override restart handling");
                stopSelf();
                Intent restart = new Intent(this, OpenVpnService.class);
                restart.setAction(actionRestart);
                startService(restart);
                restartRequest = false;
            }
            else {
                VpnLog.info("OpenVpnService", "use default restart handling");
                restartRequest = true;
            }
            // The timestamp is stored on both branches, so the two-minute window always counts
            // from the latest null-intent restart.
            PreferenceEditor preferenceEditor = AppGlobals.editPreferences();
            preferenceEditor.editor.putLong("ServiceRestart", System.currentTimeMillis());
            preferenceEditor.apply();
        }
        else {
            VpnLog.info("OpenVpnService", "onStartCommand: " + intent.getAction());
            String action = intent.getAction();
            if (actionConnect.equals(action)) {
                connectToSite();
            }
            else if (actionNotificationTurnOn.equals(action)) {
                // Without credentials or a valid certificate, the app UI opens instead of
                // connecting.
                if (AppGlobals.getSiteManager().credentials == null ||
                        !AppGlobals.getSiteManager().verifyCert() ) {
                    startActivity(AppGlobals.getLaunchIntent());
                    // collapse the status bar, since user tapped on a notification
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    getApplicationContext().sendBroadcast(closeDialog);
                }
                else {
                    // The toggle is turned on before connectToSite, because connectToSite returns
                    // early while the status is off.
                    vpnStatus.getToggle().set(true, VpnEvents.Reason.appNotificationAction);
                    connectToSite();
                }
            }
            else if (actionDisconnect.equals(action)) {
                stopVpn(VpnEvents.Reason.appUi);
            }
            else if (actionNotificationTurnOff.equals(action)) {
                stopVpn(VpnEvents.Reason.appNotificationAction);
            }
            else if (actionInit.equals(action) || actionRestart.equals(action)) {
                // Records this process's pid so that a later onCreate in a different process can
                // find and kill it.
                PreferenceEditor ed = AppGlobals.editPreferences();
                ed.editor.putInt("PID", android.os.Process.myPid());
                ed.apply();
                stateManager.getLifecycle().onReset();
                if (vpnStatus.isOn())
                    connectToSite();
                // Stays sticky only while the lifecycle reports itself active after the reset.
                restartRequest = stateManager.getLifecycle().isActive();
            }
            else if (actionQuit.equals(action)) {
                stopVpn(VpnEvents.Reason.appUi);
                stateManager.getLifecycle().onReset();
                stopSelf();
                restartRequest = false;
            }
        }

        VpnLog.info("OpenVpnService", "onStartCommand returning");
        // START_STICKY lets the system restart the service with a null intent, which the branch
        // above handles.
        return restartRequest ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Connects to the current site, or asks for VPN consent first if it has not been given.
     */

    private void connectToSite() {
        if (!vpnStatus.isOn()) {
            VpnLog.warn("OpenVpnService", "connectToSite while vpn off!!");
            return;
        }

        // VpnService.prepare returns null once the user has granted VPN consent. Otherwise it
        // returns an intent, and the consent activity is shown instead.
        boolean vpnIsEnabled = (prepare(this) == null);
        if (vpnIsEnabled) {
            if (AppGlobals.getSiteManager().verifyCert()) {
                ServerConfig.Site site = AppGlobals.getSiteManager().getSite();
                if (site != null) {
                    // A single OpenVpnConnection is created lazily and then reused for every later
                    // connect. stopVpn does not clear it.
                    if (connectTask == null) {
                        connectTask = new OpenVpnConnection(vpnStatus);
                    }
                    connectTask.connect(site);
                }
                else {
                    VpnLog.warn("OpenVpnService", "connectToSite: no site");
                    // A missing site and a failed certificate check both end in
                    // handleConnectFailure.
                    AppGlobals.getSiteManager().handleConnectFailure();
                }
            }
            else {
                VpnLog.warn("OpenVpnService", "connectToSite: verifyCert returned false");
                AppGlobals.getSiteManager().handleConnectFailure();
            }
        }
        else {
            ConsentActivity.start(this);
            // Closes system dialogs, which collapses the status bar when this was started from a
            // notification.
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            getApplicationContext().sendBroadcast(closeDialog);
        }
    }

    private void stopVpn(VpnEvents.Reason reason) {
        // The toggle is cleared first, so connectToSite refuses to reconnect even if it runs while
        // the stop is in progress.
        vpnStatus.getToggle().set(false, reason);
        if (connectTask != null) {
            OpenVpnConnection task = connectTask;
            VpnLog.info(app.vpn.DecoderForms.decode(14, 0, '\u281d').intern(), "openvpn stop requested");
            // The task's site is cleared before stop() is called, and the task object stays
            // referenced by connectTask.
            task.site = null;
            task.stop();
        }
    }

    @Override
    public void onRevoke() {
        VpnLog.info("OpenVpnService", "onRevoke");
        // With zero delay, RevokeTask runs inline on the service thread or is posted to the
        // handler from any other thread.
        postToHandler(0, new RevokeTask(this));
    }

    public static void startVpnAction(Activity act, boolean connect, VpnEvents.Reason reason) {
        // userQuit maps to the quit action, which stops the VPN, resets the lifecycle and stops
        // the service. Any other reason maps to connect or disconnect according to the flag.
        if (reason == VpnEvents.Reason.userQuit) {
            String action = actionQuit;
            Intent intent = new Intent(act, OpenVpnService.class);
            intent.setAction(action);
            act.startService(intent);
        }
        else {
            String action = connect ? actionConnect : actionDisconnect;
            Intent intent = new Intent(act, OpenVpnService.class);
            intent.setAction(action);
            act.startService(intent);
        }
    }

    public static void initVpn(ContextWrapper act) {
        VpnLog.info("OpenVpnService", "initVpn");
        String action = actionInit;
        // Called from inside a VpnService, no intent is sent, so no init runs and the PID is not
        // recorded.
        if (act instanceof VpnService) {
            // we're already the service
        }
        else {
            Intent intent = new Intent(act, OpenVpnService.class);
            intent.setAction(action);
            act.startService(intent);
        }
    }

    public static void connectVpn(VpnActivity act, boolean connect) {
        VpnController.setEnabled(act, connect, VpnEvents.Reason.appUi);
    }

    public static void quitVpn(AppCompatActivity act) {
        VpnLog.info("OpenVpnService", "quitVpn");
        VpnController.setEnabled(act, false, VpnEvents.Reason.userQuit);
    }

    public static void handleConsentResult(ConsentActivity act, int resultCode) {
        VpnLog.info("OpenVpnService", "handleConsentResult: " + resultCode);
        // Only RESULT_OK (-1) enables the VPN. RESULT_CANCELED (0) just disables it, while a
        // result code of 2 also reports CONSENT_FAILED to the state manager.
        VpnController.setEnabled(act, resultCode == Activity.RESULT_OK, VpnEvents.Reason.consentPrompt);
        if (resultCode == 2) {
            stateManager.setError(FSVpn.Errors.Code.CONSENT_FAILED);
        }
    }

    private boolean checkNativeLib(String libName) {
        // Reads the first 19 bytes of the bundled library. Byte 18 is the low byte of the ELF
        // e_machine field, so the check passes only if the file is that long and the byte is 3.
        File libPath = new File(getApplicationInfo().nativeLibraryDir + "/" + libName);
        InputStream fin = null;
        boolean ok = false;
        try {
            fin = new FileInputStream(libPath);
            byte[] header = new byte[19];
            int nr = fin.read(header);
            // ELF header: e_machine 3 is x86
            ok = nr >= header.length && header[18] == 3;
        }
        catch (IOException ex)
        {
            VpnLog.logException("OpenVpnService", ex);
        }
        finally {
            if (fin != null)
                try {fin.close();} catch (IOException ex) {}
        }
        return ok;
    }

    private boolean installBinary() {
        // Copies the matching executable asset into the file named "fsvpn" and marks it
        // executable. The result is true only if setExecutable succeeds.
        File exeFile = VpnFiles.getFile(this, "fsvpn");
        // The asset name is prefix plus ABI, for example "pievpn.armeabi-v7a" on Jelly Bean and
        // later and "minivpn.armeabi-v7a" before.
        String prefix = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ?
                "pievpn." : "minivpn.";
        InputStream src = null;
        FileOutputStream dst = null;
        boolean installed = false;

        // needCopy is true when the library is not x86, in which case the supported ABIs are
        // searched.
        boolean needCopy = !checkNativeLib("libopenvpn.so");
        try {
            if (!needCopy) {
                VpnLog.info("OpenVpnService", "x86 detected");
                src = getAssets().open(prefix + "x86");
            }
            else {
                String[] abis;
                if (Build.VERSION.SDK_INT >= 21) {
                    abis = Build.SUPPORTED_ABIS;
                }
                else {
                    abis = new String[] {Build.CPU_ABI, Build.CPU_ABI2};
                }
                // ABIs are tried in the device's preference order, and the first asset that opens
                // wins. With {"arm64-v8a","armeabi-v7a"}, "pievpn.arm64-v8a" is tried first.
                for (String abi : abis) {
                    try {
                        src = getAssets().open(prefix + abi);
                        break;
                    }
                    catch (IOException ex) {}
                }
                if (src == null) {
                    VpnLog.error("OpenVpnService", "VPN executable not found");
                    return false;
                }
            }
            dst = new FileOutputStream(exeFile);
            byte buffer[] = new byte[8192];
            int nread;
            while ((nread = src.read(buffer)) != -1)
                dst.write(buffer, 0, nread);
            dst.close();
            // Set the executable bit
            installed = exeFile.setExecutable(true);
        }
        catch (IOException ex) {
            VpnLog.logException("OpenVpnService", ex);
            return false;
        }
        finally {
            // The finally block deletes files in the base directory that StaleFileFilter accepts.
            // It runs on every exit, including the early return when no executable was found.
            File cacheDir = VpnFiles.getBaseDir(this);
            File[] files = cacheDir.listFiles(new StaleFileFilter(this));
            if (files != null)
                for (File file : files)
                    file.delete();
        }
        return installed;
    }

    /**
     * Declares what a host must provide for a VPN session: the handler and service, a new
     * VpnService.Builder, the state manager, on/off and feature checks, delayed posting, and the
     * controller.
     */
    public interface ServiceHost
    {
        Handler getHandler();
        OpenVpnService getService();
        VpnService.Builder newBuilder();
        VpnSdk.StateManager getStateManager();
        boolean isVpnOn();
        boolean hasFeature(int feature);
        void postDelayed(long delayMS, Runnable r);
        VpnController getController();
    }

    /**
     * Base for connection callbacks. Subclasses supply session creation, retry and state changes,
     * and the defaults here map known interface-creation failures onto those hooks.
     */
    public static abstract class ConnectCallback
    {
        /**
         * Creates the shared VpnController on first use. Each instance then adds its own
         * CallbackListener to the controller's listeners when constructed.
         */
        protected ConnectCallback() {
            if (VpnController.instance == null)
                VpnController.instance = new VpnController();
            VpnController.instance.listeners.add(new CallbackListener(this));
        }

        public abstract VpnSession createSession();
        public abstract void retryConnect();
        public abstract void setState(int newState);
        public void onError(Exception ex) {
            // Only IllegalStateException with a non-null message is inspected, and every other
            // exception is ignored here.
            if (ex instanceof IllegalStateException) {
                String message = ex.getMessage();
                if (message != null) {
                    // On Android 4.4 creating the VPN interface can fail on the fwmark;
                    // retry the connection in that case.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
                            message.contains("fwmark")) {
                        retryConnect();
                        return;
                    }
                    // A message containing "Cannot create interface" sets the
                    // CANNOT_CREATE_INTERFACE error code as the new state.
                    if (message.contains("Cannot create interface"))
                        setState(FSVpn.Errors.Code.CANNOT_CREATE_INTERFACE);
                }
            }
        }
        public void onResult(Object result) {}
        public void onConnectResult(boolean success) {
            // Only a successful result triggers retryConnect, and a failure does nothing by
            // default.
            if (success)
                retryConnect();
        }
        public void onCancel() {}
        /**
         * The state manager's lifecycle hooks that the service calls during create, destroy,
         * binding changes, init and quit.
         */
        public interface Lifecycle {
            boolean isActive();
            void onReset();
            void onServiceCreate(OpenVpnService service);
            void onServiceDestroy(OpenVpnService service);
        }
    }

    /**
     * entries maps a server id to its ServerEntry, and values are cast back to ServerEntry when
     * read.
     */
    public static final class EntryIndex {
        public HashMap index = new HashMap<>();
        public HashMap entries = new HashMap<>();

        /**
         * Scans every entry on each call and collects the ids whose groupId equals the argument.
         * The order follows the HashMap and is unspecified, and an unknown group gives an empty
         * list.
         */
        public final ArrayList getIdsOf(String groupId) {
            ArrayList arrayList = new ArrayList<>();
            for (ServerEntry it : (Collection<ServerEntry>) this.entries.values()) {
                if (it.groupId.equals(groupId)) {
                    arrayList.add(it.id);
                }
            }
            return arrayList;
        }

        public final void addEntry(ServerEntry entry) {
            ServerEntry it = (ServerEntry) this.entries.get(entry.id);
            // Keeps the entry with the higher version for each id. For example, stored version 3
            // ignores an incoming 2 or 3 and is replaced by 4, and on a tie the existing entry is
            // kept.
            if (it == null || it.version < entry.version) {
                this.entries.put(entry.id, entry);
            }
        }
    }

}
