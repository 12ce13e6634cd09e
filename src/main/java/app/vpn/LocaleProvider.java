/*
 * Supplies the app's locale and a cached string built from it, and refreshes both when the
 * configuration changes. A resource boolean chooses between the device default locale and
 * Locale.US. Both values stay cached until a caller passes true to force a refresh. After a
 * refresh, the callback fires only when the cached string actually differs.
 */
package app.vpn;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class LocaleProvider implements ComponentCallbacks {
    public static LocaleProvider instance;
    private final VpnClient.Callback callback;
    private final AppContextWrapper context;
    private final int fallbackResId;
    private String formattedLocale;
    private Locale locale;

    LocaleProvider(Context context, VpnClient.Callback callback, int fallbackResId) {
        // Each new provider replaces any earlier one in the static instance.
        instance = this;
        this.context = new AppContextWrapper(context);
        this.callback = callback;
        this.fallbackResId = fallbackResId;
    }

    public final Locale getLocale(boolean z) {
        if (this.locale == null || z) {
            // A fallbackResId of 0 skips the resource lookup and uses the device default;
            // otherwise a false resource value pins the locale to Locale.US.
            if (this.fallbackResId == 0 || this.context.getResources().getBoolean(this.fallbackResId)) {
                this.locale = Locale.getDefault();
            } else {
                this.locale = Locale.US;
            }
        }
        return this.locale;
    }

    public final String getLocaleString(boolean z) {
        String str;
        // Synchronized so the check and refresh of the cached string happen as one step.
        synchronized (this) {
            if (this.formattedLocale == null || z) {
                Locale locale2 = getLocale(z);
                String bcp47 = LocaleTags.toBcp47(locale2);
                String language = locale2.getLanguage();
                if (!"".equals(language)) {
                    this.formattedLocale = String.format("", bcp47, language);
                } else {
                    this.formattedLocale = String.format("", bcp47, language);
                }
            }
            str = this.formattedLocale;
        }
        return str;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // The old value is read before refreshing so it can be compared with the new one. While it
        // is still null, before any getLocaleString call, the callback never fires.
        String str = this.formattedLocale;
        getLocaleString(true);
        if (str != null && !str.equals(this.formattedLocale)) {
            this.callback.onChanged();
        }
    }

    @Override
    public final void onLowMemory() {
    }
}
