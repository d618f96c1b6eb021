/*
 * Single lock access code that holds its kind, slot index, schedule type, start and end times as
 * strings, and a weekday mask. It is built from a KdsLockKey, where PERIOD times are shifted by
 * the lock's raw time-zone offset, from a type and index with an always-on schedule and no times,
 * or from a Parcel. toString rebuilds a Schedule from these fields to print a readable label. The
 * Parcel order is codeType name, index, schedule name, start, end, then weekdays.
 */
package com.elrifen.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.core.model.Schedule;

import java.util.Locale;
import java.util.TimeZone;

public class AlfredLockCode implements Parcelable
{
    public AlfredLock.CodeType     codeType;
    public int                     codeIndex;
    public AlfredLock.CodeSchedule schedule;
    public String                  startTime;
    public String                  endTime;
    public boolean[]               weekdays;

    public AlfredLockCode( Parcel in )
    {
        // Enums are read by name through valueOf, so an unknown or null name throws; codeType and
        // schedule must also be non-null when writing.
        this.codeType = AlfredLock.CodeType.valueOf( in.readString() );
        this.codeIndex = in.readInt();
        this.schedule = AlfredLock.CodeSchedule.valueOf( in.readString() );
        this.startTime = in.readString();
        this.endTime = in.readString();
        // createBooleanArray returns the array that writeBooleanArray wrote, or null if null was
        // written.
        this.weekdays = in.createBooleanArray();
    }

    @SuppressWarnings("unused")
    public static final Creator<AlfredLockCode> CREATOR = new Creator<AlfredLockCode>()
    {
        @Override
        public AlfredLockCode createFromParcel( Parcel in )
        {
            return new AlfredLockCode( in );
        }

        @Override
        public AlfredLockCode[] newArray( int size )
        {
            return new AlfredLockCode[size];
        }
    };

    public AlfredLockCode( KdsLockKey key, TimeZone timeZone )
    {
        // Every field is set by setScheduleData, which can also be called later to reload an
        // existing code from another key.
        setScheduleData( key, timeZone );
    }

    public AlfredLockCode( AlfredLock.CodeType codeType, int codeIndex )
    {
        this.codeType = codeType;
        this.codeIndex = codeIndex;
        this.schedule = AlfredLock.CodeSchedule.ALWAYS;
        this.startTime = null;
        this.endTime = null;
        // The weekday mask comes from Schedule.getWeekdays with an empty day list instead of being
        // left null.
        this.weekdays = Schedule.getWeekdays( new int[0] );
    }

    public void setScheduleData( KdsLockKey key, TimeZone timeZone )
    {
        this.codeType = KdsLockKey.convertCodeType( key.getType() );
        this.codeIndex = key.getIndex();
        this.schedule = KdsLockKey.convertScheduleType( key.getScheduleType() );
        // Only PERIOD times are numeric strings adjusted here; for them start and end must parse
        // as long, or parseLong throws NumberFormatException.
        if ( this.schedule == AlfredLock.CodeSchedule.PERIOD )
        {
            // getRawOffset returns milliseconds and ignores daylight saving, so dividing by 1000
            // gives seconds; for UTC+2 the offset is 7200, and a start of "10000" becomes "2800".
            long offset = timeZone.getRawOffset() / 1000;
            this.startTime = String.valueOf( Long.parseLong( key.getStart() ) - offset );
            this.endTime = String.valueOf( Long.parseLong( key.getEnd() ) - offset );
        }
        else
        {
            // Other schedule types keep the key's start and end strings unchanged.
            this.startTime = key.getStart();
            this.endTime = key.getEnd();
        }
        this.weekdays = Schedule.getWeekdays( key.getWeekdays() );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeString( this.codeType.name() );
        dest.writeInt( this.codeIndex );
        dest.writeString( this.schedule.name() );
        dest.writeString( this.startTime );
        dest.writeString( this.endTime );
        dest.writeBooleanArray( this.weekdays );
    }

    @Override
    public String toString()
    {
        // The display schedule uses the device's default zone, not the lock's zone that was used
        // when the times were loaded.
        Schedule scheduleTmp = new Schedule( TimeZone.getDefault() );
        // The CodeSchedule is converted back through KdsLockKey into the type form that
        // Schedule.setType takes.
        scheduleTmp.setType( KdsLockKey.convertScheduleType( this.schedule ) );
        scheduleTmp.setStart( this.startTime );
        scheduleTmp.setEnd( this.endTime );
        scheduleTmp.setWeekdays( this.weekdays );
        // Gives the printName of the code's source type (cast to byte) and index, followed by the
        // schedule text in parentheses.
        return String.format( Locale.getDefault(), "%s (%s)",
                KdsLockKey.printName( (byte) KdsLockKey.getSourceType( this.codeType ), this.codeIndex ),
                scheduleTmp.getScheduleString() );
    }

    public AlfredLock.CodeType getCodeType()
    {
        return codeType;
    }

    public void setCodeType( AlfredLock.CodeType codeType )
    {
        this.codeType = codeType;
    }

    public int getCodeIndex()
    {
        return codeIndex;
    }

    public void setCodeIndex( int codeIndex )
    {
        this.codeIndex = codeIndex;
    }

    public AlfredLock.CodeSchedule getSchedule()
    {
        return schedule;
    }

    public void setSchedule( AlfredLock.CodeSchedule schedule )
    {
        this.schedule = schedule;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime( String startTime )
    {
        this.startTime = startTime;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public void setEndTime( String endTime )
    {
        this.endTime = endTime;
    }

    public boolean[] getWeekdays()
    {
        return weekdays;
    }

    public void setWeekdays( boolean[] weekdays )
    {
        this.weekdays = weekdays;
    }
}
