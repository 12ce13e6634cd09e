/*
 * Resolves one brand's display settings (colours, logo file, support, store and portal links,
 * printed name, and whether a subscription page appears) from a JSON document the host supplies
 * for that brand. Construction loads the document once; if the host has none, values saved in the
 * settings under brand-suffixed keys pre-fill some caches and an empty document stands in. Each
 * getter resolves its value on first call and caches it in a nullable field, so null means not yet
 * resolved and later calls never re-read the source. A non-empty brand needs AppContext.appCore to
 * be set before construction.
 */
package app.vpn;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONObject;

public final class BrandConfig {
    /**
     * Fixed at construction; it picks the host's JSON document and suffixes every settings key in
     * the fallback path.
     */
    private final String brand;
    private String accountDeleteUrl;

    /**
     * The boxed fields below are lazy caches: null means not yet resolved, so each getter reads
     * the document at most once per instance.
     */
    private Integer menuBackgroundColor;
    /**
     * Never null once a constructor returns, because loadConfig puts an empty object in place of a
     * missing document.
     */
    private JSONObject config;
    private String supportUrl;
    private String operatorPortalUrl;
    private String logo;
    private Integer bannerBackground;
    private Integer bannerTextColor;
    private String storeUrl;
    private String printedName;
    private Boolean showSubscription;

