/*
 * Keeps the app's device data in the shared AppState collections and answers lookups from them.
 * Adding a bridge or lock replaces any entry with the same device ID and then appends the new one.
 * Finds scan the list in order and return the first match or null. clear empties all five
 * collections, and getDevices wraps the lock and bridge lists in a fresh AlfredDevices holder.
 */
package com.elrifen.library.device;

import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.context.AppState;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredLock;

import java.util.Iterator;
import java.util.List;

/**
 * Device local cache
 */
public class DeviceCache extends DeviceListRebuilder {

    /**
     * Lazily created by getInstance.
     */
    public static volatile DeviceCache instance;

    /**
     * The whole check runs under the class lock, so every caller gets the one instance and only
     * the first call creates it.
     */
    public static DeviceCache getInstance() {
        synchronized (DeviceCache.class) {
            if (instance == null) {
                synchronized (DeviceCache.class) {
                    if (instance == null) {
                        instance = new DeviceCache();
                    }
                }
            }
            return instance;
        }
    }

    @Override
    public String getMaster(String id) {
        // Returns null when AppState.deviceList has no general record for the id.
        DeviceGeneralBean deviceGeneral = AppState.deviceList.getDeviceGeneral(id);
        return deviceGeneral == null ? null : deviceGeneral.getMaster();
    }

    @Override
    public void addBridge(AlfredBridge bridge) {
        if (bridge == null) {
            return;
        }
        // Removes at most the first bridge whose ID matches, and then appends, so a re-added
        // bridge moves to the end: [A, B] plus a new A gives [B, A]. TextUtils.equals counts two
        // null IDs as equal.
        Iterator<AlfredBridge> iterator = AppState.alfredBridges.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getDeviceID(), bridge.getDeviceID())) {
                iterator.remove();
                break;
            }
        }
        AppState.alfredBridges.add(bridge);
    }

    @Override
    public void addLock(AlfredLock lock) {
        if (lock == null) {
            return;
        }
        // Same replace-then-append rule as addBridge, applied to locks.
        Iterator<AlfredLock> iterator = AppState.alfredLocks.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getDeviceID(), lock.getDeviceID())) {
                iterator.remove();
                break;
            }
        }
        AppState.alfredLocks.add(lock);
    }

    @Override
    public AlfredLock findLock(String id) {
        // A null id matches a lock whose device ID is null.
        for (AlfredLock lock : AppState.alfredLocks) {
            if (TextUtils.equals(lock.getDeviceID(), id)) {
                return lock;
            }
        }
        return null;
    }

    @Override
    public List<KdsLock> getKdsLocks() {
        // Hands out the AppState list itself, so changes a caller makes show up in the cache.
        return AppState.kdsLocks;
    }

    public void clear() {
        // The general device list is emptied too, so getMaster returns null for every id after
        // this.
        AppState.deviceList.clear();
        AppState.kdsLocks.clear();
        AppState.gateways.clear();
        AppState.alfredLocks.clear();
        AppState.alfredBridges.clear();
    }

    @Override
    public AlfredDevices getDevices() {
        AlfredDevices devices = new AlfredDevices();
        devices.setLocks(AppState.alfredLocks);
        devices.setBridges(AppState.alfredBridges);
        return devices;
    }

    @Override
    public void removeKdsLock(String id) {
        // A null or empty id does nothing. Unlike addLock, this removes every KdsLock with that
        // did, not just the first one.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        for (Iterator<KdsLock> it = AppState.kdsLocks.iterator(); it.hasNext(); ) {
            if (id.equals(it.next().getDid())) {
                it.remove();
            }
        }
    }

    @Override
    public AlfredBridge findBridge(String id) {
        for (AlfredBridge bridge : AppState.alfredBridges) {
            if (TextUtils.equals(bridge.getDeviceID(), id)) {
                return bridge;
            }
        }
        return null;
    }

    @Override
    public KdsLock findKdsLock(String id) {
        // A null or empty id returns null without scanning.
        if (!TextUtils.isEmpty(id)) {
            for (KdsLock lock : AppState.kdsLocks) {
                if (id.equals(lock.getDid())) {
                    return lock;
                }
            }
        }
        return null;
    }
}
