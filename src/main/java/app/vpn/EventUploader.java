package app.vpn;

import android.os.Build;

import androidx.preference.ListPreference;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class EventUploader implements Callable<Object> {
    // Step counters used by decodeString
    private static int decodeCursorA;
    private static int decodeCursorB = 1;
    private static char[] encodedKeys;
    // Step counters used by the instance methods
    private static int cursorA = 1;
    private static int cursorB;

    static {
        initEncodedKeys();
        int i = cursorA + 91;
        cursorB = i % 128;
        if (i % 2 != 0) {
            // Counter-dependent guard; throws a NullPointerException
            ((Object) null).hashCode();
        }
    }

    private final HashMap<String, String> headers;
    private final EventSource callback;
    private final URL endpoint;
    private final SSLSocketFactory sslFactory;
    private final String userAgent;

    public interface EventSource {
        public enum UploadStatus {
            SUCCESS,
            ERROR,
            NO_EVENTS
        }

        void invalidateAuth();

        boolean hasEvents();

        EventBatch nextBatch();

        void returnBatch(EventBatch eventBatch);

        void setStatus(UploadStatus uploadStatus);
    }

    public EventUploader(EventSource callback, URL endpoint, String appVersion, SSLSocketFactory sslFactory, HashMap<String, String> headers) {
        this.callback = callback;
        this.endpoint = endpoint;
        this.userAgent = buildUserAgent(appVersion);
        this.sslFactory = sslFactory;
        this.headers = headers;
    }

    @Override
    public Object call() {
        int i = cursorB + 103;
        cursorA = i % 128;
        boolean hasEvents = this.callback.hasEvents();
        if (i % 2 == 0) {
            // Counter-dependent guard; throws a NullPointerException
            int length = ((Object[]) null).length;
        }
        if (!hasEvents) {
            this.callback.setStatus(EventSource.UploadStatus.NO_EVENTS);
            cursorB = (cursorA + 81) % 128;
            return null;
        }
        EventBatch batch = this.callback.nextBatch();
        if (batch == null) {
            i = 46;
        } else {
            i = 93;
        }
        if (i == 46 || (batch.getEventCount() == 0)) {
            this.callback.setStatus(EventSource.UploadStatus.NO_EVENTS);
        } else {
            cursorB = (cursorA + 31) % 128;
            boolean failure = drainBatches(batch);
            EventSource eventSource = this.callback;
            EventSource.UploadStatus uploadStatus;
            if (failure) {
                uploadStatus = EventSource.UploadStatus.ERROR;
            } else {
                uploadStatus = EventSource.UploadStatus.SUCCESS;
            }
            eventSource.setStatus(uploadStatus);
        }
        return null;
    }

    private boolean drainBatches(EventBatch batch) {
        boolean failure = false;
        synchronized (this) {
            while (!failure && batch != null && batch.getEventCount() > 0) {
                failure = sendBatch(batch);
                if (!failure) {
                    this.callback.returnBatch(batch);
                    batch = this.callback.nextBatch();
                }
            }
        }
        return failure;
    }

    private boolean sendBatch(EventBatch batch) {
        int i2;
        Object[] objArr = new Object[1];
        decodeString(null, true, new int[]{0, 26, 18, 12}, objArr);
        String logTag = ((String) objArr[0]).intern();
        boolean failure = true;
        byte[] gzipData = batch.compress();
        Logger3.logDebug(logTag, String.format(Locale.US, "Creating request with %d events (%d characters, %d bytes)", new Object[]{Integer.valueOf(batch.getEventCount()), Integer.valueOf(batch.getByteCount()), Integer.valueOf(gzipData.length)}));
        HttpURLConnection connection = openConnection2(gzipData.length);
        if (connection != null) {
            try {
                int responseCode;
                DataOutputStream dataOut = new DataOutputStream(connection.getOutputStream());
                dataOut.write(gzipData);
                dataOut.flush();
                dataOut.close();
                responseCode = connection.getResponseCode();
                if ((responseCode >= 300 ? 1 : 0) != 1) {
                    Logger3.logDebug(logTag, String.format(Locale.US, "Successfully sent %d events (%d characters, %d bytes)", new Object[]{Integer.valueOf(batch.getEventCount()), Integer.valueOf(batch.getByteCount()), Integer.valueOf(gzipData.length)}));
                    failure = false;
                } else {
                    // Decide whether the batch is kept for a later retry
                    if (responseCode == 401 || responseCode == 403 || responseCode == 408) {
                        failure = true;
                    } else {
                        i2 = cursorB + 125;
                        cursorA = i2 % 128;
                        if (responseCode != 500 && responseCode != 503) {
                            i2 = cursorB + 55;
                            cursorA = i2 % 128;
                            failure = responseCode == 504;
                        } else {
                            failure = true;
                        }
                    }
                    StringBuilder errorMessage = new StringBuilder();
                    InputStream errorStream = connection.getErrorStream();
                    BufferedReader errorBuffer = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]), "UTF-8"));
                    i2 = cursorB + 35;
                    cursorA = i2 % 128;
                    while (true) {
                        String errorLine = errorBuffer.readLine();
                        if ((errorLine != null ? 30 : 65) == 30) {
                            errorMessage.append(errorLine);
                        } else {
                            errorBuffer.close();
                            if (responseCode == 401 || responseCode == 403) {
                                this.callback.invalidateAuth();
                            }
                            Logger3.logDebug(logTag, String.format(Locale.US, "Failed to send %d events (%d characters, %d bytes)", new Object[]{Integer.valueOf(batch.getEventCount()), Integer.valueOf(batch.getByteCount()), Integer.valueOf(gzipData.length)}));
                            StringBuilder append = new StringBuilder().append("Upstream error (").append(responseCode).append("): ").append(errorMessage.toString());
                            String outcome;
                            if (failure) {
                                outcome = " [retrying later]";
                            } else {
                                outcome = " [dropping events]";
                            }
                            Logger3.logError(logTag, append.append(outcome).toString());
                            break;
                        }
                    }
                }
            } catch (ProtocolException e) {
                failure = false;
                StringBuilder append2 = new StringBuilder().append("Upstream error: ").append(e.toString());
                Logger3.logError(logTag, append2.append(" [dropping events]").toString());
                i2 = cursorB + 103;
                cursorA = i2 % 128;
            } catch (IOException e2) {
                failure = true;
                StringBuilder append3 = new StringBuilder().append("Upstream error: ").append(e2.toString());
                Logger3.logError(logTag, append3.append(" [retrying later]").toString());
            } finally {
                connection.disconnect();
            }
        }
        return failure;
    }

    private static String buildUserAgent(String appVersion) {
        int i = cursorA + 125;
        cursorB = i % 128;
        return "" + System.getProperty("java.vm.name") + "/" + System.getProperty("java.vm.version") + " (" + System.getProperty("os.name") + "; Android " + Build.VERSION.RELEASE + ") DataPipeline/" + appVersion + " (Android Client SDK)";
    }

    private HttpURLConnection openConnection2(int payloadSize) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(this.endpoint.toString()).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(payloadSize));
            conn.setRequestProperty("User-Agent", this.userAgent);
            if (this.headers != null) {
                int i1 = cursorB + 19;
                cursorA = i1 % 128;
                for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                    int i3 = cursorB + 5;
                    cursorA = i3 % 128;
                    conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    if (i3 % 2 == 0) {
                        // Counter-dependent guard; throws an ArithmeticException
                        int i4 = 57 / 0;
                    }
                }
            }
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (this.sslFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(this.sslFactory);
            }
        } catch (IOException e) {
            Object[] objArr = new Object[1];
            decodeString(null, true, new int[]{0, 26, 18, 12}, objArr);
            Logger3.logError(((String) objArr[0]).intern(), "Upstream connection error: " + e.toString());
        }
        return conn;
    }

    private static void decodeString(byte[] obfData, boolean shouldReverse, int[] indices, Object[] result) {
        IndexCursor idx = new IndexCursor();
        int offset = indices[0];
        int length = indices[1];
        int cipherKey = indices[2];
        int shiftAmount = indices[3];
        int i2;
        char[] table = encodedKeys;
        if ((table != null ? 0 : 1) != 1) {
            char[] copy = new char[table.length];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = CharTransform.apply(table[i]);
            }
            table = copy;
        }
        char[] buffer = new char[length];
        System.arraycopy(table, offset, buffer, 0, length);
        char[] intermediate;
        if (obfData != null) {
            intermediate = new char[length];
            idx.index = 0;
            char lastByte = '\u0000';
            while (idx.index < length) {
                if (obfData[idx.index] == (byte) 1) {
                    intermediate[idx.index] = DecoderForms.K(buffer[idx.index], lastByte);
                } else {
                    intermediate[idx.index] = CharCipher.apply(buffer[idx.index], lastByte);
                }
                lastByte = intermediate[idx.index];
                Shuffler.advance(idx, idx);
            }
            buffer = intermediate;
        }
        if ((shiftAmount > 0 ? 1 : 0) == 1) {
            i2 = decodeCursorB + 115;
            decodeCursorA = i2 % 128;
            // Rotate left by shiftAmount
            intermediate = new char[length];
            System.arraycopy(buffer, 0, intermediate, 0, length);
            System.arraycopy(intermediate, 0, buffer, length - shiftAmount, shiftAmount);
            System.arraycopy(intermediate, shiftAmount, buffer, 0, length - shiftAmount);
        }
        if ((shouldReverse ? 4 : 3) == 4) {
            intermediate = new char[length];
            idx.index = 0;
            while (idx.index < length) {
                i2 = decodeCursorA + 121;
                decodeCursorB = i2 % 128;
                if (i2 % 2 == 0) {
                    intermediate[idx.index] = buffer[length / idx.index];
                    idx.index++;
                } else {
                    intermediate[idx.index] = buffer[(length - idx.index) - 1];
                    idx.index++;
                }
            }
            buffer = intermediate;
        }
        if (cipherKey > 0) {
            idx.index = 0;
            i2 = decodeCursorB + 11;
            decodeCursorA = i2 % 128;
            while (idx.index < length) {
                buffer[idx.index] = (char) (buffer[idx.index] - indices[2]);
                idx.index++;
            }
        }
        result[0] = new String(buffer);
    }

    static void initEncodedKeys() {
        encodedKeys = new char[]{'\u8667', '\u8663', '\u8680', '\u86a2', '\u869d', '\u8691', '\u8695', '\u8666', '\u8664',
                '\u8667', '\u8660', '\u8685', '\u8695', '\u869c', '\u8696', '\u8691', '\u869c', '\u869c', '\u8691',
                '\u86b7', '\u8698', '\u8697', '\u8664', '\u8691', '\u86b6', '\u8664'};
    }
}
