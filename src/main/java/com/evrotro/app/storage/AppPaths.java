/*
 * Builds fixed absolute paths as static constants, all computed once when the class is first
 * loaded: external-storage paths under two parallel top-level folders, each with Terminal, Logs
 * and Diag subfolders, plus one update file, and internal paths under the app's private files
 * directory.
 */
package com.evrotro.app.storage;

import android.os.Environment;

import com.evrotro.app.core.AppContextHolder;

import java.io.File;

public class AppPaths {
    /**
     * Every external path below is built from this root, and static fields initialize top to
     * bottom in declaration order, so it is resolved before any of them.
     */
    public static final String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String evrotroTerminal = externalStorage  + File.separator + "EvroTro" + File.separator + "Terminal";
    public static final String hxwheelTerminal = externalStorage  + File.separator + "HXWheel" + File.separator + "Terminal";
    public static final String evrotroLogs = externalStorage  + File.separator + "EvroTro" + File.separator + "Logs";
    public static final String hxwheelLogs = externalStorage  + File.separator + "HXWheel" + File.separator + "Logs";
    public static final String evrotroDiag = externalStorage  + File.separator + "EvroTro" + File.separator + "Diag";
    public static final String hxwheelDiag = externalStorage  + File.separator + "HXWheel" + File.separator + "Diag";
    public static final String evrotroUpdateFile= externalStorage + File.separator + "EvroTro" + File.separator + "evrotro_su.dfu";
    /**
     * These read the context from AppContextHolder at class-load time, so the holder must already
     * hold a context before any field of this class is first touched, even an external-storage
     * one.
     */
    public static final String internalSwrfDfu = AppContextHolder.getInstance().getContext().getFilesDir() + File.separator + "swrf.dfu";
    public static final String internalSwrfPkg = AppContextHolder.getInstance().getContext().getFilesDir() + File.separator + "swrf.pkg";
    public static final String internalSwrsTxt = AppContextHolder.getInstance().getContext().getFilesDir() + File.separator  + "swrs.txt";
    public static final String internalSwraBfu = AppContextHolder.getInstance().getContext().getFilesDir() + File.separator + "swra.bfu";
    public static final String internalSwraBcs = AppContextHolder.getInstance().getContext().getFilesDir() + File.separator + "swra.bcs";
    public static final String internalSwrmBfu = AppContextHolder.getInstance().getContext().getFilesDir() + File.separator + "swrm.bfu";
    public static final String internalSwrmBcs = AppContextHolder.getInstance().getContext().getFilesDir() + File.separator + "swrm.bcs";
}
