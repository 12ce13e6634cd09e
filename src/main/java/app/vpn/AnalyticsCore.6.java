package app.vpn;
import com.guardsquare.dexguard.annotation.EncryptStrings;

import java.nio.ByteBuffer;

@EncryptStrings
public final class AnalyticsCore {

    private static long lastFlushTime;
    private static char[] charTable;

    // Unpacks the character table from its ISO-8859-1 encoded form and sets the matching key.
    static void initCharTable() {
        try {
            char[] cs = new char[3114];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(cs, 0, 3114);
            charTable = cs;
            lastFlushTime = 6453212878553086627L;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

}
