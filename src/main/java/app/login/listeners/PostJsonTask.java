/*
 * Worker-thread task that posts a JSON body with the stored API token and reports the raw HTTP
 * reply to ExistingCustomerResultTask on the UI thread. It builds its own DefaultHttpClient for
 * the request. From the shared HttpClient it uses only the context, to read the authorization
 * header name and type from resources. Any failure while building or executing the request is
 * printed and becomes a null reply, which the result task shows as no connection.
 */
package app.login.listeners;

import android.content.Context;

import com.ut.dr.wai.R;
import com.ut.dr.wai.ui.login.LoginActivity;

import app.imageload.OtpManager;
import app.network.HttpClient;
import app.sync.DataSync;

import app.support.AppHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

public final class PostJsonTask implements Runnable {
    public final LoginActivity activity;
    public final String url;
    public final JSONObject json;
    public final String phone;

    @Override
    public final void run() {
        LoginActivity this_ = activity;
        String url1 = url;
        JSONObject jsonData = json;
        String phoneFormatted = phone;
        AppHelper.checkParameterNotNull(this_, "this$0");
        AppHelper.checkParameterNotNull(url1, "$url");
        AppHelper.checkParameterNotNull(jsonData, "$jsonObject");
        AppHelper.checkParameterNotNull(phoneFormatted, "$phoneFormatted");
        OtpManager otpManager = this_.utFileController;
        if (otpManager != null) {
            DataSync dataSync = otpManager.settingsStore;
            String jsonString = jsonData.toString();
            AppHelper.checkExpressionNotNull(jsonString, "jsonObject.toString()");

            HttpResponse serverResponse = null;

            // ensureManager is called before httpClient and token are read from the DataSync.
            dataSync.ensureManager();
            HttpClient apiClient = dataSync.httpClient;

            String token = dataSync.token;
            // getClass() acts as a null check and throws NullPointerException here if httpClient
            // is null.
            apiClient.getClass();
            AppHelper.checkParameterNotNull(token, "token");

            try {
                BasicHttpParams params = new BasicHttpParams();
                DefaultHttpClient httpClient = new DefaultHttpClient(params);
                HttpPost httpPost = new HttpPost(url1);
                // The header value is the authorization type, a space, then the token; type T and
                // token abc give "T abc".
                httpPost.setHeader(((Context) apiClient.context).getResources().getString(R.string.apiAuthorizationHeader),
                                ((Context) apiClient.context).getResources().getString(R.string.apiAuthorizationType)+" "+token);
                httpPost.addHeader("Accept", "application/json");
                httpPost.addHeader("Content-type", "application/json");
                // The body is encoded as UTF-8, and the JSON content type is set both as a request
                // header and on the entity.
                StringEntity stringEntity = new StringEntity(jsonString, "UTF-8");
                stringEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setEntity(stringEntity);
                // execute blocks, so this task must not run on the UI thread.
                HttpResponse webResponse = httpClient.execute(httpPost);
                serverResponse = webResponse;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is posted even when the request failed.
            this_.runOnUiThread(new ExistingCustomerResultTask(serverResponse, this_, phoneFormatted));
        } else {
            AppHelper.throwUninitializedProperty("utFileController");
            throw null;
        }
    }
    public PostJsonTask(LoginActivity activity, String url, JSONObject json, String number) {
        this.activity = activity;
        this.url = url;
        this.json = json;
        this.phone = number;
    }
}
