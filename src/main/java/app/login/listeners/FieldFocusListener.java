/*
 * Re-checks one contact field when it loses focus: mode 0 watches the phone field and any other
 * mode watches the email field. On focus loss the field's error is cleared and the login button is
 * enabled only if isFormValid passes. Gaining focus does nothing.
 */
package app.login.listeners;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.support.AppHelper;

public final class FieldFocusListener implements View.OnFocusChangeListener {
    public final LoginActivity activity;
    public final int mode;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (mode) {
            case 0:
                LoginActivity this_ = activity;
                AppHelper.checkParameterNotNull(this_, "this$0");
                // Clearing the error removes any marker a text validator set, while the button
                // state still comes from isFormValid.
                if (!hasFocus) {
                    ((EditText) this_.findViewById(R.id.LoginTxtPh)).setError((CharSequence) null);
                    ((Button) this_.findViewById(R.id.LoginBtnLogin)).setEnabled(this_.isFormValid());
                    return;
                }
                return;

            default:
                LoginActivity this_1 = activity;
                AppHelper.checkParameterNotNull(this_1, "this$0");
                // Same steps as case 0, but for the email field.
                if (!hasFocus) {
                    ((EditText) this_1.findViewById(R.id.LoginTxtMail)).setError((CharSequence) null);
                    ((Button) this_1.findViewById(R.id.LoginBtnLogin)).setEnabled(this_1.isFormValid());
                    return;
                }
                return;
        }
    }

    public FieldFocusListener(LoginActivity activity, int aInt) {
        this.mode = aInt;
        this.activity = activity;
    }
}
