/*
 * Lazily builds one process-wide PackageInfoProvider, locking on the singleton instance so
 * concurrent first calls create just one. The first caller's context fixes the provider, and later
 * contexts are ignored.
 */
package app.instantapp;

import android.content.Context;

public final class PackageHelperSingleton {
    public static PackageHelperSingleton instance = new PackageHelperSingleton();
    public PackageInfoProvider helper = null;

    public static PackageInfoProvider getHelper(Context context) {
        PackageHelperSingleton instance2 = instance;
        PackageInfoProvider helper2;
        synchronized (instance2) {
            if (instance2.helper == null) {
                Context applicationContext = context.getApplicationContext();
                // Falls back to the given context when it has no application context.
                instance2.helper = new PackageInfoProvider(applicationContext != null ? applicationContext : context);
            }
            helper2 = instance2.helper;
        }
        return helper2;
    }
}
