/*
 * Reads the app's version name, the system locale and the screen width from Android services.
 */
package com.evrotro.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.Locale;

public class AppVersion {
    protected static final String TAG = "SW->" + AppVersion.class.getSimpleName();

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package manager cannot find this app's own package, so callers get
        // an empty string rather than null.
        return "";
    }

    public static Locale getSystemLocale() {
        // Resources.getSystem() gives the device-wide locale, not any locale set in the app's own
        // configuration.
        return Resources.getSystem().getConfiguration().locale;
    }

    public static int getScreenWidth(Context context) {
         return context.getResources().getDisplayMetrics().widthPixels;
    }
    public static boolean isJapaneseLocale() {
        Locale aLocale = getSystemLocale();
        // Goes through logError, so it always reaches logcat at error level and also the log file
        // when file logging is enabled.
        Logger.logError(TAG, "locale=" + aLocale.getLanguage());
        return aLocale.getLanguage().equals("ja");
    }
}
