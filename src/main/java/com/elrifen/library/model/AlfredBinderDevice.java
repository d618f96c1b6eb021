/*
 * Plain mutable holder that pairs a device identifier string with its DeviceType; unlike
 * AlfredDevice it has no model and is not Parcelable, and its public fields can be changed
 * directly or through the setters.
 */
package com.elrifen.library.model;

public class AlfredBinderDevice
{
    public String     deviceID;
    public DeviceType deviceType;

    public AlfredBinderDevice(String deviceID, DeviceType deviceType )
    {
        this.deviceID = deviceID;
        this.deviceType = deviceType;
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    public DeviceType getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceID( String deviceID )
    {
        this.deviceID = deviceID;
    }

    public void setDeviceType( DeviceType deviceType )
    {
        this.deviceType = deviceType;
    }
}
