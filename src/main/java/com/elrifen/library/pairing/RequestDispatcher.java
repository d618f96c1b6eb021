/*
 * Sends device requests over a TCP socket, SSH or UDP and matches replies to them by command tag.
 * submitRequest queues a RequestTask in the static taskQueue and hands its message to the socket
 * output queue or the SSH command queue; when the socket link is down it goes straight to UDP.
 * Replies from onSshCommandSuccess, onDeviceResponse and onUdpResponse remove every queued task
 * whose command equals the reply's command and report it through onRequestResult. A checker
 * running once a second calls checkTimeouts, which moves a timed-out request through up to three
 * UDP attempts before reporting REQUEST_TIMEOUT. Every handler locks taskQueue, so subclass
 * callbacks run while that lock is held.
 */
package com.elrifen.library.pairing;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.business.wifidev.model.APConfigResponseBean;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.Channel;
import com.elrifen.library.socket.SshConnection;
import com.elrifen.library.socket.TcpSocketBase;
import com.elrifen.library.socket.UdpChannel;
import com.elrifen.library.socket.UdpManager;
import com.elrifen.library.socket.UdpRawSocket;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * @description 请求分发器，主要将请求分别通过TCP socket或SSH分发到设备
 *
 */
public abstract class RequestDispatcher extends DevicePairingBase {

