package app.vpn;

import androidx.activity.OnBackPressedDispatcher;

public interface BackPressedOwner extends ComponentOwner {
    /**
     * Get the {@link OnBackPressedDispatcher} to dispatch back pressed events.
     */
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
