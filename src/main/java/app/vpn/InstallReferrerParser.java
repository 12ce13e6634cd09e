/*
 * Fetches the install referrer from the Play install referrer service, parses it as a list of
 * URL-encoded key=value pairs joined by '&', and stores the attribution fields in the app
 * settings. requestReferrer connects a client. Its listener reads the referrer once and hands it
 * through receiveReferrer to handleReferrer, which truncates it, parses it with parseParams, logs
 * diagnostics, writes the settings and may trigger an analytics report. Log tags come from two
 * decodeString helpers, one on the listener and one on this class. Static int counters are shared
 * across the methods and are rewritten modulo 128 along each path.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewConfiguration;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Holds no instance state; every member of the class is static, so all callers share the key table
 * and counters.
 */
final class InstallReferrerParser {
    
    /**
     * Integer subkey table read by the outer decodeString. resetKeyTable replaces it with a new
     * empty array, and decodeString works on DecoderForms-transformed copies rather than changing
     * it.
     */
    private static int[] keyTable;
    
    /**
     * Counters updated as a side step in most methods. Each update takes a sum modulo 128, so
     * values stay in 0..127; for example slotIndex 1 + 57 = 58 gives tempSlot 58.
     */
    private static int slotIndex = 1, primeSlotA = 1, tempSlot, primeSlotB;
    
    static {
        // Call reset to initialize the key table
        resetKeyTable();
        
        TypedValue.complexToFloat(0);
        // Runs once at class load, after the key table is set. tempSlot still holds its default 0
        // here, so slotIndex becomes (0 + 13) % 128 = 13.
        slotIndex = (tempSlot + 13) % 128;
    }

    // Relays the referrer from the listener to handleReferrer
    static void receiveReferrer(String referrer) {
        int counter = slotIndex + 57;
        tempSlot = counter % 128;
        int offsetParity = counter % 2;
        // Callers must pass a non-null string. handleReferrer only skips truncation for null and
        // then splits the referrer in parseParams.
        handleReferrer(referrer);
        int check = slotIndex + 75;
        tempSlot = check % 128;
        if (check % 2 != 0) {
            int zero = 81 / 0;
        }
    }

