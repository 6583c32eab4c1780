package com.fenronia.browser.screenshot;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedBitmap {

    private Bitmap bitmap;
    private int rotation;

    public RotatedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        rotation = 0;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Based on the rotation, return the matrix that will draw the bitmap
     * centered on the rectangle
     */
    public Matrix getRotationMatrix() {
        // When rotation is 0 the identity matrix is returned, so the bitmap is drawn at the origin
        // without centering.
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            // Move the center of the image to the origin.
            matrix.preTranslate(
                    -(bitmap.getWidth() / 2),
                    -(bitmap.getHeight() / 2)
            );
            // Rotate
            matrix.postRotate(rotation);
            // Move the origin to the center of the rectangle
            matrix.postTranslate(
                    getDisplayWidth() / 2,
                    getDisplayHeight() / 2
            );
        }
        return matrix;
    }

    public boolean isQuarterTurn() {
        // Treats rotation as multiples of 90; odd quarter counts swap width and height. E.g. 90 or
        // 270 gives true, 180 gives false. Values that are not multiples of 90 are truncated, so
        // 45 counts as no turn.
        return (rotation / 90) % 2 != 0;
    }

    public int getDisplayHeight() {
        // Height as shown after rotation. A 400x300 bitmap turned 90 degrees displays 300 wide and
        // 400 high.
        return isQuarterTurn() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public int getDisplayWidth() {
        return isQuarterTurn() ? bitmap.getHeight() : bitmap.getWidth();
    }
}
