/*
 * Serves the app's diagnostic log through a content provider and keeps that log on disk as a
 * size-capped pair of files. Writers get a SinkHandle from sinkFor, which looks up a LogFile in
 * the static sinks table that onCreate fills. LogFile.append writes through a CountingStream and
 * moves the file to its rotated name once about 512000 bytes are counted. openFile copies the
 * requested content into a temporary cache file and returns a read-only descriptor to it, while
 * query and getStreamTypes report its name, size and text type. Each LogFile's lock guards its
 * file and stream, so a reader copying the log and a writer appending never interleave.
 */
package app.vpn;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * This provides access to the log file.
 */
public class LogFileProvider extends ContentProvider {
    /**
     * These names are also the URI paths that onCreate registers and uriFor builds; LOG_FILE_NAME
     * is also the on-disk name of the main log.
     */
    private static final String LOG_FILE_NAME = "pvpn-log.txt";
    private static final String OLD_LOG_FILE_NAME = "Log.txt";
    private static final String TM_FILE_NAME = "TrackerMapper.txt";
    private UriMatcher uriMatcher;
    /**
     * The cache file served for match code 4 and sized in query; writeCacheFile fills it, and
     * onCreate deletes any copy left from an earlier run.
     */
    private File logFile;

    /**
     * One log file plus its rotated companion. lock guards file and stream, stream stays null
     * until the first append opens it, and entry supplies header text that openFile writes for
     * match code 1.
     */
    public static final class LogFile {
        final Object lock = new Object();
        File file;
        CountingStream stream = null;
        Describer entry;

        LogFile(String filename) {
            this.file = new File(filename);
        }

        /**
         * File.length gives 0 for an absent file, so before any rotation this is just the current
         * file's length.
         */
        final long size() {
            synchronized(lock) {
                return file != null ? file.length() + rotatedFile(file).length() : 0;
            }
        }

        /**
         * Inserts -1 before the last dot of the absolute path, or appends .1 when there is no dot
         * past index 0. For example, /d/pvpn-log.txt becomes /d/pvpn-log-1.txt and /d/log becomes
         * /d/log.1.
         */
        static File rotatedFile(File file) {
            String name = file.getAbsolutePath();
            int loc = name.lastIndexOf('.');
            return new File(loc > 0 ? name.substring(0, loc) + "-1" + name.substring(loc) :
                    name + ".1");
        }

        /**
         * Opens the stream lazily in append mode. Entries at Log.WARN or above, and the empty
         * string that clear sends, force a flush; lower levels may stay in the buffer. Any
         * IOException drops the entry without a report.
         */
        final void append(int level, String data) {
            synchronized (lock) {
                if (file != null) {
                    try {
                        if (stream == null)
                            stream = new CountingStream(file);
                        // Rotate the file once it reaches 512000 bytes
                        if (stream.bytesWritten >= 512000) {
                            // Flushing and closing before the copy or rename puts buffered bytes
                            // on disk first and leaves no handle open on the moved file.
                            stream.flush();
                            stream.close();
                            // If the log has grown 256000 bytes or more past the limit,
                            // only its final 512000 bytes go to the rotated file.
                            // Otherwise the whole file becomes the rotated file.
                            File rotated = rotatedFile(file);
                            // Any earlier rotated file is discarded, so at most one older
                            // generation is kept.
                            rotated.delete();
                            String oldLogFile = file.getAbsolutePath();
                            // bytesWritten starts at the file's length and grows with each write.
                            // A file opened at 800000 bytes gives 288000 here and takes the copy
                            // path, while 600000 gives 88000 and is renamed whole.
                            if (stream.bytesWritten - 512000 >= 256000) {
                                // Keep only the final 512000 bytes of the log so far
                                FileInputStream in = new FileInputStream(file);
                                try (FileOutputStream out = new FileOutputStream(rotated)) {
                                    if (file.length() > 512000) {
                                        // Moving the channel position also moves the stream's read
                                        // position, so copyStream starts 512000 bytes before the
                                        // end.
                                        in.getChannel().position(file.length() - 512000);
                                    }
                                    copyStream(in, out);
                                } finally {
                                    in.close();
                                }
                                file.delete();
                            } else {
                                file.renameTo(rotated);
                            }
                            // The old path now names no file, so the new CountingStream starts
                            // counting from a length of 0.
                            file = new File(oldLogFile);
                            stream = new CountingStream(file);
                        }
                        // getBytes uses the platform default charset, and the count tracks these
                        // encoded bytes, not characters.
                        stream.write(data.getBytes());
                        if (level >= Log.WARN || data.length() == 0)
                            stream.flush();
                    } catch (IOException ioEx) {
                    }
                }
            }
        }

