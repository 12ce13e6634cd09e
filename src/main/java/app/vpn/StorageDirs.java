/*
 * Keeps a single process-wide StorageDirs, created lazily from the first context supplied, and
 * resolves its storage directory once and caches it. Depending on AddressParser.usesFilesDirRoot,
 * that directory is either the app's files dir or a fixed subfolder of it, which is created on
 * demand. getFile builds paths inside this directory.
 */
package app.vpn;

import android.content.Context;

import java.io.File;

public class StorageDirs {

    private static StorageDirs instance;
    
    public static StorageDirs getInstance() {
        return obtain(AppController.getInstance());
    }

    public static File getDirectory(final Context context) {
        return obtain(context).resolveDir();
    }

    public static File getFile(final Context context, final String filename) {
        return new File(obtain(context).resolveDir(), filename);
    }

    private final AppContextWrapper appContext;
    private File dir;

    private static StorageDirs obtain(final Context context) {
        synchronized (StorageDirs.class) {
            // Once the instance exists, later contexts are ignored and the wrapper of the first
            // context is kept.
            if (instance == null) {
                instance = new StorageDirs(context);
            }

            return instance;
        }
    }

    private StorageDirs(final Context context) {
        this.appContext = new AppContextWrapper(context);
    }

    public final File resolveDir() {
        synchronized (this) {
            // Caching makes the root choice and directory creation run only on the first call.
            if (this.dir == null) {
                if (AddressParser.usesFilesDirRoot(appContext)) {
                    this.dir = appContext.getFilesDir();

                } else {
                    this.dir = new File(appContext.getFilesDir(), "com.telteno.vpn");

                    if (!this.dir.exists()) {
                        this.dir.mkdirs();
                    }
                }
            }

            return this.dir;
        }
    }
}
