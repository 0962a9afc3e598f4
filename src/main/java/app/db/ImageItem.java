/*
 * A plain holder with public, mutable fields and no constructor; callers set each field directly
 * before handing it on.
 */
package app.db;

import android.app.Activity;
import android.widget.ImageView;

/** One image for ImageLoadTask: where it is stored, where it comes from, and the view it fills. */
public final class ImageItem {
    public String folder;
    public String fileName;
    public String imageUrl;
    public String localPath;
    public ImageView imageView;
    public Activity activity;
    public int type;
    public String layoutClass;
}
