// Stand-in for the analytics SDK's click auto-track hooks: each click is logged as an $AppClick event.
package com.sensorsdata.analytics.android.autotrack.aop;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

public class SensorsDataAutoTrackHelper {

    private static final String TAG = "SA.AutoTrack";

    public static void trackViewOnClick(View view) {
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Only logged here; the SDK records $AppClick as an analytics event.
        Log.i(TAG, "$AppClick view " + view.getClass().getSimpleName() + " " + id);
    }

    public static void trackDialog(DialogInterface dialog, int which) {
        Log.i(TAG, "$AppClick dialog " + dialog.getClass().getSimpleName() + " button " + which);
    }
}
