/*
 * Implements INetPost on top of the device store, the device unbinder and the device API, turning
 * their CloudError and JSON results into INetCallback calls with a code and message. Listing
 * devices loads the store and hands back its collection. Fetching one device first checks the
 * callback's generic type against the device type, then loads the store if the device is unknown
 * or refreshes the known device, and in both cases resolveDevice looks the lock or bridge up in
 * the store again. Lock records are parsed from JSON with Gson, and unbinding is handed to
 * DeviceUnbinder.
 */
package com.elrifen.library.device2;

import com.elrifen.library.INetCallback;
import com.elrifen.library.INetPost;
import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.device.DeviceStoreProxy;
import com.elrifen.library.device.DeviceUnbinder;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevice;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockRecordBean;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;

public class NetPostFactory extends BaseComponent implements INetPost {

    public static volatile NetPostFactory instance;

    /**
     * Double-checked locking on the volatile field keeps one shared instance even when several
     * threads make the first call together.
     */
    public static NetPostFactory getInstance() {
        if (instance == null) {
            synchronized (NetPostFactory.class) {
                if (instance == null) {
                    instance = new NetPostFactory();
                }
            }
        }

        return instance;
    }

    @Override
    public void queryDevices(final INetCallback<AlfredDevices> callback) {
        DeviceStoreProxy storage = DeviceStoreProxy.getInstance();
        // The store is reloaded on every query, so the devices handed back are those present once
        // the load has finished.
        storage.delegate.load(new ResultCallback<Void, CloudError>() {
            @Override
            public void onSucc(Void vo) {
                if (callback != null) {
                    callback.onSuccess(
                            DeviceStoreProxy.getInstance().delegate.getDevices());
                }
            }

            @Override
            public void onFail(CloudError error) {
                if (callback != null) {
                    // A failed load passes the CloudError's code and message through unchanged.
                    callback.onError(error.getCode(), error.getMsg());
                }
            }
        });
    }

