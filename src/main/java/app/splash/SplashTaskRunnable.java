/*
 * Runs one of two unrelated jobs, chosen by taskType. Type 0 reads an encrypted version number,
 * link and status from the splash activity's preferences. If the stored version passes
 * isNewerVersion and the reminder limits allow it, it shows an update dialog whose buttons go to
 * ExitDialogListener, DownloadDialogListener and PlayStoreDialogListener; otherwise it opens the
 * next screen. Any other type runs a loop over a JobQueue. The loop closes the longest-idle job's
 * socket when too many jobs are idle or one has idled too long, waits on the queue between passes,
 * and returns once no jobs remain.
 */
package app.splash;

import android.app.AlertDialog;
import android.content.SharedPreferences;


import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.splash.SplashActivity;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.internal.Util;

import app.imageload.OtpManager;
import app.job.Job;
import app.job.JobQueue;
import app.support.AppHelper;

public final class SplashTaskRunnable implements Runnable {
    /**
     * Picks the branch in run: 0 for the version check, any other value for the cleanup loop.
     */
    public final int taskType;
    /**
     * This is a SplashActivity for type 0 and a JobQueue otherwise. run casts it without checking,
     * so a mismatched pair throws ClassCastException.
     */
    public final Object target;

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                {
                    SplashActivity splashActivity = (SplashActivity) this.target;
                    AppHelper.checkParameterNotNull(splashActivity, "this$0");
                    // Every read of utFileController is checked the same way. On null,
                    // throwUninitializedProperty is called and the throw null after it ends run,
                    // so no step continues with a null controller.
                    OtpManager fileController = splashActivity.utFileController;
                    if (fileController == null) {
                        AppHelper.throwUninitializedProperty("utFileController");
                        throw null;
                    }
                    String listenerFileName = splashActivity.getResources().getString(R.string.appListenerSpfFileName);
                    AppHelper.checkExpressionNotNull(listenerFileName, "context.resources.getStr\u2026g.appListenerSpfFileName)");
                    // A missing key reads as the empty-string default, which the blank test below
                    // then treats as no value.
                    SharedPreferences prefs = fileController.getPrefs(listenerFileName);
                    // strArr holds the decrypted values in the order version number, link, status.
                    // A blank stored value stays "" and is not decrypted.
                    String[] strArr = new String[3];
                    String str = "";
                    String string = prefs.getString("VStatus", "");
                    String string2 = prefs.getString("VNo", "");
                    String string3 = prefs.getString("VLink", "");
                    AppHelper.throwIfNull(string2);
                    // trims characters <= ' ' from both ends to test for a blank value
                    int noEnd = string2.length() - 1;
                    int noStart = 0;
                    boolean noStartFound = false;
                    // The loop first advances noStart past leading characters, then moves noEnd
                    // back past trailing ones. For example, "  7 " ends with noStart 2 and noEnd
                    // 2, giving "7". An all-blank or empty value ends with noStart past noEnd,
                    // giving an empty subsequence.
                    while (noStart <= noEnd) {
                        boolean isSpace = AppHelper.compareInts(string2.charAt(!noStartFound ? noStart : noEnd), 32) <= 0;
                        if (!noStartFound) {
                            if (!isSpace) {
                                noStartFound = true;
                                continue;
                            }
                            noStart++;
                            continue;
                        }
                        if (!isSpace) {
                            break;
                        }
                        noEnd--;
                    }
                    if (string2.subSequence(noStart, noEnd + 1).toString().length() == 0) {
                        strArr[0] = "";
                    } else {
                        // decrypt receives the untrimmed stored string, surrounding spaces
                        // included.
                        strArr[0] = fileController.cryptor.decrypt(fileController.secretKey, string2);
                    }
                    AppHelper.throwIfNull(string3);
                    // The same two-ended trim, here applied to the link.
                    int linkEnd = string3.length() - 1;
                    int linkStart = 0;
                    boolean linkStartFound = false;
                    while (linkStart <= linkEnd) {
                        boolean isSpace = AppHelper.compareInts(string3.charAt(!linkStartFound ? linkStart : linkEnd), 32) <= 0;
                        if (!linkStartFound) {
                            if (!isSpace) {
                                linkStartFound = true;
                                continue;
                            }
                            linkStart++;
                            continue;
                        }
                        if (!isSpace) {
                            break;
                        }
                        linkEnd--;
                    }
                    if (string3.subSequence(linkStart, linkEnd + 1).toString().length() == 0) {
                        strArr[1] = "";
                    } else {
                        strArr[1] = fileController.cryptor.decrypt(fileController.secretKey, string3);
                    }
                    AppHelper.throwIfNull(string);
                    // The same two-ended trim, here applied to the status.
                    int statusEnd = string.length() - 1;
                    int statusStart = 0;
                    boolean statusStartFound = false;
                    while (statusStart <= statusEnd) {
                        boolean isSpace = AppHelper.compareInts(string.charAt(!statusStartFound ? statusStart : statusEnd), 32) <= 0;
                        if (!statusStartFound) {
                            if (!isSpace) {
                                statusStartFound = true;
                                continue;
                            }
                            statusStart++;
                            continue;
                        }
                        if (!isSpace) {
                            break;
                        }
                        statusEnd--;
                    }
                    if (string.subSequence(statusStart, statusEnd + 1).toString().length() == 0) {
                        strArr[2] = "";
                    } else {
                        strArr[2] = fileController.cryptor.decrypt(fileController.secretKey, string);
                    }
                    String str5 = strArr[0];
                    OtpManager nextController;
                    // A null or empty version number skips the whole check and goes to
                    // openNextScreen below.
                    if (str5 != null && str5.length() != 0) {
                        OtpManager fileController4 = splashActivity.utFileController;
                        if (fileController4 == null) {
                            AppHelper.throwUninitializedProperty("utFileController");
                            throw null;
                        }
                        String str6 = strArr[0];
                        AppHelper.throwIfNull(str6);
                        // Only when isNewerVersion accepts the stored number does the reminder
                        // logic run; otherwise control falls through to openNextScreen.
                        if (fileController4.isNewerVersion(str6)) {
                            OtpManager fileController5 = splashActivity.utFileController;
                            if (fileController5 == null) {
                                AppHelper.throwUninitializedProperty("utFileController");
                                throw null;
                            }
                            // The show count and last show time live encrypted in the app-info
                            // preferences, under keys taken from string resources.
                            String infoFileName = fileController5.context.getResources().getString(R.string.appInfoSpfFileName);
                            AppHelper.checkExpressionNotNull(infoFileName, "context.resources.getStr\u2026tring.appInfoSpfFileName)");
                            SharedPreferences prefs2 = fileController5.getPrefs(infoFileName);
                            String string4 = prefs2.getString(fileController5.context.getResources()
                                    .getString(R.string.spfVersionShowCount), "");
                            AppHelper.throwIfNull(string4);
                            String string5 = prefs2.getString(fileController5.context.getResources()
                                    .getString(R.string.spfVersionLastShowTime), "");
                            AppHelper.throwIfNull(string5);
                            String showCount = fileController5.cryptor.decrypt(fileController5.secretKey, string4);
                            String defaultCount = "0";
                            // A null decrypt result reads as "0". Any other non-numeric text makes
                            // parseLong or parseInt below throw NumberFormatException.
                            if (showCount == null) {
                                showCount = "0";
                            }
                            String lastShowTime = fileController5.cryptor.decrypt(fileController5.secretKey, string5);
                            if (lastShowTime == null) {
                                lastShowTime = "0";
                            }
                            long elapsed;
                            // elapsed is the time since the last showing, or 0 when none is
                            // recorded. A last time 5400000 ms ago passes the one-hour test,
                            // 1800000 ms ago does not, and a last time in the future gives a
                            // negative elapsed, which also passes.
                            if (Long.parseLong(lastShowTime) > 0L) {
                                elapsed = System.currentTimeMillis() - Long.parseLong(lastShowTime);
                            } else {
                                elapsed = 0L;
                            }
                            // shown at most maxErrorCount times, and not again within an hour
                            if (Integer.parseInt(showCount) <= fileController5.maxErrorCount
                                    && (elapsed <= 0L || elapsed >= 3600000L)) {
                                // With maxErrorCount 3, stored counts 0 to 3 pass the test. So the
                                // dialog can appear four times before the count written below
                                // reaches 4 and blocks it.
                                OtpManager manager = splashActivity.utFileController;
                                if (manager == null) {
                                    AppHelper.throwUninitializedProperty("utFileController");
                                    throw null;
                                }
                                String preferencesFileName = manager.context.getResources().getString(R.string.appInfoSpfFileName);
                                AppHelper.checkExpressionNotNull(preferencesFileName, "context.resources.getStr\u2026tring.appInfoSpfFileName)");
                                String string6 = manager.getPrefs(preferencesFileName)
                                        .getString(manager.context.getResources().getString(R.string.spfVersionShowCount), "");
                                AppHelper.throwIfNull(string6);
                                String plainData = manager.cryptor.decrypt(manager.secretKey, string6);
                                // The count is read and decrypted again instead of reusing
                                // showCount, then increased by one; for example, a stored 2 is
                                // written back as 3.
                                int incrementedCount = Integer.parseInt(plainData != null ? plainData : defaultCount) + 1;
                                String showCountKey = manager.context.getResources().getString(R.string.spfVersionShowCount);
                                AppHelper.checkExpressionNotNull(showCountKey, "context.resources.getStr\u2026ring.spfVersionShowCount)");
                                manager.putEncryptedPref(preferencesFileName, showCountKey, String.valueOf(incrementedCount),
                                        manager.secretKey);
                                // The current time is stored after the count, so a later check
                                // within the hour fails the elapsed test.
                                long currentTime = System.currentTimeMillis();
                                String lastShowTimeKey = manager.context.getResources().getString(R.string.spfVersionLastShowTime);
                                AppHelper.checkExpressionNotNull(lastShowTimeKey, "context.resources.getStr\u2026g.spfVersionLastShowTime)");
                                manager.putEncryptedPref(preferencesFileName, lastShowTimeKey,
                                        String.valueOf(currentTime), manager.secretKey);
                                String getLink = splashActivity.getResources().getString(R.string.appSetting_playstore_link);
                                AppHelper.checkExpressionNotNull(getLink, "resources.getString(R.st\u2026ppSetting_playstore_link)");
                                OtpManager fileController9 = splashActivity.utFileController;
                                if (fileController9 == null) {
                                    AppHelper.throwUninitializedProperty("utFileController");
                                    throw null;
                                }
                                // The store link comes from the settings database. It is
                                // lower-cased with the root locale, and a trailing "<br>" is
                                // cut off.
                                String value = fileController9.database.getImgTxtByName(getLink, true);
                                if (value != null && value.length() != 0) {
                                    Locale locale = Locale.ROOT;
                                    AppHelper.checkExpressionNotNull(locale, "ROOT");
                                    value = value.toLowerCase(locale);
                                    AppHelper.checkExpressionNotNull(value, "this as java.lang.String).toLowerCase(locale)");
                                    if (value.endsWith("<br>")) {
                                        value = value.substring(0, value.lastIndexOf("<br>"));
                                        AppHelper.checkExpressionNotNull(value, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                                    }
                                }
                                // A null setting leaves the link as "", which keeps the Update
                                // button off the dialog.
                                if (value != null) {
                                    str = value;
                                }
                                String playstoreLink = str;
                                String downloadSetting = splashActivity.getResources().getString(R.string.appSetting_version_download);
                                AppHelper.checkExpressionNotNull(downloadSetting, "resources.getString(R.st\u2026Setting_version_download)");
                                OtpManager fileController10 = splashActivity.utFileController;
                                if (fileController10 == null) {
                                    AppHelper.throwUninitializedProperty("utFileController");
                                    throw null;
                                }
                                // Unlike the store link, this setting is fetched with false as the
                                // second argument and upper-cased with the default locale.
                                String value2 = fileController10.database.getImgTxtByName(downloadSetting, false);
                                boolean containsDownloadOption;
                                if (value2 != null) {
                                    Locale locale2 = Locale.getDefault();
                                    AppHelper.checkExpressionNotNull(locale2, "getDefault()");
                                    String upperCase = value2.toUpperCase(locale2);
                                    AppHelper.checkExpressionNotNull(upperCase, "this as java.lang.String).toUpperCase(locale)");
                                    if (upperCase.endsWith("<BR>")) {
                                        upperCase = upperCase.substring(0, upperCase.lastIndexOf("<BR>"));
                                        AppHelper.checkExpressionNotNull(upperCase, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                                    }
                                    String[] strArr3 = {"DOWNLOAD_APK:"};
                                    // The text must contain DOWNLOAD_APK:, and the first entry
                                    // parseKeyValuePairs returns must start with YES. Because the
                                    // text was upper-cased, a lower-case yes also counts. A null
                                    // or empty result leaves the Download button off.
                                    if (upperCase.length() != 0 && upperCase.contains(strArr3[0])) {
                                        String[] keyValuePairs = AppHelper.parseKeyValuePairs(new String[]{upperCase}, strArr3);
                                        if (keyValuePairs != null && keyValuePairs.length != 0) {
                                            containsDownloadOption = keyValuePairs[0].startsWith("YES");
                                        } else {
                                            containsDownloadOption = false;
                                        }
                                    } else {
                                        containsDownloadOption = false;
                                    }
                                } else {
                                    containsDownloadOption = false;
                                }
                                String str10 = strArr[2];
                                AppHelper.throwIfNull(str10);
                                // Status 1 marks a forced update, and any other number makes it
                                // optional. A non-numeric or empty status makes parseInt throw
                                // NumberFormatException.
                                boolean forceUpdate = Integer.parseInt(str10) == 1;
                                String downloadLink = strArr[1];
                                AppHelper.throwIfNull(downloadLink);
                                AlertDialog.Builder builder = new AlertDialog.Builder(splashActivity);
                                String btButtonText = forceUpdate ? "Exit" : "Cancel";
                                // setCancelable(false) stops back presses and outside touches from
                                // closing the dialog, so one of its buttons must close it. The
                                // negative button is always added and reads Exit when forced,
                                // Cancel otherwise.
                                builder.setMessage("New software version is available!").setCancelable(false)
                                        .setNegativeButton(btButtonText, new ExitDialogListener(forceUpdate, splashActivity));
                                // Download appears only when the setting enables it, and Update
                                // only when the store link is not empty.
                                if (containsDownloadOption) {
                                    builder.setNeutralButton("Download", new DownloadDialogListener(forceUpdate, splashActivity, downloadLink));
                                }
                                if (playstoreLink.length() > 0) {
                                    builder.setPositiveButton("Update", new PlayStoreDialogListener(forceUpdate, splashActivity, playstoreLink));
                                }
                                builder.create().show();
                                // Returning here skips openNextScreen; the button listeners decide
                                // what happens next.
                                return;
                            }
                        }
                        nextController = splashActivity.utFileController;
                        if (nextController == null) {
                            AppHelper.throwUninitializedProperty("utFileController");
                            throw null;
                        }
                    } else {
                        nextController = splashActivity.utFileController;
                        if (nextController == null) {
                            AppHelper.throwUninitializedProperty("utFileController");
                            throw null;
                        }
                    }
                    // Reached when there is no version number, it is not newer, or the count or
                    // time limit blocks the dialog.
                    splashActivity.openNextScreen(nextController);
                    return;
                }
            default:
                {
                    JobQueue queue = (JobQueue) this.target;
                    ThreadPoolExecutor executor = JobQueue.executor;
                    Objects.requireNonNull(queue);
                    // The loop blocks the calling thread in wait between passes and ends only
                    // through the -1 return below.
                    while (true) {
                        // One clock reading per pass is used for every job, so their idle times
                        // are measured against the same instant.
                        long nanoTime = System.nanoTime();
                        long waitNanos;
                        // evicts the longest idle job, or works out how long to wait before the next pass
                        cleanup: {
                            Job longestIdle;
                            // Counting and removal happen under the queue's monitor, so the job
                            // list does not change mid-pass. The socket is closed only after the
                            // lock is released.
                            synchronized (queue) {
                                long longestIdleNanos = Long.MIN_VALUE;
                                int idleCount = 0;
                                int inUseCount = 0;
                                longestIdle = null;
                                for (Job job : (ArrayDeque<Job>) queue.jobs) {
                                    // A job with a positive count from pruneAndGetAllocationCount
                                    // is in use and is never evicted. Only idle jobs compete for
                                    // the longest idle time.
                                    if (queue.pruneAndGetAllocationCount(job, nanoTime) > 0) {
                                        inUseCount++;
                                        continue;
                                    }
                                    idleCount++;
                                    long idleNanos = nanoTime - job.idleAtNanos;
                                    if (idleNanos > longestIdleNanos) {
                                        longestIdle = job;
                                        longestIdleNanos = idleNanos;
                                    }
                                }
                                waitNanos = queue.keepAliveNanos;
                                // Eviction happens when the longest idle time reaches
                                // keepAliveNanos or when idle jobs outnumber maxIdleJobs.
                                // Otherwise, with idle jobs present, the loop waits until the
                                // oldest would expire: keepAlive 300 s and oldest idle 120 s give
                                // a 180 s wait. With only busy jobs it waits a full keepAlive.
                                // With no jobs at all, it clears cleanupRunning under the lock and
                                // stops with -1.
                                if (longestIdleNanos < waitNanos && idleCount <= queue.maxIdleJobs) {
                                    if (idleCount > 0) {
                                        waitNanos -= longestIdleNanos;
                                        break cleanup;
                                    }
                                    if (inUseCount > 0) {
                                        break cleanup;
                                    }
                                    queue.cleanupRunning = false;
                                    waitNanos = -1L;
                                    break cleanup;
                                }
                                queue.jobs.remove(longestIdle);
                            }
                            // Reaching eviction needs at least one idle job, so longestIdle is set
                            // here. closeQuietly swallows errors from closing, and a wait of 0
                            // starts the next pass at once to look for more evictions.
                            Util.closeQuietly(longestIdle.socket);
                            waitNanos = 0L;
                        }
                        // -1 is set only when the queue held no jobs.
                        if (waitNanos == -1L) {
                            return;
                        }
                        if (waitNanos > 0L) {
                            // Object.wait takes milliseconds plus leftover nanoseconds; for
                            // example, 2500000 ns splits into 2 ms and 500000 ns. The remainder is
                            // under one million, so the int cast keeps it.
                            long waitMillis = waitNanos / 1000000L;
                            long remainderNanos = waitNanos - 1000000L * waitMillis;
                            synchronized (queue) {
                                int nanos = (int) remainderNanos;
                                try {
                                    // wait releases the monitor while sleeping, so a notify on the
                                    // queue wakes the loop early. An interrupt is ignored, and the
                                    // loop just runs another pass.
                                    queue.wait(waitMillis, nanos);
                                } catch (InterruptedException e) {}
                            }
                        }
                    }
                }
        }
    }

    /**
     * The target comes first and the task type second.
     */
    public SplashTaskRunnable(Object obj, int i) {
        this.taskType = i;
        this.target = obj;
    }
}
