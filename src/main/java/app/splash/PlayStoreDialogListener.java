/*
 * Handles the Update button of the splash screen's update dialog. It closes the dialog and opens
 * the store link read from the settings database.
 */
package app.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ut.dr.wai.ui.splash.SplashActivity;

import app.support.AppHelper;

public final class PlayStoreDialogListener implements DialogInterface.OnClickListener {
    public final boolean finishOnClick;
    public final SplashActivity activity;
    public final String playstoreLink;

    public PlayStoreDialogListener(boolean finishOnClick, SplashActivity activity, String playstoreLink) {
        this.finishOnClick = finishOnClick;
        this.activity = activity;
        this.playstoreLink = playstoreLink;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean z = this.finishOnClick;
        SplashActivity splashActivity = this.activity;
        String str = this.playstoreLink;
        AppHelper.checkParameterNotNull(splashActivity, "this$0");
        AppHelper.checkParameterNotNull(str, "$playstoreLink");
        AppHelper.checkParameterNotNull(dialog, "dialog");
        dialog.dismiss();
        // A true finishOnClick is the forced-update case chosen in SplashTaskRunnable: the link
        // opens and the splash activity finishes. Otherwise the link opens for result with request
        // code 1, and the activity stays behind it.
        if (z) {
            splashActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
            splashActivity.finish();
            return;
        }
        splashActivity.startActivityForResult(new Intent("android.intent.action.VIEW", Uri.parse(str)), 1);
    }
}
