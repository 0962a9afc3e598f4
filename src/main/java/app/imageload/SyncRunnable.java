/*
 * Background job with two modes chosen by type. Any non-zero type syncs the company record, then
 * the contact and app-setting tables, through the owner's settingsStore. Type 0 only closes the
 * owner's OTP dialog. In the company step, a 404 with a stored row resets that row's expiry to
 * today's midnight, and a 500 changes nothing. Other answers store the body when it is a JSON
 * object. The table sync is guarded by the store's isSyncing flag and ends with the database
 * helper's callback.
 */
package app.imageload;

import android.app.Dialog;
import android.database.Cursor;

import com.ut.dr.wai.R;

import app.db.AppDatabase;
import app.db.DatabaseHelper;
import app.sync.DataSync;

import java.util.Calendar;
import java.util.Objects;

import kotlin.text.StringsKt;
import org.apache.http.HttpResponse;

import app.support.AppHelper;

public final class SyncRunnable implements Runnable {
    public final int type;
    public final OtpManager owner;

    public SyncRunnable(OtpManager owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.type != 0) {
            OtpManager otpManager = this.owner;
            AppHelper.checkParameterNotNull(otpManager, "$utFileController");
            DataSync dataSync = otpManager.settingsStore;
            // ensureManager runs before dataSync.manager is read, and tbl_company is created first
            // so the lookup and update below have a table.
            dataSync.ensureManager();
            dataSync.createTableIfMissing("tbl_company");
            OtpManager otpManager2 = dataSync.manager;
            AppHelper.throwIfNull(otpManager2);
            // The URL joins the app link, the open API folder resource, the company path resource
            // and the company id, in that order.
            String url = otpManager2.appLink + dataSync.context.getResources().getString(R.string.apiFolderOpen) + dataSync.context.getResources().getString(R.string.urlPropertyCompany) + dataSync.companyId;
            OtpManager otpManager3 = dataSync.manager;
            AppHelper.throwIfNull(otpManager3);
            int[] screenSize = otpManager3.getScreenSize();

            String[] stringArray = dataSync.context.getResources().getStringArray(R.array.requestParamCompany);
            AppHelper.checkExpressionNotNull(stringArray, "context.resources.getStr\u2026rray.requestParamCompany)");
            // The value array holds both screen-size entries and the literal "setting|about",
            // passed next to the name array from resources.
            String[] strArr = {"" + screenSize[0], "" + screenSize[1], "setting|about"};
            HttpResponse request = dataSync.httpClient.get(url, dataSync.token, stringArray, strArr);
            // The labelled block lets the 404 and 500 cases leave company handling with break done
            // and still reach the table sync below.
            done:
            if (request != null) {
                String body = dataSync.httpClient.readBody(request);
                // A null response or null body skips company handling, but the contact and setting
                // sync still runs.
                if (body != null) {
                    // A 404 answer only resets the expiry of an existing company
                    // row. Without a matching row it falls through to the object check below.
                    if (request.getStatusLine().getStatusCode() == 404) {
                        OtpManager otpManager4 = dataSync.manager;
                        AppHelper.throwIfNull(otpManager4);
                        AppDatabase appDatabase = otpManager4.database;
                        String whereClause = "_id = " + dataSync.companyId;
                        Objects.requireNonNull(appDatabase);
                        AppHelper.checkParameterNotNull(whereClause, "whereClause");
                        boolean exists;
                        // The row lookup runs only when the table has at least one row; an empty
                        // table counts as no match.
                        if (appDatabase.countRows("tbl_company") >= 1) {
                            Cursor cursor = appDatabase.getDatabase().rawQuery("select * from tbl_company where " + whereClause, null);
                            int count = cursor.getCount();
                            cursor.close();
                            exists = count >= 1;
                        } else {
                            exists = false;
                        }
                        if (exists) {
                            OtpManager otpManager5 = dataSync.manager;
                            AppHelper.throwIfNull(otpManager5);
                            // Expiry becomes the start of today in the default time zone. For
                            // example, any moment on a given day maps to 00:00:00.000 of that day.
                            Calendar instance = Calendar.getInstance();
                            instance.setTimeInMillis(System.currentTimeMillis());
                            instance.set(Calendar.HOUR_OF_DAY, 0);
                            instance.set(Calendar.MINUTE, 0);
                            instance.set(Calendar.SECOND, 0);
                            instance.set(Calendar.MILLISECOND, 0);
                            long timeInMillis = instance.getTimeInMillis();
                            OtpManager otpManager6 = dataSync.manager;
                            AppHelper.throwIfNull(otpManager6);
                            AppDatabase appDatabase2 = otpManager6.database;
                            // parseInt throws NumberFormatException if companyId is not a plain
                            // integer, unlike the string-built lookup above.
                            int companyId = Integer.parseInt(dataSync.companyId);
                            Objects.requireNonNull(appDatabase2);
                            appDatabase2.updateRows("tbl_company", "_id = " + companyId, new String[]{appDatabase2.expireTime}, new String[]{String.valueOf(timeInMillis)});
                            break done;
                        }
                    } else if (request.getStatusLine().getStatusCode() == 500) {
                        break done;
                    }
                    // This is reached for every status other than 404 and 500, and for a 404 with
                    // no matching row. The body is saved only when it is a JSON object.
                    if (dataSync.getJsonType(body) == dataSync.TYPE_OBJECT) {
                        dataSync.saveTableData(body, 0L, "tbl_company");
                    }
                }
            }
            DataSync dataSync3 = otpManager.settingsStore;
            dataSync3.ensureManager();
            // A run that finds isSyncing already set returns without fetching; the flag is set
            // before the two fetches and cleared after them.
            if (dataSync3.isSyncing) {
                return;
            }
            dataSync3.isSyncing = true;
            OtpManager otpManager7 = dataSync3.manager;
            AppHelper.throwIfNull(otpManager7);
            // Each fetch passes 0, the company id and the table's largest stored updated time.
            long maxUpdatedTime = otpManager7.database.getMaxUpdatedTime("tbl_contact");
            OtpManager otpManager8 = dataSync3.manager;
            AppHelper.throwIfNull(otpManager8);
            dataSync3.fetchPagedData(otpManager8.appLink + dataSync3.context.getResources().getString(R.string.apiFolderOpen) + dataSync3.context.getResources().getString(R.string.urlPropertyContact), 0, "tbl_contact", dataSync3.companyId, maxUpdatedTime);
            OtpManager otpManager9 = dataSync3.manager;
            AppHelper.throwIfNull(otpManager9);
            long maxUpdatedTime2 = otpManager9.database.getMaxUpdatedTime("tbl_app_setting");
            OtpManager otpManager10 = dataSync3.manager;
            AppHelper.throwIfNull(otpManager10);
            dataSync3.fetchPagedData(otpManager10.appLink + dataSync3.context.getResources().getString(R.string.apiFolderOpen) + dataSync3.context.getResources().getString(R.string.urlPropertyAppSetting), 0, "tbl_app_setting", dataSync3.companyId, maxUpdatedTime2);
            DatabaseHelper databaseHelper = dataSync3.database;
            // onSyncFinished runs only when a DatabaseHelper is attached, and before isSyncing is
            // cleared.
            if (databaseHelper != null) {
                databaseHelper.onSyncFinished();
            }
            dataSync3.isSyncing = false;
            return;
        }
        OtpManager otpManager11 = this.owner;
        AppHelper.checkParameterNotNull(otpManager11, "this$0");
        Dialog dialog = otpManager11.otpDialog;
        AppHelper.throwIfNull(dialog);
        // A dialog that is already closed is left as it is.
        if (dialog.isShowing()) {
            Dialog dialog2 = otpManager11.otpDialog;
            AppHelper.throwIfNull(dialog2);
            dialog2.dismiss();
        }
    }
}
