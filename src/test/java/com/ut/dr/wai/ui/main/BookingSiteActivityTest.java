package com.ut.dr.wai.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;
import com.ut.dr.wai.ui.map.ShowCustomItemLocation;
import com.ut.dr.wai.ui.splash.SplashScreenActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.imageload.OtpManager;
import app.imageload.SyncRunnable;
import stubserver.ClinicServer;
import ui.booking.WebAppInterface;

@RunWith(RobolectricTestRunner.class)
public class BookingSiteActivityTest {
    /**
     * Expected last-loaded URL of the booking web view after an app-not-installed dialog is
     * confirmed; it ends with an empty token value.
     */
    private static final String PAGE = "http://127.0.0.1:18080/booking/?editable=0&no-banner&android&token=";
    private Application app;
    private OtpManager manager;

    @Before
    public void setUp() {
        ClinicServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        manager = DrWaiApplication.fileControllerProvider.getFileController(app);
        // Granted by default so the screens attach the bridge without prompting; the tests that
        // check the prompt deny it first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        DrWaiApplication.sharedFileController = null;
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s in all, idling the main looper each
     * pass, and stops early once a URL has loaded or any toast has shown; returns null if nothing
     * loaded.
     */
    private static String waitForPage(WebView web) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    private static BookingSiteActivity start() {
        return Robolectric.buildActivity(BookingSiteActivity.class).setup().get();
    }

    @Test
    public void withoutACustomerLoginTheTokenFailsWithItsError() throws Exception {
        BookingSiteActivity activity = start();
        // A null URL together with the error toast shows that the failed token request never loads
        // the page.
        assertNull(waitForPage(activity.findViewById(R.id.BookingWebV)));
        assertEquals("Verify Error", ShadowToast.getTextOfLatestToast());
        // The progress dialog must be dismissed on the failure path too, not only after a load.
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void sideBarTogglesClosesOnBackAsksBeforeExitAndOpensItsRows() throws Exception {
        // Runs synchronously on the test thread before the activity exists; the list assertions
        // below depend on what it leaves in the database.
        new SyncRunnable(manager, 1).run();
        BookingSiteActivity activity = start();
        // Advances the main looper's clock by 200 ms so delayed posts from setup have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View sideBar = activity.findViewById(R.id.BookingRlOptMain);
        View option = activity.findViewById(R.id.BookingImgOption);
        option.performClick();
        assertEquals(View.VISIBLE, sideBar.getVisibility());
        option.performClick();
        assertEquals(View.GONE, sideBar.getVisibility());
        // Reopens the bar so that the first Back press closes it rather than asking to exit.
        option.performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, sideBar.getVisibility());
        // With the bar already closed, Back asks for confirmation instead of finishing.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(exit).getMessage());
        // The negative button only dismisses; the activity must not be finishing.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        // Rows: register, the three listed contacts, how-to.
        ListView list = activity.findViewById(R.id.BookingLstContent);
        ListAdapter rows = list.getAdapter();
        assertEquals(5, rows.getCount());
        // Row 0 is the register entry, so position 1 is the first contact and matches
        // contacts.get(0).
        View first = rows.getView(1, null, list);
        assertEquals("Dr. May Thu - General practice", ((TextView) first.findViewById(R.id.ContactItemLblTitle)).getText().toString());
        String html = shadowOf((WebView) first.findViewById(R.id.ContactItemWebVDesc)).getLastLoadDataWithBaseURL().data;
        // Column 5 of the contact is loaded as the description body, and the resource placeholder
        // string must no longer appear in that HTML.
        assertTrue(html, html.contains("<body>" + ((BookingSiteActivity.ContactAdapter) rows).contacts.get(0)[5] + "</body>"));
        assertFalse(html.contains(app.getString(R.string.htmlBodyReplaceString)));
        // The location button shows on the first contact's row but not on the second, which the
        // map tests below rely on.
        assertEquals(View.VISIBLE, first.findViewById(R.id.ContactItemBtnLoc).getVisibility());
        assertEquals(View.GONE, rows.getView(2, null, list).findViewById(R.id.ContactItemBtnLoc).getVisibility());
        assertEquals(app.getString(R.string.regAccText), ((TextView) rows.getView(0, null, list).findViewById(R.id.ContactItemLblTitle)).getText().toString());

        // Position 4, the last row, is how-to: it starts the splash screen with the
        // has-previous-activity extra set to true.
        list.performItemClick(null, 4, 4);
        Intent howTo = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), howTo.getComponent().getClassName());
        assertTrue(howTo.getBooleanExtra(app.getString(R.string.intentExtraHasPrevActivity), false));

        // The register row starts the login screen for a result.
        list.performItemClick(null, 0, 0);
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Dismissed first so the isShowing check below can only pass if an OK result from login
        // shows the progress dialog again.
        activity.progressDialog.dismiss();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(activity.progressDialog.isShowing());

