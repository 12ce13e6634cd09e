/*
 * Forwards clicks to SubscriptionActivity.reloadAccount for its owner. Initializing the class
 * loads a native library that provides the static method c.
 */
package app.vpn;

import android.view.View;

public final class NativeClickListener implements View.OnClickListener
{
    private SubscriptionActivity owner;

    public NativeClickListener(final SubscriptionActivity owner) {
        this.owner = owner;
    }

    static {
        System.loadLibrary("e95edd");
    }

    public static native void c(final Object p0, final Object p1);

    @Override
    public final void onClick(final View view) {
        SubscriptionActivity.reloadAccount(owner);
    }
}
