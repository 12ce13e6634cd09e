/*
 * Shows a one-time congratulations screen and records that it has been shown. onCreate inflates
 * the layout, wires the OK button to close the activity and stores the flag in the shared
 * settings. isCongratsShown reads the same flag and returns false until onCreate has run once.
 */
package app.vpn;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

public class CongratsActivity extends OrientationLockActivity {

    private static int counterA = 1;
    private static int counterB;

    private static long keyLong;

    static {
        initConstants();
        ExpandableListView.getPackedPositionType(0L);
        counterB = (counterA + 119) % 128;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_congrats);
        final CongratsActivity congratsActivity = this;
        // The listener holds the activity captured just above, so pressing OK finishes this screen
        // and nothing else.
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                congratsActivity.finish();
            }
        });
        // The flag is written as soon as the screen is created, not when OK is pressed, so leaving
        // by Back still counts as shown.
        AppController.getSettingsEditor().putBoolean("CONGRATS_IS_SHOWN", true).apply();
        int i = counterB + 45;
        counterA = i % 128;
        if ((i % 2 == 0 ? '.' : 'O') != 'O') {
            try {
                Object obj = null;
                obj.hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    public static boolean isCongratsShown() {
        counterA = (counterB + 13) % 128;
        // Falls back to false when the key has never been written.
        boolean z = AppController.getSettings().getBoolean("CONGRATS_IS_SHOWN", false);
        counterB = (counterA + 107) % 128;
        return z;
    }

    static void initConstants() {
        keyLong = -1706948212553090365L;
    }
}
