/*
 * Handles an incoming broadcast. It logs the action, and for one matching action it reads a query
 * string from the extras and splits it into URL-decoded parameters. It then logs separator
 * diagnostics, derives up to two extra values from one parameter, writes the raw query and the
 * found parameters to the app's settings, and reports preferences to analytics if the EULA helper
 * says it was accepted. Every literal is built by decodeString from a slice of the static
 * character table. The two static counters are advanced mod 128 throughout, and their parity picks
 * between paired branches, so earlier calls can change which branch a later call takes.
 */
package com.telteno.freedome.vpn.security.privacy.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.HashMap;

import o.jS;
import app.vpn.AnalyticsCore;
import app.vpn.AppController;
import app.vpn.AppLog;
import app.vpn.CodeClipboard;
import app.vpn.VpnHelper;

public class ExternalBroadcastReceiver extends BroadcastReceiver {
    /**
     * Shared with rotationCounter: each update stores a non-negative sum mod 128, so it stays
     * within 0..127. decodeString and parseQuery write it and onReceive reads it as the base for
     * its parity tests.
     */
    private static int rotationSlot = 0;
    /**
     * Updated like rotationSlot but by different call sites. decodeString reads it in its loop
     * without changing it, so every character of one decode writes the same value into
     * rotationSlot.
     */
    private static int rotationCounter = 1;
    /**
     * Source table that decodeString slices by offset and length. Each non-empty slice requested
     * below must lie within it, or indexing at offset plus position fails.
     */
    private static char[] encodedChars = {};
    /**
     * Per-position multiplier. Position i contributes i times this value, and only the low 16 bits
     * survive the cast to char, so position 0 adds nothing.
     */
    private static long xorKey = -6200454436498567562L;

