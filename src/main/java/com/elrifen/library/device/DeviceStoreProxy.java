/*
 * Process-wide DeviceStore that passes each interface call unchanged to a replaceable delegate. No
 * caching or checks happen here, so results and side effects are the delegate's. The delegate
 * field must be set before any forwarded method is called, or that call throws
 * NullPointerException. addDevice is the one method that does not touch the delegate: it builds a
 * KdsLock from a bean.
 */
package com.elrifen.library.device;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.core.model.DeviceListBean;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;

import java.util.List;

public final class DeviceStoreProxy implements DeviceStore {

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    public static volatile DeviceStoreProxy instance;

    /**
     * The outer lock covers the whole body, so two threads can never create two proxies.
     */
    public static DeviceStoreProxy getInstance() {
        synchronized (DeviceStoreProxy.class) {
            if (instance == null) {
                synchronized (DeviceStoreProxy.class) {
                    if (instance == null) {
                        instance = new DeviceStoreProxy();
                    }
                }
            }
            return instance;
        }
    }

    /**
     * Public and swappable. Each forwarded call reads it at call time, so assigning a new store
     * redirects later calls at once.
     */
    public DeviceStore delegate;

    @Override
    public <T extends AbstractDevice> T getDevice(DeviceType type, String deviceId) {
        // The type T is fixed by the caller's assignment, while the delegate decides what object
        // actually comes back.
        return delegate.getDevice(type, deviceId);
    }

    @Override
    public String getMaster(String id) {
        return delegate.getMaster(id);
    }

    @Override
    public void load(ResultCallback<Void, CloudError> callback) {
        delegate.load(callback);
    }

    @Override
    public void addBridge(AlfredBridge bridge) {
        delegate.addBridge(bridge);
    }

    @Override
    public void addLock(AlfredLock lock) {
        delegate.addLock(lock);
    }

    @Override
    public AlfredLock findLock(String id) {
        return delegate.findLock(id);
    }

    @Override
    public List<KdsLock> getKdsLocks() {
        return delegate.getKdsLocks();
    }

    @Override
    public AlfredDevices getDevices() {
        return delegate.getDevices();
    }

    @Override
    public void removeKdsLock(String id) {
        delegate.removeKdsLock(id);
    }

    @Override
    public DeviceListBean getDeviceList() {
        return delegate.getDeviceList();
    }

    @Override
    public AlfredBridge findBridge(String id) {
        return delegate.findBridge(id);
    }

    /**
     * Registers a lock the account has just bound, as the cloud's bean describes it (KdsLock.setDetails adds it to
     * the store); the bind token (raw) is not read again, the next device list load brings the lock in full.
     */
    public void addDevice(String raw, KdsLockBean bean) {
        new KdsLock().setDetails(bean);
    }

    @Override
    public KdsLock findKdsLock(String id) {
        return delegate.findKdsLock(id);
    }
}
