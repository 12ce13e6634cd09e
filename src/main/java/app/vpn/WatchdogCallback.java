/*
 * Binder interface with one call, notifyWatchdog, for delivering a notification across processes.
 * Stub is the receiving side and turns transaction code 1 into notifyWatchdog. asInterface hands
 * callers either the local object or a Proxy that sends code 1 as a one-way transaction.
 */
package app.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WatchdogCallback extends IInterface {
    void notifyWatchdog() throws RemoteException;

    abstract class Stub extends Binder implements WatchdogCallback {
        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface can return it to
            // callers in the same process.
            attachInterface(this, "com.telteno.vpn.core.IWatchdogCallback");
        }

        public static WatchdogCallback asInterface(IBinder binder) {
            // A null binder gives null. A local implementation is returned directly, skipping
            // parceling, and any other binder is wrapped in a Proxy.
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.telteno.vpn.core.IWatchdogCallback");
            if (!(iin == null || (!(iin instanceof WatchdogCallback)))) {
                return (WatchdogCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 are the user call range, and such calls must begin with the
            // interface token that the Proxy writes.
            if (code > 0 && code <= 16777215) {
                data.enforceInterface("com.telteno.vpn.core.IWatchdogCallback");
            }
            // 1598968902 is IBinder.INTERFACE_TRANSACTION; the reply carries the descriptor so
            // callers can check which interface this is.
            if (code != 1598968902) {
                if (code != 1) {
                    return super.onTransact(code, data, reply, flags);
                }
                notifyWatchdog();
                return true;
            }
            reply.writeString("com.telteno.vpn.core.IWatchdogCallback");
            return true;
        }

        static final class Proxy implements WatchdogCallback {
            private IBinder remote;

            Proxy(IBinder remote2) {
                this.remote = remote2;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void notifyWatchdog() {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.telteno.vpn.core.IWatchdogCallback");
                        // Flag 1 is FLAG_ONEWAY, so no reply parcel is passed and the call returns
                        // without waiting for the remote notifyWatchdog.
                        this.remote.transact(1, _data, null, 1);
                    } finally {
                        // Recycled in finally so the pooled parcel is returned even if transact
                        // throws.
                        _data.recycle();
                    }
                } catch (Throwable th) {
                    // RemoteException is rethrown unchecked because this override declares no
                    // checked exceptions.
                    throw sneakyThrow(th);
                }
            }

            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
                throw (T) t;
            }
        }
    }
}