    @Override
    public void onReceive(Context context, Intent intent) {
        int unused = 2 % 2;
        // The action is logged only when present. Every later test calls equals on the decoded
        // constant, so a null action matches nothing and the method ends without throwing.
        if (intent.getAction() != null) {
            AppLog.log(3, decodeString(0, 17, '\u00dc').intern(), intent.getAction());
        }
        // An action equal to this first constant skips all processing beyond the log line above.
        if (!decodeString(17, 36, '\u98e8').intern().equals(intent.getAction())) {
            // The parity of the unreduced sum chooses which constant causes an early return. For
            // example, rotationSlot 0 gives step 105, which is odd, so the slice at 53 is compared
            // and rotationCounter becomes 105.
            int step = rotationSlot + 105;
            rotationCounter = step % 128;
            if (step % 2 == 0) {
                boolean matches;
                try {
                    matches = decodeString(68, 33, '\0').intern().equals(intent.getAction());
                } catch (Exception e) {
                    throw e;
                }
                if (matches) {
                    return;
                }
            } else if (decodeString(53, 30, '\0').intern().equals(intent.getAction())) {
                return;
            }
            // Processing continues only for an action that differs from the slice at 83 and equals
            // the slice at 118.
            if (!decodeString(83, 35, '\u6761').intern().equals(intent.getAction())
                    && decodeString(118, 36, '\0').intern().equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                String query;
                // Missing extras give a null query, which the emptiness test below rejects.
                switch (extras != null ? 78 : 65) {
                    case 78:
                        {
                            // The default of null means an absent key also ends at the emptiness
                            // test.
                            query = extras.getString(decodeString(154, 8, '\u3155').intern(), null);
                            int next = rotationSlot + 45;
                            rotationCounter = next % 128;
                            if (next % 2 == 0) {}
                            int pad = 2 % 2;
                            break;
                        }
                    default:
                        {
                            query = null;
                            int pad = 2 % 2;
                            break;
                        }
                }
                // A null or empty query is logged as a warning and nothing is written to settings.
                if (TextUtils.isEmpty(query)) {
                    AppLog.log(5, decodeString(0, 17, '\u00dc').intern(), decodeString(162, 32, '\0').intern());
                    return;
                }
                AppLog.log(3, decodeString(0, 17, '\u00dc').intern(), decodeString(194, 25, '\0').intern());
                String tag = decodeString(0, 17, '\u00dc').intern();
                // Pairs are split on the one-character slice at 260 and keys from values on the
                // slice at 261. The same two separators are searched for again in the diagnostics
                // below.
                AbstractMap params = parseQuery(query, decodeString(260, 1, '\u2d95').intern(),
                        decodeString(261, 1, '\0').intern());
                // The order matters: slice 262 is later read into value, 273 into type, 283 into
                // extraValue, 293 into detailValue and 305 into tailValue. The same slices serve
                // as the preference keys.
                String[] paramNames = {decodeString(262, 11, '\uc484').intern(), decodeString(273, 10, '\u7727').intern(),
                        decodeString(283, 10, '\0').intern(), decodeString(293, 12, '\u996d').intern(),
                        decodeString(305, 8, '\0').intern()};
                // No pairs at all leads to the diagnostic branch; otherwise the parsed key set is
                // logged and values are checked for stray names.
                switch (params.isEmpty() ? 17 : 57) {
                    case 17:
                        {
                            int next = rotationSlot + 105;
                            rotationCounter = next % 128;
                            if (next % 2 == 0) {}
                            AppLog.log(5, tag, decodeString(313, 23, '\0').intern());
                            // Log which known parameter names appear with unexpected separators
                            for (int index = 0; index < 5; index++) {
                                String name = paramNames[index];
                                if (query.contains(new StringBuilder().append(decodeString(336, 3, '\0').intern())
                                        .append(name).toString())) {
                                    AppLog.log(3, tag,
                                            new StringBuilder().append(decodeString(339, 21, '\ua135').intern())
                                            .append(name).toString());
                                }
                                if (query.contains(new StringBuilder().append(name)
                                        .append(decodeString(360, 3, '\0').intern()).toString())) {
                                    AppLog.log(3, tag,
                                            new StringBuilder().append(decodeString(363, 18, '\0').intern()).append(name)
                                            .append(decodeString(360, 3, '\0').intern()).toString());
                                }
                                if (query.contains(new StringBuilder().append(name)
                                        .append(decodeString(381, 3, '\u3286').intern()).toString())) {
                                    AppLog.log(3, tag,
                                            new StringBuilder().append(decodeString(363, 18, '\0').intern()).append(name)
                                            .append(decodeString(381, 3, '\u3286').intern()).toString());
                                }
                            }
                            // These two tests record which separators occur in a query that
                            // yielded no pairs, for example one whose pairs all lacked the
                            // key-value separator.
                            if (query.contains(decodeString(260, 1, '\u2d95').intern())) {
                                AppLog.log(3, tag, decodeString(384, 19, '\u0341').intern());
                            }
                            // Selector 0 means the key-value separator is present, which routes to
                            // the default branch and its log line.
                            switch (query.contains(decodeString(261, 1, '\0').intern()) ? 0 : 1) {
                                case 1:
                                    break;
                                default:
                                    AppLog.log(3, tag, decodeString(403, 19, '\0').intern());
                                    break;
                            }
                            break;
                        }
                    default:
                        {
                            AppLog.log(3, tag,
                                    new StringBuilder().append(decodeString(422, 13, '\0').intern())
                                    .append(params.keySet().toString()).toString());
                            // The collection's toString output is one bracketed, comma-separated
                            // string. The test is a plain substring search, so a name embedded in
                            // any value, or spanning two values, counts as found.
                            String values = params.values().toString();
                            // Warn when a parameter name shows up inside the parsed values
                            for (int index = 0; index < 5; index++) {
                                int next = rotationSlot + 19;
                                rotationCounter = next % 128;
                                String name;
                                switch (next % 2 == 0 ? 0 : 1) {
                                    case 0:
                                        {
                                            name = paramNames[index];
                                            boolean contains = values.contains(name);
                                            try {
                                                ((ExternalBroadcastReceiver) null).superHashCode();
                                            } catch (Throwable t) {
                                                throw t;
                                            }
                                            if (contains) {
                                                break;
                                            }
                                            continue;
                                        }
                                    default:
                                        // A found name breaks out of the switch to the warning
                                        // below; otherwise the loop moves on to the next name.
                                        name = paramNames[index];
                                        if (values.contains(name)) {
                                            break;
                                        }
                                        continue;
                                }
                                // One warning is logged per parameter name found inside the
                                // values.
                                AppLog.log(5, tag,
                                        new StringBuilder().append(decodeString(435, 16, '\0').intern()).append(name)
                                        .append(decodeString(451, 26, '\u02b4').intern()).toString());
                            }
                            break;
                        }
                }
                // HashMap.get returns null for absent keys, so each of these five may be null and
                // is checked before use.
                String type = (String) params.get(decodeString(273, 10, '\u7727').intern());
                String value = (String) params.get(decodeString(262, 11, '\uc484').intern());
                String extraValue = (String) params.get(decodeString(283, 10, '\0').intern());
                String detailValue = (String) params.get(decodeString(293, 12, '\u996d').intern());
                String tailValue = (String) params.get(decodeString(305, 8, '\0').intern());
                String parsedValue = null;
                String parsedSecondary = null;
                int handled = 0;
                // For the type equal to slice 477, value itself may hold nested pairs.
                if (decodeString(477, 6, '\0').intern().equals(type)) {
                    int next = rotationSlot + 121;
                    rotationCounter = next % 128;
                    if (next % 2 == 0) {}
                    if (value != null) {
                        int inner = rotationSlot + 111;
                        rotationCounter = inner % 128;
                        if (inner % 2 == 0) {}
                        // A value starting with slice 483 is normalised first. replaceAll treats
                        // slice 484 as a regular expression and replaces matches with slice 483.
                        // The result is parsed with 483 between pairs and 486 between key and
                        // value, and only the keys at 487 and 490 are kept.
                        if (value.startsWith(decodeString(483, 1, '\0').intern())) {
                            AbstractMap nested = parseQuery(
                                    value.replaceAll(decodeString(484, 2, '\uddc6').intern(),
                                            decodeString(483, 1, '\0').intern()),
                                    decodeString(483, 1, '\0').intern(), decodeString(486, 1, '\ueece').intern());
                            parsedValue = (String) nested.get(decodeString(487, 3, '\u88c9').intern());
                            parsedSecondary = (String) nested.get(decodeString(490, 3, '\udfd0').intern());
                        } else {
                            // A value without the leading marker is kept whole as parsedValue.
                            parsedValue = value;
                            int pad = 2 % 2;
                        }
                    } else {
                        parsedValue = value;
                        int pad = 2 % 2;
                    }
                    // Both arms of the conditional yield 1, so a non-null parsedValue marks the
                    // query as handled whatever the parity.
                    if (parsedValue != null) {
                        int inner = rotationSlot + 119;
                        rotationCounter = inner % 128;
                        handled = inner % 2 == 0 ? 1 : 1;
                    }
                } else {
                    String candidate = value;
                    if (candidate != null) {
                        // Selector 34 means the value is non-empty; an empty value falls to the
                        // warning in the default arm.
                        switch (!candidate.isEmpty() ? 34 : 32) {
                            case 34:
                                {
                                    // Parity selects the type constant to compare. For example,
                                    // rotationSlot 10 gives next 15, which is odd, so the selector
                                    // is 0 and type must equal slice 569. An even sum compares
                                    // against slice 4158 instead.
                                    int next = rotationSlot + 5;
                                    rotationCounter = next % 128;
                                    checkType: {
                                        switch (next % 2 == 0 ? 1 : 0) {
                                            case 0:
                                                if (decodeString(569, 6, '\0').intern().equals(type)) {
                                                    // A matching type only leaves the inner switch and
                                                    // goes on to the length check. A mismatch jumps past
                                                    // the whole labelled block to the not-handled log.
                                                    break;
                                                }
                                                break checkType;
                                            default:
                                                if (decodeString(4158, 92, '\0').intern().equals(type)) {
                                                    break;
                                                }
                                                break checkType;
                                        }
                                        int inner = rotationSlot + 33;
                                        rotationCounter = inner % 128;
                                        // The length limit depends on parity. For example,
                                        // rotationSlot 7 gives inner 40, which is even, so
                                        // candidates shorter than 110 pass; an odd sum allows only
                                        // fewer than 64 characters.
                                        if (inner % 2 == 0 ? candidate.length() < 110 : candidate.length() < 64) {
                                            AppLog.log(3, decodeString(0, 17, '\u00dc').intern(),
                                                    decodeString(575, 13, '\u8a66').intern());
                                            // A non-null result of validateCode replaces the
                                            // candidate; otherwise the original string is passed
                                            // on unchanged.
                                            String decoded = CodeClipboard.validateCode(candidate);
                                            switch (decoded != null ? 1 : 0) {
                                                case 1:
                                                    candidate = decoded;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            jS.b(candidate, null);
                                            handled = 1;
                                            // This unlabelled break leaves the switch on the
                                            // selector 34, so the not-handled log and the reset of
                                            // handled below are skipped.
                                            break;
                                        }
                                    }
                                    // This is reached on a type mismatch or a failed length check.
                                    // handled stays 0 and the value is stored as received.
                                    AppLog.log(3, decodeString(0, 17, '\u00dc').intern(), decodeString(588, 30, '\0').intern());
                                    handled = 0;
                                    break;
                                }
                            default:
                                AppLog.log(5, decodeString(0, 17, '\u00dc').intern(), decodeString(618, 21, '\0').intern());
                                handled = 0;
                                break;
                        }
                    } else {
                        // A missing value gets the same warning as an empty one.
                        AppLog.log(5, decodeString(0, 17, '\u00dc').intern(), decodeString(618, 21, '\0').intern());
                        handled = 0;
                    }
                }
                // This substitution runs before the editor writes, so the persisted value is the
                // slice at 493 and the persisted query is the regex-rewritten one, not the
                // incoming text.
                if (handled != 0) {
                    value = decodeString(493, 4, '\u40cc').intern();
                    query = query.replaceAll(decodeString(497, 17, '\uc0eb').intern(), decodeString(514, 16, '\0').intern());
                }
                // All writes are batched on one editor and published by the single apply call at
                // the end.
                SharedPreferences.Editor editor = AppController.getSettingsEditor();
                // The query is non-empty here, so this key is written on every run that gets this
                // far.
                editor.putString(decodeString(530, 8, '\0').intern(), query);
                // Null fields are skipped rather than passed in. SharedPreferences treats
                // putString with null as a removal, so skipping keeps any previously stored value.
                if (detailValue != null) {
                    editor.putString(decodeString(293, 12, '\u996d').intern(), detailValue);
                }
                if (extraValue != null) {
                    editor.putString(decodeString(283, 10, '\0').intern(), extraValue);
                }
                switch (type != null ? 67 : 17) {
                    case 17:
                        break;
                    default:
                        {
                            editor.putString(decodeString(273, 10, '\u7727').intern(), type);
                            break;
                        }
                }
                switch (value != null ? 28 : 45) {
                    case 45:
                        break;
                    default:
                        {
                            editor.putString(decodeString(262, 11, '\uc484').intern(), value);
                            break;
                        }
                }
                if (tailValue != null) {
                    editor.putString(decodeString(305, 8, '\0').intern(), tailValue);
                }
                if (parsedValue != null) {
                    // The nested values go under their own keys, so they never overwrite the raw
                    // value key.
                    editor.putString(decodeString(538, 13, '\uf74f').intern(), parsedValue);
                }
                if (parsedSecondary != null) {
                    editor.putString(decodeString(551, 18, '\0').intern(), parsedSecondary);
                    // Here the roles are swapped: rotationCounter is the base and rotationSlot
                    // receives the result.
                    int next = rotationCounter + 35;
                    rotationSlot = next % 128;
                    if (next % 2 == 0) {
                        int pad = 2 % 2;
                    }
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the report below already sees the new values.
                editor.apply();
                // Analytics is asked to report only when the EULA check passes; the settings are
                // stored either way.
                if (VpnHelper.isEulaAccepted()) {
                    AnalyticsCore.reportPreferences();
                }
            }
        }
    }

    // Splits the input into key/value pairs and URL-decodes them into a map.
    private static HashMap<String, String> parseQuery(String input, String pairSeparator, String keyValueSeparator) {
        int unused = 2 % 2;
        // Duplicate keys keep the last pair seen, because HashMap.put replaces earlier entries.
        HashMap<String, String> result = new HashMap<>();
        String[] pairs;
        try {
            // The separator is a regular expression, and limit 0 drops trailing empty strings. An
            // empty input still yields one empty element, which then fails the pair test and is
            // logged.
            pairs = input.split(pairSeparator, 0);
        } catch (Exception e) {
            throw e;
        }
        int length = pairs.length;
        int unusedAgain = 2 % 2;
        for (int index = 0; index < length; index++) {
            int step = rotationCounter + 95;
            rotationSlot = step % 128;
            if (step % 2 != 0) {}
            // Limit 2 splits only at the first separator. If the separator were a colon, "k:v:w"
            // would give key k and value "v:w".
            String[] pair = pairs[index].split(keyValueSeparator, 2);
            // An element without the key-value separator is logged with that separator in the
            // message and skipped.
            switch (pair.length == 2 ? 17 : 94) {
                case 94:
                    {
                        AppLog.log(5, decodeString(0, 17, '\u00dc').intern(),
                                new StringBuilder().append(decodeString(224, 25, '\0').intern()).append(keyValueSeparator)
                                .append(decodeString(249, 11, '\uf29e').intern()).toString());
                        int pad = 2 % 2;
                        break;
                    }
                default:
                    {
                        // The parity of rotationSlot plus 9 picks which of the two put calls below
                        // runs.
                        int next = rotationSlot + 9;
                        rotationCounter = next % 128;
                        int route = next % 2 == 0 ? 15 : 51;
                        try {
                            switch (route) {
                                case 15:
                                    {
                                        result.put(URLDecoder.decode(pair[1], decodeString(468, 2, '\u2134').intern()),
                                                URLDecoder.decode(pair[1], decodeString(4054, 5, '\u2134').intern()));
                                        break;
                                    }
                                default:
                                    {
                                        // Key and value are each URL-decoded with the charset
                                        // named by slice 219, so plus signs become spaces and
                                        // percent escapes become characters.
                                        result.put(URLDecoder.decode(pair[0], decodeString(219, 5, '\u2134').intern()),
                                                URLDecoder.decode(pair[1], decodeString(219, 5, '\u2134').intern()));
                                        break;
                                    }
                            }
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            AppLog.log(5, decodeString(0, 17, '\u00dc').intern(), Log.getStackTraceString(e));
                            break;
                        }
                        int pad = 2 % 2;
                        break;
                    }
            }
        }
        return result;
    }

    // Decodes a string from the encoded character table.
    private static String decodeString(int offset, int length, char key) {
        // With no table there is nothing to slice, so this returns before any buffer or counter
        // work.
        if (encodedChars.length == 0) return "";
        int unused = 2 % 2;
        char[] chars = new char[length];
        int index = 0;
        // This counter update has no effect on the decoded characters; both arms of the switch
        // below do nothing.
        int step = rotationCounter + 25;
        rotationSlot = step % 128;
        switch (step % 2 != 0 ? 75 : 44) {
            case 44:
                {
                    int pad = 2 % 2;
                    break;
                }
            default:
                break;
        }
        while (true) {
            switch (index < length ? 66 : 1) {
                case 66:
                    {
                        int counter;
                        try {
                            counter = rotationCounter;
                        } catch (Exception e) {
                            throw e;
                        }
                        // rotationCounter is not changed inside the loop, so each iteration stores
                        // the same value into rotationSlot.
                        int next = counter + 27;
                        int slot = next % 128;
                        try {
                            rotationSlot = slot;
                            int parity = next % 2;
                        } catch (Exception e) {
                            throw e;
                        }
                        // The XOR is done in long arithmetic and cut to the low 16 bits. For
                        // example, position 0 yields table[offset] ^ key, and position 1 yields
                        // table[offset+1] ^ key ^ (low bits of xorKey).
                        chars[index] = (char) (int) (encodedChars[offset + index] ^ index * xorKey ^ key);
                        index++;
                        continue;
                    }
                default:
                    // The string is built once the position reaches the requested length, so its
                    // length always equals the length argument.
                    return new String(chars);
            }
        }
    }

    /**
     * Returns the identity-style hash inherited through BroadcastReceiver. Within this class it is
     * called only from the values check in onReceive.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
