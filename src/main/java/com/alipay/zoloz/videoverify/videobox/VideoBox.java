/*
 * Records camera preview frames and mixed microphone and playback audio into an MPEG-4 file in the
 * app's cache directory. `init` builds a video encoder (HEVC if found, else AVC), an AAC encoder
 * and a `MediaMuxer`, and `start` starts both encoders and sets `isRecording`. Each camera frame
 * is scaled, queued and drained on the caller's thread. PCM goes through `AudioMerger` and returns
 * via `feedMergedBuffer`, which encodes it on the handler thread. The muxer starts only after both
 * encoders have reported their output format, and writes wait for it. `stop` pushes end-of-stream
 * through both encoders, and `getOutputVideoBytes` then reads the finished file.
 */
package com.alipay.zoloz.videoverify.videobox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.config.util.FileUtil;
import com.alipay.zoloz.video.VideoUtil;
import com.alipay.zoloz.zface.services.ZFaceRecordService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The VideoBox is all-in-one solution for merging Microphone and Playback audio and then, encode into AAC format.
 * This model uses MediaCodec to encode Camera frame to h264/h265,
 * and encode mixed audio stream into AAC.
 */
public class VideoBox {
    private static final String TAG = "VideoBox";

    // Microphone Audio setting: PCM@16kHz 16bit, Mono
    public static final int audioSampleRateInHz = 16000;
    private static final int audioChannelCount = 1;
    public static final int audioChannelConfig =
            audioChannelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    public static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * AAC target bit rate in bits per second, passed as `KEY_BIT_RATE` to the audio encoder.
     */
    public static final int audioBitRate = 16000;
    /**
     * Used as `KEY_MAX_INPUT_SIZE`; merged PCM chunks are queued whole, so each must fit the
     * encoder's input buffer.
     */
    public static final int audioMaxInputSize = 8192;


    private File outputFile;
    private Uri outputFileUri;
    private MediaMuxer muxer;
    private boolean muxerStarted = false;
    private boolean isRecording;
    /**
     * Stays -1 until the video encoder reports `INFO_OUTPUT_FORMAT_CHANGED`; `onAddTrack` and the
     * drain gate in `feedCameraFrame` both test it against 0.
     */
    private int videoTrackIdx = -1;
    private int micTrackIdx = -1;
    /**
     * Given this instance so it can hand mixed PCM back through `feedMergedBuffer`.
     */
    AudioMerger audioMerger;

    private IVideoBoxCallback callback;
    private Context context;
    private Handler handler;

    public void setCallback(IVideoBoxCallback callback) {
        this.callback = callback;
    }

    public interface IVideoBoxCallback {
        public void onError(Exception err);
    }

    public VideoBox() {
        audioMerger = new AudioMerger(this);
    }

