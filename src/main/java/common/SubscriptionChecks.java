package common;

import android.webkit.WebView;

/**
 * What the device supports of the subscription screens.
 */
public final class SubscriptionChecks
{
    private SubscriptionChecks()
    {
    }

    /** The renewal page is a web page: it needs a WebView on the device. */
    public static boolean isRenewalPageSupported()
    {
        return WebView.getCurrentWebViewPackage() != null;
    }
}
