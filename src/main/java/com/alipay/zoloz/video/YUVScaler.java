/*
 * Writes a scaled copy into a caller-supplied buffer of dstWidth*dstHeight*3/2 bytes in two
 * passes, luma then chroma, finding each source position by integer division.
 */
package com.alipay.zoloz.video;

/**
 * Nearest-neighbour scaling of a semi-planar YUV 4:2:0 frame (a Y plane followed by interleaved
 * chroma pairs), as camera preview frames come.
 */
public class YUVScaler {

    public static void scaleYUV(byte[] src, int srcWidth, int srcHeight, int dstWidth,
                                int dstHeight, byte[] dst) {
        for (int y = 0; y < dstHeight; y++) {
            // Integer division floors the source index: scaling 480 rows to 640, row 100 reads row
            // 100*480/640 = 75.
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                int sx = x * srcWidth / dstWidth;
                dst[y * dstWidth + x] = src[sy * srcWidth + sx];
            }
        }
        int srcUV = srcWidth * srcHeight;
        int dstUV = dstWidth * dstHeight;
        // Chroma has half the rows, each srcWidth bytes of pairs wide. Both bytes of a pair are
        // copied as they are, so their order is kept whichever it is.
        for (int y = 0; y < dstHeight / 2; y++) {
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth / 2; x++) {
                int sx = x * srcWidth / dstWidth;
                dst[dstUV + y * dstWidth + 2 * x] = src[srcUV + sy * srcWidth + 2 * sx];
                dst[dstUV + y * dstWidth + 2 * x + 1] = src[srcUV + sy * srcWidth + 2 * sx + 1];
            }
        }
    }
}
