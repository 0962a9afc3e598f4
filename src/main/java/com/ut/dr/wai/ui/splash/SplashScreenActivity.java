/*
 * Shows a timed, paged splash screen whose images come from app settings stored in the local
 * database, falling back to five bundled drawables. Intent extras set the background color, the
 * time per page and whether touch and a skip button are allowed. A Timer task and the page
 * listeners receive this activity, which exposes the pager, page index and page count as public
 * fields. navigateNext closes the screen, opening booking or login unless an earlier activity is
 * marked as waiting.
 */
package com.ut.dr.wai.ui.splash;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.db.AppDatabase;
import app.imageload.OtpManager;
import app.splash.SkipClickListener;
import app.splash.SplashPageChangeListener;
import app.splash.SplashPagerAdapter;
import app.splash.SplashTimerTask;
import app.splash.TouchBlockListener;

import com.google.android.material.tabs.TabLayout;
import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;
import com.ut.dr.wai.ui.main.BookingSiteActivity;

import java.util.Timer;

public class  SplashScreenActivity extends AppCompatActivity {
    public ViewPager splashPager;
    public int pageIndex = DEFAULT_PAGE;
    /**
     * Set in onCreate to the number of database rows, or to the number of default images when the
     * query gives null.
     */
    public int pageCount;
    public OtpManager fileController;
    public static final int DEFAULT_PAGE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash_screen);

        fileController = DrWaiApplication.fileControllerProvider.getFileController(this);
        splashPager = findViewById(R.id.SplashMainVP);

        TabLayout splashTabLayout = findViewById(R.id.SplashMainTabL);
        ImageView imgBg = findViewById(R.id.SplashMainImgBg);
        imgBg.setImageResource(R.drawable.ic_splash_logo);

        /************* Get Intent Params ****************/
        int bgColor = getIntent().getIntExtra(getResources().getString(R.string.intentExtraSplashBgColor), 0);
        // Defaults are a background color of 0, which leaves the pager background unchanged, 3000
        // ms per page, and skipping allowed. The duration is the Timer period below, so it must be
        // positive or scheduling throws.
        long durationPerPage = getIntent().getLongExtra(getResources().getString(R.string.intentExtraSplashDuration), 3000);
        boolean isAllowSkip = getIntent().getBooleanExtra(getResources().getString(R.string.intentExtraSplashIsAllowCloseBtn), true);

        // Get images from Database
        long currentDate = System.currentTimeMillis();

        AppDatabase database = fileController.database;
        String companyID = getResources().getString(R.string.companyID);
        String splashSettingName = database.context.getResources().getString(R.string.appSetting_main_splash);
        // Selects attachments of the active splash setting for this company: release time unset
        // (below 1) or reached, expiry unset or not yet passed, and status other than 1. Ordering
        // puts priority 0 after every nonzero priority, then sorts by ascending priority, then
        // puts settings with an expiry before those without, then the most recently updated first.
        String sqlStmt = "select " + database.appSettingId + ", appAth._id as AttachID, " + database.imgUrl + ", "
                + database.imgName + ", " + database.thumbnailUrl + ", " + database.thumbnailName
                + " from tbl_app_setting appSet join tbl_app_setting_attach appAth on (appSet._id = " + database.appSettingId
                + ") where appSet." + database.titleColumn + " = '" + splashSettingName + "' and appSet." + database.companyId
                + " = " + companyID + " and (appSet." + database.releaseTime + " < 1 or " + currentDate + " >= appSet."
                + database.releaseTime + ") and (appSet." + database.expireTime + " < 1 or appSet." + database.expireTime
                + " >= " + currentDate + ") and appSet.status != 1 order by case appAth." + database.priorityColumn
                + " when 0 then 2 else 1 end, appAth." + database.priorityColumn + ", case appSet." + database.expireTime
                + " when 0 then 2 else 1 end, appSet." + database.updatedTime + " desc";
        // a fresh install has neither table before its first sync
        if (!database.tableExists("tbl_app_setting")) database.createAppSettingTable();
        if (!database.tableExists("tbl_app_setting_attach")) database.createAppSettingAttachTable();
        // The tables are ensured first because querying a missing table makes SQLite throw instead
        // of returning no rows.
        Cursor splashHrs = database.getDatabase().rawQuery(sqlStmt, null);

        String[] columnNames = new String[] {database.appSettingId,"AttachID",database.imgUrl,database.imgName,
                database.thumbnailUrl,database.thumbnailName};
        // These names must match the selected columns and the AttachID alias in the query above.
        String[][] splashList = database.readStringRows(splashHrs, columnNames);

        int[] defaultImgArr = {R.drawable.ic_main_splash1,R.drawable.ic_main_splash2,R.drawable.ic_main_splash3,R.drawable.ic_main_splash4,R.drawable.ic_main_splash5};

        // A null result from readStringRows makes the pager use the five default images; otherwise
        // there is one page per database row.
        pageCount = splashList != null ? splashList.length : defaultImgArr.length;

        // set Pager Adapter
        SplashPagerAdapter pagerAdapter = new SplashPagerAdapter(this,splashList, fileController, defaultImgArr);

        if(bgColor != 0)
            splashPager.setBackgroundColor(bgColor);

        // Set Pager Adapter
        splashPager.setAdapter(pagerAdapter);

        // Get/Set is allow viewpager touch
        boolean isAllowTouch = getIntent().getBooleanExtra(getResources().getString(R.string.intentExtraSplashIsAllowViewTouch), true);

        // With touch allowed, a page change listener is added; otherwise a touch listener is set
        // and no page change listener is registered.
        if(isAllowTouch)
            splashPager.addOnPageChangeListener(new SplashPageChangeListener(this));
        else
            splashPager.setOnTouchListener(new TouchBlockListener());


        // link the tab indicator to the pager
        splashTabLayout.setupWithViewPager(splashPager,false);

        // schedule the page timer
        Timer timer = new Timer();
        // The first tick fires at once, then every durationPerPage milliseconds on the Timer's own
        // thread; the same timer is handed to the skip listener.
        timer.scheduleAtFixedRate(new SplashTimerTask(this, timer), 0, durationPerPage);

        // display skip btn
        if(isAllowSkip)
            findViewById(R.id.SplashMainImgClose).setOnClickListener(new SkipClickListener(this,timer));
        else
            findViewById(R.id.SplashMainImgClose).setVisibility(View.GONE);
    }

    // Go to next activity
    public final void navigateNext() {
        Bundle extras = getIntent().getExtras();
        // When the extra marks an earlier activity, this screen only finishes and returns to it.
        // Without it, the same stored-customer check as the entry screen picks booking or login.
        boolean hasPrevActivity = (extras != null && extras.getBoolean(getResources().getString(R.string.intentExtraHasPrevActivity), false));


        if(!hasPrevActivity) {
            Intent intent = null;
            String[] customer = fileController.database.getLatestCustomer();
            if(customer != null && fileController.isStoredPhone(customer[2]))
                intent = new Intent(this, BookingSiteActivity.class);
            else
                intent = new Intent(this, LoginActivity.class);

            startActivity(intent);
        }

        finish();
    }
}
