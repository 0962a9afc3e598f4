/*
 * Records each date the picker moves to in the activity's dobYear, dobMonth and dobDay.
 * DobConfirmListener reads them there when the dialog is confirmed.
 */
package app.login.listeners;

import android.widget.DatePicker;

import com.ut.dr.wai.ui.login.LoginActivity;

import app.support.AppHelper;

public final class DobDateChangedListener implements DatePicker.OnDateChangedListener {
    public final LoginActivity loginActivity;

    public DobDateChangedListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        LoginActivity this_ = loginActivity;
        AppHelper.checkParameterNotNull(this_, "this$0");
        this_.dobYear = year;
        // monthOfYear is zero-based, so December is stored as 11.
        this_.dobMonth = monthOfYear;
        this_.dobDay = dayOfMonth;
    }
}
