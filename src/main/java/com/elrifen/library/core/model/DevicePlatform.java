/*
 * Enum of device platforms with integer codes, parcelled as that code and read back through
 * fromCode.
 */
package com.elrifen.library.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum DevicePlatform implements Parcelable {
    TI(1),
    Cypress(2);

    public int code;

    DevicePlatform(int code) {
        this.code = code;
    }

    public int toCode() {
        return code;
    }

    /**
     * Any code other than 2 falls back to TI. So BleScanResult's 0..7 platform field always maps,
     * and unknown codes read from a Parcel come back as TI.
     */
    public static DevicePlatform fromCode(int code) {
        switch (code) {
            case 2:
                return Cypress;
            case 1:
            default:
                return TI;
        }
    }

    public static final Creator<DevicePlatform> CREATOR = new Creator<DevicePlatform>() {
        @Override
        public DevicePlatform createFromParcel(Parcel in) {
            return DevicePlatform.fromCode(in.readInt());
        }

        @Override
        public DevicePlatform[] newArray(int size) {
            return new DevicePlatform[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
    }
}
