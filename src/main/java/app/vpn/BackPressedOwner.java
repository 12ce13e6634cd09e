package app.vpn;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.LifecycleOwner;

public interface BackPressedOwner extends LifecycleOwner {
    /**
     * Get the {@link OnBackPressedDispatcher} to dispatch back pressed events.
     */
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
