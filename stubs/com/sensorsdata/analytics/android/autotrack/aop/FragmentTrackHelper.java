// Stand-in for the analytics SDK's fragment auto-track helper (plain stand-in, called members only).
package com.sensorsdata.analytics.android.autotrack.aop;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Logs a page view ($AppViewScreen) for a fragment each time it becomes resumed, visible to the
 * user and not hidden, inside a parent that is shown too.
 */
public class FragmentTrackHelper {

    private static final String TAG = "SA.FragmentTrack";

    public static void onFragmentViewCreated(Object fragment, View rootView, Bundle savedInstanceState) {
    }

    public static void trackFragmentResume(Object fragment) {
        trackIfShown(fragment);
    }

    public static void trackFragmentPause(Object fragment) {
    }

    public static void trackFragmentSetUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        if (isVisibleToUser) {
            trackIfShown(fragment);
        }
    }

    public static void trackOnHiddenChanged(Object fragment, boolean hidden) {
        if (!hidden) {
            trackIfShown(fragment);
        }
    }

    private static void trackIfShown(Object object) {
        if (!(object instanceof Fragment)) {
            return;
        }
        Fragment fragment = (Fragment) object;
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            if (!f.isResumed() || f.isHidden() || !f.getUserVisibleHint()) {
                return;
            }
        }
        // This stub only writes the page view to Logcat; the SDK records $AppViewScreen as an
        // analytics event that it queues for reporting.
        Log.i(TAG, "$AppViewScreen " + fragment.getClass().getName());
    }
}
