/*
 * Fragment that, once configured by newInstance(), fires a parcelable exclusion listener's
 * notifyChanged() when its preferences are populated and closes itself when the shared session
 * reports expiry. It registers with AppContext.appCore as a session listener in onStart() and
 * unregisters in onStop(), so session updates reach it only while it is started.
 */
package app.vpn;

import android.os.Bundle;

public class CallbackFragment extends SettingsPreferenceFragment implements Events.SessionListener {
    /**
     * Build this fragment from configuration.
     *
     * @param fragmentTag tag of this fragment
     * @param message     text shown on screen
     * @param callback    callback invoked from populatePreferences()
     * @return configured CallbackFragment
     */
    public static CallbackFragment newInstance(String fragmentTag, String message, Events.SplitTunnelController.ExclusionListener callback) {
        CallbackFragment fragment = new CallbackFragment();
        fragment.setFragmentTag(fragmentTag);
        fragment.setMessageText(message);

        Bundle args = new Bundle();
        // The listener is stored as a Parcelable in the arguments Bundle under the key "callback",
        // the same key populatePreferences() reads back.
        args.putParcelable("callback", callback);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected final void populatePreferences() {
        Bundle args = getArguments();
        // Without arguments, no listener is notified.
        if (args != null) {
            Events.SplitTunnelController.ExclusionListener callback = args.getParcelable("callback");
            callback.notifyChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Events controller = AppContext.appCore;
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        controller.setListener(this);
        Events current = AppContext.appCore;
        if (current == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Checked right after registering, so a session that expired while the fragment was
        // stopped closes it at once instead of waiting for the next update.
        if (current.getSessionStats().isExpired()) {
            dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Events controller = AppContext.appCore;
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        controller.unregisterListener(this);
    }

    // region Events.SessionListener
    @Override
    public final void onSessionUpdate(final Events.SessionStats stats) {
        // Updates that are not expired are ignored, and only expiry closes the fragment.
        if (stats.isExpired()) {
            dismiss();
        }
    }
    // endregion
}
