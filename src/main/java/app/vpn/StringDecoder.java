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
}
