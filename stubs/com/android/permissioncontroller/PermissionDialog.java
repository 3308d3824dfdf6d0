// Stand-in for the system's runtime-permission dialog: `:permission grant|deny|refuse` answers the app's pending request.
package com.android.permissioncontroller;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.camera.CameraApp;

import java.util.Arrays;

public class PermissionDialog {

    /** The host's part: besides the pending request and its answer, the permission state the answer leaves. */
    public interface Host extends CameraApp.Host {
        void grant(String permission);

        /** Whether the app may still explain and ask again (false after "don't ask again"). */
        void setAskAgain(String permission, boolean askAgain);
    }

    /** grant: allowed; deny: denied, may be asked again; refuse: denied with "don't ask again". */
    public static String run(Host host, String args) {
        Intent started = host.pending();
        if (started == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
            return "permission: nothing asked";
        }
        String answer = args.trim();
        if (!answer.equals("grant") && !answer.equals("deny") && !answer.equals("refuse")) {
            return "permission: grant | deny | refuse";
        }
        String[] permissions = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (answer.equals("grant")) {
                host.grant(permissions[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                host.setAskAgain(permissions[i], answer.equals("deny"));
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        host.answer(started, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return "permission: " + answer + " " + Arrays.toString(permissions);
    }
}
