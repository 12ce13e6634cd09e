/*
 * Compares two parsed JSON values by structure, recursing through nested values: objects match
 * when both hold the same keys with equal values in any key order, arrays match element by element
 * in order, and any other values are compared with equals. Exceptions raised during the walk are
 * rethrown unchanged through sneakyThrow.
 */
package app.vpn;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCompare {
    
    public static boolean jsonEquals(Object lhs, Object rhs) throws JSONException {
        try {
            // Two nulls are equal; a null is never equal to a non-null value.
            if (lhs == null || rhs == null) return lhs == rhs;
            // Different runtime classes never match, so Integer 1 and Long 1 compare unequal.
            if (!lhs.getClass().equals(rhs.getClass())) return false;
            
            if (lhs instanceof JSONObject) {
                JSONObject a = (JSONObject) lhs;
                JSONObject b = (JSONObject) rhs;
                // Equal sizes plus every key of a being found in b means the two key sets are
                // identical.
                if (a.length() != b.length()) return false;
                
                Iterator<String> it = a.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (!b.has(key)) return false;
                    if (!jsonEquals(a.get(key), b.get(key))) return false;
                }
                return true;
            }
            
            if (lhs instanceof JSONArray) {
                JSONArray a = (JSONArray) lhs;
                JSONArray b = (JSONArray) rhs;
                if (a.length() != b.length()) return false;
                for (int i = 0; i < a.length(); i++) {
                    if (!jsonEquals(a.get(i), b.get(i))) return false;
                }
                return true;
            }
            
            return lhs.equals(rhs);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
