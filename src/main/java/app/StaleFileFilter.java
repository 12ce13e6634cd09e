package app;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks the files in VpnFiles' directory that an older version of the app left there: every file
 * but the installed VPN executable that is older than the app's last update.
 */
public final class StaleFileFilter implements FileFilter {
    private final long updateTime;

    public StaleFileFilter(Context context) {
        long time;
        try {
            time = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            time = 0L;
        }
        this.updateTime = time;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && !"fsvpn".equals(file.getName()) && file.lastModified() < updateTime;
    }
}
