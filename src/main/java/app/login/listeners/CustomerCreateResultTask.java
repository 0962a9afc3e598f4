/*
 * Handles, on the UI thread, the reply to a request sent by SendRequestTask and picks the next
 * login step. A null reply means no connection. A 200 either refreshes an existing customer or
 * builds and sends a customer-create request, and any other status reopens the OTP dialog. The
 * create request carries the name, email and date of birth read from the form, with the activity's
 * session token in the password slot. It runs on its own thread through CreateCustomerRequestTask.
 */
package app.login.listeners;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.imageload.OtpManager;
import app.sync.ApiResponse;
import strings.Concat;

import app.support.AppHelper;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerCreateResultTask implements Runnable {
    public final ApiResponse response;
    public final LoginActivity activity;
    public final int requestCode;
    public final String phone;

    @Override
    public final void run() {
        ApiResponse response_ = response;
        LoginActivity this_ = activity;
        int functIndex = requestCode;
        String phoneFormatted = phone;
        AppHelper.checkParameterNotNull(this_, "this$0");
        AppHelper.checkParameterNotNull(phoneFormatted, "$phoneFormatted");
        // A null reply is how a failed request arrives, so the user sees the no-connection text
        // and the OTP input and timer are reset for another try.
        if (response_ == null) {
            this_.showOtpMessage(this_.noConnectionText);
            OtpManager otpManager3 = this_.utFileController;
            if (otpManager3 != null) {
                otpManager3.resetOtpInputAndTimer();
                return;
            } else {
                AppHelper.throwUninitializedProperty("utFileController");
                throw null;
            }
        }
        int responseCode = response_.statusCode;
        if (responseCode == 200) {
            // A requestCode of 7, the value the reset-password branch of PhoneCustomerTask passes
            // to handleOtpFailure, only updates the customer info and does not create an account.
            if (functIndex == 7) {
                this_.updateCustomerInfo(phoneFormatted);
                return;
            }
            boolean tokenMissing = false;
            String currentToken = this_.sessionToken;
            // Null and "" both count as missing. A generated code then becomes the session token,
            // and so the password sent below.
            if (currentToken == null || currentToken.length() == 0) {
                tokenMissing = true;
            }
            if (tokenMissing) {
                OtpManager otpManager4 = this_.utFileController;
                if (otpManager4 != null) {
                    this_.sessionToken = otpManager4.generateRandomCode();
                } else {
                    AppHelper.throwUninitializedProperty("utFileController");
                    throw null;
                }
            }
            String urlEndPoint = Concat.concat(this_.getResources().getString(R.string.apiFolderOpen), this_.getResources().getString(R.string.urlPropertyCustomerCreate));
            OtpManager otpManager5 = this_.utFileController;
            if (otpManager5 != null) {
                // Keys and values are listed in the same order, seven of each; the name, date of
                // birth and email are trimmed, and meta starts as an empty string.
                JSONObject jsonObject = otpManager5.settingsStore.toJsonObject(new String[]{this_.getResources().getString(R.string.urlParam_companyID), this_.getResources().getString(R.string.jsonParam_name), this_.getResources().getString(R.string.urlParam_phoneCustomerCreate), this_.getResources().getString(R.string.urlParam_password), this_.getResources().getString(R.string.urlParam_DOB), this_.getResources().getString(R.string.jsonParam_email), this_.getResources().getString(R.string.jsonParam_meta)}, new String[]{this_.companyId, StringsKt.trim(((EditText) this_.findViewById(R.id.LoginTxtName)).getText().toString()).toString(), phoneFormatted, this_.sessionToken, StringsKt.trim(((TextView) this_.findViewById(R.id.LoginLblDOBValue)).getText().toString()).toString(), StringsKt.trim(((EditText) this_.findViewById(R.id.LoginTxtMail)).getText().toString()).toString(), ""});
                try {
                    // Overwrites the empty meta placeholder with the activity's meta JSON.
                    jsonObject.put(this_.getResources().getString(R.string.jsonParam_meta), this_.buildMetaJson());
                } catch (JSONException e) {
                    // A JSONException is rethrown unwrapped, so the request thread is never
                    // started.
                    throw rethrowUnchecked(e);
                }
                // The activity, URL, body and phone are handed to a new thread because the post
                // blocks.
                new Thread(new CreateCustomerRequestTask(this_, urlEndPoint, jsonObject, phoneFormatted)).start();
                return;
            }
            AppHelper.throwUninitializedProperty("utFileController");
            throw null;
        }
        // Any status other than 200, a 201 included, hides progress and shows the OTP dialog again
        // with true as its second argument.
        this_.hideProgress();
        Dialog dialog = this_.otpDialog;
        if (dialog != null) {
            this_.setupOtpDialog(dialog, true);
        } else {
            AppHelper.throwUninitializedProperty("otpDialog");
            throw null;
        }
    }

    public CustomerCreateResultTask(ApiResponse response, LoginActivity activity, int requestCode, String phone) {
        this.response = response;
        this.activity = activity;
        this.requestCode = requestCode;
        this.phone = phone;
    }

    // Rethrows a checked exception as it is, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
