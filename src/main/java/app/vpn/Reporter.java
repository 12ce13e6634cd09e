/*
 * Declares how a key and value pair is reported and formatted as a string.
 */
package app.vpn;

public interface Reporter {
    void report(String key, String value);
    String format(String key, String value);
}
