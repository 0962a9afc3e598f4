/*
 * Text watcher that showOtpResend attaches to the code field, with the same rules as
 * OtpCodeWatcher. More than 4 characters cancels otpTimer, hides the countdown and shows the send
 * view. Fewer than 4 calls resetOtpInputAndTimer and restores the countdown. A length of exactly 4
 * leaves both views as they are.
 */
package com.ut.dr.wai.ui.login

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.ut.dr.wai.R

class OtpCodeWatcherAlt(val view: TextView, val activity: LoginActivity, val dialog: Dialog) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s == null) return
        if (s.length > 4 && view.visibility != View.VISIBLE) {
            activity.utFileController.otpTimer.cancel()
            view.visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.GONE
        } else if (s.length < 4 && view.visibility == View.VISIBLE) {
            activity.utFileController.resetOtpInputAndTimer()
            view.visibility = View.GONE
            dialog.findViewById<TextView>(R.id.OTPLblTimer).visibility = View.VISIBLE
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
