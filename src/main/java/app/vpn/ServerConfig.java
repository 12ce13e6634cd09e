/*
 * Parses a server configuration JSON document into sites, site groups, operators and an optional
 * message-of-the-day Account, and keeps the raw JSON for saving and comparison. Instances come
 * from fromJson, which stamps the load time as now, or from load, which reads a file under
 * StorageDirs and takes its age from the file's modification time. The constructor links each site
 * to its group, drops groups left empty and picks a default site. resolveActiveSite and selectSite
 * then keep the user's choice in the shared preference SiteSelectionActive. saveTo writes the raw
 * JSON only when it differs from another instance, and otherwise just touches the file.
 */
package app.vpn;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;

import androidx.preference.ListPreference;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All parsed state is filled once in the private constructor. The list getters return the internal
 * lists themselves, so a caller that modifies one changes this instance.
 */
public final class ServerConfig {
    /**
     * sites keeps JSON order, and sitesById maps each id to its site. With a duplicate id the
     * later site replaces the earlier one in the map, while both stay in the list.
     */
    private final ArrayList<Site> sites = new ArrayList<>();
    private final HashMap<String, Site> sitesById = new HashMap<>();
    private final ArrayList<SiteGroup> groups = new ArrayList<>();
    /**
     * Keyed by each group's group field; a group pruned for having no sites stays reachable here.
     */
    private final HashMap<String, SiteGroup> groupsByName = new HashMap<>();
    private final ArrayList<Operator> operators = new ArrayList<>();
    /**
     * The whole parsed document; saveTo writes it and differsFrom compares it.
     */
    private final JSONObject config;
    private String country = "";
    /**
     * Default site chosen at construction; it stays null when no site parsed, and getSelectedSite
     * then returns null.
     */
    private String activeSiteId;
    private Account motd;
    /**
     * Elapsed-realtime stamp of when the data was current; 0 means unknown and makes getAgeSeconds
     * return -1.
     */
    private long loadedAt;
    private static char[] encodedChars;

    static {
        // Runs at class load, so encodedChars is set before any decodeString call, including those
        // made in the constructor.
        initEncodedChars();
    }

    private ServerConfig(JSONObject serverconfig) {
        config = serverconfig;
        try {
            // Groups must be parsed before sites, because each site looks up its group by name to
            // register its id. A missing groups or sites array throws to the outer catch and
            // leaves the instance with no sites.
            JSONArray groupsArray = serverconfig.getJSONArray("groups");

            for(int i = 0; i < groupsArray.length(); i++) {
                // A malformed group is logged and skipped without stopping the loop.
                try {
                    SiteGroup group = new SiteGroup(groupsArray.getJSONObject(i));
                    groups.add(group);
                    groupsByName.put(group.groupId, group);
                } catch (JSONException groupError) {
                    log(5, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), "No group found");
                }
            }

            JSONArray sitesArray = serverconfig.getJSONArray("sites");

            for(int i = 0; i < sitesArray.length(); i++) {
                try {
                    Site site = new Site(sitesArray.getJSONObject(i));
                    sites.add(site);
                    sitesById.put(site.siteId, site);
                    // A site whose group is unknown is still kept in sites and sitesById; it just
                    // joins no group.
                    SiteGroup group = groupsByName.get(site.groupIdRef);
                    if (group != null) {
                        group.siteIds.add(site.siteId);
                    }
                } catch (JSONException siteError) {
                    log(5, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), Log.getStackTraceString(siteError));
                }
            }

            // Only the list is pruned: a group with no valid sites disappears from getGroups but
            // remains in groupsByName.
            groups.removeIf((g) -> {
                return isGroupEmpty(g);
            });
            if (!sites.isEmpty()) {
                // The default site is chosen in this order: auto-selection nearest-site, then
                // default.id, then the first parsed site. A missing auto-selection or default
                // object throws to the outer catch, which also skips operators and motd.
                Site site = getSiteById(serverconfig.getJSONObject("auto-selection").optString("nearest-site"));
                if (site == null) {
                    site = getSiteById(serverconfig.getJSONObject("default").getString("id"));
                    if (site == null) {
                        site = sites.get(0);
                    }
                }

                activeSiteId = site.siteId;
            }

