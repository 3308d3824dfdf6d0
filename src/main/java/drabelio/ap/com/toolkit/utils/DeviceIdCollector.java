package drabelio.ap.com.toolkit.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.alipay.drabelio.utils.DrmIdCollector;

/**
 * 设备指纹收集器
 * 用于收集设备的各种唯一标识符信息
 */
public class DeviceIdCollector {

    public static final String SHA256 = "SHA-256";

    /** Google服务框架(Google Service Framework，GSF)的 content provider */
    private static final String URI_GSF_CONTENT_PROVIDER = "content://com.google.android.gsf.gservices";
    private static final String GSF_ID_KEY = "android_id";

    private final ContentResolver contentResolver;

    /** GSF ID */
    private String gsfId;
    private String mediaDrmId;
    private String androidId;

    public DeviceIdCollector(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * 获取GSF ID
     * @return GSF ID，如果获取失败返回空字符串
     */
    public String getGsfId() {
        // Only a successful read is cached. Empty results are not, so the provider is queried
        // again next time.
        if (gsfId != null) {
            return gsfId;
        }

        final Uri uri = Uri.parse(URI_GSF_CONTENT_PROVIDER);
        final Cursor cursor = contentResolver.query(uri, null, null, new String[] {GSF_ID_KEY}, null);
        if (cursor == null) {
            return "";
        }

        // The id is read from column 1, so at least two columns are required.
        if (!cursor.moveToFirst() || cursor.getColumnCount() < 2) {
            cursor.close();
            return "";
        }
        try {
            gsfId = cursor.getString(1);
        } catch (Throwable e) {
            // 读取失败时忽略
        } finally {
            cursor.close();
        }
        // If getString throws or gives null, nothing is cached and "" is returned.
        return gsfId != null ? gsfId : "";
    }
    /**
     * 获取设备启动时的 verified boot metadata 摘要
     * @return vbmeta digest值
     */
    public String getVbMetaDigest() {
        // Yields "" when the property is unset, since that is the default passed.
        return SystemPropertyUtils.getProperty("ro.boot.vbmeta.digest", "");
    }


    /**
     * 获取MediaDrm设备唯一标识
     * @return DrmID
     */
    public static String getDrmUid() {
        return DrmIdCollector.getDrmUid();
    }

    /**
     * 检测设备信息是否被篡改
     * 通过比较Build.FINGERPRINT和Build.BRAND来判断
     * @return true表示设备信息被篡改，false表示正常
     */
    public static boolean isDeviceInfoTampered() {
        // Case-sensitive substring test; true whenever the fingerprint lacks the brand text.
        return !Build.FINGERPRINT.contains(Build.BRAND);
    }
}
