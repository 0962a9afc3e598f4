/*
 * Text-change callback for the name field, matching the Function1<String, Unit> that
 * bindTextWatcher takes. It flags an empty name and re-evaluates the login button.
 */
package app.login.listeners;

import android.widget.Button;
import android.widget.EditText;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.support.AppHelper;
import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NameValidator extends Lambda<Unit> implements Function1<String, Unit> {
    public final LoginActivity activity;

    public NameValidator(LoginActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Unit invoke(String it) {
        AppHelper.checkParameterNotNull(it, "it");
        // The field is read again and trimmed rather than using it, so "   " counts as empty. A
        // non-empty name does not clear an earlier error here.
        if (StringsKt.trim(((EditText) activity.findViewById(R.id.LoginTxtName)).getText().toString()).toString().length() == 0) {
            ((EditText) activity.findViewById(R.id.LoginTxtName)).setError(activity.getResources().getString(R.string.name_required));
        }
        ((Button) activity.findViewById(R.id.LoginBtnLogin)).setEnabled(activity.isFormValid());
        return Unit.INSTANCE;
    }
}
