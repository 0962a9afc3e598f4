/*
 * Loads images for ImageItem records off the UI thread, then sizes their views on it. For each
 * item, doInBackground reuses a file already at folder plus fileName or downloads imageUrl over
 * HTTP. It saves the decoded bitmap through OtpManager, records the result in localPath and
 * publishes the item at once. onProgressUpdate then reloads the bitmap from localPath, sets it on
 * the item's imageView, and picks width and height from the item's type and the class name of its
 * parent layout.
 */
package app.imageload

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.ViewGroup
import app.db.ImageItem
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds the OtpManager used to save, load and measure bitmaps. Each value passed to execute must
 * be an ImageItem or null, because any other object fails the cast in both callbacks.
 */
class ImageLoadTask(private val controller: OtpManager
): AsyncTask<Any, Any, Any>() {

    override fun doInBackground(vararg params: Any): Any? {
        for (param in params) {
            val i: ImageItem? = param as ImageItem?
            if (i != null) {
                var bitmap: Bitmap? = null
                // The path is a plain string concatenation, so folder must end with a separator;
                // for example, folder "a/" and file "b.png" give "a/b.png".
                val filePath: String = i.folder + i.fileName
                val f = File(filePath)
                // A file that already exists is used without any download, so only missing files
                // reach the network.
                if (!f.exists()) {
                    var urlConnection: HttpURLConnection? = null
                    var `in`: InputStream? = null
                    var url: URL? = null
                    try {
                        url = URL(i.imageUrl)
                        urlConnection = url.openConnection() as HttpURLConnection
                        urlConnection.doInput = true
                        urlConnection.addRequestProperty("Cache-Control", "no-cache")
                        urlConnection.connect()

                        // Only a 200 response is decoded. Any other code leaves bitmap null, which
                        // later clears localPath.
                        if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                            `in` = urlConnection.inputStream
                            bitmap = BitmapFactory.decodeStream(`in`)
                        }
                    } catch (e: Exception) {
                        // Any failure in parsing the URL, connecting or decoding is only logged,
                        // and bitmap stays null.
                        e.printStackTrace()
                    } finally {
                        // Closing and disconnecting run in finally, so they happen on success and
                        // failure alike. An error while closing is logged and does not stop the
                        // disconnect.
                        try {
                            `in`?.close()
                        } catch (ie: IOException) {
                            ie.printStackTrace()
                        }
                        urlConnection?.disconnect()
                    }
                    // localPath becomes whatever saveBitmapToFile returns. A failed download sets
                    // it to null, and onProgressUpdate then skips the item.
                    if (bitmap != null) {
                        i.localPath = controller.saveBitmapToFile(bitmap, i.folder, i.fileName)
                    } else {
                        i.localPath = null
                    }
                } else
                    i.localPath = filePath
                // Publishing each item on its own lets its view update as soon as its image is
                // ready, rather than after the whole batch.
                publishProgress(i)
            }
        }
        return null
    }

    override fun onProgressUpdate(vararg values: Any?) {
        super.onProgressUpdate(*values)
        for (param in values) {
            val i: ImageItem? = param as ImageItem?
            if (i != null && i.localPath != null) {
                val b = i.imageView
                val a = i.activity
                // Items whose activity is gone or finishing are skipped, so no view of a closing
                // screen is touched.
                if (a == null || a.isFinishing)
                    continue
                val path = i.localPath ?: continue
                val type: Int = i.type
                // Type 6 is laid out without a computed size
                var size: IntArray? = null
                // Every other type gets a size array from computeDialogSize, and the size!! uses
                // below depend on that array being non-null.
                if (type != 6)
                    size = controller.computeDialogSize(type)
                val bitmap = controller.loadBitmap(path, size)
                // When the bitmap cannot be loaded, only type 5 views are resized, using
                // scaleToWidth on a decoded resource. Views of other types keep their current
                // layout.
                if (bitmap == null) {
                    if (type == 5) {
                        val decodeResource = BitmapFactory.decodeResource(controller.context.resources, 0)
                        size = controller.scaleToWidth(decodeResource, controller.computeDialogSize(5))
                        b.layoutParams.width = size[0]
                        b.layoutParams.height = size[1]
                    }
                } else {
                    // adjustViewBounds lets the ImageView keep the bitmap's aspect ratio in the
                    // dimension set to WRAP_CONTENT.
                    b.adjustViewBounds = true
                    b.setImageBitmap(bitmap)

                    val layoutClass: String = i.layoutClass

                    // Both checks compare the full class name case-insensitively, so only those
                    // exact names match, not subclasses.
                    val isRelativeLayout = layoutClass.toLowerCase().equals(
                            android.widget.RelativeLayout::class.java.name.toLowerCase())

                    val isConstraintLayout = layoutClass.toLowerCase().equals(
                            "android.support.constraint.ConstraintLayout".toLowerCase())

                    when (type) {
                        5 -> {
                            // In a ConstraintLayout, width 0 means match constraints. For a
                            // RelativeLayout or any other parent, the fixed width size[0] is used
                            // instead. Height always wraps.
                            if (!isRelativeLayout && isConstraintLayout) {
                                b.layoutParams.width = 0
                            }
                            b.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            if (isRelativeLayout || !isConstraintLayout) b.layoutParams.width = size!![0]
                        }
                        // Type 2 fixes the height to size[1] and lets the width follow the image.
                        2 -> {
                            b.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                            b.layoutParams.height = size!![1]
                        }
                        // Types 3 and 4 both fix the width to size[0] and let the height follow;
                        // they differ only in the order of the two assignments.
                        3 -> {
                                b.layoutParams.width = size!![0]
                                b.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                        4 -> {
                                b.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                b.layoutParams.width = size!![0]
                        }
                        // Type 6 has no computed size, so its width of 0 leaves the width to the
                        // parent's constraints.
                        6 -> {
                                b.layoutParams.width = 0
                                b.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            }
                        // Type 8 takes its width from scaleToWidth applied to the loaded bitmap
                        // and size, and fills the parent's height.
                        8 -> {
                            val sizes = controller.scaleToWidth(bitmap, size!!)
                            b.layoutParams.width = sizes[0]
                            b.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                        }
                        else -> {
                            // Any other type uses size as a fixed width and height pair.
                            b.layoutParams.width = size!![0]
                            b.layoutParams.height = size[1]
                        }
                    }

                    // Changing fields of the existing layoutParams does not trigger a relayout on
                    // its own, so requestLayout applies the changes.
                    b.requestLayout()
                }
            }
        }
    }
}
