/*
 * Exercises AppDatabase on Robolectric's application: customer insert, update and status
 * switching, the contact query's filtering and attachment joining, and the app-setting lookup by
 * title and time window.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import com.ut.dr.wai.DrWaiApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    // The app's start cached its OtpManager in a static that outlives this test's application.
    @After
    public void forgetSharedFileController() {
        DrWaiApplication.sharedFileController = null;
    }

    private final AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication(), "test.db", 1);

    /**
     * Seeds one setting with the given title, release and expiry times, plus an attachment whose
     * id and setting id both equal the setting's id.
     */
    private void setting(String id, String title, long release, long expire, String text) {
        db.insertAppSetting(new String[]{id, "1", "21", title, "-10", "0", "", "", "", "", "1", "0.0", "0.0", "0",
                String.valueOf(release), String.valueOf(expire), "0", "1"});
        db.insertRow("tbl_app_setting_attach", new String[]{"_id", db.appSettingId, db.imgTxt}, new String[]{id, id, text});
    }

    @Test
    public void customersContactsAndSettings() {
        assertNull(db.getLatestCustomer());
        // insertCustomer returns the new row id, used below in where clauses.
        long first = db.insertCustomer(new String[]{"May", "+959111", "2000-01-01", "0.0", "0.0", "Yangon", "1", "", "", ""});
        // update takes its fields in a different order from insert: the place moves from sixth to
        // third.
        db.updateCustomer(new String[]{"May Thu", "+959111", "Mandalay", "2000-01-01", "0.0", "0.0", "", "m@x.org", "P1"},
                String.valueOf(first));
        String[] latest = db.getLatestCustomer();
        assertEquals("May Thu", latest[1]);
        assertEquals("Mandalay", latest[4]);
        assertEquals("P1", latest[10]);
        long second = db.insertCustomer(new String[]{"Ko", "+959222", "", "0.0", "0.0", "", "1", "", "", ""});
        // getLatestCustomer follows the status set through these raw where clauses, not insertion
        // order: once the first row alone is back at 1, it wins over the later one.
        db.updateCustomerStatus("_id != " + second, 0);
        assertEquals(String.valueOf(second), db.getLatestCustomer()[0]);
        db.updateCustomerStatus("_id = " + first, 1);
        db.updateCustomerStatus("_id != " + first, 0);
        assertEquals(String.valueOf(first), db.getLatestCustomer()[0]);

        // A fresh install has no contact or setting tables yet.
        assertNull(db.getContactsWithAttachments(21));
        assertNull(db.getImgTxtByName("promo", true));

        db.createContactTable();
        db.createContactAttachTable();
        db.insertContact(new String[]{"1", "21", "Dr A", "0", "1", "", "", "", "", "1", "0.0", "0.0", "0", "0"});
        db.insertContact(new String[]{"2", "21", "Dr B", "1", "2", "", "", "", "", "2", "0.0", "0.0", "0", "0"});
        String[] attachColumns = {"_id", db.contactId, db.imgTxt, db.priorityColumn};
        // Priorities 2, 1, 3 with texts " b ", "a" and "": the result is ordered by priority,
        // trimmed, drops the empty text and joins with "<br>", giving "a<br>b".
        db.insertRow("tbl_contact_attach", attachColumns, new String[]{"5", "1", " b ", "2"});
        db.insertRow("tbl_contact_attach", attachColumns, new String[]{"4", "1", "a", "1"});
        db.insertRow("tbl_contact_attach", attachColumns, new String[]{"6", "1", "", "3"});
        // Belongs to the second contact, which the query leaves out, so its text never shows.
        db.insertRow("tbl_contact_attach", attachColumns, new String[]{"7", "2", "hidden", "1"});
        Vector<String[]> contacts = db.getContactsWithAttachments(21);
        assertEquals(1, contacts.size());
        assertEquals("Dr A", contacts.get(0)[1]);
        assertEquals("a<br>b", contacts.get(0)[5]);

        db.createAppSettingTable();
        db.createAppSettingAttachTable();
        long now = System.currentTimeMillis();
        // Offsets of 1 and 100 seconds around one captured now keep each row clearly inside or
        // outside its window.
        setting("1", "Promo", now - 1000, now + 100000, "live");
        setting("2", "Later", now + 100000, 0, "future");
        setting("3", "Old", 0, now - 1000, "expired");
        // Title matching ignores case, and true limits results to rows whose window holds now.
        assertEquals("live", db.getImgTxtByName("promo", true));
        assertNull(db.getImgTxtByName("Later", true));
        // With false the dates are ignored, so the future row is found.
        assertEquals("future", db.getImgTxtByName("Later", false));
        assertNull(db.getImgTxtByName("Old", true));
    }
}
