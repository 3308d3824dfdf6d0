// Stand-in for the front camera: NV21 preview frames made from the image files the run gives (setImages), in turn, about 15 a second; capture parameters change the frames' exposure.
package com.alipay.zoloz.hardware.camera.impl;

import android.content.Context;

import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.hardware.camera.ExifData;
import com.alipay.zoloz.hardware.camera.ICameraCallback;
import com.alipay.zoloz.hardware.camera.ICameraInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class CameraImpl implements ICameraInterface {
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;
    private static final int FRAME_INTERVAL_MS = 66;

    private static volatile List<File> images = new ArrayList<>();

    private ICameraCallback callback;
    private volatile Thread thread;
    private volatile float exposure = 1f;

    /** The scene in front of the camera from now on: these images, shown in turn. */
    public static void setImages(List<File> files) {
        images = new ArrayList<>(files);
    }

    public static CameraImpl getInstance(Context context) {
        return new CameraImpl();
    }

    @Override
    public void setCallback(ICameraCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void startCamera() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                while (thread == Thread.currentThread()) {
                    List<File> scene = images;
                    if (!scene.isEmpty() && callback != null) {
                        try {
                            byte[] nv21 = toNv21(ImageIO.read(scene.get(index++ % scene.size())), exposure);
                            callback.onPreviewFrame(new CameraData(ByteBuffer.wrap(nv21), PREVIEW_WIDTH, PREVIEW_HEIGHT));
                        } catch (IOException | RuntimeException e) {
                            callback.onError(1);
                            return;
                        }
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "camera");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stopCamera() {
        Thread running = thread;
        thread = null;
        if (running != null) {
            running.interrupt();
        }
    }

    @Override
    public int getCameraViewRotation() {
        return 90;
    }

    @Override
    public void setCameraParams(List<CameraType> cameraTypes) {
        float value = 1f;
        for (CameraType type : cameraTypes) {
            if (type == CameraType.EXPOSURE_LOW || type == CameraType.ISO_LOW) {
                value *= 0.7f;
            } else if (type == CameraType.EXPOSURE_HIGH || type == CameraType.ISO_HIGH) {
                value *= 1.3f;
            }
        }
        exposure = value;
    }

    @Override
    public void resetParams() {
        exposure = 1f;
    }

    /** A still capture's EXIF: that of the current image when it is a JPEG, else none. */
    @Override
    public void getExif(boolean fromStillCapture) {
        ExifData exif = null;
        List<File> scene = images;
        if (!scene.isEmpty() && scene.get(0).getName().toLowerCase().matches(".*\\.jpe?g")) {
            try {
                exif = new ExifData(Files.readAllBytes(scene.get(0).toPath()));
            } catch (IOException e) {
                exif = null;
            }
        }
        if (callback != null) {
            callback.onExifData(exif);
        }
    }

    private static byte[] toNv21(BufferedImage image, float exposure) throws IOException {
        if (image == null) {
            throw new IOException("not an image");
        }
        byte[] nv21 = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
        int uv = PREVIEW_WIDTH * PREVIEW_HEIGHT;
        for (int y = 0; y < PREVIEW_HEIGHT; y++) {
            for (int x = 0; x < PREVIEW_WIDTH; x++) {
                int rgb = image.getRGB(x * image.getWidth() / PREVIEW_WIDTH, y * image.getHeight() / PREVIEW_HEIGHT);
                int r = Math.min(255, (int) (((rgb >> 16) & 0xff) * exposure));
                int g = Math.min(255, (int) (((rgb >> 8) & 0xff) * exposure));
                int b = Math.min(255, (int) ((rgb & 0xff) * exposure));
                nv21[y * PREVIEW_WIDTH + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    nv21[uv + (y / 2) * PREVIEW_WIDTH + x] = (byte) clamp(128 + 0.5 * r - 0.4187 * g - 0.0813 * b);
                    nv21[uv + (y / 2) * PREVIEW_WIDTH + x + 1] = (byte) clamp(128 - 0.1687 * r - 0.3313 * g + 0.5 * b);
                }
            }
        }
        return nv21;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
