/*
 * Wraps a context's PackageManager for package and application lookups, and decides whether the
 * current Binder caller is an instant app.
 */
package app.instantapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.PlatformVersion;

public final class PackageInfoProvider {
    public final Context context;

    public final PackageInfo getPkgInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public final ApplicationInfo getAppInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public final boolean isCallerInstantApp() {
        // Outside an IPC call, or when this process calls itself, the calling uid equals our own,
        // so the cached check in InstantAppChecker answers.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantAppChecker.isInstantApp(context);
        }
        // Other callers can be checked only from Android O on; below O, or when the uid maps to no
        // package name, the caller counts as not instant.
        if (PlatformVersion.isAtLeastO()) {
            String name = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (name != null) {
                return context.getPackageManager().isInstantApp(name);
            }
        }
        return false;
    }

    public PackageInfoProvider(Context context) {
        this.context = context;
    }
}
