/*
 * Coordinates BLE traffic with the bound lock through the shared LockTaskQueue.taskQueue, whose
 * head is the task being performed. Callers add write tasks with enqueueWriteTask. Incoming data
 * arrives through notifyCallback: unsolicited reports on the notify uuid go to ResponseDispatcher
 * and are acknowledged, while other frames are treated as replies that complete or fail the head
 * task. Every method that touches the queue locks on it, and each completion path acts only when
 * the head's command code, TSN or uuid matches. Link events reach failListener through
 * connectionCallback.
 */
package com.elrifen.library.lock;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.elrifen.library.bluetooth.ConnectionCallback;
import com.elrifen.library.core.model.BleLockRetCode;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The Task Manager
 *
 * @see LockGattConnection
 * <p>
 * pick the first item(the pivot) of queue to perform
 */
public final class LockTaskManager extends LockTaskQueue {

    /**
     * Marked volatile so the double-checked lock in getInstance publishes a fully built instance
     * without locking on every call.
     */
    public static volatile LockTaskManager instance;

    public static LockTaskManager getInstance() {
        if (null == instance) {
            // The lock is taken on LockGattConnection.class rather than on this class.
            synchronized (LockGattConnection.class) {
                if (null == instance) {
                    instance = new LockTaskManager();
                }
            }
        }
        return instance;
    }

    // - 绑定的蓝牙锁
    public DeviceInfo device;
    // - 底层帧处理器
    public ResponseDispatcher frameHandler;
    // - 底层通信服务
    public LockGattConnection bleClient;

    public LockTaskManager() {
        bleClient = LockGattConnection.getInstance();
        frameHandler = ResponseDispatcher.getInstance();
    }

    /**
     * 写操作完成告知
     */
    public void onWriteFinish(final byte cmd) {
        // Removes the head only when its command code equals cmd; otherwise the queue is left as
        // it is, and no callback is invoked either way.
        final LinkedBlockingQueue<Task> taskQueue = LockTaskQueue.taskQueue;
        synchronized (taskQueue) {
            verbose("# Checking performing task ...");

            // - Check current task state
            if (taskQueue.isEmpty()) {
                verbose("# Task queue is empty");
                return;
            }

            final Task task = taskQueue.peek();
            if (null == task) {
                taskQueue.remove();
                return;
            }
            verbose("# [writeFinish] Pick one task %s", task.toString());

            // - cmd不对, skip
            if (task.commandCode != cmd) {
                verbose("# Currently performing task cmd is not 0x%02X, skip!", cmd);
                return;
            }

            // remove it as finished
            verbose("# This task will be removd");
            taskQueue.remove();
        }
    }

    /**
     * 添加写任务
     */
    public void enqueueWriteTask(final byte cmd, final byte[] payload, final long timeoutMs, final ResultListener listener) {
        // Type 1 marks a write task. Its uuid is the same one notifyCallback sends acks on, and
        // onFrameSendFailed matches failures against it.
        verbose("Adding WRITE-Task for 0x%02X with frame \"%s\"", cmd, ByteCodec.bytesToHex(payload));
        // - type 1: write task
        final Task task = new Task(1, "0000ffe9-0000-1000-8000-00805f9b34fb", listener);

        // - command code
        task.commandCode = cmd;

        // - frame payload
        if (null != payload && 0 < payload.length) {
            // The payload is copied, so later changes to the caller's array do not reach the task.
            // A null or empty payload leaves both payload and sequenceNumber unset.
            task.payload = new byte[payload.length];
            System.arraycopy(payload, 0, task.payload, 0, payload.length);
            // Byte 1 of the frame is the TSN that onWriteTaskResponse matches replies against, so
            // the payload must be at least 2 bytes long; a 1-byte payload throws here.
            task.sequenceNumber = payload[1];
        }

        // - timeout
        task.timeoutMs = timeoutMs;

        // - Enqueue
        addTask(task);
    }

    /**
     * 底层蓝牙连接失败
     */
    public ConnectionListener failListener;

    /**
     * Completes the head task with a characteristic read result, matched by comparing task.uuid
     * with the characteristic uuid.
     */
    public final void onReadTaskResponse(final String uuid, final byte[] value) {
        final LinkedBlockingQueue<Task> taskQueue = LockTaskQueue.taskQueue;
        synchronized (taskQueue) {
            verbose("onReadTaskResponse(uuid: \"%s\", value: %s)", uuid, ByteCodec.bytesToHex(value));

            // - nil
            if (taskQueue.isEmpty()) {
                verbose("# Task queue is empty");
                return;
            }

            // - Pick the first task
            final Task task = taskQueue.peek();
            if (null == task) {
                taskQueue.remove();
                return;
            }
            verbose("# [onReadTaskResponse] Pick one task %s", task.toString());

            // - Check uuid
            if (!TextUtils.equals(task.uuid, uuid)) {
                // On a uuid mismatch the value is dropped and the head stays queued without its
                // callback being called.
                warn("Received uuid is not for the currently performing task!");
                return;
            }

            // - Callback
            if (null != task.callback) {
                // The callback runs inside the synchronized block, so it holds the queue lock
                // while it executes.
                task.callback.onSuccess(value);
            }

            // remove it as finished
            verbose("# This task will be removd");
            taskQueue.remove();
        }
    }

