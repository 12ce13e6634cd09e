/*
 * Tracks Android connectivity broadcasts and tells registered listeners when the active network
 * type changes, passing whether a network is connected, a type label and the carrier name. The
 * constructor looks up the connectivity and telephony services and registers the receiver itself,
 * so broadcasts start arriving as soon as an instance exists. onReceive compares each new type
 * with the stored lastType and notifies only on a change, while isConnected and currentNetworkType
 * query the active network on demand. The static counters stateA and stateB are shared by all
 * instances and rewritten by several methods and the static initializer.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ExpandableListView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final class ConnectivityReceiver extends BroadcastReceiver {
    private static int stateA;
    private static int stateB;
    private static boolean ready;
    private static boolean initialized;
    private static char[] keyBuffer;
    private static int seedA;
    private final ConnectivityManager connectivity;

    private final TelephonyManager telephony;

    /**
     * A synchronized wrapper lets addListener run on any thread, but iterating it still needs the
     * explicit lock taken in onReceive.
     */
    private final List<NetworkListener> listeners;

    /**
     * Holds the type of the last connected network seen, or -1 for none. Starting at -1 means a
     * first broadcast with a connected network notifies, and a first broadcast with no network
     * does not.
     */
    private int lastType;

    public ConnectivityReceiver(Context context) {
        listeners = Collections.synchronizedList(new LinkedList<NetworkListener>());
        lastType = -1;

        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Registering here makes the receiver live before any listener is added, so early
        // broadcasts update lastType without reaching anyone.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public final boolean isConnected() {
        // Gives true only when an active network exists and reports connected; no active network
        // gives false.
        final NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        boolean check = false;
        if (networkInfo != null) {
            int next = stateB + 61;
            stateA = next % 128;
            if (next % 2 != 0) {
                boolean connected = networkInfo.isConnected();
                Object obj = null;
                obj.hashCode();
                if (!connected) {
                    return check;
                }
            } else if (!networkInfo.isConnected()) {
                return check;
            }
            int after = stateB + 19;
            stateA = after % 128;
            check = true;
        }
        return check;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Other actions delivered to this receiver are ignored, since only the connectivity action
        // carries the state read below.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }

        final NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        final boolean connected = networkInfo != null && networkInfo.isConnected();
        // A missing or disconnected network maps to -1, the same as lastType's start value, so
        // going from no network to no network is not reported. Example: Wi-Fi (type 1) dropping to
        // nothing gives 1 to -1, a change, and listeners get connected=false.
        final int type = connected ? networkInfo.getType() : -1;
        final boolean changedNetwork = type != lastType;
        lastType = type;

        if (changedNetwork) {
            // Iterating a synchronized list requires holding its lock; without it a concurrent
            // addListener could throw ConcurrentModificationException.
            synchronized (listeners) {
                for (NetworkListener listener : listeners) {
                    // The label is fetched again here rather than derived from type, so it
                    // reflects the network at call time and may be null.
                    listener.onNetworkChanged(connected, currentNetworkType(), telephony.getNetworkOperatorName());
                }
            }
        }
    }

    public final void addListener(NetworkListener listener) {
        int i = stateB + 19;
        stateA = i % 128;
        if ((i % 2 != 0 ? '\t' : 'F') != 'F') {
            listeners.add(listener);
            int zero = 15 / 0;
        }

        // The list allows duplicates, so a listener added twice is notified twice per change.
        listeners.add(listener);
        int after = stateB + 13;
        stateA = after % 128;
        int parity = after % 2;
    }

    static void initialize() {
        ready = true;
        initialized = true;
        keyBuffer = new char[]{};
        seedA = 1239097821;
    }

    private String currentNetworkType() {
        int next = stateA + 107;
        stateB = next % 128;
        String type = null;
        NetworkInfo activeNetworkInfo;
        if (next % 2 == 0) {
            activeNetworkInfo = connectivity.getActiveNetworkInfo();
            Object obj = null;
            obj.hashCode();
            if (activeNetworkInfo == null) {
                return type;
            }
        } else {
            activeNetworkInfo = connectivity.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return type;
            }
        }

        // A network that is neither connected nor connecting gives null, as does a missing one.
        if (activeNetworkInfo.isConnectedOrConnecting()) {
            int check = stateA + 53;
            stateB = check % 128;
            if (check % 2 == 0 ? activeNetworkInfo.getType() == 0 : activeNetworkInfo.getType() == 1) {
                type = "WIFI";
            } else if (activeNetworkInfo.getType() == 0) {
                // Type 0 is ConnectivityManager.TYPE_MOBILE, and the subtype name names the
                // cellular technology, such as LTE.
                type = activeNetworkInfo.getSubtypeName();
            }
        }
        // Any other network type, such as ethernet, falls through to null.
        return type;
    }

    static {
        stateB = 1;
        // Runs when the class loads, before any instance exists.
        initialize();
        ExpandableListView.getPackedPositionForGroup(0);
        int next = stateA + 125;
        stateB = next % 128;
        int parity = next % 2;
    }

    /**
     * Callbacks run on the main thread while onReceive holds the list lock, so a listener that
     * blocks also delays addListener calls from other threads.
     */
    interface NetworkListener {
        void onNetworkChanged(boolean connected, String networkType, String operatorName);
    }
}
