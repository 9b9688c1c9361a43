// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.net.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.aiven.framework.controller.net.bitmap.tsz.bitmap.core.BitmapDisplayConfig;

/**
 * Loads a local file or an http(s) URL into an ImageView off the main thread, scaled to the
 * config's size, with its corner radius; on failure the config's load-fail bitmap is shown.
 */
public class FinalBitmap {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());

    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }

    public BitmapDisplayConfig loadDefautConfig() {
        return new BitmapDisplayConfig();
    }

    public void display(final ImageView imageView, final String uri, final BitmapDisplayConfig config) {
        imageView.setTag(uri);
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap b = null;
                try {
                    b = round(decode(read(uri), config), config.getCornerPx());
                } catch (IOException | RuntimeException e) {
                    // shown as a load failure below
                }
                final Bitmap shown = b != null ? b : config.getLoadfailBitmap();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (shown != null && uri.equals(imageView.getTag())) {
                            imageView.setImageBitmap(shown);
                        }
                    }
                });
            }
        });
    }

    private static byte[] read(String uri) throws IOException {
        if (uri == null || uri.length() == 0) {
            return null;
        }
        InputStream in = uri.startsWith("http://") || uri.startsWith("https://") ? new URL(uri).openStream()
                : new java.io.FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Bitmap decode(byte[] data, BitmapDisplayConfig config) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        int w = config.getBitmapWidth(), h = config.getBitmapHeight();
        o.inSampleSize = 1;
        while (w > 0 && h > 0 && o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h) {
            o.inSampleSize *= 2;
        }
        o.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
        if (b == null || w <= 0 || h <= 0) {
            return b;
        }
        // centre crop to the wanted shape, then scale
        float s = Math.min(b.getWidth() / (float) w, b.getHeight() / (float) h);
        int cw = Math.max(1, (int) (w * s)), ch = Math.max(1, (int) (h * s));
        Bitmap crop = Bitmap.createBitmap(b, (b.getWidth() - cw) / 2, (b.getHeight() - ch) / 2, cw, ch);
        return Bitmap.createScaledBitmap(crop, w, h, true);
    }

    private static Bitmap round(Bitmap b, int cornerPx) {
        if (b == null || cornerPx <= 0) {
            return b;
        }
        Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = Math.min(cornerPx, Math.min(b.getWidth(), b.getHeight()) / 2f);
        new Canvas(out).drawRoundRect(new RectF(0, 0, b.getWidth(), b.getHeight()), r, r, paint);
        return out;
    }
}