    public final void onWriteTaskResponse(final byte[] value) {
        // Five bytes are needed because the checks below read the TSN at index 1 and the status at
        // index 4.
        if (null == value || value.length < 5) {
            warn("Received frame is too short, skip!");
            return;
        }

        final LinkedBlockingQueue<Task> taskQueue = LockTaskQueue.taskQueue;
        synchronized (taskQueue) {
            verbose("onWriteTaskResponse(cmd: 0x%02X, value: %s)",
                    value[3],
                    ByteCodec.bytesToHex(value));

            // - nil
            if (taskQueue.isEmpty()) {
                verbose("# Task queue is empty");
                return;
            }

            // - Pick the first task
            final Task task = taskQueue.peek();
            if (null == task) {
                taskQueue.remove();
                return;
            }
            verbose("# [onWriteTaskResponse] Pick one task %s", task.toString());

            // - Check TSN
            if (value[1] != task.sequenceNumber) {
                // A reply with a different TSN is ignored, and the head keeps waiting.
                warn("Received TSN is not for the currently performing task!");
                return;
            }

            // - Callback
            if (value[0] != 0x00 || value[4] == 0x00) {
                // A reply succeeds when byte 0 is nonzero or status byte 4 is zero. For example,
                // {0x00, tsn, .., cmd, 0x00} succeeds, while {0x00, tsn, .., cmd, 0x05} takes the
                // error branch.
                if (null != task.callback) {
                    task.callback.onSuccess(value);
                }

                // - Multi-frame tasks stay queued
                if (frameHandler.isRegistered(task.commandCode)) {
                    // Commands registered with frameHandler stay at the head after success, so
                    // later frames of the same command still find this task; this method does not
                    // remove them.
                    return;
                }

            } else {

                // - Status: Error
                if (frameHandler.isRegistered(task.commandCode)) {
                    // Errors for registered commands go to the dispatcher instead of the task
                    // callback, and the task stays queued.
                    frameHandler.dispatchError(task.commandCode, value);
                    return;

                } else {
                    if (null != task.callback) {
                        // Byte 4 holds the status code, which BleLockRetCode turns into an
                        // AlfredError.
                        final BleLockRetCode retCode = BleLockRetCode.valueFrom(value[4]);
                        task.callback.onError(retCode.toError());
                    }
                }
            }

            // remove it as finished
            verbose("# This task will be removd");
            // Reached for unregistered commands on both success and error, so each such task is
            // removed even when it has no callback.
            taskQueue.remove();
        }
    }

    public final void onFrameSendFailed(final String uuid) {

        final LinkedBlockingQueue<Task> taskQueue = LockTaskQueue.taskQueue;
        synchronized (taskQueue) {

            // - nil
            if (taskQueue.isEmpty()) {
                verbose("# Task queue is empty");
                return;
            }

            // - Pick the first task
            final Task task = taskQueue.peek();
            if (null == task) {
                taskQueue.remove();
                return;
            }
            verbose("# [onFrameSendFailed] Pick one task %s", task.toString());

            // - Check uuid
            if (!TextUtils.equals(task.uuid, uuid)) {
                // Only the head is checked, so a failure for any other uuid is logged and
                // otherwise ignored.
                warn("Incoming uuid is not for the currently performing task!");
                return;
            }

            // - notify callback about the failure
            if (null != task.callback) {
                // The head task fails with REQUEST_FAILED and is then removed.
                task.callback.onError(AlfredError.REQUEST_FAILED);
            }

            // remove it as finished
            verbose("# This task will be removd");
            taskQueue.remove();
        }
    }

    /**
     * @return true if the head task is in state 1 (performing)
     */
    public boolean isBusying() {
        final LinkedBlockingQueue<Task> taskQueue = LockTaskQueue.taskQueue;
        synchronized (taskQueue) {

            // - nil
            if (taskQueue.isEmpty()) {
                verbose("# Task queue is empty");
                return false;
            }

            // - Pick the first task
            final Task task = taskQueue.peek();
            if (null == task) {
                taskQueue.remove();
                return false;
            }
            verbose("# [isBusying] Pick one task %s", task.toString());

            // Only the head's state is consulted, and an empty queue reads as not busy.
            return task.state == 1;
        }
    }

