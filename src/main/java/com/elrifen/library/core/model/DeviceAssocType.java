/*
 * Converts between the association type codes 0 to 2 and enum constants; valueFrom returns UNKNOWN
 * for -1 and for any code not listed.
 */
package com.elrifen.library.core.model;

/**
 * 设备关联类型
 */
public enum DeviceAssocType {
    HOST(0),
    GUEST(1),
    SLAVE(2),
    UNKNOWN(-1);

    public int type;

    DeviceAssocType(int type) {
        this.type = type;
    }

    public int toValue() {
        return type;
    }

    public static DeviceAssocType valueFrom(int value) {
        for (DeviceAssocType type : DeviceAssocType.values()) {
            if (type.type == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
