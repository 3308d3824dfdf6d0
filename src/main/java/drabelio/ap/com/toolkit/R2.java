/*
 * Exposes string resources as static methods, so callers can get screen texts without holding a
 * Context. Every method goes through text, which takes the application context from the
 * ConfigCenter singleton. That context therefore has to be set before any text is asked for, or
 * getString is called on null.
 */
package drabelio.ap.com.toolkit;

import android.content.Context;

import com.alipay.zoloz.config.ConfigCenter;
import com.drabelio.builder.R;

/**
 * Resource texts of the SDK screens, read from the application context that ConfigCenter holds.
 */
public final class R2 {

    private R2() {
    }

    private static String text(int id) {
        // The context is fetched again on every call, never kept in a field.
        Context context = ConfigCenter.getInstance().getApplicationContext();
        return context.getString(id);
    }

    /**
     * Named string so that call sites read R2.string.name(), matching the generated R.string ids
     * that each method passes to text.
     */
    public static final class string {

        public static String network_error_title() {
            return text(R.string.network_error_title);
        }

        public static String network_error_msg() {
            return text(R.string.network_error_msg);
        }

        public static String network_error_retry() {
            return text(R.string.network_error_retry);
        }

        public static String network_error_exit() {
            return text(R.string.network_error_exit);
        }

        public static String system_error_title() {
            return text(R.string.system_error_title);
        }

        public static String system_error_msg() {
            return text(R.string.system_error_msg);
        }

        public static String system_error_got_it() {
            return text(R.string.system_error_got_it);
        }

        public static String accessibility_welcome_announcement() {
            return text(R.string.accessibility_welcome_announcement);
        }
    }
}
