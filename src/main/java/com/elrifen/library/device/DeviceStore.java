/*
 * Contract for a device store. load fetches data and reports the outcome through a ResultCallback,
 * whose failure side carries a CloudError. The other methods look up bridges, locks, KDS locks and
 * a device's master by id, and add or replace entries. DeviceStoreProxy implements it by
 * forwarding to a delegate.
 */
package com.elrifen.library.device;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.core.model.DeviceListBean;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;

import java.util.List;

public interface DeviceStore {

    /**
     * Completion arrives through the callback rather than a return value, with a CloudError on
     * failure.
     */
    void load(ResultCallback<Void, CloudError> callback);

    DeviceListBean getDeviceList();

    String getMaster(String id);

    void addBridge(AlfredBridge bridge);

    void addLock(AlfredLock lock);

    AlfredBridge findBridge(String id);

    AlfredLock findLock(String id);

    KdsLock findKdsLock(String id);

    List<KdsLock> getKdsLocks();

    AlfredDevices getDevices();

    <T extends AbstractDevice> T getDevice(DeviceType type, String deviceId);

    void removeKdsLock(String id);
}