    public void setCameraPreviewSize(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    public void setCameraRotation(int videoRotation) {
        this.videoRotation = videoRotation;
    }

    /**
     * Needs the callback set first, since failures are reported through it. The handler is kept
     * for `feedMergedBuffer`. An exception in one step skips the later steps, so a failed video
     * codec leaves the audio codec and muxer unbuilt.
     */
    public void init(Context context, Handler handler) {
        BioLog.e(TAG, "init: ");
        this.context = context;
        this.handler = handler;
        try {
            initVideoCodec();
            initMicCodec();
            initMuxer();
        } catch (Exception e) {
            BioLog.e(TAG, e);
            callback.onError(e);
        }
    }

    // Video Codec
    private MediaCodec videoCodec;
    private static final int VIDEO_WIDTH = 448;
    private static final int VIDEO_HEIGHT = 640;

    // rotation within 0-359
    // camera 0/270 = portrait, 180/360 = portrait reverse
    // screen 0/360 = landscape, 90 = portrait, 180 = landscape reverse, 270 = portrait reverse
    // this is your Camera sensor rotation value
    private int previewWidth;
    private int previewHeight;
    private int videoWidth = VIDEO_WIDTH;
    private int videoHeight = VIDEO_HEIGHT;
    private int videoRotation = 270;

    private int videoFrameRate = 30;
    private int videoBitRate = 256000; // bits/sec
    private int videoColorFormat;
    /**
     * `KEY_I_FRAME_INTERVAL` is in seconds, so a key frame is requested about every 2 s (every 60
     * frames at 30 fps).
     */
    private int videoIFrameInterval = 2;
    /**
     * Counts calls to `feedCameraFrame` since `start`. It drives the video timestamps and, while
     * 0, makes `_feedMergedBuffer` drop audio.
     */
    private long videoFrameIndex;
    private byte[] tmpData;

    private void initVideoCodec() throws IOException {
        // prefer an H.265 encoder, fall back to H.264
        MediaCodecInfo videoCodecInfo = VideoUtil.selectCodec("video/hevc", false);
        String videoMime = "video/hevc";
        if (videoCodecInfo == null) {
            videoMime = "video/avc";
            videoCodecInfo = VideoUtil.selectCodec("video/avc", false);
        }

        // color format
        if (VideoUtil.selectColorFormat(videoCodecInfo, videoMime, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            videoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        } else if (VideoUtil.selectColorFormat(videoCodecInfo, videoMime, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
            videoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }

        MediaFormat format = MediaFormat.createVideoFormat(videoMime, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, videoIFrameInterval);
        format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 8);

        videoCodec = MediaCodec.createByCodecName(videoCodecInfo.getName());
        VideoUtil.configCodec(videoCodec, format);

        // A YUV420 frame holds 12 bits per pixel, so 448 x 640 x 3 / 2 = 430080 bytes.
        tmpData = new byte[videoHeight * videoWidth * 3 / 2];
    }

    // MicCodec: encoding the RAW Mic audio into AAC format
    private MediaCodec micCodec;

    private void initMicCodec() throws IOException {
        micCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", audioSampleRateInHz, audioChannelConfig);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioMaxInputSize);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioChannelCount);
        micCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    // Muxer
    private void initMuxer() throws IOException {
        // Removes the file of an earlier recording before a new muxer is made. After `reset` this
        // field is already null, so that file is left in place.
        if (outputFile != null) {
            try {
                outputFile.delete();
            } catch (Throwable t) {
                BioLog.e(t);
            }
        }
        File cacheDir = new File(context.getCacheDir(), "drabelio_video_verify");
        FileUtil.mkdirs(cacheDir.getAbsolutePath());
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            // The file name carries the current time to the second, so two inits in the same
            // second produce the same name.
            outputFile = new File(cacheDir, "CameraX-recording-" +
                    new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.SIMPLIFIED_CHINESE)
                            .format(System.currentTimeMillis()));
            outputFile.deleteOnExit();
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The muxer may only be started after all tracks are added, so it starts later in
            // `onAddTrack`.
            muxerStarted = false;
        } else {
            callback.onError(new Exception("drabelio cache dir create failed"));
        }
    }

    /**
     * Requires configured codecs from `init` or `reset`. `isRecording` is set only after both
     * codecs are started, so the feed methods never queue into a codec that is not yet running.
     */
    public void start() {
        BioLog.e(TAG, "start: ");
        videoFrameIndex = 0;
        micPresTime = 0;
        videoCodec.start();
        micCodec.start();
        synchronized (this) {
            isRecording = true;
        }
    }

    public void stop() {
        BioLog.e(TAG, "stop: ");
        // Must run while `isRecording` is still true, because both feed paths return at once
        // otherwise and no end-of-stream would reach the encoders.
        endOfStream();

        videoCodec.stop();
        micCodec.stop();
        // `muxer.stop` is called only if both tracks were added. Its failure is reported through
        // the callback instead of thrown, and the rest of `stop` still runs.
        if (muxerStarted) {
            try {
                muxer.stop();
            } catch (Exception e) {
                callback.onError(e);
            }
            muxerStarted = false;
        }
        synchronized (this) {
            isRecording = false;
        }
    }

    /**
     * Releases the muxer and both codecs, clears all counters and track indexes, then calls `init`
     * again with the saved context and handler. A later `start` is needed before frames are
     * accepted.
     */
    public void reset() {
        synchronized (this){
            isRecording = false;
        }

        outputFile = null;
        outputFileUri = null;
        if (muxer != null){

            muxer.release();
            muxer = null;
        }
        videoFrameIndex = 0;
        micPresTime = 0;
        muxerStarted = false;
        videoTrackIdx = -1;
        micTrackIdx = -1;

        if (videoCodec != null){

            videoCodec.release();
        }
        if (micCodec != null)
        {
            micCodec.release();
        }
        init(context, handler);
    }

    /**
     * Deletes the output file as well, so `getOutputVideoBytes` must be called before this.
     */
    public void release() {
        BioLog.e(TAG, "release: ");
        if (videoCodec != null) {

            videoCodec.release();
            videoCodec = null;
        }

        if (micCodec != null) {

            micCodec.release();
            micCodec = null;
        }

        if (muxer != null) {

            muxer.release();
            muxer = null;
        }
        FileUtil.delete(outputFile);
        tmpData = null;
    }

    public void feedCameraFrame(byte[] data) {
        feedCameraFrame(data, false);
    }

    /**
     * The frame index is advanced even when no input buffer is free and the frame is dropped.
     * Timestamps therefore keep a spacing of 1/30 s per call, not per encoded frame.
     */
    private void feedCameraFrame(final byte[] input, final boolean endOfStream) {
        synchronized (this) {
            if (!isRecording) {
                return;
            }
        }

        // presentationTimeUs should be monotonic increasing
        final long presentationTimeUs = 100000L * 10L * videoFrameIndex / videoFrameRate + 132;
        videoFrameIndex++;

        byte[] out = null;
        if (!endOfStream) {
            // A fresh array is made for each frame and filled by `VideoUtil.scale`. It targets the
            // 448 x 640 size, the rotation and the color format chosen in `initVideoCodec`, with
            // `tmpData` also passed in.
            out = new byte[videoHeight * videoWidth * 3 / 2];
            VideoUtil.scale(input, previewWidth, previewHeight,
                    videoWidth, videoHeight, videoRotation, videoColorFormat, tmpData, out);
            inputBuffer(videoCodec, out, presentationTimeUs, endOfStream);
        } else {
            inputBuffer(videoCodec, null, presentationTimeUs, endOfStream);
        }

        // Once the video track is added, output is not drained until the audio track is added too.
        // This keeps `writeSampleData` below from running on an unstarted muxer, while unread
        // output stays inside the encoder.
        if (videoTrackIdx >= 0 && !muxerStarted) {
            return;
        }

        // The drain is passed false even at end-of-stream, so it never waits for the end-of-stream
        // buffer. It stops at the first `INFO_TRY_AGAIN_LATER`.
        outputBuffer(videoCodec, false, new IEncoderCallback() {
            @Override
            public boolean onHandleBuffer(MediaCodec.BufferInfo bufferInfo, int outputBufferIdx) {
                switch (outputBufferIdx) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        BioLog.d(TAG, "video decoder output format changed: ");

                        // The output format carries the codec configuration, which is why the
                        // `BUFFER_FLAG_CODEC_CONFIG` buffers below are zeroed rather than written.
                        videoTrackIdx = muxer.addTrack(videoCodec.getOutputFormat());
                        onAddTrack();
                        // Returning true ends this drain right after adding the track, so
                        // remaining output waits for the next frame.
                        return true;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        if (outputBufferIdx < 0) {
                            break;
                        }
                        // ignore CODEC_FLAG_CODEC_CONFIG, since we setup configuration at first place
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            BioLog.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                            bufferInfo.size = 0;
                        }

                        // ignore 0 size buffer
                        if (bufferInfo.size != 0) {
                            ByteBuffer outputBuffer = videoCodec.getOutputBuffers()[outputBufferIdx];
                            if (outputBuffer != null) {
                                muxer.writeSampleData(videoTrackIdx, outputBuffer, bufferInfo);
                            }
                        }

                        // Each dequeued buffer is released, whether or not it was written, so the
                        // encoder can reuse it.
                        videoCodec.releaseOutputBuffer(outputBufferIdx, false);

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            if (!endOfStream) {
                                BioLog.d(TAG, "video buffer reach end of stream unexpretly");
                            } else {
                                BioLog.d(TAG, "video buffer reach end of stream");
                            }
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    // so far the data passed here is audio recording pcm data
    public void feedMicBuffer(final byte[] input) {
        // Takes raw PCM at 16 kHz, 16 bit, mono, per the constants above.
        audioMerger.feedMicBuffer(input);
    }

    public void feedPlaybackBuffer(final byte[] input) {
        audioMerger.feedPlaybackBuffer(input);
    }

    // after merged in AudioMerger, the output comes back here and is fed into the mic encoder on the handler thread
    public void feedMergedBuffer(final byte[] input) {
        // The runnable keeps a reference to the same array, not a copy, so its contents are read
        // only when the task runs on the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                _feedMergedBuffer(input, false);
            }
        });
    }

    private void _feedMergedBuffer(final byte[] input, final boolean endOfStream) {
        synchronized (this) {
            if (!isRecording) {
                return;
            }
        }

        // Audio is dropped until a camera frame has been fed, so the audio timeline starts at
        // about the first video frame. At `stop`, `feedCameraFrame` runs first and raises the
        // index, so this check lets the end-of-stream through.
        if (videoFrameIndex == 0) {
            return;
        }

        // presentationTimeUs us should be monotonic increasing
        micPresTime += 1000000L * input.length / (audioSampleRateInHz * audioChannelCount * 2);
        boolean queued = inputBuffer(micCodec, input, micPresTime, endOfStream);

        if (micTrackIdx >= 0 && !muxerStarted) {
            return;
        }

        // Only this drain receives the real endOfStream, so at stop it polls until the encoder
        // reports end of stream, once the end-of-stream buffer was queued.
        outputBuffer(micCodec, endOfStream && queued, new IEncoderCallback() {
            @Override
            public boolean onHandleBuffer(MediaCodec.BufferInfo bufferInfo, int outputBufferIdx) {
                switch (outputBufferIdx) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        BioLog.d(TAG, "mic decoder output format changed: ");

                        micTrackIdx = muxer.addTrack(micCodec.getOutputFormat());
                        onAddTrack();
                        return true;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        if (outputBufferIdx < 0) {
                            break;
                        }
                        // ignore CODEC_FLAG_CODEC_CONFIG, since we setup configuration at first place
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            BioLog.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                            bufferInfo.size = 0;
                        }

                        // ignore 0 size buffer
                        if (bufferInfo.size != 0) {
                            ByteBuffer outputBuffer = micCodec.getOutputBuffers()[outputBufferIdx];
                            // Unlike the video path, writing is also guarded by `muxerStarted`
                            // directly.
                            if (outputBuffer != null && muxerStarted) {
                                muxer.writeSampleData(micTrackIdx, outputBuffer, bufferInfo);
                            }
                        }

                        micCodec.releaseOutputBuffer(outputBufferIdx, false);

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            if (!endOfStream) {
                                BioLog.d(TAG, "audio buffer reach end of stream unexpretly");
                            } else {
                                BioLog.d(TAG, "audio buffer reach end of stream");
                            }
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    private long micPresTime;

    private void endOfStream() {
        feedCameraFrame(new byte[0], true);
        _feedMergedBuffer(new byte[0], true);
    }

    /**
     * `data` may be null only when `endOfStream` is true. Otherwise it must fit the codec's input
     * buffer, or `ByteBuffer.put` throws `BufferOverflowException`.
     */
    private boolean inputBuffer(MediaCodec codec, byte[] data, long presTimeUs, boolean endOfStream) {
        // A timeout of 0 never blocks the caller. When no input buffer is free, this frame or
        // chunk is simply not encoded, and false is returned.
        int inputBufferIdx = codec.dequeueInputBuffer(0L);
        if (inputBufferIdx < 0) return false;

        if (!endOfStream) {
            ByteBuffer inputBuffer = codec.getInputBuffers()[inputBufferIdx];
            {

                inputBuffer.clear();
                inputBuffer.put(data, 0, data.length);
                codec.queueInputBuffer(inputBufferIdx, 0, data.length, presTimeUs, 0);
            }
        } else {
            // The end-of-stream marker is an empty buffer with timestamp 0; only the flag matters
            // to the encoder.
            codec.queueInputBuffer(inputBufferIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        return true;
    }

    /**
     * Dequeues output with a zero timeout in a loop. Without `endOfStream`, `INFO_TRY_AGAIN_LATER`
     * ends the loop. With it, the loop keeps polling until the callback returns true on the
     * end-of-stream buffer. Other negative codes go to the callback, whose default branch returns
     * false, so polling continues.
     */
    private void outputBuffer(MediaCodec codec, boolean endOfStream, IEncoderCallback encoderCallback) {
        int outputBufferIdx;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        do {
            outputBufferIdx = codec.dequeueOutputBuffer(bufferInfo, 0);

            if (outputBufferIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break; // out of while
                }
            } else if (encoderCallback.onHandleBuffer(bufferInfo, outputBufferIdx)) {
                break;
            }

        } while (true);
    }

    /**
     * Called after each `addTrack`. The muxer starts only on the second call, when both indexes
     * are 0 or more, and `muxerStarted` then opens the write paths in both drains.
     */
    private void onAddTrack() {
        if (videoTrackIdx >= 0 && micTrackIdx >= 0) {
            muxer.start();
            muxerStarted = true;
            BioLog.e(TAG, "muxer.start() ");
        }
    }

    /**
     * Reads the file when one exists, else the URI. Either way it logs a record under
     * `willingVerification` with the byte count, or `null` when nothing could be read.
     */
    public byte[] getOutputVideoBytes() {
        byte[] videoBytes = null;
        if (outputFile!=null){
            videoBytes = getOutputVideoBytes(outputFile);
        } else if (outputFileUri!=null) {
            videoBytes = getOutputVideoBytes(outputFileUri);
        }
        Map<String,String> data = new HashMap<>();
        if (videoBytes!=null) {
            data.put("VideoBytes size: ", videoBytes.length + "");
        }else{
            data.put("VideoBytes","null");
        }
        record("willingVerification",data);
        return videoBytes;
    }
    /**
     * Copies the stream in 1 KB chunks. Any exception is logged and gives null.
     */
    public byte[] getOutputVideoBytes(Uri videoUri) {
        try {
            ParcelFileDescriptor inputPFD = context.getContentResolver().openFileDescriptor(videoUri, "r");
            FileInputStream fis = new FileInputStream(inputPFD.getFileDescriptor());
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while (-1 != (n = fis.read(buf)))
                byteOut.write(buf, 0, n);
            fis.close();
            return byteOut.toByteArray();
        } catch (Exception e) {
            BioLog.e(TAG, e);
        }
        return null;
    }

    public byte[] getOutputVideoBytes(File videoFile) {
        try (FileInputStream fis = new FileInputStream(videoFile)) {
            // The buffer is presized to the file length so it normally does not grow, and
            // try-with-resources closes the stream on every path.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) videoFile.length());
            byte[] buf = new byte[1024];
            int n;
            while (-1 != (n = fis.read(buf)))
                baos.write(buf, 0, n);
            return baos.toByteArray();
        } catch (Exception e) {
            BioLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Inserts a row with the given display name and MIME type into the external files collection.
     * It returns the `Uri` that `insert` gives back.
     */
    public static Uri createFile(Context context, String folder, String filename, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }
    /**
     * Reads the `DATA` column of the first row for the `Uri`. The cursor is closed in `finally`,
     * even if reading throws.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Writes nothing when the service manager or the record service is missing. A null map selects
     * the `write` overload without details.
     */
    public static void record(String operationType, Map<String, String> logMap) {
        BioServiceManager serviceManager = BioServiceManager.getCurrentInstance();
        if (serviceManager != null) {
            ZFaceRecordService recordService = serviceManager.getBioService(ZFaceRecordService.class);
            if (recordService != null) {
                if (logMap == null) {
                    recordService.write(operationType);
                } else {
                    recordService.write(operationType, logMap);
                }
            }
        }
    }

    // returns true to stop draining the encoder output
    private interface IEncoderCallback {
        /**
         * Receives both real buffer indexes and negative `INFO_` codes. Returning false makes
         * `outputBuffer` dequeue again.
         */
        boolean onHandleBuffer(MediaCodec.BufferInfo bufferInfo, int outputBufferIdx);
    }
}
