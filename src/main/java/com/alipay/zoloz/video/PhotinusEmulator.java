/*
 * Drives one recording through setFileName, initialize, begin, addFrame and complete, in that
 * order, or through reset to drop it. begin moves the state from IDLE to RECORDING, and the end
 * sets COMPLETED or DISCARDED; only RECORDING lets frames be encoded. Listeners hear of each step.
 * Closing the file runs on a single worker thread, bounded by the config's timeout.
 */
package com.alipay.zoloz.video;

import android.content.Context;
import android.net.Uri;

import com.alipay.mobile.security.bio.utils.BioLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Records the frames taken under the photinus colours into one video: each frame is scaled to
 * the configured size and encoded as it comes; complete() closes the file and reports it.
 */
public class PhotinusEmulator {
    private static final String TAG = "PhotinusEmulator";

    public enum State {
        IDLE, RECORDING, AWAITING_COMPLETION, COMPLETED, DISCARDED
    }

    /**
     * Must be set before initialize, which builds the output path from it.
     */
    private String fileName = "video";
    private int previewWidth;
    private int previewHeight;
    private VideoConfig videoConfig;
    private File outputFile;
    private NativeVideoEncoder encoder;
    private byte[] videoBytes;
    private int frameCount;
    /**
     * addFrame and reset read it; complete and setCurrentState overwrite it without checking the
     * old value.
     */
    private volatile State currentState = State.IDLE;
    private final List<PhotinusCallbackListener> listeners = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void initialize(Context context, int previewWidth, int previewHeight, VideoConfig config) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.videoConfig = config;
        // The current time in milliseconds in the name keeps recordings started at different
        // moments in separate files.
        this.outputFile = new File(context.getCacheDir(), fileName + "-" + System.currentTimeMillis() + ".y4m");
        this.encoder = new NativeVideoEncoder();
    }

    public void addCallbackListener(PhotinusCallbackListener listener) {
        listeners.add(listener);
    }

    public void setCurrentState(State state) {
        this.currentState = state;
    }

    public void begin() {
        try {
            // The encoder uses the config's size, not the preview's; addFrame scales every frame
            // to it.
            encoder.open(outputFile, videoConfig.videoWidth, videoConfig.videoHeight, videoConfig.frameRate);
        } catch (IOException e) {
            BioLog.e(TAG, e);
            for (PhotinusCallbackListener l : listeners) {
                l.onEncodeError("open", e.getMessage());
            }
            // The state is left as it was, so from IDLE no frame will be encoded.
            return;
        }
        currentState = State.RECORDING;
        HashMap<String, String> map = new HashMap<>();
        map.put("width", String.valueOf(videoConfig.videoWidth));
        map.put("height", String.valueOf(videoConfig.videoHeight));
        map.put("rotation", String.valueOf(videoConfig.rotation));
        for (PhotinusCallbackListener l : listeners) {
            l.onRecordStart(map);
        }
    }

    /**
     * Frames that come while not recording are reported as not added.
     */
    public void addFrame(final Frame frame) {
        boolean success = false;
        // Frames shorter than a full 4:2:0 preview are rejected; at 640x480 the minimum is
        // 640*480*3/2 = 460800 bytes.
        if (currentState == State.RECORDING && frame.data != null
            && frame.data.length >= previewWidth * previewHeight * 3 / 2) {
            // A fresh buffer per frame sized for the output: 345600 bytes at the default 360x640.
            byte[] scaled = new byte[videoConfig.videoWidth * videoConfig.videoHeight * 3 / 2];
            YUVScaler.scaleYUV(frame.data, previewWidth, previewHeight, videoConfig.videoWidth,
                videoConfig.videoHeight, scaled);
            try {
                encoder.encodeFrame(scaled);
                // Counts only frames the encoder accepted; the total is reported as "frames" when
                // recording ends.
                frameCount++;
                success = true;
            } catch (IOException e) {
                for (PhotinusCallbackListener l : listeners) {
                    l.onEncodeError("encode", e.getMessage());
                }
            }
        }
        // Every call is reported, including frames rejected before encoding.
        for (PhotinusCallbackListener l : listeners) {
            l.onAddFrameMsg(frame, success);
        }
    }

    /**
     * Closes the video on a worker thread; "ready" when the file is read back in time, "timeout"
     * when closing takes longer than the configured limit.
     */
    public void complete() {
        // Runs on the worker so the caller can stop waiting after completeTimeout, though the
        // caller still blocks for up to that long.
        Future<?> closing = worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    encoder.close();
                    videoBytes = readFile(outputFile);
                } catch (IOException e) {
                    for (PhotinusCallbackListener l : listeners) {
                        l.onEncodeError("close", e.getMessage());
                    }
                }
            }
        });
        String type;
        try {
            closing.get(videoConfig.completeTimeout, TimeUnit.MILLISECONDS);
            // A close that failed with IOException leaves videoBytes null, so after its "close"
            // error it is also reported as "timeout".
            type = videoBytes != null ? "ready" : "timeout";
        } catch (TimeoutException e) {
            closing.cancel(true);
            type = "timeout";
        } catch (Exception e) {
            BioLog.e(TAG, e);
            type = "timeout";
        }
        // shutdown lets a running close finish but accepts no new task, so complete() can be
        // called only once per instance.
        worker.shutdown();
        currentState = State.COMPLETED;
        HashMap<String, String> map = new HashMap<>();
        map.put("frames", String.valueOf(frameCount));
        // bytes is 0 when the file was not read back.
        map.put("bytes", String.valueOf(videoBytes == null ? 0 : videoBytes.length));
        for (PhotinusCallbackListener l : listeners) {
            l.onRecordEnd(map);
            // Each listener gets onRecordEnd before onFilesReady, and the URI points at the file
            // even when type is "timeout".
            l.onFilesReady(Uri.fromFile(outputFile), type);
        }
    }

    public byte[] getVideoBytes() {
        return videoBytes;
    }

    /**
     * A recording still open is dropped and reported as "discard".
     */
    public void reset() {
        // Only an open recording is closed and reported; after complete() the state is COMPLETED
        // and no "discard" is sent.
        if (currentState == State.RECORDING) {
            try {
                encoder.close();
            } catch (IOException e) {
                BioLog.e(TAG, e);
            }
            currentState = State.DISCARDED;
            for (PhotinusCallbackListener l : listeners) {
                l.onFilesReady(Uri.fromFile(outputFile), "discard");
            }
        }
        if (outputFile != null) {
            // The file is deleted in every state, so anything needing it must read it before
            // reset; getVideoBytes keeps its copy in memory.
            outputFile.delete();
        }
        // Listeners are dropped, so later calls report to no one.
        listeners.clear();
        worker.shutdown();
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                // Stops early at end of stream, leaving the rest of the array zero if the file
                // shrank after its length was read.
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } finally {
            in.close();
        }
        return bytes;
    }
}
