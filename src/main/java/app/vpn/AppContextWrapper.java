/*
 * Wraps any given Context so that every delegated call goes to its application context.
 */
package app.vpn;

import android.content.Context;
import android.content.ContextWrapper;

public final class AppContextWrapper extends ContextWrapper {

    public AppContextWrapper(Context context) {
        super(context.getApplicationContext());
    }

}
