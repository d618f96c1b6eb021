/*
 * Gson-mapped bind status of a device: its id, MAC, raw status code, master id, preempt flag and
 * pair list. The raw ints gain meaning only through getStatus, isRebindable and isPairable.
 */
package com.elrifen.library.core.net.model;

import com.elrifen.library.core.model.BindStatus;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BindStatusBean {
    @SerializedName("deviceId")
    public String deviceID;
    @SerializedName("mac")
    public String mac;
    @SerializedName("status")
    public int status;
    @SerializedName("master")
    public String masterID;
    /**
     * Read from isPreemptBind; only the value 1 counts as rebindable, so 0 and any other value do
     * not.
     */
    @SerializedName("isPreemptBind")
    public int rebind;
    @SerializedName("pairs")
    public List<PairsBean> pairs;

    public String getDeviceID() {
        return deviceID;
    }

    public String getMac() {
        return mac;
    }

    public String getMasterID() {
        return masterID;
    }

    public List<PairsBean> getPairs() {
        return pairs;
    }

    public BindStatus getStatus() {
        return BindStatus.valueFrom(status);
    }

    /**
     * Pairable when status decodes to IDEL, or to BOUND_BY_OTHERS with rebind equal to 1; every
     * other status is not pairable.
     */
    public boolean isPairable() {
        return getStatus() == BindStatus.IDEL || (getStatus() == BindStatus.BOUND_BY_OTHERS && isRebindable());
    }

    public boolean isRebindable() {
        return rebind == 1;
    }
}
