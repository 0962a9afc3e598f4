/*
 * Exposes one method to page JavaScript that turns a base64 image into a PNG file through the
 * OtpManager; WebView calls it on its own background thread, not the UI thread.
 */
package ui.booking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.imageload.OtpManager;

/**
 * The JavaScript bridge the booking and payment pages reach as "Android".
 */
public final class WebAppInterface {
    public final Activity activity;
    public final String folderPath;
    public final OtpManager fileController;

    /** folderPath ends in "/". */
    public WebAppInterface(Activity activity, String folderPath, OtpManager fileController) {
        this.activity = activity;
        this.folderPath = folderPath;
        this.fileController = fileController;
    }

    /**
     * Saves the page's image (base64, or a data URL) as a PNG into the folder.
     */
    @JavascriptInterface
    public final void saveImage(String base64Image) {
        // Takes everything after the first comma, which drops a data URL header; with no comma
        // indexOf gives -1, so the whole string is decoded.
        byte[] imgBytes = Base64.decode(base64Image.substring(base64Image.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
        // Bytes that aren't an image decode to null and nothing is saved.
        if (bitmap != null) {
            fileController.saveBitmapToFile(bitmap, folderPath, "IMG_" + System.currentTimeMillis() + ".png");
        }
    }
}
