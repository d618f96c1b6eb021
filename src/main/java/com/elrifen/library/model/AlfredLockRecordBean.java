/*
 * Binds the generic DeviceRecordBean to AlfredLockRecord entries and adds no members of its own.
 */
package com.elrifen.library.model;

import com.elrifen.library.core.model.DeviceRecordBean;

public class AlfredLockRecordBean extends DeviceRecordBean<AlfredLockRecord> {


}
