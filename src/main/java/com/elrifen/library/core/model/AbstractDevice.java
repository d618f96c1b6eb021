/*
 * Base class for devices that carry a connection status, a shared flag, a visibility flag and a
 * detail-loading state. Subclasses fill in details from a DEVICE object, or fetch them with or
 * without a callback that gets the device or a CloudError.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.CloudError;
import com.google.gson.annotations.Expose;

public abstract class AbstractDevice<DEVICE> extends BaseComponent {
  public static final int DETAIL_INIT = 0x00;
  public static final int DETAIL_FETCHING = 0x01;
  public static final int DETAIL_NORMAL = 0x02;
  public static final int DETAIL_ABNORMAL = 0x03;

  public static final int STATUS_OFFLINE = 1;
  public static final int STATUS_ONLINE = 2;
  public static final int STATUS_FACTORY = 3;
  public static final int STATUS_UPDATING = 4;
  public static final int STATUS_END = 5;

  @Expose(deserialize = false, serialize = false)
  public int detailFlag = DETAIL_INIT; // 0x00-细节未填充, 0x01-细节填充中, 0x02-细节填充已完成, 0x03-细节填充出错

  @Expose(deserialize = false, serialize = false)
  public int status;

  @Expose(deserialize = false, serialize = false)
  public boolean shared;

  @Expose(deserialize = false, serialize = false)
  public boolean visible;

  /**
   * A new device starts visible, with detailFlag at DETAIL_INIT.
   */
  public AbstractDevice(final int status, final boolean shared) {
    this.status = status;
    this.shared = shared;
    this.visible = true;
  }

  public int getDetailFlag() {
    return detailFlag;
  }

  public void setDetailFlag(final int detailFlag) {
    this.detailFlag = detailFlag;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(final int status) {
    this.status = status;
  }

  public boolean isShared() {
    return shared;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public abstract void setDetails(DEVICE device);

  public abstract void fetchDetails();

  public abstract void fetchDetails(ResultCallback<DEVICE, CloudError> callback);

}
