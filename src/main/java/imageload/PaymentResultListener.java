/*
 * Single callback receiving the integer code passed to showMessage, unchanged.
 */
package imageload;

/**
 * Hears the code of the message dialog's button (UiHelper.showMessage).
 */
public interface PaymentResultListener {
    void onPaymentDialogResult(int resultCode);
}
