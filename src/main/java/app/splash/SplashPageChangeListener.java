package app.splash;

import androidx.viewpager.widget.ViewPager;

import com.ut.dr.wai.ui.splash.SplashScreenActivity;

public final class SplashPageChangeListener implements ViewPager.OnPageChangeListener {
    public final SplashScreenActivity activity;

    public SplashPageChangeListener(SplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrolled(int i, float f, int pixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Only onPageSelected does anything: it stores the given position in pageIndex. The other two are left empty.
        this.activity.pageIndex = position;
    }
}
