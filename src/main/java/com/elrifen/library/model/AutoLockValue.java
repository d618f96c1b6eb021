/*
 * Auto-lock settings that convert between a boolean, the constant's position and the integer used
 * by a settings call. In that integer, on and off swap positions 0 and 1.
 */
package com.elrifen.library.model;

public enum AutoLockValue {
    off,
    on,
    on_30sec,
    on_60sec,
    on_2min,
    on_3min;

    /**
     * 根据自动锁定的关闭/开启 真假值返回对应的枚举对象
     */
    public static AutoLockValue valueFrom(boolean autoLockValue) {
        return autoLockValue ? on : off;
    }


    /**
     * on gives 0 and off gives 1, the reverse of their ordinals. The timed constants return their
     * ordinal, so on_2min gives 4.
     */
    public int toSetValue() {
        switch (this) {
            case on:
                return 0;
            case off:
                return 1;
            default:
                return ordinal();
        }
    }

    /**
     * 根据设置接口的值返回对应的枚举
     */
    public static AutoLockValue fromSetValue(int setValue) {
        // Reverses toSetValue: 0 is on, 1 is off and 2 to 5 map by ordinal, so 3 is on_60sec. Any
        // other value, such as 9, is off.
        switch (setValue) {
            case 0:
                return on;
            case 1:
                return off;
            default:
                return valueFrom(setValue);
        }
    }

    /**
     * 通过对应的自动锁定枚举的位置 返回枚举对象
     */
    public static AutoLockValue valueFrom(int ordinal) {
        for (AutoLockValue lockValue : values()) {
            if (lockValue.ordinal() == ordinal) {
                return lockValue;
            }
        }
        return off;
    }
}
