/*
 * Runs as a foreground service with a low-importance notification, so that capture of the device's
 * playback may proceed. The verify view binds to it, and onBind hands back a binder whose
 * getService returns this same instance. That only works while the binder is used in the same
 * process.
 */
package com.alipay.zoloz.videoverify.videobox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

/**
 * The foreground service screen capture needs while the device's playback is recorded. Bound by
 * the verify view, which gets the service through its binder.
 */
public class PlaybackRecordService extends Service {
    private static final String CHANNEL_ID = "zface_playback_record";
    private static final int NOTIFICATION_ID = 8888;

    private final PlaybackRecordBinder binder = new PlaybackRecordBinder();

    public class PlaybackRecordBinder extends Binder {
        public PlaybackRecordService getService() {
            return PlaybackRecordService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Created on every start; the channel id doubles as its visible name.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .build();
        // From Android Q on, the service type must be given to start a foreground service that
        // uses media projection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // If the system kills the service, it is not recreated until started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
