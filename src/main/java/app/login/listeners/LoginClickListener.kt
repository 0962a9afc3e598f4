/*
 * Handles login-screen clicks: mode 0 opens the voice IDD list at the phone index, and any other
 * mode passes the view's Int tag to handleOtpState.
 */
package app.login.listeners

import android.view.View
import android.widget.TextView
import com.ut.dr.wai.ui.login.LoginActivity

class LoginClickListener(private val activity: LoginActivity,
                         private val mode: Int)
    : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> activity.showIddList(view as TextView, activity.phoneIddIndex, activity.TYPE_VOICE)
            else -> activity.handleOtpState(view.tag as Int, "", "")
        }
    }
}
