/*
 * Maps the one-byte result codes that the lock returns over BLE to named values, each paired with
 * the AlfredError reported to callers. Several codes share INTERNAL_ERROR.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.model.AlfredError;

public enum BleLockRetCode {
  SUCCESS(0x00, AlfredError.NONE_ERROR),
  FAILURE(0x01, AlfredError.BLE_REQUEST_FAILURE),

  NOT_AUTHORIZED(0x7E, AlfredError.BLE_REQUEST_NOT_AUTHORIZED),
  RESERVED_FIELD_NOT_ZERO(0x7F, AlfredError.INTERNAL_ERROR),

  MALFORMED_COMMAND(0x80, AlfredError.BLE_REQUEST_MALFORMED_COMMAND),
  UNSUPPORT_COMMAND(0x81, AlfredError.BLE_REQUEST_UNSUPPORT_COMMAND),
  UNSUP_GENERAL_COMMAND(0x82, AlfredError.INTERNAL_ERROR),
  UNSUP_MANUF_COMMAND(0x83, AlfredError.INTERNAL_ERROR),
  UNSUP_MANUF_GENERAL_COMMAND(0x84, AlfredError.INTERNAL_ERROR),
  INVALID_FIELD(0x85, AlfredError.BLE_REQUEST_INVALID_FIELD),
  UNSUPPORTED_ATTRIBUTE(0x86, AlfredError.BLE_REQUEST_UNSUPPORTED_ATTRIBUTE),
  INVALID_VALUE(0x87, AlfredError.BLE_REQUEST_INVALID_VALUE),
  READ_ONLY(0x88, AlfredError.BLE_REQUEST_READ_ONLY),
  INSUFFICIENT_SPACE(0x89, AlfredError.BLE_REQUEST_INSUFFICIENT_SPACE),
  DUPLICATE_EXISTS(0x8A, AlfredError.BLE_REQUEST_DUPLICATE_EXISTS),
  NOT_FOUND(0x8B, AlfredError.BLE_REQUEST_NOT_FOUND),
  UNREPORTABLE_ATTRIBUTE(0x8C, AlfredError.INTERNAL_ERROR),
  INVALID_DATA_TYPE(0x8D, AlfredError.BLE_REQUEST_INVALID_DATA_TYPE),
  INVALID_SELECTOR(0x8E, AlfredError.INTERNAL_ERROR),
  WRITE_ONLY(0x8F, AlfredError.BLE_REQUEST_WRITE_ONLY),
  INCONSISTENT_STARTUP_STATE(0x90, AlfredError.INTERNAL_ERROR),
  DEFINED_OUT_OF_BAND(0x91, AlfredError.INTERNAL_ERROR),
  INCONSISTENT(0x92, AlfredError.INTERNAL_ERROR),
  ACTION_DENIED(0x93, AlfredError.BLE_REQUEST_ACTION_DENIED),
  TIMEOUT(0x94, AlfredError.BLE_REQUEST_TIMEOUT),
  ABORT(0x95, AlfredError.BLE_REQUEST_ABORT),
  INVALID_IMAGE(0x96, AlfredError.BLE_REQUEST_INVALID_IMAGE),
  WAIT_FOR_DATA(0x97, AlfredError.BLE_REQUEST_WAIT_FOR_DATA),
  NO_IMAGE_AVAILABLE(0x98, AlfredError.BLE_REQUEST_NO_IMAGE_AVAILABLE),
  REQUIRE_MORE_IMAGE(0x99, AlfredError.BLE_REQUEST_REQUIRE_MORE_IMAGE),
  NOTIFICATION_PENDING(0x9A, AlfredError.BLE_REQUEST_NOTIFICATION_PENDING),

  HARDWARE_FAILURE(0xC0, AlfredError.BLE_REQUEST_HARDWARE_FAILURE),
  SOFTWARE_FAILURE(0xC1, AlfredError.BLE_REQUEST_SOFTWARE_FAILURE),
  CALIBRATION_ERROR(0xC2, AlfredError.BLE_REQUEST_CALIBRATION_ERROR),

  UNSUPPORTED_CLUSTER(0xC3, AlfredError.INTERNAL_ERROR),

  NO_THING(0xFF, AlfredError.BLE_REQUEST_NO_RESPONSE);

  public byte code;

  public AlfredError error;

  BleLockRetCode(int code, AlfredError error) {
    // Codes are stored as signed bytes, so values from 0x80 up become negative: 0x8B is stored as
    // -117. valueFrom compares byte to byte, so a raw response byte 0x8B still matches NOT_FOUND.
    this.code = (byte) code;
    this.error = error;
  }

  /**
   * Searches all constants in order; any byte not listed, such as 0x50, yields NO_THING and so
   * BLE_REQUEST_NO_RESPONSE.
   */
  public static BleLockRetCode valueFrom(byte ret) {
    for (BleLockRetCode bleLockRetCode : values()) {
      if (bleLockRetCode.code == ret) {
        return bleLockRetCode;
      }
    }
    return NO_THING;
  }

  public AlfredError toError() {
    return error;
  }
}
