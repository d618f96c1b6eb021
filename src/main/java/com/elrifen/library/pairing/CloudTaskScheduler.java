/*
 * Tracks cloud tasks from submission to a final success, failure or timeout. submit gives each
 * task an unused random sequence, stores it in the static pendingTasks map and calls its send. The
 * subclass then reports back by sequence through onTaskSent, onTaskSendFailed, onTaskChecked or
 * onTaskCheckFailed. The first successful send starts one static scheduled executor running
 * checkAllTasks, which asks each sent task to checkResult and fails those past their timeout.
 * Every path that reads or changes the map synchronizes on pendingTasks, and outcomes reach the
 * TaskCallback by way of postTask.
 */
package com.elrifen.library.pairing;

import android.os.SystemClock;
import android.util.SparseArray;

import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * @description 云端任务调度器，发送任务并定时检查其结果与超时
 *
 */
public abstract class CloudTaskScheduler extends BaseComponent {

    /**
     * Static, so every scheduler instance shares one sequence space and one lock; a task stays
     * here from submit until it succeeds, fails or times out.
     */
    public static final SparseArray<CheckedTask> pendingTasks = new SparseArray<CheckedTask>();
    /**
     * Static and shared like the map; startChecker builds a new executor only when this is null or
     * already shut down.
     */
    public static ScheduledExecutorService checkerExecutor;
    public final Runnable checker = new Runnable() {
        @Override
        public void run() {
            checkAllTasks();
        }
    };

    public final void submit(CheckedTask task) {
        synchronized (pendingTasks) {
            // Draws again until the random sequence is not already a key, so two pending tasks
            // never share one; holding the lock keeps a concurrent submit from taking the same
            // value in between.
            do {
                task.sequence = ByteCodec.randomPositiveInt();
            } while (pendingTasks.get(task.sequence) != null);
            debug("### Insert task%d {master: \"%s\", slave: \"%s\"}", task.sequence, task.master, task.slave);
            pendingTasks.put(task.sequence, task);
            debug("### Sending task%d request ...", task.sequence);
            // send runs with the lock held; Java monitors are reentrant, so an implementation may
            // call onTaskSent or onTaskSendFailed on this same thread before send returns.
            task.state = CheckedTask.STATE_TASK_SENDING;
            task.send();
        }
    }

    /**
     * This holds the lock on pendingTasks, like the check callbacks. The checker starts only after
     * the first successful send.
     */
    public final void onTaskSent(int sequence) {
        synchronized (pendingTasks) {
            CheckedTask task = pendingTasks.get(sequence);
            if (task == null) {
                error("### Invallid sequence %d!", sequence);
                return;
            }
            debug("### Task%d sent success", sequence);
            startChecker();
            // checkAllTasks polls and times only tasks in this state, so a task still SENDING is
            // left alone until this point.
            task.state = CheckedTask.STATE_TASK_SENT;
        }
    }

    /**
     * This also holds the lock. The failed task is removed, but the checker is not stopped even if
     * the map is now empty.
     */
    public final void onTaskSendFailed(int sequence, CloudError error) {
        synchronized (pendingTasks) {
            CheckedTask task = pendingTasks.get(sequence);
            if (task == null) {
                error("### Invallid sequence %d!", sequence);
                return;
            }
            error("### Task%d sent failed!(%d, %s)", sequence, error.getCode(), error.getMsg());
            task.fail(error);
            pendingTasks.remove(sequence);
        }
    }

    public final void onTaskChecked(int sequence) {
        synchronized (pendingTasks) {
            CheckedTask task = pendingTasks.get(sequence);
            if (task == null) {
                error("### Invallid sequence %d!", sequence);
                return;
            }
            debug("### Task%d checked successfully!", sequence);
            // Success is delivered by handing successRunnable to postTask, and that runnable calls
            // onSuccess only if a callback is set.
            postTask(task.successRunnable);
            pendingTasks.remove(sequence);
            // The executor stops once the last task is gone; a later onTaskSent starts a fresh
            // one.
            if (pendingTasks.size() == 0) {
                stopChecker();
            }
        }
    }

    public final void onTaskCheckFailed(int sequence, CloudError error) {
        synchronized (pendingTasks) {
            CheckedTask task = pendingTasks.get(sequence);
            if (task == null) {
                error("### Invallid sequence %d!", sequence);
                return;
            }
            error("### Task%d checked failed!(%d, %s)", sequence, error.getCode(), error.getMsg());
            task.fail(error);
            pendingTasks.remove(sequence);
            if (pendingTasks.size() == 0) {
                stopChecker();
            }
        }
    }

