/*
 * Handles the /v1/app-startup reply, the last network step of init. A failure reports
 * INTERNAL_ERROR with the string it was given. A success starts the time zone cloud and file
 * threads if they are not already running, makes sure the netmgr file exists by copying it from
 * assets, and then calls onInitSuccess.
 */
package com.elrifen.library.context;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.socket.AssetUtils;
import com.elrifen.library.timezone.TimeZoneManager;

import java.io.File;
import java.util.Locale;

public class AppStartupCallback implements AlfredCallback {

    public final AlfredInitializer initializer;

    public AppStartupCallback(AlfredInitializer alfredInitializer) {
        this.initializer = alfredInitializer;
    }

    @Override
    public void onFail(Object e) {
        // Expects a String; any other type throws ClassCastException here instead of being
        // reported.
        String code = (String) e;
        AlfredInitializer.onInitFailed(initializer, AlfredError.INTERNAL_ERROR, code);
    }

    @SuppressWarnings({"all", "BooleanMethodIsAlwaysInverted", "UnusedReturnValue"})
    @Override
    public void onSucc(Object bean) {
        Void unUsedVoid = (Void) bean;

        // 启动时区相关线程
        TimeZoneManager timeZoneManager = TimeZoneManager.getInstance();
        // Each thread starts only when none exists or the previous one has finished, so repeated
        // init does not run two at once.
        Thread updateThread = timeZoneManager.cloudThread;
        if (updateThread == null || !updateThread.isAlive()) {
            (timeZoneManager.cloudThread = timeZoneManager.new CloudInitThread()).start();
        }
        TimeZoneManager checkManager = TimeZoneManager.getInstance();
        Thread checkThread = checkManager.fileThread;
        if (checkThread == null || !checkThread.isAlive()) {
            (checkManager.fileThread = checkManager.new FileInitThread()).start();
        }

        File netmgr = ByteCodec.getNetmgrFile();
        if (!netmgr.exists()) {
            // 文件不存在
            boolean checkFileExists = netmgr.getParentFile().exists();
            // mkdir creates only the immediate parent directory; if a directory above it is
            // missing, creation fails and the copy is skipped.
            if (!checkFileExists) {
                // 目录不存在
                checkFileExists = netmgr.getParentFile().mkdir();
                //noinspection all
                String.format(Locale.getDefault(), "#### mkdir for \"%s\" %s ####", netmgr.getPath(), checkFileExists ? "success" : "failed!");
            }
            if (checkFileExists) {
                // 目录存在，拷贝文件
                AssetUtils.copyAssets("netmgr", netmgr.getPath());
                //noinspection all
                String.format(Locale.getDefault(), "#### Copy %s from assets to \"%s\" %s ####", "netmgr", netmgr.getPath(), netmgr.exists() ? "success" : "failed!");
                checkFileExists = netmgr.exists();
                if (checkFileExists) {
                    //noinspection all
                    String.format(Locale.getDefault(), "#### Exists \"%s\" ####", netmgr.getPath());
                }
            }

            // Every path ends in onInitSuccess, so a missing netmgr file or a failed copy does not
            // fail init.
            if (!checkFileExists) {
                initializer.onInitSuccess();
                return;
            }
        } else {
            //noinspection all
            String.format(Locale.getDefault(), "#### Exists \"%s\" ####", netmgr.getPath());
        }
        initializer.onInitSuccess();
    }
}