    /**
     * Starts an asynchronous connection, so this method returns before any referrer is read and
     * the result arrives later on the listener. A SecurityException raised while building or
     * connecting is swallowed, and nothing is logged or stored.
     */
    static void requestReferrer(Context context) {
        try {
            InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
            int counter = slotIndex + 53;
            tempSlot = counter % 128;
            int offsetParity = counter % 2;
            // The anonymous listener carries its own static counters, a mask char and a char
            // table, and only its decodeString uses them.
            client.startConnection(new InstallReferrerStateListener() {
                private static int tempIndexA, tempIndexB = 1, tempIndex;
                private static int offset = 1;
                private static char mask = '\ub3e8';
                private static char[] table = {};

                @Override
                public final void onInstallReferrerSetupFinished(int responseCode) {
                    int charCode1 = offset + 51;
                    tempIndex = charCode1 % 128;
                    int offsetVal1 = charCode1 % 2;
                    
                    int param2 = 1;
                    // The labeled block lets both non-OK branches jump straight to the failure
                    // logging after it, while the success path ends with the return inside the
                    // block.
                    failed: {
                        if (offsetVal1 != 0) {
                            int zero = 0 / 0;
                            // Response code 0 is the client's OK response. Any other code, such as
                            // service unavailable or feature not supported, goes to the failure
                            // log.
                            if (responseCode != 0) {
                                break failed;
                            }
                        } else if (responseCode != 0) {
                            break failed;
                        }
                        int charCode2 = offset + 105;
                        tempIndex = charCode2 % 128;
                        int offsetVal2 = charCode2 % 2;
                        
                        try {
                            // getInstallReferrer makes a remote call that can throw
                            // RemoteException. The string is forwarded only when it is non-null
                            // and non-empty, which keeps null out of handleReferrer.
                            String string = client.getInstallReferrer().getInstallReferrer();
                            if (!TextUtils.isEmpty(string)) {
                                receiveReferrer(string);
                            }
                        } catch (RemoteException e) {
                            long elapsed = android.os.Process.getElapsedCpuTime();
                            // The length is 15 minus the sign of the elapsed CPU time, so a
                            // positive time gives 14. With the empty input array it goes unused,
                            // because decodeString returns first.
                            int length = 15 - (elapsed < 0L ? -1 : (elapsed == 0L ? 0 : 1));
                            byte key = (byte) (106 - Color.alpha(0));
                            Object[] output = new Object[1];
                            decodeString(length, key, new char[]{}, output);
                            String tag = ((String) output[0]).intern();
                            String stackTrace = Log.getStackTraceString(e);
                            AppLog.LogSink loggerInstance2 = AppLog.sink;
                            if (loggerInstance2 != null) {
                                // Level 5 matches android.util.Log.WARN. The stack trace is logged
                                // only when a sink is installed, and the connection is still
                                // closed below.
                                loggerInstance2.log(5, tag, stackTrace);
                            }
                        }
                        // Closes the client after the single read.
                        // onInstallReferrerServiceDisconnected does nothing, so no reconnect is
                        // attempted.
                        client.endConnection();
                        int check2 = offset + 97;
                        tempIndex = check2 % 128;
                        int offsetFlag = check2 % 2;
                        if (offsetFlag != 0) {
                            ((Object) null).hashCode();
                        }
                        return;
                    }
                    // Reached for any non-OK response, with the numeric code in the message; for
                    // example code 1 gives "Referrer query failed: 1".
                    String message = "Referrer query failed: " + responseCode;
                    // The trimmed length of an empty string is 0, so length is 14.
                    int length = 14 - TextUtils.getTrimmedLength("");
                    byte key = (byte) ((android.os.Process.myTid() >> 22) + 106);
                    Object[] output = new Object[1];
                    decodeString(length, key, new char[]{}, output);
                    String tag = ((String) output[0]).intern();
                    AppLog.LogSink loggerInstance = AppLog.sink;
                    // param2 is 1, so this test is true exactly when a sink is installed.
                    if ((loggerInstance == null ? 0 : param2) != 0) {
                        int check = offset + 7;
                        tempIndex = check % 128;
                        int checkParity = check % 2;
                        loggerInstance.log(5, tag, message);
                    }
                }

                @Override
                public final void onInstallReferrerServiceDisconnected() {
                    // the referrer is read once, right after the connection is set up
                }

                // Cipher-based string decryption method
                private static void decodeString(int length, byte param, char[] input, Object[] output) {
                    // An empty input yields the empty string at once. Both calls in this listener
                    // pass an empty array, so they return here.
                    if (input.length == 0) { output[0] = ""; return; }
                    CipherBlock block = new CipherBlock();
                    // Maps each table char through CharMapper into a fresh array and leaves the
                    // static table unchanged.
                    char[] charsCopy = table;
                    if (charsCopy != null) {
                        int n = charsCopy.length;
                        char[] substituted = new char[n];
                        for (int i = 0; (i < n ? 72 : 0) == 72; ++i) {
                            int counter = tempIndexA + 95;
                            tempIndexB = counter % 128;
                            int offsetParity = counter % 2;
                            substituted[i] = CharMapper.map(charsCopy[i]);
                        }
                        charsCopy = substituted;
                    }
                    
                    // base is the mapped mask and acts as the row width of a char grid: row r and
                    // column c select charsCopy[r * base + c].
                    char base = CharMapper.map(mask);
                    char[] result = new char[length];
                    int offset;
                    // With an odd length the last char is decoded on its own, and offset marks the
                    // end of the paired region. With an even length every char belongs to a pair.
                    if (length % 2 != 0) {
                        int counter = tempIndexB + 101;
                        tempIndexA = counter % 128;
                        int offsetParity = counter % 2;
                        if (offsetParity != 0) {
                            offset = length + 16;
                            result[offset] = (char) (input[offset] >> param);
                        } else {
                            offset = length - 1;
                            result[offset] = (char) (input[offset] - param);
                        }
                    } else {
                        offset = length;
                    }
                    
                    if (offset > 1) {
                        int counter = tempIndexA + 111;
                        tempIndexB = counter % 128;
                        int offsetParity = counter % 2;
                        block.index = 0;
                        
                        // Walks the input two chars at a time. block.index advances by 2 each
                        // pass, so the input must hold at least offset chars.
                        while (block.index < offset) {
                            block.charA = input[block.index];
                            block.charB = input[block.index + 1];
                            if (block.charA == block.charB) {
                                int counter2 = tempIndexB + 83;
                                tempIndexA = counter2 % 128;
                                int offsetParity2 = counter2 % 2;
                                if (offsetParity2 != 0) {
                                    result[block.index] = (char) (block.charA % param);
                                    result[block.index >> 1] = (char) (block.charB >>> param);
                                } else {
                                    result[block.index] = (char) (block.charA - param);
                                    result[block.index + 1] = (char) (block.charB - param);
                                }
                            } else {
                                // For two different chars, DigraphLookup fills the row and column
                                // fields of block for both, and the branches below turn these into
                                // grid positions.
                                int lookupResult = DigraphLookup.lookup(block, block, base, block, block, base, block, block, base, block, block, base, block);
                                if (lookupResult == block.colB) {
                                    int combined = BitUtil.combine(block, block, base, base, block, block, base, base, block, base, block);
                                    int b = block.rowB * base + block.colB;
                                    result[block.index] = charsCopy[combined];
                                    result[block.index + 1] = charsCopy[b];
                                    int counter3 = tempIndexA + 85;
                                    tempIndexB = counter3 % 128;
                                    int parity = counter3 % 2;
                                } else {
                                    if (block.rowA == block.rowB) {
                                        int counter3 = tempIndexB + 95;
                                        tempIndexA = counter3 % 128;
                                        int offsetParity3 = counter3 % 2;
                                        // Same row: each column moves one step left with
                                        // wraparound; for example, with base 5, column 0 becomes
                                        // (0 + 5 - 1) % 5 = 4.
                                        block.colA = (block.colA + base - 1) % base;
                                        block.colB = (block.colB + base - 1) % base;
                                        lookupResult = block.rowA * base + block.colA;
                                        int resultCharB = block.rowB * base + block.colB;
                                        result[block.index] = charsCopy[lookupResult];
                                        result[block.index + 1] = charsCopy[resultCharB];
                                    } else {
                                        // Different rows and columns: the two chars swap columns
                                        // and keep their own rows.
                                        lookupResult = block.rowA * base + block.colB;
                                        int resultCharB = block.rowB * base + block.colA;
                                        result[block.index] = charsCopy[lookupResult];
                                        result[block.index + 1] = charsCopy[resultCharB];
                                    }
                                }
                            }
                            block.index += 2;
                        }
                    }
                    
                    for (int j = 0; j < length; ++j) {
                        // As the last step, every output char is XORed with the same 16-bit
                        // constant.
                        result[j] = (char) (result[j] ^ 0x359a);
                    }
                    output[0] = new String(result);
                }
            });
        } catch (SecurityException ignored) {
            return;
        }
    }

