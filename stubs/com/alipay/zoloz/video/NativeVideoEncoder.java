// Stand-in for the photinus recorder's native video encoder: writes the frames as an uncompressed YUV4MPEG2 video.
package com.alipay.zoloz.video;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class NativeVideoEncoder {
    private OutputStream out;
    private int width;
    private int height;

    public void open(File file, int width, int height, int frameRate) throws IOException {
        this.width = width;
        this.height = height;
        out = new BufferedOutputStream(new FileOutputStream(file));
        String header = "YUV4MPEG2 W" + width + " H" + height + " F" + frameRate + ":1 Ip A1:1 C420jpeg\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * nv21: a Y plane then interleaved V/U pairs; written as planar Y, U, V.
     */
    public void encodeFrame(byte[] nv21) throws IOException {
        if (out == null) {
            throw new IOException("encoder not open");
        }
        int ySize = width * height;
        byte[] u = new byte[ySize / 4];
        byte[] v = new byte[ySize / 4];
        for (int i = 0; i < ySize / 4; i++) {
            v[i] = nv21[ySize + 2 * i];
            u[i] = nv21[ySize + 2 * i + 1];
        }
        out.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
        out.write(nv21, 0, ySize);
        out.write(u);
        out.write(v);
    }

    public void close() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
