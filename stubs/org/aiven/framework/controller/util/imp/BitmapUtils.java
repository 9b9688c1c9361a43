// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.util.imp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.File;

/** Reading and writing picture files. */
public class BitmapUtils {

    /** Decodes the file scaled down by a power of two until it fits maxW x maxH. */
    public static Bitmap readBitmap(String path, int maxW, int maxH) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inSampleSize = 1;
        while ((maxW > 0 && o.outWidth / o.inSampleSize > maxW) || (maxH > 0 && o.outHeight / o.inSampleSize > maxH)) {
            o.inSampleSize *= 2;
        }
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }

    public static boolean saveBitmapToImg(Bitmap bitmap, String path, int quality) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return new File(path).exists();
    }
}
