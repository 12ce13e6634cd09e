/*
 * One static check, made through the system's UI mode service.
 */
package app.vpn;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Questions about the device's UI mode.
 */
final class UiMode {
    private UiMode() {
    }

    /**
     * A television is driven by its remote's back key, so screens there show no close button.
     */
    static boolean shouldHideClose(Context context) {
        // When the service is not available the device counts as not a television, so the close
        // button stays.
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
