/*
 * Routes each link the WebView is about to follow: web links load in place, any other scheme goes
 * to the system as a view intent, and a link nothing can open becomes a selection code for the
 * listener.
 */
package app.login.listeners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ut.dr.wai.R;

import app.imageload.SelectionListener;

/**
 * Keeps http and https links in the WebView and opens any other scheme in the app that takes it,
 * for a result under the company ID (the booking screen finishes on it). When no app takes the
 * link, the listener gets 4 for a payment link (one that carries the app's payment parameter,
 * which DrWaiAppMain reads back) and 0 for any other.
 */
public final class PaymentWebViewClient extends WebViewClient {
    public final Activity activity;
    public final SelectionListener listener;

    public PaymentWebViewClient(Activity activity, SelectionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The prefix test is case-sensitive, so an upper-case scheme takes the intent path.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    Integer.parseInt(activity.getResources().getString(R.string.companyID)));
        } catch (ActivityNotFoundException e) {
            // The payment test looks for the package name followed by the extraPayment string
            // anywhere in the link.
            listener.select(url.contains("com.ut.dr.wai." + activity.getResources().getString(R.string.extraPayment)) ? 4 : 0);
        }
        // True in both branches, so the WebView itself never loads a non-web link.
        return true;
    }
}
