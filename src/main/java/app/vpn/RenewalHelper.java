/*
 * A static helper that can be called from any context.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the screen where the subscription is renewed: the subscription screen of the app.
 */
final class RenewalHelper
{
    private RenewalHelper() {
    }

    static void openRenewal(final Context context) {
        final Intent intent = new Intent(context, SubscriptionActivity.class);
        // Starting an activity from a context that is not an activity needs a new task; an
        // activity caller keeps its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
