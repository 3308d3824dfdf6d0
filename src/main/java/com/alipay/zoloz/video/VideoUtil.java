/*
 * Picks an encoder for a MIME type, tests its color formats, configures it for constant bitrate
 * and prepares YUV 4:2:0 frames for it. scale is the frame entry point: it scales into midBytes,
 * rotates into dst and, for a planar color format, splits the interleaved chroma through midBytes
 * and copies it back. The two caller buffers therefore act as shared scratch space and are
 * overwritten in a fixed order. The rotation helpers reuse their source buffers the same way.
 */
package com.alipay.zoloz.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

public class VideoUtil {

    /**
     * Prefers an encoder whose name contains "google". Otherwise it returns the first encoder
     * whose supported types match mimeType, ignoring case, or null if none matches.
     */
    public static MediaCodecInfo selectCodec(String mimeType, boolean forceHardwareEncoder) {
        MediaCodecInfo codecInfo = selectGoogleCodec(mimeType, forceHardwareEncoder);
        if (codecInfo != null) {
            return codecInfo;
        }
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo candidate = MediaCodecList.getCodecInfoAt(i);

            if (!candidate.isEncoder()) {
                continue;
            }

            String[] types = candidate.getSupportedTypes();
            for (int index = 0; index < types.length; index++) {
                if (types[index].equalsIgnoreCase(mimeType)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Only tests membership: true if colorFormat is among the codec's listed color formats for
     * mimeType.
     */
    public static boolean selectColorFormat(MediaCodecInfo codecInfo, String mimeType,
                                            int colorFormat) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int index = 0; index < capabilities.colorFormats.length; index++) {
            if (capabilities.colorFormats[index] == colorFormat) {
                return true;
            }
        }
        return false;
    }

    public static String colorFormatDesc(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return "COLOR_FormatYUV420Planar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return "COLOR_FormatYUV420SemiPlanar";
            default:
                break;
        }
        return "Unknown color format";
    }

    /**
     * Returning null when hardware is forced makes selectCodec go straight to its generic scan.
     * The name test is a case-sensitive substring match.
     */
    public static MediaCodecInfo selectGoogleCodec(String mimeType, boolean forceHardwareEncoder) {
        if (forceHardwareEncoder) {
            return null;
        }
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo candidate = MediaCodecList.getCodecInfoAt(i);

            if (!candidate.isEncoder()) {
                continue;
            }

            // A null name becomes empty, so it can never contain "google".
            String encoderName = candidate.getName() != null ? candidate.getName() : "";
            String[] types = candidate.getSupportedTypes();
            for (int index = 0; index < types.length; index++) {
                if (types[index].equalsIgnoreCase(mimeType)) {
                    if (encoderName.contains("google")) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    public static boolean configCodec(MediaCodec codec, MediaFormat mediaFormat) {
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return false;
    }

    /**
     * Reverses the luma plane byte by byte, then walks the chroma from its end in steps of two.
     */
    private static void rotateYUVDegree180(byte[] data, int imageWidth, int imageHeight, byte[] dstData) {
        int i = 0;
        int count = 0;
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            dstData[count++] = data[i];
        }

        // Each pair is written in its original order (i-1, then i). For 4x2, i=11 writes data[10],
        // data[11], then i=9 writes data[8], data[9]: the pair order is reversed but each U/V pair
        // keeps its byte order.
        for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth
                * imageHeight; i -= 2) {
            dstData[count++] = data[i - 1];
            dstData[count++] = data[i];
        }
    }

    /**
     * Transposes into dst, turns that 180 degrees back into srcYUVData, then copies it all into
     * dst. srcYUVData is destroyed, and dst must be at least as long as it.
     */
    public static void rotateYUV420Degree270(byte[] srcYUVData, int imageWidth, int imageHeight, byte[] dstYUVData) {
        rotate90AndMirror(srcYUVData, imageWidth, imageHeight, dstYUVData);
        rotateYUVDegree180(dstYUVData, imageWidth, imageHeight, srcYUVData);
        System.arraycopy(srcYUVData, 0, dstYUVData, 0, srcYUVData.length);
    }

    /**
     * Converts interleaved chroma into two planes. For 4x2, position is 2: nv12[8] and nv12[10] go
     * to yuv420[8] and [9], while nv12[9] and nv12[11] go to [10] and [11].
     */
    public static void nv12ToPlane(byte[] nv12, int width, int height, byte[] yuv420) {
        int offset = 0;
        for (int i = 0; i < width * height; i++) {
            yuv420[offset++] = nv12[i];
        }

        int position = width * height / 4;
        int start = width * height;
        for (int i = start; i < width * height * 3 / 2; i += 2) {
            yuv420[offset] = nv12[i];
            yuv420[offset + position] = nv12[i + 1];
            offset++;
        }
    }

    /**
     * The luma loop reads src column by column, so column x becomes row x of a height-wide image.
     * For width 4, height 2 this writes dst[0]=src[0], dst[1]=src[4], dst[2]=src[1].
     */
    public static void rotate90AndMirror(byte[] src, int width, int height, byte[] dst) {
        int x = 0;
        int y = 0;
        int wh = 0;
        int yi = 0;
        int wh2 = width * height;

        for (x = 0; x < width; x++) {
            yi = 0;
            for (y = 0; y < height; y++) {
                dst[wh++] = src[yi + x];
                yi += width;
            }
        }
        // Steps over the interleaved chroma two bytes at a time. Each pair is written swapped, x+1
        // before x, so the two chroma channels trade places.
        for (x = 0; x < width; x += 2) {
            yi = wh2;
            // 4:2:0 has half as many chroma rows as luma rows.
            int s = height >> 1;
            for (y = 0; y < s; y++) {

                // stop before running past the end of the buffer
                if (yi + x > dst.length - 2) {
                    break;
                }
                dst[wh++] = src[yi + x + 1];
                dst[wh++] = src[yi + x];
                yi += width;
            }
        }
    }

    /**
     * newHeight and newWidth are passed swapped, and the rotations use newHeight as width. rotate
     * 90 takes the transpose path, and every other value takes the 270 path. The final copy writes
     * midBytes.length bytes, so dst must be at least that long.
     */
    public static void scale(byte[] yuvData, int imageWidth, int imageHeight, int newWidth, int newHeight, int rotate, int colorFormat, byte[] midBytes, byte[] dst) {
        YUVScaler.scaleYUV(yuvData, imageWidth, imageHeight, newHeight, newWidth, midBytes);
        if (rotate == 90) {
            rotate90AndMirror(midBytes, newHeight, newWidth, dst);
        } else {
            rotateYUV420Degree270(midBytes, newHeight, newWidth, dst);
        }

        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            nv12ToPlane(dst, newHeight, newWidth, midBytes);
            System.arraycopy(midBytes, 0, dst, 0, midBytes.length);
        }
    }
}
