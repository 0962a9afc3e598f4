/*
 * Robolectric tests that run SplashActivity and SplashScreenActivity against the in-process
 * ClinicServer. Helpers seed the app's state first: synced setting rows, a stored customer,
 * version values in encrypted prefs and show counters. Then splash() starts the activity and moves
 * the main looper's clock on, and each test reads the next started intent or the latest
 * AlertDialog. Each test's steps run in order: a setting row must be synced before setting() can
 * rewrite it.
 */
package com.ut.dr.wai.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;
import com.ut.dr.wai.ui.main.BookingSiteActivity;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.db.AppDatabase;
import app.imageload.OtpManager;
import app.imageload.SyncRunnable;
import app.support.AppHelper;
import stubserver.ClinicServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Runs both before and after each test, so no test starts with the static shared controller
     * another test left behind.
     */
    @Before
    @After
    public void reset() {
        DrWaiApplication.sharedFileController = null;
        ClinicServer.ensureStarted();
    }

    /**
     * The condition is checked before each sleep, so a condition that already holds returns at
     * once. Otherwise it polls every 20 ms and idles the main looper so posted work can run. It
     * fails with "timed out" once 20 seconds of wall time have passed.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Robolectric removes the intent it returns, so each call takes the next one in the queue. A
     * second call gives the one after that, or null; the drain loop in the paged-splash test
     * depends on this.
     */
    public static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static OtpManager manager() {
        return DrWaiApplication.fileControllerProvider.getFileController(RuntimeEnvironment.getApplication());
    }

    /**
     * The final step of the paged-splash-count test relies on this customer row and its saved
     * credentials to send the splash to BookingSiteActivity instead of LoginActivity.
     */
    public static void storeCustomer() {
        OtpManager m = manager();
        m.database.getLatestCustomer();
        m.database.insertCustomer(new String[]{"Aye", "+959111", "1990-01-01", "0", "0", "", "1", "+959111", "", ""});
        m.saveCustomerCredentials(m.context, "09111", "pw");
    }

    static void syncSettings(String uiText) {
        // run() is called directly, not on a thread, so the synced rows exist before setting()
        // rewrites the splash text below.
        new SyncRunnable(manager(), 1).run();
        setting(R.string.appSetting_main_splash_ui, uiText);
    }

    /**
     * Updates the text of every attach row whose parent setting has the title string for the given
     * resource. If no row matches, for example because nothing was synced, it changes nothing and
     * reports nothing. The values are bound as parameters, so text holding "<br>" or quotes
     * reaches the column unchanged.
     */
    static void setting(int title, String text) {
        AppDatabase db = manager().database;
        db.getDatabase().execSQL("update tbl_app_setting_attach set " + db.imgTxt + " = ? where " + db.appSettingId
                + " in (select _id from tbl_app_setting where " + db.titleColumn + " = ?)",
                new Object[]{text, db.context.getString(title)});
    }

    static Activity splash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the looper clock 3 seconds so the splash's delayed steps fire; the dialog or the
        // next started intent is then ready to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    /**
     * Judging by the first test, status "0" gives the update dialog with Cancel, Download and
     * Update, while "1" gives the forced one.
     */
    static void version(String number, String status) {
        OtpManager m = manager();
        m.putEncryptedPrefs(m.context.getString(R.string.appListenerSpfFileName), new String[]{"VNo", "VLink", "VStatus"},
                new String[]{number, "http://127.0.0.1:18080/download/app.apk", status}, m.secretKey);
    }

    /**
     * Writes the show count and a last-show time millisAgo in the past. For example,
     * shownBefore(4, 7200000) records four showings, the last one two hours ago.
     */
    static void shownBefore(int count, long millisAgo) {
        OtpManager m = manager();
        m.putEncryptedPrefs(m.context.getString(R.string.appInfoSpfFileName),
                new String[]{m.context.getString(R.string.spfVersionShowCount), m.context.getString(R.string.spfVersionLastShowTime)},
                new String[]{String.valueOf(count), String.valueOf(System.currentTimeMillis() - millisAgo)}, m.secretKey);
    }

    /**
     * Returns null for a hidden button, so the asserts can tell a button that is absent from one
     * that is shown with some text.
     */
    static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getVisibility() == View.VISIBLE ? dialog.getButton(which).getText().toString() : null;
    }

    @Test
    public void updateDialogShowsItsButtonsAsOftenAsItsCountersAllow() throws Exception {
        syncSettings("BG_COLOR:#FFFFFF<br>CANCEL:YES<br>MAX_SHOW:3<br>DURATION:3000<br>ALLOW_TOUCH:YES");
        version("8", "0");
        Activity first = splash();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel", button(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Download", button(dialog, DialogInterface.BUTTON_NEUTRAL));
        assertEquals("Update", button(dialog, DialogInterface.BUTTON_POSITIVE));
        // While the dialog is up, the splash starts nothing.
        assertNull(nextStarted(first));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashScreenActivity.class.getName(), nextStarted(first));

        // Shown within the hour, or four times already: the splash goes on without it.
        assertEquals(SplashScreenActivity.class.getName(), nextStarted(splash()));
        // Two hours ago is past the hour, but a count of 4 still keeps the dialog away.
        shownBefore(4, 7200000);
        assertEquals(SplashScreenActivity.class.getName(), nextStarted(splash()));
        // The latest dialog is still the first one, so no new dialog was shown on these starts.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // A forced update, no store link, download off: Exit alone, and it closes the app.
        setting(R.string.appSetting_playstore_link, "");
        setting(R.string.appSetting_version_download, "DOWNLOAD_APK:NO<br>");
        // A count of three and a last showing two hours ago let the dialog show again.
        shownBefore(3, 7200000);
        version("8", "1");
        Activity forced = splash();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", button(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertNull(button(dialog, DialogInterface.BUTTON_NEUTRAL));
        assertNull(button(dialog, DialogInterface.BUTTON_POSITIVE));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exit finishes the splash without starting any activity.
        assertTrue(forced.isFinishing());
        assertNull(nextStarted(forced));
    }

    @Test
    public void splashOpensThePagedSplashUntilMaxShowThenLoginOrBooking() throws Exception {
        // The default show limit is 3, so the first three starts open the paged splash. With no
        // customer stored, the fourth start goes to login.
        for (int shown = 0; shown < 3; shown++) {
            assertEquals(SplashScreenActivity.class.getName(), nextStarted(splash()));
        }
        assertEquals(LoginActivity.class.getName(), nextStarted(splash()));
        storeCustomer();
        assertEquals(BookingSiteActivity.class.getName(), nextStarted(splash()));
    }

    @Test
    public void splashSettingsGiveTheExtrasOrTheDefaults() throws Exception {
        // The fourth start passes the default show limit of 3: only its MAX_SHOW of 4 opens the paged splash.
        String[] texts = {"bg_color:#102030<br>cancel:no<br>max_show:3<br>duration:500<br>allow_touch:no<br>",
                "CANCEL:NO<br>BG_COLOR:#102030<br>MAX_SHOW:3<br>DURATION:500<br>ALLOW_TOUCH:NO",
                "BG_COLOR:#102030<br>CANCEL:NO<br>MAX_SHOW:3<br>DURATION:500",
                "BG_COLOR:#102030<br>CANCEL:NO<br>MAX_SHOW:4<br>DURATION:500<br>ALLOW_TOUCH:NO"};
        // Expected extras, in order: background color, duration, close button, touch. BG_COLOR
        // #102030 comes back with full alpha as 0xFF102030; the duration is a long. The defaults
        // are color 0, 3000 ms and both flags true.
        Object[] valid = {0xFF102030, 500L, false, false}, defaults = {0, 3000L, true, true};
        // The tests expect lower-case keys with a trailing <br> to be read normally. A text whose
        // keys start with CANCEL, or one without ALLOW_TOUCH, falls back to the defaults entirely.
        Object[][] extras = {valid, defaults, defaults, valid};
        Activity a = Robolectric.buildActivity(Activity.class).get();
        // A device in Turkish reads the same labels (its upper case of i is not I).
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            for (int i = 0; i < texts.length; i++) {
                syncSettings(texts[i]);
                Intent paged = shadowOf(splash()).getNextStartedActivity();
                assertEquals(SplashScreenActivity.class.getName(), paged.getComponent().getClassName());
                // Each default passed differs from the expected value (1 for numbers, the negation
                // for flags), so a missing extra cannot pass by accident.
                assertEquals(extras[i][0], paged.getIntExtra(a.getString(R.string.intentExtraSplashBgColor), 1));
                assertEquals(extras[i][1], paged.getLongExtra(a.getString(R.string.intentExtraSplashDuration), 1));
                assertEquals(extras[i][2], paged.getBooleanExtra(a.getString(R.string.intentExtraSplashIsAllowCloseBtn), !(boolean) extras[i][2]));
                assertEquals(extras[i][3], paged.getBooleanExtra(a.getString(R.string.intentExtraSplashIsAllowViewTouch), !(boolean) extras[i][3]));
            }
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when an assert
            // fails.
            Locale.setDefault(locale);
        }
    }

    /**
     * Fakes a right-to-left drag across the pager: down 10 px from the right edge, moves every 20
     * px and 10 ms, and up at x = 10. On a 480-px pager, that is down at 470, moves at 450, 430 …
     * 30, and up at 10. It returns whether the current page changed.
     */
    static boolean swipe(ViewPager pager) {
        int before = pager.getCurrentItem();
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int x = pager.getWidth() - 30; x > 10; x -= 20) {
            t += 10;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, y, 0));
        return pager.getCurrentItem() != before;
    }

    @Test
    public void pagedSplashShowsItsPagesAdvancesBlocksTouchAndSkips() throws Exception {
        // No splash setting: the five default pages, on a red background, advanced by the timer, untouchable, no skip.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        // Matching the comment above, these values give a red background, no close button, a show
        // limit of 3, a 50 ms timer and no touch.
        Intent intent = AppHelper.buildSplashIntent(any, manager(), null, new String[]{"#FF0000", "NO", "3", "50", "NO"});
        SplashScreenActivity paged = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        ViewPager pager = paged.splashPager;
        assertEquals(5, pager.getAdapter().getCount());
        // The adapter page at index 2, the third default page, must show ic_main_splash3.
        assertEquals(R.drawable.ic_main_splash3, shadowOf(((ImageView) pager.getAdapter().instantiateItem(pager, 2)).getDrawable()).getCreatedFromResId());
        assertEquals(0xFFFF0000, ((ColorDrawable) pager.getBackground()).getColor());
        assertEquals(View.GONE, paged.findViewById(R.id.SplashMainImgClose).getVisibility());
        // Touch is off, so the drag must leave the page where it is.
        assertTrue(!swipe(pager));
        // The 50 ms timer walks the pager to the last of the five pages, then finishes and opens
        // login.
        await(() -> pager.getCurrentItem() == 4);
        await(paged::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(paged));
        while (nextStarted(paged) != null) {
            // a tick already queued when the timer stopped navigates once more
        }

        // The splash setting's images, downloaded and shown; opened from the booking side bar, skip goes back.
        syncSettings("BG_COLOR:#FFFFFF<br>CANCEL:YES<br>MAX_SHOW:3<br>DURATION:3000<br>ALLOW_TOUCH:YES");
        intent = shadowOf(splash()).getNextStartedActivity();
        // Marks the paged splash as opened from another screen, so skip only finishes it.
        intent.putExtra(any.getString(R.string.intentExtraHasPrevActivity), true);
        paged = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        ViewPager images = paged.splashPager;
        assertEquals(3, images.getAdapter().getCount());
        ImageView first = (ImageView) images.getAdapter().instantiateItem(images, 0);
        // The image arrives by download from the server, hence the wait.
        await(() -> first.getDrawable() != null);
        // The download must have left at least one file in the setting attach image folder.
        assertTrue(new File(manager().getLocalImageFolder("tbl_app_setting_attach") + "11/").list().length > 0);
        // ALLOW_TOUCH:YES lets the same drag change the page.
        assertTrue(swipe(images));
        paged.findViewById(R.id.SplashMainImgClose).performClick();
        assertTrue(paged.isFinishing());
        assertNull(nextStarted(paged));
    }
}
