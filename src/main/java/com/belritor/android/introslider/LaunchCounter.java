/*
 * Keeps a launch count in the private "EvroTro" preferences and decides from it whether the intro
 * should appear. shouldShowIntro reads the count through getLaunchCount and, while it is below
 * three, raises it by one through setLaunchCount, so each call that returns true also uses up one
 * showing.
 */
package com.belritor.android.introslider;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrotro.app.util.Logger;

public class LaunchCounter {

    protected static final String logTag = "SW->" + LaunchCounter.class.getSimpleName();

    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    int mode = Context.MODE_PRIVATE;
    Context context;

    private String launchCountKey;

    public LaunchCounter(Context context) {
        this.context = context;
        // Count and flags live in the private "EvroTro" preferences file.
        preferences = this.context.getSharedPreferences("EvroTro", mode);
        editor = preferences.edit();
        // The count is stored only under this fixed key, so reading with any other key starts
        // again from zero.
        this.launchCountKey = "LaunchCount_com.koofy.evrotro_1.27";
    }

    public void setIntroShown(boolean isShown) {
    }

    public int getLaunchCount() {
        // A missing key reads as 0, so a fresh install starts below the limit.
        return preferences.getInt(launchCountKey, 0);
    }

    public void setLaunchCount(int value) {
        editor.putInt(launchCountKey, value);
        // commit writes synchronously, so the raised count is stored before shouldShowIntro
        // returns.
        editor.commit();
    }

    // the intro is shown on the first three launches
    public boolean shouldShowIntro() {
        int value = getLaunchCount();
        Logger.debugLog(logTag, "getLaunchCount:" + value);
        boolean result = false;
        if (value < 3) {
            result = true;
            value++;
            setLaunchCount(value);
        }
        return result;
    }
}
