/*
 * Worker-thread step that posts a JSON body to the given endpoint. It hands the reply, with its
 * requestCode and formatted phone, to CustomerCreateResultTask on the UI thread. The requestCode
 * is not used here; it is passed along so the result handler can treat code 7 differently.
 */
package app.login.listeners;

import com.ut.dr.wai.ui.login.LoginActivity;

import app.imageload.OtpManager;
import app.sync.ApiResponse;

import app.support.AppHelper;

import org.json.JSONObject;

public final class SendRequestTask implements Runnable {
    public final LoginActivity activity;
    public final String endpoint;
    public final JSONObject json;
    public final int requestCode;
    public final String phone;

    @Override
    public final void run() {
        LoginActivity this_ = activity;
        String api = endpoint;
        JSONObject json1 = json;
        int functIndex = requestCode;
        String phoneFormatted = phone;
        AppHelper.checkParameterNotNull(this_, "this$0");
        AppHelper.checkParameterNotNull(api, "$urlEndPoint");
        AppHelper.checkParameterNotNull(json1, "$jsonObject");
        AppHelper.checkParameterNotNull(phoneFormatted, "$phoneFormatted");
        OtpManager otpManager = this_.utFileController;
        if (otpManager != null) {
            // postRequest blocks; a null result reaches CustomerCreateResultTask, which shows the
            // no-connection text.
            final ApiResponse apiResponse = otpManager.settingsStore.postRequest(api, json1);
            this_.runOnUiThread(new CustomerCreateResultTask(apiResponse, this_, functIndex, phoneFormatted));
        } else {
            AppHelper.throwUninitializedProperty("utFileController");
            throw null;
        }
    }

    public SendRequestTask(LoginActivity activity, String endpoint, JSONObject json, int requestCode, String phone) {
        this.activity = activity;
        this.endpoint = endpoint;
        this.json = json;
        this.requestCode = requestCode;
        this.phone = phone;
    }
}
