/*
 * Reads whole text files into strings, returning null for a blank path or on any IOException.
 * After the first successful read it caches the content of /proc/self/maps. The cache uses
 * double-checked locking on a volatile field, so callers racing on the first call read the file
 * only once.
 */
package drabelio.ap.com.toolkit.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * Null means either not yet loaded or the last read failed, so a failed read is retried on the
     * next call. A cached snapshot is never refreshed, so mappings added later do not appear.
     */
    private static volatile String mapsContentCache = null;
    private static final Object mapsLock = new Object();
    private static final String MAPS_PATH = "/proc/self/maps";

    public static String readFileContent(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            return null;
        }

        return readFileContentInternal(filePath);
    }

    public static String getMapsContent() {
        if (mapsContentCache != null) {
            return mapsContentCache;
        }

        synchronized (mapsLock) {
            // Rechecks inside the lock because another thread may have filled the cache while this
            // one waited.
            if (mapsContentCache != null) {
                return mapsContentCache;
            }

            mapsContentCache = readFileContentInternal(MAPS_PATH);
            return mapsContentCache;
        }
    }

    private static String readFileContentInternal(String filePath) {
        BufferedReader reader = null;
        try {
            // Starts with an 8 KB builder and reads in 1024-character chunks until read returns
            // -1.
            StringBuilder stringBuilder = new StringBuilder(8 * 1024);
            reader = new BufferedReader(new FileReader(filePath));
            char[] buffer = new char[1024];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, length);
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
