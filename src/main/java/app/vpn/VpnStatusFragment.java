/*
 * Shows the VPN connection area and switches between a status message, a help button, a retry
 * button and a settings button according to connectivity, session expiry and a pending
 * split-tunnel exclusion request. onCreateView registers this fragment and a ProvisionCallback
 * with the shared appCore and registers a connectivity receiver; onDestroyView undoes each
 * registration. Network changes, clicks, session updates and the delayed message 111 change
 * pendingRequest, retryCount or ignoreProvisioning and then call updateUi, which derives every
 * visibility from those fields. Message 111 arrives 15 seconds after scheduleRetry and marks
 * provisioning as ignored.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.freedome.vpn.security.privacy.android.R;

import java.util.Objects;

public class VpnStatusFragment extends BaseFragment2 implements Handler.Callback, Events.SessionListener, Host.StateCallback {
    /**
     * Static, so the automatic LoginActivity prompt in updateUi opens at most once per process
     * until resetPrompt clears it.
     */
    private static boolean promptShown;
    /**
     * Delivers delayed messages to handleMessage on the thread that created the fragment.
     */
    final Handler handler = new Handler(this);
    /**
     * Set when the 15-second timeout fires or when an exclusion arrives after a help retry; while
     * true, scheduleRetry posts nothing and ProvisionCallback stores no request.
     */
    boolean ignoreProvisioning;
    /**
     * Exclusion listener stored by ProvisionCallback; the help button or regained connectivity
     * notifies it and then clears it.
     */
    Events.SplitTunnelController.ExclusionListener pendingRequest;
    private Events.SplitTunnelController vpnListener;
    private BroadcastReceiver connectivityReceiver;
    private ConnectivityManager connectivityManager;
    /**
     * Last connectivity seen; the receiver acts only when the new state differs from this one.
     */
    private boolean connected;
    private Button helpButton;
    private Button retryButton;
    private TextView statusText;
    private View statusContainer;
    private Button connectButton;
    private Button settingsButton;
    /**
     * Null when the host activity does not implement ActionCallback; then retry clicks and login
     * results trigger nothing.
     */
    private ActionCallback callbacks;
    /**
     * Number of help-button retries; any value above zero makes the next exclusion set
     * ignoreProvisioning instead of being stored.
     */
    int retryCount;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreateView, before updateUi first uses them.
        outState.putBoolean("ignoreProv", ignoreProvisioning);
        outState.putInt("retryCount", retryCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        layoutId = R.layout.fragment_vpn_status;
        View root = super.onCreateView(inflater, container, savedState);
        Objects.requireNonNull(root);
        if (savedState != null) {
            ignoreProvisioning = savedState.getBoolean("ignoreProv");
            retryCount = savedState.getInt("retryCount");
        }
        statusContainer = root.findViewById(R.id.area_connect);
        statusText = (TextView) root.findViewById(R.id.connect_status);
        VpnStatusFragment fragment = this;
        (helpButton = (Button) root.findViewById(R.id.help)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Notifying and clearing the request counts as one retry and restarts the
                // 15-second timeout if none is queued.
                if (fragment.pendingRequest != null) {
                    fragment.pendingRequest.notifyChanged();
                    fragment.pendingRequest = null;
                    fragment.retryCount++;
                    fragment.scheduleRetry();
                }
                fragment.updateUi();
            }
        });
        // The callback wraps the controller from getInstance2 and writes into this fragment's
        // fields.
        vpnListener = new ProvisionCallback(this, VpnContext.ExitInfoReporter.getInstance2(requireContext()));
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                    NetworkInfo activeNetworkInfo = fragment.connectivityManager.getActiveNetworkInfo();
                    // A null active network counts as disconnected.
                    boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                    if (connected != fragment.connected) {
                        // Only the change to connected releases the pending request and schedules
                        // the timeout; losing the network just records the state and redraws.
                        if (connected) {
                            if (fragment.pendingRequest != null) {
                                fragment.pendingRequest.notifyChanged();
                                fragment.pendingRequest = null;
                            }
                            fragment.scheduleRetry();
                        }
                        fragment.connected = connected;
                        fragment.updateUi();
                    }
                }
            }
        };
        (retryButton = (Button) root.findViewById(R.id.retry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (fragment.callbacks != null) {
                    if (!fragment.claimOnce()) {
                        return;
                    }
                    fragment.callbacks.onAction();
                }
            }
        });
        (connectButton = (Button) root.findViewById(R.id.connect)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                new RedeemDialog().handleEvent(fragment.getActivity());
            }
        });
        (settingsButton = (Button) root.findViewById(R.id.settings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (!fragment.claimOnce()) {
                    return;
                }
                // Request code 111 is the one onActivityResult checks.
                fragment.startActivityForResult(new Intent(fragment.getActivity(), LoginActivity.class), 111);
            }
        });
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        connectivityManager = (ConnectivityManager) getContext().getSystemService("connectivity");
        // appCore is used here both as Events and as VpnClient; each use throws if it has not been
        // set.
        Events controller = AppContext.appCore;
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        controller.setListener(this);
        VpnClient client = AppContext.appCore;
        if (client == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        client.addStateCallback(this);
        Events controller2 = AppContext.appCore;
        if (controller2 == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        controller2.registerExclusion(vpnListener);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Read directly so the receiver's change check starts from the current state.
        connected = networkInfo != null && networkInfo.isConnected();
        getContext().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        if (connected) {
            scheduleRetry();
        }
        updateUi();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling message 111 first keeps the timeout from calling updateUi after the view is
        // gone.
        handler.removeMessages(111);
        Events controller = AppContext.appCore;
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        controller.unregisterListener(this);
        VpnClient client = AppContext.appCore;
        if (client == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        client.removeStateCallback(this);
        Events controller2 = AppContext.appCore;
        if (controller2 == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        controller2.unregisterExclusion(vpnListener);
        // Each registration made in onCreateView is removed here, so a recreated view does not
        // leave a second one behind.
        getContext().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A ClassCastException leaves callbacks null instead of failing the attach.
            callbacks = (ActionCallback) context;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 111) {
            ignoreProvisioning = true;
            updateUi();
            // Returning true marks 111 as handled; any other code is reported as unhandled.
            return true;
        }
        return false;
    }

    private void scheduleRetry() {
        // Skipped while provisioning is ignored or a timeout is already queued, so repeated calls
        // never stack messages.
        if (!ignoreProvisioning && !handler.hasMessages(111)) {
            handler.sendEmptyMessageDelayed(111, 15000L);
        }
    }

    public static void resetPrompt() {
        promptShown = false;
    }

    final void updateUi() {
        boolean vpnNotReady;
        VpnClient client = AppContext.appCore;
        if (client == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        Host.State subscription = client.getState();
        Events controller = AppContext.appCore;
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        Events.SessionStats stats = controller.getSessionStats();
        boolean sessionExpired = stats.isExpired();
        if (sessionExpired) {
            SubscriptionGate.isFlagSet();
        }
        // Needs an expired session and pending items for the current state; the settings button
        // and the automatic login prompt depend on it.
        boolean subscriptionValid = sessionExpired && SubscriptionGate.hasPendingItems(subscription);
        // True only while online with an exclusion request still waiting.
        if (connected && pendingRequest != null) {
            vpnNotReady = true;
        } else {
            vpnNotReady = false;
        }
        // Example: online with a request pending and a valid session gives vpnNotReady true and
        // showError false, so status text and help show; with no request and ignoreProvisioning
        // set, showError is true and only the retry button shows.
        boolean showError = sessionExpired || (ignoreProvisioning && !vpnNotReady);
        // 0 and 4 are View.VISIBLE and View.INVISIBLE; invisible keeps the button's space in the
        // layout.
        int settingsVisibility = subscriptionValid ? 0 : 4;
        retryButton.setVisibility(showError ? View.VISIBLE : View.INVISIBLE);
        connectButton.setVisibility(View.GONE);
        settingsButton.setVisibility(settingsVisibility);
        statusText.setVisibility(showError ? View.GONE : View.VISIBLE);
        statusContainer.setVisibility(showError || vpnNotReady ? View.GONE : View.VISIBLE);
        helpButton.setVisibility(showError || !vpnNotReady ? View.GONE : View.VISIBLE);
        // The provisioning text takes precedence over the connected and offline texts whenever a
        // request is waiting while online.
        int statusRes = vpnNotReady ? R.string.vpn_state_disconnected_provisioning : connected ? 2131821821 : R.string.connect_state_offline;
        statusText.setText(statusRes);
        // Opens login once, only when subscriptionValid holds and a saved operator exists; the
        // result returns to onActivityResult with request code 111.
        if (subscriptionValid && !promptShown && !TextUtils.isEmpty(LoginActivity.loadSavedOperator())) {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 111);
            promptShown = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so only a successful result for request 111 reaches onAction.
        if (requestCode == 111 && resultCode == -1 && callbacks != null) {
            callbacks.onAction();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateUi();
    }

    @Override
    public final void onSessionUpdate(Events.SessionStats stats) {
        // An expired session drops any pending request and cancels the timeout before redrawing.
        if (stats.isExpired()) {
            pendingRequest = null;
            handler.removeMessages(111);
        }
        updateUi();
    }
}
