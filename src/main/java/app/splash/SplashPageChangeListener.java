package app.splash;

import androidx.viewpager.widget.ViewPager;

import com.ut.dr.wai.ui.splash.SplashScreenActivity;

public final class SplashPageChangeListener implements ViewPager.h_2 {
    public final SplashScreenActivity activity;

    public SplashPageChangeListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(int i, float f) {
    }

    @Override
    public final void b(int i) {
    }

    @Override
    public final void c(int position) {
        // Only c does anything: it stores the given position in pageIndex. a and b are left empty.
        this.activity.pageIndex = position;
    }
}
