/*
 * Single-method callback that hands a result of type O to its receiver.
 */
package app.vpn;

import android.annotation.SuppressLint;

public interface ResultCallback<O> {
    void onResult(@SuppressLint("UnknownNullness") O o);
}
