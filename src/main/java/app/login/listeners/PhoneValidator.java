/*
 * Text-change callback for the phone field, matching the Function1<String, Unit> that
 * bindTextWatcher takes. It flags a short number and re-evaluates the login button.
 */
package app.login.listeners;

import android.widget.Button;
import android.widget.EditText;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.support.AppHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PhoneValidator extends Lambda<Unit> implements Function1<String, Unit> {
    public final LoginActivity activity;

    public PhoneValidator(LoginActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Unit invoke(String it) {
        AppHelper.checkParameterNotNull(it, "it");
        LoginActivity loginActivity = activity;
        // getPhoneNumber is measured, not the raw argument: 6 characters get the phone_required
        // error and 7 pass. A valid number does not clear an earlier error here.
        if (loginActivity.getPhoneNumber().length() < 7) {
            ((EditText) loginActivity.findViewById(R.id.LoginTxtPh)).setError(loginActivity.getResources().getString(R.string.phone_required));
        }

        ((Button) activity.findViewById(R.id.LoginBtnLogin)).setEnabled(activity.isFormValid());
        return Unit.INSTANCE;
    }
}
