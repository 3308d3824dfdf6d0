/*
 * Looks up face-screen strings and colours on demand through the context held by ConfigCenter.
 * Every call therefore needs BioServiceManager.createInstance to have run first; before that the
 * context is null and the lookup throws.
 */
package com.alipay.zoloz.toyger;

import android.content.Context;

import com.alipay.zoloz.config.ConfigCenter;
import com.drabelio.builder.R;

/**
 * Texts and colours of the face screens, read from the app's resources.
 */
public final class R2 {

    private static Context context() {
        return ConfigCenter.getInstance().getApplicationContext();
    }

    public static final class string {
        /**
         * Nothing is cached. Each call resolves the resource again with the context's current
         * configuration.
         */
        public static String zface_willing_tip_message() {
            return context().getString(R.string.zface_willing_tip_message);
        }

        public static String zface_willing_prompt() {
            return context().getString(R.string.zface_willing_prompt);
        }

        public static String zface_willing_confirm_txt() {
            return context().getString(R.string.zface_willing_confirm_txt);
        }

        public static String zface_willing_reminder() {
            return context().getString(R.string.zface_willing_reminder);
        }

        public static String zface_willing_answer_not_match() {
            return context().getString(R.string.zface_willing_answer_not_match);
        }

        public static String zface_willing_no_voice() {
            return context().getString(R.string.zface_willing_no_voice);
        }

        public static String zface_challenge_end() {
            return context().getString(R.string.zface_challenge_end);
        }
    }

    public static final class color {
        /**
         * Context.getColor exists only from API 23, so these colour lookups need at least that
         * level.
         */
        public static int zface_willing_confirm_txt_done_color() {
            return context().getColor(R.color.zface_willing_confirm_txt_done_color);
        }

        public static int zface_willing_confirm_txt_init_color() {
            return context().getColor(R.color.zface_willing_confirm_txt_init_color);
        }

        public static int zface_willing_prompt_bg_color() {
            return context().getColor(R.color.zface_willing_prompt_bg_color);
        }

        public static int zface_willing_prompt_init_color() {
            return context().getColor(R.color.zface_willing_prompt_init_color);
        }

        public static int zface_willing_reminder_color() {
            return context().getColor(R.color.zface_willing_reminder_color);
        }
    }
}
