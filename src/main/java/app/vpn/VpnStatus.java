/*
 * Parses one comma-separated status line into an immutable value: an index, a state name mapped to
 * a numeric code through a fixed table, and an address, stamped with the elapsed-realtime clock
 * when parsed. formatLine writes lines in the same field order, with current epoch seconds first,
 * so its output parses back through the constructor. Equality and hashing look only at the raw
 * line.
 */
package app.vpn;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

final class VpnStatus {

  /**
   * An empty line yields state "", code 0 and address "", because split returns a single empty
   * field.
   */
  VpnStatus() {
    this("");
  }

  VpnStatus(String line) {
    this.raw = line;
    this.timestamp = SystemClock.elapsedRealtime();
    String[] f = line.split(",", -1);
    this.index = Strings.parseIntOrZero(f[0]);
    this.stateName = (f.length >= 2) ? f[1] : "";
    Integer v = STATE_CODES.get(this.stateName);
    // Names not in the table, including "", get code 0.
    this.stateCode = (v != null) ? v : 0;
    this.address = (f.length >= 3) ? f[2] : "";
  }

  private static HashMap<String, Integer> buildStateMap() {
    HashMap<String, Integer> map = new HashMap<>();
    map.put("CONNECTING", 1);
    map.put("RECONNECTING", 2);
    map.put("RESOLVE", 3);
    map.put("TCP_CONNECT", 4);
    map.put("WAIT", 5);
    map.put("AUTH", 6);
    map.put("GET_CONFIG", 7);
    map.put("ASSIGN_IP", 8);
    map.put("ADD_ROUTES", 9);
    map.put("CONNECTED", 10);
    map.put("EXITING", 11);
    map.put("SIGNALED", 99);
    return map;
  }

  static String formatLine(String state, String ip) {
    return String.format(Locale.US, "%d,%s,%s,,", System.currentTimeMillis() / 1000L, state, ip);
  }

  /**
   * Built during class initialization, so the table is ready before any constructor runs.
   */
  private static final HashMap<String, Integer> STATE_CODES = buildStateMap();

  private final String raw;
  private final long timestamp;
  private final int index;
  private final String stateName;
  private final int stateCode;
  private final String address;

  final String getStateName() {
    return this.stateName;
  }

  final int getStateCode() {
    return this.stateCode;
  }

  final String getAddress() {
    return this.address;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof VpnStatus)) return false;
    VpnStatus other = (VpnStatus) o;
    return TextUtils.equals(this.raw, other.raw);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.raw);
  }

}
