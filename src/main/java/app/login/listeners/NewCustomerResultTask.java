/*
 * UI-thread handler for the customer-create reply from CreateCustomerRequestTask. Null means no
 * connection: a message is shown and the OTP input and timer are reset. Only status 201 counts as
 * created, so the status from the apiNewCustomer resource is stored and the customer is saved
 * under the formatted phone. Every other status, 200 included, shows a retry message.
 */
package app.login.listeners;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.imageload.OtpManager;
import app.sync.ApiResponse;

import app.support.AppHelper;

public final class NewCustomerResultTask implements Runnable {
    public final ApiResponse response;
    public final LoginActivity activity;
    public final String phone;

    @Override
    public final void run() {
        ApiResponse apiResponse = response;
        LoginActivity this_ = activity;
        String formattedPhone = phone;
        AppHelper.checkParameterNotNull(this_, "this$0");
        AppHelper.checkParameterNotNull(formattedPhone, "$phoneFormatted");
        if (apiResponse == null) {
            this_.showOtpMessage(this_.noConnectionText);
            OtpManager otpManager4 = this_.utFileController;
            if (otpManager4 != null) {
                otpManager4.resetOtpInputAndTimer();
                return;
            } else {
                AppHelper.throwUninitializedProperty("utFileController");
                throw null;
            }
        } else {
            int responseCode = apiResponse.statusCode;
            // Only 201 is accepted here, while ExistingCustomerResultTask accepts only 200.
            if (responseCode == 201) {
                OtpManager otpManager5 = this_.utFileController;
                if (otpManager5 != null) {
                    otpManager5.saveCustomerStatus(this_.getResources().getInteger(R.integer.apiNewCustomer));
                    this_.saveCustomerInfo(formattedPhone);
                    return;
                } else {
                    AppHelper.throwUninitializedProperty("utFileController");
                    throw null;
                }
            } else {
                this_.showOtpMessage("Cannot create customer, Please try again!");
                return;
            }
        }
    }

    public NewCustomerResultTask(ApiResponse response, LoginActivity activity, String phone) {
        this.response = response;
        this.activity = activity;
        this.phone = phone;
    }
}