            this.country = serverconfig.getJSONObject("auto-selection").optString("country");
            JSONObject operatorsObject = serverconfig.optJSONObject("operators");
            if (operatorsObject != null) {
                // Each key becomes the operator's key; an entry missing a required field is logged
                // and skipped.
                Iterator<String> operatorKeys = operatorsObject.keys();

                while(operatorKeys.hasNext()) {
                    String operatorKey = operatorKeys.next();

                    try {
                        operators.add(new Operator((JSONObject) operatorsObject.get(operatorKey), operatorKey));
                    } catch (JSONException operatorError) {
                        log(5, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), "Invalid operator config");
                    }
                }
            }

            JSONObject motdObject = serverconfig.optJSONObject("motd");

            motd = (motdObject != null)?new Account(motdObject):null;

        } catch (JSONException configError) {
            log(5, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), Log.getStackTraceString(configError));
        }
    }

    /**
     * Marks the config as fresh, so getAgeSeconds counts from this call.
     */
    static ServerConfig fromJson(JSONObject serverconfig) {
        ServerConfig config = new ServerConfig(serverconfig);

        config.loadedAt = SystemClock.elapsedRealtime();
        return config;
    }

    /**
     * dir is a file name resolved under the StorageDirs directory. Returns null when the file is
     * absent (logged at debug) or when its content cannot be read or parsed (logged at warn).
     */
    public static ServerConfig load(String dir) {
        try {
            File configDir = StorageDirs.getInstance().resolveDir();
            File configFile = new File(configDir, dir);
            InputStream stream = new BufferedInputStream(new FileInputStream(configFile));

            try {
                // available() only sizes the initial buffer; the loop keeps reading until read
                // stops returning a positive count.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(stream.available());
                byte[] buffer = new byte[4096];

                int bytesRead;
                while ((bytesRead = stream.read(buffer)) > 0) {
                    baos.write(buffer, 0, bytesRead);
                }

                // Decodes bytes with the platform default charset, matching the plain getBytes()
                // used in saveTo.
                String json = baos.toString();
                JSONObject serverconfig = new JSONObject(json);
                baos.close();
                stream.close();
                ServerConfig config = new ServerConfig(serverconfig);
                configDir = StorageDirs.getInstance().resolveDir();
                // The age comes from the file's last-modified time passed through
                // TimeUtil.toElapsedRealtime. A zero result skips the age log and later makes
                // getAgeSeconds return -1.
                config.loadedAt = TimeUtil.toElapsedRealtime((new File(configDir, dir)).lastModified());
                if (config.loadedAt != 0L) {
                    log(3, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), String.format(Locale.US, "age of loaded serverconfig: %d", config.getAgeSeconds()));
                }

                stream.close();
                return config;
            } catch (Throwable readError) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                    readError.addSuppressed(closeError);
                }

                throw readError;
            }
        } catch (FileNotFoundException notFound) {
            log(3, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), "No saved server config file found");
        } catch (IOException | JSONException loadError) {
            log(5, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), Log.getStackTraceString(loadError));
        }

        return null;
    }

    /**
     * Returns true when config is null, or when its JSON differs from this one (a failed
     * comparison counts as different). In that case this instance's JSON is written to path, a
     * write failure is only logged, and the active site is re-resolved against the new sites.
     */
    final boolean saveTo(ServerConfig config, String path) {
        boolean remote = !this.differsFrom(config);
        if (remote) {
            try {
                StorageDirs dirs = StorageDirs.getInstance();
                try (OutputStream os = new FileOutputStream(new File(dirs.resolveDir(), path))) {
                    os.write(this.config.toString().getBytes());
                }
            } catch (IOException writeError) {
                log(5, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), Log.getStackTraceString(writeError));
            }

            // Runs even if the write failed, so a stored selection that is absent from the new
            // config is replaced by this config's default.
            this.refreshActiveSite();
            return remote;
        }

        // Unchanged config: only refresh the file's timestamp
        StorageDirs dirs = StorageDirs.getInstance();
        (new File(dirs.resolveDir(), path)).setLastModified(System.currentTimeMillis());
        return remote;
    }

    private static boolean isGroupEmpty(SiteGroup g) {
        return g.siteIds.isEmpty();
    }

    public final JSONObject getConfig() {
        // Returns the nested config object, or a new empty object when it is absent, so callers
        // need no null check; changes made to that empty object are not kept.
        JSONObject configObject = this.config.optJSONObject("config");
        return configObject != null?configObject:new JSONObject();
    }

    public final List<SiteGroup> getGroups() {
        return this.groups;
    }

    public final Account getMotd() {
        return this.motd;
    }

    /**
     * Linear search by key; key must be non-null. Returns null when no operator matches.
     */
    public final Operator getOperatorByKey(String key) {
        for (Operator operator : operators) {
            if (key.equals(operator.getKey())) {
                return operator;
            }
        }
        return null;
    }

    public final List<Operator> getOperators() {
        return this.operators;
    }

    // Returns true when both configs hold equal JSON
    private boolean differsFrom(ServerConfig config) {
        // A null other counts as not equal, so saveTo writes in that case.
        if (config == null) {
            return false;
        }
        try {
            return JsonCompare.jsonEquals(this.config, config.config);
        } catch (JSONException compareError) {
            return false;
        }
    }

    public final List<Site> getSites() {
        return this.sites;
    }

    public final boolean hasNoSites() {
        return this.sites.isEmpty();
    }

    /**
     * A null id, such as an unset preference, returns null without touching the map.
     */
    public final Site getSiteById(String siteId) {
        Site result = null;
        if (siteId != null) {
            result = this.sitesById.get(siteId);
        }

        return result;
    }

    public final Site getSelectedSite() {
        return this.getSiteById(this.activeSiteId);
    }

    /**
     * site must be non-null. Returns this config's own instance with the same id, or else the
     * resolved active site, which may be null.
     */
    public final Site getSiteOrDefault(Site site) {
        Site s = this.sitesById.get(site.siteId);
        s = s != null?s:this.resolveActiveSite();
        return s;
    }

    final long getAgeSeconds() {
        long result;
        if (this.loadedAt == 0L) {
            result = -1L;
        } else {
            // Whole seconds since loadedAt, truncated; for example 2500 ms gives 2.
            result = (SystemClock.elapsedRealtime() - this.loadedAt) / 1000L;
        }

        return result;
    }

    final Site resolveActiveSite() {
        // The preference wins when it names a site in this config. Otherwise the construction-time
        // default becomes the new stored selection.
        SharedPreferences prefs = AppController.getSettings();
        String s0 = prefs.getString("SiteSelectionActive", (String)null);
        Site s = this.getSiteById(s0);
        if (s != null) {
            return s;
        }

        s = this.getSelectedSite();
        if (s == null) {
            log(5, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), "getActiveSite: no site");
            return null;
        }

        AppController.getSettingsEditor().putString("SiteSelectionActive", s.siteId).apply();
        // A non-null stored id means the earlier choice is missing from this config, which is
        // logged at warn; otherwise this is first initialization, logged at debug.
        if (s0 != null) {
            log(5, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), "selected siteId unavailable, switching to automatic");
        } else {
            log(3, decodeString(new byte[]{1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0}, true, new int[]{0, 12, 172, 0}).intern(), "initializing site selection preferences");
        }

        return s;
    }

    /**
     * An unknown id leaves the stored preference unchanged and returns null.
     */
    public final Site selectSite(String siteId) {
        Site site = this.getSiteById(siteId);
        if (site != null) {
            AppController.getSettingsEditor().putString("SiteSelectionActive", siteId).apply();
        }

        return site;
    }

    private void refreshActiveSite() {
        this.resolveActiveSite();
    }

    /**
     * Priority follows android.util.Log levels, where 3 is DEBUG and 5 is WARN. Messages are
     * dropped while AppLog.sink is null.
     */
    private static void log(int priority, String tag, String message) {
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(priority, tag, message);
        }
    }

    // Decodes a slice of encodedChars: maps, chains, rotates, optionally reverses and shifts the chars
    private static String decodeString(byte[] flags, boolean reverse, int[] params) {
        // params are read as offset, length, shift and rotation. offset+length must lie within
        // encodedChars, and flags, when given, needs at least length entries.
        DecodeCursor cursor = new DecodeCursor();
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] source = encodedChars;
        if (source != null) {
            // Maps every char of the table first, including those outside the requested slice.
            int sourceLength = source.length;
            char[] mapped = new char[sourceLength];
            for (int i = 0; i < sourceLength; i++) {
                mapped[i] = CharTable.lookup(source[i]);
            }
            source = mapped;
        }

        char[] chars = new char[length];
        System.arraycopy(source, offset, chars, 0, length);
        if (flags != null) {
            char[] combined = new char[length];
            cursor.index = 0;
            char previous = '\0';
            // Each output char depends on the previous output char, starting from '\0', so the
            // steps must run left to right. A flag value of 1 picks one combiner and any other
            // value picks the other.
            while (cursor.index < length) {
                if (flags[cursor.index] == 1) {
                    combined[cursor.index] = DecoderForms.K(chars[cursor.index], previous);
                } else {
                    combined[cursor.index] = Scramble.Combiner.combine(chars[cursor.index], previous);
                }
                previous = combined[cursor.index];
                CursorOps.advance(cursor, cursor);
            }
            chars = combined;
        }

        // Rotates left by rotation places; for example, length 5 with rotation 2 turns abcde into
        // cdeab.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            int split = length - rotation;
            System.arraycopy(copy, 0, chars, split, rotation);
            System.arraycopy(copy, rotation, chars, 0, split);
        }

        // Reversal comes after rotation and the shift after both. The shift subtracts from each
        // char with 16-bit wraparound.
        if (reverse) {
            char[] reversed = new char[length];
            cursor.index = 0;
            while (cursor.index < length) {
                reversed[cursor.index] = chars[length - cursor.index - 1];
                cursor.index++;
            }
            chars = reversed;
        }

        if (shift > 0) {
            cursor.index = 0;
            while (cursor.index < length) {
                chars[cursor.index] = (char) (chars[cursor.index] - shift);
                cursor.index++;
            }
        }

        return new String(chars);
    }

    /**
     * The static initializer calls this before any decodeString use; decodeString maps the table
     * into a fresh array and leaves this one unchanged.
     */
    static void initEncodedChars() {
        encodedChars = new char[]{'\u866b', '\u87f6', '\u87f1', '\u87f4', '\u87f8', '\u87e7', '\u87e4', '\u87f5', '\u87fb',
                '\u87c2', '\u87f5', '\u87ea'};
    }

    /**
     * Built from a JSON group whose group and display-name fields are required. siteIds starts
     * empty and is filled by ServerConfig's constructor as sites that reference this group are
     * parsed.
     */
    public static final class SiteGroup implements SiteModel.GroupEntry {
        final ArrayList<String> siteIds = new ArrayList<>();
        final String groupId;
        private final String displayName;

        SiteGroup(JSONObject object) throws JSONException {
            groupId = object.getString("group");
            displayName = object.getString("display-name");
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SiteGroup)) {
                return false;
            }
            SiteGroup group = (SiteGroup) other;
            // Site ids are compared by size and containment, so order does not matter: [a, b]
            // equals [b, a].
            return groupId.equals(group.groupId) && displayName.equals(group.displayName)
                    && siteIds.size() == group.siteIds.size() && siteIds.containsAll(group.siteIds);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(groupId, displayName, siteIds);
        }

        @Override
        public final String getId() {
            return groupId;
        }

        @Override
        public final String getDisplayName() {
            return displayName;
        }

        @Override
        public final List getSiteIds() {
            return siteIds;
        }
    }

    /**
     * Built from one entry of the operators object. All five string fields are required, while hni
     * is optional.
     */
    public static final class Operator implements OperatorModel.OperatorEntry {
        private static char keyWord3 = '\u4933';
        private static char keyWord2 = '\u00c6';
        private static char keyWord1 = '\ue8fa';
        private static char keyWord0 = '\u703d';
        private ArrayList<String> hnis = new ArrayList<>();
        private String key;
        private String activationUrl;
        private String operatorName;
        private String printedName;
        private String loginLogoId;
        private String country;
        private Locale locale;

        Operator(JSONObject object, String key) throws JSONException {
            this.key = key;
            activationUrl = object.getString("activation-url");
            operatorName = object.getString("operator-name");
            printedName = object.getString("printed-name");
            loginLogoId = object.getString("login-logo-id");
            country = object.getString("country");
            // A locale holding only the country; getCountryName renders it in the device's default
            // language.
            locale = new Locale("", country);
            try {
                JSONArray array = object.optJSONArray("hni");
                if (array == null) {
                    return;
                }
                for (int i = 0; i < array.length(); i++) {
                    // Each hni entry is stored through toString, so a number becomes its decimal
                    // text.
                    hnis.add(array.get(i).toString());
                }
            } catch (JSONException hniError) {
                // Entries read before the failure stay in hnis, and the error is logged at warn.
                char[] data = {'\u4cfd', '\u1eb6', '\ua393', '\u8402', '\u3f53', '\u1d22', '\ud7bd', '\u1982', '\uac0b',
                        '\u1821', '\uf9ee', '\u9e90'};
                float complexToFloat = TypedValue.complexToFloat(0);
                // complexToFloat(0) yields 0.0, so the sign term is 0 and length stays 12, the
                // full data length.
                int length = 12 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
                String tag = decodeTag(data, length).intern();
                log(5, tag, Log.getStackTraceString(hniError));
            }
        }

        @Override
        public final String getKey() {
            return key;
        }

        @Override
        public final String getActivationUrl() {
            return activationUrl;
        }

        @Override
        public final String getOperatorName() {
            return operatorName;
        }

        @Override
        public final String getPrintedName() {
            return printedName;
        }

        @Override
        public final String getLoginLogoId() {
            return loginLogoId;
        }

        @Override
        public final String getCountryName() {
            return locale.getDisplayCountry();
        }

        @Override
        public final List<String> getHnis() {
            return hnis;
        }

        // Decodes char pairs with 16 mixing rounds each
        private static String decodeTag(char[] data, int length) {
            // Works on two chars at a time, so data must have even length. Each pair gets 16
            // rounds, with sum starting at 58224 and dropping by 40503 per round, and the result
            // is cut to length chars.
            PairCursor cursor = new PairCursor();
            char[] result = new char[data.length];
            cursor.index = 0;
            char[] pair = new char[2];
            while (cursor.index < data.length) {
                pair[0] = data[cursor.index];
                pair[1] = data[cursor.index + 1];
                int sum = 58224;
                for (int round = 0; round < 16; round++) {
                    // The second char is updated from the first, then the first from the new
                    // second, so the two updates must stay in this order.
                    pair[1] = ((Rounds.Mixer) null)
                            .mix(pair[1], pair[0] + sum ^ (pair[0] << 4) + (char) (int) (keyWord0 ^ 0x92aded83ff4ca3beL),
                            pair[0] >>> 5, keyWord1);
                    pair[0] = ((Rounds.Mixer) null)
                            .mix(pair[0], pair[1] + sum ^ (pair[1] << 4) + (char) (int) (keyWord2 ^ 0x92aded83ff4ca3beL),
                            pair[1] >>> 5, keyWord3);
                    sum -= 40503;
                }
                result[cursor.index] = pair[0];
                result[cursor.index + 1] = pair[1];
                PairCursorOps.advance(cursor, cursor);
            }
            return new String(result, 0, length);
        }
    }

    /**
     * Built from one sites entry; the no-argument constructor gives a site with empty strings,
     * zero coordinates and no endpoints.
     */
    public static final class Site implements SiteModel.SiteEntry, Events.ServerDetails {
        private JSONObject json = new JSONObject();
        public String siteId = "";
        String groupIdRef = "";
        public String shortName = "";
        private String longName = "";
        private String line1 = "";
        private String line2 = "";
        public String dns = "";
        public JSONArray endpoints = new JSONArray();
        String flagId = "";
        private double latitude = 0.0;
        private double longitude = 0.0;
        private String revId = "";

        public Site() {}

        public Site(JSONObject json) throws JSONException {
            this.json = json;
            siteId = json.getString("id");
            groupIdRef = json.getString("group");
            shortName = json.getString("display-name-short");
            longName = json.getString("display-name-long");
            line1 = json.getString("display-name-line1");
            line2 = json.optString("display-name-line2", "");
            dns = json.getString("dns");
            flagId = json.getString("flag-id");
            revId = json.getString("rev-id");
            try {
                // Coordinates come from ui-location when present, else from top-level latitude and
                // longitude; if neither exists the exception propagates.
                JSONObject location = json.getJSONObject("ui-location");
                latitude = location.getDouble("latitude");
                longitude = location.getDouble("longitude");
            } catch (JSONException locationError) {
                latitude = json.getDouble("latitude");
                longitude = json.getDouble("longitude");
            }
            try {
                // Without vset.v2, two defaults are used: UDP on port 2743 at index 0 and TCP on
                // port 443 at index 1.
                endpoints = json.getJSONObject("vset").getJSONArray("v2");
            } catch (JSONException vsetError) {
                (endpoints = new JSONArray()).put(0, new JSONObject().put("proto", "udp").put("port", 2743));
                endpoints.put(1, new JSONObject().put("proto", "tcp").put("port", 443));
            }
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Site)) {
                return false;
            }
            Site site = (Site) other;
            try {
                // Equality is by whole JSON content, so two sites whose fields match but whose
                // JSON differs, for example by an extra key, are not equal.
                return JsonCompare.jsonEquals(json, site.json);
            } catch (JSONException compareError) {
                return json.equals(site.json);
            }
        }

        @Override
        public final int hashCode() {
            return Objects.hash(json);
        }

        /**
         * Compares only dns and endpoints, so sites that differ in names or location still count
         * as the same endpoint; a failed comparison returns false.
         */
        public final boolean sameEndpoint(Site other) {
            if (this == other) {
                return true;
            }
            if (other == null) {
                return false;
            }
            if (!dns.equals(other.dns)) {
                return false;
            }
            try {
                return JsonCompare.jsonEquals(endpoints, other.endpoints);
            } catch (JSONException compareError) {
                return false;
            }
        }

        @Override
        public final String getId() {
            return longName;
        }

        @Override
        public final String getGroup() {
            return groupIdRef;
        }

        @Override
        public final String getShortName() {
            return shortName;
        }

        @Override
        public final String getLongName() {
            return longName;
        }

        @Override
        public final String getLine1() {
            return line1;
        }

        @Override
        public final String getLine2() {
            return line2;
        }

        @Override
        public final String getFlagId() {
            return flagId;
        }

        @Override
        public final double getLatitude() {
            return latitude;
        }

        @Override
        public final double getLongitude() {
            return longitude;
        }

        // The site as Events.ServerDetails: the id (getId above) is the name the screens show, the site id
        // is its tag, the flag names its icon.

        @Override
        public final String getTag() {
            return siteId;
        }

        @Override
        public final String getProtocol() {
            return flagId;
        }

        @Override
        public final String getCity() {
            return line1;
        }

        @Override
        public final String getDisplayName() {
            return longName;
        }

        @Override
        public final String getIp() {
            return dns;
        }

        @Override
        public final String getCountryCode() {
            // Same value as getGroup and getType.
            return groupIdRef;
        }

        @Override
        public final String getType() {
            return groupIdRef;
        }
    }
}
