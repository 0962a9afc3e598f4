/*
 * Drives the phone login flow for a phone number that is already formatted, sharing the activity's
 * utFileController, sessionToken and companyId across steps. Mode 2 runs on a worker thread and
 * posts mode 0 to the UI thread. Mode 0 turns the stored token code into a message, a dialog, a
 * customer-info update or a new worker thread. Those threads run either OtpRequestTask or this
 * class in mode 1, whose reset-password result goes to handleOtpFailure with code 7.
 */
package app.login.listeners;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.imageload.OtpManager;
import app.sync.ApiResponse;
import app.sync.DataSync;
import strings.Concat;

import app.support.AppHelper;

/**
 * Mode 0 checks the API token and picks the next step from its status code. Mode 2 logs in
 * with the phone and session token first, then runs mode 0. Any other mode sends the
 * reset-password request.
 */
public final class PhoneCustomerTask implements Runnable {
    public final LoginActivity activity;
    public final String phone;
    public final int mode;

    @Override
    public final void run() {
        // Any mode other than 0 and 2 falls to the default branch.
        switch (mode) {
            case 0:
                LoginActivity this_ = activity;
                String phoneFormatted = phone;
                AppHelper.checkParameterNotNull(this_, "this$0");
                AppHelper.checkParameterNotNull(phoneFormatted, "$phoneFormatted");
                OtpManager otpManager = this_.utFileController;
                if (otpManager != null) {
                    int code = otpManager.getApiTokenCode(this_);
                    // 200 updates the customer info; 500 asks for an OTP; 400 asks for a password
                    // reset; 401 reports an error whose text depends on connectivity; any other
                    // code shows the general server error.
                    if (code != 200) {
                        if (code != 500) {
                            if (code != 400) {
                                if (code != 401) {
                                    this_.showOtpMessage("General Error In Server Side. Please try again after a few minutes!");
                                    return;
                                }
                                OtpManager otpManager2 = this_.utFileController;
                                if (otpManager2 != null) {
                                    // With the network up, a 401 gets the generic retry text;
                                    // without it, the no-connection text is shown.
                                    if (otpManager2.isNetworkConnected()) {
                                        this_.showOtpMessage("Some error occur, Please try again!");
                                        return;
                                    } else {
                                        this_.showOtpMessage(this_.noConnectionText);
                                        return;
                                    }
                                } else {
                                    AppHelper.throwUninitializedProperty("utFileController");
                                    throw null;
                                }
                            } else {
                                OtpManager otpManager3 = this_.utFileController;
                                if (otpManager3 != null) {
                                    // Once the OTP request limit is exceeded, the back-OTP dialog
                                    // replaces any new request.
                                    if (otpManager3.isOtpRequestLimitExceeded()) {
                                        this_.showBackOtpDialog();
                                        return;
                                    } else {
                                        // Mode 1 takes the default branch and sends the
                                        // reset-password request; it gets a new thread because
                                        // that post blocks.
                                        new Thread(new PhoneCustomerTask(this_, phoneFormatted, 1)).start();
                                        return;
                                    }
                                } else {
                                    AppHelper.throwUninitializedProperty("utFileController");
                                    throw null;
                                }
                            }
                        } else {
                            OtpManager otpManager4 = this_.utFileController;
                            if (otpManager4 != null) {
                                if (otpManager4.isOtpRequestLimitExceeded()) {
                                    this_.showBackOtpDialog();
                                    return;
                                } else {
                                    // OtpRequestTask mode 0 sends the OTP request on its own
                                    // thread.
                                    new Thread(new OtpRequestTask(this_, phoneFormatted, 0)).start();
                                    return;
                                }
                            } else {
                                AppHelper.throwUninitializedProperty("utFileController");
                                throw null;
                            }
                        }
                    } else {
                        this_.updateCustomerInfo(phoneFormatted);
                        return;
                    }
                } else {
                    AppHelper.throwUninitializedProperty("utFileController");
                    throw null;
                }

            // Runs on a worker thread: the login stores the token code that mode 0 reads, and mode 0
            // shows dialogs, so it runs on the UI thread.
            case 2:
                // The session token is sent as the password, the same value
                // CustomerCreateResultTask puts in the password slot when it creates a customer.
                activity.utFileController.settingsStore.loginWithCredentials(activity.utFileController.appLink, phone, activity.sessionToken);
                activity.runOnUiThread(new PhoneCustomerTask(activity, phone, 0));
                return;

            default:
                LoginActivity this_1 = activity;
                String phoneFormatted1 = phone;
                AppHelper.checkParameterNotNull(this_1, "this$0");
                AppHelper.checkParameterNotNull(phoneFormatted1, "$phoneFormatted");
                OtpManager otpManager5 = this_1.utFileController;
                if (otpManager5 != null) {
                    DataSync dataSync = otpManager5.settingsStore;
                    // The URL is the open API folder followed by the reset-password path.
                    String url = Concat.concat(this_1.getResources().getString(R.string.apiFolderOpen), this_1.getResources().getString(R.string.urlPropertyCustomerResetPswd));
                    OtpManager otpManager6 = this_1.utFileController;
                    if (otpManager6 != null) {
                        ApiResponse apiResponse = dataSync.postRequest(url, otpManager6.settingsStore.toJsonObject(new String[]{this_1.getResources().getString(R.string.urlParam_companyID), this_1.getResources().getString(R.string.urlParam_phoneCustomerCreate)}, new String[]{this_1.companyId, phoneFormatted1}));
                        // Code 7 marks the reset-password path; CustomerCreateResultTask treats
                        // requestCode 7 as a customer-info update.
                        this_1.handleOtpFailure(apiResponse, 7);
                        return;
                    } else {
                        AppHelper.throwUninitializedProperty("utFileController");
                        throw null;
                    }
                } else {
                    AppHelper.throwUninitializedProperty("utFileController");
                    throw null;
                }
        }
    }

    public PhoneCustomerTask(LoginActivity activity, String phone, int aInt) {
        this.mode = aInt;
        this.activity = activity;
        this.phone = phone;
    }
}
