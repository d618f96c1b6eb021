/*
 * Keeps one SSH session and runs shell commands on it one after another. connect starts a worker
 * thread whose runSession logs in, publishes the session and then drains commandQueue through
 * execute. execute reports each command's output or failure to the listener under the command's
 * tag. worker and session are shared with disconnect under this object's lock, and a superseded
 * worker closes its session without reporting anything. Commands queued before connect are
 * dropped, since connect clears the queue.
 */
package com.elrifen.library.socket;

import com.elrifen.library.log.BaseComponent;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SSH link (JSch): logs in with a private key on a thread of its own, then runs each queued
 * command on an exec channel and reports its output under the command's tag.
 */
public class SshConnection extends BaseComponent implements SshEventSource {

    public static final int CONNECT_TIMEOUT = 10000;

    /**
     * A command to run; replies are matched to requests by the tag.
     */
    public static class Command {
        public final String tag;
        public final String command;

        public Command(String tag, String command) {
            this.tag = tag;
            this.command = command;
        }
    }

    /**
     * Filled by callers at any time and drained only by the worker of a connected session; it is
     * unbounded, and each connect and disconnect empties it.
     */
    public final BlockingQueue<Command> commandQueue = new LinkedBlockingQueue<>();

    public final Listener listener;

    public volatile Session session;

    /**
     * The thread of the current connection attempt; runSession compares it with its own thread to
     * learn whether it has been superseded.
     */
    public volatile Thread worker;

    public SshConnection(Listener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        Session current = session;
        return current != null && current.isConnected();
    }

    /**
     * Drops any earlier session, then connects in the background and reports onConnected or
     * onConnectFailed. The key is the private key text (PEM).
     */
    public synchronized void connect(final String host, final int port, final String user, final String key) {
        // Closing first means the older worker finds worker changed and drops out, and its
        // leftover commands are cleared.
        disconnect();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runSession(host, port, user, key);
            }
        }, "ssh-connection");
        worker.start();
    }

    public synchronized void disconnect() {
        Thread running = worker;
        worker = null;
        if (running != null) {
            // Wakes the worker out of its one-second poll or out of execute's sleep; the resulting
            // InterruptedException ends runSession without an onDisconnected event.
            running.interrupt();
        }
        Session current = session;
        session = null;
        if (current != null) {
            current.disconnect();
        }
        commandQueue.clear();
    }

    public void runSession(String host, int port, String user, String key) {
        Session current;
        try {
            JSch jsch = new JSch();
            // No passphrase is passed, so the key text has to be usable as it is; any failure up
            // to the login lands in the catch below and becomes onConnectFailed.
            jsch.addIdentity(user, key.getBytes(StandardCharsets.UTF_8), null, null);
            current = jsch.getSession(user, host, port);
            // the device is not in any known hosts list
            current.setConfig("StrictHostKeyChecking", "no");
            current.connect(CONNECT_TIMEOUT);
        } catch (Exception e) {
            error("### SSH connect to %s@%s:%d failed: %s", user, host, port, e.getMessage());
            // An attempt that connect or disconnect has superseded stays silent, so the listener
            // hears only about the current one.
            if (worker == Thread.currentThread()) {
                listener.onConnectFailed();
            }
            return;
        }
        // Checking and publishing under the lock that disconnect takes means disconnect can't slip
        // between the two steps and leave a published session that nobody closes.
        synchronized (this) {
            // disconnect was called while connecting
            if (worker != Thread.currentThread()) {
                current.disconnect();
                return;
            }
            session = current;
        }
        trace("### SSH connected to %s@%s:%d", user, host, port);
        listener.onConnected();
        try {
            // The one-second poll lets the loop notice a dropped session within about a second,
            // even while no commands arrive.
            while (current.isConnected()) {
                Command command = commandQueue.poll(1, TimeUnit.SECONDS);
                if (command != null) {
                    execute(current, command);
                }
            }
        } catch (InterruptedException e) {
            // disconnect was called
            return;
        }
        // If connect or disconnect has replaced or cleared session meanwhile, the loss belongs to
        // them and no event is sent.
        synchronized (this) {
            if (session != current) {
                return;
            }
            session = null;
        }
        warn("### SSH connection lost");
        listener.onDisconnected();
    }

    public void execute(Session current, Command command) throws InterruptedException {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) current.openChannel("exec");
            channel.setCommand(command.command);
            // The stream is taken before the channel connects, so output written as soon as the
            // command starts is captured.
            InputStream in = channel.getInputStream();
            channel.connect(CONNECT_TIMEOUT);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // All output is buffered and decoded only at the end, so a UTF-8 character split
            // across two reads stays whole.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // the exit status is known once the channel is closed
            while (!channel.isClosed() && current.isConnected()) {
                Thread.sleep(50);
            }
            if (channel.getExitStatus() == 0) {
                listener.onCommandSuccess(command.tag, new String(out.toByteArray(), StandardCharsets.UTF_8));
            } else {
                error("### SSH command %s exited with %d", command.tag, channel.getExitStatus());
                listener.onCommandError(command.tag);
            }
        } catch (InterruptedException e) {
            // Rethrown so an interrupt from disconnect ends the worker's loop instead of being
            // reported as a failed command.
            throw e;
        } catch (Exception e) {
            error("### SSH command %s failed: %s", command.tag, e.getMessage());
            listener.onCommandError(command.tag);
        } finally {
            // Runs on every path, interruption included, so each exec channel is closed after its
            // command.
            if (channel != null) {
                channel.disconnect();
            }
        }
    }
}
