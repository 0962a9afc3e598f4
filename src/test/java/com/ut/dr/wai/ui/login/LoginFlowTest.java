package com.ut.dr.wai.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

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

    private static String otp(String phone) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/stub/otp?phone=" + phone).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void start(String name, String phone) {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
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

    /** Login, then "Get code": ends when the code request has come back (the wait dialog is gone). */
    private void requestCode() throws InterruptedException {
        activity.findViewById(R.id.LoginBtnLogin).performClick();
        view(R.id.OTPLblSend).performClick();
        await(() -> activity.utFileController.getErrorCount(activity.getString(R.string.spfOTPErrorCount24Hr)) > 0
                || !otpDialog().isShowing() || !view(R.id.OTPLblTimer).isShown());
        System.out.println("after request: " + view(R.id.OTPLblInfo).getText() + " | " + view(R.id.OTPLblCode).getText() + " | " + view(R.id.OTPLblSend).getText());
    }

    private void submit(String code) {
        ((EditText) otpDialog().findViewById(R.id.OTPTxtCode)).setText(code);
        view(R.id.OTPLblSend).performClick();
    }

    @Test
    public void newCustomerGetsCodeAndIsCreated() throws Exception {
        start("Mya", "9770001111");
        requestCode();
        submit(otp("099770001111"));
        await(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookingSiteActivity.class.getName(), next.getComponent().getClassName());
        String[] row = activity.utFileController.database.getLatestCustomer();
        assertEquals("Mya", row[1]);
        assertEquals("95~9770001111", row[2]);
        String[] credentials = activity.utFileController.loadCustomerCredentials(activity);
        assertNotNull(credentials);
        assertEquals("099770001111", credentials[0]);
        assertEquals(activity.sessionToken, credentials[1]);
    }
}
