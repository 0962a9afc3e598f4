package com.ut.dr.wai.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.imageload.OtpManager;
import stubserver.ClinicServer;

@RunWith(RobolectricTestRunner.class)
public class BookingSiteActivityTest {
    private Application app;
    private OtpManager manager;

    @Before
    public void setUp() throws Exception {
        ClinicServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        manager = DrWaiApplication.fileControllerProvider.getFileController(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        DrWaiApplication.sharedFileController = null;
    }

    private void storeCustomer() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/open/customer/create").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write("{\"phone\":\"912345678\",\"password\":\"pw\"}".getBytes("UTF-8"));
        connection.getResponseCode();
        manager.database.createCustomerTable();
        manager.database.insertCustomer(new String[]{"Ann", "95~912345678", "1990-01-01", "0", "0", "", "1", "95~912345678", "", ""});
        manager.saveCustomerCredentials(app, "912345678", "pw");
    }

    private static String waitForUrl(WebView web) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void debug() throws Exception {
        storeCustomer();
        String[] c = manager.database.getLatestCustomer();
        System.out.println("DBG latest " + java.util.Arrays.toString(c) + " creds " + java.util.Arrays.toString(manager.loadCustomerCredentials(app)) + " stored " + manager.isStoredPhone(c[2]));
        manager.settingsStore.sync();
        System.out.println("DBG code " + manager.getApiTokenCode(app) + " token " + manager.settingsStore.token);
    }

    @Test
    public void bookingPage() throws Exception {
        storeCustomer();
        manager.saveCustomerStatus(app.getResources().getInteger(R.integer.apiNewCustomer));
        BookingSiteActivity activity = Robolectric.buildActivity(BookingSiteActivity.class).setup().get();
        AlertDialog wait = activity.progressDialog;
        System.out.println("DBG2 code " + manager.getApiTokenCode(app) + " token " + manager.settingsStore.token + " same " + (manager == activity.fileController));
        Thread.sleep(3000);
        System.out.println("DBG3 code " + manager.getApiTokenCode(app) + " token " + manager.settingsStore.token);
        System.out.println("SHOWING " + wait.isShowing() + " " + ShadowToast.getTextOfLatestToast());
        String url = waitForUrl(activity.findViewById(R.id.BookingWebV));
        System.out.println("URL " + url + " toast " + ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:18080/booking/?editable=0&no-banner&android&token=" + activity.loginToken, url);
        assertFalse(wait.isShowing());
    }
}
