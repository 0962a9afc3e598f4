/*
 * Handles the negative button of the update dialog. After closing the dialog, it either finishes
 * the splash activity or carries on to the next screen with the activity's utFileController.
 */
package app.splash;

import android.content.DialogInterface;

import com.ut.dr.wai.ui.splash.SplashActivity;

import app.imageload.OtpManager;
import app.support.AppHelper;

public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final boolean finishOnClick;
    public final SplashActivity activity;

    public ExitDialogListener(boolean finishOnClick, SplashActivity activity) {
        this.finishOnClick = finishOnClick;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean z = this.finishOnClick;
        SplashActivity splashActivity = this.activity;
        AppHelper.checkParameterNotNull(splashActivity, "this$0");
        AppHelper.checkParameterNotNull(dialog, "dialog");
        dialog.dismiss();
        if (z) {
            splashActivity.finish();
        } else {
            // A null utFileController goes to throwUninitializedProperty, and the throw null after
            // it ends the method, so openNextScreen never gets a null manager.
            OtpManager manager = splashActivity.utFileController;
            if (manager != null) {
                splashActivity.openNextScreen(manager);
                return;
            }
            AppHelper.throwUninitializedProperty("utFileController");
            throw null;
        }
    }
}
