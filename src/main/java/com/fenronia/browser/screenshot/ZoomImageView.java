/*
 * Displays one bitmap that the user can zoom and pan. The drawn transform is baseMatrix, the fit
 * and centring recomputed on layout or a new bitmap, followed by suppMatrix, the user's zoom and
 * pan. getImageMatrix joins the two and every change reapplies the result through setImageMatrix.
 * zoom caps the scale and re-centres through fitToBounds, while pan moves freely and leaves bounds
 * to the caller.
 */
package com.fenronia.browser.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows a bitmap fitted to the view (base matrix) and zoomed and panned by the
 * user on top of that (supplementary matrix).
 */
public class ZoomImageView extends ImageView {
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    /**
     * Scratch array reused by getScale, so reading the scale allocates nothing.
     */
    private final float[] values = new float[9];

    RotatedBitmap rotatedBitmap = new RotatedBitmap(null);
    Handler handler = new Handler();

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX, ImageView draws with the matrix given to setImageMatrix instead of fitting
        // the image itself.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout can change the view size, so the fit is recomputed; suppMatrix is kept, so the
        // user's zoom survives.
        if (rotatedBitmap.getBitmap() != null) {
            computeBaseMatrix();
            setImageMatrix(getImageMatrix());
        }
    }

    public void setBitmap(Bitmap bitmap, boolean resetSupp) {
        rotatedBitmap.setBitmap(bitmap);
        rotatedBitmap.setRotation(0);
        setImageBitmap(bitmap);
        // Before the first layout the width is 0 and no fit can be computed; baseMatrix stays
        // identity until onLayout computes it.
        if (bitmap != null && getWidth() > 0) {
            computeBaseMatrix();
        } else {
            baseMatrix.reset();
        }
        if (resetSupp) {
            suppMatrix.reset();
        }
        setImageMatrix(getImageMatrix());
    }

    // Fits the bitmap into the view, at most 3 times its size, centred.
    private void computeBaseMatrix() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = rotatedBitmap.getDisplayWidth();
        float h = rotatedBitmap.getDisplayHeight();
        // Example: a 400x300 image in a 1080x1920 view gives 1080/400 = 2.7 and 1920/300 = 6.4,
        // capped to 3, so scale is 2.7; the image becomes 1080x810, offset by 0 and 555.
        float scale = Math.min(Math.min(viewWidth / w, 3f), Math.min(viewHeight / h, 3f));
        baseMatrix.reset();
        baseMatrix.postConcat(rotatedBitmap.getRotationMatrix());
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    /**
     * The matrix that maps bitmap to view coordinates; a new copy each call.
     */
    @Override
    public Matrix getImageMatrix() {
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        return m;
    }

    public float getScale() {
        suppMatrix.getValues(values);
        // Only the user's zoom: 1 means the fitted size. zoom scales both axes alike, so scale X
        // stands for both.
        return values[Matrix.MSCALE_X];
    }

    private float getMaxScale() {
        Bitmap b = rotatedBitmap.getBitmap();
        if (b == null || getWidth() <= 0 || getHeight() <= 0) {
            return 1f;
        }
        float fw = (float) rotatedBitmap.getDisplayWidth() / getWidth();
        float fh = (float) rotatedBitmap.getDisplayHeight() / getHeight();
        // Example: a 4000x3000 bitmap in a 1000x1000 view gives max(4, 3) * 4 = 16. Without a
        // bitmap or a laid-out view the cap is 1.
        return Math.max(1f, Math.max(fw, fh) * 4);
    }

    protected void zoom(float scale, float cx, float cy) {
        scale = Math.min(scale, getMaxScale());
        // The scale is applied relative to the current zoom, so zoom(2) from 1.5 scales by 1.333
        // around (cx, cy).
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, cx, cy);
        setImageMatrix(getImageMatrix());
        // Refit after each zoom, so zooming out does not leave the image off-centre or short of an
        // edge.
        fitToBounds(true, true);
    }

    public void setScale(float scale) {
        zoom(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public void zoomAnimated(final float scale, final float cx, final float cy, final float durationMs) {
        // Linear in time: step is the scale change per millisecond. Each run, about 10 ms apart,
        // sets the scale for the time elapsed, and because ms is capped at durationMs the last run
        // asks for the target itself.
        final float step = (scale - getScale()) / durationMs;
        final float oldScale = getScale();
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            public void run() {
                float ms = Math.min(durationMs, SystemClock.uptimeMillis() - start);
                zoom(oldScale + step * ms, cx, cy);
                if (ms < durationMs) {
                    handler.postDelayed(this, 10);
                }
            }
        });
    }

    protected void pan(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageMatrix());
    }

    public void panBy(float dx, float dy) {
        pan(dx, dy);
    }

    /**
     * Centres the image along an axis where it is smaller than the view, else pulls its edge back
     * to the view's edge.
     */
    public void fitToBounds(boolean horizontal, boolean vertical) {
        Bitmap b = rotatedBitmap.getBitmap();
        if (b == null) {
            return;
        }
        // The bitmap's rectangle is mapped through the current matrix to get its on-screen bounds.
        RectF rect = new RectF(0, 0, b.getWidth(), b.getHeight());
        getImageMatrix().mapRect(rect);
        float dx = 0, dy = 0;
        if (vertical) {
            int viewHeight = getHeight();
            if (rect.height() < viewHeight) {
                // Example: an image 810 high in a 1920 view with its top at 100 gets dy = 555 -
                // 100 = 455, which centres it.
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                // When the image is larger than the view, a gap above is closed first; a gap below
                // is closed only when the top is at or above the view's top.
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = getWidth();
            if (rect.width() < viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
        }
        if (dx != 0 || dy != 0) {
            pan(dx, dy);
        }
    }
}
