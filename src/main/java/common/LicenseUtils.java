package common;

import android.net.Uri;

/**
 * Puts licence data into addresses.
 */
public final class LicenseUtils
{
    private LicenseUtils()
    {
    }

    /** The value encoded to be one segment of a URL path; null gives an empty segment. */
    public static String encode(String value)
    {
        return value == null ? "" : Uri.encode(value);
    }
}
