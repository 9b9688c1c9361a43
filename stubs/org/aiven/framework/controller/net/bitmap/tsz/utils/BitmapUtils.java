// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.net.bitmap.tsz.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** The app's cache folders. */
public class BitmapUtils {

    /** UniqueName under the external cache folder when storage is mounted, else the internal one. */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalCacheDir() : null;
        return new File(base != null ? base : context.getCacheDir(), uniqueName);
    }
}
