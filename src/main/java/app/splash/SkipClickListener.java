/*
 * Lets the user skip the splash pages: a click stops the page timer and moves straight to the next
 * screen.
 */
package app.splash;

import android.view.View;

import com.ut.dr.wai.ui.splash.SplashScreenActivity;

import java.util.Objects;
import java.util.Timer;

public final class SkipClickListener implements View.OnClickListener {
    public final SplashScreenActivity activity;
    public final Timer timer;

    public SkipClickListener(SplashScreenActivity activity, Timer timer) {
        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public final void onClick(View view) {
        SplashScreenActivity splashScreenActivity = this.activity;
        Timer timer = this.timer;
        int i = SplashScreenActivity.DEFAULT_PAGE;
        Objects.requireNonNull(splashScreenActivity);
        // Cancelling first stops the timer from scheduling any further runs once the user has
        // skipped.
        timer.cancel();
        splashScreenActivity.navigateNext();
    }
}
