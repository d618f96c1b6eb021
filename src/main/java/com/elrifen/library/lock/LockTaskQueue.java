/*
 * Serializes lock commands through one process-wide FIFO queue that a single scheduled thread,
 * started by the first addTask, polls every 20 ms. Each poll looks only at the head task. A new
 * task is sent and marked running, while a send failure reports REQUEST_FAILED and drops the task.
 * A running task stays at the head and blocks the tasks behind it; in this file only a
 * REQUEST_TIMEOUT removes it. The queue, the executor and the sequence counter are static and
 * shared by all instances.
 */
package com.elrifen.library.lock;

import android.os.SystemClock;

import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.model.AlfredError;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class LockTaskQueue extends BaseComponent {

  private final static byte STATE_NEW = 0;
  private final static byte STATE_RUNNING = 1;

  public final static LinkedBlockingQueue<Task> taskQueue = new LinkedBlockingQueue<>();
  public static ScheduledExecutorService executor;
  public static byte sequence = 0x00; // Sequence number

  public final Runnable loopRunnable = new Runnable() {
    @Override
    public void run() {
      // This catch is needed because a scheduled executor stops repeating a task once a run
      // throws, which would halt the queue for good.
      try {
        handleLockTask();
      } catch (Exception ignored) {

      }
    }
  };

  public final void addTask(Task task) {
    try {
      verbose("# Task queue add task %s!", taskQueue.add(task) ? "successfully" : "failded");
    } catch (Exception ignored) {
    }
    // The loop starts with the first task and then runs for the life of the process.
    synchronized (taskQueue) {
      // Checked under the queue lock so that concurrent first adds create only one executor.
      if (executor == null) {
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(loopRunnable, 0, 20, TimeUnit.MILLISECONDS);
      }
    }
  }

  public final void handleLockTask() {
    synchronized (taskQueue) {
      if (taskQueue.isEmpty()) {
        return;
      }

      Task task = taskQueue.peek();
      if (task == null) {
        taskQueue.remove();
        return;
      }

      verbose("# [handleLockTask] Pick one task %s", task.toString());

      switch (task.state) {
        case STATE_NEW:
          boolean taskIsOK = task.send();
          if (taskIsOK) {
            verbose("# This task runs successfully");
          } else {
            verbose("# This task runs failed!!!");
            if (task.callback != null) {
              task.callback.onError(AlfredError.REQUEST_FAILED);
            }
            verbose("# This task will be removd");
            taskQueue.remove();
          }
          break;
        case STATE_RUNNING:
          if (task.isTimedOut()) {
            if (task.callback != null) {
              task.callback.onError(AlfredError.REQUEST_TIMEOUT);
            }
            verbose("# This task will be removd");
            taskQueue.remove();
          }
      }
    }
  }

  public final class Task {

    public int id;
    public String uuid;

    public int state;

    public byte commandCode; // Command code of current task
    public byte[] payload;
    public byte sequenceNumber;

    public long timeoutMs;
    public long startTime;

    public ResultListener callback;

    public Task(int id, String uuid, ResultListener callback) {
      this.id = id;
      this.state = STATE_NEW;
      this.uuid = uuid;
      this.callback = callback;
      this.commandCode = 0;
      this.payload = null;
      this.sequenceNumber = 0x00; // zero is an invalid value
      this.timeoutMs = 0;
      this.startTime = 0;
    }

    /**
     * Check whether this task timed out!
     */
    public boolean isTimedOut() {
      if (state != STATE_RUNNING) {
        verbose("# This task is not running, skip!");
        return false;
      }

      // A zero timeout, the constructor default, means the task never expires here and stays at
      // the head until something else removes it.
      if (timeoutMs == 0) {
        verbose("# This task runs never timeout, skip!");
        return false;
      }

      // Uses elapsedRealtime, which is monotonic, so wall-clock changes do not affect timeouts.
      // For example, a task started at 1000 with timeoutMs 5000 times out from 6000 onward,
      // because 5000 >= 5000.
      long timeRunning = SystemClock.elapsedRealtime() - startTime;
      if (timeRunning >= timeoutMs) {
        verbose("# This task runs timeout!(runs %d ms, timeout %d ms)", timeRunning, timeoutMs);
        return true;
      } else {
        verbose("# This task runs %d ms (timeout %d ms) already", timeRunning, timeoutMs);
        return false;
      }
    }

    /**
     * Send the frame of this task to the lock
     *
     * @return True, if it is sent successfully, otherwise, false
     */
    public boolean send() {
      if (state == STATE_RUNNING) {
        verbose("# This task is already running, skip!");
        return true;
      }

      // A task gets its sequence number only once and keeps it on any later send. The shared
      // counter wraps as a signed byte (0x7F to 0x80, 0xFF to 0x00) and skips zero, so 0xFF is
      // followed by 0x01.
      if (sequenceNumber == 0x00) {
        sequence++;
        if (sequence == 0x00) {
          sequence++;
        }
        sequenceNumber = sequence;
        // Only a 20-byte frame gets the number stamped into byte 1; other payloads are sent
        // unchanged.
        if (payload != null && payload.length == 20) {
          payload[1] = sequenceNumber;
        }
      }

      // The outer instance must be a LockTaskManager, otherwise this cast throws
      // ClassCastException.
      boolean status = ((LockTaskManager) LockTaskQueue.this).bleClient.sendData(uuid, payload);
      // State and start time change only after a successful send, so a failed send leaves the task
      // new and untimed.
      if (status) {
        state = STATE_RUNNING;
        startTime = SystemClock.elapsedRealtime();
      }
      return status;
    }

    @Override
    public String toString() {
      return String.format(Locale.getDefault(), "{%d, %d, \"%s\", 0x%02X}", id, state, uuid, commandCode);
    }

  }

}
