/*
 * Click listener serving two targets chosen by type. A non-zero type treats the target as a
 * BookingSiteActivity and toggles its options panel. Zero treats it as an OtpManager and dismisses
 * its OTP dialog when showing. The target is cast on every click, so the constructor's object and
 * type must agree, or the cast throws ClassCastException.
 */
package app.imageload;

import android.app.Dialog;
import android.view.View;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.main.BookingSiteActivity;

import app.support.AppHelper;

public final class ViewClickHandler implements View.OnClickListener {
    public final int type;
    public final Object target;

    public ViewClickHandler(Object obj, int type) {
        this.type = type;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        if (this.type != 0) {
            BookingSiteActivity bookingSiteActivity = (BookingSiteActivity) this.target;
            AppHelper.checkParameterNotNull(bookingSiteActivity, "this$0");
            // Toggles the options panel: VISIBLE becomes GONE, and GONE or INVISIBLE becomes
            // VISIBLE.
            int visibility = bookingSiteActivity.findViewCached(R.id.BookingRlOptMain).getVisibility();
            bookingSiteActivity.findViewCached(R.id.BookingRlOptMain).setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            return;
        }
        OtpManager otpManager = (OtpManager) this.target;
        AppHelper.checkParameterNotNull(otpManager, "this$0");
        Dialog dialog = otpManager.otpDialog;
        AppHelper.throwIfNull(dialog);
        // A dialog that is not showing is left alone.
        if (dialog.isShowing()) {
            Dialog dialog1 = otpManager.otpDialog;
            AppHelper.throwIfNull(dialog1);
            dialog1.dismiss();
        }
    }
}
