/*
 * Handles the cloud reply to a base-info lookup, keyed by device ID, for the devices in
 * LockScanner. A success attaches the matching KdsLockBean to each device that has an ID and is
 * not UNKNOWN, and marks devices without a match UNKNOWN. A failure marks every device that has an
 * ID as UNKNOWN. Both paths then continue with owner.fetchBaseInfoByMac.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.core.model.BindStatus;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.CloudError;

import java.util.List;

public class ScanBaseInfoCallback extends CloudCallback {

    public final LockScanner owner;

    public ScanBaseInfoCallback(LockScanner owner) {
        this.owner = owner;
    }

    @Override
    public void onFail(final Object err) {

        // Log
        final CloudError error = (CloudError) err;
        owner.error("We fetch the baseinfo failed!(%s)", error.getMsg());

        // skip and goto next step
        for (AlfredBleDevice dev : owner.devices) {
            // Devices without an ID keep their current status.
            if (TextUtils.isEmpty(dev.getDeviceID())) {
                continue;
            }

            dev.setStatus(BindStatus.UNKNOWN);
        }

        owner.fetchBaseInfoByMac();
    }

    @Override
    public void onSucc(final Object data) {

        // Fill them into the devices
        final List<KdsLockBean> beans = (List<KdsLockBean>) data;
        for (AlfredBleDevice dev : owner.devices) {
            if (BindStatus.UNKNOWN == dev.getStatus()) {
                continue;
            }

            if (TextUtils.isEmpty(dev.getDeviceID())) {
                continue;
            }

            // The first bean with an equal ID is attached; any later bean with the same ID is
            // ignored.
            for (KdsLockBean bean : beans) {
                if (!TextUtils.equals(dev.getDeviceID(), bean.getDeviceID())) {
                    continue;
                }
                owner.trace("We got baseinfo of {deviceID: %s, MAC: %s}", dev.getDeviceID(), dev.getMac());
                dev.setDevice(bean);
                break;
            }

            // Only a null bean triggers UNKNOWN, so a device that already had a bean keeps it,
            // along with its status, when no match is found.
            if (null == dev.getDevice()) {
                owner.warn("We missing baseinfo of {deviceID: %s, MAC: %s}!!", dev.getDeviceID(), dev.getMac());
                dev.setStatus(BindStatus.UNKNOWN);
            }
        }

        owner.fetchBaseInfoByMac();
    }
}
