/*
 * Forwards FS3D engine log lines to AppLog.sink after mapping the engine level to an Android log
 * priority; lines are dropped while no sink is set.
 */
package app.vpn;

import com.telteno.fs3d.FS3DLog;

final class LogDelegate extends FS3DLog.Delegate {
    LogDelegate() {
    }

    @Override
    public final void writeLog(FS3DLog.LogLevel logLevel, String str, String str2) {
        int androidLevel = FS3DLog.getAndroidLevel(logLevel);
        AppLog.LogSink logger = AppLog.sink;
        if (logger != null) {
            logger.log(androidLevel, str, str2);
        }
    }
}
