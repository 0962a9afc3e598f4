/*
 * Countdown tick for the OTP dialog of an OtpManager, reading and changing the owner's
 * remainingMillis, otpTimer and otpDialog. Each run takes one second off the owner's remaining
 * time. While time is left, it shows the formatted time in the countdown label and, for key status
 * 3, updates the code label with error text. Once time runs out, it cancels the timer, hides the
 * countdown, turns the send label into a resend label, and clears the code input and locks it to
 * TYPE_NULL input. For status 3 it also shows the expiry wording.
 */
package app.imageload;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ut.dr.wai.R;

import java.util.Timer;
import java.util.regex.Pattern;

import app.support.AppHelper;

public final class OtpCountdownTask implements Runnable {
    public final TextView countdownLabelText;
    public final String errorCodeText;
    public final TextView codeLabelText;
    public final EditText otpCodeInput;
    public final OtpManager owner;

    public OtpCountdownTask(OtpManager owner, TextView textView, EditText editText, TextView textView2, String str) {
        this.owner = owner;
        this.countdownLabelText = textView;
        this.otpCodeInput = editText;
        this.codeLabelText = textView2;
        this.errorCodeText = str;
    }

    @Override
    public final void run() {
        OtpManager owner = this.owner;
        TextView textView = this.countdownLabelText;
        EditText editText = this.otpCodeInput;
        TextView textView2 = this.codeLabelText;
        String str = this.errorCodeText;
        AppHelper.checkParameterNotNull(owner, "this$0");
        AppHelper.checkParameterNotNull(str, "$errorCodeText");
        // Each run counts as one elapsed second. For example, 3000 ms left becomes 2000, then
        // 1000, then 0, and the third run takes the expiry branch.
        owner.remainingMillis -= 1000;
        // Less-or-equal also catches counts that skip past zero. For example, 2500 goes to 1500,
        // then 500, then -500, and that last run still expires.
        if (owner.remainingMillis <= 0) {
            Timer timer = owner.otpTimer;
            // A null timer drops to throwUninitializedProperty below, so owner.otpTimer has to be
            // set before the first expiry tick.
            if (timer != null) {
                timer.cancel();
                textView.setVisibility(View.GONE);
                Dialog dialog = owner.otpDialog;
                AppHelper.throwIfNull(dialog);
                TextView textView4 = (TextView) dialog.findViewById(R.id.OTPLblSend);
                // The send label is reused: its tag becomes 1 and its text switches to the resend
                // wording before it is shown.
                textView4.setTag(1);
                textView4.setText(owner.context.getResources().getString(R.string.btnResendOTPText));
                textView4.setVisibility(View.VISIBLE);
                // The partly typed code is cleared, and applyInputMode is then called with
                // TYPE_NULL, so no stale digits stay after expiry.
                editText.getText().clear();
                owner.applyInputMode(editText, true, InputType.TYPE_NULL);
                // Only status 3 gets the extra expiry messaging. The input is hidden, and the info
                // and code labels get the expiry texts in the black colour resource.
                if (owner.getKeyStatus() == 3) {
                    editText.setVisibility(View.GONE);
                    Dialog dialog2 = owner.otpDialog;
                    AppHelper.throwIfNull(dialog2);
                    TextView textView3 = (TextView) dialog2.findViewById(R.id.OTPLblInfo);
                    int color = ContextCompat.getColor(owner.context, R.color.black);
                    textView3.setText(owner.context.getResources().getString(R.string.otpExpireInform));
                    textView2.setText(owner.context.getResources().getString(R.string.otpCodeNewRequestLabel));
                    textView3.setTextColor(color);
                    textView2.setTextColor(color);
                    // The error count is reset only when the limit check is true; either way the
                    // run ends here.
                    if (owner.isOtpErrorLimitExceeded()) {
                        owner.resetFiveMinuteErrorCount();
                        return;
                    }
                    return;
                }
                return;
            }
            AppHelper.throwUninitializedProperty("otpTimer");
            throw null;
        }
        String formatRemainingTime = owner.formatRemainingTime();
        textView.setText(formatRemainingTime);
        if (owner.getKeyStatus() == 3) {
            // With the error limit exceeded, every "~T~" in errorCodeText is replaced by the
            // formatted time. For example, "retry in ~T~" becomes "retry in " followed by that
            // time. The countdown label is then hidden, since the code label carries the time.
            if (owner.isOtpErrorLimitExceeded()) {
                Pattern compile = Pattern.compile("~T~");
                AppHelper.checkExpressionNotNull(compile, "compile(pattern)");
                AppHelper.checkParameterNotNull(formatRemainingTime, "replacement");
                String replaced = compile.matcher(str).replaceAll(formatRemainingTime);
                AppHelper.checkExpressionNotNull(replaced, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
                textView2.setText(replaced);
                textView.setVisibility(View.GONE);
                return;
            }
            // Below the limit, the code label shows the plain error text on every tick.
            textView2.setText(owner.context.getResources().getString(R.string.otpCodeErrorLabel));
        }
    }
}