    public BrandConfig() {
        this.menuBackgroundColor = null;
        this.bannerBackground = null;
        this.bannerTextColor = null;
        this.showSubscription = null;
        // The host must exist before the account's brand can be read, so a missing host fails here
        // with the same message loadConfig uses.
        Host host = AppContext.appCore;
        if (host == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        this.brand = host.getAccount().getBrand();
        this.loadConfig(this.brand);
    }

    /**
     * A null or empty brand skips the lookup entirely, leaving an empty document so every getter
     * returns its default.
     */
    public BrandConfig(final String brand) {
        this.menuBackgroundColor = null;
        this.bannerBackground = null;
        this.bannerTextColor = null;
        this.showSubscription = null;
        this.brand = brand;
        this.loadConfig(brand);
    }

    public final String getBrand() {
        return this.brand;
    }

    public final boolean isConfigEmpty() {
        return this.config == null || this.config.length() == 0;
    }

    // Falls back to the given default when the colour is missing or cannot be parsed.
    private int readColor(final String s, final int n) {
        // A missing colour key gives an empty string, which Color.parseColor rejects, so the
        // default comes back; for example "#FF0000" under "menu-background" parses to a colour
        // int.
        final JSONObject optJSONObject = this.config.optJSONObject("colors");
        if (optJSONObject == null) {
            return n;
        }
        try {
            return Color.parseColor(optJSONObject.optString(s));
        } catch (Exception ex) {
            return n;
        }
    }

    /**
     * The default only matters on the first call, or when the settings fallback found no parsable
     * colour; the result is cached, so a different default on a later call is ignored.
     */
    public final int getMenuBackgroundColor(final int a) {
        if (this.menuBackgroundColor == null) {
            this.menuBackgroundColor = this.readColor("menu-background", a);
        }
        return this.menuBackgroundColor;
    }

    public final int getBannerBackground() {
        if (this.bannerBackground == null) {
            this.bannerBackground = this.readColor("banner-background", -1);
        }
        return this.bannerBackground;
    }

    public final int getBannerTextColor() {
        if (this.bannerTextColor == null) {
            this.bannerTextColor = this.readColor("banner-text", -7829368);
        }
        return this.bannerTextColor;
    }

    public final String getLogo() {
        if (this.logo == null) {
            // Reads resources.logo.file and yields an empty string when any level of that path is
            // absent.
            final JSONObject optJSONObject = this.config.optJSONObject("resources");
            final JSONObject logoObject;
            if (optJSONObject != null) {
                logoObject = optJSONObject.optJSONObject("logo");
            } else {
                logoObject = null;
            }
            final String optString;
            if (logoObject != null) {
                optString = logoObject.optString("file");
            } else {
                optString = "";
            }
            this.logo = optString;
        }
        return this.logo;
    }

    public final String getSupportUrl() {
        if (this.supportUrl == null) {
            String optString = "";
            // The settings fallback may already have filled supportUrl, in which case this block
            // is skipped.
            final JSONObject optJSONObject = this.config.optJSONObject("urls");
            if (optJSONObject != null) {
                optString = optJSONObject.optString("support");
            }
            this.supportUrl = optString;
        }
        return this.supportUrl;
    }

    private String getOperatorPortalUrl() {
        if (this.operatorPortalUrl == null) {
            String optString = "";
            final JSONObject optJSONObject = this.config.optJSONObject("urls");
            if (optJSONObject != null) {
                optString = optJSONObject.optString("operator-portal");
            }
            this.operatorPortalUrl = optString;
        }
        return this.operatorPortalUrl;
    }

    private String getStoreUrl() {
        if (this.storeUrl == null) {
            String optString;
            final JSONObject jSONObject = this.config.optJSONObject("urls");
            if (jSONObject != null) {
                optString = jSONObject.optString("store");
            } else {
                optString = "";
            }
            this.storeUrl = optString;
        }
        return this.storeUrl;
    }

    /**
     * Unlike the other links, this value is never pre-filled from settings, so it is empty
     * whenever the brand had no document.
     */
    public final String getAccountDeleteUrl() {
        if (this.accountDeleteUrl == null) {
            final JSONObject optJSONObject = this.config.optJSONObject("urls");
            if (optJSONObject != null) {
                this.accountDeleteUrl = optJSONObject.optString("account-delete");
            } else {
                this.accountDeleteUrl = "";
            }
        }
        return this.accountDeleteUrl;
    }

    public final String getPrintedName() {
        if (this.printedName == null) {
            final JSONObject optJSONObject = this.config.optJSONObject("strings");
            if (optJSONObject != null) {
                this.printedName = optJSONObject.optString("printed-name");
            } else {
                this.printedName = "";
            }
        }
        return this.printedName;
    }

    // Enabled only when the layout asks for operator purchase and a portal or store link exists.
    public final boolean shouldShowSubscription() {
        // With the settings fallback the document has no "layout", so this resolves to false even
        // when stored links exist.
        if (this.showSubscription == null) {
            final JSONObject optJSONObject = this.config.optJSONObject("layout");
            final JSONObject jSONObject;
            if (optJSONObject != null) {
                jSONObject = optJSONObject.optJSONObject("subscription-page");
            } else {
                jSONObject = null;
            }
            boolean o = false;
            if (jSONObject != null) {
                o = jSONObject.optBoolean("operator-purchase");
            }
            this.showSubscription = o;
            // Example: operator-purchase true, an empty operator-portal and a non-empty store link
            // give true; with both links empty the flag is reset to false.
            if (this.showSubscription) {
                boolean hasLink;
                if (!TextUtils.isEmpty(this.getOperatorPortalUrl())) {
                    hasLink = true;
                } else {
                    hasLink = !TextUtils.isEmpty(this.getStoreUrl());
                }
                this.showSubscription = hasLink;
            }
        }
        return this.showSubscription;
    }

    private void loadConfig(final String s) {
        if (!TextUtils.isEmpty(s)) {
            final Host host = AppContext.appCore;
            if (host == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // The host may return null for a brand it has no document for, which triggers the
            // fallback below.
            this.config = host.getBrandConfig(s);
            if (this.config == null) {
                // No brand configuration available: fall back to values stored in the settings.
                final SharedPreferences settings = AppController.getSettings();
                try {
                    // A missing or unparsable stored colour leaves the cache null, so
                    // getMenuBackgroundColor later falls back to its argument.
                    this.menuBackgroundColor = Color.parseColor(settings.getString("MenuBackground." + s, ""));
                } catch (Exception ex) {
                }
                this.supportUrl = settings.getString("SupportLink." + s, "");
                this.operatorPortalUrl = settings.getString("OperatorPortalLink." + s, "");
                this.storeUrl = settings.getString("StoreLink." + s, "");
                this.printedName = settings.getString("PrintedName." + s, "");
            }
        }
        // Covers both an empty brand and the settings fallback, so getters can call optJSONObject
        // without null checks; isConfigEmpty reports this state.
        if (this.config == null) {
            this.config = new JSONObject();
        }
    }
}
