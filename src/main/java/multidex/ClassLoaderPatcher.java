/*
 * Decides once, at class load, whether the running VM loads extra dex files itself, and exposes
 * the install hook the application calls.
 */
package multidex;

import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the multidex support library's class-loader patching, with only what
 * DrWaiApplication calls (the library keeps these members private). A VM of version 2.1 or
 * later loads every dex file itself, and so does a JVM ("17.0.15...").
 */
public final class ClassLoaderPatcher {
    public static final boolean vmSupportsMultidex;

    static {
        // A missing property becomes the text "null", which doesn't match, so the flag is false;
        // lookingAt needs the digits only at the start, so "2.1.0" passes and "1.6.0" fails.
        Matcher version = Pattern.compile("(\\d+)\\.(\\d+)").matcher(String.valueOf(System.getProperty("java.vm.version")));
        vmSupportsMultidex = version.lookingAt() && (Integer.parseInt(version.group(1)) > 2
                || Integer.parseInt(version.group(1)) == 2 && Integer.parseInt(version.group(2)) >= 1);
    }

    /** Reached only on a VM without multidex support, which this stand-in doesn't patch: it does nothing. */
    public static void installDexes(Context context, File sourceApk, File dataDir) {
    }
}
