// Stand-in for the push SDK's JPushMessageService: the app's receiver of notification callbacks, found through the manifest.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.api.NotificationMessage;

/**
 * Only three callbacks are here; the SDK's class also has onMessage and onRegister.
 */
public abstract class JPushMessageService extends Service {

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
