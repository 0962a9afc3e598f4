/*
 * Worker-thread step that posts the customer-create JSON and hands the outcome back to the UI
 * thread. CustomerCreateResultTask builds the URL and body and starts this task on a new Thread.
 * The response, which may be null, goes to NewCustomerResultTask together with the formatted
 * phone.
 */
package app.login.listeners;

import com.ut.dr.wai.ui.login.LoginActivity;

import app.imageload.OtpManager;
import app.sync.ApiResponse;

import app.support.AppHelper;

import org.json.JSONObject;

public final class CreateCustomerRequestTask implements Runnable {
    public final LoginActivity activity;
    public final String url;
    public final JSONObject json;
    public final String phone;

    @Override
    public final void run() {
        LoginActivity this_ = activity;
        String urlEndPoint = url;
        JSONObject jsonObject = json;
        String phoneFormatted = phone;

        AppHelper.checkParameterNotNull(this_, "this$0");
        AppHelper.checkParameterNotNull(urlEndPoint, "$urlEndPoint");
        AppHelper.checkParameterNotNull(jsonObject, "$jsonObject");
        AppHelper.checkParameterNotNull(phoneFormatted, "$phoneFormatted");
        OtpManager otpManager = this_.utFileController;
        if (otpManager != null) {
            // postRequest blocks, so this task must stay off the UI thread; only the posted
            // callback touches views.
            final ApiResponse apiResponse = otpManager.settingsStore.postRequest(urlEndPoint, jsonObject);
            this_.runOnUiThread(new NewCustomerResultTask(apiResponse, this_, phoneFormatted));
        } else {
            // Reached only if utFileController was never set. The throw null lets the compiler see
            // that the branch ends.
            AppHelper.throwUninitializedProperty("utFileController");
            throw null;
        }
    }

    public CreateCustomerRequestTask(LoginActivity activity, String url, JSONObject json, String phone) {
        this.activity = activity;
        this.url = url;
        this.json = json;
        this.phone = phone;
    }
}
