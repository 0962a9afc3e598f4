/*
 * Handles the Download button of the splash screen's update dialog. It closes the dialog and opens
 * the download link with a VIEW intent, then either ends the splash activity or keeps it waiting
 * for a result.
 */
package app.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ut.dr.wai.ui.splash.SplashActivity;

import app.support.AppHelper;

public final class DownloadDialogListener implements DialogInterface.OnClickListener {
    public final boolean finishOnClick;
    public final SplashActivity activity;
    public final String updateLink;

    public DownloadDialogListener(boolean finishOnClick, SplashActivity activity, String updateLink) {
        this.finishOnClick = finishOnClick;
        this.activity = activity;
        this.updateLink = updateLink;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean z = this.finishOnClick;
        SplashActivity splashActivity = this.activity;
        String str = this.updateLink;
        AppHelper.checkParameterNotNull(splashActivity, "this$0");
        AppHelper.checkParameterNotNull(str, "$updateLink");
        AppHelper.checkParameterNotNull(dialog, "dialog");
        dialog.dismiss();
        // When finishOnClick is true, the link opens and the activity finishes at once. Otherwise
        // the link opens for result with request code 1, so the activity stays and gets the
        // outcome in onActivityResult.
        if (z) {
            splashActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
            splashActivity.finish();
            return;
        }
        splashActivity.startActivityForResult(new Intent("android.intent.action.VIEW", Uri.parse(str)), 1);
    }
}