    private void startChecker() {
        trace("### startResultChecker ###");
        try {
            if (checkerExecutor != null && !checkerExecutor.isShutdown()) {
                warn("### resultChecker is running! ###");
            } else {
                checkerExecutor = Executors.newSingleThreadScheduledExecutor();
                // First run 500 ms after start, then 2000 ms after each run finishes, so a slow
                // checkResult delays the following checks rather than overlapping them.
                checkerExecutor.scheduleWithFixedDelay(checker, 500L, 2000L, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
        }
    }

    public final void checkAllTasks() {
        synchronized (pendingTasks) {
            // A tick that finds nothing pending shuts the executor down, which also covers the
            // executor left running after onTaskSendFailed.
            if (pendingTasks.size() == 0) {
                stopChecker();
                return;
            }
            // Timed-out sequences are collected and removed after the loop, because removing from
            // the SparseArray while walking it by index with valueAt would shift the remaining
            // entries.
            ArrayList<Integer> timeouts = new ArrayList<Integer>();
            for (int i = 0; i < pendingTasks.size(); ++i) {
                CheckedTask task = pendingTasks.valueAt(i);
                if (task.state == CheckedTask.STATE_TASK_SENT) {
                    // The timeout test comes before polling, so a task past its limit is failed
                    // with REQUEST_TIMEOUT and is not asked for its result on that tick.
                    if (task.isTimedOut()) {
                        task.fail(new CloudError(-1, AlfredError.REQUEST_TIMEOUT.toDescription()));
                        timeouts.add(task.sequence);
                    } else if (task.state != CheckedTask.STATE_TASK_RESULT_RECEIVED) {
                        debug("### Checking task%d result ...", task.sequence);
                        task.checkResult();
                    }
                }
            }
            for (int sequence : timeouts) {
                pendingTasks.remove(sequence);
            }
            if (pendingTasks.size() == 0) {
                stopChecker();
            }
        }
    }

    public final void stopChecker() {
        trace("### stopResultChecker ###");
        try {
            if (checkerExecutor != null && !checkerExecutor.isShutdown()) {
                // After shutdownNow, isShutdown reports true, so the next startChecker creates a
                // new executor instead of reusing this one.
                checkerExecutor.shutdownNow();
            } else {
                warn("### resultChecker is not running! ###");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inner and not static, so each task posts its callbacks through the enclosing scheduler's
     * postTask and logs through its trace.
     */
    public abstract class CheckedTask {

        static final int STATE_TASK_IDLE = 0;
        static final int STATE_TASK_SENDING = 1;
        static final int STATE_TASK_SENT = 2;
        static final int STATE_TASK_RESULT_RECEIVED = 3;

        public int state;
        /**
         * Key in pendingTasks; 0 until submit assigns a random positive value.
         */
        public int sequence;
        public String master;
        public String slave;
        public long timeout;        // 超时设置, 0=never timeout
        public long startTime;    // 启动时间, 0=未启动
        public TaskCallback callback;
        public final Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };
        public final VarargsTask<CloudError> failureCallback = new VarargsTask<CloudError>() {
            @Override
            public void execute(CloudError... params) {
                // Only the first argument is read, so fail posts exactly one CloudError.
                final CloudError error = params[0];
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };

        public CheckedTask(String master, String slave, long timeout, TaskCallback callback) {
            this.state = STATE_TASK_IDLE;
            this.sequence = 0;
            this.master = master;
            this.slave = slave;
            this.timeout = timeout;
            this.startTime = 0;
            this.callback = callback;
        }

        public abstract void send();

        public abstract void checkResult();

        public void fail(CloudError error) {
            CloudTaskScheduler.this.postTask(failureCallback, new CloudError[]{error});
        }

        /**
         * The clock starts at the first check, not at send: the first call only records startTime.
         * With timeout 10000 and the 2000 ms checker, the first tick stores the time and the task
         * fails at the first later tick at least 10000 ms on, about five ticks later.
         */
        public boolean isTimedOut() {
            // A timeout of 0 makes the task wait for its result indefinitely.
            if (timeout == 0) {
                CloudTaskScheduler.this.trace("### Task%d runs never timeout, skip!", sequence);
                return false;
            }
            long last = startTime;
            long now = SystemClock.elapsedRealtime();
            if (last == 0) {
                startTime = now;
                return false;
            }
            long duration = now - startTime;
            if (duration >= timeout) {
                CloudTaskScheduler.this.trace("### Task%d runs timeout!(runs %d ms, timeout %d ms)", sequence, duration, timeout);
                return true;
            } else {
                CloudTaskScheduler.this.trace("### Task%d runs %d ms (timeout %d ms) already", sequence, duration, timeout);
                return false;
            }
        }

    }

}
