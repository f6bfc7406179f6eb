/*
 * Application used by every Robolectric run (robolectric.properties: application=stubs.HostApp).
 * It registers the in-memory stand-in for Android's "AndroidKeyStore" provider (KeyStoreProvider)
 * before any activity starts, so RegistroDispositivo can keep its key pair as on a device.
 */
package stubs;

import android.app.Application;

public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        KeyStoreProvider.install();
    }
}
