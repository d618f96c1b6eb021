/*
 * Represents one event from a smart lock's log: DeviceRecord holds the time and event ID, and this
 * class adds up to two key type and index pairs and an optional name. Records come from a raw
 * frame, from setters, or from JSON through the Gson names; setAlarmCode can then replace the
 * event ID. showAction chooses text by record type and key type, using the showDescription helpers
 * to name keys, while compareTo refines DeviceRecord's ordering by type and index. The time
 * methods format the stored time in a zone the caller passes.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.R;
import com.elrifen.library.core.model.DeviceRecord;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.model.RecordType;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.TimeZone;

/**
 * 智能门锁记录
 */
public class KdsLockRecord extends DeviceRecord {
    /* 序列化标识 */
    public static final long serialVersionUID = 6399790400470586052L;

    /**
     * @param type  : 键值类型
     * @param index : 索引
     * @return : 判断键值类型及其索引是否有效
     */
    public static boolean isLegalIndex(int type, int index) {
        // True means the pair is in range: the type must be 0 to 254 and the index 0 to 255.
        return isLegalType(type) && index >= 0 && index <= 255;
    }

    /**
     * @param type : 键值类型
     * @return : 判断键值类型是否有效
     */
    public static boolean isLegalType(int type) {
        // Types run from 0 to 254; compareTo uses this check so a record without a key type skips
        // the type and index tie-breaks.
        return type >= 0 && type < 255;
    }

    /* 键值类型2 */
    @SerializedName("type1")
    public int type2;

    /* 索引2 */
    @SerializedName("index1")
    public int index2;

    /* 键值类型 */
    @SerializedName("type")
    public int type;

    /* 索引 */
    @SerializedName("index")
    public int index;

    /**
     * Optional user name; when set it changes which texts showAction and showDescription choose,
     * such as the shared-key text for type 103.
     */
    @SerializedName("name")
    public String name;

    public KdsLockRecord() {
        super();
        this.name = null;
        // 255 in every type and index field means no key is recorded; isLegalType rejects this
        // value.
        this.type = 255;
        this.index = 255;
        this.type2 = 255;
        this.index2 = 255;
    }

    /**
     * 智能门锁记录
     *
     * @param time : 时间
     */
    public KdsLockRecord(long time) {
        // Same markers as the no-argument constructor, with the time handed to DeviceRecord.
        super(time);
        this.name = null;
        this.type = 255;
        this.index = 255;
        this.type2 = 255;
        this.index2 = 255;
    }

    /**
     * 智能门锁记录
     *
     * @param data : 数据帧
     */
    public KdsLockRecord(byte[] data) {
        // Frame layout: byte 0 goes to the DeviceRecord constructor, bytes 1 to 4 are type, index,
        // type2 and index2, and the timestamp is read from offset 5. Each byte is read unsigned,
        // so 0xFF gives 255. The array must hold bytes 0 to 4 plus whatever readTimestamp reads
        // from offset 5.
        super(ByteCodec.toUnsignedByte(data[0]), LockFrameUtils.readTimestamp(data, 5));
        this.name = null;
        this.type = ByteCodec.toUnsignedByte(data[1]);
        this.index = ByteCodec.toUnsignedByte(data[2]);
        this.type2 = ByteCodec.toUnsignedByte(data[3]);
        this.index2 = ByteCodec.toUnsignedByte(data[4]);
    }

