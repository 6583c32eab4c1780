/*
 * Keeps the crop rectangle in bitmap pixels and its view-space bounds, derived through the matrix,
 * in step. hitTest decides whether a touch grabs edges, the inside or nothing. dragBy turns a
 * view-pixel drag into a move or resize that stays inside the image and at least 25 bitmap pixels
 * per side, optionally at a fixed aspect ratio. After every change, updateBounds refreshes the
 * view rectangle and the view is invalidated so draw repaints the outline and the dimmed surround.
 */
package com.fenronia.browser.screenshot;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * The crop rectangle over a CropImageView: regionRect in bitmap pixels, bounds in view
 * coordinates through matrix. Its edges are dragged to resize it and its inside to move it.
 */
public class CropRegion {
    /**
     * Only affects the outline colour in draw.
     */
    public enum DragMode { None, Move, Grow }

    /**
     * Edge flags are ORed onto GROW_NONE, so a hit on the left edge returns 3 and one on the
     * top-left corner returns 11; MOVE is returned on its own.
     */
    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = 2;
    public static final int GROW_RIGHT_EDGE = 4;
    public static final int GROW_TOP_EDGE = 8;
    public static final int GROW_BOTTOM_EDGE = 16;
    public static final int MOVE = 32;

    /**
     * In bitmap pixels, because dragBy clamps regionRect and not the view bounds.
     */
    private static final float MIN_SIZE = 25f;

    private final View view;
    /**
     * Maps bitmap coordinates to view coordinates; updateBounds uses it.
     */
    Matrix matrix = new Matrix();
    Rect bounds = new Rect();
    RectF regionRect;
    /** Set once the region is ready; the view zooms to it on its next layout. */
    boolean pendingZoom;

    private RectF imageRect;
    private boolean circle;
    private boolean keepAspect;
    private float aspect;
    private DragMode dragMode = DragMode.None;
    private final Paint outlinePaint = new Paint();
    private final Paint dimPaint = new Paint();

    public CropRegion(View view) {
        this.view = view;
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        dimPaint.setARGB(125, 50, 50, 50);
    }

    public void setup(Matrix m, Rect imageBounds, RectF crop, boolean circle, boolean keepAspect) {
        // The matrix is copied, but regionRect is the caller's own crop object, which dragBy then
        // changes in place.
        matrix = new Matrix(m);
        regionRect = crop;
        imageRect = new RectF(imageBounds);
        this.circle = circle;
        // A circle always keeps its aspect.
        this.keepAspect = keepAspect || circle;
        // The ratio is fixed from the starting crop; for example, 300 by 200 gives 1.5.
        aspect = crop.width() / crop.height();
        updateBounds();
    }

    public void setReady(boolean ready) {
        pendingZoom = ready;
        view.invalidate();
    }

    public void setDragMode(DragMode mode) {
        if (mode != dragMode) {
            dragMode = mode;
            view.invalidate();
        }
    }

    public void updateBounds() {
        RectF r = new RectF(regionRect);
        matrix.mapRect(r);
        // Rounded to the nearest pixel, so the bounds can be up to half a pixel off the mapped
        // rectangle.
        bounds = new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    public Rect getCropRect() {
        // Casting truncates toward zero, so a left edge of 10.9 gives 10.
        return new Rect((int) regionRect.left, (int) regionRect.top,
                (int) regionRect.right, (int) regionRect.bottom);
    }

    /**
     * Returns GROW_NONE outside, MOVE inside, or the edge bits of the edges within reach.
     */
    public int hitTest(float x, float y) {
        Rect r = bounds;
        // 20 dp of reach; at a density of 3 that is 60 pixels on each side of an edge.
        float slop = 20f * view.getResources().getDisplayMetrics().density;
        int hit = GROW_NONE;
        // An edge counts only within the slop band along the other axis, so a touch level with the
        // left edge but far above the box hits nothing.
        boolean vertical = (y >= r.top - slop) && (y < r.bottom + slop);
        boolean horizontal = (x >= r.left - slop) && (x < r.right + slop);
        if (Math.abs(r.left - x) < slop && vertical) hit |= GROW_LEFT_EDGE;
        if (Math.abs(r.right - x) < slop && vertical) hit |= GROW_RIGHT_EDGE;
        if (Math.abs(r.top - y) < slop && horizontal) hit |= GROW_TOP_EDGE;
        if (Math.abs(r.bottom - y) < slop && horizontal) hit |= GROW_BOTTOM_EDGE;
        // MOVE only when no edge is in reach and the point is inside.
        if (hit == GROW_NONE && r.contains((int) x, (int) y)) hit = MOVE;
        return hit;
    }

    /**
     * Moves the region, or the edges named in edge, by a drag of dx, dy view pixels.
     */
    public void dragBy(int edge, float dx, float dy) {
        // Zero-size bounds would divide by zero in the scaling below.
        if (edge == GROW_NONE || bounds.width() == 0 || bounds.height() == 0) {
            return;
        }
        // view pixels to bitmap pixels
        dx *= regionRect.width() / bounds.width();
        dy *= regionRect.height() / bounds.height();
        RectF r = regionRect;
        if (edge == MOVE) {
            r.offset(dx, dy);
            // The first offset pushes the region back in past the left or top of the image and the
            // second past the right or bottom, so it moves without changing size.
            r.offset(Math.max(0, imageRect.left - r.left), Math.max(0, imageRect.top - r.top));
            r.offset(Math.min(0, imageRect.right - r.right), Math.min(0, imageRect.bottom - r.bottom));
        } else {
            // Each moved edge stays inside the image and at least MIN_SIZE from the opposite edge.
            if ((edge & GROW_LEFT_EDGE) != 0) r.left = clamp(r.left + dx, imageRect.left, r.right - MIN_SIZE);
            if ((edge & GROW_RIGHT_EDGE) != 0) r.right = clamp(r.right + dx, r.left + MIN_SIZE, imageRect.right);
            if ((edge & GROW_TOP_EDGE) != 0) r.top = clamp(r.top + dy, imageRect.top, r.bottom - MIN_SIZE);
            if ((edge & GROW_BOTTOM_EDGE) != 0) r.bottom = clamp(r.bottom + dy, r.top + MIN_SIZE, imageRect.bottom);
            if (keepAspect) {
                if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) != 0) {
                    // After a side edge moves, the height follows the width (up to the image
                    // bottom); the width is then taken from the height. For example, with aspect 2
                    // and a width of 100, the height becomes 50 and the width stays 100.
                    r.bottom = Math.min(r.top + r.width() / aspect, imageRect.bottom);
                }
                r.right = r.left + r.height() * aspect;
            }
        }
        updateBounds();
        view.invalidate();
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(v, max));
    }

    /**
     * A ready region dims the image around it; while dragging its outline is highlighted.
     */
    public void draw(Canvas canvas) {
        Path path = new Path();
        RectF r = new RectF(bounds);
        if (circle) {
            path.addOval(r, Path.Direction.CW);
        } else {
            path.addRect(r, Path.Direction.CW);
        }
        // The surround is dimmed only once setReady(true) has been called.
        if (pendingZoom) {
            Rect viewRect = new Rect();
            view.getDrawingRect(viewRect);
            canvas.save();
            // The clip leaves out the region, so the dim covers only the rest of the view.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawRect(viewRect, dimPaint);
            canvas.restore();
        }
        // Orange at rest and white while a drag is in progress.
        outlinePaint.setColor(dragMode == DragMode.None ? 0xFFFF8A00 : 0xFFFFFFFF);
        canvas.drawPath(path, outlinePaint);
    }
}
