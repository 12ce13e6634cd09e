/*
 * Copies an InputStream into a byte array through Volley's pooled buffers, and defines a small
 * holder for a name and a VolleyError.
 */
package app.vpn;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for working with {@link InputStream}s.
 */
final class StreamUtils {
    /**
     * Reads the contents of an InputStream into a byte[].
     */
    static byte[] readBytes(InputStream in, int contentLength, ByteArrayPool pool) throws IOException {
        // Presizes the output to contentLength so the content is not copied on growth.
        PoolingByteArrayOutputStream bytes = new PoolingByteArrayOutputStream(pool, contentLength);
        byte[] buffer = null;
        try {
            // Borrows a pooled buffer of at least 1024 bytes, which is reused for each read.
            buffer = pool.getBuf(1024);
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            // Runs on success and on failure: it closes the stream, returns the borrowed buffer to
            // the pool and releases the output's buffer.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                VolleyLog.d("Error occurred when closing InputStream");
            }
            pool.returnBuf(buffer);
            bytes.close();
        }
    }

    static final class Binding {
        final String name;
        final VolleyError config;

        /**
         * The byte argument is ignored; it only sets this overload apart from the private
         * constructor.
         */
        Binding(String name, VolleyError config, byte ignored) {
            this(name, config);
        }

        private Binding(String name, VolleyError config) {
            this.name = name;
            this.config = config;
        }
    }
}
