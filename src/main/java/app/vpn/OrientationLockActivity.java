package app.vpn;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Locks to portrait unless has_portrait is true or the activity is in multi-window mode.
 */
public abstract class OrientationLockActivity extends AppCompatActivity {
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean hasPortrait = getResources().getBoolean(R.bool.has_portrait);
        // In multi-window mode the orientation is left to the system.
        if (hasPortrait || isInMultiWindowMode()) {
            // Let the system choose the orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // Some platform versions throw IllegalStateException when a translucent activity asks
            // for a fixed orientation.
            try {
                // Lock to portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (final IllegalStateException ignore) {
                // The orientation can't always be locked; keep the current one
            }
        }
    }
}
