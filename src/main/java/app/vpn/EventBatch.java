package app.vpn;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventBatch.java
 *
 * A batch of events. Can be serialized and deserialized later.
 */
public final class EventBatch implements Serializable {
    /* Maximum number of cumulative bytes in a batch. */
    private static final int MAX_BYTES_PER_BATCH = 15 * 1024;

    /* Stored events. */
    private LinkedList<Event> events;

    /* Number of bytes in this batch. */
    private int byteCount;

    /* Whether this batch is finished. */
    private boolean finished;

    /**
     * byteCount starts at 1 for the closing bracket, and each event adds its UTF-8 length plus 1
     * for the "[" or "," before it. So byteCount always equals the length of the JSON array
     * writeEvents produces. For example, events of 10 and 20 bytes give 1 + 11 + 21 = 33, which is
     * "[" + 10 + "," + 20 + "]".
     */
    public EventBatch(Event initial) {
        events = new LinkedList<>();
        byteCount = 1;
        finished = false;

        if (initial != null) {
            addEvent(initial);
        }
    }

    /**
     * Adds an event to this request. If the event would make this request too
     * big, or if the request is already finished, then we return false.
     */
    public final boolean addEvent(Event e) {
        // This uses the same lock as finish and compress, so an event cannot slip in after a batch
        // has been finished or while it is being compressed.
        synchronized (this) {
            if (finished) {
                return false;
            }

            /* Calculate the size needed to fit in this event */
            int size;
            try {
                size = byteCount + e.toBytes("UTF-8").length + 1;
            } catch (UnsupportedEncodingException error) {
                // This failure is logged and reported as a refused event rather than thrown, so
                // callers only ever see true or false.
                Object[] tag = new Object[1];
                decode(new byte[]{-124, -125, -122, -111, -112, -122, -113, -114, -117, -115, -116, -117, -122,
                        -118, -119, -120, -121, -122, -123, -124, -125, -126, -127}, null, null, 127, tag);
                String logTag = ((String) tag[0]).intern();
                Logger3.logError(logTag, error.toString());
                Logger3.logError(logTag, Log.getStackTraceString(error));
                return false;
            }

            /* If it is too big, return false */
            if (size > MAX_BYTES_PER_BATCH && !events.isEmpty()) {
                return false;
            }

            /* Add the event */
            events.add(e);
            byteCount = size;

            /* Log the new size of the pending request. */
            Object[] tag = new Object[1];
            // All three call sites pass the same bytes and offset, so every log line from this
            // class uses the same tag.
            decode(new byte[]{-124, -125, -122, -111, -112, -122, -113, -114, -117, -115, -116, -117, -122,
                    -118, -119, -120, -121, -122, -123, -124, -125, -126, -127}, null, null, 127, tag);
            Logger3.logDebug(((String) tag[0]).intern(),
                    String.format(Locale.US,
                            "Pending request now has %d events, (%d characters)",
                            events.size(), byteCount
                    ));
            return true;
        }
    }

    /**
     * Writes events delimited by commas and enclosed in brackets to the output.
     */
    private void writeEvents(GZIPOutputStream output)
            throws UnsupportedEncodingException, IOException {
        String delimiter = "[";
        for (Event e : events) {
            // prepare runs on each event before its bytes are written, and only on this path;
            // writeObject writes the bytes without calling it.
            e.addSendTimestamp();
            output.write(delimiter.getBytes("UTF-8"));
            output.write(e.toBytes("UTF-8"));
            delimiter = ",";
        }
        output.write("]".getBytes("UTF-8"));
    }

    /**
     * Finishes this batch request. After this, no more events can be added.
     */
    public final void finish() {
        synchronized (this) {
            finished = true;
        }
    }

    /**
     * Gzips this batch into a byte array.
     */
    public final byte[] compress() {
        Object[] tag = new Object[1];
        decode(new byte[]{-124, -125, -122, -111, -112, -122, -113, -114, -117, -115, -116, -117, -122,
                -118, -119, -120, -121, -122, -123, -124, -125, -126, -127}, null, null, 127, tag);
        String logTag = ((String) tag[0]).intern();

        /* Hold the lock so that no events are added while compressing */
        synchronized (this) {
            /* Do not compress if we don't have any events. */
            if (events.size() == 0) {
                // An empty batch yields null and stays unfinished, so it can still receive events.
                return null;
            }

            // Compressing also finishes the batch, which blocks further events and lets
            // writeObject accept it.
            finished = true;

            /* Gzip the events */
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            byte[] gzipped = null;
            GZIPOutputStream gzip = null;
            try {
                gzip = new GZIPOutputStream(byteOutput);
                writeEvents(gzip);
                gzip.finish();
                // The bytes are copied only after gzip.finish has flushed the trailer. Any
                // IOException leaves gzipped null, so callers must handle null both here and for
                // an empty batch.
                gzipped = byteOutput.toByteArray();
            } catch (IOException e) {
                Logger3.logError(logTag, e.toString());
                Logger3.logError(logTag, Log.getStackTraceString(e));
            } finally {
                if (gzip != null) {
                    try {
                        gzip.close();
                    } catch (IOException e) {
                        Logger3.logError(logTag, e.toString());
                        Logger3.logError(logTag, Log.getStackTraceString(e));
                    }
                }
            }

            return gzipped;
        }
    }

    /**
     * Returns the events.
     */
    public final LinkedList<Event> getEvents() {
        // This returns the live list, not a copy, and does not take the lock. Changes made through
        // it do not update byteCount.
        return events;
    }

    /**
     * Returns the number of events in this request.
     */
    public final int getEventCount() {
        return events.size();
    }

