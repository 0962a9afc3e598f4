/*
 * Runs on the Timer's background thread and hands its work to the UI thread, posting an
 * OtpRequestTask built from this task, the timer and the argument 1.
 */
package app.splash;

import android.app.Activity;

import com.ut.dr.wai.ui.splash.SplashScreenActivity;

import java.util.Timer;
import java.util.TimerTask;

import app.login.listeners.OtpRequestTask;

public final class SplashTimerTask extends TimerTask {
    public final SplashScreenActivity activity;
    public final Timer timer;

    public SplashTimerTask(SplashScreenActivity activity, Timer timer) {
        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        activity.runOnUiThread(new OtpRequestTask(this, this.timer, 1));
    }
}
