/*
 * Lists the known lock models with their text aliases and converts from an ordinal or an alias
 * string, falling back to Unknown.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.R;
import com.elrifen.library.device2.ByteCodec;

public enum AlfredLockModel {
    Model_DB1("DB1"),
    Model_DB2("DB2"),
    Model_DK3("DK3"),
    Model_ML2("ML2"),
    /**
     * Unknown's alias comes from a string resource that is read when the enum class is
     * initialised, not from a fixed code.
     */
    Unknown(ByteCodec.getString(R.string.binding_lock_scanning_model_illegal)),;
    public String alias;

    AlfredLockModel(String alias) {
        this.alias = alias;
    }

    public static boolean isDeviceML2(AlfredLockModel type) {
        return Model_ML2 == type;
    }

    public static boolean isDeviceML2(String o) {
        return TextUtils.equals(Model_ML2.alias, o);
    }

    /**
     * Maps by declaration order: 0 gives Model_DB1 and 3 gives Model_ML2. A value of 4 gives
     * Unknown from the array itself, while -1 or 5 give Unknown through the range check.
     */
    public static AlfredLockModel valueFrom(int value) {
        AlfredLockModel[] values = AlfredLockModel.values();
        if (value < 0 || value >= values.length) {
            return Unknown;
        }
        return values[value];
    }

    public static AlfredLockModel valueFrom(String o) {
        AlfredLockModel[] values = AlfredLockModel.values();
        for (AlfredLockModel model : values) {
            if (TextUtils.equals(model.toAlias(), o)) {
                return model;
            }
        }
        return Unknown;
    }

    /**
     * Overloads Object.equals rather than overriding it, so it is chosen only when the argument's
     * static type is String.
     */
    public boolean equals(String o) {
        return TextUtils.equals(alias, o);
    }

    public String toAlias() {
        return alias;
    }

}
