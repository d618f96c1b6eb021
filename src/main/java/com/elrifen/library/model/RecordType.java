/*
 * Lock, alarm and airer event types, each pairing an event code from device records with a string
 * resource that describes it. valueFrom turns a raw code into a constant by scanning in
 * declaration order. printDescription turns the constant's resource id into text through
 * ByteCodec.getString. Codes that match nothing fall back to UNKNOWN, and constants declared
 * without a resource describe themselves with the blank string.
 */
package com.elrifen.library.model;

import com.elrifen.library.R;
import com.elrifen.library.device2.ByteCodec;

public enum RecordType {

    LOCK_OBLIQUE(0x03, R.string.device_records_action_close_lock),
    /**
     * Declared without a resource, so its description is the blank string. The same holds for
     * DELETE_CODES, ADD_CODES, KEY_CHANGED, ALARM_BASE and UNKNOWN.
     */
    UNLOCK_OBLIQUE(0x04),
    MAGNETIC_DETECTION_OFF(0x05, R.string.device_records_action_magnetic_detection_off),
    MAGNETIC_DETECTION_ON(0x06, R.string.device_records_action_magnetic_detection_on),
    INSIDE_LOCK_ON(0x07, R.string.device_records_action_inside_lock_on),
    INSIDE_LOCK_OFF(0x08, R.string.device_records_action_inside_lock_off),
    AWAY_MODE_ON(0x09, R.string.device_records_action_away_mode_on),
    AWAY_MODE_OFF(0x0A, R.string.device_records_action_away_mode_off),
    SAFE_MODE_OFF(0x0B, R.string.device_records_action_safe_mode_off),
    SAFE_MODE_ON(0x0C, R.string.device_records_action_safe_mode_on),
    DELETE_CODES(0x0D),
    ADD_CODES(0x0E),
    MANUAL_LOCK(0x0F, R.string.device_records_action_manual_lock),
    AUTO_LOCK(0x10, R.string.device_records_action_auto_lock),
    RESET(0x11, R.string.device_records_action_reset),
    MASTER_CODES_CHANGED(0x12, R.string.device_records_action_master_codes_changed),
    POWER_SAVE_OFF(0x13, R.string.device_records_action_powersave_off),
    POWER_SAVE_ON(0x14, R.string.device_records_action_powersave_on),
    SET_VOICE(0x15, R.string.device_records_action_set_voice),
    SET_LANGUAGE(0x16, R.string.device_records_action_set_language),
    TRIGGER_DOORBELL_BUTTON(0x17, R.string.device_records_action_trigger_doorbell_button),
    KEY_CHANGED(0x18),
    INFRARED_OFF(0x19, R.string.device_records_action_infrared_off),
    INFRARED_ON(0x1A, R.string.device_records_action_infrared_on),
    EXIT_MASTER_MODE(0x1B, R.string.device_records_action_exit_master_mode),
    ENTER_MASTER_MODE(0x1C, R.string.device_records_action_enter_master_mode),
    CORRIDOR_MODE_ON(0x1D, R.string.device_records_action_corridor_mode_on),
    CORRIDOR_MODE_OFF(0x1E, R.string.device_records_action_corridor_mode_off),

    /**
     * These two reuse the corridor codes in swapped order. valueFrom returns the first match, so
     * 0x1D and 0x1E resolve to CORRIDOR_MODE_ON and CORRIDOR_MODE_OFF.
     */
    VIBRATION_MODE_OFF(0x1E, R.string.device_records_action_vibration_mode_off),
    VIBRATION_MODE_ON(0x1D, R.string.device_records_action_vibration_mode_on),

    // 告警事件
    ALARM_BASE(0x80),
    /**
     * Alarm codes run from 0x81 to 0x89, directly above ALARM_BASE at 0x80.
     */
    ALARM_LOW_POWER(0x81, R.string.device_records_alert_low_power),
    ALARM_LOCKDOWN(0x82, R.string.device_records_alert_lockdown),
    ALARM_VIOLENT(0x83, R.string.device_records_alert_violent),
    ALARM_AWAY_MODE(0x84, R.string.device_records_alert_away_mode),
    ALARM_DURESS(0x85, R.string.device_records_alert_duress),
    ALARM_MECHANICAL_KEY(0x86, R.string.device_records_alert_mechanical_key),
    ALARM_MECHANICAL_FAILURE(0x87, R.string.device_records_alert_mechanical_failure),
    ALARM_INPUT_FAILURE(0x88, R.string.device_records_alert_input_failure),
    ALARM_VIBRATION(0x89, R.string.device_records_alert_vibration),

