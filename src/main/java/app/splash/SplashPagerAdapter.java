package app.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.imageload.OtpManager;
import app.pager.BasePagerAdapter;

public final class SplashPagerAdapter extends BasePagerAdapter {
    public OtpManager utController;
    public Activity activity;
    public String[][] pages;
    public int[] pageCounts;
    public int[] padding;

    public SplashPagerAdapter(Activity activity, String[][] pages, OtpManager utController, int[] pageCounts) {
        this.utController = utController;
        this.activity = activity;
        this.pages = pages;
        this.pageCounts = pageCounts;
        // utController must be non-null here. The padding is computed once, from
        // computeDialogSize(8).
        this.padding = utController.computeDialogSize(8);
    }

    @Override
    public final int getCount() {
        String[][] strArr = pages;
        // With pages set, the count is its length. Otherwise it comes from pageCounts, which must
        // then be non-null.
        return strArr != null ? strArr.length : pageCounts.length;
    }

    @Override
    public final void destroyItem(ViewGroup container, Object obj) {
        container.removeView((View) obj);
    }
}
