/*
 * Queues log calls and writes them to LogFileProvider sinks on a background thread. log picks a
 * sink by tag, falling back to the root sink, and queues a LogRecord that carries its time, pid
 * and tid. flush sets up the root sink and starts the worker; until then, calls whose tag has no
 * sink are dropped. The worker formats records in batches and flushes every level sink once the
 * queue has been idle for 5 seconds. logMessage drains the queue on the calling thread and flushes
 * on demand.
 */
package app.vpn;

import android.os.Process;
import android.util.Log;
import android.util.SparseArray;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Logger implements AppLog.LogSink {
    /**
     * An unbounded queue filled by log and drained both by flush's worker thread and by
     * logMessage.
     */
    private final LinkedBlockingQueue<LogRecord> queue = new LinkedBlockingQueue<>();
    private LogFileProvider.LogSink rootSink;
    /**
     * Level sinks keyed by level, which clear walks; tagSinks maps each tag to one of these.
     */
    private final SparseArray<LogFileProvider.LogSink> sinks = new SparseArray<>();
    private final Map<String, LogFileProvider.LogSink> tagSinks = new HashMap<>();

    /**
     * log drops entries below this level; it stays 0 until flush sets Log.DEBUG.
     */
    private int minLevel;

    private static final int processId;

    static {
        processId = android.os.Process.myPid();
    }

    static final class LogRecord {
        private LogFileProvider.LogSink sink;
        private long timestamp;
        private int level;
        private String tag;
        private String message;
        private int pid, tid;

        LogRecord(LogFileProvider.LogSink sink, int level, String tag, String message, int pid, int tid) {
            this.sink = sink;
            // The time is taken when the record is queued, not when it is written.
            this.timestamp = System.currentTimeMillis();
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.pid = pid;
            this.tid = tid;
        }

        /**
         * Month gets 1 added because Calendar counts months from 0. %tz prints the zone offset,
         * such as +0100, and the tag is left-aligned in 25 columns after the status text.
         */
        final void formatTo(GregorianCalendar calendar) {
            calendar.setTimeInMillis(timestamp);
            if (VpnStatusIndicator.instance == null) {
                VpnStatusIndicator.instance = new VpnStatusIndicator();
            }
            String entry = String.format(Locale.US,
                    "%02d-%02d %02d:%02d:%02d.%03d%tz  %5d %5d  %c  %s%-25s %s\n",
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND),
                    calendar.get(Calendar.MILLISECOND),
                    calendar,
                    pid,
                    tid,
                    levelChar(level),
                    VpnStatusIndicator.instance.getStatusText(),
                    tag, message);
            sink.log(level, entry);
        }

        private static char levelChar(int level) {
            try {
                // VERBOSE (2) through ASSERT (7) map onto VDIWEA: WARN is 5, index 3, which gives
                // W. Levels 1 and 8 fall outside the string and give ?.
                return "VDIWEA".charAt(level - Log.VERBOSE);
            } catch (IndexOutOfBoundsException ignored) {
                return '?';
            }
        }
    }

    @Override
    public final void flush() {
        // Enables DEBUG and above, links the root sink to the provider's Log.VERBOSE file with
        // this logger's prefix as its header, and starts the worker. Each call starts another
        // worker thread.
        minLevel = Log.DEBUG;
        final Logger logger = this;
        rootSink = LogFileProvider.sinkFor(Log.VERBOSE);
        rootSink.setEntry(new LogFileProvider.LogFile.Describer() {
            @Override
            public final String describe() {
                return logger.getPrefix();
            }
        });
        synchronized (sinks) {
            sinks.append(Log.VERBOSE, rootSink);
        }
        new Thread(new Runnable() {
            @Override
            public final void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                GregorianCalendar calendar = new GregorianCalendar(Locale.US);
                for (;;) {
                    // Wait without limit for the first record, then take more
                    // until none arrives for 5 seconds, then flush all sinks.
                    boolean wait = true;
                    for (;;) {
                        LogRecord next = null;
                        try {
                            if (wait) {
                                next = queue.take();
                            } else {
                                next = queue.poll(5, TimeUnit.SECONDS);
                                if (next == null)
                                    break;
                            }
                        } catch (InterruptedException ignored) {
                            // An interrupt is ignored and the wait resumes with wait unchanged.
                            continue;
                        }
                        wait = false;
                        next.formatTo(calendar);
                    }
                    // Flushing every level sink after each batch moves buffered lower-level
                    // entries to disk.
                    synchronized (sinks) {
                        for (int i = 0; i < sinks.size(); i++) {
                            sinks.valueAt(i).clear();
                        }
                    }
                }
            }
        }, "Log").start();
        // A separator entry marks each start in the log.
        log(Log.INFO, "------------", "------------");
    }

    /**
     * Supplies the report header text; it is empty here.
     */
    public String getPrefix() {
        return "";
    }

    @Override
    public final void logMessage(String tag) {
        // Does nothing until flush sets the root sink. A null tag flushes every level sink; any
        // other tag flushes only its own sink, or the root sink if the tag has none.
        if (rootSink == null)
            return;
        GregorianCalendar calendar = new GregorianCalendar(Locale.US);
        for (;;) {
            LogRecord next = queue.poll();
            // Write out whatever records are queued on the calling thread.
            if (next == null)
                break;
            next.formatTo(calendar);
        }

        if (tag == null) {
            synchronized (sinks) {
                for (int i = 0; i < sinks.size(); i++) {
                    sinks.valueAt(i).clear();
                }
            }
        } else {
            LogFileProvider.LogSink sink;
            synchronized (tagSinks) {
                sink = tagSinks.get(tag);
            }
            if (sink == null)
                sink = rootSink;
            sink.clear();
        }
    }

    @Override
    public final void log(int level, String tag, String message) {
        if (level >= minLevel) {
            LogFileProvider.LogSink sink;
            synchronized (tagSinks) {
                sink = tagSinks.get(tag);
            }
            if (sink == null)
                sink = rootSink;
            if (sink == null)
                return;
            queue.add(new LogRecord(sink, level, tag, message, processId, Process.myTid()));
            // ERROR and above are also written to the system log right away.
            if (level >= Log.ERROR) {
                Log.println(level, tag, message);
            }
        }
    }

    @Override
    public final void setTagLevel(String tag, int minLevel) {
        LogFileProvider.LogSink sink;
        // Tags with the same level share one handle, whose id is that level in the provider's
        // table; if no LogFile is registered under that id, the tag's entries are dropped. The
        // parameter shadows the field, so the filter in log is unchanged.
        synchronized (sinks) {
            sink = sinks.get(minLevel);
            if (sink == null) {
                sink = LogFileProvider.sinkFor(minLevel);
                sinks.append(minLevel, sink);
            }
        }
        synchronized (tagSinks) {
            tagSinks.put(tag, sink);
        }
    }
}
