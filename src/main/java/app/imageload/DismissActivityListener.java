/*
 * Dialog button listener that dismisses the clicked dialog and then finishes the activity given at
 * construction, so one tap closes both.
 */
package app.imageload;

import android.app.Activity;
import android.content.DialogInterface;

import app.support.AppHelper;

public final class DismissActivityListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public DismissActivityListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Activity activity = this.activity;
        AppHelper.checkParameterNotNull(activity, "$activity");
        AppHelper.checkParameterNotNull(dialogInterface, "dialog");
        dialogInterface.dismiss();
        activity.finish();
    }
}
