/*
 * Puts one task into LockTaskManager's shared queue as a sent setting request and feeds hand-built
 * status frames to the manager's notify callback. It then checks whether the task's listener got
 * an error, the frame or nothing, and whether the task left the queue.
 */
package com.elrifen.library.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elrifen.library.model.AlfredError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** How a frame from the lock answers the write task at the head of the queue (LockTaskManager). */
@RunWith(RobolectricTestRunner.class)
public class LockReplyRulesTest {
    private static final String NOTIFY = "0000ffe4-0000-1000-8000-00805f9b34fb";
    private final LockTaskManager manager = LockTaskManager.getInstance();
    private final AtomicReference<Object> answer = new AtomicReference<>();

    /** A setting request (0x06) with TSN 0x21, sent and waiting for its status. */
    @Before
    public void setUp() {
        // The queue is static and shared, so it is emptied before and after each test to keep the
        // prepared task at its head.
        LockTaskQueue.taskQueue.clear();
        LockTaskQueue.Task task = manager.new Task(1, "0000ffe9-0000-1000-8000-00805f9b34fb", new ResultListener() {
            public void onSuccess(byte[] data) { answer.set(data); }
            public void onError(AlfredError error) { answer.set(error); }
        });
        task.commandCode = 0x06;
        task.sequenceNumber = 0x21;
        task.state = 1;
        LockTaskQueue.taskQueue.add(task);
    }

    @After
    public void tearDown() {
        LockTaskQueue.taskQueue.clear();
    }

    /**
     * A 20-byte frame that sets only the TSN at index 1, the command code at index 3 and the
     * return code at index 4; all other bytes stay zero.
     */
    private static byte[] status(int tsn, int command, int code) {
        byte[] frame = new byte[20];
        frame[1] = (byte) tsn;
        frame[3] = (byte) command;
        frame[4] = (byte) code;
        return frame;
    }

    @Test
    public void statusWithANonZeroReturnCodeFailsTheRequest() {
        manager.notifyCallback.onDataReceived(NOTIFY, status(0x21, 0x06, 0x85));
        assertEquals(AlfredError.BLE_REQUEST_INVALID_FIELD, answer.get());
        assertEquals(0, LockTaskQueue.taskQueue.size());
    }

    @Test
    public void statusOfAnotherTsnIsNotTheReply() {
        // TSN 0x22 doesn't match the task's 0x21, so the frame is ignored and the task keeps
        // waiting for the next one.
        manager.notifyCallback.onDataReceived(NOTIFY, status(0x22, 0x06, 0x85));
        assertNull(answer.get());
        assertEquals(1, LockTaskQueue.taskQueue.size());
        manager.notifyCallback.onDataReceived(NOTIFY, status(0x21, 0x06, 0));
        assertArrayEquals(status(0x21, 0x06, 0), (byte[]) answer.get());
        assertEquals(0, LockTaskQueue.taskQueue.size());
    }
}
