/*
 * Mirrors bitmaps using a scale matrix.
 */
package com.alipay.zoloz.toyger.blob;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapHelper {

    /**
     * Mirrors the bitmap: left to right for direction 0, top to bottom otherwise.
     */
    public static Bitmap reverseBitmap(Bitmap bitmap, int direction) {
        Matrix matrix = new Matrix();
        if (direction == 0) {
            matrix.postScale(-1, 1);
        } else {
            matrix.postScale(1, -1);
        }
        // Scaling by -1 on one axis flips the image around the origin. createBitmap re-bases the
        // result, so the new bitmap keeps the same width and height, and the source is not
        // changed.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
