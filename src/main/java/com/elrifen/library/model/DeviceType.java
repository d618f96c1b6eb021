/*
 * Device categories, each tied to an integer type code, with lookup from the code and back to it.
 */
package com.elrifen.library.model;

public enum DeviceType {

    CAMERA(1),                  // 摄像头
    DOOR_LOCK(2),               // 门锁
    BATTERY_CAMERA(3),          // 电池摄像头
    DOOR_BELL(4),               // 门铃
    GATEWAY(8),                 // 网关
    WIFI_LOCK(9),               // wifi门锁
    AIRER_RACK(10),             // 智能衣架
    SAFE_BOX(11),
    FACE_ID_MODULE(800),        // 人脸识别模组
    UNKNOWN(0);

    public int type;

    DeviceType(int type) {
        this.type = type;
    }


    /**
     * Scans the constants for a matching code. An unmatched value such as 5 or 7 returns UNKNOWN,
     * and so does 0.
     */
    public static DeviceType valueFrom(int value) {
        for (DeviceType deviceType : DeviceType.values()) {
            if (deviceType.type == value) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }

    public int toValue() {
        return this.type;
    }
}