    /**
     * Airer events take the codes 0xD0 to 0xE5 in steps of one, with no gaps.
     */
    AIRER_POWER_ON(0xD0, R.string.device_records_action_airer_power_on),
    AIRER_POWER_OFF(0xD1, R.string.device_records_action_airer_power_off),
    AIRER_MOTOR_RISING(0xD2, R.string.device_records_action_airer_motor_rising),
    AIRER_MOTOR_FALLING(0xD3, R.string.device_records_action_airer_motor_falling),
    AIRER_MOTOR_STOP(0xD4, R.string.device_records_action_airer_motor_stop),
    AIRER_LIGHTING_ON(0xD5, R.string.device_records_action_airer_lighting_on),
    AIRER_LIGHTING_FF(0xD6, R.string.device_records_action_airer_lighting_off),
    AIRER_DISINFECTION_ON(0xD7, R.string.device_records_action_airer_disinfection_on),
    AIRER_DISINFECTION_OFF(0xD8, R.string.device_records_action_airer_disinfection_off),
    AIRER_DISINFECTION_RESERVATION(0xD9, R.string.device_records_action_airer_disinfection_reservation),
    AIRER_DRYING_ON(0xDA, R.string.device_records_action_airer_drying_on),
    AIRER_DRYING_OFF(0xDB, R.string.device_records_action_airer_drying_off),
    AIRER_DRYING_AIR_ON(0xDC, R.string.device_records_action_airer_drying_air_on),
    AIRER_DRYING_AIR_OFF(0xDD, R.string.device_records_action_airer_drying_air_off),
    AIRER_CHILD_LOCK_ON(0xDE, R.string.device_records_action_airer_child_lock_on),
    AIRER_CHILD_LOCK_OFF(0xDF, R.string.device_records_action_airer_child_lock_off),
    AIRER_DRYING_SUN_ON(0xE0, R.string.device_records_action_airer_drying_sun_on),
    AIRER_DRYING_SUN_OFF(0xE1, R.string.device_records_action_airer_drying_sun_off),
    AIRER_DRYING_3D_ON(0xE2, R.string.device_records_action_airer_drying_3d_on),
    AIRER_DRYING_3D_OFF(0xE3, R.string.device_records_action_airer_drying_3d_off),
    AIRER_OVER_LOAD(0xE4, R.string.device_records_action_airer_over_load),
    AIRER_OVER_LOAD_PROTECTION(0xE5, R.string.device_records_action_airer_over_load_protection),

    /**
     * The fallback that valueFrom returns, and also the direct match for code 0x00.
     */
    UNKNOWN(0x00);

    /**
     * The single-argument form sets the description to R.string.common_blank.
     */
    private RecordType(int eventID) {
        this.eventID = eventID;
        this.description = R.string.common_blank;
    }

    private RecordType(int eventID, int res) {
        this.eventID = eventID;
        this.description = res;
    }

    /**
     * Returns the first constant in declaration order whose eventID equals the value, so 0x85
     * gives ALARM_DURESS and 0x02 gives UNKNOWN.
     */
    public static RecordType valueFrom(int value) {
        for (RecordType recordType : RecordType.values()) {
            if (recordType.eventID == value) {
                return recordType;
            }
        }
        return UNKNOWN;
    }

    /**
     * Passes the stored resource id to ByteCodec.getString and returns its result.
     */
    public String printDescription() {
        return ByteCodec.getString(description);
    }

    public int toEventID() {
        return this.eventID;
    }

    /**
     * eventID is the code that valueFrom compares and toEventID returns. description holds the
     * string resource id used by printDescription.
     */
    public int eventID;
    public int description;
}
