/*
 * Parcelable.Creator for Events.ProfileId, which rebuilds each id from its parcelled string and
 * makes typed arrays of ids. It also declares a native method from the library loaded when the
 * class initialises, and small helpers that move a cursor's index forward.
 */
package app.vpn;

import android.os.Parcel;
import android.os.Parcelable;

public class Shuffler implements Parcelable.Creator {
    static {
        // Runs on first use of the class, including the first access to ProfileId.CREATOR; a
        // missing library throws UnsatisfiedLinkError there.
        System.loadLibrary("e95edd");
    }

    public static native void t(Object first, Object second);

    @Override
    public Object createFromParcel(Parcel parcel) {
        return new Events.ProfileId(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        // Returns a ProfileId array rather than Object[], so the Parcel typed-array readers can
        // fill it.
        return new Events.ProfileId[size];
    }

    // Steps of the hidden-string routines: each advances the loop's own index by what one pass reads.
    static void advance(IndexCursor a, IndexCursor b) { a.index++; }

    static void advance(RequestState a, RequestState b) { a.index++; }

    static void step(CharState a, CharState b) { a.index += 2; }

    static void step(DecodeCursor a, DecodeCursor b) { a.position += 2; }

    static void step(IndexCursor a, IndexCursor b) { a.i++; }
}
