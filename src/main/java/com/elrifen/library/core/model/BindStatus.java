/*
 * Maps integer bind states to named values and back; valueFrom returns UNKNOWN for any number that
 * matches no constant, such as 7.
 */
package com.elrifen.library.core.model;

public enum BindStatus {
  IDEL(0),
  BOUND_BY_MYSELF(1),
  BOUND_BY_OTHERS(2),
  UNKNOWN(-1);

  public int status;

  private BindStatus(int status) {
    this.status = status;
  }

  public static BindStatus valueFrom(int status) {
    for (BindStatus bindStatus : values()) {
      if (bindStatus.status == status) {
        return bindStatus;
      }
    }
    return UNKNOWN;
  }

  public int toValue() {
    return status;
  }

}
