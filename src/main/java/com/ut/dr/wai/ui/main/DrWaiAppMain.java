/*
 * Decides where the app goes on launch. A VIEW intent whose data URI has a non-empty payment query
 * parameter opens PaymentResultActivity and waits for its result. Every other launch starts
 * SplashActivity and closes this activity. When the payment screen returns with this activity's
 * request code, the latest stored customer decides the next screen: BookingSiteActivity if that
 * customer's phone is stored, otherwise LoginActivity. This activity then finishes.
 */
package com.ut.dr.wai.ui.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.imageload.OtpManager;
import app.login.listeners.ActivityRunnable;

import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;
import com.ut.dr.wai.ui.splash.SplashActivity;


public final class DrWaiAppMain extends AppCompatActivity {

    public static final int DEFAULT_REQUEST_CODE = 0;

    /**
     * Request code for the payment screen; onActivityResult ignores results that carry any other
     * code.
     */
    public final int requestCode = 1;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            OtpManager fileController = DrWaiApplication.fileControllerProvider.getFileController(this);
            // The ActivityRunnable runs on its own thread, and the customer lookup below runs on
            // the calling thread without waiting for it.
            new Thread(new ActivityRunnable(fileController, 2)).start();

            String[] loginUserInfo = fileController.database.getLatestCustomer();

            // Index 2 of the customer row is the phone number checked against the controller. A
            // null row counts as no stored phone, so the user goes to LoginActivity.
            boolean storedPhone = loginUserInfo != null && fileController.isStoredPhone(loginUserInfo[2]);

            Intent intent = new Intent(this, LoginActivity.class);
            if (storedPhone) {
                intent = new Intent(this, BookingSiteActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CharSequence action = intent.getAction();
        boolean isEmpty = action == null || action.length() == 0;
        boolean openSplash = true;
        if (!isEmpty && Intent.ACTION_VIEW.equals(action)) {
            // The query parameter name is the resource string with the package name in front, but
            // the extra passed on below uses the bare resource string.
            String paymentKey = "com.ut.dr.wai." + getResources().getString(R.string.extraPayment);

            if (getIntent().getData() != null) {
                Uri data = getIntent().getData();
                String queryParameter = data.getQueryParameter(paymentKey);
                boolean isPaymentEmpty = queryParameter == null || queryParameter.length() == 0;
                if (!isPaymentEmpty) {
                    openSplash = false;
                }

                // The return is needed here, or the code would fall through, also start the splash
                // screen and finish this activity before the payment result arrives.
                if (!openSplash) {
                    Intent nextIntent = new Intent(this, PaymentResultActivity.class);
                    nextIntent.putExtra(getResources().getString(R.string.extraPayment), queryParameter);
                    startActivityForResult(nextIntent, this.requestCode);
                    return;
                }
            }
        }

        Intent splashIntent = new Intent(this, SplashActivity.class);
        startActivity(splashIntent);
        finish();
    }
}
