/*
 * Mutable container grouping bridge and lock lists; the setters store the lists as passed, with no
 * null check, and the getters return the stored lists.
 */
package com.elrifen.library.model;

import java.util.List;

public class AlfredDevices
{
    public List<AlfredBridge> bridges;
    public List<AlfredLock>   locks;

    public List<AlfredBridge> getBridges()
    {
        return bridges;
    }

    public List<AlfredLock> getLocks()
    {
        return locks;
    }

    public void setBridges( List<AlfredBridge> bridges )
    {
        this.bridges = bridges;
    }

    public void setLocks( List<AlfredLock> locks )
    {
        this.locks = locks;
    }
}
