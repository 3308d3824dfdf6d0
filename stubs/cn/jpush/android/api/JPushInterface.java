// Stand-in for the push SDK's JPushInterface: registration id, latest-notification number and clearing notifications.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.security.SecureRandom;
import java.util.List;

import cn.jpush.android.service.PushService;

public class JPushInterface {
    public static final String ACTION_COMMON_SERVICE = "cn.jiguang.user.service.action";

    static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /** Assigns this install's registration id once, keeps it, and starts the app's JCommonService. */
    public static void init(Context context) {
        SharedPreferences prefs = PushService.prefs(context);
        // Unlike the real SDK, which gets the registration id from its push server some time after
        // init, this stub makes one at once, on the device, from random bytes.
        if (prefs.getString("registration_id", null) == null) {
            byte[] bytes = new byte[10];
            new SecureRandom().nextBytes(bytes);
            StringBuilder id = new StringBuilder();
            for (byte b : bytes) {
                id.append(String.format("%02x", b));
            }
            prefs.edit().putString("registration_id", id.substring(1)).apply();
        }
        Intent service = new Intent(ACTION_COMMON_SERVICE).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(service, 0);
        if (!found.isEmpty()) {
            context.startService(service.setClassName(context, found.get(0).serviceInfo.name));
        }
    }

    public static String getRegistrationID(Context context) {
        return PushService.prefs(context).getString("registration_id", null);
    }

    public static void setLatestNotificationNumber(Context context, int maxNum) {
        PushService.prefs(context).edit().putInt("latest_number", maxNum).apply();
    }

    public static void clearNotificationById(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
        PushService.forget(notificationId);
    }
}