        public interface Describer {
            String describe();
        }
    }

    /**
     * The count starts from the file's existing length, so it tracks the whole file size,
     * including bytes that are still buffered.
     */
    static final class CountingStream extends BufferedOutputStream {
        long bytesWritten;

        CountingStream(File file) throws FileNotFoundException {
            super(new FileOutputStream(file, true));
            bytesWritten = file.length();
        }

        @Override
        public final void write(byte[] buffer, int offset, int count) throws IOException {
            // Counting under the stream's monitor keeps the count in step with the bytes handed to
            // the buffer when several threads write.
            synchronized (this) {
                super.write(buffer, offset, count);
                bytesWritten += count;
            }
        }

        @Override
        public final void write(byte[] buffer) throws IOException {
            write(buffer, 0, buffer.length);
        }

        @Override
        public final void write(int oneByte) throws IOException {
            synchronized (this) {
                super.write(oneByte);
                bytesWritten += 1;
            }
        }
    }

    /**
     * Logger writes through this interface: log appends a formatted entry, clear forces a flush,
     * and setEntry installs the header describer.
     */
    public interface LogSink {
        void log(int level, String string);

        void clear();

        void setEntry(LogFile.Describer entry);
    }

    /**
     * Maps a sink id to its LogFile; onCreate registers the main log under Log.VERBOSE, and
     * SinkHandle resolves its id against this table.
     */
    private static final SparseArray<LogFile> sinks = new SparseArray<>();

    /**
     * Until the table holds an entry for id, each call repeats the lookup and its message or
     * describer is dropped; once found, the LogFile is cached in sink.
     */
    static final class SinkHandle implements LogSink {
        SinkHandle(int id) {
            this.id = id;
        }

        private int id;
        private LogFile sink;

        @Override
        public final void log(int level, String message) {
            // The handle's monitor serializes the lazy lookup, while the LogFile's own lock covers
            // the write.
            synchronized(this) {
                if (sink == null) {
                    sink = sinks.get(id);
                }
                if (sink != null) {
                    sink.append(level, message);
                }
            }
        }

        @Override
        public final void clear() {
            // An empty write makes the sink flush its stream.
            log(Log.VERBOSE, "");
        }

        @Override
        public final void setEntry(LogFile.Describer entry) {
            if (sink == null) {
                sink = sinks.get(id);
            }
            if (sink != null) {
                sink.entry = entry;
            }
        }
    }

    /**
     * Each call makes a new handle, and handles with the same id write to the same LogFile.
     */
    public static LogSink sinkFor(int id) {
        return new SinkHandle(id);
    }

    public LogFileProvider() {
    }

    // Override superclass methods

    @Override
    public boolean onCreate() {
        // Registers the main log under Log.VERBOSE, then maps the paths under this package's
        // .FileProvider authority to codes 1, 2 and 4, the same codes that uriFor and openFile
        // use.
        Context context = getContext();
        Objects.requireNonNull(context);
        String root = StorageDirs.getDirectory(context).getAbsolutePath();
        sinks.append(Log.VERBOSE, new LogFile(root + "/" + LOG_FILE_NAME));

        context = getContext();
        String authority = context.getPackageName() + ".FileProvider";
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, OLD_LOG_FILE_NAME, 1);
        uriMatcher.addURI(authority, LOG_FILE_NAME, 2);
        uriMatcher.addURI(authority, TM_FILE_NAME, 4);

