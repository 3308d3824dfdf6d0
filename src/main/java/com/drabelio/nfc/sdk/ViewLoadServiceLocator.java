/*
 * Finds the ViewLoadService and uses it to fetch the text prompts shown while an NFC chip is
 * scanned. The service comes from the current BioServiceManager, or, when there is none, is looked
 * up locally with the ConfigCenter application context. Each text getter repeats this lookup on
 * every call and falls back to a fixed English string when no service is found, so a prompt is
 * always returned.
 */
package com.drabelio.nfc.sdk;

import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.zoloz.config.ConfigCenter;
import com.ap.drabelio.hot.reload.ViewLoadService;
import com.drabelio.builder.R;

public final class ViewLoadServiceLocator {

    public static ViewLoadService getViewLoadService() {
        // With no current manager, the lookup falls back to the application context; if that is
        // also missing, null is returned and each caller uses its built-in text.
        if (BioServiceManager.getCurrentInstance() == null) {
            if (ConfigCenter.getInstance().getApplicationContext() != null) {
                return BioServiceManager.getLocalService(
                        ConfigCenter.getInstance().getApplicationContext(), ViewLoadService.class);
            }
            return null;
        }
        return BioServiceManager.getCurrentInstance().getBioService(ViewLoadService.class);
    }

    public static final class NfcTextResources {

        public static String getStartReadTitle() {
            ViewLoadService service = getViewLoadService();
            // The string key and the bundled resource id share the same name, and both are passed
            // to the service.
            return service == null ? "Ready to Scan" : service.getString("znfc_start_read_title", R.string.znfc_start_read_title);
        }

        public static String getStartReadSubTitle() {
            ViewLoadService service = getViewLoadService();
            return service == null ? "Place phone touching the chip area and keep still.." : service.getString("znfc_start_read_sub_title", R.string.znfc_start_read_sub_title);
        }

        public static String getReadingTitle() {
            ViewLoadService service = getViewLoadService();
            return service == null ? "Scanning..." : service.getString("znfc_reading_title", R.string.znfc_reading_title);
        }

        public static String getReadingSubTitle() {
            ViewLoadService service = getViewLoadService();
            return service == null ? "Please keep still while reading..." : service.getString("znfc_reading_sub_title", R.string.znfc_reading_sub_title);
        }

    }

}
