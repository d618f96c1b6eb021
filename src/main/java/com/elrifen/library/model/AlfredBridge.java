/*
 * Bridge model that adds a list of subdevice IDs to AlfredWifiDevice and carries that list in a
 * Parcel after the superclass fields. It is built either from a Gateway, taking the slave IDs from
 * the DeviceStoreProxy device list keyed by its own deviceID, or from a Parcel produced by
 * writeToParcel.
 */
package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.device.DeviceStoreProxy;

import java.util.ArrayList;
import java.util.List;

public class AlfredBridge extends AlfredWifiDevice
{
    public List<String> subdevices;

    public AlfredBridge( Parcel in )
    {
        super( in );
        // readStringList fills an existing list, so one is created first; it is read last because
        // writeToParcel writes it after the superclass fields.
        if ( subdevices == null )
        {
            subdevices = new ArrayList<>();
        }
        subdevices.clear();
        in.readStringList( subdevices );
    }

    public AlfredBridge( Gateway gateway )
    {
        super( gateway );
        // Runs after super(gateway), so the slave lookup uses whatever deviceID the superclass
        // constructor stored.
        subdevices = DeviceStoreProxy.getInstance().getDeviceList().getSlaves( deviceID );
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );
        dest.writeStringList( subdevices );
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<AlfredBridge> CREATOR = new Parcelable.Creator<AlfredBridge>()
    {
        public AlfredBridge createFromParcel( Parcel in )
        {
            return new AlfredBridge( in );
        }

        public AlfredBridge[] newArray( int size )
        {
            return new AlfredBridge[size];
        }
    };

    public List<String> getSubdevices()
    {
        return subdevices;
    }
}
