// Stand-in for the system's screenshot: `:screenshot` tells the activity's screen-capture observer, as the system does on a capture.
package com.android.systemui.screenshot;

import android.app.Activity;
import android.app.IScreenCaptureObserver;
import android.os.RemoteException;

import java.lang.reflect.Field;

public class Screenshot {

    public static String run(Activity activity) throws ReflectiveOperationException, RemoteException {
        Object handler = field(Activity.class, "mScreenCaptureCallbackHandler").get(activity);
        if (handler == null) {
            return "screenshot: taken, no observer registered";
        }
        ((IScreenCaptureObserver) field(handler.getClass(), "mObserver").get(handler)).onScreenCaptured();
        return "screenshot: taken, observer told";
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