        logFile = new File(getContext().getCacheDir(), TM_FILE_NAME);
        // Each process start begins without this file, so code 4 serves only what writeCacheFile
        // has written since then.
        logFile.delete();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, update and delete change nothing and return no URI
        // and zero rows.
        return null;
    }

    @Override
    public int update(
            Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Opens a file in the provider.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Builds the response in a fresh temp file in the cache dir; the mode argument is not
        // consulted.
        Context context = getContext();
        Objects.requireNonNull(context);

        File file;
        try {
            file = File.createTempFile("send", null, context.getCacheDir());
        } catch (IOException ioEx) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // A URI that matches none of the codes leaves the temp file empty, and an empty
            // descriptor is still returned.
            switch (uriMatcher.match(uri)) {
                // Code 1 writes a report header and then, with no break, falls through into case
                // 2, so the log follows the header in the same output.
                case 1:
                    OutputStreamWriter w = new OutputStreamWriter(out);
                    BufferedWriter bw = new BufferedWriter(w);
                    try {
                        try {
                            // If the package lookup fails, the version line is left out and the
                            // rest of the header is still written.
                            PackageInfo pi = context.getPackageManager().getPackageInfo(
                                    context.getPackageName(), 0);
                            bw.write(String.format(Locale.US, "%s v%s (%d)\n",
                                    context.getPackageManager().getApplicationLabel(pi.applicationInfo),
                                    pi.versionName, pi.versionCode));
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        GregorianCalendar calendar = new GregorianCalendar();
                        SimpleDateFormat printFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        long firstUseTime = AppLifecycleTracker.getFirstUseTime();
                        // A first-use time of 0 or less leaves out the Installed line.
                        if (firstUseTime > 0) {
                            calendar.setTimeInMillis(firstUseTime);
                            bw.write(String.format(
                                    Locale.US, "Installed: %s\n", printFormat.format(calendar.getTime())));
                        }
                        // The text comes from the describer that Logger installs through setEntry;
                        // with none set, nothing is written.
                        LogFile.Describer describer = sinks.get(Log.VERBOSE).entry;
                        bw.write(describer != null ? describer.describe() : "");
                        bw.write("-----------------------\n");

                        bw.write(String.format(Locale.US, "Manufacturer: %s\n", Build.MANUFACTURER));
                        bw.write(String.format(Locale.US, "Model: %s\n", Build.MODEL));
                        bw.write(String.format(Locale.US, "Brand: %s\n", Build.BRAND));
                        bw.write(String.format(Locale.US, "Android version: %s %s %s\n",
                                Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.VERSION.CODENAME));
                        bw.write(String.format(Locale.US, "Fingerprint: %s\n", Build.FINGERPRINT));
                        bw.write(String.format(Locale.US, "Hardware: %s\n", Build.HARDWARE));
                        bw.write(String.format(Locale.US, "ABIs: %s\n", Arrays.toString(Build.SUPPORTED_ABIS)));
                        bw.write(String.format(Locale.US, "VM version: %s\n", System.getProperty("java.vm.version")));
                        bw.write("-----------------------\n\n");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Only processes that were in the foreground or ran a foreground service.
                            ActivityManager am =
                                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                            // A null package, pid 0 and maxNum 0 request every recorded exit of
                            // the calling package.
                            List<ApplicationExitInfo> exitInfoList =
                                    am.getHistoricalProcessExitReasons(/*packageName*/null,
                                            /*pid*/0, /*maxNum*/0);
                            for (ApplicationExitInfo e : exitInfoList) {
                                if (e.getImportance() > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) continue;
                                calendar.setTimeInMillis(e.getTimestamp());
                                // The three spaces keep the columns aligned for processes that do
                                // not get the (w) marker.
                                Object[] args = {printFormat.format(calendar.getTime()),
                                        e.getPid(),
                                        TextUtils.equals(e.getProcessName(), "com.example.vpn.wd") ?
                                                "(w)" : "   ",
                                        e.getImportance(),
                                        e.getStatus(),
                                        e.getReason(),
                                        e.getDescription()};
                                bw.write(String.format(Locale.US,
                                        "%s  pid:%5d%s plevel:%3d  status:%2d  reason:%2d  %s\n", args));
                            }
                            bw.write("-----------------------\n\n");
                        }

                        // This flush is required because case 2 writes straight to out; header
                        // text still buffered in bw would otherwise land after the log or be lost.
                        // bw is not closed, because closing it would also close out.
                        bw.flush();
                    } catch (IOException ioEx) {
                    }

                case 2:
                    // Get a copy of the log file
                    LogFile log = sinks.get(Log.VERBOSE);
                    // Holding the log's lock blocks append, so no write or rotation runs while the
                    // two files are copied; the flush first moves buffered entries into the file.
                    synchronized (log.lock) {
                        try {
                            if (log.stream != null)
                                log.stream.flush();
                        } catch (IOException ioEx) {
                        }

                        // The rotated file goes first because it holds the older entries; a file
                        // that does not exist is skipped.
                        File logRotated = LogFile.rotatedFile(log.file);
                        try {
                            copyStream(new FileInputStream(logRotated), out);
                        } catch (FileNotFoundException fnfEx) {
                        }
                        try {
                            copyStream(new FileInputStream(log.file), out);
                        } catch (FileNotFoundException fnfEx) {
                        }
                    }
                    break;
                case 4:
                    // If the cache file does not exist, the FileNotFoundException reaches the
                    // outer catch and null is returned.
                    copyStream(new FileInputStream(logFile), out);
                    break;
            }
            // The descriptor is opened before the delete; the open descriptor still reads the
            // unlinked file's data, while its name leaves the cache dir.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return pfd;
        } catch (IOException ioEx) {
        }
        return null;
    }

    /**
     * Copies the contents to an output stream, and closes the input stream.
     */
    private static void copyStream(FileInputStream in, OutputStream out) {
        // Reads in 64 KiB chunks until read returns 0 or -1. An IOException ends the copy early
        // without a report. out stays open for the caller.
        final int size = 64 * 1024;
        byte[] buffer = new byte[size];
        try {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }  catch (IOException ioEx) {}
        finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the MIME type for an URI. Only text/plain is supported.
     */
    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    /**
     * Returns the value for the columns requested in a query.
     */
    @Override
    public Cursor query(
            Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Always returns one row, whatever the selection. Requested columns other than name and
        // size stay null, so a projection of SIZE and "x" gives the size and null.
        int match = uriMatcher.match(uri);

        if (projection==null)
            projection = new String[] {
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            };
        int nameColumn = -1;
        int sizeColumn = -1;
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                nameColumn = i;
            if (OpenableColumns.SIZE.equals(projection[i]))
                sizeColumn = i;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < row.length; i++) {
            if (i == nameColumn)
                row[i] = (match==4) ? TM_FILE_NAME : OLD_LOG_FILE_NAME;
            if (i == sizeColumn)
                row[i] = (match==4) ? logFile.length() : sinks.get(Log.VERBOSE).size();
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * This method supports a simple MIME type filter of the form type/subtype,
     * where either part may be a wildcard.
     */
    @Override
    public String[] getStreamTypes(Uri uri, String mimeFilter) {
        String[] acceptedTypes = "text/plain".split("/");
        String[] filterTypes = mimeFilter.split("/");
        if (filterTypes.length != 2) {
            throw new IllegalArgumentException("Ill-formatted MIME type filter. Must be type/subtype.");
        }
        if (filterTypes[0].isEmpty() || filterTypes[1].isEmpty()) {
            throw new IllegalArgumentException("Ill-formatted MIME type filter. Type or subtype empty.");
        }

        boolean canOpen = false;
        if (acceptedTypes.length == 2) {
            if ("*".equals(filterTypes[0]) || filterTypes[0].equals(acceptedTypes[0])) {
                if ("*".equals(filterTypes[1]) || filterTypes[1].equals(acceptedTypes[1])) {
                    canOpen = true;
                }
            }
        }

        return canOpen ? new String[] {"text/plain"} : super.getStreamTypes(uri, mimeFilter);
    }

    public static Uri uriFor(Context context, int logId) {
        String authority = context.getPackageName() + ".FileProvider";
        switch (logId) {
            case 1:
                return Uri.parse(String.format("content://%s/%s", authority, OLD_LOG_FILE_NAME));
            case 2:
                return Uri.parse(String.format("content://%s/%s", authority, LOG_FILE_NAME));
            case 4:
                return Uri.parse(String.format("content://%s/%s", authority, TM_FILE_NAME));
            default:
                return Uri.parse("content://invalid");
        }
    }

    /**
     * FileWriter here does not append, so each call replaces the whole file that code 4 serves;
     * I/O errors go to the caller.
     */
    public static void writeCacheFile(Context context, String s) throws IOException {
        try (Writer w = new BufferedWriter(new FileWriter(
                new File(context.getCacheDir(), TM_FILE_NAME)))) {
            w.write(s);
        }
    }
}
