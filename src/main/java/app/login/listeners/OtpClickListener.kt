/*
 * Handles clicks on the OTP request control (mode 0) and on the SMS IDD prefix (any other mode).
 * In mode 0 it stops with a message when offline and loads a stored session token for a known
 * phone. It then masks the normalized number and picks a dialog from the key status. The chosen
 * dialog ends up in activity.otpDialog, whose send label gets an OtpResendListener before the
 * dialog is shown. The Int tag set on that label in some branches is what the listener hands to
 * handleOtpState.
 */
package app.login.listeners

import android.view.View
import android.widget.TextView
import app.imageload.OtpManager
import com.ut.dr.wai.R
import com.ut.dr.wai.ui.login.LoginActivity

class OtpClickListener(private val activity: LoginActivity, private val mode: Int)
    : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val otpController: OtpManager = activity.utFileController
                if (!otpController.isNetworkConnected()) {
                    activity.showOtpMessage(activity.noConnectionText)
                    return
                }
                val phoneNumber: String = activity.getPhoneNumber()
                // Cleared first, so it stays empty unless the number matches a stored phone whose
                // saved value decrypts. A failed decrypt also leaves it empty.
                activity.sessionToken = ""
                if (otpController.isStoredPhone(phoneNumber)) {
                    otpController.getPrefs(otpController.context.resources.getString(R.string.appInfoSpfFileName))
                            .getString(otpController.context.resources.getString(R.string.spfVCustomerPswd), null)?.let {
                                activity.sessionToken = otpController.cryptor.decrypt(otpController.secretKey, it) ?: ""
                            }
                }
                val otpState: Int = otpController.getKeyStatus()
                val strPhone: String = otpController.normalizePhone(phoneNumber)
                // Mask the middle digits of the phone number
                val hiddenSegment: Int = (strPhone.length - 3) / 2
                val sb: StringBuffer = StringBuffer()
                for (i in 0 until strPhone.length) {
                    sb.append(if (i < hiddenSegment || i >= strPhone.length - hiddenSegment)
                        strPhone[i] else "x")
                }
                val protectedPhone: String  = sb.toString().trim()
                when (otpState) {
                    // State 1 shows the request dialog with the masked number appended, and tags
                    // the send label with 1.
                    1 -> {
                        activity.otpDialog = otpController.showOtpRequestInform(activity, activity.dialogWidth)
                        activity.otpDialog.findViewById<TextView>(R.id.OTPLblInfo).append(protectedPhone)
                        val otpSendButton: TextView = activity.otpDialog.findViewById(R.id.OTPLblSend)
                        otpSendButton.tag = otpState
                    }
                    // State 2 shows the verify dialog; no tag is set on its send label here.
                    2 -> {
                        activity.otpDialog = otpController.showOtpVerify(activity, activity.dialogWidth)
                        activity.showOtpResend(activity.otpDialog, protectedPhone)
                    }
                    // State 3 builds the dialog inside OtpManager and reuses it, so
                    // otpController.otpDialog must be non-null after prepareOtpDialog for the !!
                    // to pass.
                    3 -> {
                        otpController.prepareOtpDialog(activity, activity.dialogWidth)
                        otpController.otpDialog!!.findViewById<TextView>(R.id.OTPLblCenterTitle).apply {
                            text = activity.resources.getString(R.string.otpVerifyMobileTitle)
                            visibility = View.VISIBLE
                        }
                        activity.otpDialog = otpController.otpDialog!!
                        activity.setupOtpDialog(activity.otpDialog, false)
                    }
                    else -> {
                        // Any other state checks the stored OTP error time. resendOtp stays true
                        // when nothing is stored or the value fails to decrypt.
                        var resendOtp = true
                        otpController.getPrefs(otpController.context.resources.getString(R.string.appInfoSpfFileName))
                                .getString(otpController.context.resources.getString(R.string.spfOTPErrorTime), null)?.let {
                                    otpController.cryptor.decrypt(otpController.secretKey, it)?.let { time ->
                                        val now = System.currentTimeMillis()
                                        val diff = now - time.toLong()
                                        // A stored time below 1, or one more than 86400000 ms
                                        // before now, resets the OTP state and allows a resend.
                                        // For example, a stored 1000 with now at 86401001 gives a
                                        // diff of 86400001, so the state resets. A more recent
                                        // time shows the exceeded dialog instead.
                                        if ((time.toLong() > 0 && diff > 86400000) || time.toLong() < 1) {
                                            resendOtp = true
                                            otpController.resetOtpState()
                                        } else resendOtp = false
                                    }
                                }
                        if (resendOtp) {
                            activity.otpDialog = otpController.showOtpRequestInform(activity, activity.dialogWidth)
                            activity.otpDialog.findViewById<TextView>(R.id.OTPLblInfo).append(protectedPhone)
                            val otpSendButton: TextView = activity.otpDialog.findViewById(R.id.OTPLblSend)
                            // The tag is forced to 1 so that, after the reset, the send label acts
                            // as a fresh request.
                            otpSendButton.tag = 1
                        } else {
                            activity.otpDialog = otpController.showOtpRequestExceeded(activity, activity.dialogWidth)
                            val otpSendButton: TextView = activity.otpDialog.findViewById(R.id.OTPLblSend)
                            // The exceeded dialog's label keeps the original state as its tag.
                            otpSendButton.tag = otpState
                        }
                    }
                }
                // Every branch has assigned activity.otpDialog by this point. Each of those
                // dialogs must contain OTPLblSend, because the result is held as a non-null
                // TextView.
                val otpResendButton: TextView = activity.otpDialog.findViewById(R.id.OTPLblSend)
                // The listener runs in mode 0, with the masked number for display and the raw
                // number, which it normalizes and prefixes with "09".
                otpResendButton.setOnClickListener(OtpResendListener(activity, protectedPhone, phoneNumber, 0))
                activity.otpDialog.show()
            }
            else -> activity.showIddList(view as TextView, activity.currentIddIndex, activity.TYPE_SMS)
        }
    }
}
