/*
 * Converts between the association status codes 0, 1 and -1 and enum constants; valueFrom maps any
 * other integer to UNKNOWN instead of throwing.
 */
package com.elrifen.library.core.model;

/**
 * 设备关联状态
 */
public enum DeviceAssocStatus {
    INVALID(0),
    VALID(1),
    UNKNOWN(-1);

    public int status;

    DeviceAssocStatus(int status) {
        this.status = status;
    }

    public int toValue() {
        return status;
    }

    public static DeviceAssocStatus valueFrom(int value) {
        for (DeviceAssocStatus status : DeviceAssocStatus.values()) {
            if (status.status == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
