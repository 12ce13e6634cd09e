package app.vpn;

import backend.BackendServer;

/**
 * The Application of every Robolectric run (Robolectric takes Test + the manifest's Application
 * class when there is one): the app's own VpnApplication, pointed first, through its own setting
 * "ServerBaseUrl", at the stand-in back end (stubs/server) on this machine.
 */
public class TestVpnApplication extends VpnApplication {

    @Override
    public void onCreate() {
        try {
            getSharedPreferences(PrefsStore.getPrefsName(this), 0).edit().putString("ServerBaseUrl", BackendServer.start()).commit();
        } catch (Exception notStarted) {
            throw new IllegalStateException(notStarted);
        }
        super.onCreate();
    }
}
