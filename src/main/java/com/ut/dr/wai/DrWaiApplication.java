/*
 * Installs extra dex files at process start when the VM lacks built-in multidex support, then on
 * creation decides whether to run a background startup check. attachBaseContext runs before
 * onCreate and logs its outcome under the "MultiDex" tag. onCreate reads an encrypted last-check
 * timestamp through the shared OtpManager and starts a StartupTask thread only when that time is
 * missing or at least one hour old. The single OtpManager lives in a static field and is handed
 * out by FileControllerProvider, which activities also use.
 */
package com.ut.dr.wai;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;

import app.imageload.OtpManager;

import multidex.ClassLoaderPatcher;

import startup.StartupTask;

import app.support.AppHelper;


public final class DrWaiApplication extends Application {
    /**
     * Age limit for the last check: 1000 * 60 * 60 = 3,600,000 ms.
     */
    public final int cacheTimeoutMillis = 1000 * 60 * 60; // one hour
    public static final FileControllerProvider fileControllerProvider = new FileControllerProvider();
    @Override
    public final void attachBaseContext(final Context base) {
        AppHelper.checkParameterNotNull(base, "base");
        super.attachBaseContext(base);
        Log.i("MultiDex", "Installing application");
        String result;
        // When the VM loads all dex files itself, no patching is done and only the message is
        // logged.
        if (ClassLoaderPatcher.vmSupportsMultidex) {
            result = "VM has multidex support, MultiDex support library is disabled.";
        } else {
            try {
                ApplicationInfo applicationInfo;
                try {
                    applicationInfo = getApplicationInfo();
                } catch (final RuntimeException e) {
                    Log.w("MultiDex",
                            "Failure while trying to obtain ApplicationInfo from Context. Must be running in test mode. Skip patching.",
                            e);
                    applicationInfo = null;
                }
                if (applicationInfo == null) {
                    Log.i("MultiDex",
                            "No ApplicationInfo available, i.e. running on a test Context: MultiDex support library is disabled.");
                    // This early return skips the final log line below.
                    return;
                }
                // Patches the class loader using the APK path and the app's private data
                // directory.
                ClassLoaderPatcher.installDexes(this, new File(applicationInfo.sourceDir), new File(applicationInfo.dataDir));
                result = "install done";
            } catch (final Exception e) {
                Log.e("MultiDex", "MultiDex installation failure", e);
                // Any patching error becomes a RuntimeException whose text carries only the
                // original message, so startup stops here.
                throw new RuntimeException(new StringBuilder("MultiDex installation failed (").append(e.getMessage()).append(").")
                        .toString());
            }
        }
        Log.i("MultiDex", result);
    }
    @Override
    public final void onCreate() {
        super.onCreate();
        final OtpManager fileController = fileControllerProvider.getFileController(this);
        final SharedPreferences spf = fileController.getPrefs(getResources().getString(R.string.appListenerSpfFileName));
        long lastCheckTimeLong = 0;
        // An empty default means that, on a first run, the decrypt step is skipped and
        // lastCheckTimeLong stays 0.
        final String lastCheckTime = spf.getString(getResources().getString(R.string.spfLastVersionCheckTime), "");
        if(lastCheckTime.trim().length() > 0){
            // The stored value is encrypted, so it is decrypted with the shared key and parsed as
            // epoch milliseconds; a null result also leaves 0.
            final String timeStamp = fileController.cryptor.decrypt(fileController.secretKey,lastCheckTime);
            if(timeStamp != null) {
                lastCheckTimeLong = Long.parseLong(timeStamp);
            }
        }
        // Example: a check 3,000,000 ms ago starts nothing, while one 3,600,000 ms ago or a stored
        // value of 0 starts the task on a new thread.
        if(lastCheckTimeLong<=0 || System.currentTimeMillis()-lastCheckTimeLong >= cacheTimeoutMillis) {
            new Thread(new StartupTask(fileController,this,1)).start();
        }
    }
    /**
     * Created on the first getFileController call and reused after that; contexts passed in later
     * do not replace it.
     */
    public static OtpManager sharedFileController = null;
    public static final class FileControllerProvider{
        @NonNull
        public final OtpManager getFileController(@NonNull final Context context){
            AppHelper.checkParameterNotNull(context,"context");
            if(sharedFileController == null){
                sharedFileController = new OtpManager(context);
            }
            return sharedFileController;
        }
    }
}
