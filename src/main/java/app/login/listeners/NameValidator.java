package app.login.listeners;

import android.widget.Button;
import android.widget.EditText;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.support.AppHelper;

/**
 * Runs on each name change. It flags an empty name and recomputes the login button state.
 */
public final class NameValidator extends j4.d implements i4.l_2<String, a4.i> {
    public final LoginActivity activity;

    public NameValidator(LoginActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public a4.i invoke(String it) {
        AppHelper.checkParameterNotNull(it, "it");
        // The error is set when the name is empty, and is not cleared here when it is filled.
        if (o4.f_2.v0(((EditText) activity.findCachedView(R.id.LoginTxtName)).getText().toString()).toString().length() == 0) {
            ((EditText) activity.findCachedView(R.id.LoginTxtName)).setError(activity.getResources().getString(R.string.name_required));
        }
        ((Button) activity.findCachedView(R.id.LoginBtnLogin)).setEnabled(activity.isFormValid());
        return a4.i.a;
    }
}
