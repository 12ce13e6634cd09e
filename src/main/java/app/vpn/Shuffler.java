package app.vpn;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator behind ProfileId.CREATOR. Loading this class also loads the native library.
 */
public class Shuffler implements Parcelable.Creator {
    static {
        System.loadLibrary("e95edd");
    }

    public static native void t(Object first, Object second);

    @Override
    public Object createFromParcel(Parcel parcel) {
        return new Events.ProfileId(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new Events.ProfileId[size];
    }
}
