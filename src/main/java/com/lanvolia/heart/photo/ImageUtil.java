/*
 * Builds the system intents for picking from the gallery, taking a photo and cropping, and starts
 * them from an Activity. Afterwards it turns a returned uri into a readable file path and a
 * downscaled bitmap. The package-private intent builders are shared with the fragment variant, so
 * both launch paths send identical intents. The caller matches results by request code in
 * onActivityResult: camera or gallery first, then crop into an output uri, then getPathFromUri and
 * loadBitmap.
 */
package com.lanvolia.heart.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picking, shooting and cropping a profile photo from a screen; PhotoUtils does the same from a
 * fragment. Results come back to onActivityResult under the given request codes.
 */
public class ImageUtil {

    /**
     * Opens a picker over the external image collection. The chosen item comes back as the data
     * uri of the result intent.
     */
    static Intent galleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    /**
     * The camera writes the full image to output rather than returning a thumbnail. The grant
     * flags let the camera app write to a content uri owned by this app.
     */
    static Intent cameraIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * return-data false keeps the bitmap out of the result intent. The cropped JPEG is written to
     * out at outX by outY pixels, in the aspectX:aspectY ratio, with scale allowing it to be
     * enlarged.
     */
    static Intent cropIntent(Uri in, Uri out, int aspectX, int aspectY, int outX, int outY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(in, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outX);
        intent.putExtra("outputY", outY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    public static void openGallery(Activity activity, int requestCode) {
        activity.startActivityForResult(galleryIntent(), requestCode);
    }

    /**
     * output must be a uri the camera can write to. With EXTRA_OUTPUT set the result intent may
     * carry no data, so the caller reads the image back from output.
     */
    public static void openCamera(Activity activity, Uri output, int requestCode) {
        activity.startActivityForResult(cameraIntent(output), requestCode);
    }

    public static void cropImage(Activity activity, Uri in, Uri out, int aspectX, int aspectY,
                                 int outX, int outY, int requestCode) {
        activity.startActivityForResult(cropIntent(in, out, aspectX, aspectY, outX, outY), requestCode);
    }

    /**
     * The file path of a picked image: a file uri's path, the media store's path, or else a copy
     * in the cache directory. Null when the image can't be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // A null uri returns null at once.
        if (uri == null) {
            return null;
        }
        // A file uri already names a path, so it is returned without checking that the file
        // exists.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            // The media query can throw, or return null, for providers without a DATA column. In
            // either case the method falls through to the copy below.
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                try {
                    // The DATA path is used only if it is non-null and readable, because a listed
                    // path can still be one this app cannot open.
                    if (cursor.moveToFirst() && cursor.getString(0) != null
                            && new File(cursor.getString(0)).canRead()) {
                        return cursor.getString(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The close is in finally, so the cursor is freed even when reading it throws
                    // or the path is returned early.
                    cursor.close();
                }
            }
            // Fallback: the stream is copied to one fixed cache file. Each call overwrites the
            // previous copy, so a returned path stays valid only until the next call.
            File copy = new File(context.getCacheDir(), "picked_image.jpg");
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, and the > 0 test also stops on a
                // zero-length read.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The image at path, scaled down to at most about the screen width; null if unreadable. */
    public static Bitmap loadBitmap(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds, so no pixels are allocated. outWidth stays at 0
        // or -1 when the file is missing or is not an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0) {
            return null;
        }
        // The sample size doubles while half the current width still reaches the screen width, so
        // the result is at least max wide unless the original is narrower. Example: width 4000 and
        // max 1080 gives 4000/2=2000 >= 1080, so the size becomes 2; then 4000/4=1000 < 1080 stops
        // the loop, and a 2000-pixel-wide bitmap is decoded. Height is not considered.
        int max = context.getResources().getDisplayMetrics().widthPixels;
        options.inSampleSize = 1;
        // max > 0 guards a zero display width: then every quotient is >= 0, and the loop would
        // keep doubling until it overflows.
        while (max > 0 && options.outWidth / (options.inSampleSize * 2) >= max) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes the pixels with the chosen sample size, and returns null if the
        // decoding fails.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
