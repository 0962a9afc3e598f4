package app.login.listeners;

import android.widget.Button;
import android.widget.EditText;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.support.AppHelper;

/**
 * Runs on each phone change. It flags numbers shorter than 7 characters and recomputes the login
 * button state.
 */
public final class PhoneValidator extends j4.d implements i4.l_2<String, a4.i> {
    public final LoginActivity activity;

    public PhoneValidator(LoginActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public a4.i invoke(String it) {
        AppHelper.checkParameterNotNull(it, "it");
        LoginActivity loginActivity = activity;
        int defaultCode = LoginActivity.DEFAULT_CODE;
        // "123456" (6 characters) gets the error and "1234567" does not.
        if (loginActivity.getPhoneNumber().length() < 7) {
            ((EditText) loginActivity.findCachedView(R.id.LoginTxtPh)).setError(loginActivity.getResources().getString(R.string.phone_required));
        }

        ((Button) activity.findCachedView(R.id.LoginBtnLogin)).setEnabled(activity.isFormValid());
        return a4.i.a;
    }
}
