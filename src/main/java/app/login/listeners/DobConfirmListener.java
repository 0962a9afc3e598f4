/*
 * Confirms the date-of-birth picker dialog. It copies the date held in the activity's dobYear,
 * dobMonth and dobDay into the given Calendar, formats it as yyyy-MM-dd, writes it to the
 * date-of-birth label and dismisses the dialog. DobDateChangedListener keeps those three fields
 * current while the picker moves, so they hold the last date shown.
 */
package app.login.listeners;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.font.FontConfig;
import app.imageload.OtpManager;

import java.util.Calendar;

import app.support.AppHelper;

public final class DobConfirmListener implements View.OnClickListener {
    public final Calendar calendar;
    public final LoginActivity activity;
    public final Dialog dialog;

    @Override
    public final void onClick(View view) {
        Calendar cal = calendar;
        LoginActivity this_ = activity;
        Dialog dobDialog = dialog;
        AppHelper.checkParameterNotNull(this_, "this$0");
        AppHelper.checkParameterNotNull(dobDialog, "$dobDialog");
        // dobMonth is zero-based, as DatePicker reports it, which matches Calendar.set; January
        // arrives as 0.
        cal.set(this_.dobYear, this_.dobMonth, this_.dobDay);
        cal.set(Calendar.HOUR_OF_DAY, 10);
        TextView lblDobValue_ = (TextView) this_.findViewById(R.id.LoginLblDOBValue);
        OtpManager otpManager = this_.utFileController;
        if (otpManager != null) {
            // CustomerCreateResultTask later trims this label text and sends it as the date of
            // birth.
            String selectedDate = otpManager.formatDate("yyyy-MM-dd", cal.getTimeInMillis(),false);
            StringBuffer sbf = new StringBuffer();
            int length = selectedDate.length();
            // characters in the U+1000..U+1097 range are shifted by the configured offset
            for (int i = 0; i < length; i++) {
                char charAt = selectedDate.charAt(i);
                boolean inRange = true;
                // ASCII digits and hyphens lie outside the range and pass through unchanged; for
                // example '2' (0x32) is appended as it is.
                if (!('က' <= charAt && charAt <= 4247)) {
                    inRange = false;
                }
                if (inRange) {
                    charAt = (char) (charAt + FontConfig.charOffset);
                }
                sbf.append(charAt);
            }
            String sbfString_ = sbf.toString();
            AppHelper.checkExpressionNotNull(sbfString_, "sbf.toString()");
            lblDobValue_.setText(sbfString_);
            // The dialog closes only after the label is set; when utFileController is unset, the
            // throw below leaves it open.
            dobDialog.dismiss();
            return;
        }
        AppHelper.throwUninitializedProperty("utFileController");
        throw null;
    }

    public DobConfirmListener(Calendar calendar, LoginActivity activity, Dialog dialog) {
        this.calendar = calendar;
        this.activity = activity;
        this.dialog = dialog;
    }
}
