/*
 * Forwards a send or resend click to handleOtpState with the view's Int tag and the masked number.
 * Mode 0 passes "09" plus the normalized phone; other modes pass formattedPhone unchanged.
 */
package app.login.listeners

import android.view.View
import app.imageload.OtpManager
import com.ut.dr.wai.ui.login.LoginActivity

class OtpResendListener(private val activity: LoginActivity,
                        private val displayPhone: String,
                        private val formattedPhone: String,
                        private val mode: Int)
    : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val otpController: OtpManager = activity.utFileController
                activity.handleOtpState(view.tag as Int,
                        displayPhone, "09" + otpController.normalizePhone(formattedPhone))
            }
            else -> activity.handleOtpState(view.tag as Int, displayPhone, formattedPhone)
        }
    }
}
