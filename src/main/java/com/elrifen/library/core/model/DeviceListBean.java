/*
 * Combines two lists from one device-list response, connection entries and general entries, linked
 * by device ID. Lookups scan linearly and return the first match. assign and unassign keep three
 * things in step: the master's slave list, the slave's master field and the slave's association
 * type in the connection list. They return true only when a connection entry for the slave was
 * found and updated.
 */
package com.elrifen.library.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceListBean {

    @SerializedName("conDevices")
    public List<DeviceBean> devices = new ArrayList<>();

    @SerializedName("devGenerals")
    public List<DeviceGeneralBean> deviceGenerals = new ArrayList<>();

    public boolean assign(String masterId, String slaveId) {
        DeviceGeneralBean master = null;
        DeviceGeneralBean slave = null;
        // There is no break, so with duplicate IDs the last entry wins; a masterId equal to
        // slaveId resolves both to the same entry.
        for (DeviceGeneralBean general : deviceGenerals) {
            if (general.getDeviceID().equals(masterId)) {
                master = general;
            }
            if (general.getDeviceID().equals(slaveId)) {
                slave = general;
            }
        }
        if (master == null || slave == null) {
            return false;
        }
        // The cloud may send "slaves": null for a master without slaves.
        if (master.getSlaves() == null) {
            master.slaves = new ArrayList<>();
        }
        // Being linked on both sides already counts as success, and nothing is touched.
        if (master.getSlaves().contains(slaveId) && slave.getMaster().equals(masterId)) {
            return true;
        }
        // The slave leaves the slave list of the master it had, and is listed once under this one.
        DeviceGeneralBean former = getDeviceGeneral(slave.getMaster());
        if (former != null && former != master && former.getSlaves() != null) {
            former.getSlaves().remove(slaveId);
        }
        if (!master.getSlaves().contains(slaveId)) {
            master.getSlaves().add(slaveId);
        }
        slave.setMaster(masterId);
        for (DeviceBean device : devices) {
            if (device.getDeviceID().equals(slaveId)) {
                device.setAssocType(DeviceAssocType.SLAVE);
                return true;
            }
        }
        // The general entries have already changed when no connection entry matches, so false here
        // does not mean nothing happened.
        return false;
    }

    public void clear() {
        devices.clear();
        deviceGenerals.clear();
    }

    public DeviceBean getDevice(String deviceID) {
        for (DeviceBean device : devices) {
            if (device.getDeviceID().equals(deviceID)) {
                return device;
            }
        }
        return null;
    }

    public DeviceGeneralBean getDeviceGeneral(String deviceID) {
        for (DeviceGeneralBean general : deviceGenerals) {
            if (general.getDeviceID().equals(deviceID)) {
                return general;
            }
        }
        return null;
    }

    public List<DeviceGeneralBean> getDeviceGenerals() { return deviceGenerals; }

    public List<DeviceBean> getDevices() {
        return devices;
    }

    public int getGuestDeviceNumber() {
        int number = 0;
        for (DeviceBean device : devices) {
            if (device.getAssocType() == DeviceAssocType.GUEST) number += 1;
        }
        return number;
    }

    /**
     * Counts every entry that is not GUEST, so HOST, SLAVE and UNKNOWN all count.
     */
    public int getHostDeviceNumber() {
        int number = 0;
        for (DeviceBean device : devices) {
            if (device.getAssocType() != DeviceAssocType.GUEST) number += 1;
        }
        return number;
    }

    /**
     * Returns the stored list itself, so changes to it alter this bean; only the empty fallback is
     * a new list.
     */
    public List<String> getSlaves(String deviceID) {
        DeviceGeneralBean general = getDeviceGeneral(deviceID);
        if (general != null && general.getSlaves() != null) {
            return general.getSlaves();
        }
        return new ArrayList<>();
    }

    /**
     * Passing this same instance leaves both lists empty, since they are cleared before copying.
     */
    public void rebuild(DeviceListBean deviceListBean) {
        clear();
        devices.addAll(deviceListBean.getDevices());
        deviceGenerals.addAll(deviceListBean.getDeviceGenerals());
    }

    public void rename(String deviceID, String alias) {
        for (DeviceBean device : devices) {
            if (device.getDeviceID().equals(deviceID)) {
                device.setAlias(alias);
                break;
            }
        }
    }

    public boolean unassign(String masterId, String slaveId) {
        DeviceGeneralBean master = null;
        DeviceGeneralBean slave = null;
        for (DeviceGeneralBean general : deviceGenerals) {
            if (general.getDeviceID().equals(masterId)) {
                master = general;
            }
            if (general.getDeviceID().equals(slaveId)) {
                slave = general;
            }
        }
        if (master == null || slave == null) {
            return false;
        }
        // The link must hold on both sides; the null check covers masters whose slaves came as
        // JSON null.
        if (master.getSlaves() != null && master.getSlaves().contains(slaveId)
                && slave.getMaster().equals(masterId)) {
            master.getSlaves().remove(slaveId);
            // An empty string marks no master.
            slave.setMaster("");
            for (DeviceBean device : devices) {
                if (device.getDeviceID().equals(slaveId)) {
                    device.setAssocType(DeviceAssocType.HOST);
                    return true;
                }
            }
        }
        return false;
    }
}
