/*
 * Builds firmware server URLs from the build flavour and the device model numbers, and runs the
 * network work as AsyncTasks on a shared executor. fetchVersionInfo downloads a small text file
 * and parses three lines on a worker thread. It then hands the result to a VersionListener on the
 * main thread. reportAlive sends device details as one comma-separated query value in a GET
 * request.
 */
package com.evrotro.app.modules.firmware.update;

import android.os.AsyncTask;

import com.evrotro.app.core.ExecutorHolder;
import com.evrotro.app.modules.firmware.net.HttpClient;
import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 应用辅助模块，帮习惯不同类型的apk下载不同类型的固件
 */
public class AppMode {
    protected static final String TAG = "SW->" + AppMode.class.getSimpleName();

    public static String modelNumber = null;
    public static String infoPart1 = null;
    public static String infoPart2 = null;
    public static String infoPart3 = null;
    public static String infoPart4 = null;
    public static String deviceAddressBytes = null;
    public static String devicePid = null;

    public interface VersionListener {
        void onVersionInfo(boolean success, String version, String hwversion, String model);
    }

    /**
     * With the fixed package string the prefix is "com.ex", so this returns 0 and the URLs use
     * "sw".
     */
    public static int isHxBuild() {
        int bHx = 0;
        String pkg = "com.example.board";
        // 包名以com.hx开头时为hx版本
        String prefix = pkg.substring(0, 6);
        if (prefix.equals("com.hx")) {
            bHx = 1;
        }
        return bHx;
    }

    /**
     * The type is the last dot-separated segment of the package: beta gives 1, test 2, service 3,
     * upgrade 4, and anything else 0. For "com.example.board" the segment is "board", which gives
     * 0.
     */
    public static int getBuildType() {
        String pkg = "com.example.board";
        String type = pkg.substring(pkg.lastIndexOf(".") + 1, pkg.length());
        int typeVal;
        if (type.equals("beta")) {
            typeVal = 1;
        } else if (type.equals("test")) {
            typeVal = 2;
        } else if (type.equals("service")) {
            typeVal = 3;
        } else if (type.equals("upgrade")) {
            typeVal = 4;
        } else {
            typeVal = 0;
        }
        return typeVal;
    }

    /**
     * 下载固件版本文件的方法
     */
    public static File downloadVersionFile(int model, int submodel, int config) {
        File file = null;
        String httpUrl;
        // The URL is the base path, then "hx" or "sw", then "t" for build type 2 or "r" otherwise,
        // then model_submodel_config.txt. For example, model 3, submodel 1 and config 2 on this
        // build give swr3_1_2.txt.
        if (AppMode.isHxBuild() == 1) {
            httpUrl = "https://firmware.example/board/firmware/" + "hx";
        } else {
            httpUrl = "https://firmware.example/board/firmware/" + "sw";
        }
        int buildType = AppMode.getBuildType();
        if (buildType == 2) {
            httpUrl += "t";
        } else {
            httpUrl += "r";
        }
        httpUrl += model + "_" + submodel + "_" + config + ".txt";
        Logger.logError(TAG, "doSoftwareVersion:" + httpUrl);
        // This network call blocks, so it must run off the main thread. The file is saved to the
        // fixed internalSwrsTxt path, and a null return means the download failed.
        file = HttpClient.getInstance().downloadFile(httpUrl, AppPaths.internalSwrsTxt);
        return file;
    }

    /**
     * 异步获取版本文件的方法
     */
    public static void fetchVersionInfo(final int model, final int submodel, final int config, final VersionListener listener) {
        // doInBackground runs on the shared executor and onPostExecute on the main thread, so the
        // listener may update UI.
        new AsyncTask<Void, Integer, VersionResult>() {
            @Override
            protected VersionResult doInBackground(Void... params) {
                VersionResult ver = new VersionResult();
                ver.success = false;
                File file = downloadVersionFile(model, submodel, config);
                if (file != null) {
                    BufferedReader br = null;
                    try {
                        FileReader fr = new FileReader(file);
                        br = new BufferedReader(fr);
                        // The file must hold the version, hardware version and model on its first
                        // three lines. If a line is missing, readLine returns null and trim
                        // throws, so success stays false and the fields for the missing lines stay
                        // null.
                        ver.versionName = br.readLine().trim();
                        ver.hardwareVersion = br.readLine().trim();
                        ver.modelName = br.readLine().trim();
                        ver.success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
                return ver;
            }

            @Override
            protected void onPostExecute(VersionResult ver) {
                // Called on failure too, with success false.
                listener.onVersionInfo(ver.success, ver.versionName, ver.hardwareVersion, ver.modelName);
            }
        }.executeOnExecutor(ExecutorHolder.getInstance().getExecutor());
    }

    /**
     * 异步向服务器发送设备信息的方法
     */
    public static void reportAlive(final String ip, final float protoVer, final int hardwareVer,
                                   final int hardwareVer1, final int hardwareVer2, final String brand, final int LanId,
                                   final int battery, final float AppVer, final String App) {
        new AsyncTask<Void, Integer, AliveResult>() {

            @Override
            protected AliveResult doInBackground(Void... params) {
                AliveResult rlt = new AliveResult();
                rlt.success = false;
                // All fields go into one "user" value separated by commas; fetchString gets no
                // RequestParam, so it adds no second '?'.
                String url = "https://firmware.example/upgrade/alive?user=ip=" + ip;
                url += ",firmware=" + protoVer;

                // The hardware version is joined from three parts with dots; for example, 2, 0 and
                // 5 give 2.0.5.
                url += ",hardware=" + hardwareVer + "." + hardwareVer1 + "." + hardwareVer2;

                url += ",brand=" + brand;
                url += ",lanid=" + LanId;
                url += ",battery=" + battery;
                url += ",AppVer=" + AppVer;
                url += ",App=" + App;

                HttpClient httpClient = HttpClient.getInstance();
                String result = httpClient.fetchString(url);
                if (result != null) {

                }
                return rlt;
            }

            @Override
            protected void onPostExecute(AliveResult ver) {
            }
        }.executeOnExecutor(ExecutorHolder.getInstance().getExecutor());
    }
}
