/*
 * Shows a payment page from a deep link in a WebView and gives that page a JavaScript bridge named
 * "Android". onCreate sets up the WebView. If storage write permission is already held, or the
 * device is below Android M, it adds the bridge and loads the URL at once. Otherwise it asks for
 * the permission, and onRequestPermissionsResult does both only when it is granted. The bridge
 * gets the file controller and an app-named folder under the shared DCIM directory, created on
 * demand. The activity is also the SelectionListener of its WebView client and turns those
 * callbacks into user messages.
 */
package com.ut.dr.wai.ui.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.imageload.OtpManager;
import app.imageload.SelectionListener;
import app.login.listeners.PaymentWebViewClient;

import com.ut.dr.wai.DrWaiApplication;
import com.ut.dr.wai.R;

import helpers.UiHelper;

import java.io.File;
import java.util.LinkedHashMap;

import ui.booking.WebAppInterface;

public final class PaymentResultActivity extends AppCompatActivity implements SelectionListener {
    public OtpManager utFileController;
    /**
     * Maps view ids to views already found, so repeated lookups skip findViewById. Only
     * findViewCached fills it.
     */
    public LinkedHashMap viewCache = new LinkedHashMap();

    @Override
    public final void select(int type) {
        // Type 4 picks the payment-app message with level 1. Every other type picks the general
        // app-not-installed message with level 2. The level goes unchanged to
        // UiHelper.showMessage.
        int i;
        String message;
        if (type != 4) {
            message = getResources().getString(R.string.appNotInstalledText);
            i = 2;
        } else {
            message = getResources().getString(R.string.paymentAppNotInstalledText);
            i = 1;
        }
        UiHelper.showMessage(this, message, i, null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        ((ImageView) findViewCached(R.id.BookingImgOption)).setVisibility(View.INVISIBLE);
        this.utFileController = DrWaiApplication.fileControllerProvider.getFileController(this);
        WebSettings webSettings = ((WebView) findViewCached(R.id.BookingWebV)).getSettings();
        boolean javaScriptEnabled = true;
        webSettings.setJavaScriptEnabled(javaScriptEnabled);
        webSettings.setAllowContentAccess(javaScriptEnabled);
        webSettings.setDomStorageEnabled(javaScriptEnabled);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(javaScriptEnabled);
        webSettings.setSupportMultipleWindows(javaScriptEnabled);
        ((WebView) findViewCached(R.id.BookingWebV)).setWebViewClient(new PaymentWebViewClient(this, this));
        // Permission request code 0 here must match the check in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            addJsBridge();
            loadPaymentUrl();
            return;
        }
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or cancelled request, which gives empty grantResults, leaves the WebView with
        // no bridge and no page loaded.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            addJsBridge();
            loadPaymentUrl();
        }
    }

    /**
     * Returns the cached view for the id, or looks it up and caches it only if found. An id that
     * is not in the layout gives null and is looked up again on the next call.
     */
    public final View findViewCached(int i) {
        LinkedHashMap linkedHashMap = this.viewCache;
        View view = (View) linkedHashMap.get(i);
        if (view == null) {
            view = findViewById(i);
            if (view != null) {
                linkedHashMap.put(i, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    public final void addJsBridge() {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory());
        sb.append("/DCIM/");
        sb.append(getResources().getString(R.string.app_name)).append("/");
        // For example, a storage root of /storage/emulated/0 gives /storage/emulated/0/DCIM/
        // followed by the app name and a trailing slash.
        String sb2 = sb.toString();
        File file = new File(sb2);
        // The result of mkdirs is not checked, and the path goes to the bridge either way.
        if (!file.exists()) {
            file.mkdirs();
        }
        ((WebView) findViewCached(R.id.BookingWebV)).addJavascriptInterface(new WebAppInterface(this, sb2, this.utFileController), "Android");
    }

    public final void loadPaymentUrl() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra gives an empty string. Its parsed URI has a null scheme and
            // authority, so the equals checks below do not match it.
            CharSequence string = extras.getString(getResources().getString(R.string.extraPayment), "");
            // Only a page of the clinic's booking site gets the bridge: the link can come from any app.
            Uri site = Uri.parse(getResources().getString(R.string.appointment_link));
            Uri uri = Uri.parse((String) string);
            // Only scheme and authority are compared, so any path or query on the booking site's
            // host is loaded.
            if (site.getScheme().equals(uri.getScheme()) && site.getAuthority().equals(uri.getAuthority())) {
                ((WebView) findViewCached(R.id.BookingWebV)).loadUrl((String) string);
            }
        }
    }
}
