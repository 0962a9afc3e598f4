/*
 * Drives LoginActivity and its code dialog from start to end against the stub server. start builds
 * the activity and fills the form. requestCode and submit press the dialog's send label, whose
 * text changes with the dialog's state. The dialog, its countdown and the counters all live on
 * activity.utFileController, which the tests read and sometimes set directly. Stub switches are
 * undone in finally blocks so later tests have a working server.
 */
package com.ut.dr.wai.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.main.BookingSiteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import app.imageload.OtpManager;
import stubserver.ClinicServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private LoginActivity activity;

    @Before
    public void setUp() {
        ClinicServer.ensureStarted();
    }

    @After
    public void tearDown() {
        DrWaiApplication.sharedFileController = null;
    }

    /**
     * The stub's current code for a phone, given in the 09 form.
     */
    private static String otp(String phone) throws Exception {
        return get("http://127.0.0.1:18080/stub/otp?phone=" + phone);
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static void post(String path, String json) throws Exception {
        // setDoOutput turns the request into a POST, and reading the code makes it complete before
        // the caller goes on.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        c.getResponseCode();
    }

    /**
     * Polls up to 400 times at 25 ms, about 10 s, idling the main looper each time so results
     * posted from network threads are handled, then fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void start(String name, String phone) {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idles once so work posted during setup runs before the form is filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.LoginTxtName)).setText(name);
        ((EditText) activity.findViewById(R.id.LoginTxtPh)).setText(phone);
    }

    private Dialog otpDialog() {
        return activity.utFileController.otpDialog;
    }

    private TextView view(int id) {
        return otpDialog().findViewById(id);
    }

    /** Login, then "Get code": ends when the code request has come back and been counted. */
    private void requestCode() throws InterruptedException {
        activity.findViewById(R.id.LoginBtnLogin).performClick();
        view(R.id.OTPLblSend).performClick();
        await(() -> errorCount(R.string.spfOTPErrorCount24Hr) > 0);
    }

    private void submit(String code) {
        ((EditText) otpDialog().findViewById(R.id.OTPTxtCode)).setText(code);
        view(R.id.OTPLblSend).performClick();
    }

    /** A phone no earlier run has used, as the form holds it; the app sends it as "09" + phone. */
    private static String freshPhone() {
        // 97 plus nanoTime's microseconds mod 10^8, padded to 8 digits: 123456789012345 ns gives
        // 123456789012 µs, then 56789012, so 9756789012.
        return "97" + String.format("%08d", System.nanoTime() / 1000 % 100000000);
    }

    private void expire(String sendText) throws InterruptedException {
        // One second left on the code's countdown, so it ends soon and the send label turns to the
        // given text.
        activity.utFileController.remainingMillis = 1000;
        await(() -> view(R.id.OTPLblSend).getText().toString().equals(sendText));
    }

    private int errorCount(int key) {
        // Reads a numeric preference by its key, whether an error counter or the request type
        // checked for 7 below.
        return activity.utFileController.getErrorCount(activity.getString(key));
    }

    private Intent assertBookingOpens() throws InterruptedException {
        // Login finishes once the booking page is started; the intent is returned so the test can
        // start that activity.
        await(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookingSiteActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void newCustomerGetsCodeIsCreatedAndGetsItsBookingPage() throws Exception {
        // A token an earlier step left for the hour (here the company's) is not this customer's.
        DrWaiApplication.fileControllerProvider.getFileController(RuntimeEnvironment.getApplication()).settingsStore.sync();
        String phone = freshPhone();
        start("Mya", phone);
        requestCode();
        assertEquals(activity.getString(R.string.btnSubmitText), view(R.id.OTPLblSend).getText().toString());
        submit(otp("09" + phone));
        BookingSiteActivity booking = Robolectric.buildActivity(BookingSiteActivity.class, assertBookingOpens()).setup().get();
        // The progress dialog shows while the page loads and is gone once the stub's page has
        // loaded.
        assertTrue(booking.progressDialog.isShowing());
        WebView web = booking.findViewById(R.id.BookingWebV);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The page URL carries the booking token, and fetching it from the stub shows the name
        // entered at login.
        assertEquals("http://127.0.0.1:18080/booking/?editable=0&no-banner&android&token=" + booking.loginToken, shadowOf(web).getLastLoadedUrl());
        assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("Welcome, Mya."));
        assertFalse(booking.progressDialog.isShowing());
        // A new customer's status becomes "existing" once its login token came.
        assertEquals(String.valueOf(activity.getResources().getInteger(R.integer.apiExistCustomer)), activity.utFileController.cryptor.decrypt(activity.utFileController.secretKey,
                activity.utFileController.getPrefs(activity.getString(R.string.apiLoginSpfFileName)).getString(activity.getString(R.string.spfCustomerStatus), null)));
        String[] row = activity.utFileController.database.getLatestCustomer();
        assertEquals("Mya", row[1]);
        assertEquals("95~" + phone, row[2]);
        // The local row holds 95~ plus the form number, while the saved credentials hold the 09
        // form, and the saved password is the activity's session token.
        String[] credentials = activity.utFileController.loadCustomerCredentials(activity);
        assertEquals("09" + phone, credentials[0]);
        assertEquals(activity.sessionToken, credentials[1]);
    }

    @Test
    public void wrongCodesLockForFiveMinutesThenTheRequestLimitShowsBack() throws Exception {
        start("Hla", freshPhone());
        requestCode();
        // Submit shows once more than 4 digits are typed, and goes with the whole code cleared at once.
        ((EditText) view(R.id.OTPTxtCode)).setText("12345");
        // Five digits show the submit label; clearing the field hides it and shows the timer.
        assertEquals(View.VISIBLE, view(R.id.OTPLblSend).getVisibility());
        ((EditText) view(R.id.OTPTxtCode)).setText("");
        assertEquals(View.GONE, view(R.id.OTPLblSend).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.OTPLblTimer).getVisibility());
        submit("000000");
        // Each wrong code raises the five-minute counter. The third hides the input and shows a
        // lock of 00 to 04 minutes and seconds between the two parts of the message, which is
        // split at ~T~.
        await(() -> errorCount(R.string.spfOTPErrorCount5Min) == 1);
        assertEquals(activity.getString(R.string.otpVerifyError), view(R.id.OTPLblInfo).getText().toString());
        assertEquals(activity.getString(R.string.otpCodeErrorLabel), view(R.id.OTPLblCode).getText().toString());
        submit("000000");
        await(() -> errorCount(R.string.spfOTPErrorCount5Min) == 2);
        submit("000000");
        await(() -> errorCount(R.string.spfOTPErrorCount5Min) == 3);
        assertFalse(view(R.id.OTPTxtCode).isShown());
        String lock = view(R.id.OTPLblCode).getText().toString();
        String[] text = activity.getString(R.string.otpCodeErrorCountExceeds).split("~T~");
        assertTrue(lock, lock.matches(Pattern.quote(text[0]) + "0[0-4] : [0-5]\\d" + Pattern.quote(text[1])));
        // Waiting for the lock text to change shows that the countdown is ticking.
        await(() -> !view(R.id.OTPLblCode).getText().toString().equals(lock));

        // When the time is up the lock is lifted and a new code can be asked for, up to three a day.
        expire(activity.getString(R.string.btnResendOTPText));
        // With the countdown over, the lock is lifted and two more codes can be requested,
        // bringing the day's counter to 3.
        assertFalse(activity.utFileController.isOtpErrorLimitExceeded());
        view(R.id.OTPLblSend).performClick();
        await(() -> errorCount(R.string.spfOTPErrorCount24Hr) == 2);
        expire(activity.getString(R.string.btnResendOTPText));
        view(R.id.OTPLblSend).performClick();
        await(() -> errorCount(R.string.spfOTPErrorCount24Hr) == 3);
        submit("000000");
        // A wrong code after the day's third request leaves only Back and the request-limit
        // message.
        await(() -> view(R.id.OTPLblSend).getText().toString().equals("Back"));
        assertEquals(activity.getString(R.string.otpRequestCountExceed), view(R.id.OTPLblInfo).getText().toString());
        // Back stays Back past the end of the last code's time.
        activity.utFileController.remainingMillis = 1000;
        // One second on the clock plus 2.1 s of waiting outlasts the countdown, yet the label
        // stays Back, and pressing it closes the dialog.
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Back", view(R.id.OTPLblSend).getText().toString());
        view(R.id.OTPLblSend).performClick();
        assertFalse(otpDialog().isShowing());
    }

    /**
     * The credentials are saved before Login is pressed, so the app can log this existing customer
     * in with that password.
     */
    private void loginExisting(String phone, String password) {
        start("Su", phone);
        activity.utFileController.saveCustomerCredentials(activity, "09" + phone, password);
        activity.findViewById(R.id.LoginBtnLogin).performClick();
        view(R.id.OTPLblSend).performClick();
    }

    @Test
    public void existingCustomerUpdatesWithItsPasswordOrAfterAReset() throws Exception {
        String phone = freshPhone();
        // The customer exists on the stub for company 21 with password pw1.
        post("api/open/customer/create", "{\"company_id\":\"21\",\"name\":\"Su\",\"phone\":\"09" + phone + "\",\"password\":\"pw1\"}");
        // An earlier row of this phone and birth date is reused when it becomes the current customer again.
        OtpManager manager = DrWaiApplication.fileControllerProvider.getFileController(RuntimeEnvironment.getApplication());
        manager.database.getLatestCustomer();
        // Two local rows: one with this phone and birth date, and one with another phone.
        long earlier = manager.database.insertCustomer(new String[]{"Su", "95~" + phone, "1991-01-01", "0.0", "0.0", "", "0", "95~", "", ""});
        manager.database.insertCustomer(new String[]{"Other", "95~9700000000", "1991-01-01", "0.0", "0.0", "", "1", "95~", "", ""});

        loginExisting(phone, "pw1");
        assertBookingOpens();
        // Login made the earlier row current by its id and added no row.
        assertEquals(String.valueOf(earlier), manager.database.getLatestCustomer()[0]);
        assertEquals(2, manager.database.countRows("tbl_customer"));

        // pw2 is wrong for the server, so login goes through a code. The request type reaches 7,
        // the code is submitted, and pw2 is then saved.
        loginExisting(phone, "pw2");
        await(() -> errorCount(R.string.spfRequestOTPType) == 7);
        submit(otp("09" + phone));
        assertBookingOpens();
        assertEquals("pw2", manager.loadCustomerCredentials(activity)[1]);
    }

    @Test
    public void noServerShowsTheNoConnectionMessageThatClosesItself() throws Exception {
        start("Tun", freshPhone());
        // The Robolectric shadow drops the active network; the original info is kept to bring it
        // back.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo online = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        activity.findViewById(R.id.LoginBtnLogin).performClick();
        // With no network the message shows at once and the dialog closes itself at 5 s: it is
        // still open at 4.9 s and gone 0.1 s later.
        assertEquals(activity.noConnectionText, view(R.id.OTPLblInfo).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(otpDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(otpDialog().isShowing());

        // Online again, a code is requested; then the server goes away before the resend.
        network.setActiveNetworkInfo(online);
        requestCode();
        // The stub stops answering, so the resend fails and the label shows OK with the
        // no-connection message.
        post("stub/down?on=1", "");
        try {
            expire(activity.getString(R.string.btnResendOTPText));
            view(R.id.OTPLblSend).performClick();
            await(() -> view(R.id.OTPLblSend).getText().toString().equals("OK"));
            assertEquals(activity.noConnectionText, view(R.id.OTPLblInfo).getText().toString());
        } finally {
            post("stub/down?on=0", "");
        }
    }
}