    /**
     * Returns the byte count.
     */
    public final int getByteCount() {
        return byteCount;
    }

    /**
     * Zipped events in, inflate and then deserialize them!
     */
    private void restoreEvents(byte[] compressed) throws IOException {
        /* Extract the text */
        ByteArrayInputStream textInput = new ByteArrayInputStream(compressed);
        GZIPInputStream gzip = new GZIPInputStream(textInput);
        byte[] content = new byte[MAX_BYTES_PER_BATCH];
        // The stored content is read in chunks of at most MAX_BYTES_PER_BATCH bytes until the end of the stream.
        ByteArrayOutputStream contentOutput = new ByteArrayOutputStream();
        int contentLength;
        while ((contentLength = gzip.read(content, 0, MAX_BYTES_PER_BATCH)) != -1) {
            contentOutput.write(content, 0, contentLength);
        }
        gzip.close();
        content = contentOutput.toByteArray();

        /* Parse the events as a JSON */
        String contentString = new String(content, "UTF-8");
        try {
            JSONArray rawEvents = new JSONArray(contentString);
            for (int i = 0; i < rawEvents.length(); i++) {
                events.add(new Event(rawEvents.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IOException("Failed to parse JSON events from old content.");
        }
    }

    /**
     * Writes this batch to a stream.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // finished itself is not written. A restored batch therefore comes back unfinished and
        // must be finished again before it can be written.
        if (finished) {
            /* Write the version */
            stream.writeLong(2);

            /* Write the metadata. */
            stream.writeInt(byteCount);
            stream.writeInt(events.size());

            /* Write each event marked by the length and with just arrays */
            for (Event e : events) {
                byte[] repr = e.toBytes("UTF-8");
                stream.writeInt(repr.length);
                stream.write(repr);
            }
        } else {
            throw new IOException("Cannot serialize an unfinished request.");
        }
    }

    /**
     * Restores this batch from a stream.
     */
    private void readObject(ObjectInputStream stream) throws IOException {
        long version = stream.readLong();

        /* Attempt to restore using the old version's code */
        if (version == 1) {
            /* Read metadata */
            stream.readInt();
            byteCount = stream.readInt();
            int compressedLength = stream.readInt();

            /* Read the compressed events and restore them */
            byte[] compressed = new byte[compressedLength];
            stream.readFully(compressed, 0, compressedLength);
            events = new LinkedList<>();
            restoreEvents(compressed);
            return;
        }

        if (version == 2) {
            /* Read in the metadata */
            byteCount = stream.readInt();
            int eventCount = stream.readInt();

            /* Instantiate the event list */
            events = new LinkedList<>();

            /* Read in all of the events */
            for (int i = 0; i < eventCount; i++) {
                int size = stream.readInt();
                byte[] rawEvent = new byte[size];
                stream.readFully(rawEvent, 0, size);

                /* Convert the JSONObject into an Event */
                String rawEventString = new String(rawEvent, "UTF-8");
                try {
                    JSONObject eventObject = new JSONObject(rawEventString);
                    events.add(new Event(eventObject));
                } catch (JSONException e) {
                    // One bad event fails the whole batch, and events parsed before it are not
                    // returned.
                    throw new IOException("Failed to parse JSON events.");
                }
            }

            return;
        }

        /* UNKNOWN VERSION */
        throw new IOException("Unexpected version '" + version + "'.");
    }

    /**
     * Decodes a stored string into result[0].
     */
    private static void decode(byte[] byteData, char[] charData, int[] intData, int offset, Object[] result) {
        // Characters are produced in reverse input order: the last input element becomes the first
        // character.
        DecodeCursor cursor = new DecodeCursor();
        char[] table = decodeTable;
        if (table != null) {
            int length = table.length;
            char[] mapped = new char[length];
            for (int index = 0; index < length; index++) {
                mapped[index] = CharMapper2.map(table[index]);
            }
            table = mapped;
        }
        // The byte branch adds offset to each table index, while the other two subtract it.
        int key = ClassHelper.deriveKey(seed);
        if (ready) {
            cursor.length = byteData.length;
            char[] chars = new char[cursor.length];
            for (cursor.position = 0; cursor.position < cursor.length; DecoderForms.o(cursor, cursor)) {
                chars[cursor.position] = (char) (table[byteData[cursor.length - 1 - cursor.position] + offset] - key);
            }
            result[0] = new String(chars);
        } else if (enabled) {
            cursor.length = charData.length;
            char[] chars = new char[cursor.length];
            for (cursor.position = 0; cursor.position < cursor.length; DecoderForms.o(cursor, cursor)) {
                chars[cursor.position] = (char) (table[charData[cursor.length - 1 - cursor.position] - offset] - key);
            }
            result[0] = new String(chars);
        } else {
            cursor.length = intData.length;
            char[] chars = new char[cursor.length];
            for (cursor.position = 0; cursor.position < cursor.length; cursor.position++) {
                chars[cursor.position] = (char) (table[intData[cursor.length - 1 - cursor.position] - offset] - key);
            }
            result[0] = new String(chars);
        }
    }

    /* Decode table */
    static void initTables() {
        // Both flags are set here, so whenever this has run, decode takes the byteData branch and
        // ignores charData and intData.
        ready = true;
        enabled = true;
        decodeTable = new char[]{8411, 8438, 8441, 8442, 8440, 8427, 8423, 8435, 8500, 8406, 8436, 8426, 8431, 8429, 8408, 8439, 8443};
        seed = 1239097606;
    }

    private static boolean ready;
    private static char[] decodeTable;
    private static boolean enabled;
    private static int seed;

    static {
        initTables();
    }

}
