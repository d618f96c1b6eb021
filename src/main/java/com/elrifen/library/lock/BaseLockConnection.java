/*
 * Base for objects that follow the shared lock connection and receive its events on their own task
 * runner. The constructor wraps this object in a SessionInfo and registers that with the
 * BleManager singleton, so connection events arrive through the ConnectionListener methods below.
 * Each of those is final and only posts a prebuilt dispatcher task through postTask with the
 * event's arguments. The dispatcher then unpacks them and calls the matching onLock hook, which
 * subclasses implement. checkConnectable lets callers test whether a connect may proceed before
 * calling connectLock.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredError;

public abstract class BaseLockConnection
        extends TimedTaskRunner
        implements ConnectionListener, OperationMarker
{
    // -------------------------------------------------------------------------
    // Field(s)
    // -------------------------------------------------------------------------
    public SessionInfo sessionHandler;

    /**
     * Taken from BleManager.getInstance, so every connection object shares one manager and its one
     * transceiver.
     */
    public BleManager connectionManager;

    // -------------------------------------------------------------------------
    // Constructor(s)
    // -------------------------------------------------------------------------
    public BaseLockConnection(final String lifecycleTag) {
        // This object is passed twice, as both the listener and the operation marker that
        // SessionInfo receives.
        this.sessionHandler = new SessionInfo(lifecycleTag, this, this);
        this.connectionManager = BleManager.getInstance();
        // Registration happens during construction, so an instance receives events from the moment
        // it exists, before any subclass constructor body has run.
        this.connectionManager.register(this.sessionHandler);
    }

    // -------------------------------------------------------------------------
    // Implement(s)
    // -------------------------------------------------------------------------
    public AlfredError checkConnectable(
            final String deviceId, final boolean b_address)
    {
        // With b_address set, the caller wants to reuse the current connection, so a device must
        // exist and carry the same deviceId; a link to lock "A" checked with deviceId "B" gives
        // CONNECTION_OCCUPIED. Without it, any live connection blocks a new one.
        if (b_address) {
            if (this.connectionManager.transceiver.device == null)
                return AlfredError.CONNECTION_NOT_CREATED;
            // TextUtils.equals is null-safe, so a null deviceId matches a device whose deviceId is
            // also null.
            if (!TextUtils.equals(deviceId, this.connectionManager.transceiver.device.deviceId))
                return AlfredError.CONNECTION_OCCUPIED;
        }
        else {
            if (this.connectionManager.isConnected())
                return AlfredError.CONNECTION_OCCUPIED;
        }
        // NONE_ERROR is returned instead of null, so callers compare against it to detect success.
        return AlfredError.NONE_ERROR;
    }

    // -------------------------------------------------------------------------
    // Loop Task(s)
    // -------------------------------------------------------------------------
    public final VarargsTask<DeviceInfo> connectedDispatcher = new VarargsTask<DeviceInfo>() {
        // Each dispatcher reads its arguments by position from the varargs array given to
        // postTask; for this one objects[0] is the connected device.
        @Override
        public void execute(DeviceInfo[] objects) {
            // Connected
            onLockConnected(objects[0]);
        }
    };

    public final VarargsTask<DeviceInfo> disconnectedDispatcher = new VarargsTask<DeviceInfo>() {
        @Override
        public void execute(DeviceInfo[] objects) {
            // Disconnected
            onLockDisconnected(objects[0]);
        }
    };

    /**
     * The casts assume postTask was given the DeviceInfo first and the AlfredError second, as
     * onConnectFailed does; swapping them would throw ClassCastException here.
     */
    public final VarargsTask<Object> errorDispatcher = new VarargsTask<Object>() {
        @Override
        public void execute(Object[] objects) {
            DeviceInfo deviceInfo = (DeviceInfo) objects[0];
            AlfredError error = (AlfredError) objects[1];
            onLockError(deviceInfo, error);
        }
    };

    public final VarargsTask<DeviceInfo> stateDispatcher = new VarargsTask<DeviceInfo>() {
        @Override
        public void execute(DeviceInfo[] objects) {
            // State Changed
            onLockStateChanged(objects[0]);
        }
    };

    /**
     * Unlike the other dispatchers this one calls a hook with an empty default body, so subclasses
     * need not handle records.
     */
    public final VarargsTask<KdsLockRecord> recordDispatcher = new VarargsTask<KdsLockRecord>() {
        @Override
        public void execute(KdsLockRecord[] objects) {
            // Record Generated
            onRecordReceived(objects[0]);
        }
    };

    // -------------------------------------------------------------------------
    // Connection Listener(s)
    // -------------------------------------------------------------------------
    public abstract void onLockConnected(final DeviceInfo deviceInfo);

    public abstract void onLockDisconnected(final DeviceInfo deviceInfo);

    public abstract void onLockError(
            final DeviceInfo deviceInfo, final AlfredError error);

    public abstract void onLockStateChanged(final DeviceInfo deviceInfo);

    /**
     * Not abstract, so records are dropped unless a subclass overrides it.
     */
    public void onRecordReceived(final KdsLockRecord record) {}

    /**
     * The listener methods are final so subclasses cannot bypass the posted dispatch; they
     * override the onLock hooks instead.
     */
    @Override
    public final void onConnected(final DeviceInfo deviceInfo) {
        this.postTask(this.connectedDispatcher, deviceInfo);
    }

    @Override
    public final void onConnectFailed(
            final DeviceInfo deviceInfo,
            final AlfredError error
    ) {
        // Argument order here must match the casts in errorDispatcher.
        this.postTask(this.errorDispatcher, deviceInfo, error);
    }

    @Override
    public final void onDisconnected(final DeviceInfo deviceInfo) {
        this.postTask(this.disconnectedDispatcher, deviceInfo);
    }

    @Override
    public final void onConnectedUpdateMode(final DeviceInfo deviceInfo) {
        // Connected in update mode: posted through stateDispatcher, so subclasses see it in
        // onLockStateChanged.
        this.postTask(this.stateDispatcher, deviceInfo);
    }

    // -------------------------------------------------------------------------
    // Operation(s)
    // -------------------------------------------------------------------------
    public final void connectLock(DeviceInfo device) {
        // Delegates straight to the shared manager; the outcome arrives later through the listener
        // methods above, not as a return value.
        this.connectionManager.connectLock(device);
    }
}
