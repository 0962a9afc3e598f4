/*
 * Stateless dialog button listener that only dismisses the clicked dialog.
 */
package app.imageload;

import android.content.DialogInterface;

import app.support.AppHelper;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    /**
     * One shared instance is enough, since the class keeps no per-dialog state.
     */
    public static final DismissDialogListener instance = new DismissDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppHelper.checkParameterNotNull(dialogInterface, "dialog");
        dialogInterface.dismiss();
    }
}
