// Stand-in for the push SDK's JCollectionAuth: the user's consent; without it the push service delivers nothing.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    private static final String PREFS = "jpush_standin";

    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("auth", auth).apply();
    }

    public static boolean getAuth(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("auth", true);
    }
}
