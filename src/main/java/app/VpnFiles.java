package app;

import android.content.Context;

import java.io.File;

/** Where OpenVpnService keeps the VPN executable it installs. */
public final class VpnFiles {
    private VpnFiles() {
    }

    public static File getBaseDir(Context context) {
        return context.getCacheDir();
    }

    public static File getFile(Context context, String name) {
        return new File(getBaseDir(context), name);
    }
}
