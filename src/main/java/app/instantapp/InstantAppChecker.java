/*
 * Reports whether the app runs as an instant app, caching the answer in static fields under the
 * class lock; a call whose application context is a different object recomputes it.
 */
package app.instantapp;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public final class InstantAppChecker {
    public static Boolean cachedResult;
    public static Context appContext;

    public static synchronized boolean isInstantApp(Context context) {
        Context context2 = context.getApplicationContext();
        if (appContext == null || context2 != appContext || cachedResult == null) {
            cachedResult = null;
            if (PlatformVersion.isAtLeastO()) {
                cachedResult = Boolean.valueOf(context2.getPackageManager().isInstantApp());
            } else {
                try {
                    // Below Android O, the answer is true when this class loads through the
                    // caller's class loader and false when it is not found.
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    cachedResult = Boolean.TRUE;
                } catch (ClassNotFoundException e) {
                    cachedResult = Boolean.FALSE;
                }
            }
            appContext = context2;
        }
        return cachedResult;
    }
}
