/*
 * Binder interface with a receiving stub and a sending proxy that must agree on the descriptor
 * string, transaction codes 1 to 4 and argument layout. The proxy writes the descriptor token, the
 * arguments and the code. The stub checks the token, reads the arguments in the same order and
 * calls the matching method. Listener add and remove travel one-way with no reply, while both
 * notification calls wait for a reply that carries any remote exception.
 */
package app.vpn;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Watchdog extends IInterface {
    void addListener(WatchdogCallback watchdogCallback) throws RemoteException;

    void removeListener(WatchdogCallback watchdogCallback) throws RemoteException;

    void showNotification(Notification notification) throws RemoteException;

    void showNotificationWithId(int i, Notification notification) throws RemoteException;

    public static abstract class WatchdogStub extends Binder implements Watchdog {
        public WatchdogStub() {
            attachInterface(this, "com.telteno.vpn.core.IWatchdog");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            Notification notification;
            // 16777215 is IBinder.LAST_CALL_TRANSACTION. Only codes in the user range check the
            // interface token, so system codes such as the descriptor query below are not
            // rejected.
            if (i > 0 && i <= 16777215) {
                parcel.enforceInterface("com.telteno.vpn.core.IWatchdog");
            }
            // Codes 1 and 2 write nothing to the reply because the proxy sends them one-way
            // without a reply parcel.
            switch (i) {
                case 1:
                    removeListener(WatchdogCallback.Stub.asInterface(parcel.readStrongBinder()));
                    return true;
                case 2:
                    addListener(WatchdogCallback.Stub.asInterface(parcel.readStrongBinder()));
                    return true;
                case 3:
                    int readInt = parcel.readInt();
                    // A nonzero int means a Notification follows in the parcel; zero means the
                    // argument is null. The id is read first to match the order the proxy writes.
                    if (parcel.readInt() != 0) {
                        notification = Notification.CREATOR.createFromParcel(parcel);
                    } else {
                        notification = null;
                    }
                    showNotificationWithId(readInt, notification);
                    parcel2.writeNoException();
                    return true;
                case 4:
                    showNotification(parcel.readInt() != 0 ? Notification.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: answers with the descriptor so callers can check
                // which interface this binder implements.
                case 1598968902:
                    parcel2.writeString("com.telteno.vpn.core.IWatchdog");
                    return true;
                // Unknown codes go to Binder's default handling, which returns false for them.
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        static final class WatchdogProxy implements Watchdog {
            private IBinder remote;

            WatchdogProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void removeListener(WatchdogCallback watchdogCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.telteno.vpn.core.IWatchdog");
                    obtain.writeStrongInterface(watchdogCallback);
                    // Flag 1 is IBinder.FLAG_ONEWAY: the call returns without waiting for the stub
                    // and cannot deliver a remote exception.
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public final void addListener(WatchdogCallback watchdogCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.telteno.vpn.core.IWatchdog");
                    obtain.writeStrongInterface(watchdogCallback);
                    this.remote.transact(2, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }

            public final void showNotificationWithId(int i, Notification notification) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.telteno.vpn.core.IWatchdog");
                    obtain.writeInt(i);
                    // The 1 or 0 presence marker lets the stub tell a null notification from a
                    // written one.
                    if (notification != null) {
                        obtain.writeInt(1);
                        notification.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Flag 0 makes the call block until the stub replies; readException rethrows
                    // any exception the stub recorded in its reply status.
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // Recycling in finally returns both pooled parcels even when transact or
                    // readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public final void showNotification(Notification notification) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.telteno.vpn.core.IWatchdog");
                    if (notification != null) {
                        obtain.writeInt(1);
                        notification.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
