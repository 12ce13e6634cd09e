/*
 * Static logging facade that forwards every call to a replaceable LogSink, which starts as a sink
 * that discards everything. logDebug and logError pass priorities 3 and 6, the values of
 * android.util.Log.DEBUG and ERROR.
 */
package app.vpn;

public final class Logger3 {
    private static LogSink delegate = new NoOpLogSink();

    public interface LogSink {
        void log(int priority, String tag, String message);

        void logException(String tag, String message, Throwable throwable);
    }

    public static void setDelegate(LogSink logSink) {
        delegate = logSink;
    }

    public static void logDebug(String tag, String message) {
        delegate.log(3, tag, message);
    }

    public static void logError(String tag, String message) {
        delegate.log(6, tag, message);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        delegate.logException(tag, message, throwable);
    }

    /**
     * Default sink whose methods do nothing, so anything logged before setDelegate is dropped.
     */
    static final class NoOpLogSink implements LogSink {
        private NoOpLogSink() {
        }

        NoOpLogSink(byte b) {
            this();
        }

        @Override
        public final void logException(String tag, String message, Throwable throwable) {
        }

        @Override
        public final void log(int priority, String tag, String message) {
        }
    }
}
