/*
 * Reports, on the UI thread, the raw HTTP reply that PostJsonTask got for its JSON post. Null
 * means no reply: the no-connection text is shown and the OTP input and timer are reset. Status
 * 200 stores the existing-customer status and saves the customer under the formatted phone. Any
 * other status shows a retry message.
 */
package app.login.listeners;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.imageload.OtpManager;

import app.support.AppHelper;

import org.apache.http.HttpResponse;

public final class ExistingCustomerResultTask implements Runnable {
    public final HttpResponse result;
    public final LoginActivity activity;
    public final String phone;

    @Override
    public final void run() {
        HttpResponse res = result;
        LoginActivity this_ = activity;
        String formattedPhone = phone;
        AppHelper.checkParameterNotNull(this_, "this$0");
        AppHelper.checkParameterNotNull(formattedPhone, "$phoneFormatted");
        if (res == null) {
            this_.showOtpMessage(this_.noConnectionText);
            OtpManager otpManager = this_.utFileController;
            if (otpManager != null) {
                otpManager.resetOtpInputAndTimer();
                return;
            } else {
                AppHelper.throwUninitializedProperty("utFileController");
                throw null;
            }
        } else {
            // Only an exact 200 counts as success; 201 or any other status goes to the error
            // message.
            int responseCode = res.getStatusLine().getStatusCode();
            if (responseCode == 200) {
                OtpManager otpManager2 = this_.utFileController;
                if (otpManager2 != null) {
                    // The status value comes from the apiExistCustomer integer resource;
                    // NewCustomerResultTask stores apiNewCustomer at the same point.
                    otpManager2.saveCustomerStatus(this_.getResources().getInteger(R.integer.apiExistCustomer));
                    this_.saveCustomerInfo(formattedPhone);
                    return;
                } else {
                    AppHelper.throwUninitializedProperty("utFileController");
                    throw null;
                }
            } else {
                // Unlike the null case, the OTP input and timer are left as they are.
                this_.showOtpMessage("Cannot create customer, Please try again!");
                return;
            }
        }
    }

    public ExistingCustomerResultTask(HttpResponse result, LoginActivity activity, String phone) {
        this.result = result;
        this.activity = activity;
        this.phone = phone;
    }
}
