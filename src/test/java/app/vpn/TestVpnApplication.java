package app.vpn;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import backend.BackendServer;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Application of every Robolectric run (Robolectric takes Test + the manifest's Application
 * class when there is one): the app's own VpnApplication, pointed first, through its own setting
 * "ServerBaseUrl", at the stand-in back end (stubs/server) on this machine. Robolectric's clock
 * starts near 0; a device has been up far longer when an app starts, so the clock is moved on first.
 * Android creates the manifest's content providers before Application.onCreate, Robolectric only on
 * first use; they are created here first, as Android does.
 */
public class TestVpnApplication extends VpnApplication {

    @Override
    public void onCreate() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create();
            }
            getSharedPreferences(PrefsStore.getPrefsName(this), 0).edit().putString("ServerBaseUrl", BackendServer.start()).commit();
        } catch (Exception notStarted) {
            throw new IllegalStateException(notStarted);
        }
        super.onCreate();
    }
}
