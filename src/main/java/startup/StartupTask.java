/*
 * Fetches the server's version record and caches it for later screens: run builds the URL, sends a
 * GET with the stored token, parses the JSON and writes the three fields before stamping the check
 * time.
 */
package startup;

import android.content.Context;

import com.ut.dr.wai.R;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import app.imageload.OtpManager;
import app.sync.DataSync;

/**
 * The version check the application starts on its own thread (mode 1): the version information
 * from the server is stored encrypted for the splash, then the check time.
 */
public final class StartupTask implements Runnable {
    public final OtpManager fileController;
    public final Context context;
    public final int mode;

    public StartupTask(OtpManager fileController, Context context, int mode) {
        this.fileController = fileController;
        this.context = context;
        this.mode = mode;
    }

    @Override
    public final void run() {
        DataSync dataSync = fileController.settingsStore;
        String url = fileController.appLink + context.getResources().getString(R.string.apiFolderOpen)
                + context.getResources().getString(R.string.urlPropertyVersion);
        // No query parameters; the empty arrays leave the URL unchanged.
        HttpResponse response = dataSync.httpClient.get(url, dataSync.token, new String[0], new String[0]);
        String body = response != null ? dataSync.httpClient.readBody(response) : null;
        // No answer or an unreadable body ends the run with nothing stored and the check time
        // untouched.
        if (body == null) {
            return;
        }
        try {
            // Any body is parsed whatever its status; one that isn't JSON or lacks a key throws
            // before anything is written, so the three values are stored together or not at all.
            JSONObject version = new JSONObject(body);
            // the three values are stored together: a version number, its download link, its status
            fileController.putEncryptedPrefs(context.getResources().getString(R.string.appListenerSpfFileName),
                    new String[]{"VNo", "VLink", "VStatus"},
                    new String[]{version.getString("version"), version.getString("link"), version.getString("status")},
                    fileController.secretKey);
            fileController.saveLastVersionCheckTime(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
