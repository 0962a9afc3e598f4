/*
 * Feeds a ViewPager with image pages. When string rows are given, each page loads an image
 * described by its row; otherwise each page shows a drawable resource from pageCounts. Each page
 * is a plain ImageView that is added to the container when created and removed when destroyed, and
 * the view itself serves as the page key.
 */
package app.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.db.ImageItem;
import app.imageload.ImageLoadTask;
import app.imageload.OtpManager;

public final class SplashPagerAdapter extends PagerAdapter {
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
        this.padding = utController.computeDialogSize(8);
    }

    @Override
    public final int getCount() {
        String[][] strArr = pages;
        // A non-null pages array sets the count, even if pageCounts holds a different number of
        // entries; for example, three rows give three pages.
        return strArr != null ? strArr.length : pageCounts.length;
    }

    // A page is an ImageView: a row's image (stored under its setting's folder, downloaded when
    // missing), or the default drawable of its position.
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        container.addView(imageView);
        if (pages != null) {
            ImageItem item = new ImageItem();
            // Row columns: 0 names the subfolder, 2 is the image URL and 3 is the file name. Type
            // 8 and the container's class name travel with the item to ImageLoadTask.
            item.folder = utController.getLocalImageFolder("tbl_app_setting_attach") + pages[position][0] + "/";
            item.fileName = pages[position][3];
            item.imageUrl = pages[position][2];
            item.imageView = imageView;
            item.activity = activity;
            item.type = 8;
            item.layoutClass = container.getClass().getName();
            new ImageLoadTask(utController).execute(item);
        } else {
            imageView.setImageResource(pageCounts[position]);
        }
        return imageView;
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object obj) {
        container.removeView((View) obj);
    }
}
