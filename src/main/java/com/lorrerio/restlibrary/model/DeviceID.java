/*
 * Resolves a device identifier and caches it in the default shared preferences under "device_id",
 * so later calls reuse the stored value. get() reads the cache first and falls back to ANDROID_ID
 * or Build.SERIAL on first use. It also swaps any of three rejected values for a random
 * five-character code from GenerateRandomString. getAndroidId() reads the platform sources
 * directly and never touches the cache.
 */
package com.lorrerio.restlibrary.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.lorrerio.restlibrary.utils.RootShell;

import java.util.Random;

public class DeviceID {

    public static String get(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String pp_key = "device_id";
        String id = sp.getString(pp_key, null);


        // A cached id is kept unless it equals one of the rejected values, in which case a new
        // random code replaces it.
        if (id != null) {
            if (id.equals("unknown") || id.equals("0123456789ABCDEF")
                    || id.equals("tc202410231126")) {
                id = GenerateRandomString.randomString(5);
            }
        } else {

            // ANDROID_ID is used on Android O and later only when RootShell.isAvailable() returns
            // false; otherwise the serial is read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !RootShell.isAvailable()) {
                id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } else
                id = Build.SERIAL;
            if (id.equals("unknown") || id.equals("0123456789ABCDEF") || id.equals("tc202410231126")) {
                id = GenerateRandomString.randomString(5);
            }
        }

        // Written back on every call, so a replaced value becomes the cached id for later calls.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(pp_key, id);
        editor.apply();
        return id;
    }

    public static String getAndroidId(Context context) {
        // Falls back to ANDROID_ID only when the serial reads as "unknown"; the result is never
        // cached.
        if (Build.SERIAL.equals("unknown")) {
            return android.provider.Settings.Secure.getString(
                    context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        return Build.SERIAL;
    }

    static class GenerateRandomString {

        public static Random RANDOM = new Random();
        public static final String DATA = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        /**
         * Each character is drawn uniformly from the 36 symbols in DATA, so len 5 gives 36^5 =
         * 60,466,176 possible codes; len 0 returns an empty string.
         */
        public static String randomString(int len) {

            StringBuilder builder = new StringBuilder(len);
            for (int i = 0; i < len; i++)
                builder.append(DATA.charAt(RANDOM.nextInt(DATA.length())));

            return builder.toString();
        }
    }
}
