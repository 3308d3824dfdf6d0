/*
 * Reads image metadata from a byte array into a map keyed by EXIF tag name. The constructor wraps
 * the bytes in a stream for android.media.ExifInterface, then parseExifTags walks the fixed tag
 * list and stores each value. Binary tags become hex text through bytesToHexString, and the rest
 * are read as strings. Failures are logged instead of thrown, so bad input yields an empty or
 * partly filled map rather than an exception. getExifMap hands out the internal map itself.
 */
package com.alipay.zoloz.hardware.camera;

import android.media.ExifInterface;

import com.alipay.mobile.security.bio.utils.BioLog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ExifData {

    private static final String TAG = "ExifData";

    /**
     * Tag names are queried in list order; the static block fills the list once when the class
     * loads, before any instance can read it.
     */
    private static final ArrayList<String> EXIF_TAGS = new ArrayList<String>();

    static {
        EXIF_TAGS.add("Artist");
        EXIF_TAGS.add("BitsPerSample");
        EXIF_TAGS.add("Compression");
        EXIF_TAGS.add("Copyright");
        EXIF_TAGS.add("DateTime");
        EXIF_TAGS.add("ImageDescription");
        EXIF_TAGS.add("ImageLength");
        EXIF_TAGS.add("ImageWidth");
        EXIF_TAGS.add("JPEGInterchangeFormat");
        EXIF_TAGS.add("JPEGInterchangeFormatLength");
        EXIF_TAGS.add("Make");
        EXIF_TAGS.add("Model");
        EXIF_TAGS.add("Orientation");
        EXIF_TAGS.add("PhotometricInterpretation");
        EXIF_TAGS.add("PlanarConfiguration");
        EXIF_TAGS.add("PrimaryChromaticities");
        EXIF_TAGS.add("ReferenceBlackWhite");
        EXIF_TAGS.add("ResolutionUnit");
        EXIF_TAGS.add("RowsPerStrip");
        EXIF_TAGS.add("SamplesPerPixel");
        EXIF_TAGS.add("Software");
        EXIF_TAGS.add("StripByteCounts");
        EXIF_TAGS.add("StripOffsets");
        EXIF_TAGS.add("TransferFunction");
        EXIF_TAGS.add("WhitePoint");
        EXIF_TAGS.add("XResolution");
        EXIF_TAGS.add("YCbCrCoefficients");
        EXIF_TAGS.add("YCbCrPositioning");
        EXIF_TAGS.add("YCbCrSubSampling");
        EXIF_TAGS.add("YResolution");
        EXIF_TAGS.add("ApertureValue");
        EXIF_TAGS.add("BrightnessValue");
        EXIF_TAGS.add("CFAPattern");
        EXIF_TAGS.add("ColorSpace");
        EXIF_TAGS.add("ComponentsConfiguration");
        EXIF_TAGS.add("CompressedBitsPerPixel");
        EXIF_TAGS.add("Contrast");
        EXIF_TAGS.add("CustomRendered");
        EXIF_TAGS.add("DateTimeDigitized");
        EXIF_TAGS.add("DateTimeOriginal");
        EXIF_TAGS.add("DeviceSettingDescription");
        EXIF_TAGS.add("DigitalZoomRatio");
        EXIF_TAGS.add("ExifVersion");
        EXIF_TAGS.add("ExposureBiasValue");
        EXIF_TAGS.add("ExposureIndex");
        EXIF_TAGS.add("ExposureMode");
        EXIF_TAGS.add("ExposureProgram");
        EXIF_TAGS.add("ExposureTime");
        EXIF_TAGS.add("FNumber");
        EXIF_TAGS.add("FNumber");
        EXIF_TAGS.add("FileSource");
        EXIF_TAGS.add("Flash");
        EXIF_TAGS.add("FlashEnergy");
        EXIF_TAGS.add("FlashpixVersion");
        EXIF_TAGS.add("FocalLength");
        EXIF_TAGS.add("FocalLengthIn35mmFilm");
        EXIF_TAGS.add("FocalPlaneResolutionUnit");
        EXIF_TAGS.add("FocalPlaneXResolution");
        EXIF_TAGS.add("FocalPlaneYResolution");
        EXIF_TAGS.add("GainControl");
        EXIF_TAGS.add("ISOSpeedRatings");
        EXIF_TAGS.add("ISOSpeedRatings");
        EXIF_TAGS.add("ImageUniqueID");
        EXIF_TAGS.add("LightSource");
        EXIF_TAGS.add("MakerNote");
        EXIF_TAGS.add("MaxApertureValue");
        EXIF_TAGS.add("MeteringMode");
        EXIF_TAGS.add("NewSubfileType");
        EXIF_TAGS.add("OECF");
        EXIF_TAGS.add("OffsetTime");
        EXIF_TAGS.add("OffsetTimeOriginal");
        EXIF_TAGS.add("OffsetTimeDigitized");
        EXIF_TAGS.add("PixelXDimension");
        EXIF_TAGS.add("PixelYDimension");
        EXIF_TAGS.add("RelatedSoundFile");
        EXIF_TAGS.add("Saturation");
        EXIF_TAGS.add("SceneCaptureType");
        EXIF_TAGS.add("SceneType");
        EXIF_TAGS.add("SensingMethod");
        EXIF_TAGS.add("Sharpness");
        EXIF_TAGS.add("ShutterSpeedValue");
        EXIF_TAGS.add("SpatialFrequencyResponse");
        EXIF_TAGS.add("SpectralSensitivity");
        EXIF_TAGS.add("SubfileType");
        EXIF_TAGS.add("SubSecTime");
        EXIF_TAGS.add("SubSecTimeDigitized");
        EXIF_TAGS.add("SubSecTimeDigitized");
        EXIF_TAGS.add("SubSecTimeOriginal");
        EXIF_TAGS.add("SubSecTimeOriginal");
        EXIF_TAGS.add("SubjectArea");
        EXIF_TAGS.add("SubjectDistance");
        EXIF_TAGS.add("SubjectDistanceRange");
        EXIF_TAGS.add("SubjectLocation");
        EXIF_TAGS.add("UserComment");
        EXIF_TAGS.add("WhiteBalance");
        EXIF_TAGS.add("GPSAltitude");
        EXIF_TAGS.add("GPSAltitudeRef");
        EXIF_TAGS.add("GPSAreaInformation");
        EXIF_TAGS.add("GPSDOP");
        EXIF_TAGS.add("GPSDateStamp");
        EXIF_TAGS.add("GPSDestBearing");
        EXIF_TAGS.add("GPSDestBearingRef");
        EXIF_TAGS.add("GPSDestDistance");
        EXIF_TAGS.add("GPSDestDistanceRef");
        EXIF_TAGS.add("GPSDestLatitude");
        EXIF_TAGS.add("GPSDestLatitudeRef");
        EXIF_TAGS.add("GPSDestLongitude");
        EXIF_TAGS.add("GPSDestLongitudeRef");
        EXIF_TAGS.add("GPSDifferential");
        EXIF_TAGS.add("GPSImgDirection");
        EXIF_TAGS.add("GPSImgDirectionRef");
        EXIF_TAGS.add("GPSLatitude");
        EXIF_TAGS.add("GPSLatitudeRef");
        EXIF_TAGS.add("GPSLongitude");
        EXIF_TAGS.add("GPSLongitudeRef");
        EXIF_TAGS.add("GPSMapDatum");
        EXIF_TAGS.add("GPSMeasureMode");
        EXIF_TAGS.add("GPSProcessingMethod");
        EXIF_TAGS.add("GPSSatellites");
        EXIF_TAGS.add("GPSSpeed");
        EXIF_TAGS.add("GPSSpeedRef");
        EXIF_TAGS.add("GPSStatus");
        EXIF_TAGS.add("GPSTimeStamp");
        EXIF_TAGS.add("GPSTrack");
        EXIF_TAGS.add("GPSTrackRef");
        EXIF_TAGS.add("GPSVersionID");
        EXIF_TAGS.add("InteroperabilityIndex");
        EXIF_TAGS.add("ThumbnailImageLength");
        EXIF_TAGS.add("ThumbnailImageWidth");
        EXIF_TAGS.add("ThumbnailOrientation");
        EXIF_TAGS.add("DNGVersion");
        EXIF_TAGS.add("DefaultCropSize");
        EXIF_TAGS.add("ThumbnailImage");
        EXIF_TAGS.add("PreviewImageStart");
        EXIF_TAGS.add("PreviewImageLength");
        EXIF_TAGS.add("AspectFrame");
        EXIF_TAGS.add("SensorBottomBorder");
        EXIF_TAGS.add("SensorLeftBorder");
        EXIF_TAGS.add("SensorRightBorder");
        EXIF_TAGS.add("SensorTopBorder");
        EXIF_TAGS.add("ISO");
        EXIF_TAGS.add("JpgFromRaw");
        EXIF_TAGS.add("Xmp");
    }

    // 需要以hex string形式输出的二进制标签
    private static final Set<String> BINARY_TAGS = new HashSet<String>(Arrays.asList(
        "ComponentsConfiguration",
        "FileSource",
        "SceneType",
        "CFAPattern",
        "GPSVersionID",
        "InteroperabilityIndex",
        "MakerNote",
        "UserComment"
    ));

    /**
     * Filled only during construction; values are hex Strings, attribute Strings or null, where
     * null means the tag was looked up but had no value.
     */
    private HashMap<String, Object> mExifMap = new HashMap<String, Object>();

    public ExifData(byte[] bytes) {

        // too short to hold any EXIF data
        if (bytes == null || bytes.length < 4) {
            // The object is still usable here: getExifMap returns an empty map.
            return;
        }

        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(bytes);

            // ExifInterface reads the stream when constructed; an exception from it lands in the
            // catch below with nothing stored.
            ExifInterface exifInterface = new ExifInterface(byteArrayInputStream);
            parseExifTags(exifInterface);
            // Returning here still runs the finally block, which closes the stream on success and
            // failure alike.
            return;

        } catch (Exception e) {
            // Only the message is logged, so the map stays as the parse left it.
            BioLog.e(TAG, "parseExifWithExifInterface failed: " + e.getMessage());

        } finally {
            try {
                // Closing a ByteArrayInputStream releases nothing, and any error from it is
                // ignored.
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Skips work for a null interface; the constructor does not pass one, because a failed
     * ExifInterface construction throws before this call.
     */
    private void parseExifTags(ExifInterface exifInterface) {
        if (exifInterface == null) {
            return;
        }

        // Each tag is read in its own try, so one bad tag is skipped and the loop goes on with the
        // rest.
        for (String tag : EXIF_TAGS) {
            try {
                // Binary tags are fetched as raw bytes and stored as hex text; an absent or empty
                // value is stored as null so the key still appears.
                if (BINARY_TAGS.contains(tag)) {
                    byte[] bytes = exifInterface.getAttributeBytes(tag);
                    if (bytes != null && bytes.length > 0) {
                        mExifMap.put(tag, bytesToHexString(bytes));
                    } else {
                        mExifMap.put(tag, null);
                    }
                } else {
                    // getAttribute returns null for a tag the image lacks, so each non-binary tag
                    // read without error gets a key, possibly mapped to null.
                    String value = exifInterface.getAttribute(tag);
                    mExifMap.put(tag, value);
                }
            } catch (Exception e) {
                // A tag that throws gets no entry at all, unlike a missing tag, which maps to
                // null.
                BioLog.d(TAG, "Failed to read tag " + tag + ": " + e.getMessage());
            }
        }
    }

    /**
     * Formats each byte as two uppercase hex digits separated by single spaces: {0x01, 0xAB} gives
     * "01 AB", and an empty array gives "".
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The mask widens the signed byte to 0..255; without it, -85 promoted to int would
            // print as FFFFFFAB instead of AB.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
            // No separator follows the last byte, so the string has no trailing space.
            if (i < bytes.length - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the live map, not a copy: changes made by callers show up in this object, and
     * iteration order follows HashMap, not EXIF_TAGS.
     */
    public HashMap<String, Object> getExifMap() {
        return mExifMap;
    }

}
