/*
 * Wi-Fi hotspot entry holding index, SSID, open flag, signal and channel, which can be sent in a
 * Parcel and sorted. Fields are written and read in the same fixed order, so changing one side
 * needs the same change on the other. compareTo puts the strongest signal first and breaks ties by
 * reverse SSID order, so a sorted list shows the best hotspots at the top.
 */
package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AlfredHotspot implements Parcelable, Comparable<AlfredHotspot>
{
    public int    index;
    public String ssid;
    /**
     * Stored as an int; isOpen treats any nonzero value as open.
     */
    public int    open;
    public int    signal;
    public int    channel;

    /**
     * Leaves every field at its default (zero and a null SSID) for the setters to fill.
     */
    public AlfredHotspot()
    {
    }

    public AlfredHotspot( Parcel in )
    {
        index = in.readInt();
        ssid = in.readString();
        open = in.readInt();
        signal = in.readInt();
        channel = in.readInt();
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeInt( index );
        dest.writeString( ssid );
        dest.writeInt( open );
        dest.writeInt( signal );
        dest.writeInt( channel );
    }

    public static final Creator<AlfredHotspot> CREATOR = new Creator<AlfredHotspot>()
    {
        @Override
        public AlfredHotspot createFromParcel( Parcel in )
        {
            return new AlfredHotspot( in );
        }

        @Override
        public AlfredHotspot[] newArray( int size )
        {
            return new AlfredHotspot[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex( int index )
    {
        this.index = index;
    }

    public String getSSID()
    {
        return ssid;
    }

    public void setSsid( String ssid )
    {
        this.ssid = ssid;
    }

    public boolean isOpen()
    {
        return open != 0;
    }

    public void setOpen( int open )
    {
        this.open = open;
    }

    public int getSignal()
    {
        return signal;
    }

    public void setSignal( int signal )
    {
        this.signal = signal;
    }

    public int getChannel()
    {
        return channel;
    }

    public void setChannel( int channel )
    {
        this.channel = channel;
    }

    @Override
    public int compareTo( AlfredHotspot other )
    {
        int cmp;
        // The arguments are swapped to sort in descending order: with this signal 80 and other 50,
        // compare(50, 80) is negative, so this hotspot sorts first.
        if ( ( cmp = Integer.compare( other.getSignal(), this.signal ) ) == 0 )
        {
            // Equal signals fall back to reverse SSID order, so "b" sorts before "a"; a null SSID
            // on either side throws NullPointerException.
            cmp = other.ssid.compareTo( this.ssid );
        }
        return cmp;
    }
}