    /**
     * Each event reads failListener into a local variable once, so the null check and the call use
     * the same listener even if the field changes in between.
     */
    public ConnectionCallback connectionCallback = new ConnectionStateCallback() {
        @Override
        public void onConnected() {
            final ConnectionListener listener = failListener;
            if (null != listener) {
                listener.onConnected(LockTaskManager.this.device);
            }
        }

        @Override
        public void onConnectedUpdateMode() {
            final ConnectionListener listener = failListener;
            if (null != listener) {
                listener.onConnectedUpdateMode(LockTaskManager.this.device);
            }
        }

        @Override
        public void onDisconnected() {
            // The bound lock is dropped, so checkConnectable reports CONNECTION_NOT_CREATED
            // afterwards.
            final DeviceInfo device = LockTaskManager.this.device;
            // The listener still gets the device that was bound, because it is captured before the
            // field is cleared.
            LockTaskManager.this.device = null;
            final ConnectionListener listener = failListener;
            if (null != listener) {
                listener.onDisconnected(device);
            }
        }

        @Override
        public void onConnectFailed(final BluetoothDevice device, final AlfredError error) {
            trace("# onConnFail(%s)", error.toDescription());

            // - Notify listener
            final ConnectionListener listener = failListener;
            if (null != listener) {
                // The listener gets the bound DeviceInfo rather than the BluetoothDevice passed
                // in, and that value is null if no device is bound.
                listener.onConnectFailed(LockTaskManager.this.device, error);
            }
        }
    };

    public NotifyHandler notifyCallback = new NotifyHandler() {
        @Override
        public void onSendSuccess(final String uuid, final byte[] value) {
            // A write task stays running until its reply frame arrives.
        }

        @Override
        public void onSendError(final String uuid, final int status) {
            verbose("# onSendFail(\"%s\", %d)", uuid, status);
            // A failed write fails the head task only if its uuid matches.
            onFrameSendFailed(uuid);
        }

        @Override
        public void onDataReceived(final String uuid, final byte[] value) {
            verbose("# onRecive(\"%s\", %s)", uuid, ByteCodec.bytesToHex(value));

            // Frames on this uuid are routed by the command code in byte 3; values on any other
            // uuid are treated as the result of a read task.
            if ("0000ffe4-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                // Four bytes cover the command code read by the switch, so shorter frames are
                // dropped.
                if (null == value || value.length < 4) {
                    warn("Received frame is too short, skip!");
                    return;
                }

                switch (value[3]) {
                    // Codes 0x04 and 0x19 go to the dispatcher without an ack being sent.
                    case 0x04:
                        trace("Recive inquire record response");
                        frameHandler.dispatchFrame(value);
                        return;

                    case 0x05:
                        trace("Recive operation report");
                        if (frameHandler.dispatchFrame(value)) {
                            // For the report codes, an ack is sent only when dispatchFrame returns
                            // true; it echoes the frame's TSN with command and count set to zero.
                            // For example, a report with TSN 0x2A gets a 20-byte ack whose byte 1
                            // is 0x2A.
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x07:
                        trace("Recive alarm report");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x08:
                        trace("Recive encryption key report");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x0A:
                        trace("Recive lock key user type report");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x1A:
                        trace("Recive records report");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x1B:
                        trace("Recive operation ex report");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x0C:
                        trace("Recive check lock weekly schedule response");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x0F:
                        trace("Recive check lock period schedule response");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x19:
                        trace("Recive get records response");
                        frameHandler.dispatchFrame(value);
                        return;

                    case 0x1C:
                        trace("Recive check lock code ex response");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x11:
                        trace("Recive check lock code response");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x12:
                        trace("Recive check lock base info response");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    case 0x17:
                        trace("Recive check lock parameter info response");
                        if (frameHandler.dispatchFrame(value)) {
                            final byte[] ack = LockFrameUtils.buildAckFrame(value[1], (byte) 0x0, (byte) 0x0);
                            bleClient.sendData("0000ffe9-0000-1000-8000-00805f9b34fb", ack);
                        }
                        return;

                    default:
                        // Any other code is taken as the reply to the head write task and matched
                        // there by TSN.
                        onWriteTaskResponse(value);
                        return;
                }

            } else {
                // Completes a read task whose uuid matches this one.
                onReadTaskResponse(uuid, value);
            }
        }
    };

    /**
     * GATT link events of the lock connection; GattTransceiver casts its callback to this type.
     */
    public interface ConnectionStateCallback extends ConnectionCallback {
    }

    /**
     * Data events of the lock's characteristics: received values, and the outcome of each write.
     */
    public interface NotifyHandler extends EmptyContract.Marker {
        void onDataReceived(String uuid, byte[] value);

        void onSendSuccess(String uuid, byte[] value);

        void onSendError(String uuid, int status);
    }
}