    /**
     * Static, so all dispatchers share one timeout checker; startChecker replaces it only when it
     * is null or shut down.
     */
    public static ScheduledExecutorService scheduler;    // 运行超时检测定时器
    /**
     * A synchronized list still needs manual locking while iterating, which is why each handler
     * wraps its iterator loop in synchronized (taskQueue).
     */
    public static final List<RequestTask> taskQueue = Collections.synchronizedList(
            new LinkedList<RequestTask>());                // 请求队列（用于请求超时或响应回调）
    public Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            checkTimeouts();
        }
    };

    public RequestDispatcher(Context context, IAPDeviceBinder.IListener fll) {
        super(context, fll);
    }

    public abstract void onRequestResult(int tid, String tag, String response);

    public abstract void onRequestError(int tid, String tag, AlfredError error);

    public final void onSshCommandSuccess(String tag, String response) {
        synchronized (taskQueue) {
            logFormatted("onSSHRequestSuccess(%s) result:\n%s", tag, response);
            Iterator<RequestTask> iter = taskQueue.iterator();
            while (iter.hasNext()) {
                // Every task with a matching command is completed, so duplicate requests for one
                // tag all receive the same response.
                RequestTask task = iter.next();
                if (TextUtils.equals(task.command, tag)) {
                    onRequestResult(task.taskId, task.command, response);
                    iter.remove();
                }
            }
        }
    }

    public final void onSshCommandError(String tag) {
        synchronized (taskQueue) {
            logFormatted("onSSHRequestFail(%s)", tag);
            Iterator<RequestTask> iter = taskQueue.iterator();
            // The failing tag is not matched here: any task whose timeout has already run out is
            // failed with REQUEST_FAILED, and the rest stay queued.
            while (iter.hasNext()) {
                RequestTask task = iter.next();
                if (task.isTimedOut()) {
                    onRequestError(task.taskId, task.command, AlfredError.REQUEST_FAILED);
                    iter.remove();
                }
            }
        }
    }

    public final void onDeviceResponse(String message) {
        synchronized (taskQueue) {
            APConfigResponseBean result = null;
            try {
                // Only the parsed command is used for matching; onRequestResult receives the raw
                // JSON string.
                result = new Gson().fromJson(message, APConfigResponseBean.class);
            } catch (JsonSyntaxException e) {
                logPairing("onSocketConnectRecive response parse from json failed!!!");
                // Malformed JSON leaves the queue untouched, so the waiting task can only end by
                // timeout.
                return;
            }
            if (result != null) {
                logFormatted("onSocketConnectRecive(%s)", result.getCommand());
                Iterator<RequestTask> iter = taskQueue.iterator();
                while (iter.hasNext()) {
                    RequestTask task = iter.next();
                    if (TextUtils.equals(task.command, result.getCommand())) {
                        onRequestResult(task.taskId, task.command, message);
                        iter.remove();
                    }
                }
            } else {
                // A null parse result is treated the same as malformed JSON.
                logPairing("onSocketConnectRecive response parse from json failed!!!");
            }
        }
    }

    /**
     * Same matching as onDeviceResponse for replies arriving over UDP; unlike it, this method is
     * not final and may be overridden.
     */
    public void onUdpResponse(String message) {
        synchronized (taskQueue) {
            APConfigResponseBean result = null;
            try {
                result = new Gson().fromJson(message, APConfigResponseBean.class);
            } catch (JsonSyntaxException e) {
                logPairing("onUDPRecive response parse from json failed!!!");
                return;
            }
            if (result != null) {
                logFormatted("onUDPRecive(%s)", result.getCommand());
                Iterator<RequestTask> iter = taskQueue.iterator();
                while (iter.hasNext()) {
                    RequestTask task = iter.next();
                    if (TextUtils.equals(task.command, result.getCommand())) {
                        onRequestResult(task.taskId, task.command, message);
                        iter.remove();
                    }
                }
            } else {
                logPairing("onUDPRecive response parse from json failed!!!");
            }
        }
    }

    public final void checkTimeouts() {
        synchronized (taskQueue) {
            verbose("### Checking timeout task ...");
            if (taskQueue.isEmpty()) {
                verbose("### Task queue is empty");
                return;
            }
            Iterator<RequestTask> iter = taskQueue.iterator();
            while (iter.hasNext()) {
                RequestTask task = iter.next();
                if (task.isTimedOut()) {
                    // Empty-message tasks, left queued by submitRequest, are never sent and end
                    // here with REQUEST_TIMEOUT once their timeout passes.
                    if (TextUtils.isEmpty(task.message)) {
                        warn("### Task with an illegal message content, we will not send it!");
                        // removed first: the error may end the session, which clears the queue
                        iter.remove();
                        onRequestError(task.taskId, task.command, AlfredError.REQUEST_TIMEOUT);
                        // The scan stops after this failure, so any other timed-out task waits for
                        // the next tick.
                        return;
                    }
                    // Example: timeout 10000 via TCP. At 10 s, retryCount 0 raises the timeout to
                    // 26000 and sends UDP attempt 1; each later attempt ends on the 5000 ms UDP
                    // limit, giving attempts 2 and 3 at about 15 s and 20 s, and at about 25 s the
                    // task is removed with REQUEST_TIMEOUT.
                    if (task.retryCount < 3) {
                        // Only the switch from TCP to UDP extends the timeout by 16000 ms, which
                        // keeps the task's own timeout above the 5000 ms UDP limit so that limit
                        // paces the resends.
                        if (task.retryCount == 0) {
                            logFormatted("Task%d {command: %s} request via TCP timeout, retry via UDP ...", task.taskId, task.command);
                            // 仅对首次请求超时加额外处理
                            task.timeout += 16000L;
                        }
                        // sendUdp increments retryCount and resets sentTime, so the next timeout
                        // is measured from this UDP send.
                        task.sendUdp();
                        // The scan stops after a resend; a later timed-out task is handled on a
                        // following tick.
                        return;
                    } else if (task.retryCount == 3) {
                        // Reached when the third UDP attempt has timed out; the task falls through
                        // to removal and REQUEST_TIMEOUT.
                        task.retryCount = 4;
                    }
                    // Removed before the callback, as with empty messages; the loop then
                    // continues, so several exhausted tasks can fail in one tick.
                    iter.remove();
                    onRequestError(task.taskId, task.command, AlfredError.REQUEST_TIMEOUT);
                }
            }
        }
    }

    public final void submitRequest(int taskId, Channel channel, String tag, String big, long timeout) {
        trace("### Insert task%d {command: %s}", taskId, tag);
        RequestTask task = new RequestTask(taskId, tag, big, timeout);
        // Queued before the empty check below, so a task with no body is never sent yet still ends
        // with REQUEST_TIMEOUT through checkTimeouts.
        taskQueue.add(task);
        if (TextUtils.isEmpty(big)) {
            warn("### Task with an illegal message content, we will not send it!");
            return;
        }
        switch (channel) {
            case socket:
                // Only the link's isConnected chooses between socket and UDP; if the link reports
                // connected but the socket itself is not, the request is only logged and reaches
                // UDP after its timeout.
                if (socketLink.isConnected()) {
                    try {
                        TcpSocketBase<byte[]> socket = (TcpSocketBase<byte[]>) socketLink.connection;
                        if (socket != null && socket.isConnected()) {
                            socketLink.trace("========== socket sending request start ==========");
                            socketLink.trace(TextUtils.isEmpty(big) ? "N/A" : big);
                            socketLink.trace("--------------------------------------------------");
                            byte[] data = ByteCodec.encode(big);
                            socketLink.trace(ByteCodec.bytesToHex(data));
                            // The encoded bytes are queued on the socket's outputQueue, not
                            // written on this thread.
                            socket.outputQueue.offer(data);
                            socketLink.trace("========== socket sending request end ==========");
                        } else {
                            socketLink.error("========== socket was disconnected ==========");
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // Going straight to UDP adds 15000 ms and leaves retryCount at 0, so sendUdp
                    // raises it to 1; the first reply window is then the 5000 ms UDP limit, and
                    // checkTimeouts allows two more attempts.
                    task.timeout += 15000L;
                    task.retryCount = 0;    // 直接使用UDP发送
                    task.sendUdp();
                }
                break;
            case ssh:
                try {
                    // A disconnected SSH connection only logs here; the task stays queued and
                    // reaches UDP through checkTimeouts once its timeout passes.
                    SshConnection connection = (SshConnection) tcpLink.connection;
                    if (connection.isConnected()) {
                        tcpLink.trace("========== ssh sending request start ==========");
                        tcpLink.trace("Request TAG      : %s", tag);
                        tcpLink.trace("Request Command  : %s", big);
                        // The tag is queued with the command, and onSshCommandSuccess matches
                        // tasks by that same tag.
                        connection.commandQueue.add(new SshConnection.Command(tag, big));
                        tcpLink.trace("========== ssh sending request end ==========");
                    } else {
                        tcpLink.error("========== ssh was disconnected ==========");
                    }
                } catch (Exception e) {
                }
                break;
            default:
                error("### Unsupported channel %s!!!", channel);
                break;
        }
    }

    public final void startChecker() {
        trace("### startResultChecker ###");
        try {
            ExecutorService checker = scheduler;
            if (checker != null && !checker.isShutdown()) {
                warn("### resultChecker is running! ###");
            } else {
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                scheduler = executor;
                // First check 500 ms after start, then 1000 ms after each check finishes.
                executor.scheduleWithFixedDelay(timeoutChecker, 500L, 1000L, TimeUnit.MILLISECONDS);
            }
        } catch (Exception ignored) {
        }
    }

    public final void stopChecker() {
        trace("### stopResultChecker ###");
        try {
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdownNow();
            } else {
                warn("### resultChecker is not running! ###");
            }
        } catch (Exception e) {
        }
        // Pending tasks are dropped without any onRequestError call.
        taskQueue.clear();
    }

    /**
     * Inner class, so a task uses the dispatcher's UDP link, session port and logging directly.
     */
    public class RequestTask {

        public int taskId;
        public String command;
        public String message;

        /**
         * Reset by each sendUdp, so every UDP attempt gets its own window.
         */
        public long sentTime;
        public long timeout;
        /**
         * 0 until the first UDP send; 1 to 3 count UDP attempts, and checkTimeouts sets 4 when
         * giving up.
         */
        public int retryCount;                // UDP请求次数

        public RequestTask(int taskId, String tag, String message, long timeout) {
            this.taskId = taskId;
            this.command = tag;
            this.message = message;
            this.timeout = timeout;
            this.sentTime = SystemClock.elapsedRealtime();
            this.retryCount = 0;
        }

        public boolean isTimedOut() {
            if (timeout == 0) {
                RequestDispatcher.this.verbose("### Task%d {command: %s} runs never timeout, skip!", taskId, command);
                return false;
            }
            long taskRunTime = SystemClock.elapsedRealtime() - sentTime;
            // During attempts 1 to 3, the 5000 ms UDP limit applies alongside the task's timeout,
            // and whichever is reached first ends the attempt; the 15000 or 16000 ms added on
            // switching to UDP makes the UDP limit come first.
            boolean udpTimeout = retryCount > 0 && retryCount <= 3
                    && taskRunTime >= 5000L;
            if (udpTimeout) {
                logFormatted("Task%d {command: %s} UDP runs timeout!(runs %d ms, timeout %d ms)",
                        taskId, command, taskRunTime, 5000);
                return true;
            } else if (taskRunTime >= timeout) {
                RequestDispatcher.this.warn("### Task%d {command: %s} runs timeout!(runs %d ms, timeout %d ms)",
                        taskId, command, taskRunTime, timeout);
                return true;
            } else {
                RequestDispatcher.this.verbose("### Task%d {command: %s} runs %d ms (timeout %d ms) already!",
                        taskId, command, taskRunTime, timeout);
                return false;
            }
        }

        public void sendUdp() {
            this.sentTime = SystemClock.elapsedRealtime();
            this.retryCount++;
            logFormatted("Task%d {command: %s} sending UDP packet (%d/%d) ...",
                    taskId, command, retryCount, 3);
            UdpManager udp = RequestDispatcher.this.serialLink;
            // This cast requires the concrete dispatcher to be a PairingSession. Any other
            // subclass throws ClassCastException here.
            int port = ((PairingSession) RequestDispatcher.this).port;
            String content = message;
            try {
                udp.trace("========== UDP sending request start ==========");
                udp.trace(TextUtils.isEmpty(content) ? "N/A" : content);
                udp.trace("--------------------------------------------------");
                byte[] data = ByteCodec.encode(content);
                udp.trace(ByteCodec.bytesToHex(data));
                // 按端口选择UDP发送方式
                if (port == 58602) {
                    if (!(udp.transport instanceof UdpRawSocket)) {
                        udp.transport = new UdpRawSocket(udp.receiveCallback);
                    }
                } else if (!(udp.transport instanceof UdpChannel)) {
                    udp.transport = new UdpChannel(udp.receiveCallback);
                }
                udp.transport.connect(((PairingSession) RequestDispatcher.this).sshHost, port, data);
                udp.trace("========== UDP sending request end ==========");
            } catch (Exception e) {
            }
        }

    }

}
