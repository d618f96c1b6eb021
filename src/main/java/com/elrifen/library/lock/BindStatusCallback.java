/*
 * Handles one cloud bind-status reply for a scanned lock and copies its status, rebind flag,
 * master ID and pairs onto the scanner's matching devices. Every reply, success or failure,
 * decrements the scanner's shared deviceCount. Whichever reply brings the count to zero starts
 * fetchBaseInfoByDeviceId, so the count must equal the number of callbacks issued.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.core.model.BleDevice;
import com.elrifen.library.core.net.model.BindStatusBean;
import com.elrifen.library.model.CloudError;

public class BindStatusCallback extends CloudCallback {

  public final String deviceID;
  public final String mac;

  public final LockScanner owner;

  public BindStatusCallback(LockScanner scanner, String deviceID, String mac) {
    owner = scanner;
    this.deviceID = deviceID;
    this.mac = mac;
  }

  @Override
  public void onFail(Object obj) {
    CloudError error = (CloudError) obj;
    owner.error("We check bind status of {deviceID: %s, MAC: %s} failed!(%s)", deviceID, mac, error.getMsg());
    // A failed lookup leaves the devices untouched but still counts, so one error cannot stall the
    // next stage.
    if (--owner.deviceCount == 0) {
      LockScanner.fetchBaseInfoByDeviceId(owner);
    }
  }

  @Override
  public void onSucc(Object obj) {
    BindStatusBean bean = (BindStatusBean) obj;
    owner.trace("{deviceID: %s, MAC: %s} is %spairable", bean.getDeviceID(), bean.getMac(), bean.isPairable() ? "" : "not ");
    for (BleDevice ble : owner.devices) {
      boolean match;
      // Devices without a device ID are matched by MAC ignoring case, so "aa:bb" matches "AA:BB".
      // Every matching device is updated, not just the first.
      if (TextUtils.isEmpty(ble.getDeviceID())) {
        match = ble.getMac().equalsIgnoreCase(bean.getMac());
      } else {
        match = TextUtils.equals(ble.getDeviceID(), bean.getDeviceID());
      }
      if (match) {
        ble.setStatus(bean.getStatus());
        ble.setRebindable(bean.isRebindable());
        ble.setMasterID(bean.getMasterID());
        ble.setPairs(bean.getPairs());
      }
    }

    if (--owner.deviceCount == 0) {
      LockScanner.fetchBaseInfoByDeviceId(owner);
    }
  }
}
