/*
 * Switches the login form between phone entry and email entry when a mode button is clicked. The
 * int passed to the constructor picks the direction: 0 shows the phone underline, prefix label and
 * phone field and hides the email views, and any other value does the reverse. Views are looked up
 * through the activity on each click, so the listener holds no view references of its own.
 */
package app.login.listeners;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.support.AppHelper;

public final class ContactModeToggleListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final int mode;

    @Override
    public final void onClick(View view) {
        // Only 0 is tested, so every other mode value, not just 1, takes the email branch.
        switch (mode) {
            case 0:
                LoginActivity this_ = activity;
                AppHelper.checkParameterNotNull(this_, "this$0");
                // A click on the mode already shown does nothing.
                if (((LinearLayout) this_.findViewById(R.id.LoginULinePh)).getVisibility() != View.VISIBLE) {
                    ((LinearLayout) this_.findViewById(R.id.LoginULinePh)).setVisibility(View.VISIBLE);
                    ((TextView) this_.findViewById(R.id.LoginLblPhPrefix)).setVisibility(View.VISIBLE);
                    ((EditText) this_.findViewById(R.id.LoginTxtPh)).setVisibility(View.VISIBLE);
                    ((LinearLayout) this_.findViewById(R.id.LoginULineMail)).setVisibility(View.INVISIBLE);
                    ((EditText) this_.findViewById(R.id.LoginTxtMail)).setVisibility(View.INVISIBLE);
                    return;
                }
                return;

            default:
                LoginActivity this_1 = activity;
                AppHelper.checkParameterNotNull(this_1, "this$0");
                // The email underline's visibility stands for the whole email mode, as the phone
                // underline does in case 0.
                if (((LinearLayout) this_1.findViewById(R.id.LoginULineMail)).getVisibility() != View.VISIBLE) {
                    ((LinearLayout) this_1.findViewById(R.id.LoginULineMail)).setVisibility(View.VISIBLE);
                    ((EditText) this_1.findViewById(R.id.LoginTxtMail)).setVisibility(View.VISIBLE);
                    ((LinearLayout) this_1.findViewById(R.id.LoginULinePh)).setVisibility(View.INVISIBLE);
                    ((TextView) this_1.findViewById(R.id.LoginLblPhPrefix)).setVisibility(View.INVISIBLE);
                    ((EditText) this_1.findViewById(R.id.LoginTxtPh)).setVisibility(View.INVISIBLE);
                    return;
                }
                return;
        }
    }

    public ContactModeToggleListener(LoginActivity activity, int aInt) {
        this.mode = aInt;
        this.activity = activity;
    }
}
