/*
 * Extends the zoomable image view with crop regions that are drawn over the image and moved or
 * resized by touch. Each layout, zoom and pan updates every region's matrix from the view's image
 * matrix and recomputes its screen bounds, so the regions stay aligned with the image. A touch
 * down picks the first region whose hit test is not outside, and each move drags that region by
 * the finger's delta while panning to keep it on screen. Lifting the finger zooms toward the
 * region. Touches are consumed only while the owning CropImageActivity is not showing a cropped
 * result.
 */
package com.fenronia.browser.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

public class CropImageView extends ZoomImageView {
    /**
     * Must be a CropImageActivity, because onTouchEvent casts it to read the cropping flag.
     */
    Context activity;

    ArrayList<CropRegion> regions = new ArrayList<CropRegion>();

    CropRegion activeRegion = null;
    /**
     * State of the current drag: the hit code from the down event and the last touch position, so
     * each move applies only the delta since the previous event.
     */
    int handleType;
    float touchX;
    float touchY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // There is nothing to align until a bitmap is set.
        if (rotatedBitmap.getBitmap() == null)
            return;

        for (CropRegion r : regions) {
            r.matrix.set(getImageMatrix());
            r.updateBounds();
            // A region flagged pendingZoom is zoomed to here, after its matrix and bounds are
            // current.
            if (r.pendingZoom) {
                zoomToRegion(r);
            }
        }
    }

    @Override
    protected void zoom(float scale, float x, float y) {
        super.zoom(scale, x, y);

        for (CropRegion r : regions) {
            // A zoom scales about a point, so the whole matrix is copied rather than adjusted.
            r.matrix.set(getImageMatrix());
            r.updateBounds();
        }
    }

    @Override
    protected void pan(float dx, float dy) {
        super.pan(dx, dy);

        // Move the regions in lockstep with the image
        for (int i = 0; i < regions.size(); ++i) {
            CropRegion r = regions.get(i);
            // A pan only shifts, so adding the same translation to each region's matrix matches
            // the image exactly.
            r.matrix.postTranslate(dx, dy);
            r.updateBounds();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // touches are ignored while the cropped result is shown
        boolean onEvent = false;

        if (!((CropImageActivity) activity).cropping) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Check to see if the user hit a region's handle (1 = outside, 32 = inside)
                    for (int i = 0; i < regions.size(); ++i) {
                        CropRegion r = regions.get(i);
                        int hit = r.hitTest(event.getX(), event.getY());
                        if (hit != 1) {
                            handleType = hit;
                            activeRegion = r;
                            touchX = event.getX();
                            touchY = event.getY();
                            activeRegion.setDragMode(
                                    hit == 32
                                            ? CropRegion.DragMode.Move
                                            : CropRegion.DragMode.Grow);
                            break;
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (activeRegion != null) {
                        activeRegion.dragBy(
                                handleType,
                                event.getX() - touchX,
                                event.getY() - touchY);
                        touchX = event.getX();
                        touchY = event.getY();
                        keepInBounds(activeRegion);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Done dragging. Animate a zoom of the cropped area.
                    if (activeRegion != null) {
                        zoomToRegion(activeRegion);
                        activeRegion.setDragMode(CropRegion.DragMode.None);
                    }
                    activeRegion = null;
                    break;
            }
            // After the drag handling, lifting the finger always refits the image, while a move
            // refits only when the image is unzoomed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    fitToBounds(true, true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (getScale() == 1.0f) {
                        fitToBounds(true, true);
                    }
                    break;
            }
            // Returns true for every event while not cropping, so the view keeps receiving the
            // rest of each gesture after the down event.
            onEvent = true;
        }
        return onEvent;
    }

    /**
     * Pans just enough to bring the region back inside the view's edges; the left or top
     * correction wins when both sides overflow. Example: with the view's left at 0, right at 500
     * and bounds from 520 to 620, dx is 0 and ex is -120, so the image pans 120 to the left.
     */
    private void keepInBounds(CropRegion r) {
        Rect bounds = r.bounds;
        int dx = Math.max(0, getLeft() - bounds.left);
        int ex = Math.min(0, getRight() - bounds.right);
        int dy = Math.max(0, getTop() - bounds.top);
        int ey = Math.min(0, getBottom() - bounds.bottom);
        if (dx == 0) dx = ex;
        if (dy == 0) dy = ey;
        if (dx != 0 || dy != 0) {
            panBy(dx, dy);
        }
    }

    /**
     * Targets a scale at which the region fills 60% of the view along its tighter axis, never
     * below 1. For a 200x100 region in a 600x400 view at scale 1, this gives min(1.8, 2.4) = 1.8.
     * Changes under 1% skip the animation.
     */
    private void zoomToRegion(CropRegion r) {
        Rect bounds = r.bounds;
        float z0 = bounds.width();
        float z1 = bounds.height();
        float newScale = Math.max(1f,
                Math.min(getWidth() / z0 * .6f,
                        getHeight() / z1 * .6f)
                        * getScale());
        if (Math.abs(newScale - getScale()) / newScale > .01) {
            // The region's centre is mapped through the image matrix into view coordinates and
            // used as the zoom pivot.
            float[] coords = new float[]{
                    r.regionRect.centerX(),
                    r.regionRect.centerY()
            };
            getImageMatrix().mapPoints(coords);
            zoomAnimated(newScale, coords[0], coords[1], 200f);
        }

        // After the animation is done zooming the image the drawing position of
        // regions has shifted. So for now we request to have it run again in 200ms
        // when the animation should be done.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                keepInBounds(r);
            }
        }, 200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A failure while drawing the regions is logged rather than aborting the frame.
        final int N = regions.size();
        try {
            for (int i = 0; i < N; ++i)
                regions.get(i).draw(canvas);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invalidates so the new region is drawn on the next frame.
     */
    public void addRegion(CropRegion region) {
        regions.add(region);
        invalidate();
    }

    public void removeRegion(CropRegion region) {
        regions.remove(region);
        invalidate();
    }
}
