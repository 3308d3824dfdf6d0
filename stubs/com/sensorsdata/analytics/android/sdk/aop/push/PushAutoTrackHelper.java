// Stand-in for the analytics SDK's push hooks: each PendingIntent made for an activity is logged with the screen it opens.
package com.sensorsdata.analytics.android.sdk.aop.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushAutoTrackHelper {

    private static final String TAG = "SA.PushTrack";

    public static void hookIntentGetActivity(Context context, int requestCode, Intent intent, int flags) {
        Log.i(TAG, "getActivity " + intent.getComponent() + " request " + requestCode);
    }

    public static void hookPendingIntentGetActivity(PendingIntent pendingIntent, Context context, int requestCode,
                                                    Intent intent, int flags) {
        Log.i(TAG, "pending intent " + (pendingIntent != null) + " for " + intent.getComponent());
    }
}
