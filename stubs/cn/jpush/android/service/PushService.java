// Stand-in for the push SDK's PushService: posts a pushed notification and calls the app's receiver when it arrives, opens or is dismissed.
package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

/**
 * Unlike the SDK's PushService, a service declared in the app's manifest, this is a plain class of
 * static methods that callers invoke directly, and nothing starts it.
 */
public class PushService {
    public static final String ACTION_SERVICE_MESSAGE = "cn.jpush.android.intent.SERVICE_MESSAGE";
    private static final String TAG = "JPush";
    private static final String CHANNEL_ID = "JPush";

    /** Shown notifications by id, oldest first. */
    private static final Map<Integer, NotificationMessage> shown = new LinkedHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
    }

    /** A notification pushed to this device: posts it, keeps the latest number, and tells the receiver. */
    public static NotificationMessage arrive(Context context, String title, String content, String extras) {
        if (JPushInterface.getRegistrationID(context) == null || !JCollectionAuth.getAuth(context)) {
            log("push service not running, notification dropped");
            return null;
        }
        NotificationMessage message = new NotificationMessage();
        message.notificationId = nextId.getAndIncrement();
        message.msgId = String.valueOf(System.currentTimeMillis() * 1000 + message.notificationId % 1000);
        message.notificationTitle = title;
        message.notificationContent = content;
        message.notificationExtras = extras == null ? "{}" : extras;

        NotificationManager manager = manager(context);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        int icon = context.getApplicationInfo().icon;
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .build();
        manager.notify(message.notificationId, notification);
        int latest = prefs(context).getInt("latest_number", 5);
        synchronized (shown) {
            shown.put(message.notificationId, message);
            Iterator<Integer> ids = shown.keySet().iterator();
            while (shown.size() > latest && ids.hasNext()) {
                manager.cancel(ids.next());
                ids.remove();
            }
        }
        JPushMessageService receiver = receiver(context);
        if (receiver != null) {
            receiver.onNotifyMessageArrived(context, message);
        }
        return message;
    }

    /** The user taps a shown notification: it goes away and the receiver is told. */
    public static NotificationMessage open(Context context, int notificationId) {
        NotificationMessage message = take(context, notificationId);
        JPushMessageService receiver = receiver(context);
        if (message != null && receiver != null) {
            receiver.onNotifyMessageOpened(context, message);
        }
        return message;
    }

    /** The user swipes a shown notification away: the receiver is told. */
    public static NotificationMessage dismiss(Context context, int notificationId) {
        NotificationMessage message = take(context, notificationId);
        JPushMessageService receiver = receiver(context);
        if (message != null && receiver != null) {
            receiver.onNotifyMessageDismiss(context, message);
        }
        return message;
    }

    public static void forget(int notificationId) {
        synchronized (shown) {
            shown.remove(notificationId);
        }
    }

    private static NotificationMessage take(Context context, int notificationId) {
        NotificationMessage message;
        synchronized (shown) {
            message = shown.remove(notificationId);
        }
        if (message == null) {
            log("no shown notification " + notificationId);
            return null;
        }
        manager(context).cancel(notificationId);
        return message;
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app's service whose intent-filter has the SDK's message action, as the manifest declares it. */
    private static JPushMessageService receiver(Context context) {
        Intent intent = new Intent(ACTION_SERVICE_MESSAGE).setPackage(context.getPackageName())
                .addCategory(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) {
            log("no receiver declared for " + ACTION_SERVICE_MESSAGE);
            return null;
        }
        try {
            return (JPushMessageService) Class.forName(found.get(0).serviceInfo.name, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String text) {
        if (JPushInterface.isDebugMode()) {
            Log.d(TAG, text);
        } else {
            Log.w(TAG, text);
        }
    }
}
