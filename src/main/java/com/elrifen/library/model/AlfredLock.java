/*
 * Lock model that extends AlfredDevice with identifiers, time zone, credentials, version strings,
 * setting flags, voice, language, battery level and a list of access codes. It is built either
 * from a KdsLock, copying the detail fields only when the lock's ext object is present, or from a
 * Parcel written by writeToParcel, whose field order the reading constructor mirrors one for one.
 * The CodeType and CodeSchedule enums are shared with AlfredLockCode, which stores both and
 * parcels them by name.
 */
package com.elrifen.library.model;

import android.os.Parcel;

import com.elrifen.library.business.model.KdsLock;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AlfredLock extends AlfredDevice
{
    public String                  did;
    public String                  mac;
    public TimeZone                timeZone;
    public String                  systemID;
    public String                  password1;
    public String                  password2;
    public String                  modelNumber;
    public String                  firmwareVer;
    public String                  hardwareVer;
    public String                  softwareVer;
    public boolean                 insideDeadLock;
    public boolean                 autoLock;
    public boolean                 awayMode;
    public boolean                 powerSaveMode;
    public AlfredLockInfo.Voice    voice;
    public AlfredLockInfo.Language language;
    /**
     * Stays 0 when the lock was built from a KdsLock without an ext object.
     */
    public int                     batteryPower;
    /**
     * Null when built from a KdsLock without an ext object; after reading a Parcel it is a list,
     * possibly empty.
     */
    public List<AlfredLockCode>    keys;

    public enum Operation
    {
        LOCK,
        UNLOCK
    }

    /**
     * Lock settings that can be requested or changed; several match the boolean, voice and
     * language fields of this class.
     */
    public enum RequestConfig
    {
        INSIDE_DEAD_LOCK,
        AUTO_LOCK,
        AWAY_MODE,
        POWER_SAVE,
        MASTER_PIN_CODE,
        VOICE,
        LANGUAGE,
        LOCK_TIME
    }

    /**
     * Kind of credential an AlfredLockCode represents; AlfredLockCode parcels it by name and reads
     * it back with valueOf, so renaming a constant changes the parcel form.
     */
    public enum CodeType
    {
        ACCESS_CARD,
        FACE_ID,
        FINGERPRINT,
        KEYPAD
    }

    /**
     * ALWAYS is what the type-and-index constructor of AlfredLockCode assigns, and PERIOD is the
     * only schedule whose times that class shifts by a time-zone offset.
     */
    public enum CodeSchedule
    {
        ALWAYS,
        PERIOD,
        WEEKLY
    }

    public AlfredLock( Parcel in )
    {
        super( in );
        this.did = in.readString();
        this.mac = in.readString();
        String zoneId = in.readString();
        // The zone travels as its ID string, and a null ID stays null instead of turning into a
        // default zone.
        this.timeZone = zoneId == null ? null : TimeZone.getTimeZone( zoneId );
        this.systemID = in.readString();
        this.password1 = in.readString();
        this.password2 = in.readString();
        this.modelNumber = in.readString();
        this.firmwareVer = in.readString();
        this.hardwareVer = in.readString();
        this.softwareVer = in.readString();
        // Booleans are written as 1 or 0, and any positive int reads back as true.
        this.insideDeadLock = in.readInt() > 0;
        this.autoLock = in.readInt() > 0;
        this.awayMode = in.readInt() > 0;
        this.powerSaveMode = in.readInt() > 0;
        // Voice travels as its int code and language as its enum name, matching what writeToParcel
        // writes.
        this.voice = AlfredLockInfo.Voice.valueFrom( in.readInt() );
        this.language = AlfredLockInfo.Language.valueFrom( in.readString() );
        this.batteryPower = in.readInt();

        // keys has no initializer, so a list is created before readTypedList fills it; it is read
        // last to match the write order.
        if ( this.keys == null )
        {
            this.keys = new ArrayList<>();
        }
        this.keys.clear();
        in.readTypedList( this.keys, AlfredLockCode.CREATOR );
    }

    public AlfredLock( KdsLock lock )
    {
        // ID, type and model come from the KdsLock; if ext is null, every field below except did
        // and mac keeps its default of null, false or 0.
        super( lock.getDeviceID(), lock.getType(), lock.getModel() );
        this.did = lock.getDid();
        this.mac = lock.getMac();
        if ( lock.getExt() != null )
        {
            this.timeZone = lock.getExt().getTimeZone();
            this.systemID = lock.getExt().getSystemIDString();
            this.password1 = lock.getExt().getPassword1String();
            this.password2 = lock.getExt().getPassword2String();
            this.modelNumber = lock.getExt().getModelNumber();
            this.firmwareVer = lock.getExt().getFirmwareVer();
            this.hardwareVer = lock.getExt().getHardwareVer();
            this.softwareVer = lock.getExt().getSoftwareVer();
            this.insideDeadLock = lock.getExt().isInsideLock();
            this.autoLock = lock.getExt().isAutoLock();
            this.awayMode = lock.getExt().isAwayMode();
            this.powerSaveMode = lock.getExt().isPowerSave();
            this.voice = AlfredLockInfo.Voice.valueFrom( lock.getExt().getVoice() );
            this.language = AlfredLockInfo.Language.valueFrom( lock.getExt().getLanguage() );
            this.batteryPower = lock.getExt().getBattery();
            // keys holds the list returned by the ext object rather than one built here.
            this.keys = lock.getExt().getAlfredLockCodes();
        }
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );
        dest.writeString( this.did );
        dest.writeString( this.mac );
        // Mirrors the reading side: a null zone is written as a null ID string.
        dest.writeString( this.timeZone == null ? null : this.timeZone.getID() );
        dest.writeString( this.systemID );
        dest.writeString( this.password1 );
        dest.writeString( this.password2 );
        dest.writeString( this.modelNumber );
        dest.writeString( this.firmwareVer );
        dest.writeString( this.hardwareVer );
        dest.writeString( this.softwareVer );
        dest.writeInt( this.insideDeadLock ? 1 : 0 );
        dest.writeInt( this.autoLock ? 1 : 0 );
        dest.writeInt( this.awayMode ? 1 : 0 );
        dest.writeInt( this.powerSaveMode ? 1 : 0 );
        // A null voice is written as LOUD's code and a null language as the string "en", so these
        // two fields are always present in the Parcel.
        dest.writeInt( this.voice != null ? this.voice.toCode() : AlfredLockInfo.Voice.LOUD.toCode() );
        dest.writeString( this.language != null ? this.language.name() : "en" );
        dest.writeInt( this.batteryPower );
        // Must stay the last field written, because the Parcel constructor reads the typed list
        // last.
        dest.writeTypedList( this.keys );
    }

    @SuppressWarnings("unused")
    public static final Creator<AlfredLock> CREATOR = new Creator<AlfredLock>()
    {
        @Override
        public AlfredLock createFromParcel( Parcel in )
        {
            return new AlfredLock( in );
        }

        @Override
        public AlfredLock[] newArray( int size )
        {
            return new AlfredLock[size];
        }
    };

    public String getDid()
    {
        return did;
    }

    public String getMac()
    {
        return mac;
    }

    public TimeZone getTimeZone()
    {
        return this.timeZone;
    }

    public String getSystemID()
    {
        return systemID;
    }

    public String getPassword1()
    {
        return password1;
    }

    public String getPassword2()
    {
        return password2;
    }

    public String getModelNumber()
    {
        return modelNumber;
    }

    public String getFirmwareVer()
    {
        return firmwareVer;
    }

    public String getHardwareVer()
    {
        return hardwareVer;
    }

    public String getSoftwareVer()
    {
        return softwareVer;
    }

    public boolean isInsideDeadLock()
    {
        return insideDeadLock;
    }

    public boolean isAutoLock()
    {
        return autoLock;
    }

    public boolean isAwayMode()
    {
        return awayMode;
    }

    public boolean isPowerSaveMode()
    {
        return powerSaveMode;
    }

    public AlfredLockInfo.Voice getVoice()
    {
        return voice;
    }

    public AlfredLockInfo.Language getLanguage()
    {
        return language;
    }

    public int getBatteryPower()
    {
        return batteryPower;
    }

    public List<AlfredLockCode> getKeys()
    {
        return keys;
    }
}