        // The positive button of the exit dialog finishes the activity.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapButtonOpensTheMapsLinkOutsideWithoutPlayServices() throws Exception {
        new SyncRunnable(manager, 1).run();
        BookingSiteActivity activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListView list = activity.findViewById(R.id.BookingLstContent);
        // Robolectric provides no Play services, so this button falls back to an ACTION_VIEW maps
        // link built as loc:lat,lng(title) from the first contact.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ContactItemBtnLoc).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?q=loc:16.8661,96.1951(Dr. May Thu - General practice)", maps.getDataString());
    }

    /** Play services as a device that has them answers; this machine has none. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesAvailable {
        /**
         * Applies to every call in tests configured with this shadow; returning SUCCESS sends the
         * map button down the in-app map path.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Robolectric does not instrument Play services classes by default; listing the package in
     * instrumentedPackages lets the shadow above replace the method.
     */
    @Test
    @Config(instrumentedPackages = "com.google.android.gms.common", shadows = PlayServicesAvailable.class)
    public void mapButtonOpensTheMapScreenWithTheItemWithPlayServices() throws Exception {
        new SyncRunnable(manager, 1).run();
        BookingSiteActivity activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListView list = activity.findViewById(R.id.BookingLstContent);
        list.getAdapter().getView(1, null, list).findViewById(R.id.ContactItemBtnLoc).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowCustomItemLocation.class.getName(), map.getComponent().getClassName());
        // One item is passed as item count 1 plus an array under the prefix key with index 0;
        // column 1 is the title, and the current latitude is taken from the item.
        assertEquals(1, map.getIntExtra(app.getString(R.string.intentExtraItemCount), 0));
        String[] item = map.getStringArrayExtra(app.getString(R.string.intentExtraItemPrefix) + "0");
        assertEquals("Dr. May Thu - General practice", item[1]);
        assertEquals(16.8661, map.getDoubleExtra(app.getString(R.string.intentExtraCurLat), 0), 1e-9);
    }

    /**
     * Encodes a 4x4 transparent ARGB bitmap as a base64 PNG data URL with no line breaks, the
     * argument this test hands to saveImage.
     */
    private static String png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void bridgeSavesTheImageAndMissingAppsShowTheirMessages() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BookingSiteActivity activity = start();
        WebView web = activity.findViewById(R.id.BookingWebV);
        // With storage denied, no "Android" interface is attached and permission is requested with
        // request code 0.
        assertNull(shadowOf(web).getJavascriptInterface("Android"));
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED; only after it does the bridge
        // appear on the web view.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        ((WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).saveImage(png());
        File folder = new File(Environment.getExternalStorageDirectory() + "/DCIM/" + app.getString(R.string.app_name));
        // Exactly one file appears in DCIM under the app's name after a single saveImage call.
        assertEquals(1, folder.list().length);

        // http stays in the page; another scheme opens its app, whose return finishes the screen.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An http URL returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/payment/result"));
        // With activity checking on, Robolectric throws ActivityNotFoundException when no app
        // handles an intent, which is what brings up the not-installed dialogs below.
        shadowOf(app).checkActivities(true);
        // A non-http scheme is taken over (returns true); this one brings up the payment-specific
        // not-installed message.
        assertTrue(client.shouldOverrideUrlLoading(web, "pay://order?back=com.ut.dr.wai%3A%2F%2Fpayment%3Fcom.ut.dr.wai.payment%3D1"));
        AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.paymentAppNotInstalledText), shadowOf(payment).getMessage());
        payment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog leaves the web view on the booking page URL.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        activity.loginToken = "other";
        // Any other scheme gets the general not-installed message.
        client.shouldOverrideUrlLoading(web, "viber://chat?number=1");
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.appNotInstalledText), shadowOf(other).getMessage());
        other.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(other.isShowing());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // With checking off, the launch goes through as a startActivityForResult carrying the same
        // URL as data, and an OK result from it finishes the screen.
        shadowOf(app).checkActivities(false);
        client.shouldOverrideUrlLoading(web, "viber://chat?number=1");
        IntentForResult viber = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("viber://chat?number=1", viber.intent.getDataString());
        shadowOf(activity).receiveResult(viber.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paymentScreenLoadsItsUrlWithTheBridgeOnceStorageIsGranted() {
        String url = "http://127.0.0.1:18080/payment/result?order=1&status=paid";
        Intent intent = new Intent(app, PaymentResultActivity.class).putExtra(app.getString(R.string.extraPayment), url);
        // With storage already granted, the screen loads the URL from the extra during setup.
        WebView web = Robolectric.buildActivity(PaymentResultActivity.class, intent).setup().get().findViewById(R.id.BookingWebV);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The same folder as the booking screen's.
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/" + app.getString(R.string.app_name) + "/",
                ((WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).folderPath);
        // A link to a page of another site is not loaded.
        Intent other = new Intent(app, PaymentResultActivity.class).putExtra(app.getString(R.string.extraPayment), "http://other.example/pay");
        // A URL on another host is never loaded.
        assertNull(shadowOf((WebView) Robolectric.buildActivity(PaymentResultActivity.class, other).setup().get().findViewById(R.id.BookingWebV)).getLastLoadedUrl());

        // Denied storage holds back both the load and the bridge until the grant result arrives.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PaymentResultActivity asking = Robolectric.buildActivity(PaymentResultActivity.class, intent).setup().get();
        web = asking.findViewById(R.id.BookingWebV);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(0, shadowOf(asking).getLastRequestedPermission().requestCode);
        asking.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof WebAppInterface);
    }
}
