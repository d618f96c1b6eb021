/*
 * Process-wide static store for the user's security details and the cached device, lock, gateway,
 * bridge and time zone lists, shared across the library without an instance.
 */
package com.elrifen.library.context;

import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.TimeZoneItem;
import com.elrifen.library.core.model.DeviceListBean;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppState {
   /*-----------------------------------------------------------------------------
   | User Information
   ------------------------------------------------------------------------------*/

    public static String securityId;
    /**
     * Plain static fields with no synchronization; the getters return them as they are.
     */
    public static int securityVersion;

    public static String keyName;
    public static int keyVersion;

    public static String getSecurityId() {
        return securityId;
    }

    public static int getSecurityVersion() {
        return securityVersion;
    }

    public static String getKeyName() {
        return keyName;
    }

    public static int getKeyVersion() {
        return keyVersion;
    }

   /*-----------------------------------------------------------------------------
   | Data
   ------------------------------------------------------------------------------*/

    public final static DeviceListBean deviceList = new DeviceListBean();
    /**
     * Each list is wrapped with Collections.synchronizedList, so single calls are synchronized,
     * but iterating one still needs a synchronized block on the list itself, as that wrapper
     * requires.
     */
    public final static List<KdsLock> kdsLocks = Collections.synchronizedList(new ArrayList<>());
    public final static List<Gateway> gateways = Collections.synchronizedList(new ArrayList<>());
    public final static List<AlfredLock> alfredLocks = Collections.synchronizedList(new ArrayList<>());
    public final static List<AlfredBridge> alfredBridges = Collections.synchronizedList(new ArrayList<>());
    public final static List<TimeZoneItem> timeZones = Collections.synchronizedList(new ArrayList<>());
    public final static List<TimeZoneItem> timeZoneItems = Collections.synchronizedList(new ArrayList<>());

}
