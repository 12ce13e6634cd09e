/*
 * Callback interface through which a caller is handed an Android Context.
 */
package app.vpn;

import android.content.Context;

public interface ContextCallback {
  void onContext(Context ctx);
}
