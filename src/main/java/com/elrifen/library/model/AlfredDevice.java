/*
 * Abstract base for Alfred devices that holds ID, type and model and defines the start of their
 * Parcel layout. Both directions use one fixed order: ID string, type as an int through toValue
 * and valueFrom, then model string. Subclasses call super first when reading and writing, then
 * append their own fields in matching order.
 */
package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public abstract class AlfredDevice implements Parcelable
{
    public String     deviceID;
    public DeviceType deviceType;
    public String     model;

    public AlfredDevice( String deviceID, DeviceType deviceType, String model )
    {
        this.deviceID = deviceID;
        this.deviceType = deviceType;
        this.model = model;
    }

    public AlfredDevice( Parcel in )
    {
        deviceID = in.readString();
        deviceType = DeviceType.valueFrom( in.readInt() );
        model = in.readString();
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( obj instanceof AlfredDevice )
        {
            AlfredDevice other = (AlfredDevice) obj;
            // TextUtils.equals treats two nulls as equal, so devices with the same type and both
            // IDs or both models null compare equal.
            return this.deviceType == other.deviceType &&
                    TextUtils.equals( this.deviceID, other.deviceID ) &&
                    TextUtils.equals( this.model, other.model );
        }
        // Objects that are not AlfredDevice fall back to identity comparison.
        return super.equals( obj );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeString( deviceID );
        // deviceType must be non-null here because toValue is called on it.
        dest.writeInt( deviceType.toValue() );
        dest.writeString( model );
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    public DeviceType getDeviceType()
    {
        return deviceType;
    }

    public String getModel()
    {
        return model;
    }

    @Override
    public String toString()
    {
        // Example: model "X1" and ID "abc" give "Alfred X1 abc"; a null model prints as "null".
        return String.format( Locale.getDefault(), "Alfred %s %s", model, deviceID );
    }
}
