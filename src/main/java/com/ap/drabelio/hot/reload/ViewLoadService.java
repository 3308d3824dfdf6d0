/*
 * Looks up a text by resource name in the app's own package and falls back to the given default
 * resource when no string of that name exists.
 */
package com.ap.drabelio.hot.reload;

import android.content.Context;

/**
 * Gives the SDK screens their texts. A string resource of the app named by the key takes the place
 * of the bundled one, so an app can change a text without changing the SDK.
 */
public class ViewLoadService {

    private final Context mContext;

    public ViewLoadService(Context context) {
        mContext = context;
    }

    public String getString(String key, int defaultResId) {
        int id = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
        // getIdentifier returns 0 when nothing matches, which selects defaultResId.
        return mContext.getString(id != 0 ? id : defaultResId);
    }
}
