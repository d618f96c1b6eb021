/*
 * Adds to the sub-device task scheduler a background thread that gathers the time zone list for
 * the gateway. It reads cloud data if the gateway supports it and the bundled file otherwise, then
 * hands the converted zones to a network-style callback.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.INetCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.TimeZoneItem;
import com.elrifen.library.context.AppState;
import com.elrifen.library.model.AlfredTimeZone;
import com.elrifen.library.timezone.TimeZoneManager;

import java.util.ArrayList;
import java.util.List;

public abstract class GatewayTimeZoneBase extends SubDeviceTaskBase {
    public GatewayTimeZoneBase(Gateway gateway) {
        super(gateway);
    }

    public class TimeZoneLoader extends Thread {

        public INetCallback<List<AlfredTimeZone>> callback;

        public TimeZoneLoader(INetCallback<List<AlfredTimeZone>> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            List<AlfredTimeZone> zones = new ArrayList<>();
            List<TimeZoneItem> items;

            if (gateway.isSupportCloudTimeZone()) {
                trace("# We will use cloud timezone data");
                items = AppState.timeZones;
                if (items.size() == 0)
                    TimeZoneManager.getInstance().initFromCloud();
            } else {
                trace("# We will use local timezone data");
                items = AppState.timeZoneItems;
                if (items.size() == 0)
                    TimeZoneManager.getInstance().initFromFile();
            }

            // Items are converted in list order; an empty list still reaches the callback as an
            // empty result, since run never calls onError.
            for (TimeZoneItem item : items)
                zones.add(item.convert());

            // A null callback just discards the converted list.
            if (callback != null)
                callback.onSuccess(zones);
        }
    }
}
