package drabelio.ap.com.toolkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CollectorsTest {

    /** Google Services Framework's id provider: one row, the id in column 1. */
    public static class GservicesProvider extends ContentProvider {
        static int queries;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            queries++;
            MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
            cursor.addRow(new Object[] {selectionArgs[0], "3a5f1c0e9b7d2468"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void deviceIds() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceIdCollector ids = new DeviceIdCollector(app.getContentResolver());
        assertEquals("", ids.getGsfId());
        Robolectric.setupContentProvider(GservicesProvider.class, "com.google.android.gsf.gservices");
        assertEquals("3a5f1c0e9b7d2468", ids.getGsfId());
        assertEquals("3a5f1c0e9b7d2468", ids.getGsfId());
        assertEquals(1, GservicesProvider.queries);

        ShadowSystemProperties.override("ro.boot.vbmeta.digest", "9f1e");
        assertEquals("9f1e", ids.getVbMetaDigest());
        assertFalse(DeviceIdCollector.isDeviceInfoTampered());
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64a:15/AE3A.240806.005/12228598:user/release-keys");
        assertTrue(DeviceIdCollector.isDeviceInfoTampered());
    }

    @Test
    public void extendedInfoFastSlowAndAll() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putString(app.getContentResolver(), "mi_health_id", "mh-42");
        ExtendedDeviceInfoCollector collector = new ExtendedDeviceInfoCollector(app);

        Map<String, String> fast = collector.collectAllFast();
        assertEquals("mh-42", fast.get("vendor_mi_health_id"));
        assertFalse(fast.containsKey("vendor_ad_aaid"));
        assertEquals("1", fast.get("line_number_perm_denied"));
        assertEquals("1", fast.get("mounts_readable"));
        assertTrue(fast.get("net_interfaces").contains("lo"));
        assertTrue(fast.containsKey("soc_serial"));

        // The charge level is no cycle count: cycle_count comes from the battery status' EXTRA_CYCLE_COUNT.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_CYCLE_COUNT, 123));
        String battery = collector.collectAllFast().get("battery");
        assertTrue(battery, battery.startsWith("cycle_count:123次|"));

        Map<String, String> slow = collector.collectAllSlow();
        assertEquals("", slow.get("oaid"));
        assertTrue(slow.containsKey("stat_proc_cpuinfo"));
        assertTrue(collector.collectAll().keySet().containsAll(slow.keySet()));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+8613800000000");
        assertEquals("+8613800000000", collector.collectAll().get("line_number"));
    }

    @Test
    public void cameraInfoNeedsPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.38f, 6.0f});
        shadowOf((CameraManager) app.getSystemService(CameraManager.class)).addCamera("0", back);

        assertTrue(new CameraInfoCollector(app).collectCameraInfo().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Map<String, String> info = new CameraInfoCollector(app).collectCameraInfo();
        assertEquals("1", info.get("cameraCnt"));
        assertEquals("1", info.get("backCamaExist"));
        assertEquals("1", info.get("backCamHasFlash"));
        assertEquals("4.38,6.0", info.get("backCamAvailableFocalLengths"));
        assertEquals("", info.get("backCamHasSensorInfoPhysicalSize"));
        assertFalse(info.containsKey("frontCamUniqueId"));
        assertEquals("0", info.get("camera_size_list"));
    }
}
