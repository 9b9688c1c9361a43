/*
 * Fragment versions of the ImageUtil launchers. They reuse its package-private intent builders, so
 * results reach the fragment's onActivityResult under the request code given.
 */
package com.lanvolia.heart.photo;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * ImageUtil for fragments: the results come back to the fragment's onActivityResult.
 */
public class PhotoUtils extends ImageUtil {

    public static void openAlbum(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(galleryIntent(), requestCode);
    }

    public static void takePicture(Fragment fragment, Uri output, int requestCode) {
        fragment.startActivityForResult(cameraIntent(output), requestCode);
    }

    /**
     * This overloads ImageUtil.cropImage by parameter type. Static methods are not overridden, so
     * the Activity version can still be reached through this class.
     */
    public static void cropImage(Fragment fragment, Uri in, Uri out, int aspectX, int aspectY,
                                 int outX, int outY, int requestCode) {
        fragment.startActivityForResult(cropIntent(in, out, aspectX, aspectY, outX, outY), requestCode);
    }

    /**
     * Delegates unchanged to getPathFromUri, with the same null results and the same shared cache
     * copy.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }
}
