/*
 * Static helpers used by screens, tiles and settings. They open the app store page, help and
 * end-of-life pages, and the system VPN settings. They turn links in a TextView into browser
 * launches, read and write the EULA and Wi-Fi protection preferences, and query or apply VPN
 * state. Every browser launch goes through openBrowser: on a TV it starts the in-app
 * WebViewActivity, otherwise it sends a VIEW intent. Methods that touch VPN state go through
 * AppContext.appCore and throw if it is unset. Preferences come from AppController's settings.
 * Some analytics and log names are decoded at runtime by decryptString, which depends on the key
 * fields that the static initializer fills through initKeys.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.service.quicksettings.TileService;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.telteno.freedome.vpn.security.privacy.android.WebViewActivity;

import java.util.Locale;

public final class VpnHelper {
    private static int stateF;
    private static int seedIndex;
    private static int seedCounter;
    private static int stateD;

    // Decodes an obfuscated string constant into output[0]
    private static void decryptString(char[] encrypted, int offset, Object[] output) {
        // Takes the input two chars at a time, at cursor.position and position+1. Each pair gets
        // 16 rounds with a delta that drops by 40503 per round, and the pair is written back at
        // the same indices. Only the first offset chars become the string, so offset must not
        // exceed the array length.
        CharCursor cursor = new CharCursor();
        char[] buffer = new char[encrypted.length];
        cursor.position = 0;
        char[] block = new char[2];
        seedCounter = (seedIndex + 57) % 128;

        for (; cursor.position < encrypted.length; ProfileIdCreator.advance(cursor, cursor)) {
            block[0] = encrypted[cursor.position];
            block[1] = encrypted[cursor.position + 1];
            int delta = 0xE370;

            for (int round = 0; round < 16; ++round) {
                seedIndex = (seedCounter + 101) % 128;
                block[1] = ((CipherImpl) null).mix(block[1], block[0] + delta ^ (block[0] << 4) + (char) (int) (keyE ^ 0x92aded83ff4ca3beL), block[0] >>> 5, keyA);
                block[0] = ((CipherImpl) null).mix(block[0], block[1] + delta ^ (block[1] << 4) + (char) (int) (keyB ^ 0x92aded83ff4ca3beL), block[1] >>> 5, keyC);
                delta -= 40503;
            }

            buffer[cursor.position] = block[0];
            buffer[cursor.position + 1] = block[1];
        }

        output[0] = new String(buffer, 0, offset);
    }

    static {
        stateF = 1;
        seedCounter = 1;
        // The key fields are declared at the bottom of the class and stay zero until this call, so
        // it must run before any decryptString use.
        initKeys();
        MotionEvent.axisFromString("");
        int next = stateD + 17;
        stateF = next % 128;
    }

    public static void openMarketPage(Activity activity) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("market://details?id=com.telteno.freedome.vpn.security.privacy.android"));

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // When no store app handles the market link, this falls back to a URL held in a string
            // resource and opens it in the browser without a locale suffix.
            showMessage(activity, 2131821790, false, 2131820668);
            return;
        }

        int next = stateF + 89;
        stateD = next % 128;
        if (next % 2 != 0) {
            int unused = 68 / 0;
        }
    }

    public static boolean isEulaAccepted() {
        int next = stateD + 25;
        stateF = next % 128;

        SharedPreferences prefs;
        boolean defaultValue;
        if (next % 2 != 0) {
            prefs = AppController.getSettings();
            defaultValue = false;
        } else {
            prefs = AppController.getSettings();
            defaultValue = true;
        }
        // The stored flag under EulaAccepted wins; the default applies only when the key was never
        // written.
        boolean accepted = prefs.getBoolean("EulaAccepted", defaultValue);

        int after = stateF + 89;
        stateD = after % 128;
        return accepted;
    }

    /**
     * Needs AppContext.appCore to be set; otherwise this throws before any browser is opened.
     */
    public static void openEolPage(Activity activity) {
        int next = stateF + 101;
        stateD = next % 128;
        VpnClient client = AppContext.appCore;
        if (client == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        } else {
            Host.State sub = client.getState();
            Uri.Builder builder = Uri.parse("https://redir.example/help/android/eol").buildUpon();

            // In-app-purchase subscriptions get a fixed "iap" path segment. Others get the app
            // language plus the subscription country when present. For example, language "de" and
            // country "AT" append /de/AT; an empty country appends just /de.
            if (sub.isIap()) {
                int iapStep = stateF + 45;
                stateD = iapStep % 128;
                if (iapStep % 2 != 0) {
                    builder.appendPath("iap");
                    int len = ((Object[]) null).length;
                } else {
                    builder.appendPath("iap");
                }
            } else {
                builder.appendPath(LocaleProvider.instance.getLocale(false).getLanguage());
                String country = sub.getCountry();

                if (!TextUtils.isEmpty(country)) {
                    builder.appendPath(country);
                }
            }

            openBrowser(activity, builder.build(), 2131820678);
            char[] encrypted = {'\u5edd', '\u8498', '\u2297', '\u3876', '\u9544', '\ufc8f', '\u2a30', '\ubbc5', '\u3ea4', '\udcb5',
                    '\ub76f', '\ufb46', '\u54fd', '\ud4a2', '\u651e', '\u49ea'};
            // The length comes out as 16, the full array, whenever the fade duration is below
            // 65536.
            int length = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 16;
            Object[] decrypted = new Object[1];
            decryptString(encrypted, length, decrypted);
            String trackingKey = ((String) decrypted[0]).intern();
            // Logs the plan id under the decoded key after the browser launch has been attempted,
            // including when that launch failed silently.
            AnalyticsCore.logWithValue(trackingKey, sub.getPlanId());
            int done = stateD + 67;
            stateF = done % 128;
        }
    }

    public static void showMessage(Activity activity, int messageResId, boolean appendLocale, int titleResId) {
        int next = stateD + 7;
        stateF = next % 128;
        // The message resource is used as a URL, not shown as text.
        openUrlWithTitle(activity, activity.getString(messageResId), appendLocale, titleResId);
        int after = stateF + 79;
        stateD = after % 128;
    }

    public static void openUrlWithTitle(Activity activity, String url, boolean appendLocale, int titleResId) {
        Drawable.resolveOpacity(0, 0);
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        String suffix;

        // The BCP 47 tag is appended directly with no separator, so the url must already end with
        // whatever the tag should follow, such as a query parameter name and "=".
        if (appendLocale) {
            int next = stateD + 35;
            stateF = next % 128;
            Locale locale = LocaleProvider.instance.getLocale(false);
            suffix = LocaleTags.toBcp47(locale);
            int after = stateD + 49;
            stateF = after % 128;
        } else {
            suffix = "";
        }

        builder.append(suffix);
        openBrowser(activity, Uri.parse(builder.toString()), titleResId);
        int done = stateF + 55;
        stateD = done % 128;
        if (done % 2 != 0) {
            int unused = 68 / 0;
        }
    }

    public static void openBrowser(Context context, Uri uri, int titleResId) {
        Intent intent;
        // TV devices open links in the in-app WebViewActivity rather than an external browser.
        if (PermissionChecker.isTelevision(context)) {
            intent = new Intent(context, WebViewActivity.class);
            intent.setData(uri);
            int next = stateF + 11;
            stateD = next % 128;
        } else {
            intent = new Intent("android.intent.action.VIEW", uri);
        }

        // The application-id extra lets a browser reuse one tab for this app. The title key
        // carries the resource id that WebViewActivity can show as its title.
        intent.putExtra("com.android.browser.application_id", context.getPackageName());
        intent.putExtra("$TitleKey", titleResId);

        try {
            // Failure to find a handler is swallowed; callers get no signal that nothing opened.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No activity can handle the link
            return;
        }

        int done = stateF + 49;
        stateD = done % 128;
        if (done % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    public static void linkifyText(TextView textView, String... titles) {
        // Existing URLSpans are used as they are. Only text with no spans is reparsed as HTML, so
        // plain text with anchor markup gains its links here.
        SpannableString spannable = new SpannableString(textView.getText());
        URLSpan[] urlSpans = (URLSpan[]) spannable.getSpans(0, spannable.length(), URLSpan.class);
        int count = urlSpans.length;

        if (count == 0) {
            spannable = new SpannableString(Html.fromHtml(spannable.toString()));
            urlSpans = (URLSpan[]) spannable.getSpans(0, spannable.length(), URLSpan.class);
        }

        if (urlSpans.length > 0) {
            // The varargs values are the target URLs, matched to spans by position. Spans beyond
            // the number of values keep their original behaviour. With no spans at all, the
            // TextView is left untouched.
            for (int i = 0; i < Math.min(urlSpans.length, titles.length); ++i) {
                final String title = titles[i];
                URLSpan customSpan = new URLSpan(title) {
                    @Override
                    public final void onClick(View widget) {
                        // Passes title id 0, so WebViewActivity gets no title resource on TV.
                        VpnHelper.openBrowser(widget.getContext(), Uri.parse(title), 0);
                    }
                };
                // The replacement copies the old span's range and flags before the old span is
                // removed, so the link stays over the same text.
                spannable.setSpan(customSpan, spannable.getSpanStart(urlSpans[i]), spannable.getSpanEnd(urlSpans[i]), spannable.getSpanFlags(urlSpans[i]));
                spannable.removeSpan(urlSpans[i]);
            }

            textView.setText(spannable);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        int next = stateD + 15;
        stateF = next % 128;
        if (next % 2 == 0) {
            int unused = 62 / 0;
        }
    }

    static void initKeys() {
        keyC = '\u8ee7';
        keyE = '\u53e0';
        keyB = '\u2296';
        keyA = '\u1649';
    }

    public static String formatDuration(long durationSec) {
        int next = stateF + 69;
        stateD = next % 128;
        // Hours are not capped and seconds are dropped. For example, 3725 seconds gives 1 hour and
        // 62 % 60 = 2 minutes, so "01:02"; 360000 seconds gives "100:00".
        long hours = durationSec / 3600L;
        long minutes = durationSec / 60L;

        String formatted = String.format(Locale.US, "%02d:%02d", hours, minutes % 60L);

        int after = stateF + 25;
        stateD = after % 128;
        if (after % 2 == 0) {
            return formatted;
        } else {
            int unused = 30 / 0;
            return formatted;
        }
    }

    @SuppressLint({"StartActivityAndCollapseDeprecated"})
    public static boolean openVpnSettings(Context context) {
        Intent intent = new Intent("android.settings.VPN_SETTINGS");
        intent.setFlags(335544320);
        // A quick settings tile cannot call startActivity directly, so it launches through
        // startActivityAndCollapse, which also closes the shade.
        boolean isTile = context instanceof TileService;

        try {
            if (isTile) {
                // From API 34 the tile uses the PendingIntent overload of startActivityAndCollapse
                // instead of the Intent one.
                boolean isApi34 = Build.VERSION.SDK_INT >= 34;
                if (!isApi34) {
                    ((TileService) context).startActivityAndCollapse(intent);
                } else {
                    int next = stateD + 83;
                    stateF = next % 128;
                    ((TileService) context).startActivityAndCollapse(PendingIntent.getActivity(context, 0, intent, 67108864));
                }
            } else {
                context.startActivity(intent);
            }

            return true;
        } catch (ActivityNotFoundException ex) {
            // Fall back to the legacy VPN settings action
            intent.setAction("android.net.vpn.SETTINGS");
            try {
                if (isTile) {
                    boolean isApi34 = Build.VERSION.SDK_INT >= 34;
                    if (!isApi34) {
                        ((TileService) context).startActivityAndCollapse(intent);
                    } else {
                        ((TileService) context).startActivityAndCollapse(PendingIntent.getActivity(context, 0, intent, 67108864));
                    }
                } else {
                    context.startActivity(intent);
                }
            } catch (ActivityNotFoundException fallbackEx) {
                return false;
            }

            int done = stateD + 37;
            stateF = done % 128;
            return true;
        }
    }

    /**
     * Needs AppContext.appCore; the chain read depends on connect, and its result is
     * discarded.
     */
    public static void applyVpnState(boolean connect) {
        // Nothing is changed here; the getter chain runs only to be read, and its final value is
        // dropped.
        Events controller = AppContext.appCore;
        if (controller == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        } else {
            int next = stateD + 41;
            stateF = next % 128;

            if (connect) {
                int after = stateF + 15;
                stateD = after % 128;
                controller.getStatus().getRoute().getFallback().getPrimary().getState();
            } else {
                controller.getStatus().getRoute().getSecondary().getState();
            }
        }
    }

    public static boolean isVpnConnected() {
        Events vpn = AppContext.appCore;
        if (vpn == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        } else {
            int next = stateF + 71;
            stateD = next % 128;

            boolean result;
            int stateValue = vpn.getStatus().getPriority();
            // Only a priority value of 2 counts as connected; every other value returns false.
            if (stateValue == 2) {
                int connected = stateF + 79;
                stateD = connected % 128;
                result = true;
            } else {
                result = false;
                int other = stateD + 109;
                stateF = other % 128;
            }

            int done = stateF + 99;
            stateD = done % 128;
            if (done % 2 != 0) {
                ((Object) null).hashCode();
            }

            return result;
        }
    }

    public static void setWifiProtection(boolean enabled, boolean persistState, String reason) {
        SharedPreferences prefs = AppController.getSettings();
        boolean current = prefs.getBoolean("WifiProtection", false);
        // Logging and analytics happen only when the requested value differs from the stored one.
        // The analytics event is sent only if a non-empty reason is also given.
        if (enabled != current) {
            StringBuilder builder = new StringBuilder();
            builder.append("setWifiProtectionPreferenceState: ");
            builder.append(enabled);
            char[] encryptedTag = {'\u599c', '\u3c86', '\u60e3', '\u3490', '\ufa38', '\u5bb9', '+', '\ufac7'};
            // The tag length is 7 of the 8 encoded chars whenever the fling velocity is below
            // 65536, so the last char is cut off.
            int tagLength = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 7;
            Object[] tagHolder = new Object[1];
            decryptString(encryptedTag, tagLength, tagHolder);
            String tag = ((String) tagHolder[0]).intern();
            String message = builder.toString();
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(3, tag, message);
            }

            if (!TextUtils.isEmpty(reason)) {
                char[] encryptedEvent = {'\u05c1', '\u07cc', '\u9fc3', '\uee5e', '\uffbd', '\u7212', '\u11db', '\u2e97', '\ub447',
                        '\ufb7c', '\ufa38', '\u5bb9', '\ued0a', '\u20bb'};
                int eventLength = 14 - TextUtils.indexOf("", "", 0);
                Object[] eventHolder = new Object[1];
                decryptString(encryptedEvent, eventLength, eventHolder);
                AnalyticsCore.logWithValue(((String) eventHolder[0]).intern(), reason);
            }
        }

        // The preference is written and applyVpnState runs even when the value did not change.
        AppController.getSettingsEditor().putBoolean("WifiProtection", enabled).apply();
        applyVpnState(enabled);
        // Needs AppContext.appCore only when persistState is set.
        if (persistState) {
            int next = stateF + 81;
            stateD = next % 128;

            Events appController = AppContext.appCore;
            if (appController == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }

            int after = stateD + 79;
            stateF = after % 128;
            appController.applyChange(enabled);
        }
    }

    public static boolean shouldShowWifiWarning(Context context) {
        int next = stateF + 65;
        stateD = next % 128;
        boolean result = false;
        // True only on devices that are neither a Chromebook nor a TV.
        if (!PermissionChecker.isChromebook()) {
            if (!PermissionChecker.isTelevision(context)) {
                int after = stateF + 85;
                stateD = after % 128;
                result = true;
            }
        }
        return result;
    }

    /**
     * These four chars are round keys for decryptString; initKeys sets them during static
     * initialization.
     */
    private static char keyA;
    private static char keyB;
    private static char keyC;
    private static char keyE;
}
