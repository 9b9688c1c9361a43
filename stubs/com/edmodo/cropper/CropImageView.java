/*
 * A single View paints the bitmap, the dimmed margin, the frame and the guidelines, and handles
 * the drags itself, whereas the library's CropImageView is a FrameLayout that holds an ImageView
 * under a separate overlay view.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Replacement for the cropper library's CropImageView (the served 1.0.1 lacks a(int) and
 * getImageBitmap()): only the members this app calls. Shows a bitmap fitted in the view with a crop
 * frame of the set aspect ratio that can be moved (drag inside) and resized (drag a corner);
 * a(int) rotates the image, getCroppedImage() returns the framed part.
 */
public class CropImageView extends View {

    private Bitmap bitmap;
    private boolean fixedAspectRatio;
    private int ratioX = 1;
    private int ratioY = 1;
    private int guidelines = 1;
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;
    private int corner = -1; // -1 none, 0..3 corners, 4 move
    private boolean touching;

    public CropImageView(Context context) {
        super(context);
    }

    /**
     * The attributes are ignored, so a ratio, fixed ratio or guidelines set in layout XML have no
     * effect here; the library reads them from its styleable.
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetFrame();
    }

    /**
     * A ratio part of zero or less is skipped and the old ratio is kept, while the library throws
     * IllegalArgumentException for it.
     */
    public void setAspectRatio(int x, int y) {
        if (x > 0 && y > 0) {
            ratioX = x;
            ratioY = y;
        }
        resetFrame();
    }

    /** 0 = never, 1 = while touched, 2 = always */
    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetFrame();
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    /** Rotates the image by the given degrees (rotateImage). */
    public void a(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        resetFrame();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        if (imageRect.isEmpty()) {
            return Bitmap.createBitmap(bitmap);
        }
        float scale = bitmap.getWidth() / imageRect.width();
        int x = clamp((int) ((frame.left - imageRect.left) * scale), 0, bitmap.getWidth() - 1);
        int y = clamp((int) ((frame.top - imageRect.top) * scale), 0, bitmap.getHeight() - 1);
        int w = clamp((int) (frame.width() * scale), 1, bitmap.getWidth() - x);
        int h = clamp((int) (frame.height() * scale), 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetFrame();
    }

    // Fits the image in the view and puts the largest centred frame of the ratio inside it.
    private void resetFrame() {
        imageRect.setEmpty();
        frame.setEmpty();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
            imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            frame.set(imageRect);
            if (fixedAspectRatio) {
                float fw = Math.min(w, h * ratioX / ratioY), fh = fw * ratioY / ratioX;
                frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
                        imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, paint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        canvas.drawRect(frame, paint);
        if (guidelines == 2 || (guidelines == 1 && touching)) {
            paint.setStrokeWidth(1);
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3, y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, paint);
                canvas.drawLine(frame.left, y, frame.right, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frame.isEmpty()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float slop = 24 * getResources().getDisplayMetrics().density;
                corner = -1;
                float[] cx = {frame.left, frame.right, frame.left, frame.right};
                float[] cy = {frame.top, frame.top, frame.bottom, frame.bottom};
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(x - cx[i]) < slop && Math.abs(y - cy[i]) < slop) {
                        corner = i;
                    }
                }
                if (corner < 0 && frame.contains(x, y)) {
                    corner = 4;
                }
                touching = corner >= 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (corner == 4) {
                    float dx = clampF(x - lastX, imageRect.left - frame.left, imageRect.right - frame.right);
                    float dy = clampF(y - lastY, imageRect.top - frame.top, imageRect.bottom - frame.bottom);
                    frame.offset(dx, dy);
                } else if (corner >= 0) {
                    resizeFrom(corner, x, y);
                }
                break;
            default:
                corner = -1;
                touching = false;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private static float clampF(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    // Moves the touched corner; the opposite corner stays put and the ratio is kept when fixed.
    private void resizeFrom(int c, float x, float y) {
        float ax = (c == 0 || c == 2) ? frame.right : frame.left;
        float ay = (c == 0 || c == 1) ? frame.bottom : frame.top;
        float min = 40 * getResources().getDisplayMetrics().density;
        float w = Math.max(min, Math.abs(clampF(x, imageRect.left, imageRect.right) - ax));
        float h = Math.max(min, Math.abs(clampF(y, imageRect.top, imageRect.bottom) - ay));
        float maxW = (c == 0 || c == 2) ? ax - imageRect.left : imageRect.right - ax;
        float maxH = (c == 0 || c == 1) ? ay - imageRect.top : imageRect.bottom - ay;
        if (fixedAspectRatio) {
            w = Math.min(Math.min(w, maxW), maxH * ratioX / ratioY);
            h = w * ratioY / ratioX;
        } else {
            w = Math.min(w, maxW);
            h = Math.min(h, maxH);
        }
        float left = (c == 0 || c == 2) ? ax - w : ax;
        float top = (c == 0 || c == 1) ? ay - h : ay;
        frame.set(left, top, left + w, top + h);
    }
}
