/*
 * Holds one device found in a BLE scan, parsed from its advertised data, plus bind details that
 * setters fill in later. Sorting puts pairable devices first.
 */
package com.elrifen.library.core.model;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.core.net.model.PairsBean;

import java.util.ArrayList;
import java.util.List;

public class BleDevice implements Comparable<BleDevice> {

  public BleScanResult scanResult;

  public String mac;
  public String deviceID;
  public String masterID;
  public String name;
  public KdsLockBean device;
  public List<PairsBean> pairs;
  public boolean rebindable;
  public BindStatus status;

  public BleDevice(BluetoothDevice bleDevice, byte[] scanData) {
    this.mac = bleDevice.getAddress();
    // A device that advertises no name is shown as "Alfred", and its scan data is parsed with
    // compatibleBuild instead of build; deviceID stays null if parsing yields no result.
    this.name = TextUtils.isEmpty(bleDevice.getName()) ? "Alfred" : bleDevice.getName();
    this.scanResult = TextUtils.isEmpty(bleDevice.getName()) ? BleScanResult.compatibleBuild(
        scanData) : BleScanResult.build(scanData);
    this.deviceID = this.scanResult == null ? null : this.scanResult.getDeviceID();
    this.status = BindStatus.UNKNOWN;
    this.rebindable = false;
    this.masterID = null;
    this.device = null;
    this.pairs = new ArrayList<>();
  }

  /**
   * Fallback for getPlatform when no scan result was parsed: the two bootloader names map to
   * Cypress, and any other name maps to TI.
   */
  private DevicePlatform nameToPlatform() {
    switch (name) {
      case "BootloaderPLP":
      case "BootloaderKDS":
        return DevicePlatform.Cypress;
      case "Philips OAD App":
      default:
        return DevicePlatform.TI;
    }
  }

  @Override
  public int compareTo(BleDevice o) {
    // Ties fall back to MAC in descending order, since o is compared to this: with MACs "A1" and
    // "B2", "B2" sorts first.
    int baseOrder = o.getMac().compareTo(this.mac);
    if (this.isPairable() && (!o.isPairable())) {
      return -1;
    }
    if ((!this.isPairable()) && o.isPairable()) {
      return 1;
    }
    return baseOrder;
  }

  public KdsLockBean getDevice() {
    return device;
  }

  public String getDeviceID() {
    return deviceID;
  }

  public String getMac() {
    return mac;
  }

  public String getMasterID() {
    return masterID;
  }

  public String getName() {
    return name;
  }

  public List<PairsBean> getPairs() {
    return pairs;
  }

  public DevicePlatform getPlatform() {
    return this.scanResult == null ? nameToPlatform() : scanResult.getDevicePlatform();
  }

  public BleScanResult getScanResult() {
    return scanResult;
  }

  public BindStatus getStatus() {
    return status;
  }

  public boolean isBound() {
    // UNKNOWN, the starting state, also counts as bound.
    return this.status != BindStatus.IDEL;
  }

  /**
   * @return 是否可配对
   */
  public boolean isPairable() {
    // && binds tighter than ||, so a device is pairable when idle, or when bound by others and
    // marked rebindable.
    return this.status == BindStatus.IDEL || this.status == BindStatus.BOUND_BY_OTHERS
        && isRebindable();
  }

  public boolean isRebindable() {
    return this.rebindable;
  }

  public void setDevice(KdsLockBean device) {
    this.device = device;
  }

  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  public void setMasterID(String masterID) {
    this.masterID = masterID;
  }

  public void setPairs(List<PairsBean> pairs) {
    // Copies into the existing list; a null argument just empties it.
    this.pairs.clear();
    if (pairs != null) {
      this.pairs.addAll(pairs);
    }
  }

  public void setRebindable(boolean rebindable) {
    this.rebindable = rebindable;
  }

  public void setStatus(BindStatus status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return TextUtils.isEmpty(deviceID) ? "" : deviceID;
  }
}
