/*
 * Fixes the generic record set to hold AlfredLockRecord entries and adds no members.
 */
package com.elrifen.library.business.model;

import com.elrifen.library.core.model.DeviceRecordSet;
import com.elrifen.library.model.AlfredLockRecord;

public class AlfredLockRecordSet extends DeviceRecordSet<AlfredLockRecord> {

}
