package com.evrotro.app.ui;

import android.content.Context;
import android.content.Intent;

import com.evrotro.app.ui.main.activity.BLEScanActivity;
import com.evrotro.app.ui.main.activity.HomeActivity;
import com.evrotro.app.ui.settings.activity.AboutActivity;
import com.evrotro.app.ui.settings.activity.DeviceInfoActivity;
import com.evrotro.app.ui.settings.activity.FactoryActivity;
import com.evrotro.app.ui.settings.activity.SettingsActivity;
import com.evrotro.app.ui.settings.activity.TerminalActivity;
import com.evrotro.app.ui.settings.activity.TuningActivity;
import com.evrotro.app.ui.settings.activity.UpgradeFirmwareActivity;

/**
 * Static helpers that build and fire Intents; each uses the given context directly, so callers
 * outside an activity need a context that may start activities.
 */
public class Navigator {

    /**
     * Start About Activity
     *
     * @param context
     */
    public static void startAboutDefault(Context context) {
        startAbout(context, 0);
    }

    /**
     * Start About Activity
     *
     * @param context
     */
    public static void startAbout(Context context, int fragmentType) {
        Intent intent = new Intent(context, AboutActivity.class);
        // Read back by AboutActivity under "typeKey"; startAboutDefault passes 0.
        intent.putExtra("typeKey", fragmentType);
        context.startActivity(intent);
    }

    /**
     * Start Settings Activity
     *
     * @param context
     */
    public static void startSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Start Device Info Activity
     *
     * @param context
     */
    public static void startDeviceInfo(Context context) {
        Intent intent = new Intent(context, DeviceInfoActivity.class);
        context.startActivity(intent);
    }

    /**
     * Start Terminal Activity
     *
     * @param context
     */
    public static void startTerminal(Context context) {
        Intent intent = new Intent(context, TerminalActivity.class);
        context.startActivity(intent);
    }

    /**
     * Start Terminal Activity With Device Info
     *
     * @param context
     */
    public static void startTerminalWithDevice(Context context, String name,
            String address) {
        Intent intent = new Intent(context, TerminalActivity.class);
        // The "EXTRA_DEVICE_NAME" and "EXTRA_DEVICE_ADDRESS" keys must match what the target
        // activities read; the same pair is used for Terminal, Factory and Home.
        intent.putExtra("EXTRA_DEVICE_NAME", name);
        intent.putExtra("EXTRA_DEVICE_ADDRESS", address);
        context.startActivity(intent);
    }

    /**
     * Start Factory Activity
     *
     * @param context
     */
    public static void startFactory(Context context) {
        Intent intent = new Intent(context, FactoryActivity.class);
        context.startActivity(intent);
    }

    /**
     * Start Factory Activity With Device Info
     *
     * @param context
     * @param name
     * @param address
     */
    public static void startFactoryWithDevice(Context context, String name,
            String address) {
        Intent intent = new Intent(context, FactoryActivity.class);
        intent.putExtra("EXTRA_DEVICE_NAME", name);
        intent.putExtra("EXTRA_DEVICE_ADDRESS", address);
        context.startActivity(intent);
    }

    /**
     * Start BLE Scan Activity
     *
     * @param context
     */
    public static void startBleScan(Context context) {
        // CLEAR_TASK only takes effect together with NEW_TASK, so both flags are needed to empty
        // the back stack and leave the scan screen as the sole activity.
        Intent intent = new Intent(context, BLEScanActivity.class);
        /*
         * This is finish all activities when start BLEScanActivity
		 */
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Start Home Activity
     *
     * @param context
     */
    public static void startHome(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        context.startActivity(intent);
    }

    /**
     * Start Home Activity With Device Info
     *
     * @param context
     * @param name
     * @param address
     */
    public static void startHomeWithDevice(Context context, String name,
            String address) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("EXTRA_DEVICE_NAME", name);
        intent.putExtra("EXTRA_DEVICE_ADDRESS", address);
        context.startActivity(intent);
    }

    /**
     * Start Upgrade Firmware Activity
     *
     * @param context
     */
    public static void startUpgradeFirmware(Context context) {
        // Opens the upgrade screen only when upgradeResult is zero or negative; a positive value
        // makes the call do nothing.
        if (UpgradeFirmwareActivity.upgradeResult <= 0) {
            Intent intent = new Intent(context, UpgradeFirmwareActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Start Tuning Activity
     *
     * @param context
     */
    public static void startTuning(Context context) {
        Intent intent = new Intent(context, TuningActivity.class);
        context.startActivity(intent);
    }
}
