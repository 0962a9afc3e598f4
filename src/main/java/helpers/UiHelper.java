/*
 * Static helper that shows a one-button message dialog and reports the press through an optional
 * callback.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;

import imageload.PaymentResultListener;

public final class UiHelper {
    /**
     * Shows the message; its button closes the dialog and, when a listener is given, hands it the
     * code.
     */
    public static void showMessage(Activity activity, String message, final int code, final PaymentResultListener listener) {
        // Not cancelable, so back or an outside tap can't close it and the listener hears only the
        // button.
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onPaymentDialogResult(code);
                    }
                }).show();
    }
}