    @Override
    public <DEVICE extends AlfredDevice> void fetchDevice(final String deviceId, final DeviceType deviceType, final INetCallback<DEVICE> callback) {
        // With no callback there is nowhere to report, so no type check, load or refresh takes
        // place.
        if (callback == null) {
            return;
        }

        try {
            // The DEVICE argument is read from the callback's first implemented interface, so the
            // callback must be a class directly implementing a parameterized INetCallback, e.g.
            // new INetCallback<AlfredLock>(){...}; a lambda or a class without such an interface
            // makes the cast or index throw, which is reported as an illegal parameter.
            Type type = callback.getClass().getGenericInterfaces()[0];
            ParameterizedType parameterized = (ParameterizedType) type;
            Type[] typeArguments = parameterized.getActualTypeArguments();

            // DOOR_LOCK needs AlfredLock and GATEWAY needs AlfredBridge; other types pass unchecked.
            switch (deviceType) {
                case DOOR_LOCK:
                    // The comparison needs the exact class, so a callback typed with a supertype
                    // such as AlfredDevice is rejected for a door lock.
                    if (typeArguments[0] != AlfredLock.class) {
                        throw new Exception(
                                String.format(Locale.getDefault(),
                                        "Unexpected DEVICE class!"));
                    }
                    break;
                case GATEWAY:
                    if (typeArguments[0] != AlfredBridge.class) {
                        throw new Exception(
                                String.format(Locale.getDefault(),
                                        "Unexpected DEVICE class!"));
                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure in the check, including the cast or index errors, reports code -1 with
            // the illegal-parameter description and stops before any network or store work.
            callback.onError(-1, AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
            return;
        }

        // A device missing from the store triggers a full store load; if it is still missing
        // afterwards, resolveDevice reports an illegal device.
        AbstractDevice device = DeviceStoreProxy.getInstance().delegate.getDevice(deviceType, deviceId);
        if (device == null) {
            DeviceStoreProxy storage = DeviceStoreProxy.getInstance();
            storage.delegate.load(new ResultCallback<Void, CloudError>() {
                @Override
                public void onSucc(Void vo) {
                    resolveDevice(NetPostFactory.this, deviceId, deviceType, callback);
                }

                @Override
                public void onFail(CloudError error) {
                    callback.onError(error.getCode(), error.getMsg());
                }
            });
            return;
        }

        // A known device refreshes its details first, then resolves from the store. The device
        // passes itself to onSucc, so the result type is Object.
        device.fetchDetails(new ResultCallback<Object, CloudError>() {
            @Override
            public void onSucc(Object vo) {
                // The result is looked up in the store by id instead of using vo, so the callback
                // receives the store's lock or bridge object.
                resolveDevice(NetPostFactory.this, deviceId, deviceType, callback);
            }

            @Override
            public void onFail(CloudError error) {
                callback.onError(error.getCode(), error.getMsg());
            }
        });
    }

    @Override
    public void fetchLockRecords(String lockId, String alertId, int pageIndex, int pageSize, final INetCallback<AlfredLockRecordBean> callback) {
        DeviceApi deviceApi = ByteCodec.deviceApi;
        CloudCallback cloudCallback = new CloudCallback<JsonObject>() {
            @Override
            public void onSucc(JsonObject content) {
                try {
                    Gson gson = new Gson();
                    // Gson maps the JSON content straight onto the record bean; null content
                    // yields null records and code -1 with the illegal-format text, while a parse
                    // exception gives code -1 with the request-failed text.
                    AlfredLockRecordBean records = gson.fromJson(content, AlfredLockRecordBean.class);
                    if (records == null) {
                        error("# Cloud records json data is null!!!");
                        callback.onError(-1, AlfredError.RESPONSE_ILLEGAL_FORMAT.toDescription());

                    } else {
                        if (callback != null) {
                            callback.onSuccess(records);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(-1, AlfredError.REQUEST_FAILED.toDescription());
                    }
                }
            }

            @Override
            public void onFail(CloudError error) {
                // A cloud failure forwards its own code and message.
                if (callback != null) {
                    callback.onError(error.getCode(), error.getMsg());
                }
            }
        };
        deviceApi.queryDeviceLogs(lockId, alertId, pageSize, pageIndex, cloudCallback);
    }

    @Override
    public void unbindDevice(String deviceId, DeviceType deviceType, final INetCallback<Void> callback) {
        // DeviceUnbinder does the unbinding; success is reported with a null payload because the
        // result type is Void.
        DeviceUnbinder.getInstance().unbindDevice(deviceId, deviceType, new AlfredCallback<Void, CloudError>() {
            @Override
            public void onSucc(Void content) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(CloudError error) {
                if (callback != null) {
                    callback.onError(error.getCode(), error.getMsg());
                }
            }
        });
    }

    @Override
    public void renameDevice(String deviceId, String deviceName, INetCallback<Void> callback) {
    }

    // Hands the loaded lock or bridge to the callback; other device types are ignored.
    public static void resolveDevice(NetPostFactory factory, String deviceId, DeviceType deviceType, INetCallback callback) {
        // A missing lock or bridge becomes an exception carrying the illegal-device text, which
        // the catch reports with code -1 and that message.
        try {
            AlfredDevice device;
            switch (deviceType) {
                case DOOR_LOCK:
                    device = DeviceStoreProxy.getInstance().delegate.findLock(deviceId);
                    if (device == null) {
                        throw new Exception(AlfredError.ILLEGAL_DEVICE.toDescription());
                    }
                    break;
                case GATEWAY:
                    device = DeviceStoreProxy.getInstance().delegate.findBridge(deviceId);
                    if (device == null) {
                        throw new Exception(AlfredError.ILLEGAL_DEVICE.toDescription());
                    }
                    break;
                // Returning here never calls the callback, so a fetchDevice for any other device
                // type gets neither a success nor an error.
                default:
                    return;
            }
            // The callback is raw, so the device goes through unchecked; the class check in
            // fetchDevice is what keeps it matching the caller's DEVICE for locks and bridges.
            callback.onSuccess(device);
        } catch (Exception e) {
            callback.onError(-1, e.getMessage());
        }
    }
}