    // Splits the input into key/value pairs and URL-decodes them
    private static HashMap<String, String> parseParams(String input, String param, String key) {
        HashMap<String, String> paramMap = new HashMap<>();
        
        // split treats param as a regular expression and, with limit 0, drops trailing empty
        // strings. An empty input still yields one empty element, which fails the pair check below
        // and is logged.
        String[] paramPairs = input.split(param, 0);
        
        for (String element : paramPairs) {
            // Limit 2 splits only at the first separator, so a value may contain it; for example
            // "b=x=y" gives key b and value "x=y".
            String[] keyValue = element.split(key, 2);
            
            // An element without the separator is logged and skipped, never stored.
            if (keyValue.length != 2) {
                String logMessage = "parsing: pair separator '" + key + "' not found";
                Object[] output = new Object[1];
                decodeString(new int[0], (ViewConfiguration.getFadingEdgeLength() >> 16) + 14, output);
                String logTag = ((String) output[0]).intern();
                AppLog.LogSink loggerInstance = AppLog.sink;
                if (loggerInstance != null) {
                    int counter = slotIndex + 29;
                    tempSlot = counter % 128;
                    if (counter % 2 != 0) {
                        loggerInstance.log(2, logTag, logMessage);
                    } else {
                        loggerInstance.log(5, logTag, logMessage);
                    }
                }
            } else {
                int counter = slotIndex + 73;
                tempSlot = counter % 128;
                int offsetParity = counter % 2;
                try {
                    // URLDecoder turns %XX escapes into UTF-8 chars and '+' into a space. A
                    // malformed escape such as "%zz" throws IllegalArgumentException, and that
                    // pair is skipped after logging.
                    String decodedKey = URLDecoder.decode(keyValue[0], "UTF-8");
                    String decodedValue = URLDecoder.decode(keyValue[1], "UTF-8");
                    // A repeated key keeps its last value, since put overwrites; for example
                    // "a=1&a=2" maps a to 2.
                    paramMap.put(decodedKey, decodedValue);
                } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                    long elapsed = android.os.Process.getElapsedCpuTime();
                    Object[] output = new Object[1];
                    decodeString(new int[0], 15 - (elapsed < 0L ? -1 : (elapsed == 0L ? 0 : 1)), output);
                    String logTag = ((String) output[0]).intern();
                    String logMessage = Log.getStackTraceString(ex);
                    AppLog.LogSink loggerInstance = AppLog.sink;
                    if (loggerInstance != null) {
                        loggerInstance.log(5, logTag, logMessage);
                    }
                }
            }
        }
        
