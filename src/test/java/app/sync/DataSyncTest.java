/*
 * Runs the data and token syncs against the local stub server and checks what they stored. setUp
 * makes a fresh OtpManager for the Robolectric application and puts it in
 * DrWaiApplication.sharedFileController, so code reading that static gets this manager and its
 * database. SyncRunnable does the data sync on the test thread, and DataSync.sync fetches a login
 * token. post changes the stub's state, and each change is undone in a finally block.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.Cursor;

import app.db.AppDatabase;
import app.imageload.OtpManager;
import app.imageload.SyncRunnable;

import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ClinicServer;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    // The app's start cached its OtpManager in a static that outlives this test's application.
    @After
    public void forgetSharedFileController() {
        DrWaiApplication.sharedFileController = null;
    }

    private Context context;
    private OtpManager manager;
    private AppDatabase db;

    @Before
    public void setUp() {
        ClinicServer.ensureStarted();
        context = RuntimeEnvironment.getApplication();
        manager = new OtpManager(context);
        DrWaiApplication.sharedFileController = manager;
        db = manager.database;
    }

    /**
     * Sends the body and reads the response code so the stub has acted before the test goes on;
     * the answer itself is ignored.
     */
    private static void post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes("UTF-8"));
        connection.getResponseCode();
        connection.disconnect();
    }

    private long companyExpiry() {
        // Reads company 21's stored expiry in milliseconds, the unit the Calendar comparison below
        // uses.
        Cursor cursor = db.getDatabase().rawQuery("select exp_tm from tbl_company where _id = ?", new String[]{"21"});
        cursor.moveToFirst();
        long expiry = cursor.getLong(0);
        cursor.close();
        return expiry;
    }

    @Test
    public void appDataSyncStoresThePagesThenOnlyNewerRowsAndTellsTheListener() throws Exception {
        int[] finished = {0};
        // The field is swapped for a counter so each finished sync is counted: one after the first
        // run, two after the second.
        manager.settingsStore.database = () -> finished[0]++;
        new SyncRunnable(manager, 1).run();

        assertEquals(1, finished[0]);
        assertEquals("2030-12-31T23:59:59", manager.formatDate("yyyy-MM-dd'T'HH:mm:ss", companyExpiry(), true));
        // Four contacts come on two pages; the deleted one is not stored.
        Vector<String[]> contacts = db.getContactsWithAttachments(21);
        assertEquals(3, contacts.size());
        assertEquals("1", contacts.get(0)[0]);
        assertFalse(contacts.get(0)[5].isEmpty());
        assertEquals("BG_COLOR:#FFFFFF<br>CANCEL:YES<br>MAX_SHOW:3<br>DURATION:3000<br>ALLOW_TOUCH:YES",
                db.getImgTxtByName("main_splash_ui", true));

        // The next sync asks only for rows updated after the newest one stored.
        db.deleteById("tbl_contact", 1);
        new SyncRunnable(manager, 1).run();
        // Two, not three: the locally deleted row is not brought back, and the listener fired once
        // more.
        assertEquals(2, db.getContactsWithAttachments(21).size());
        assertEquals(2, finished[0]);
        // Answers whose text holds the digits 404 or 500 (a phone number) are stored like any other.
        assertEquals("2030-12-31T23:59:59", manager.formatDate("yyyy-MM-dd'T'HH:mm:ss", companyExpiry(), true));

        // A company the server no longer knows expires at the start of today.
        post("/stub/company?listed=0", "");
        // finally lists the company again even if the sync throws, so later tests see the stub's
        // default.
        try {
            new SyncRunnable(manager, 1).run();
        } finally {
            post("/stub/company?listed=1", "");
        }
        // Midnight today in the default time zone, the expected expiry.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        assertEquals(today.getTimeInMillis(), companyExpiry());
    }

    /**
     * Stores 1 as the token expiry, so the next sync treats the saved token as expired and logs in
     * again.
     */
    private void expireToken() {
        manager.putEncryptedPref(context.getString(R.string.apiLoginSpfFileName), context.getString(R.string.spfExpTime),
                "1", manager.secretKey);
    }

    private String syncedToken() {
        // A new DataSync per call, so the token returned is the one this sync produced.
        DataSync sync = new DataSync(context);
        sync.sync();
        return sync.token;
    }

    @Test
    public void tokenSyncReusesAnUnexpiredTokenAndElseLogsInAgain() throws Exception {
        // Nothing stored and no customer: the company's credentials.
        assertEquals(32, syncedToken().length());

        // An unexpired stored token is returned as is, without a login.
        manager.saveLoginToken(context, "stored-token", "");
        assertEquals("stored-token", syncedToken());

        // Expired, with a stored customer: the customer's credentials, whose answer code is stored.
        post("/api/open/customer/create", "{\"phone\":\"+959111222\",\"password\":\"pw\"}");
        // The customer now exists both on the stub, posted above, and locally, so the expired
        // token is replaced through a customer login.
        db.insertCustomer(new String[]{"May", "+959111222", "", "0.0", "0.0", "", "1", "", "", ""});
        manager.saveCustomerCredentials(context, "+959111222", "pw");
        expireToken();
        String customerToken = syncedToken();
        assertEquals(200, manager.getApiTokenCode(context));
        assertNotEquals("stored-token", customerToken);
        assertEquals(32, customerToken.length());

        // A refused customer login falls back to the company's credentials.
        manager.saveCustomerCredentials(context, "+959111222", "wrong");
        expireToken();
        assertEquals(32, syncedToken().length());
        // A token still comes through the company fallback, but the stored answer code is the
        // refused login's 400.
        assertEquals(400, manager.getApiTokenCode(context));
    }
}
