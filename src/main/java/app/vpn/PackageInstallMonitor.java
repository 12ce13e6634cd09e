package app.vpn;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import androidx.preference.ListPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PackageInstallMonitor {
    private static int decodeCounterA;
    private static int decodeCounterB = 1;
    private static char decodeKeyChar;
    private static char[] decodeTable;
    private static int stateB;
    private static int stateA = 1;

    static {
        initDecodeTables();
        TextUtils.indexOf("", '0');
        ViewConfiguration.getGlobalActionKeyTimeout();
        int tickCount = stateB + 13;
        stateA = tickCount % 128;
        if ((tickCount % 2 != 0 ? 64 : 13) != 64) {
            int crash = 43 / 0;
        }
    }

    static void reportTimeout(String packageName, PackageInstaller.SessionInfo sessionInfo) {
        int tickCount = stateA + 85;
        stateB = tickCount % 128;
        int parity = tickCount % 2;
        reportSession(packageName, sessionInfo);
        int endTick = stateA + 65;
        stateB = endTick % 128;
        if ((endTick % 2 != 0 ? 1 : 0) != 0) {
            ((Object) null).hashCode();
        }
    }

    // Decodes an obfuscated string into out[0].
    private static void decodeString(int length, byte key, char[] input, Object[] out) {
        try {
            CipherState state = new CipherState();
            char[] table = decodeTable;
            char[] mappedTable;
            if (table != null) {
                int tickCount = decodeCounterA + 19;
                decodeCounterB = tickCount % 128;
                int parity = tickCount % 2;
                int tableLength = table.length;
                mappedTable = new char[tableLength];
                int index = 0;
                while (index < tableLength) {
                    int loopTick = decodeCounterB + 13;
                    decodeCounterA = loopTick % 128;
                    if (loopTick % 2 != 0) {
                        mappedTable[index] = CharMapper.map(table[index]);
                        index <<= 0;
                        continue;
                    }
                    mappedTable[index] = CharMapper.map(table[index]);
                    index++;
                }
            } else {
                mappedTable = table;
            }
            char keyChar = CharMapper.map(decodeKeyChar);
            char[] data = new char[length];
            int end;
            if ((length % 2 != 0 ? 0 : 1) != 1) {
                int tickCount = decodeCounterA + 21;
                decodeCounterB = tickCount % 128;
                if ((tickCount % 2 == 0 ? 1 : 0) != 0) {
                    end = length + 59;
                    data[end] = (char) (input[end] % key);
                } else {
                    end = length - 1;
                    data[end] = (char) (input[end] - key);
                }
            } else {
                end = length;
            }

            if ((end > 1 ? 1 : 0) == 1) {
                state.index = 0;
                while (state.index < end) {
                    state.first = input[state.index];
                    state.second = input[state.index + 1];
                    if ((state.first == state.second ? 1 : 0) != 1) {
                        if (CipherMath.locate(state, state, keyChar, state, state, keyChar, state, state, keyChar, state, state, keyChar, state) == state.colB) {
                            int firstIndex = Mixer.resolve(state, state, keyChar, keyChar, state, state, keyChar, keyChar, state, keyChar, state);
                            int secondIndex = state.rowB * keyChar + state.colB;
                            data[state.index] = mappedTable[firstIndex];
                            data[state.index + 1] = mappedTable[secondIndex];
                        } else if (state.rowA == state.rowB) {
                            int tickCount = decodeCounterB + 121;
                            decodeCounterA = tickCount % 128;
                            int parity = tickCount % 2;
                            state.colA = (state.colA + keyChar - 1) % keyChar;
                            state.colB = (state.colB + keyChar - 1) % keyChar;
                            int firstIndex = state.rowA * keyChar + state.colA;
                            int secondIndex = state.rowB * keyChar + state.colB;
                            data[state.index] = mappedTable[firstIndex];
                            data[state.index + 1] = mappedTable[secondIndex];
                        } else {
                            int firstIndex = state.rowA * keyChar + state.colB;
                            int secondIndex = state.rowB * keyChar + state.colA;
                            data[state.index] = mappedTable[firstIndex];
                            data[state.index + 1] = mappedTable[secondIndex];
                        }
                    } else {
                        data[state.index] = (char) (state.first - key);
                        data[state.index + 1] = (char) (state.second - key);
                    }
                    state.index += 2;
                }
            }

            int i = 0;
            while (i < length) {
                int tickCount = decodeCounterA + 37;
                decodeCounterB = tickCount % 128;
                if (tickCount % 2 == 0) {
                    data[i] |= 0x549;
                    i += 63;
                    continue;
                }
                data[i] ^= 0x359a;
                i++;
            }
            out[0] = new String(data);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Waits for an active, committed install session of the package to end, then runs the completion.
    public static void clearPendingInstalls(Context context, String desiredPackage, Runnable completion) {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessionInfos = packageInstaller.getAllSessions();
        HashSet<String> sessionSet = new HashSet<>(PrefsStore.getStringSet("IgnorePackageSessions"));
        List<String> sessionIds = new ArrayList<>();
        Iterator<PackageInstaller.SessionInfo> iterator = sessionInfos.iterator();

        while (true) {
            boolean hasNext = iterator.hasNext();
            if ((hasNext ? 1 : 0) != 1) {
                // Forget ignored sessions that no longer exist.
                sessionSet.removeIf(storedId -> {
                    int tickCount = stateA + 87;
                    stateB = tickCount % 128;
                    boolean result;
                    if ((tickCount % 2 != 0 ? 67 : 29) != 29) {
                        result = notInList(sessionIds, storedId);
                        int crash = 23 / 0;
                    } else {
                        result = notInList(sessionIds, storedId);
                    }
                    int endTick = stateA + 69;
                    stateB = endTick % 128;
                    int parity = endTick % 2;
                    return result;
                });
                PrefsStore.edit().putStringSet("IgnorePackageSessions", sessionSet).apply();

                for (PackageInstaller.SessionInfo sessionInfo : sessionInfos) {
                    int loopTick = stateB + 5;
                    stateA = loopTick % 128;
                    int loopParity = loopTick % 2;
                    if (desiredPackage.equals(sessionInfo.getAppPackageName())) {
                        int matchTick = stateB + 93;
                        stateA = matchTick % 128;
                        int matchParity = matchTick % 2;
                        if ((sessionInfo.isActive() ? 1 : 0) != 1 || (isSessionReady(sessionInfo) ? 0 : 1) != 0) {
                            continue;
                        }
                        if (sessionSet.contains(String.valueOf(sessionInfo.getSessionId()))) {
                            int length = (ViewConfiguration.getLongPressTimeout() >> 16) + 22;
                            byte key = (byte) (-16777118 - Color.rgb(0, 0, 0));
                            Object[] out = new Object[1];
                            decodeString(length, key, new char[]{}, out);
                            String decoded = ((String) out[0]).intern();
                            String message = "Ignoring package install session: " + desiredPackage;
                            AppLog.LogSink sink = AppLog.sink;
                            if (sink != null) {
                                int logTick = stateB + 77;
                                stateA = logTick % 128;
                                int logParity = logTick % 2;
                                sink.log(3, decoded, message);
                            }
                            continue;
                        }
                        int id = sessionInfo.getSessionId();
                        Handler handler = new Handler();
                        InstallSessionCallback sessionCallback = new InstallSessionCallback(id, desiredPackage, handler, packageInstaller, completion);
                        packageInstaller.registerSessionCallback(sessionCallback);
                        if (packageInstaller.getSessionInfo(id) != null) {
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            int length = 23 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
                            byte key = (byte) (Color.alpha(0) + 98);
                            Object[] out = new Object[1];
                            decodeString(length, key, new char[]{}, out);
                            String decoded = ((String) out[0]).intern();
                            String message = "Package is updating: " + desiredPackage;
                            AppLog.LogSink sink = AppLog.sink;
                            if (sink != null) {
                                int logTick = stateB + 71;
                                stateA = logTick % 128;
                                int logParity = logTick % 2;
                                sink.log(3, decoded, message);
                                int afterTick = stateA + 3;
                                stateB = afterTick % 128;
                                int afterParity = afterTick % 2;
                            }

                            handler.postDelayed(new Runnable() {
                                private PackageInstaller installer;
                                private PackageInstaller.SessionCallback callback;

                                private Runnable onDone;
                                private int sessionId;
                                private String packageName;
                                private static int phaseA;
                                private static int counterA;
                                private static char[] encodedKey = {};
                                private static int counterB = 1;
                                private static int phaseB = 1;

                                {
                                    packageName = desiredPackage;
                                    installer = packageInstaller;
                                    callback = sessionCallback;
                                    onDone = completion;
                                    sessionId = id;
                                }

                                @Override
                                public final void run() {
                                    byte[] mask = {0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1};
                                    Object[] out = new Object[1];
                                    decodeString(mask, true, new int[]{}, out);
                                    String decoded = ((String) out[0]).intern();
                                    String message = "Timeout: " + this.packageName;
                                    AppLog.LogSink sink = AppLog.sink;
                                    if ((sink != null ? 12 : 30) == 12) {
                                        int tickCount = phaseA + 37;
                                        phaseB = tickCount % 128;
                                        int parity = tickCount % 2;
                                        sink.log(3, decoded, message);
                                        int afterTick = phaseB + 105;
                                        phaseA = afterTick % 128;
                                        int afterParity = afterTick % 2;
                                    }

                                    this.installer.unregisterSessionCallback(this.callback);
                                    this.onDone.run();
                                    PrefsStore.addToStringSet("IgnorePackageSessions", String.valueOf(this.sessionId));
                                    reportTimeout(this.packageName, this.installer.getSessionInfo(this.sessionId));
                                }

                                // Decodes an obfuscated string into out[0].
                                private static void decodeString(byte[] mask, boolean reverse, int[] params, Object[] out) {
                                    Cursor cursor = new Cursor();
                                    int start = params[0];
                                    int length = params[1];
                                    int shift = params[2];
                                    int rotation = params[3];
                                    char[] table = encodedKey;
                                    if (table != null) {
                                        int tableLength = table.length;
                                        char[] mapped = new char[tableLength];
                                        int tickCount = counterA + 111;
                                        counterB = tickCount % 128;
                                        int parity = tickCount % 2;
                                        int index = 0;
                                        while (index < tableLength) {
                                            int loopTick = counterB + 57;
                                            counterA = loopTick % 128;
                                            int loopParity = loopTick % 2;
                                            mapped[index] = CharTransform.apply(table[index]);
                                            index++;
                                        }
                                        table = mapped;
                                    }
                                    char[] chars = new char[length];
                                    System.arraycopy(table, start, chars, 0, length);
                                    if (mask != null) {
                                        int tickCount = counterA + 85;
                                        counterB = tickCount % 128;
                                        char[] result;
                                        char previous;
                                        if ((tickCount % 2 == 0 ? 70 : 85) != 85) {
                                            result = new char[length];
                                            cursor.pos = 0;
                                            previous = '\u0001';
                                        } else {
                                            result = new char[length];
                                            cursor.pos = 0;
                                            previous = '\0';
                                        }
                                        while ((cursor.pos < length ? 0 : 1) == 0) {
                                            if (mask[cursor.pos] == 1) {
                                                result[cursor.pos] = DecoderForms.K(chars[cursor.pos], previous);
                                            } else {
                                                result[cursor.pos] = CharCipher.Ops.combine(chars[cursor.pos], previous);
                                            }
                                            previous = result[cursor.pos];
                                            Counters.advance(cursor, cursor);
                                        }
                                        chars = result;
                                    }
                                    if (rotation > 0) {
                                        int tickCount = counterB + 33;
                                        counterA = tickCount % 128;
                                        int parity = tickCount % 2;
                                        char[] copy = new char[length];
                                        System.arraycopy(chars, 0, copy, 0, length);
                                        int split = length - rotation;
                                        System.arraycopy(copy, 0, chars, split, rotation);
                                        System.arraycopy(copy, rotation, chars, 0, split);
                                    }
                                    if (reverse) {
                                        int tickCount = counterA + 29;
                                        counterB = tickCount % 128;
                                        int parity = tickCount % 2;
                                        char[] reversed = new char[length];
                                        cursor.pos = 0;
                                        while (cursor.pos < length) {
                                            reversed[cursor.pos] = chars[length - cursor.pos - 1];
                                            cursor.pos++;
                                        }
                                        chars = reversed;
                                    }
                                    if (shift > 0) {
                                        int tickCount = counterA + 55;
                                        counterB = tickCount % 128;
                                        int flag = tickCount % 2 == 0 ? 0 : 1;
                                        if (flag != 0) {
                                            cursor.pos = 0;
                                        } else {
                                            cursor.pos = 1;
                                        }
                                        while (cursor.pos < length) {
                                            chars[cursor.pos] = (char) (chars[cursor.pos] - params[2]);
                                            cursor.pos++;
                                        }
                                    }
                                    String decoded = new String(chars);
                                    int endTick = counterA + 61;
                                    counterB = endTick % 128;
                                    if (endTick % 2 == 0) {
                                        ((Object) null).hashCode();
                                        out[0] = decoded;
                                        return;
                                    }
                                    out[0] = decoded;
                                }
                            }, 120000L);
                            return;
                        }
                        packageInstaller.unregisterSessionCallback(sessionCallback);
                    }
                }
                completion.run();
                int endTick = stateA + 45;
                stateB = endTick % 128;
                if ((endTick % 2 == 0 ? 1 : 0) != 1) {
                    int crash = ((Object[]) null).length;
                    return;
                }
                return;
            }
            int tickCount = stateA + 7;
            stateB = tickCount % 128;
            int parity = tickCount % 2;
            sessionIds.add(String.valueOf(iterator.next().getSessionId()));
        }
    }

    private static boolean notInList(List<String> list, String definedKeyId) {
        int tickCount = stateB + 123;
        stateA = tickCount % 128;
        int parity = tickCount % 2;
        boolean contains = list.contains(definedKeyId);
        int endTick = stateB + 81;
        stateA = endTick % 128;
        int endParity = endTick % 2;
        return !contains;
    }

    private static boolean isSessionReady(PackageInstaller.SessionInfo sessionInfo) {
        int tickCount = stateA + 77;
        stateB = tickCount % 128;
        int parity = tickCount % 2;
        if ((Build.VERSION.SDK_INT >= 29 ? 1 : 0) != 0) {
            return sessionInfo.isCommitted();
        }
        boolean sealed = sessionInfo.isSealed();
        int endTick = stateB + 81;
        stateA = endTick % 128;
        int endParity = endTick % 2;
        return sealed;
    }

    private static void reportSession(String packageName, PackageInstaller.SessionInfo sessionInfo) {
        JSONObject jsonData;
        try {
            jsonData = new JSONObject().put("package", packageName);
            if ((sessionInfo != null ? 47 : 85) == 47) {
                jsonData.put("progress", sessionInfo.getProgress());
                int length = Drawable.resolveOpacity(0, 0) + 6;
                byte key = (byte) (TextUtils.getCapsMode("", 0, 0) + 76);
                Object[] out = new Object[1];
                decodeString(length, key, new char[]{}, out);
                jsonData.put(((String) out[0]).intern(), sessionInfo.isActive());
                jsonData.put("committed", isSessionReady(sessionInfo));
                if ((Build.VERSION.SDK_INT >= 29 ? 0 : 1) == 0) {
                    jsonData.put("staged", sessionInfo.isStaged());
                    if ((sessionInfo.isStaged() ? 1 : 0) == 1) {
                        int tickCount = stateA + 7;
                        stateB = tickCount % 128;
                        int parity = tickCount % 2;
                        jsonData.put("staged-applied", sessionInfo.isStagedSessionApplied());
                        jsonData.put("staged-ready", sessionInfo.isStagedSessionReady());
                        jsonData.put("staged-failed", sessionInfo.isStagedSessionFailed());
                        if ((parity != 0 ? 21 : 22) != 22) {
                            int crash = ((Object[]) null).length;
                        }
                        int afterTick = stateA + 85;
                        stateB = afterTick % 128;
                        int afterParity = afterTick % 2;
                    }
                }
            }
        } catch (JSONException e) {
            return;
        }

        AppController.getTracker().sendEvent("vpninfo:package-install-timeout", jsonData, false);
        int endTick = stateA + 113;
        stateB = endTick % 128;
        int endParity = endTick % 2;
    }

    static void initDecodeTables() {
        decodeKeyChar = '\ub3ef';
        decodeTable = new char[]{};
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
