/*
 * Compares two Bundles deeply: their key sets must match, nested Bundles are compared recursively,
 * and every other value by equals on the left value.
 */
package app.vpn;

import android.os.Bundle;

import java.util.Set;

public final class BundleUtils {

	public static boolean bundlesEqual(Bundle left, Bundle right) {
		if (left == right) return true;
		if (left == null || right == null) return false;
		Set<String> keys = left.keySet();
		if (!keys.equals(right.keySet())) return false;
		for (String key : keys) {
			Object leftVal = left.get(key);
			Object rightVal = right.get(key);
			if ((leftVal instanceof Bundle) && (rightVal instanceof Bundle)) {
				if (!bundlesEqual((Bundle)leftVal, (Bundle)rightVal))
					return false;
			} else if (leftVal == null) {
				if (rightVal != null)
					return false;
			} else {
				if (!leftVal.equals(rightVal))
					return false;
			}
		}
		return true;
	}

}
