/*
 * When the view it is set on loses focus, the login button's enabled state is recomputed from
 * isFormValid, and gaining focus leaves it unchanged. Unlike FieldFocusListener, it clears no
 * field error.
 */
package app.login.listeners;

import android.view.View;
import android.widget.Button;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.support.AppHelper;

public final class LoginButtonFocusListener implements View.OnFocusChangeListener {
    public final LoginActivity activity;

    public LoginButtonFocusListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        LoginActivity this_ = activity;
        AppHelper.checkParameterNotNull(this_, "this$0");
        if (!hasFocus) {
            ((Button) this_.findViewById(R.id.LoginBtnLogin)).setEnabled(this_.isFormValid());
        }
    }
}