        // The map may be empty but is never null.
        return paramMap;
    }

    // Main referrer handling method
    private static void handleReferrer(String referrer) {
        Object[] tagOutput = new Object[1];
        decodeString(new int[0], 14 - TextUtils.indexOf("", "", 0, 0), tagOutput);
        String logTag = ((String) tagOutput[0]).intern();
        String logMessage = "Install referrer: received";
        
        AppLog.LogSink loggerInstance = AppLog.sink;
        if (loggerInstance != null) {
            // Level 3 matches android.util.Log.DEBUG.
            loggerInstance.log(3, logTag, logMessage);
        }
        
        String processedReferrer = referrer;
        // A referrer longer than 131072 chars is cut to its first 131072 chars before parsing and
        // storing. Shorter referrers pass unchanged.
        if (referrer != null) {
            int counter = tempSlot + 67;
            slotIndex = counter % 128;
            if (counter % 2 == 0) {
                int length = referrer.length();
                int nullLength = ((Object[]) null).length;
                if (length > 131072) {
                    processedReferrer = referrer.substring(0, 131072);
                }
            } else if (referrer.length() > 131072) {
                processedReferrer = referrer.substring(0, 131072);
            }
        }
        
        // Splits on '&' into pairs and on the first '=' within each pair; for example
        // "utm_source=a&utm_medium=b" gives utm_source=a and utm_medium=b.
        HashMap<String, String> parsedParams = parseParams(processedReferrer, "&", "=");
        
        // These names are checked in the diagnostics below.
        String[] utmParams = new String[]{"utm_content", "utm_medium", "utm_source", "utm_campaign", ""};
        String loginAttributionId = null;
        
        // When nothing parsed, the code logs which parameter names and separators still appear in
        // the raw text, to help tell an over-encoded referrer from a malformed one.
        if (parsedParams.isEmpty()) {
            AppLog.LogSink loggerInstance1 = AppLog.sink;
            if (loggerInstance1 != null) {
                loggerInstance1.log(5, logTag, "No data could be parsed");
            }
            for (String param : utmParams) {
                // "%26" is the URL escape of '&', so a hit such as "%26utm_source" means the
                // separators were encoded once more than the parser expects.
                if (processedReferrer.contains("%26" + param)) {
                    String message = "referrer contains %26" + param;
                    AppLog.LogSink loggerInstance2 = AppLog.sink;
                    if (loggerInstance2 != null) {
                        loggerInstance2.log(3, logTag, message);
                    }
                }
                if (processedReferrer.contains(param + "")) {
                    String message = "referrer contains " + param + "";
                    AppLog.LogSink loggerInstance2 = AppLog.sink;
                    if (loggerInstance2 != null) {
                        loggerInstance2.log(3, logTag, message);
                    }
                }
                if (processedReferrer.contains(param + "")) {
                    String message = "referrer contains " + param + "";
                    AppLog.LogSink loggerInstance2 = AppLog.sink;
                    if (loggerInstance2 != null) {
                        loggerInstance2.log(3, logTag, message);
                    }
                }
                int counter = slotIndex + 117;
                tempSlot = counter % 128;
                int offsetParity = counter % 2;
            }
            // A raw '&' or '=' is logged as well, since these are present even though no pair
            // parsed.
            if (processedReferrer.contains("&")) {
                int counter = tempSlot + 87;
                slotIndex = counter % 128;
                AppLog.LogSink loggerInstance2 = AppLog.sink;
                if (counter % 2 == 0) {
                    ((Object) null).hashCode();
                }
                if (loggerInstance2 != null) {
                    loggerInstance2.log(3, logTag, "referrer contains &");
                }
            }
            if (processedReferrer.contains("=")) {
                AppLog.LogSink loggerInstance2 = AppLog.sink;
                if (loggerInstance2 != null) {
                    loggerInstance2.log(3, logTag, "referrer contains =");
                }
            }
        } else {
            // In the parsed case the code logs the key set, then searches the joined values for
            // parameter names. These appear when an inner separator stayed encoded; for example
            // "utm_source=a%26utm_medium%3Db" decodes to the single value "a&utm_medium=b".
            logMessage = "parsed keys: " + parsedParams.keySet();
            AppLog.LogSink loggerInstance2 = AppLog.sink;
            if (loggerInstance2 != null) {
                int counter = tempSlot + 67;
                slotIndex = counter % 128;
                boolean offsetParity3 = counter % 2 == 0;
                loggerInstance2.log(3, logTag, logMessage);
            }
            
            String keyValueMap = parsedParams.values().toString();
            for (String param : utmParams) {
                if (keyValueMap.contains(param)) {
                    logMessage = "values contains " + param + ", referrer encoding error?";
                    AppLog.LogSink loggerInstance3 = AppLog.sink;
                    if (loggerInstance3 != null) {
                        int counter = slotIndex + 59;
                        tempSlot = counter % 128;
                        boolean offsetParity4 = counter % 2 == 0;
                        loggerInstance3.log(5, logTag, logMessage);
                    }
                }
            }
        }
        
        // A missing key reads as null, and null values are skipped when the settings are written.
        String utmMedium = parsedParams.get("utm_medium");
        String utmContent = parsedParams.get("utm_content");
        String utmSource = parsedParams.get("utm_source");
        String utmCampaign = parsedParams.get("utm_campaign");
        String unkeyedValue = parsedParams.get("");
        
        String loginOperator;
        boolean isPid;
        
        // Only this branch derives loginOperator. The else branch repeats the same test that just
        // failed, so there isPid is false and loginOperator stays null.
        if ("".equals(utmMedium)) {
            int counter = tempSlot + 105;
            slotIndex = counter % 128;
            int offsetParity5 = counter % 2;
            // A leading '_' marks a structured content value: each '+' becomes '_', and the string
            // is split on '_' into '-' pairs. For example "_pid-abc+src-x" becomes
            // "_pid-abc_src-x", whose elements "", "pid-abc" and "src-x" give pid abc; the first,
            // empty element is logged as unpaired.
            if (utmContent != null && utmContent.startsWith("_")) {
                HashMap<String, String> contentParams = parseParams(utmContent.replaceAll("\\+", "_"), "_", "-");
                loginOperator = contentParams.get("pid");
                loginAttributionId = contentParams.get("");
            } else {
                loginOperator = utmContent;
            }
            
            // isPid is true exactly when an operator was found, either from pid or from the whole
            // content value.
            if (loginOperator == null) {
                int counter2 = slotIndex + 43;
                tempSlot = counter2 % 128;
                int offsetParity6 = counter2 % 2;
                isPid = false;
            } else {
                isPid = true;
            }
        } else {
            isPid = "".equals(utmMedium);
            loginOperator = null;
        }
        
        if (isPid) {
            // The regex removes each "utm_content=" pair up to the next '&'; for example
            // "utm_source=a&utm_content=b" becomes "utm_source=a&". The stored utm_content is
            // replaced by "xxxx". A pair with an empty value is not matched, since the regex needs
            // at least one char.
            processedReferrer = processedReferrer.replaceAll("utm_content=[^&]+", "");
            utmContent = "xxxx";
        }
        
        // Save to SharedPreferences
        SharedPreferences.Editor settingsEditor = AppController.getSettingsEditor();
        // The possibly truncated and scrubbed referrer is always written. Each other field is
        // written only when present, so a value stored earlier under an absent key is kept.
        settingsEditor.putString("Referrer", processedReferrer);
        
        if (utmCampaign != null) {
            settingsEditor.putString("utm_campaign", utmCampaign);
        }
        
        if (utmSource != null) {
            settingsEditor.putString("utm_source", utmSource);
        }
        
        if (utmMedium != null) {
            int counter = slotIndex + 117;
            tempSlot = counter % 128;
            int offsetParity7 = counter % 2;
            settingsEditor.putString("utm_medium", utmMedium);
        }
        
        if (utmContent != null) {
            int counter = tempSlot + 5;
            slotIndex = counter % 128;
            boolean offsetParity8 = counter % 2 == 0;
            settingsEditor.putString("utm_content", utmContent);
        }
        
        if (unkeyedValue != null) {
            settingsEditor.putString("", unkeyedValue);
        }
        
        if (loginOperator != null) {
            settingsEditor.putString("loginOperator", loginOperator);
        }
        
        if (loginAttributionId != null) {
            settingsEditor.putString("loginAttributionId", loginAttributionId);
        }
        
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the report below reads the new values.
        settingsEditor.apply();
        
        // Reporting waits for EULA acceptance; without it the values are only stored.
        if (VpnHelper.isEulaAccepted()) {
            AnalyticsCore.reportPreferences();
        }
    }

    // Cipher-based string decryption method
    private static void decodeString(int[] input, int length, Object[] output) {
        // Returns the empty string for an empty input. Each call in this class passes an empty
        // array, so this return is the path those calls take.
        if (input.length == 0) { output[0] = ""; return; }
        CipherState cipherState = new CipherState();
        char[] chars = new char[4];
        // Each input int carries two chars, high half first, so the buffer holds two chars per int
        // and the final string keeps only its first length chars.
        char[] result = new char[input.length * 2];
        
        // Builds keys2 from DecoderForms-transformed copies of keyTable: one copy gives the count
        // and a second supplies the values copied in.
        int[] rawKeys = keyTable;
        if (rawKeys != null) {
            int len6 = rawKeys.length;
            int[] raw2 = new int[len6];
            for (int c2 = 0; c2 < len6; ++c2) {
                raw2[c2] = DecoderForms.transform(rawKeys[c2]);
            }
            rawKeys = raw2;
        }
        
        int keyCount = rawKeys.length;
        int[] keys2 = new int[keyCount];
        
        int[] rawKeys1 = keyTable;
        if (rawKeys1 != null) {
            int len3 = rawKeys1.length;
            int[] raw4 = new int[len3];
            for (int c4 = 0; c4 < len3; ++c4) {
                raw4[c4] = DecoderForms.transform(rawKeys1[c4]);
            }
            rawKeys1 = raw4;
        }
        
        System.arraycopy(rawKeys1, 0, keys2, 0, keyCount);
        cipherState.blockIndex = 0;
        
        int counter = primeSlotA + 19;
        primeSlotB = counter % 128;
        int offsetParity = counter % 2;
        
        // Processes the input as 64-bit blocks. Each block reads input[blockIndex] and
        // input[blockIndex + 1] as its left and right halves.
        while (cipherState.blockIndex < input.length) {
            chars[0] = (char) (input[cipherState.blockIndex] >> 16);
            chars[1] = (char) input[cipherState.blockIndex];
            chars[2] = (char) (input[cipherState.blockIndex + 1] >> 16);
            chars[3] = (char) input[cipherState.blockIndex + 1];
            cipherState.left = (chars[0] << 16) + chars[1];
            cipherState.right = (chars[2] << 16) + chars[3];
            CipherState.expandKey(keys2);
            
            // Sixteen Feistel rounds: the left half is XORed with round key i and fed through mix
            // and CipherRound, and the halves trade places.
            for (int loopIdx = 0; loopIdx < 16; ++loopIdx) {
                int roundCounter = primeSlotB + 31;
                primeSlotA = roundCounter % 128;
                int roundParity = roundCounter % 2;
                cipherState.left ^= keys2[loopIdx];
                int roundResult = CipherRound.apply(cipherState, CipherState.mix(cipherState.left), cipherState, cipherState);
                cipherState.left = cipherState.right;
                cipherState.right = roundResult;
            }
            
            // Undoes the swap of the last round, then XORs keys 16 and 17 onto the halves, so
            // keys2 needs at least 18 entries.
            int swap = cipherState.left;
            cipherState.left = cipherState.right;
            cipherState.right = swap;
            cipherState.right ^= keys2[16];
            cipherState.left ^= keys2[17];
            
            int leftOut = cipherState.left;
            int rightOut = cipherState.right;
            
            chars[0] = (char) (cipherState.left >>> 16);
            chars[1] = (char) cipherState.left;
            chars[2] = (char) (cipherState.right >>> 16);
            chars[3] = (char) cipherState.right;
            
            CipherState.expandKey(keys2);
            
            // Writes the four chars of the block at twice the block index; for example blockIndex
            // 2 fills result[4] through result[7].
            result[cipherState.blockIndex * 2] = chars[0];
            result[cipherState.blockIndex * 2 + 1] = chars[1];
            result[cipherState.blockIndex * 2 + 2] = chars[2];
            result[cipherState.blockIndex * 2 + 3] = chars[3];
            
            CharCodec.CipherStep.advance(cipherState, cipherState);
        }
        output[0] = new String(result, 0, length);
    }

    /**
     * Replaces the key table with a fresh empty array. The static initializer calls it before any
     * decodeString use.
     */
    static void resetKeyTable() {
        keyTable = new int[]{};
    }
}
