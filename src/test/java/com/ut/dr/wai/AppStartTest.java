/*
 * Tests start-up against the stub server: the application's version check, and where the launcher
 * activity sends the user. The server starts once for the class. Each test ends by setting the
 * stub back to version 7 with status 0 and clearing the static manager. stored reads and decrypts
 * a value from the app-listener preferences. SplashTest helpers wait for background work and name
 * the next started activity.
 */
package com.ut.dr.wai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ut.dr.wai.ui.login.LoginActivity;
import com.ut.dr.wai.ui.main.BookingSiteActivity;
import com.ut.dr.wai.ui.main.DrWaiAppMain;
import com.ut.dr.wai.ui.main.PaymentResultActivity;
import com.ut.dr.wai.ui.splash.SplashActivity;
import com.ut.dr.wai.ui.splash.SplashTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.imageload.OtpManager;
import stubserver.ClinicServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static final String LINK = "http://127.0.0.1:18080/download/app.apk";

    @BeforeClass
    public static void startServer() {
        ClinicServer.ensureStarted();
    }

    @After
    public void tearDown() throws Exception {
        serverVersion("7", "0");
        DrWaiApplication.sharedFileController = null;
    }

    /**
     * Sets the stub's version answer. Checking for 200 makes a stub failure show here rather than
     * in later assertions.
     */
    static void serverVersion(String version, String status) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:18080/stub/version?version=" + version
                + "&link=" + LINK + "&status=" + status).openConnection();
        post.setRequestMethod("POST");
        assertEquals(200, post.getResponseCode());
    }

    /**
     * Values are stored encrypted with the manager's key; a missing key gives null without a
     * decrypt call.
     */
    static String stored(OtpManager m, String key) {
        String value = m.getPrefs(m.context.getString(R.string.appListenerSpfFileName)).getString(key, null);
        return value == null ? null : m.cryptor.decrypt(m.secretKey, value);
    }

    @Test
    public void versionCheckRunsAtStartOnlyWhenAnHourHasPassedAndTheSplashReadsIt() throws Exception {
        DrWaiApplication app = (DrWaiApplication) RuntimeEnvironment.getApplication();
        // The provider's manager, whose preferences hold what the start stored.
        OtpManager m = DrWaiApplication.fileControllerProvider.getFileController(app);
        String timeKey = app.getString(R.string.spfLastVersionCheckTime);
        // A fresh install has no check time: its start fetched and stored the version information.
        SplashTest.await(() -> stored(m, timeKey) != null);
        assertEquals("7", stored(m, "VNo"));
        assertEquals(LINK, stored(m, "VLink"));
        assertEquals("0", stored(m, "VStatus"));

        serverVersion("8", "1");
        // The check time is recent, so this start must not fetch. The second of sleep gives any
        // fetch that did start time to land before 7 is confirmed.
        app.onCreate();
        Thread.sleep(1000);
        assertEquals("7", stored(m, "VNo"));

        // Backdating the check time by exactly 3,600,000 ms, one hour, makes the next start fetch
        // version 8 and status 1.
        m.putEncryptedPref(app.getString(R.string.appListenerSpfFileName), timeKey,
                String.valueOf(System.currentTimeMillis() - 3600000), m.secretKey);
        app.onCreate();
        SplashTest.await(() -> "8".equals(stored(m, "VNo")));
        assertEquals("1", stored(m, "VStatus"));

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Three seconds of main-looper time let the splash read the stored status and show its
        // dialog, whose negative button says Exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void launcherOpensTheSplashOrThePaymentResultThenLoginOrBooking() {
        Activity plain = Robolectric.buildActivity(DrWaiAppMain.class).setup().get();
        // With no data, the launcher opens the splash and finishes.
        assertEquals(SplashActivity.class.getName(), SplashTest.nextStarted(plain));
        assertTrue(plain.isFinishing());

        String extra = plain.getString(R.string.extraPayment);
        String url = "http://127.0.0.1:18080/payment/result?order=5&status=paid";
        // The payment result URL goes, encoded, in a query parameter named after the extra with
        // the package prefix.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("drwai://pay?com.ut.dr.wai." + extra + "=" + Uri.encode(url)));
        // The first pass has no stored customer and ends at login. A customer is stored before the
        // second, so the same link ends at the booking page.
        for (String next : new String[]{LoginActivity.class.getName(), BookingSiteActivity.class.getName()}) {
            if (next.equals(BookingSiteActivity.class.getName())) {
                SplashTest.storeCustomer();
            }
            Activity main = Robolectric.buildActivity(DrWaiAppMain.class, link).setup().get();
            ShadowActivity.IntentForResult payment = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(PaymentResultActivity.class.getName(), payment.intent.getComponent().getClassName());
            assertEquals(url, payment.intent.getStringExtra(extra));
            // Returning RESULT_OK from the payment screen is what makes the launcher start the
            // next screen and finish.
            shadowOf(main).receiveResult(payment.intent, Activity.RESULT_OK, null);
            assertEquals(next, SplashTest.nextStarted(main));
            assertTrue(main.isFinishing());
        }
    }
}
