/*
 * Any touch on the view it is attached to hides the IDD list. Returning true consumes the event,
 * so the view's own touch handling does not run for it.
 */
package app.login.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.ut.dr.wai.ui.login.LoginActivity;

import app.support.AppHelper;

public final class TouchDismissListener implements View.OnTouchListener {
    public final LoginActivity activity;

    public TouchDismissListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        LoginActivity this_ = activity;
        AppHelper.checkParameterNotNull(this_, "this$0");
        this_.hideIddList();
        return true;
    }
}
