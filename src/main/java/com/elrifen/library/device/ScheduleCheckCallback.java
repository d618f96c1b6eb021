/*
 * Steps through owner.keys one schedule check at a time. Every reply, success or failure, advances
 * owner.scheduleIndex and posts owner.fetchKeyTask 500 ms later to check the next key. A key whose
 * reply shows a user type other than 1 is set to null in place.
 */
package com.elrifen.library.device;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public class ScheduleCheckCallback implements AlfredCallback {

    public final LockInquiry owner;

    public ScheduleCheckCallback(LockInquiry owner) {
        this.owner = owner;
    }

    @Override
    public void onFail(Object pack) {
        AlfredError error = (AlfredError) pack;
        // A failed check only logs, and the key stays in the list.
        owner.warn("# No.%d schedule check fail(\"%s\")", owner.scheduleIndex, error.toDescription());
        owner.scheduleIndex++;
        owner.trace("# We will check No.%d schedule ...", owner.scheduleIndex);
        owner.postTask(500L, owner.fetchKeyTask);
    }

    @Override
    public void onSucc(Object pack) {
        byte[] bytes = (byte[]) pack;
        // Byte 4 is the key type, byte 5 its index and byte 6 its user type.
        owner.trace("# Key {type: 0x%02X, index:0x%02X} user type is 0x%02X", bytes[4], bytes[5], bytes[6]);
        // user type 1 marks a scheduled key
        if (bytes[6] != 1) {
            owner.warn("# Not a scheduled key!");
            // Set to null instead of removed so later keys keep their positions. For example,
            // after index 2 is nulled, index 3 still names the original fourth key.
            owner.keys.set(owner.scheduleIndex, null);
        }
        owner.scheduleIndex++;
        owner.trace("# We will check No.%d schedule ...", owner.scheduleIndex);
        owner.postTask(500L, owner.fetchKeyTask);
    }
}
