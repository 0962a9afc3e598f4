/*
 * Checks OtpManager against the packaged assets and resources: encrypted preference round trips
 * and their failure when a value was written under another key, then the phone, file-name, date,
 * version and dialog-size helpers.
 */
package app.imageload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ut.dr.wai.R;

import org.junit.Before;
import com.ut.dr.wai.DrWaiApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * At mdpi one dp is one pixel, so the expected sizes below are in this 360 by 640 screen's own
 * units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class OtpManagerTest {
    // The app's start cached its OtpManager in a static that outlives this test's application.
    @After
    public void forgetSharedFileController() {
        DrWaiApplication.sharedFileController = null;
    }

    private Context context;
    private OtpManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = new OtpManager(context);
    }

    @Test
    public void encryptedPreferencesReadBackOnlyUnderTheirOwnKey() {
        // The config asset stores no phone and password.
        assertEquals(null, manager.loadCustomerCredentials(context));
        manager.saveCustomerCredentials(context, "+959123", "secret");
        assertArrayEquals(new String[]{"+959123", "secret"}, manager.loadCustomerCredentials(context));
        manager.saveOtpStatus(2);
        assertEquals(2, manager.getKeyStatus());

        String file = context.getString(R.string.appInfoSpfFileName);
        // A value written under another key can't be decrypted with secretKey, and getKeyStatus
        // then reports 1 instead of 3.
        manager.putEncryptedPref(file, context.getString(R.string.spfOTPStatus), "3", "another key");
        assertEquals(1, manager.getKeyStatus());
        manager.putEncryptedPref(file, context.getString(R.string.spfOTPErrorCount5Min), "3", manager.secretKey);
        // A count of 3 under the manager's own key already counts as over the limit; the same
        // count under another key doesn't.
        assertTrue(manager.isOtpErrorLimitExceeded());
        manager.putEncryptedPref(file, context.getString(R.string.spfOTPErrorCount5Min), "3", "another key");
        assertFalse(manager.isOtpErrorLimitExceeded());
    }

    @Test
    public void helpersTheScreensRestOn() {
        // Forms of one number with the 95 country code, with or without a local 0, reduce to the
        // same local digits; another country code only loses its plus.
        assertEquals("123", manager.normalizePhone("09123"));
        assertEquals("123", manager.normalizePhone("+9509123"));
        assertEquals("123", manager.normalizePhone("+959123"));
        assertEquals("66123", manager.normalizePhone("+66123"));
        assertEquals("123", manager.normalizePhone("95~123"));
        manager.saveCustomerCredentials(context, "09777", "pw");
        // isStoredPhone compares normalised forms, so a number stored in local form matches its
        // international form.
        assertTrue(manager.isStoredPhone("+959777"));
        assertFalse(manager.isStoredPhone("09778"));

        // Type 2 prefixes "th_" and type 1 "l_", then the id and an underscore, then the URL's
        // last segment without its extension, which a bare "abc" doesn't supply.
        assertEquals("th_12_1_abc", manager.buildImageFileName("http://host/img/abc.png", 2, "12_1"));
        assertEquals("l_5_", manager.buildImageFileName("abc", 1, "5"));
        // A table name maps to a folder under the base path with "tbl_" dropped and a trailing
        // slash.
        assertEquals(manager.baseLocalImagePath + "/contact/", manager.getLocalImageFolder("tbl_contact"));
        assertTrue(manager.baseLocalImagePath.endsWith("/wai"));

        String format = context.getString(R.string.jsonDateTimeFormatFromServer);
        assertEquals(1705312800000L, manager.parseDate("2024-01-15T10:00:00", format, true));
        assertEquals("2024-01-15T10:00:00", manager.formatDate(format, 1705312800000L, true));
        // Parse and format round-trip the server format, and an empty string and 0 map to each
        // other.
        assertEquals(0L, manager.parseDate("", format, true));
        assertEquals("", manager.formatDate(format, 0L, true));

        assertTrue(manager.isNewerVersion("8"));
        assertFalse(manager.isNewerVersion("7"));
        // Text that isn't a number never counts as newer.
        assertFalse(manager.isNewerVersion("x"));

        // -2 is WRAP_CONTENT; type 5 spans the full 360-pixel width, type 7 half of it, and type 3
        // gets zero height.
        assertArrayEquals(new int[]{54, 54}, manager.computeDialogSize(1));
        assertArrayEquals(new int[]{-2, 100}, manager.computeDialogSize(2));
        assertArrayEquals(new int[]{360, 198}, manager.computeDialogSize(5));
        assertArrayEquals(new int[]{180, -2}, manager.computeDialogSize(7));
        assertArrayEquals(new int[]{360, 0}, manager.computeDialogSize(3));
    }
}
