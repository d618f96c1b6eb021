/*
 * Holds the identity and access data needed to reach one lock (IDs, MAC, platform, time zone,
 * system ID, two passwords, report API) and carries it as a Parcelable. It is built from a cloud
 * KdsLock, from a scanned BleDevice plus a SimpleLock, or back from a Parcel through CREATOR.
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.elrifen.library.lock;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.SimpleLock;
import com.elrifen.library.core.model.BleDevice;
import com.elrifen.library.core.model.DevicePlatform;
import com.elrifen.library.model.AlfredLock;

import java.util.TimeZone;

public final class DeviceInfo implements Parcelable {
    public String did;
    public String deviceId;             // Device ID
    public String mac;                  // MAC address
    public DevicePlatform platform;
    public TimeZone timeZone;           // Lock TimeZone
    public byte[] systemId;             // System ID
    public byte[] password1;            // PASSWORD 1
    public byte[] password2;            // PASSWORD 2
    public int reportApi;

    public DeviceInfo(KdsLock lock) {
        this.did = lock.getDid();
        this.deviceId = lock.getDeviceID();
        this.mac = lock.getMac();

        lock.getModel();
        // With no ext, only the ids and MAC are set; the timeZone stays null.
        if (lock.getExt() == null)
            return;

        this.platform = lock.getExt().getPlatform();
        this.timeZone = lock.getExt().getTimeZone();
        this.systemId = lock.getExt().getSystemID();
        this.password1 = lock.getExt().getPassword1();
        this.password2 = lock.getExt().getPassword2();
        this.reportApi = lock.getExt().getReportAPI();

    }

    /**
     * Used when the lock is known only from a BLE scan plus a SimpleLock: did repeats the device
     * ID, the phone's default time zone is taken for the lock, and reportApi is 0.
     */
    public DeviceInfo(BleDevice device, SimpleLock simpleLock) {
        this.did = device.getDeviceID();
        this.deviceId = device.getDeviceID();
        this.mac = device.getMac();

        this.platform = device.getPlatform();
        this.timeZone = TimeZone.getDefault();
        this.systemId = simpleLock.getSystemID();
        this.password1 = simpleLock.getPassword1();
        this.password2 = simpleLock.getPassword2();
        this.reportApi = 0;

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null zone ID becomes a
     * null timeZone, because TimeZone.getTimeZone would not accept null.
     */
    public DeviceInfo(Parcel in) {
        this.did = in.readString();
        this.deviceId = in.readString();
        this.mac = in.readString();
        this.platform = in.readParcelable(DevicePlatform.class.getClassLoader());

        String zoneId = in.readString();
        this.timeZone = zoneId == null ? null : TimeZone.getTimeZone(zoneId);
        this.systemId = in.createByteArray();
        this.password1 = in.createByteArray();
        this.password2 = in.createByteArray();
        this.reportApi = in.readInt();
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.did);
        dest.writeString(this.deviceId);
        dest.writeString(this.mac);
        dest.writeParcelable(this.platform, flags);

        // Only the zone ID string is written, so a null timeZone survives the round trip as null.
        dest.writeString(this.timeZone == null ? null : this.timeZone.getID());
        dest.writeByteArray(this.systemId);
        dest.writeByteArray(this.password1);
        dest.writeByteArray(this.password2);
        dest.writeInt(this.reportApi);
    }


    /**
     * An AlfredLock matches only by a non-empty, equal deviceId. Any other object, including
     * another DeviceInfo with the same IDs, falls back to Object identity.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof AlfredLock) {
            AlfredLock alfredLock = (AlfredLock) obj;
            return !TextUtils.isEmpty(this.deviceId) && this.deviceId.equals(alfredLock.getDeviceID());
        }
        return super.equals(obj);
    }
}