    /**
     * @param type  : 键值类型
     * @param index : 键值索引
     * @return : 键值描述信息
     */
    private String showDescription(int type, int index, String name) {
        // Casting 255 to byte gives -1, which matches no case, so an empty pair describes as an
        // empty string; showDescription() relies on that to tell whether a second key is present.
        // Types 2 and 100 share the manual-operation text.
        switch ((byte) type) {
            case 0: {
                /* 按字节比较: 250 临时, 252 一次性, 254 管理员, 255 全部 */
                byte pinIndex = (byte) index;
                if (pinIndex == -2) {
                    return ByteCodec.getString(R.string.lock_pin_key_administrator);
                } else if (pinIndex == -4) {
                    return ByteCodec.getString(R.string.lock_pin_key_disposable);
                } else if (pinIndex == -6) {
                    return ByteCodec.getString(R.string.temporary_key);
                } else if (pinIndex == -1) {
                    return ByteCodec.getString(R.string.lock_pin_keys_all);
                } else {
                    // Other PIN slots fill the template with the unsigned index, e.g. 5 gives the
                    // PIN template with 5.
                    return ByteCodec.getString(R.string.lock_pin_key_tmpl, new Object[]{index});
                }
            }
            case 103: {
                // The index is ignored here: an empty name gives the app key text, a present name
                // the shared key text.
                return ByteCodec.getString(TextUtils.isEmpty(name) ? R.string.lock_app_key : R.string.shared_key);
            }
            case 4: {
                // For types 4, 7 and 3, index 255 selects the all-slots text instead of a numbered
                // one.
                if (index == 255) {
                    return ByteCodec.getString(R.string.lock_fingerprints_all);
                } else {
                    return ByteCodec.getString(R.string.lock_fingerprint_tmpl, new Object[]{index});
                }
            }
            case 7: {
                if (index == 255) {
                    return ByteCodec.getString(R.string.lock_face_ids_all);
                } else {
                    return ByteCodec.getString(R.string.lock_face_id_tmpl, new Object[]{index});
                }
            }
            case 3: {
                if (index == 255) {
                    return ByteCodec.getString(R.string.lock_access_cards_all);
                } else {
                    return ByteCodec.getString(R.string.lock_access_card_tmpl, new Object[]{index});
                }
            }
            case 2: {
                return ByteCodec.getString(R.string.lock_manual_operation);
            }
            case 104: {
                return ByteCodec.getString(R.string.lock_auto_unlock);
            }
            case 105: {
                return ByteCodec.getString(R.string.lock_zwave);
            }
            case 100: {
                return ByteCodec.getString(R.string.lock_manual_operation);
            }
        }
        return "";
    }

    /**
     * @return : 描述信息
     */
    private String showDescription() {
        // For types 0, 7, 4 and 3, a non-empty description of the second pair turns the result
        // into a safe-mode text. Example: type 0 index 5 with type2 4 index2 2 and no name fills
        // safe_mode_1 with both descriptions; with a name, safe_mode_2 is returned without
        // arguments. Other types, or an empty second pair, return the first description alone.
        String description = showDescription(this.type, this.index, name);

        switch ((byte) this.type) {
            case 0:
            case 7:
            case 4:
            case 3: {
                String description2 = showDescription(this.type2, this.index2, name);
                if (!TextUtils.isEmpty(description2)) {
                    if (TextUtils.isEmpty(name)) {
                        return ByteCodec.getString(R.string.device_records_action_open_lock_safe_mode_1, new Object[]{description, description2});
                    } else {
                        return ByteCodec.getString(R.string.device_records_action_open_lock_safe_mode_2);
                    }
                }
            }
        }
        return description;
    }

    @Override
    public int compareTo(DeviceRecord object) {
        // Any other DeviceRecord compares as 0. DeviceRecord's order decides first; ties are
        // broken by type, then index, with arguments swapped so larger values sort first: this
        // type 3 against another's type 4 gives Integer.compare(4, 3) = 1, placing this record
        // after. Each tie-break runs only when the other record's type, and for index also its
        // index, pass the legality checks.
        if (object instanceof KdsLockRecord) {
            int result = super.compareTo(object);
            if (result == 0) {
                if (isLegalType(((KdsLockRecord) object).getType())) {
                    result = Integer.compare(((KdsLockRecord) object).getType(), this.type);
                }
            }
            if (result == 0) {
                if (isLegalIndex(((KdsLockRecord) object).getType(), ((KdsLockRecord) object).getIndex())) {
                    result = Integer.compare(((KdsLockRecord) object).getIndex(), this.index);
                }
            }
            return result;
        } else {
            return 0;
        }
    }

    /**
     * @return : 键值索引
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return : 索引2
     */
    public int getIndex2() {
        return index2;
    }

    /**
     * @return : 名称
     */
    public String getName() {
        return name;
    }

    /**
     * @return : 键值类型
     */
    public int getType() {
        return type;
    }

    /**
     * @return : 类型2
     */
    public int getType2() {
        return type2;
    }

    /**
     * @param alarmCode : 报警码
     */
    public void setAlarmCode(int alarmCode) {
        // Each set bit overwrites the event ID, so when several are set the last checked wins:
        // 0x21 selects low power and then duress, leaving duress. Other bits are ignored, and 0
        // leaves the event ID unchanged.
        if (((alarmCode & 0x01) > 0)) {
            setEventID(RecordType.ALARM_LOW_POWER.toEventID());
        }
        if (((alarmCode & 0x08) > 0)) {
            setEventID(RecordType.ALARM_AWAY_MODE.toEventID());
        }
        if (((alarmCode & 0x20) > 0)) {
            setEventID(RecordType.ALARM_DURESS.toEventID());
        }
        if (((alarmCode & 0x80) > 0)) {
            setEventID(RecordType.ALARM_VIOLENT.toEventID());
        }
    }

