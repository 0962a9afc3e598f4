/*
 * Robolectric test that walks the login screen through one ordered scenario: default dialing codes
 * on a first start, then prefill from a customer row written through the OtpManager database, then
 * field checks, the phone/mail toggle, the dialing-code list and the birth-date dialog, all on the
 * same second activity. Each step reads the state the earlier steps left on that activity, so
 * reordering or removing one changes what later assertions see. tearDown resets the static
 * DrWaiApplication.sharedFileController to null after the test.
 */
package com.ut.dr.wai.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.imageload.OtpManager;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {
    @After
    public void tearDown() {
        DrWaiApplication.sharedFileController = null;
    }

    /**
     * Casts to TextView, which EditText extends, so the same helper reads both input fields and
     * plain labels.
     */
    private static String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void formPrefillChecksTogglePickersAndBirthDate() {
        // A fresh install shows the default dialing code before both phone fields.
        LoginActivity fresh = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs every task queued on the main looper, so work the activity posted during setup has
        // finished before any label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+95-9", text(fresh, R.id.LoginLblPhPrefix));
        assertEquals("+95-9", text(fresh, R.id.LoginLblViberPrefix));

        OtpManager manager = DrWaiApplication.fileControllerProvider.getFileController(RuntimeEnvironment.getApplication());
        manager.database.getLatestCustomer(); // creates tbl_customer, as the screen's first start does
        // The phone fields are stored as code and number joined by "~"; the assertions below
        // expect "95~9123456" to come back as prefix +95-9 with number 9123456, and "66~811111" as
        // +66 with 811111.
        manager.database.insertCustomer(new String[]{"Aye", "95~9123456", "1990-03-05", "0.0", "0.0", "Yangon", "1", "66~811111", "", "P7"});
        // Built after the insert so its startup sees the new row, while the first activity above
        // kept the defaults.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Prefill from the latest customer, with both dialing codes looked up in the IDD list.
        assertEquals("Aye", text(activity, R.id.LoginTxtName));
        assertEquals("9123456", text(activity, R.id.LoginTxtPh));
        assertEquals("811111", text(activity, R.id.LoginTxtViber));
        assertEquals("1990-03-05", text(activity, R.id.LoginLblDOBValue));
        assertEquals("+95-9", text(activity, R.id.LoginLblPhPrefix));
        assertEquals("+66", text(activity, R.id.LoginLblViberPrefix));

        // Name and phone checks drive the login button.
        EditText name = activity.findViewById(R.id.LoginTxtName);
        EditText phone = activity.findViewById(R.id.LoginTxtPh);
        View login = activity.findViewById(R.id.LoginBtnLogin);
        // Each setText is checked at once, with no submit step: clearing the name puts an error on
        // the field and disables login, and restoring it enables login again.
        name.setText("");
        assertFalse(login.isEnabled());
        assertNotNull(name.getError());
        name.setText("Aye");
        assertTrue(login.isEnabled());
        // Five digits are rejected as a phone number, which disables login again and sets the
        // phone field's error.
        phone.setText("12345");
        assertFalse(login.isEnabled());
        assertNotNull(phone.getError());

        // Phone/mail toggle: a mail with "@" stands in for the phone once the mail field loses focus.
        EditText mail = activity.findViewById(R.id.LoginTxtMail);
        activity.findViewById(R.id.LoginLblMail).performClick();
        assertEquals(View.VISIBLE, mail.getVisibility());
        assertEquals(View.INVISIBLE, phone.getVisibility());
        // The focus move to the name field is what triggers the mail check; phone still holds the
        // rejected 12345, so login turning enabled shows that the mail has replaced the phone in
        // the check.
        assertTrue(mail.requestFocus());
        mail.setText("a@b");
        name.requestFocus();
        assertTrue(login.isEnabled());
        activity.findViewById(R.id.LoginLblPh).performClick();
        assertEquals(View.VISIBLE, phone.getVisibility());
        assertEquals(View.INVISIBLE, mail.getVisibility());

        // Dialing-code picker for the phone, then for Viber; Back closes it.
        ListView list = activity.findViewById(R.id.LoginLstVIdd);
        activity.findViewById(R.id.LoginLblPhPrefix).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Picking position 0 hides the list and writes "+" followed by column 1 of row 0 of
        // getIddCodes into the phone prefix.
        list.performItemClick(null, 0, 0);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, activity.getCurrentIddIndex());
        assertEquals("+" + activity.getIddCodes()[0][1], text(activity, R.id.LoginLblPhPrefix));
        activity.findViewById(R.id.LoginLblViberPrefix).performClick();
        // Picked while the list serves the Viber prefix; getCurrentIddIndex still reports 0, the
        // phone pick's index, afterwards.
        list.performItemClick(null, 172, 172);
        assertEquals("+95-9", text(activity, R.id.LoginLblViberPrefix));
        assertEquals(0, activity.getCurrentIddIndex());
        activity.findViewById(R.id.LoginLblViberPrefix).performClick();
        // Back with the list open only hides the list; isFinishing staying false shows the
        // activity did not close.
        activity.onBackPressed();
        assertEquals(View.GONE, list.getVisibility());
        assertFalse(activity.isFinishing());

        // Birth-date dialog: Cancel leaves the date, OK writes the picked one.
        activity.findViewById(R.id.LoginLblDOBValue).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.CalendarDialogDPicker)).updateDate(2001, 11, 24);
        // Cancel dismisses the dialog without writing, so the label keeps the prefilled
        // 1990-03-05.
        dialog.findViewById(R.id.CalendarDialogLblCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1990-03-05", text(activity, R.id.LoginLblDOBValue));
        activity.findViewById(R.id.LoginLblDOBValue).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.CalendarDialogDPicker)).updateDate(2001, 11, 24);
        dialog.findViewById(R.id.CalendarDialogLblOK).performClick();
        assertEquals("2001-12-24", text(activity, R.id.LoginLblDOBValue));
    }
}
