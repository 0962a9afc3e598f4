/*
 * Runnable with two unrelated jobs chosen by mode. Mode 0, given the login activity and a
 * formatted phone, posts an OTP request with the company ID and phone and passes the response to
 * handleOtpFailure with code 6; PhoneCustomerTask starts it on a new thread after a 500. Any other
 * mode, given a SplashTimerTask and its Timer, advances the splash pager by one page per run and
 * stops the timer after the last page. target and data are cast according to mode, so a wrong
 * pairing fails with ClassCastException.
 */
package app.login.listeners;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.imageload.OtpManager;
import app.splash.SplashTimerTask;
import app.sync.ApiResponse;
import app.sync.DataSync;
import strings.Concat;

import java.util.Timer;

import app.support.AppHelper;

public final class OtpRequestTask implements Runnable {
    public final Object target;
    public final Object data;
    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LoginActivity this_ = ((LoginActivity)target);
                String phoneFormatted = (String)data;
                AppHelper.checkParameterNotNull(this_, "this$0");
                AppHelper.checkParameterNotNull(phoneFormatted, "$phoneFormatted");
                OtpManager otpManager = this_.utFileController;
                if (otpManager != null) {
                    DataSync dataSync = otpManager.settingsStore;
                    String url = Concat.concat(this_.getResources().getString(R.string.apiFolderOpen), this_.getResources().getString(R.string.urlPropertyOTP));
                    OtpManager otpManager2 = this_.utFileController;
                    if (otpManager2 != null) {
                        // The post blocks on the calling thread, so this mode must be started off
                        // the UI thread.
                        ApiResponse apiResponse = dataSync.postRequest(url, otpManager2.settingsStore.toJsonObject(new String[]{this_.getResources().getString(R.string.urlParam_companyID), this_.getResources().getString(R.string.urlParam_phoneCustomerCreate)}, new String[]{this_.companyId, phoneFormatted}));
                        this_.handleOtpFailure(apiResponse, 6);
                        return;
                    } else {
                        AppHelper.throwUninitializedProperty("utFileController");
                        throw null;
                    }
                } else {
                    AppHelper.throwUninitializedProperty("utFileController");
                    throw null;
                }

            default:
                SplashTimerTask this_SplashTimerTask = ((SplashTimerTask)target);
                Timer this_Timer = ((Timer)data);
                // With pageCount 3, the runs with pageIndex 0, 1 and 2 show those pages, and the
                // run with 3 cancels the timer and moves on.
                if (this_SplashTimerTask.activity.pageIndex >= this_SplashTimerTask.activity.pageCount) {
                    this_Timer.cancel();
                    this_SplashTimerTask.activity.navigateNext();
                } else {
                    // setCurrentItem changes a view, so this mode must run on the UI thread.
                    this_SplashTimerTask.activity.splashPager.setCurrentItem(this_SplashTimerTask.activity.pageIndex);
                }
                // The index is raised after use, so the next run shows the following page.
                this_SplashTimerTask.activity.pageIndex++;
                return;
        }
    }

    public OtpRequestTask(Object targetObject, Object dataObject, int aInt) {
        this.mode = aInt;
        this.target = targetObject;
        this.data = dataObject;
    }
}