    /**
     * @param index : 键值索引
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @param index2 : 索引2
     */
    public void setIndex2(int index2) {
        this.index2 = index2;
    }

    /**
     * @param name : 名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param type : 键值类型
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @param type2 : 类型2
     */
    public void setType2(int type2) {
        this.type2 = type2;
    }

    @Override
    public String showAction() {
        RecordType type = getRecordType();

        // The cases are RecordType ordinals, so they depend on that enum's declaration order;
        // adding or moving a constant there changes which branch a record takes. Ordinals without
        // a case use the record type's own description.
        switch (type.ordinal()) {
            /* 开锁记录 */
            case 1:
            case 62: {
                // Types 0, 7, 3 and 4 put the name, if any, before the full key description; 103
                // shows the name or the admin label; 105, 100, 2, 10, 11 and 12 have fixed texts;
                // an empty or unknown type gives the unknown text.
                switch ((byte) this.type) {
                    case 7:
                    case 0: {
                        if (TextUtils.isEmpty(name)) {
                            return ByteCodec.getString(R.string.device_records_action_open_lock_1, new Object[]{showDescription()});
                        } else {
                            return ByteCodec.getString(R.string.device_records_action_open_lock_2, new Object[]{name, showDescription()});
                        }
                    }
                    case 3:
                    case 4: {
                        if (TextUtils.isEmpty(name)) {
                            return ByteCodec.getString(R.string.device_records_action_open_lock_1, new Object[]{showDescription()});
                        } else {
                            return ByteCodec.getString(R.string.device_records_action_open_lock_2, new Object[]{name, showDescription()});
                        }
                    }
                    case 103: {
                        if (TextUtils.isEmpty(name)) {
                            return ByteCodec.getString(R.string.device_records_action_open_lock_1,
                                    new Object[]{ByteCodec.getString(R.string.device_records_admin_name)});
                        } else {
                            return ByteCodec.getString(R.string.device_records_action_open_lock_1, new Object[]{name});
                        }
                    }
                    case 105: {
                        return ByteCodec.getString(R.string.device_records_action_open_lock_remotely);
                    }
                    case 100:
                    case 2: {
                        return ByteCodec.getString(R.string.device_records_action_open_lock_manually);
                    }
                    case 104: {
                        // Uses only the first pair, so the safe-mode text never appears for type
                        // 104.
                        return ByteCodec.getString(R.string.device_records_action_open_lock_1,
                                new Object[]{showDescription(this.type, this.index, name)});
                    }
                    case 10: {
                        return ByteCodec.getString(R.string.device_records_action_open_lock_door_handle);
                    }
                    case 11: {
                        return ByteCodec.getString(R.string.device_records_action_open_lock_inside_button);
                    }
                    case 12: {
                        return ByteCodec.getString(R.string.device_records_action_open_lock_temp_password);
                    }
                }
                return ByteCodec.getString(R.string.device_records_action_unknwon);
            }
            /* 添加键值 */
            case 11: {
                // Add, delete and key-change records describe only the first pair.
                return ByteCodec.getString(R.string.device_records_action_add_codes,
                        new Object[]{showDescription(this.type, this.index, name)});
            }
            /* 删除键值 */
            case 10: {
                return ByteCodec.getString(R.string.device_records_action_delete_codes,
                        new Object[]{showDescription(this.type, this.index, name)});
            }
            /* 键值变更 */
            case 21: {
                return ByteCodec.getString(R.string.device_records_action_key_changed,
                        new Object[]{showDescription(this.type, this.index, name)});
            }
        }
        return type.printDescription();
    }

    @Override
    public String showHeaderTime(TimeZone tz) {
        // Formats the stored time with the header pattern resource in the given zone; the
        // lock-time and message-time methods differ only in the pattern.
        return LockFrameUtils.formatTimestamp(getTime(), ByteCodec.getString(R.string.inbox_header_time_format), tz);
    }

    public String showLockTime(TimeZone tz) {
        return LockFrameUtils.formatTimestamp(getTime(), ByteCodec.getString(R.string.inbox_create_time_format), tz);
    }

    @Override
    public String showMessageTime(TimeZone tz) {
        return LockFrameUtils.formatTimestamp(getTime(), ByteCodec.getString(R.string.inbox_message_time_format), tz);
    }

    @Override
    public String toString() {
        // Here type1 and index1 label the first pair, whereas in JSON those names belong to type2
        // and index2.
        return String.format(Locale.getDefault(), "{eventID: %d, time: %d, type1: %d, index1: %d, type2: %d, index2: %d}",
                getEventID(), getTime(), this.type, this.index, this.type2, this.index2);
    }
}
