package app.vpn;

public final class StringDecoder implements Runnable {

    static {
        // The native library is loaded before n can be called.
        System.loadLibrary("e95edd");
    }

    public static native Object n(Object obj, int id, int flags, Object arg);

    @Override
    public final void run() {
        Base.resetTunnelState();
    }

    // Seed helpers of the hidden-string routines in their smallest form: they decode nothing.
    static Object seed(DecodeState a, int b, int c, StringBuilder d) { return null; }

    static Object appendFirst(DecodeState a, int b, int c, StringBuilder d) { return null; }
}
