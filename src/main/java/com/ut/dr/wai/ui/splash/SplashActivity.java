/*
 * Entry screen that loads splash settings, starts background work, and posts a task to run after 3
 * seconds. openNextScreen either shows the custom splash pager, counting each showing in shared
 * preferences until a limit, or routes to the booking page for a stored customer and to login
 * otherwise. It is also reached when a result for request code 1 comes back.
 */
package com.ut.dr.wai.ui.splash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.imageload.OtpManager;
import app.imageload.SyncRunnable;
import app.login.listeners.ActivityRunnable;
import app.splash.SplashTaskRunnable;
import app.support.AppHelper;

import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;
import com.ut.dr.wai.ui.main.BookingSiteActivity;

import java.util.Objects;

public final class SplashActivity extends AppCompatActivity {
    public String[] splashSettings;

    public OtpManager utFileController;

    final public static int INITIAL_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);



        // Fetched first because the settings parse, the credentials check and openNextScreen all
        // use it; requireNonNull fails fast if the provider returns null.
        utFileController = DrWaiApplication.fileControllerProvider.getFileController(this);
        Objects.requireNonNull(utFileController);


        // Get Custom Splash Screen args
        String splashSetting = getResources().getString(R.string.appSetting_main_splash_ui);

        splashSettings = AppHelper.parseSplashParams(utFileController, splashSetting);

        new Thread(new ActivityRunnable(this, 3)).start();

        // Sync in the background when the file controller returns stored entries
        String[] customerInfo = utFileController.loadCustomerCredentials(this);
        // Background sync starts only when stored credentials exist; null or an empty array skips
        // it.
        if (customerInfo != null && customerInfo.length != 0) {
            new Thread(new SyncRunnable(utFileController, 1)).start();
        }

        new Handler(Looper.getMainLooper()).postDelayed(new SplashTaskRunnable(this, 0), 3000);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            openNextScreen(utFileController);
        }
    }

    public final void openNextScreen(OtpManager fileController) {
        // The show limit is the third parsed splash setting, or 3 when no settings were parsed; a
        // non-numeric entry throws NumberFormatException.
        int splashScreenShowLimit = (this.splashSettings != null ? Integer.parseInt(this.splashSettings[2]) : 3);

        SharedPreferences splashPrefs = this.utFileController.getPrefs(getResources().getString(R.string.appInfoSpfFileName));

        // Example: with a stored count of 2 and a limit of 3, 2 < 3, so the custom splash opens
        // and the count becomes 3; on the next launch 3 < 3 fails and routing goes to booking or
        // login.
        if (splashPrefs.getInt(getResources().getString(R.string.spfSplashScreenShowed), 0) < splashScreenShowLimit) {
            // Open the custom splash screen
            String appSettingTitle = getResources().getString(R.string.appSetting_main_splash_ui);

            startActivity(AppHelper.buildSplashIntent(this, fileController, appSettingTitle, this.splashSettings));

            // Increase splash shown time
            SharedPreferences.Editor prefsEd = this.utFileController.getPrefs(getResources().getString(R.string.appInfoSpfFileName)).edit();
            int showed = this.utFileController.getPrefs(getResources().getString(R.string.appInfoSpfFileName)).getInt(getResources().getString(R.string.spfSplashScreenShowed), 0);
            prefsEd.putInt(getResources().getString(R.string.spfSplashScreenShowed), showed + 1);
            prefsEd.commit();

            this.finish();
            return;
        }

        // Open the booking page for a stored customer, otherwise the login page
        Intent intent = null;
        String[] customer = fileController.database.getLatestCustomer();
        // The booking page opens only when the third field of the latest customer row is a phone
        // the controller still holds.
        if(customer != null && fileController.isStoredPhone(customer[2])) {
            intent = new Intent(this, BookingSiteActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        this.startActivity(intent);
        this.finish();
    }

}
